/*
 * Shows a splash screen, then opens MainActivity and finishes itself. A handler message does this
 * automatically 3000 ms after the start time, and a touch does it sooner once 1500 ms have passed.
 * mIsDone makes sure only the first of these two paths starts MainActivity. The start time is
 * carried across recreation in the saved instance state, so a restart does not reset the waits.
 */
package it.zenbevel.immergas.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import it.zenbevel.immergas.R;

import java.lang.ref.WeakReference;

/**
 * Splash Activity
 */
public class SplashActivity extends Activity {

	private static final String TAG_LOG = SplashActivity.class.getName();

	private static final int GO_AHEAD_WHAT = 1;
   // Max time to wait before show the main activity
	private static final long MAX_WAIT_INTERVAL = 3000;
   // Min time to wait before show the main activity
	private static final long MIN_WAIT_INTERVAL = 1500;

	private UiHandler mHandler;
	/**
	 * Set by whichever of the touch or the timer launches MainActivity first.
	 */
	private boolean mIsDone;
	/**
	 * Uptime in ms when the splash first started; 0 means not yet recorded, and onStart records
	 * it.
	 */
	private long mStartTime = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

       // Hide navigation bar
		View decorView = getWindow().getDecorView();
		@SuppressWarnings("lint")
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decorView.setSystemUiVisibility(uiOptions);

		mHandler = new UiHandler(this);

		ImageView img = (ImageView) findViewById(R.id.splash_imageview);
		img.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Example: a touch at 1000 ms after start is ignored and one at 1600 ms launches.
				// Returning false leaves the event to other handlers.
				if (SystemClock.uptimeMillis() - mStartTime >= MIN_WAIT_INTERVAL) {
					if (!mIsDone) {
						mIsDone = true;
						goAhead();
					}
				}
				return false;
			}
		});

		if (savedInstanceState != null) {
			mStartTime = savedInstanceState.getLong("start_time", 0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong("start_time", mStartTime);
		mStartTime += 500;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A restart keeps the original time, so the deadline does not move; e.g. started at 10000
		// ms, the message is due at 13000 ms on every onStart.
		if (mStartTime == 0) {
			mStartTime = SystemClock.uptimeMillis();
		}
		Message message = mHandler.obtainMessage(GO_AHEAD_WHAT);
		// Each onStart posts another message; extra ones do nothing once mIsDone is set.
		mHandler.sendMessageAtTime(message, mStartTime + MAX_WAIT_INTERVAL);
	}

	/*
	 * Start main activity
	 */
	private void goAhead() {
		startActivity(new Intent(this, MainActivity.class));
		finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending messages, so the timer cannot launch MainActivity after the splash is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}

   /**
    * Static, and holding the activity through a weak reference, so a queued message does not keep
    * a destroyed activity alive.
    */
   private static class UiHandler extends Handler {
		private WeakReference<SplashActivity> mActivityRef;

		public UiHandler(SplashActivity activity) {
			mActivityRef = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SplashActivity activity = mActivityRef.get();
			if (activity == null) {
				return;
			}
			if (msg.what == GO_AHEAD_WHAT) {
				// The minimum interval is checked again here as well; a message that arrives too
				// early does nothing.
				if (SystemClock.uptimeMillis() - activity.mStartTime >= MIN_WAIT_INTERVAL) {
					if (!activity.mIsDone) {
						activity.mIsDone = true;
						activity.goAhead();
					}
				}
			}
		}
	}
}
