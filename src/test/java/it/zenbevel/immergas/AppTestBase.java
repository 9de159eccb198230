package it.zenbevel.immergas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import backend.BackendStub;
import cn.pedant.SweetAlert.SweetAlertDialog;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.core.Service;
import it.zenbevel.immergas.model.ImgCart;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

/**
 * Runs the app under Robolectric against the backend stand-in, started on the port that the
 * backend_url resource names, with a fresh copy of its data for each test.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase
{
	public static final String USER = "mario.rossi", PASSWORD = "rossi2024";
	public static final String USER_ESP = "juan.garcia", PASSWORD_ESP = "garcia2024";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected BackendStub backend;
	protected File backendData;
	/** What answers on the stand-in's port in its place, if anything. */
	private HttpServer replacement;
	protected ActivityController<MainActivity> main;

	@Before
	public void startBackend() throws Exception
	{
		backendData = temp.newFolder("backend");
		Path source = new File("stubs/server/data").toPath();
		try (Stream<Path> files = Files.walk(source))
		{
			for (Path path : (Iterable<Path>) files::iterator)
			{
				Path target = backendData.toPath().resolve(source.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		// Another test run on this machine may hold the port for a while.
		for (long end = System.currentTimeMillis() + 120000; backend == null; Thread.sleep(200))
		{
			try
			{
				backend = BackendStub.start(8089, backendData);
			}
			catch (java.net.BindException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}

		// Service keeps its instance in a static field, which outlives the application of the
		// test before: bind it to this test's application.
		Field instance = Service.class.getDeclaredField("mServiceInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Service.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopBackend()
	{
		if (backend != null)
			backend.stop();
		if (replacement != null)
			replacement.stop(0);
	}

	/** Stops the stand-in and lets the handler answer on its port instead, as a broken server would. */
	protected void replaceBackend(HttpHandler handler) throws IOException
	{
		backend.stop();
		replacement = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
		replacement.createContext("/", handler);
		replacement.start();
	}

	/** A handler that answers every request with this body. */
	protected static HttpHandler answer(String body)
	{
		return exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		};
	}

	/** Restarts the stand-in: every token it gave is forgotten. */
	protected void restartBackend() throws IOException
	{
		backend.stop();
		backend = BackendStub.start(8089, backendData);
	}

	protected MainActivity launchMain()
	{
		main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return main.get();
	}

	/** Recreates the activity launched last, as a rotation does, and returns the new one. */
	protected MainActivity recreateMain()
	{
		main.recreate();
		idle();
		return main.get();
	}

	/** Stores a logged-in user as the app does after a login, before the activity starts. */
	protected LoginBean storeLogin(String user, String password, String token, boolean remember)
	{
		LoginBean bean = new LoginBean();
		bean.username = user;
		bean.password = password;
		bean.token = token;
		bean.isRememberUser = remember;
		bean.saveToSharedPrefs(App.getSharedPreferences(), "userInfo");
		return bean;
	}

	/** A token from a real login to the stand-in. */
	protected static String token(String user, String password) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/login").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("Action=LOGIN&User=" + user + "&Password=" + password).getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
	}

	/** Fills the login dialog that a protected tab opened, and taps its button. */
	protected static void submitLogin(MainActivity activity, String user, String password)
	{
		View login = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("loginFragment")).getView();
		((EditText) login.findViewById(R.id.etusername)).setText(user);
		((EditText) login.findViewById(R.id.etpassword)).setText(password);
		login.findViewById(R.id.btnlogin).performClick();
		idle();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds: the network and AsyncTasks run on threads. */
	protected static void waitUntil(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/** Whether a shown text view in the window of the given view (a snackbar, a label) shows the text. */
	protected static boolean shows(View view, String text)
	{
		return showsUnder(view.getRootView(), text);
	}

	private static boolean showsUnder(View view, String text)
	{
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
			return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (showsUnder(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	protected static ImgCart cartRow(String code)
	{
		List<ImgCart> rows = ImgCart.find(ImgCart.class, "code = ?", code);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The SweetAlertDialog on screen now, or null. */
	protected static SweetAlertDialog shownSweetDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof SweetAlertDialog && dialog.isShowing())
			return (SweetAlertDialog) dialog;
		return null;
	}

	/** Waits for a SweetAlertDialog whose content text is the given one. */
	protected static SweetAlertDialog waitForSweetDialog(final String content)
	{
		waitUntil("dialog '" + content + "'", () -> shownSweetDialog() != null && content.equals(sweetText(shownSweetDialog(), cn.pedant.SweetAlert.R.id.content_text)));
		return shownSweetDialog();
	}

	protected static String sweetText(SweetAlertDialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
	}

	protected static void confirm(SweetAlertDialog dialog)
	{
		dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		idle();
	}

	protected static void cancel(SweetAlertDialog dialog)
	{
		dialog.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		idle();
	}

	protected static String string(int id, Object... args)
	{
		return RuntimeEnvironment.getApplication().getString(id, args);
	}
}
