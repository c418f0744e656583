// Stands in for LaravelEchoAndroid's SocketIOPresenceChannel: a private channel whose members are
// known to each other ("presence-..." names).
package net.mrbin99.laravelechoandroid.channel;

import io.socket.client.Socket;

import net.mrbin99.laravelechoandroid.EchoOptions;

public class SocketIOPresenceChannel extends SocketIOPrivateChannel {
    public SocketIOPresenceChannel(Socket socket, String name, EchoOptions options) {
        super(socket, name, options);
    }
}
