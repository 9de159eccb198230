package it.zenbevel.immergas.ui.components;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;

import it.zenbevel.immergas.R;

/**
 * CheckBox that draws a ring behind itself; while the button is pressed
 * the ring grows with an animation and shrinks back when released.
 */
public class CircleAnimatedCheckBox extends CheckBox {

	private static final int DEFAULT_PRESSED_RING_WIDTH_DIP = 4;

	private static final int ANIMATION_TIME_ID = android.R.integer.config_shortAnimTime;

	/**
	 * Added to each RGB channel to get the pressed colour, capped at 255: 0xFF202020 becomes
	 * 0xFF2A2A2A.
	 */
	private static final int PRESSED_COLOR_LIGHTUP = 10;
	/**
	 * Alpha out of 255 applied to circlePaint.
	 */
	private static final int PRESSED_RING_ALPHA = 75;

	private int defaultColor = Color.BLACK;
	private int pressedColor;

	private Paint circlePaint, focusPaint;
	private int pressedRingWidth;

	// Holds the radius of the inner circle (depends on center and outer circle radius)
	private int pressedRingRadius;

	// Center and radius of the circles
	private int centerX, centerY, outerRadius;

	// Used to determine the various radius values
	private float animationProgress;

	// Animation object for animating the checkbox
	private ObjectAnimator pressedAnimator;

	/**
     * Constructors.
     */
	public CircleAnimatedCheckBox(Context context) {
		super(context);
		init(context, null);
	}

	public CircleAnimatedCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CircleAnimatedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	/**
     * Called when the pressed state changes.
     */
	@Override
	public void setPressed(boolean pressed) {

		super.setPressed(pressed);

		// circlePaint is created in init; this guards calls that arrive before it.
		if(circlePaint != null) {
			circlePaint.setColor(pressed ? pressedColor : defaultColor);
		}

		if(pressed) {
			showPressedRing();
		} else {
			hidePressedRing();
		}
	}
	
	/**
     * Draw the ring, then the CheckBox itself.
     */
	@Override
	protected void onDraw(Canvas canvas) {

		// The ring radius grows from pressedRingRadius by animationProgress, which runs between 0
		// and pressedRingWidth.
		canvas.drawCircle(centerX, centerY, pressedRingRadius + animationProgress, focusPaint);

		super.onDraw(canvas);
	}
	
	/**
     * Used to calculate drawing dimensions after the size of the button is set.
     */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w / 2;
		centerY = h / 2;
		outerRadius = Math.min(w, h) / 2;
		// Example: 48×40 view, ring width 8: outerRadius 20, pressedRingRadius 20−8−4 = 8. Fully
		// grown it is 16, and half the stroke (4) reaches 20, the outer edge.
		pressedRingRadius = outerRadius - pressedRingWidth - pressedRingWidth / 2;
	}
	
	/**
     * Returns the current animation progress.
     */
	public float getAnimationProgress() {
		return animationProgress;
	}
	
	/**
     * Called by the animator object.
     */
	public void setAnimationProgress(float radius) {

		this.animationProgress = radius;
		invalidate();
	}
	
	/**
     * Sets the base color and derives the pressed color from it.
     */
	public void setColor(int color) {

		defaultColor = color;
		pressedColor = getHighlightColor(color, PRESSED_COLOR_LIGHTUP);
		circlePaint.setColor(defaultColor);
		// Set after setColor, which replaces the alpha with the colour's own.
		circlePaint.setAlpha(PRESSED_RING_ALPHA);
		focusPaint.setColor(defaultColor);
		this.invalidate();
	}
	
	/**
     * Switch from pressed to not-pressed.
     */
	private void hidePressedRing() {

		// Shrink the ring back to its resting size
		pressedAnimator.setFloatValues(animationProgress, 0f);
		pressedAnimator.start();
	}
	
	/**
     * Switch from not-pressed to pressed.
     */
	private void showPressedRing() {

		// Make the ring grow by its width
		pressedAnimator.setFloatValues(animationProgress, pressedRingWidth);
		pressedAnimator.start();
	}

	private void init(Context context, AttributeSet attrs) {

		// Painters
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL);
		focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		focusPaint.setStyle(Paint.Style.STROKE);

		// Use default width by default
		pressedRingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				DEFAULT_PRESSED_RING_WIDTH_DIP, getResources().getDisplayMetrics());

		// User-defined custom attributes
		int color = Color.BLACK;

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleAnimatedCheckBox);
			color = a.getColor(R.styleable.CircleAnimatedCheckBox_circleColor, Color.BLACK);
			pressedRingWidth = (int) a.getDimension(R.styleable.CircleAnimatedCheckBox_pressedRingWidth, pressedRingWidth);
			a.recycle();
		}

		setColor(color);
		// Set after the attributes are read, so a custom ring width also sets the stroke.
		focusPaint.setStrokeWidth(pressedRingWidth);

		// Animation set-up
		int animT = getResources().getInteger(ANIMATION_TIME_ID);
		pressedAnimator = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 0f);
		pressedAnimator.setDuration(animT);
	}
	
	/**
     * Helper to increase RGB values of a color.
     */
	private int getHighlightColor(int color, int amount) {

		// Alpha is kept as is; each RGB channel is raised and capped at 255.
		return Color.argb(Math.min(255, Color.alpha(color)), Math.min(255, Color.red(color) + amount),
		        Math.min(255, Color.green(color) + amount), Math.min(255, Color.blue(color) + amount));
	} 
}
