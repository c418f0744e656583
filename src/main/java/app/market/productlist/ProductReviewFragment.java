/*
 * Dialog that collects a star rating and text for a product and posts them as a review, closing on
 * success. onCreateView reads the product id and starting rating from the arguments and wires the
 * submit and cancel buttons. submitReview checks the rating and sends the request with this
 * fragment as its callback. onStop cancels requests sent under the fragment's tag.
 */
package app.market.productlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.welmenex.amoozaa.R;
import com.android.volley.Request;
import com.willy.ratingbar.ScaleRatingBar;

import app.core.vod.api.ApiRequest;
import app.network.ApiRequestHandler;
import app.network.ApiRequestHandler.ApiCallback;
import app.network.ApiRequestHandler.ApiResponse;
import androidx.fragment.app.DialogFragment;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class ProductReviewFragment extends DialogFragment implements ApiCallback {

  public int productId;
  public EditText reviewText;
  public ScaleRatingBar rateBar;

  @Override
  public void onStop() {
    super.onStop();

    if (getDialog() != null) getDialog().hide();

    ApiRequestHandler.cancelAll(getActivity(), getTag());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    View root = inflater.inflate(R.layout.fragment_product_review,
      container, false);

    // Used only when there are no arguments. Bundle.getFloat returns 0 for a missing key, so
    // arguments without initialRate start at zero stars.
    float initialRate = 4.0f;
    if (getArguments() != null) {
      Bundle args = getArguments();
      productId = args.getInt("productID");
      initialRate = args.getFloat("initialRate");
    }

    reviewText = root.findViewById(R.id.review_text);

    rateBar = root.findViewById(R.id.review_rate_bar);
    rateBar.setRating(initialRate);

    root.findViewById(R.id.review_submit_btn).setOnClickListener(v -> submitReview());
    root.findViewById(R.id.review_cancel_btn).setOnClickListener(v -> dismiss());

    return root;
  }

  public final void submitReview() {
    // Ratings below one star are refused with a warning, so a zero rating never reaches the
    // server.
    if (rateBar.getRating() < 1f) {
      BetterActivity.showToast(getContext(),
        R.string.review_zero_rating_warn, Toast.LENGTH_SHORT, BetterActivity.ToastType.TOAST_WARNING);
      return;
    }

    HashMap<String, String> params = new HashMap<>();
    params.put("product_id", String.valueOf(productId));
    params.put("rate", String.valueOf(rateBar.getRating()));
    params.put("text", reviewText.getText().toString());

    // The fragment tag given to execute is the same tag that onStop passes to cancelAll.
    new ApiRequest(getContext(), params,
      15,
      Request.Method.POST, this,
      getView().findViewById(R.id.progress_view),
      false)
      .execute(getTag(), false, 0);
  }

  @Override
  public boolean hasCachedResponse(int requestCode) {
    return false;
  }

  @Override
  public void onSuccess(int requestCode, JSONObject result) {
    // Closes the dialog only after the server accepts the review.
    dismiss();
  }

  @Override
  public boolean handleError(int requestCode, ApiResponse result) {
    return false;
  }
}
