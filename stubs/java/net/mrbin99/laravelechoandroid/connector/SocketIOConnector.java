// Stands in for LaravelEchoAndroid's SocketIOConnector: the socket.io socket and the channels
// joined on it, by name.
package net.mrbin99.laravelechoandroid.connector;

import io.socket.client.Socket;

import net.mrbin99.laravelechoandroid.EchoOptions;
import net.mrbin99.laravelechoandroid.channel.SocketIOChannel;

import java.util.HashMap;
import java.util.Map;

public class SocketIOConnector {
    public EchoOptions options;
    public Socket socket;
    public Map<String, SocketIOChannel> channels = new HashMap<>();

    public SocketIOConnector(EchoOptions options) {
        this.options = options;
    }
}
