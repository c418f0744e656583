// Stands in for com.github.rubensousa:previewseekbar's PreviewView (not served by the registry):
// the listener type the app implements, written from its callers.
package com.github.rubensousa.previewseekbar;

public interface PreviewView {

    void setPreviewLoader(PreviewLoader previewLoader);

    void setPreviewEnabled(boolean enabled);

    interface OnPreviewChangeListener {
        void onStartPreview(PreviewView previewView, int progress);

        void onPreview(PreviewView previewView, int progress, boolean fromUser);

        void onStopPreview(PreviewView previewView, int progress);
    }
}
