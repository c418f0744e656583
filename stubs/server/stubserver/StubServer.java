/*
 * Stand-in for the servers the app calls (main API, exams, online classes, installations and
 * updates, messages and vouchers). It is a small working HTTP server on 127.0.0.1, on the JDK's
 * HTTP server: it answers the paths the app calls from data it keeps in memory, loaded from the
 * seed files in stubs/server/data and changed by the requests.
 *
 * Each server of the app is a prefix here (/main/, /exam/, /panel/, /core/, /service/); start()
 * points the app's address settings (config.build.AppConstants) at them.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    /** A request as the handlers see it. */
    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> form = new LinkedHashMap<>();
        public Map<String, byte[]> files = new LinkedHashMap<>();
        public Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];

        /** A parameter of the query string or of the body. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        public int intParam(String name, int defaultValue) {
            String value = param(name);
            try {
                return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    /** An answer: a status, a content type and the bytes. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        /** Extra response headers, such as Content-Range. */
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, JSONObject json) {
            return new Response(status, "application/json; charset=utf-8",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response ok(JSONObject json) {
            return json(200, json);
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** Answers a 4xx or 5xx from inside a handler. */
    public static class HttpError extends RuntimeException {
        public final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Names of the app's servers, the first segment of the paths here. */
    public static final String MAIN = "main", EXAM = "exam", PANEL = "panel", CORE = "core", SERVICE = "service";

    public static File dataDir = new File("stubs/server/data");

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, JSONObject> data = new HashMap<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    private HttpServer http;

    public StubServer() {
        CoreApi.register(this);
        ProfileApi.register(this);
        MarketApi.register(this);
        SideApi.register(this);
        MediaApi.register(this);
        ServiceApi.register(this);
        PurchaseApi.register(this);
        PanelApi.register(this);
        ExamApi.register(this);
    }

    /** Starts a server on a free port of 127.0.0.1 and points the app's settings at it. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        String base = server.baseUrl();
        System.setProperty("amoozaa.api.main", base + MAIN + "/");
        System.setProperty("amoozaa.api.exam", base + EXAM + "/");
        System.setProperty("amoozaa.api.panel", base + PANEL + "/");
        System.setProperty("amoozaa.api.core", base + CORE + "/");
        System.setProperty("amoozaa.api.service", base + SERVICE + "/");
        return server;
    }

    public void stop() {
        if (http != null)
            http.stop(0);
        http = null;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Answers method and path (after the server's prefix, such as "v1/user") on one server. */
    public void route(String server, String method, String path, Handler handler) {
        routes.put(method + " /" + server + "/" + path, handler);
    }

    /** The handler of a route, so that a test can answer in its place for a while. */
    public Handler handler(String server, String method, String path) {
        return routes.get(method + " /" + server + "/" + path);
    }

    /** The data of one seed file, loaded on first use and kept as the requests change it. */
    public synchronized JSONObject data(String name) {
        JSONObject json = data.get(name);
        if (json == null) {
            try {
                json = new JSONObject(new String(Files.readAllBytes(new File(dataDir, name + ".json").toPath()),
                        StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("seed data " + name, e);
            }
            data.put(name, json);
        }
        return json;
    }

    /** The user whose "user" and "token" headers match, or null. */
    public JSONObject authUser(Request request) {
        String id = request.header("user");
        String token = request.header("token");
        JSONArray users = data("core").optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (String.valueOf(user.optInt("id")).equals(id) && user.optString("token").equals(token))
                return user;
        }
        return null;
    }

    /** The user of the request, or an HTTP 401. */
    public JSONObject requireUser(Request request) {
        JSONObject user = authUser(request);
        if (user == null)
            throw new HttpError(401, "unauthorized");
        return user;
    }

    public static JSONObject findById(JSONArray array, int id) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optInt("id") == id)
                return item;
        }
        return null;
    }

    /** A JSON object from key and value pairs. */
    public static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2)
                json.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        Request request = new Request();
        String line = null;
        try {
            request.method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            request.path = path;
            parseUrlEncoded(exchange.getRequestURI().getRawQuery(), request.query);
            exchange.getRequestHeaders().forEach((name, values) ->
                    request.headers.put(name.toLowerCase(), values.get(0)));
            request.body = readAll(exchange.getRequestBody());
            String type = request.header("content-type");
            if (type != null && type.startsWith("multipart/form-data"))
                parseMultipart(request, type.substring(type.indexOf("boundary=") + 9));
            else if (request.body.length > 0)
                parseUrlEncoded(new String(request.body, StandardCharsets.UTF_8), request.form);
            log.add(line = request.method + " " + path + " " + request.query + " " + request.form);
            Handler handler = routes.get(request.method + " " + path);
            response = handler == null
                    ? Response.json(404, obj("status", false, "msg", "not found"))
                    : handler.handle(request);
        } catch (HttpError e) {
            response = Response.json(e.status, obj("status", false, "msg", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.json(500, obj("status", false, "msg", String.valueOf(e)));
        }
        if (line != null)
            synchronized (log) {
                log.set(log.lastIndexOf(line), line + " " + response.status);
            }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        response.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String text, Map<String, String> into) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body into form fields and files. */
    private static void parseMultipart(Request request, String boundary) {
        byte[] body = request.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0)
                break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = between(headers, "name=\"", "\"");
            if (headers.contains("filename=\""))
                request.files.put(name, content);
            else
                request.form.put(name, new String(content, StandardCharsets.UTF_8));
            start = next;
        }
    }

    private static String between(String text, String from, String to) {
        int start = text.indexOf(from) + from.length();
        return text.substring(start, text.indexOf(to, start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
