/*
 * Callbacks a host activity implements to follow WebFragment navigation.
 */
package app.ui.web;

public interface WebFragmentListener {

    void onUrlChanged(String url);
    void onBackRequested();
}
