package com.xl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** The photo gallery of ViewPhoto (R.id.gallery). */
public class MyGallery extends Gallery {
	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
