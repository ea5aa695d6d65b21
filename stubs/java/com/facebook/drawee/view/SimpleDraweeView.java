/*
 * Stand-in of Fresco's SimpleDraweeView. Fresco's image pipeline cannot start on a JVM, so this is a
 * plain ImageView that loads the URI given to setImageURI through Universal Image Loader.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SimpleDraweeView extends ImageView {
	public SimpleDraweeView(Context context) {
		super(context);
	}

	/**
	 * Fresco reads its own layout attributes, such as the placeholder; this stub ignores them.
	 */
	public SimpleDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageURI(Uri uri) {
		ImageLoader.getInstance().displayImage(uri.toString(), this);
	}
}
