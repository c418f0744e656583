// Stands in for LaravelEchoAndroid's EchoOptions: the server address, the headers sent with each
// channel subscription, and the namespace of the event names.
package net.mrbin99.laravelechoandroid;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class EchoOptions {
    public String host = "http://localhost:6001";
    public Map<String, String> headers = new HashMap<>();
    public String eventNamespace = "App.Events";

    /** The "auth" part of a subscription: {"headers": {...}}. */
    public JSONObject getAuth() throws JSONException {
        return new JSONObject().put("headers", new JSONObject(headers));
    }
}
