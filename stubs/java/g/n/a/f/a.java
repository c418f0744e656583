/*
 * Stand-in for the source type of an image library the code names only by its obfuscated name
 * (g.n.a.f.a), which could not be identified and is not served: an image source, and the callback
 * told when its image is ready. Only app.ui.html's unused ImageSource and request listeners use it.
 */
package g.n.a.f;

public interface a {

    interface a_2 {
        void a();
    }
}
