/*
 * Stand-in for loading-button-android (br.com.simplepass:loading-button-android), which the
 * registry does not serve: the states of CircularProgressButton.
 */
package br.com.simplepass.loadingbutton.presentation;

public enum State {
    IDLE, PROGRESS, WAITING_DONE, DONE
}
