package it.zenbevel.immergas.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.orm.SugarContext;

/**
 * Application class: initialises Sugar and Service, and keeps the shared preferences and the
 * resumed activity for the classes that have no context of their own.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks
{
	private static App mInstance;

	private Activity mCurrentActivity;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mInstance = this;

		SugarContext.init(this);
		Service.init(this);

		registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onTerminate()
	{
		SugarContext.terminate();
		super.onTerminate();
	}

	public static SharedPreferences getSharedPreferences()
	{
		return mInstance.getSharedPreferences("immergas", Context.MODE_PRIVATE);
	}

	/**
	 * The activity that was resumed last, null while none is.
	 */
	public static Activity getCurrentActivity()
	{
		return mInstance.mCurrentActivity;
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		mCurrentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		if (mCurrentActivity == activity)
			mCurrentActivity = null;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityStarted(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}
