package app.market.productlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welmenex.amoozaa.R;
import com.willy.ratingbar.ScaleRatingBar;

import app.core.vod.api.ApiRequest;
import network.ApiRequests;
import network.ApiRequests.ApiCallback;
import network.ApiRequests.ApiResponse;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class ProductReviewFragment extends f.m.a.b implements ApiCallback {

  public int productId;
  public EditText reviewText;
  public ScaleRatingBar rateBar;

  @Override
  public void B0() {
    F = true;

    if (e0 != null) e0.hide();

    // Cancels pending requests tied to this fragment so that no callback arrives after it is gone.
    ApiRequests.cancelRequests(o(), y);
  }

  @Override
  public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    View root = inflater.inflate(R.layout.fragment_product_review,
      container, false);

    // Used only when no arguments are supplied; a supplied bundle without "initialRate" gives 0
    // instead.
    float initialRate = 4.0f;
    if (this.g_4 != null) {
      Bundle args = this.g_4;
      productId = args.getInt("productID");
      initialRate = args.getFloat("initialRate");
    }

    reviewText = root.findViewById(R.id.review_text);

    rateBar = root.findViewById(R.id.review_rate_bar);
    rateBar.setRating(initialRate);

    root.findViewById(R.id.review_submit_btn).setOnClickListener(v -> submitReview());
    root.findViewById(R.id.review_cancel_btn).setOnClickListener(v -> a1());

    return root;
  }

  public final void submitReview() {
    // A rating below one star is refused with a warning toast, and no request is sent.
    if (rateBar.getRating() < 1f) {
      BetterActivity.s0(u(),
        R.string.review_zero_rating_warn, 0, BetterActivity.a.TOAST_WARNING);
      return;
    }

    HashMap<String, String> params = new HashMap<>();
    params.put("product_id", String.valueOf(productId));
    // Sent as the float's text, e.g. a rating of 4 becomes "4.0".
    params.put("rate", String.valueOf(rateBar.getRating()));
    params.put("text", reviewText.getText().toString());

    new ApiRequest(u(), params,
      15,
      1, this,
      H.findViewById(R.id.progress_view),
      false)
      .execute(y, false, 0);
  }

  @Override
  public boolean onRequestFailed(int requestCode) {
    return false;
  }

  /**
   * The dialog is dismissed only on success; failures and errors return false and keep it open.
   */
  @Override
  public void onRequestSuccess(int requestCode, JSONObject result) {
    b1(false, false);
  }

  @Override
  public boolean onRequestError(int requestCode, ApiResponse result) {
    return false;
  }
}
