package com.xl;

import android.content.Context;
import android.widget.ImageView;

/** A full-size picture of ViewPhoto, measured to its bitmap's width and height. */
public class MyImageView extends ImageView {
	private int mWidth;
	private int mHeight;

	public MyImageView(Context context, int w, int h) {
		super(context);
		mWidth = w;
		mHeight = h;
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
	}
}
