/*
 * Marker type for the object that hosts the login fragments, with no methods.
 */
package app.profile;

public interface LoginHost {
}
