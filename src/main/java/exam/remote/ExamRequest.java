package exam.remote;

import android.content.Context;
import android.view.View;

import com.android.volley.Request;

import app.network.ApiRequestHandler;
import app.profile.NetworkUtils;

import java.util.Map;

public class ExamRequest extends ApiRequestHandler {

    /**
     * The request type indexes this array, so the order must match the values callers pass.
     */
    public static final String[] endpoints = {
        "v2/exams",
        "v1/exam",
        "v1/exampart",
        "v1/question",
        "v1/exam/start",
        "v1/exam/answer",
        "v1/exam/finish",
        "v2/exam/report",
        "v1/exam/register",
    };

    @Override
    public void performRequest(Context context, Map<String, String> params, int method, int requestType, String tag, boolean persistent, int cacheTtl) {
        ExamApi api;

        // The class lock ensures only one ExamApi is created and that the headers are reassigned
        // from addAuthParams on every request without a race.
        synchronized (ExamApi.class) {
            if (ExamApi.instance == null) {
                ExamApi.instance = new ExamApi(context, true);
            }

            ExamApi.instance.headers = NetworkUtils.addAuthParams(context, ExamApi.instance.headers);

            api = ExamApi.instance;
        }

        // The request is sent outside the lock, using the instance captured inside it.
        api.request(endpoints[requestType], params, method, tag, persistent, cacheTtl, this, this);
    }

    public ExamRequest(Context context, Map<String, String> params, int requestType, int method, ApiRequestHandler.ApiCallback callback, View view, boolean suppressToast) {
        super(context, params, null, requestType, method, callback, view, suppressToast);
    }

    public ExamRequest(Context context, Map<String, String> params, int requestType, ApiRequestHandler.ApiCallback callback, View view) {
        // This constructor sends a GET and shows toasts.
        super(context, params, null, requestType, Request.Method.GET, callback, view, false);
    }
}
