package app.onlineclass;

import app.onlineclass.model.OnlineClass;

/**
 * Callbacks from the online class fragments to their host
 */
public interface ClassInfoListener {
    public void onJoin();

    public void onFullscreen();

    public void onLeave();

    public void onPurchase();

    /**
     * Receives the raw input text, with no trimming or empty check beforehand.
     */
    public void onSendMessage(String message);

    public void onRegister();

    public void onClassLoaded(OnlineClass theClass);

}
