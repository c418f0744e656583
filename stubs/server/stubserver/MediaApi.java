/*
 * Server stand-in, part of StubServer: the media files of the products (a progressive MP3, an HLS
 * stream of two variants with MP3 segments, a SubRip subtitle and a PDF), served with HTTP range
 * requests. The media are made here, in memory: silent MPEG-1 Layer III frames (mono, 32 kHz,
 * 32 kbit/s, 144 bytes and 36 ms each).
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaApi {

    /** The files, by path on the main server. */
    public static final Map<String, byte[]> FILES = new LinkedHashMap<>();

    static {
        FILES.put("media/lesson.mp3", silentMp3(278));            // about 10 s
        String variant = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:5.0,\nseg0.mp3\n#EXTINF:5.0,\nseg1.mp3\n#EXT-X-ENDLIST\n";
        for (String name : new String[]{"low", "high"}) {
            FILES.put("media/hls/" + name + "/index.m3u8", variant.getBytes(StandardCharsets.UTF_8));
            FILES.put("media/hls/" + name + "/seg0.mp3", silentMp3(139));
            FILES.put("media/hls/" + name + "/seg1.mp3", silentMp3(139));
        }
        FILES.put("media/hls/master.m3u8", ("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=640x360,CODECS=\"avc1.42c01e\"\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720,CODECS=\"avc1.42c01e\"\nhigh/index.m3u8\n")
                .getBytes(StandardCharsets.UTF_8));
        FILES.put("media/lesson.srt", "1\n00:00:00,500 --> 00:00:03,000\nWelcome\n"
                .getBytes(StandardCharsets.UTF_8));
        FILES.put("media/notes.pdf", ExamApi.pdf("Lesson notes"));
    }

    static void register(StubServer server) {
        for (Map.Entry<String, byte[]> file : FILES.entrySet())
            server.route(StubServer.MAIN, "GET", file.getKey(), request -> serve(request, file.getKey(), file.getValue()));
    }

    /** The whole file, or the part a "Range: bytes=first-[last]" header asks for (206). */
    static StubServer.Response serve(StubServer.Request request, String path, byte[] data) {
        String type = path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : path.endsWith(".pdf") ? "application/pdf" : "text/plain";
        String range = request.header("range");
        if (range == null || !range.startsWith("bytes=")) {
            StubServer.Response response = new StubServer.Response(200, type, data);
            response.headers.put("Accept-Ranges", "bytes");
            return response;
        }
        String[] bounds = range.substring(6).split("-", -1);
        // A suffix range such as "bytes=-500" is not read in this stub and fails on the empty
        // first number, unlike HTTP, where it asks for the last 500 bytes. Several ranges in one
        // header are not served either.
        int first = Integer.parseInt(bounds[0]);
        int last = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
        if (first >= data.length)
            throw new StubServer.HttpError(416, "range not satisfiable");
        StubServer.Response response = new StubServer.Response(206, type, Arrays.copyOfRange(data, first, last + 1));
        response.headers.put("Accept-Ranges", "bytes");
        response.headers.put("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
        return response;
    }

    /** Frames of silence: header FF FB 18 C0, zero side information and zero main data. */
    static byte[] silentMp3(int frames) {
        byte[] data = new byte[frames * 144];
        for (int i = 0; i < frames; i++) {
            data[i * 144] = (byte) 0xFF;
            data[i * 144 + 1] = (byte) 0xFB;
            data[i * 144 + 2] = (byte) 0x18;
            data[i * 144 + 3] = (byte) 0xC0;
        }
        return data;
    }
}
