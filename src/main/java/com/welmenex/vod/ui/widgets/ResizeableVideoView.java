/*
 * VideoView whose measured size is always videoWidth by videoHeight pixels, 480 by 360 until
 * callers change them.
 */
package com.welmenex.vod.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ResizeableVideoView extends VideoView {

	public int videoWidth = 480;
	public int videoHeight = 360;

	public ResizeableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored.
		setMeasuredDimension(videoWidth, videoHeight);
	}
}
