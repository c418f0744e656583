// Stands in for LaravelEchoAndroid's EchoCallback: a listener of socket.io events.
package net.mrbin99.laravelechoandroid;

import io.socket.emitter.Emitter;

public interface EchoCallback extends Emitter.Listener {
}
