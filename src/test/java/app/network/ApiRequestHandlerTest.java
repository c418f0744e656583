/*
 * Calls ApiRequestHandler's error and reply entry points directly, with no network, and checks
 * what it reports to a recording callback. The errors are Volley errors that carry only a status
 * code, so the status-to-ApiResponse mapping is tested on its own. The replies are raw strings.
 * The 401 case also checks the "user" preferences that loginAs filled.
 */
package app.network;

import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.welmenex.amoozaa.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ApiRequestHandlerTest extends ServerTest {

    /** Records what the handler reports. */
    static class Recorder implements ApiRequestHandler.ApiCallback {
        /**
         * Holds one entry per callback, in call order: the reply's value on success, the
         * ApiResponse on error, or "offline" when asked for a cache. The tests compare the whole
         * list, so both order and count matter.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onSuccess(int requestId, JSONObject json) {
            // optString returns an empty string when the reply has no "value" field, rather than
            // throwing.
            calls.add(json.optString("value"));
        }

        @Override
        public boolean handleError(int requestId, ApiRequestHandler.ApiResponse errorType) {
            calls.add(errorType);
            return true;
        }

        @Override
        public boolean hasCachedResponse(int requestId) {
            calls.add("offline");
            return true;
        }
    }

    /**
     * The response has an empty body, no headers and notModified false, so the handler has nothing
     * but the status code to decide by.
     */
    private static VolleyError status(int code) {
        return new VolleyError(new NetworkResponse(code, new byte[0], false, 0, Collections.emptyList()));
    }

    @Test
    public void errorsAreMappedByStatusAndA401LogsOut() {
        loginAs(7, "token-of-sara");
        Recorder recorder = new Recorder();
        // Here there is no loading view and the last flag is false, unlike the reply test, which
        // passes a view and true.
        ApiRequestHandler handler = new ApiRequestHandler(context(), null, null, 0, 0, recorder, null, false);

        handler.onErrorResponse(status(404));
        handler.onErrorResponse(status(503));
        handler.onErrorResponse(status(400));
        // A timeout carries no network response, so it ends up as ERROR_UNDEFINED, the same as the
        // unmapped 400.
        handler.onErrorResponse(new TimeoutError());
        // The id is checked just before the 401, so the later null proves that the 401 itself
        // cleared the saved user.
        assertEquals("7", context().getSharedPreferences("user", 0).getString("id", null));
        handler.onErrorResponse(status(401));

        // The expected mapping is 404 to not found, 503 to server error, both 400 and the timeout
        // to undefined, and 401 to auth.
        assertEquals(List.of(ApiRequestHandler.ApiResponse.ERROR_NOT_FOUND, ApiRequestHandler.ApiResponse.ERROR_SERVER,
                ApiRequestHandler.ApiResponse.ERROR_UNDEFINED, ApiRequestHandler.ApiResponse.ERROR_UNDEFINED,
                ApiRequestHandler.ApiResponse.ERROR_AUTH), recorder.calls);
        assertNull(context().getSharedPreferences("user", 0).getString("id", null));
    }

    @Test
    public void repliesAreParsedTheirMessageToastedAndBadJsonReported() {
        Recorder recorder = new Recorder();
        View loading = new View(context());
        // The loading view lets the test see the handler hide it once the replies are handled.
        ApiRequestHandler handler = new ApiRequestHandler(context(), null, null, 0, 0, recorder, loading, true);

        handler.onResponse("{\"value\": \"a\", \"msg\": \"Saved.\"}");
        // The toast uses its own layout, so its text is read from the toast_text view inside it.
        TextView toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("Saved.", toastText.getText().toString());
        // Text that is not JSON is reported as ERROR_PARSING, while a null reply is reported as
        // ERROR_SERVER, as the expected list shows.
        handler.onResponse("not json");
        handler.onResponse(null);

        assertEquals(List.of("a", ApiRequestHandler.ApiResponse.ERROR_PARSING,
                ApiRequestHandler.ApiResponse.ERROR_SERVER), recorder.calls);
        assertEquals(View.GONE, loading.getVisibility());
    }
}
