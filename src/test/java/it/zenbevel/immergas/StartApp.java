/*
 * Starts the app under Robolectric as a launcher would and reports what the main screen shows.
 * launch resolves the package's launch intent, builds that activity, advances the main looper
 * three seconds, then builds MainActivity from the intent it started; StartTest reuses launch.
 * start prints the title, each tab label and the home text, then draws the decor view into a
 * bitmap saved as target/start-screen.png. main runs the class through JUnitCore, prints each
 * failure trace and exits with 0 on success and 1 otherwise.
 */
package it.zenbevel.immergas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import it.zenbevel.immergas.ui.MainActivity;

/**
 * The start under Robolectric, the app's host here: launches the app as the launcher does, lets
 * the splash hand over to the main screen, prints what that screen shows and writes a screenshot.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	public static void main(String[] args)
	{
		org.junit.runner.Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		MainActivity main = launch();

		System.out.println("Title: " + ((TextView) main.findViewById(R.id.appBarMain_txtTitle)).getText());
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		for (int i = 0; i < tabs.getChildCount(); i++)
			System.out.println("Tab " + i + ": " + ((TextView) tabs.getChildAt(i).findViewById(R.id.templateTabFooter_title)).getText());
		System.out.println("Home: " + ((TextView) main.findViewById(R.id.tvtoolbox)).getText());

		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which the @Config qualifiers set to a
		// 360 by 640 dp screen at xhdpi.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// The quality value 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	/**
	 * Starts the activity that the launcher starts, and the one that it hands over to by itself.
	 */
	public static MainActivity launch() throws Exception
	{
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		System.out.println("Launching " + launcher.getComponent().getClassName());

		Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		// Looper time is advanced, not waited for; three seconds is taken as long enough for the
		// launcher activity to start the next one, otherwise getNextStartedActivity returns null.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

		Intent next = shadowOf(splash).getNextStartedActivity();
		// Robolectric only records the intent the launcher activity started, so MainActivity is
		// built from it here.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Runs what setup posted to the main looper, so the screen is read in its settled state.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}
}
