package app.network;

import com.android.volley.Cache;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.core.vod.api.ApiRequest;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RequestQueueManagerTest extends ServerTest {

    private int userRequests() {
        return (int) server.log.stream().filter(line -> line.startsWith("GET /main/v1/user")).count();
    }

    private void getUser(boolean useCache) {
        int before = userRequests();
        JSONObject[] reply = new JSONObject[1];
        new ApiRequest(context(), new HashMap<>(), 0, new ApiRequestHandler.ApiCallback() {
            @Override
            public void onSuccess(int requestId, JSONObject json) {
                reply[0] = json;
            }

            @Override
            public boolean handleError(int requestId, ApiRequestHandler.ApiResponse errorType) {
                throw new AssertionError(errorType);
            }

            @Override
            public boolean hasCachedResponse(int requestId) {
                throw new AssertionError("offline");
            }
        }, null).execute("test", useCache, 5);
        waitFor("the user", () -> reply[0] != null);
    }

    @Test
    public void cachedRepliesAreKeyedByUrlAndUserAndRefetchedWithoutCache() {
        loginAs(7, "token-of-sara");
        getUser(true);
        getUser(true);
        assertEquals(1, userRequests());

        getUser(false);
        assertEquals(2, userRequests());

        loginAs(8, "token-of-reza");
        getUser(true);
        assertEquals(3, userRequests());
    }

    @Test
    public void cacheEntryIsFreshForTheTtlAndKeptForTwice() {
        NetworkResponse response = new NetworkResponse(200, "{}".getBytes(), false, 0,
                Arrays.asList(new Header("ETag", "\"v1\""), new Header("Date", "Sun, 13 Dec 2026 10:00:00 GMT")));
        long now = System.currentTimeMillis();
        Cache.Entry entry = RequestQueueManager.buildCacheEntry(response, 5);

        assertTrue(Math.abs(entry.softTtl - now - 5 * 60_000) < 2000);
        assertTrue(Math.abs(entry.ttl - now - 10 * 60_000) < 2000);
        assertEquals("\"v1\"", entry.etag);
        assertEquals(1797156000000L, entry.serverDate);
    }

    @Test
    public void formRequestSendsParamsAndFilesAsMultipart() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("_method", "PUT");
        Map<String, MultipartRequest.FilePart> files = new HashMap<>();
        files.put("profile[avatar]", new MultipartRequest.FilePart("avatar.jpg", new byte[]{1, 2, 3}, "image/jpeg"));
        RequestQueueManager.FormRequest request = new RequestQueueManager.FormRequest("http://127.0.0.1/",
                params, new HashMap<>(), files, response -> { }, error -> { });

        String boundary = request.getBodyContentType().substring("multipart/form-data; boundary=".length());
        String body = new String(request.getBody(), StandardCharsets.ISO_8859_1);
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"_method\"\r\n\r\nPUT\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"profile[avatar]\"; "
                + "filename=\"avatar.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n\u0001\u0002\u0003\r\n"
                + "--" + boundary + "--\r\n", body);
    }
}
