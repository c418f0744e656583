/*
 * Collects a gift code in a dialog and sends it with the user id to the server through
 * MessageRequestTask, with this fragment as the callback. When launched with arguments, the code
 * stored under "codeToSubmit" is filled in and submitted automatically half a second after the
 * view is created. The submit button shows a progress animation while the request runs; success
 * closes the dialog, while a connection failure shows a warning toast.
 */
package app.util;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.web.WebActivity;

import app.message.MessageRequestTask;
import app.profile.NetworkUtils;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class GiftCodeFragment extends DialogFragment implements
        View.OnClickListener, MessageRequestTask.RequestCallback {

    public CircularProgressButton submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gift_code, container, false);

        submitButton = (CircularProgressButton) rootView.findViewById(R.id.giftcode_submit);
        submitButton.setOnClickListener(this);
        rootView.findViewById(R.id.giftcode_about_link).setOnClickListener(this);

        if (getArguments() != null) {
            String code = getArguments().getString("codeToSubmit");
            EditText giftCodeInput = (EditText) rootView.findViewById(R.id.giftcode);
            giftCodeInput.setText(code);
            // The delayed call may run after the fragment is gone, which is why submitGiftCode
            // first checks isAdded. If the arguments hold no code the field stays empty and the
            // automatic submit shows the empty-field error.
            new Handler().postDelayed(this::submitGiftCode, 500);
        }

        return rootView;
    }

    public final void submitGiftCode() {
        if (!isAdded()) {
            return;
        }

        EditText giftCodeInput = (EditText) getView().findViewById(R.id.giftcode);
        String code;
        try {
            code = giftCodeInput.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // An empty field stops here, before the animation starts, so the button stays idle and
        // only the field is marked with an error.
        if (code.isEmpty()) {
            giftCodeInput.setError(getString(R.string.error_field_must_not_be_empty));
            return;
        }

        // Every response path below calls revertAnimation() on the button, so startAnimation() here
        // stays paired with it.
        submitButton.startAnimation();
        // The request body carries the user id, the typed code and a fixed service id of 18.
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", NetworkUtils.getUserId(getContext()));
        map.put("code", code);
        map.put("service_id", String.valueOf(18));

        MessageRequestTask requestTask = new MessageRequestTask(getContext(), map,
                7, this, false);
        // The fragment's tag is passed along with the request.
        requestTask.request(getTag(), false,
                0);
    }


    @Override
    public void onSuccess(int action, JSONObject messagePack) {
        submitButton.revertAnimation();
        // A successful response closes the dialog.
        dismiss();
    }

    @Override
    public boolean shouldRetry(int action) {
        submitButton.revertAnimation();
        // Shows a no-internet warning and answers true to the task.
        BetterActivity.showToast(getContext(), R.string.toast_no_internet,
                Toast.LENGTH_LONG, BetterActivity.ToastType.TOAST_WARNING);
        return true;
    }

    @Override
    public boolean handleError(int action, boolean httpOK) {
        submitButton.revertAnimation();
        // Errors only stop the animation; the dialog stays open so the code can be edited and sent
        // again.
        return false;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.giftcode_submit:
                submitGiftCode();
                break;

            // A fixed help page is opened through WebActivity.
            case R.id.giftcode_about_link:
                String link = "http://learnapp.example/web/giftcode.html";
                WebActivity.open(getContext(), link, false, false);
                break;
        }
    }
}
