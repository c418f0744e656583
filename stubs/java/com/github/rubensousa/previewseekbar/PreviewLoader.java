// Stands in for com.github.rubensousa:previewseekbar's PreviewLoader (not served by the registry):
// the member the app calls, written from its callers.
package com.github.rubensousa.previewseekbar;

public interface PreviewLoader {
    /** Asked for the preview of the scrub position currentPosition out of max. */
    void loadPreview(long currentPosition, long max);
}
