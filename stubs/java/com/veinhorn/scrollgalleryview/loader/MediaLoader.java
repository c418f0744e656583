/*
 * Stand-in for ScrollGalleryView's MediaLoader (com.veinhorn.scrollgalleryview), which the registry
 * does not serve: the loader of one image of a gallery, and the callback told when its image is
 * ready. Only app.ui.html's unused ImageSource and request listeners use it.
 */
package com.veinhorn.scrollgalleryview.loader;

/**
 * It declares no loadMedia or loadThumbnail, unlike the library's interface.
 */
public interface MediaLoader {

    interface SuccessCallback {
        void onSuccess();
    }
}
