package app.onlineclass.api;

import android.content.Context;
import android.view.View;

import com.android.volley.Request;

import app.network.ApiRequestHandler;

import app.profile.NetworkUtils;

import java.util.Map;

public class OnlineClassApi extends ApiRequestHandler {
    /**
     * requestType values index this array, so reordering it changes which path a request hits.
     * Index 0 is "v1/onlineclasses".
     */
    public static final String[] endpoints = new String[]{
            "v1/onlineclasses",
            "v1/onlineclass",
            "v1/onlineclass/register",
            "v1/onlineclass/join",
            "v1/onlineclass/leave",
            "v1/onlineclass/chats",
            "v1/onlineclass/chat",
            "v1/classrooms",
            "v1/classroom",
            "v1/classroom/register",
            "v1/classroom/join",
    };


    public OnlineClassApi(Context context, Map<String, String> params, int requestType, int method, ApiCallback callback, View signInView, boolean suppressToast) {
        super(context, params, null, requestType, method, callback, signInView, suppressToast);
    }

    /**
     * Always sends a GET, shows no sign-in view and never suppresses toasts.
     */
    public OnlineClassApi(Context context, Map<String, String> params, int requestType, ApiCallback callback, View signInView) {
        super(context, params, null, requestType,
                Request.Method.GET, callback, null, false);
    }

    @Override
    public void performRequest(Context context, Map<String, String> params, int method, int requestType, String reqTag, boolean persistent, int cacheTtl) {
        PanelApi panelApi;
        // Auth params on the shared instance are refreshed under the class lock. The request
        // itself is sent outside the lock.
        synchronized (PanelApi.class) {
            panelApi = PanelApi.getInstance(context);
            panelApi.headers = NetworkUtils.addAuthParams(context, panelApi.headers);
        }
        // This object is both listener and error listener. An out-of-range requestType throws.
        panelApi.sendPanelRequest(endpoints[requestType], params, method, reqTag, persistent, cacheTtl, OnlineClassApi.this, OnlineClassApi.this);
    }
}
