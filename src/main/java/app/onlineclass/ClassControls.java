package app.onlineclass;

/**
 * No-op hooks that take a {@link ClassInfoListener}
 */
public final class ClassControls {
    /**
     * All three hooks have empty bodies, so calling them changes nothing.
     */
    public static void notifyLeave(ClassInfoListener listener) {

    }

    public static void notifyAction(ClassInfoListener listener) {

    }

    public static void notifyMessage(ClassInfoListener listener, String message) {

    }
}
