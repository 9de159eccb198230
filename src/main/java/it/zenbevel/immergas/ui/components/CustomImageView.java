/*
 * Behaves as a plain ImageView: its constructors pass straight to the superclass, and onDraw reads
 * the current drawable's bounds and intrinsic size before leaving all drawing to ImageView.
 */
package it.zenbevel.immergas.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This class extends ImageView.
 *
 */
public class CustomImageView extends ImageView {

	/**
     * Various possible constructors.
     */
	public CustomImageView(Context context) {
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
     * Reads the drawable dimensions, then draws as a plain ImageView.
     * 
     * @param canvas
     */
	@Override
	protected void onDraw(Canvas canvas) {

		// Bounds are the drawable's current drawing rectangle and the intrinsic values are its
		// natural size, which is -1 when it has none.
		Drawable drawable = getDrawable();

		if (drawable != null) {
			Rect rect = drawable.getBounds();

			int imageWidth = rect.width();
			int imageHeight = rect.height();
			int intrinsicWidth = drawable.getIntrinsicWidth();
			int intrinsicHeight = drawable.getIntrinsicHeight();
		}

		super.onDraw(canvas);
	}
}
