// Stands in for LaravelEchoAndroid's EventFormatter: holds the namespace put before event names.
package net.mrbin99.laravelechoandroid.util;

public class EventFormatter {
    public String namespace;

    public EventFormatter(String namespace) {
        this.namespace = namespace == null ? "" : namespace;
    }
}
