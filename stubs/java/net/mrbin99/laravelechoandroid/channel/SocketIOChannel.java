// Stands in for LaravelEchoAndroid's SocketIOChannel: a channel of a Laravel Echo server on a
// socket.io socket. It subscribes on creation ("subscribe" with the channel name and the auth
// headers), passes on the events sent to this channel, and unsubscribes.
package net.mrbin99.laravelechoandroid.channel;

import io.socket.client.Socket;

import net.mrbin99.laravelechoandroid.EchoCallback;
import net.mrbin99.laravelechoandroid.EchoException;
import net.mrbin99.laravelechoandroid.EchoOptions;
import net.mrbin99.laravelechoandroid.util.EventFormatter;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class SocketIOChannel {
    public Socket socket;
    public String name;
    public EchoOptions options;
    public EventFormatter formatter;
    public Set<String> events = new HashSet<>();

    public SocketIOChannel(Socket socket, String name, EchoOptions options) {
        this.socket = socket;
        this.name = name;
        this.options = options;
        this.formatter = new EventFormatter(options.eventNamespace);
        try {
            emit("subscribe", null);
        } catch (EchoException e) {
            e.printStackTrace();
        }
    }

    /** Calls back with the event's arguments (channel, data) when it is sent to this channel. */
    public void on(String event, EchoCallback callback) {
        socket.on(event, args -> {
            if (args.length > 0 && name.equals(args[0]))
                callback.call(args);
        });
        events.add(event);
    }

    public void unsubscribe(EchoCallback callback) throws EchoException {
        for (String event : events)
            socket.off(event);
        events.clear();
        emit("unsubscribe", callback);
    }

    private void emit(String what, EchoCallback callback) throws EchoException {
        try {
            JSONObject data = new JSONObject().put("channel", name).put("auth", options.getAuth());
            if (callback == null)
                socket.emit(what, data);
            else
                socket.emit(what, data, (io.socket.client.Ack) callback::call);
        } catch (Exception e) {
            throw new EchoException("Cannot " + what + " channel " + name + ": " + e.getMessage());
        }
    }
}
