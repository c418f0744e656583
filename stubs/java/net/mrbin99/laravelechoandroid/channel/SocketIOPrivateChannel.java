// Stands in for LaravelEchoAndroid's SocketIOPrivateChannel: a channel that needs the auth headers.
package net.mrbin99.laravelechoandroid.channel;

import io.socket.client.Socket;

import net.mrbin99.laravelechoandroid.EchoOptions;

public class SocketIOPrivateChannel extends SocketIOChannel {
    public SocketIOPrivateChannel(Socket socket, String name, EchoOptions options) {
        super(socket, name, options);
    }
}
