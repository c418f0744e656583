/*
 * Builds a multipart/form-data body in memory. Text fields from getParams come first, then file
 * parts from getFileParams, which returns null here so that subclasses can supply files, and then
 * the closing delimiter. The content type carries the same boundary. The reply is decoded as UTF-8
 * and passed to the listener.
 */
package app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * A POST that sends its params and file parts as multipart/form-data.
 */
public class MultipartRequest extends Request<String> {

    /**
     * Random for each request: "----" followed by the UUID's 32 hex characters with the dashes
     * removed.
     */
    public final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    public final Response.Listener<String> listener;

    /**
     * A file sent in one form field: its file name, bytes and content type.
     */
    public static class FilePart {
        public String fileName;
        public byte[] data;
        public String mimeType;

        /**
         * Without a type, the part is sent as application/octet-stream.
         */
        public FilePart(String fileName, byte[] data) {
            this(fileName, data, "application/octet-stream");
        }

        public FilePart(String fileName, byte[] data, String mimeType) {
            this.fileName = fileName;
            this.data = data;
            this.mimeType = mimeType;
        }
    }

    public MultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
    }

    /**
     * The file parts by form field name.
     */
    public Map<String, FilePart> getFileParams() {
        // Null adds no file parts.
        return null;
    }

    @Override
    public String getBodyContentType() {
        // Uses the same final boundary field that getBody writes, so the header and the delimiters
        // match.
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, String> params = getParams();
        // Volley's default getParams returns null, and that adds no text parts.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // With boundary B, field a=1 gives "--B\r\nContent-Disposition: form-data;
                // name=\"a\"\r\n\r\n1\r\n".
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n");
            }
        }
        Map<String, FilePart> files = getFileParams();
        if (files != null) {
            for (Map.Entry<String, FilePart> file : files.entrySet()) {
                FilePart part = file.getValue();
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + file.getKey() + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: "
                        + part.mimeType + "\r\n\r\n");
                // The file bytes are written raw, with no encoding.
                body.write(part.data, 0, part.data.length);
                write(body, "\r\n");
            }
        }
        // The closing delimiter ends with "--"; with no parts, it is the whole body.
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // Names, values and headers are encoded as UTF-8.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Decodes as UTF-8 whatever charset the headers name; the cache entry comes from the
        // response headers.
        return Response.success(new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
