// Stands in for LaravelEchoAndroid's Echo (not served by the registry): holds the Socket.io
// connector built from the options.
package net.mrbin99.laravelechoandroid;

import net.mrbin99.laravelechoandroid.connector.SocketIOConnector;

public class Echo {
    public SocketIOConnector connector;

    public Echo(EchoOptions options) {
        connector = new SocketIOConnector(options);
    }
}
