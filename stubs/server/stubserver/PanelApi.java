/*
 * Server stand-in, part of StubServer: the online-class server (the app's PanelApi) with its
 * classes and classrooms, their owners and time windows, the users' possessions, registrations and
 * joins, the chat of each class, and the chat socket: a socket.io server in the manner of a Laravel
 * Echo server, which pushes each new chat message to the class's presence channel.
 */
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import calendar.persian.PersianCalendarUtils;

import static stubserver.StubServer.PANEL;
import static stubserver.StubServer.obj;

public class PanelApi {

    /** The event each new chat message is pushed as, on the channel presence-OnlineClass.<id>. */
    public static final String MESSAGE_EVENT = "App\\Events\\OnlineClassMessageSent";
    /** The chat socket, started once and shared by the stand-ins made after it. */
    public static SocketIOServer socket;
    /** The stand-in whose users the socket knows. */
    static StubServer current;

    /** Where the two kinds of class keep their data, and how the app names them. */
    static class Kind {
        final String items, users, idKey, userKey, type;

        Kind(String items, String users, String idKey, String userKey, String type) {
            this.items = items;
            this.users = users;
            this.idKey = idKey;
            this.userKey = userKey;
            this.type = type;
        }
    }

    static final Kind CLASS = new Kind("onlineClasses", "onlineClassUsers", "online_class_id", "user_onlineClass", "onlineclass");
    static final Kind ROOM = new Kind("classRooms", "classRoomUsers", "class_room_id", "user_classRoom", "classroom");

    static void register(StubServer server) {
        startSocket(server);
        for (Kind kind : new Kind[]{CLASS, ROOM}) {
            String path = kind == CLASS ? "v1/onlineclass" : "v1/classroom";
            server.route(PANEL, "GET", path + (kind == CLASS ? "es" : "s"), request -> list(server, kind, request));
            server.route(PANEL, "GET", path, request -> detail(server, kind, request));
            server.route(PANEL, "POST", path + "/register", request -> registerUser(server, kind, request));
            server.route(PANEL, "POST", path + "/join", request -> join(server, kind, request));
        }
        // Leaving ends the user's join.
        server.route(PANEL, "POST", "v1/onlineclass/leave", request -> {
            JSONObject entry = entry(server, CLASS, server.requireUser(request), item(server, CLASS, request), false);
            if (entry != null) {
                entry.remove("join_time");
                entry.put("leave_time", format(new Date()));
            }
            return ok();
        });
        server.route(PANEL, "GET", "v1/onlineclass/chats", request -> {
            server.requireUser(request);
            JSONArray chats = new JSONArray();
            JSONArray all = server.data("panel").getJSONArray("chats");
            for (int i = 0; i < all.length(); i++)
                if (String.valueOf(all.getJSONObject(i).getInt("online_class_id")).equals(request.param("online_class_id")))
                    chats.put(all.getJSONObject(i));
            return StubServer.Response.ok(obj("status", true, "chats", chats));
        });
        // Stores the message of the user and pushes it to the class's channel.
        server.route(PANEL, "POST", "v1/onlineclass/chat", request -> {
            JSONObject user = server.requireUser(request);
            request.query.put("id", String.valueOf(request.param("online_class_id")));
            JSONObject theClass = item(server, CLASS, request);
            String msg = request.param("msg");
            if (msg == null || msg.trim().isEmpty())
                throw new StubServer.HttpError(422, "empty message");
            JSONArray chats = server.data("panel").getJSONArray("chats");
            Calendar persian = PersianCalendarUtils.toPersianCalendar(Calendar.getInstance());
            JSONObject chat = obj("id", chats.length() + 1, "online_class_id", theClass.getInt("id"),
                    "user_id", user.getInt("id"), "user_type", 1, "msg", msg,
                    "user_name", user.optString("name"), "user_mobile", user.optString("mobile"),
                    "user_email", user.optString("email"),
                    "user_type_name", user.getJSONObject("role").optString("name"),
                    "created_at_persian", String.format(Locale.US, "%d/%02d/%02d %02d:%02d",
                            persian.get(Calendar.YEAR), persian.get(Calendar.MONTH) + 1,
                            persian.get(Calendar.DAY_OF_MONTH), persian.get(Calendar.HOUR_OF_DAY),
                            persian.get(Calendar.MINUTE)));
            chats.put(chat);
            String channel = "presence-OnlineClass." + theClass.getInt("id");
            socket.getRoomOperations(channel).sendEvent(MESSAGE_EVENT, channel,
                    new ObjectMapper().readValue(chat.toString(), Map.class));
            return ok();
        });
    }

    /** One page of the classes that match the provider (i_user), tag (i_tags) and search filters; "0" is all. */
    static StubServer.Response list(StubServer server, Kind kind, StubServer.Request request) throws Exception {
        JSONObject user = server.authUser(request);
        JSONArray all = server.data("panel").getJSONArray(kind.items);
        JSONArray found = new JSONArray();
        String search = request.param("search") == null ? "" : URLDecoder.decode(request.param("search"), StandardCharsets.UTF_8);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (ExamApi.isSet(request.param("i_user")) && !request.param("i_user").equals(String.valueOf(item.getInt("owner_id"))))
                continue;
            if (ExamApi.isSet(request.param("i_tags")) && !item.getJSONArray("tags").toString()
                    .matches(".*\\b(" + request.param("i_tags").replace(',', '|') + ")\\b.*"))
                continue;
            if (!item.getString("title").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
                continue;
            found.put(item);
        }
        int perPage = request.intParam("perpage", 24), page = request.intParam("page", 1);
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < found.length() && i < page * perPage; i++)
            items.put(classJson(server, kind, found.getJSONObject(i), user));
        return StubServer.Response.ok(obj("status", true, kind.items, items));
    }

    /** A class by slug or id, with the user's possession (and the meeting's state for a room). */
    static StubServer.Response detail(StubServer server, Kind kind, StubServer.Request request) throws Exception {
        JSONObject user = server.authUser(request);
        JSONObject item = item(server, kind, request);
        JSONObject answer = obj("status", true, kind == CLASS ? "onlineClass" : "classRoom", classJson(server, kind, item, user),
                "possession", obj("status", owns(server, kind, item, user)));
        if (kind == ROOM)
            answer.put("is_meeting_running", item.getBoolean("meeting_running"));
        return StubServer.Response.ok(answer);
    }

    /** A group class the user owns can be registered for until it starts. */
    static StubServer.Response registerUser(StubServer server, Kind kind, StubServer.Request request) throws Exception {
        JSONObject user = server.requireUser(request);
        JSONObject item = item(server, kind, request);
        if (!owns(server, kind, item, user) || item.getInt("type") != 1 || !new Date().before(date(item, "start_time")))
            throw new StubServer.HttpError(403, "registration is not possible");
        JSONObject entry = entry(server, kind, user, item, true);
        if (!entry.has("register_time"))
            entry.put("register_time", format(new Date()));
        return ok();
    }

    /** Joins a running class the user owns (and is registered for, if it is a group class). */
    static StubServer.Response join(StubServer server, Kind kind, StubServer.Request request) throws Exception {
        JSONObject user = server.requireUser(request);
        JSONObject item = item(server, kind, request);
        JSONObject entry = entry(server, kind, user, item, false);
        Date now = new Date();
        boolean running = kind == ROOM ? item.getBoolean("meeting_running") : item.getInt("started") == 1;
        if (!owns(server, kind, item, user) || !running || now.before(date(item, "start_time"))
                || now.after(date(item, "end_time")) || item.getInt("type") == 1 && (entry == null || !entry.has("register_time")))
            throw new StubServer.HttpError(403, "the class cannot be joined");
        entry = entry(server, kind, user, item, true);
        entry.put("join_time", format(now));
        entry.remove("leave_time");
        return kind == ROOM ? StubServer.Response.ok(obj("status", true, "link", item.getString("meeting_link"))) : ok();
    }

    /** A class as the app reads it: its owner, the server's clock, and the user's entry. */
    static JSONObject classJson(StubServer server, Kind kind, JSONObject item, JSONObject user) throws Exception {
        JSONObject json = new JSONObject(item.toString());
        for (String key : new String[]{"owner_id", "tags", "meeting_link", "meeting_running"})
            json.remove(key);
        json.put("owner", StubServer.findById(server.data("panel").getJSONArray("providers"), item.getInt("owner_id")));
        json.put("current_time", format(new Date()));
        if (kind == CLASS) {
            json.put("stream_link", server.baseUrl() + PANEL + "/" + item.getString("stream_link"));
            Date now = new Date();
            json.put("can_start_onlineclass_time", item.getInt("started") == 1
                    && !now.before(date(item, "start_time")) && !now.after(date(item, "end_time")));
        }
        JSONObject entry = entry(server, kind, user, item, false);
        if (entry != null)
            json.put(kind.userKey, entry);
        return json;
    }

    static JSONObject item(StubServer server, Kind kind, StubServer.Request request) throws Exception {
        JSONArray items = server.data("panel").getJSONArray(kind.items);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("slug").equals(request.param("slug")) || String.valueOf(item.getInt("id")).equals(request.param("id")))
                return item;
        }
        throw new StubServer.HttpError(404, "no such class");
    }

    /** Free classes are everyone's; the others need a possession. */
    static boolean owns(StubServer server, Kind kind, JSONObject item, JSONObject user) throws Exception {
        if (item.getInt("price") == 0)
            return user != null;
        JSONArray possessions = server.data("panel").getJSONArray("possessions");
        for (int i = 0; user != null && i < possessions.length(); i++) {
            JSONObject p = possessions.getJSONObject(i);
            if (p.getInt("user_id") == user.getInt("id") && p.getString("type").equals(kind.type) && p.getInt("item_id") == item.getInt("id"))
                return true;
        }
        return false;
    }

    /** The user's entry (registration and join) of a class, made if asked. */
    static JSONObject entry(StubServer server, Kind kind, JSONObject user, JSONObject item, boolean create) throws Exception {
        JSONArray entries = server.data("panel").getJSONArray(kind.users);
        for (int i = 0; user != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.getInt("user_id") == user.getInt("id") && entry.getInt(kind.idKey) == item.getInt("id"))
                return entry;
        }
        if (!create)
            return null;
        JSONObject entry = obj("id", entries.length() + 1, "user_id", user.getInt("id"), kind.idKey, item.getInt("id"));
        entries.put(entry);
        return entry;
    }

    static StubServer.Response ok() {
        return StubServer.Response.ok(obj("status", true));
    }

    static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    static Date date(JSONObject item, String key) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(item.getString(key));
    }

    /**
     * Hands the chat socket to this stand-in (its earlier clients are sent away), starting it on
     * first use, and points the app at it. A "subscribe" {channel, auth: {headers: {token}}} joins
     * the channel; private and presence channels take only a user's token.
     */
    static synchronized void startSocket(StubServer server) {
        current = server;
        if (socket != null) {
            socket.getAllClients().forEach(client -> client.disconnect());
            // The setting is process-wide: another test sandbox may have pointed it at its socket.
            System.setProperty("amoozaa.socket.panel", "http://127.0.0.1:" + socket.getConfiguration().getPort());
            return;
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        try (ServerSocket free = new ServerSocket(0)) {
            config.setPort(free.getLocalPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        socket = new SocketIOServer(config);
        socket.addEventListener("subscribe", Map.class, (client, data, ack) -> {
            String channel = String.valueOf(data.get("channel"));
            Object headers = data.get("auth") instanceof Map ? ((Map<?, ?>) data.get("auth")).get("headers") : null;
            Object token = headers instanceof Map ? ((Map<?, ?>) headers).get("token") : null;
            // A private or presence channel is joined here when the token matches a seeded user. A
            // Laravel Echo server instead asks the app's broadcasting auth endpoint. For presence
            // channels it also sends presence:subscribed, presence:joining and presence:leaving
            // events, which this stub never sends.
            JSONArray users = current.data("core").getJSONArray("users");
            boolean known = false;
            for (int i = 0; i < users.length(); i++)
                known |= users.getJSONObject(i).getString("token").equals(token);
            if (known || !channel.matches("(private|presence)-.*"))
                client.joinRoom(channel);
        });
        socket.addEventListener("unsubscribe", Map.class, (client, data, ack) ->
                client.leaveRoom(String.valueOf(data.get("channel"))));
        socket.start();
        System.setProperty("amoozaa.socket.panel", "http://127.0.0.1:" + config.getPort());
    }
}
