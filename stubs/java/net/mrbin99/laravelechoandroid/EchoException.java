// Stands in for LaravelEchoAndroid's EchoException: a channel could not be (un)subscribed.
package net.mrbin99.laravelechoandroid;

public class EchoException extends Exception {
    public EchoException(String message) {
        super(message);
    }
}
