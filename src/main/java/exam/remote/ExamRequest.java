package exam.remote;

import android.content.Context;
import android.view.View;

import app.network.ApiRequestHandler;
import app.profile.NetworkUtils;

import java.util.Map;

public class ExamRequest extends ApiRequestHandler {

    /**
     * majorType indexes this array, so the order must match the values callers pass.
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
    public void performRequest(Context context, Map<String, String> params, int minorType, int majorType, String url, boolean bypassCache, int delay) {
        ExamApi api;

        // The class lock ensures only one ExamApi is created and that fileParams is reassigned
        // from addAuthParams on every request without a race.
        synchronized (ExamApi.class) {
            if (ExamApi.instance == null) {
                ExamApi.instance = new ExamApi(context, true);
            }

            ExamApi.instance.headers = NetworkUtils.addAuthParams(context, ExamApi.instance.headers);
            ExamApi.instance.headers.toString();

            api = ExamApi.instance;
        }

        // The request is sent outside the lock, using the instance captured inside it.
        api.request(endpoints[majorType], params, minorType, url, bypassCache, delay, this, this);
    }

    public ExamRequest(Context context, Map<String, String> params, int requestType, int majorType, ApiRequestHandler.ApiCallback callback, View view, boolean suppressToast) {
        super(context, params, null, requestType, majorType, callback, view, suppressToast);
    }

    public ExamRequest(Context context, Map<String, String> params, int requestType, ApiRequestHandler.ApiCallback callback, View view) {
        // This constructor uses majorType 0 and shows toasts.
        super(context, params, null, requestType, 0, callback, view, false);
    }
}
