/*
 * Lets the first child be pinched to zoom between 1x and 10x and dragged once zoomed in. A touch
 * listener tracks the gesture mode, and a ScaleGestureDetector feeds onScale, which updates the
 * scale and shifts the translation so the pinch focus stays fixed. After each event in drag or
 * zoom mode, the translation is clamped so the scaled child still covers the layout. Scale and
 * translation are then applied with the pivot at the child's top-left. The offset from the last
 * drag is kept so the next drag continues from it.
 */
package it.zenbevel.immergas.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = "ZoomLayout";

    /**
     * The scale never goes below the unzoomed size or above ten times that size.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 10f;

    private enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    /**
     * The mode is set by touch actions. Only DRAG and ZOOM cause the child to be updated.
     */
    private Mode mode = Mode.NONE;

    private float scale = 1f;
    /**
     * The value 0 means no previous scale factor has been recorded.
     */
    private float lastScaleFactor = 0f;

    // Where the finger first  touches the screen
    private float startX = 0f;
    private float startY = 0f;

    // How much to translate the canvas
    private float dx = 0f;
    private float dy = 0f;
    /**
     * These hold the translation at the end of the last gesture, so a new drag starts from there
     * rather than from zero.
     */
    private float prevDx= 0f;
    private float prevDy= 0f;

    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Create our ScaleGestureDetector
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);

        // Attach ScaleGestureDetector to OnTouchListener
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch ( action & MotionEvent.ACTION_MASK){

                    case MotionEvent.ACTION_DOWN:
                        // Start of a touch event: record where we are
                        if (scale > MIN_ZOOM) {
                            mode = Mode.DRAG;
                            startX = event.getX() - prevDx;
                            startY = event.getY() - prevDy;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mode == Mode.DRAG) {
                            // Drag in progress: translation relative to the starting point
                            dx = event.getX() - startX;
                            dy = event.getY() - startY;
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Second finger put down: start of zoom
                        mode = Mode.ZOOM;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Second finger lifted: end of zoom
                        mode = Mode.NONE;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Last finger lifted: stop any dragging
                        mode = Mode.NONE;
                        // The current translation, including any shift from zooming, becomes the
                        // starting offset for the next drag.
                        prevDx = dx;
                        prevDy = dy;
                        break;

                }


                // Calculate the scale
                scaleDetector.onTouchEvent(event);

                // Redraw only while dragging or zooming
                if ((mode == Mode.DRAG && scale >= MIN_ZOOM) || mode == Mode.ZOOM) {

                    // While dragging or zooming, the parent is told not to intercept, so a
                    // scrolling container does not take over the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // With the pivot at the top-left, a child scaled by s extends (s - 1) times
                    // its size beyond the layout. For a width of 400 at scale 2, dx may range from
                    // -400 to 0.
                    float maxTransX = ((child().getWidth())) * (scale - 1f);
                    float maxTransY = ((child().getHeight())) * (scale - 1f);

                    dx = Math.min(Math.max(dx, -maxTransX), 0);
                    dy = Math.min(Math.max(dy, -maxTransY), 0);

                    applyScaleAndTranslation();

                }

                // Every event is consumed, so the listener keeps receiving the rest of the
                // gesture.
                return true;
            }
        });
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true accepts the pinch, so onScale calls follow.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        float origScale = scale;

        if(lastScaleFactor!=0f && Math.signum(scaleFactor) != Math.signum(lastScaleFactor)) {
            lastScaleFactor=0f;
            return true;
        }

        // The scale is multiplied by the detector's factor and then clamped. At scale 9 with
        // factor 1.2, the result 10.8 becomes 10.
        scale *= scaleFactor;
        scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
        lastScaleFactor=scaleFactor;

        // This is the factor actually applied after clamping, 10 / 9 in the example above. It
        // drives the focus correction.
        float adjustedScaleFactor = scale/origScale;
        float fx = detector.getFocusX();
        float fy = detector.getFocusY();
        // This sets the new dx to fx + factor * (dx - fx), which keeps the content under the focus
        // point in place. With dx 0, fx 100 and a factor of 2, dx becomes -100, so the content
        // point that was at screen x 100 stays there.
        dx = dx + ((dx - fx) * (adjustedScaleFactor - 1));
        dy = dy + ((dy - fy) * (adjustedScaleFactor - 1));
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * The pivot is set to 0 so that scaling grows from the top-left. The clamp ranges for dx and
     * dy assume exactly this.
     */
    private void applyScaleAndTranslation() {
        child().setScaleX(scale);
        child().setScaleY(scale);
        child().setPivotX(0);
        child().setPivotY(0);
        child().setTranslationX(dx);
        child().setTranslationY(dy);
    }

    private View child() {
        // Only the child at index 0 is transformed. With no child, getChildAt returns null.
        return getChildAt(0);
    }
}
