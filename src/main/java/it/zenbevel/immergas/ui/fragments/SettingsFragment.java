/*
 * Shows a full-screen settings dialog where the user can rename themselves, pick Italian or
 * English, see the network state, app version and last catalog and document update times, log out,
 * or delete offline files. A LoginBean handed to newInstance holds the editable values, and each
 * change is written back through saveToSharedPrefs under the "userInfo" key. A language change is
 * passed to the host activity through OnLanguageChanges, which updates the configuration and then
 * restarts. Logout and file deletion run as Service operations, and their completion callbacks
 * reset stored data and refresh the views.
 */
package it.zenbevel.immergas.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.core.Service;
import it.zenbevel.immergas.core.ServiceOperation;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.base.BaseContainerFragment;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click listener for the back image and the save, logout and delete buttons. All
 * four are dispatched by view id in onClick.
 */
public class SettingsFragment extends DialogFragment implements View.OnClickListener {
	private static final String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * Implemented by the host activity. On a language switch, updateConfiguration always runs
	 * before restart, both with the same language code.
	 */
	public interface OnLanguageChanges {
		void updateConfiguration(String lang);

		void restart();
	}

	/**
	 * Set only by newInstance. A fragment built any other way has a null bean, so renaming and
	 * language changes are not persisted.
	 */
	private LoginBean loginBean;
	private SharedPreferences sharedPreferences;
	private Button mButtonLogout;
	private TextView textViewLastUpdateCatalog;
	private TextView textViewLastUpdateDocuments;
	private LinearLayout llContainer;
	private EditText editTextNewName;
	private Context context;
	private OnLanguageChanges listener;

	public SettingsFragment() {
	}

	public static SettingsFragment newInstance(LoginBean loginBean) {
		SettingsFragment f = new SettingsFragment();
		f.setLoginBean(loginBean);
		return f;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is captured once here. Later steps skip their work when it is null instead
		// of calling getContext again.
		context = getContext();
		sharedPreferences = initSharedPreferences();
		try {
			// The cast throws if the host is not MainActivity. The exception is caught and the
			// listener stays null, so a language choice is saved but no restart follows.
			listener = (MainActivity) getActivity();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		View toolbarLayout = rootView.findViewById(R.id.settings_toolbar_layout);

		try {
			// A window feature must be requested before the dialog's content is set, which is why
			// this runs here and not in onResume. getDialog returns null when the fragment is not
			// shown as a dialog, and the resulting exception is caught.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		ImageView imageViewBack = (ImageView) toolbarLayout.findViewById(R.id.imageView_back);
		editTextNewName = (EditText) rootView.findViewById(R.id.editText_newName);
		Button buttonSave = (Button) rootView.findViewById(R.id.button_save);
		TextView textViewNetworkMode = (TextView) rootView.findViewById(R.id.textView_networkMode);
		TextView textViewAppVersionYear = (TextView) rootView.findViewById(R.id.textView_appVersion);
		textViewLastUpdateCatalog = (TextView) rootView.findViewById(R.id.textView_lastUpdateCatalog);
		textViewLastUpdateDocuments = (TextView) rootView.findViewById(R.id.textView_lastUpdateDocuments);
		RadioGroup radioGroupLanguages = (RadioGroup) rootView.findViewById(R.id.radio_languages);
		RadioButton radioLangItalian = (RadioButton) rootView.findViewById(R.id.radio_it);
		RadioButton radioLangEnglish = (RadioButton) rootView.findViewById(R.id.radio_en);
		mButtonLogout = (Button) rootView.findViewById(R.id.button_logout);
		Button buttonDeleteAllFiles = (Button) rootView.findViewById(R.id.button_delete_files);
		llContainer = (LinearLayout) rootView.findViewById(R.id.ll_container);
		TextView textViewChangeLangError = (TextView) rootView.findViewById(R.id.textView_changeLangError);

		if (loginBean != null) {
			editTextNewName.setText(initUserName(loginBean));

			// An empty stored language falls back to the device language. Any code other than
			// Italian selects English, so a German device ends up on the English button.
			String lang = initLanguage(loginBean);
			if (TextUtils.isEmpty(lang))
				lang = Locale.getDefault().getLanguage();
			if (lang.equals(Locale.ITALIAN.getLanguage())) {
				// The radio buttons are checked before the change listener is attached below. This
				// way the initial selection does not save the language or restart the activity.
				radioGroupLanguages.check(R.id.radio_it);
			} else {
				radioGroupLanguages.check(R.id.radio_en);
			}

			// An empty token means no signed-in session, so the logout button is removed from the
			// layout.
			if (TextUtils.isEmpty(loginBean.token))
				mButtonLogout.setVisibility(View.GONE);
		}

		radioGroupLanguages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// An unknown id leaves the language null. updateLanguage then skips saving, but
				// the listener is still called with null.
				String language = null;
				switch (checkedId) {
					case R.id.radio_it:
						language = Locale.ITALIAN.getLanguage();
						break;
					case R.id.radio_en:
						language = Locale.ENGLISH.getLanguage();
						break;
					default:
						break;
				}
				// The choice is persisted first, and only then does the host reconfigure and
				// restart.
				updateLanguage(loginBean, language);

				if (listener != null) {
					listener.updateConfiguration(language);
					listener.restart();
				}
			}
		});

		// Retrieve app version and update text view
		if (context != null) {
			textViewAppVersionYear.setText(Utility.getAppVersion(context));
		}

		// Build text view network mode
		if (context != null) {
			if (Utility.isOnline(context))
				textViewNetworkMode.setText(getString(R.string.settings_network_option_online));
			else
				textViewNetworkMode.setText(getString(R.string.settings_network_option_offline));
		}

		if (sharedPreferences != null) {
			// Zero is the default for a missing key and the value written on logout. Both
			// timestamps must be non-zero, or the two views keep their layout text.
			long lastUpdateDocuments = sharedPreferences.getLong("lastUpdateDocuments", 0);
			long lastUpdateCatalog = sharedPreferences.getLong("lastUpdateCatalog", 0);
			if (lastUpdateDocuments != 0 && lastUpdateCatalog != 0) {
				// Date format based on locale
				SimpleDateFormat dateFormat;
				// Italian devices show day before month. Every other language shows month before
				// day with Locale.ROOT.
				if (Locale.getDefault().getLanguage().equals(Locale.ITALY.getLanguage()))
					dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
				else
					dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ROOT);
				Date lastDateUpdateCatalog = new Date(lastUpdateCatalog);
				Date lastDateUpdateDocuments = new Date(lastUpdateDocuments);
				textViewLastUpdateCatalog.setText(dateFormat.format(lastDateUpdateCatalog));
				textViewLastUpdateDocuments.setText(dateFormat.format(lastDateUpdateDocuments));
			}
		}

		imageViewBack.setOnClickListener(this);
		buttonSave.setOnClickListener(this);
		mButtonLogout.setOnClickListener(this);
		buttonDeleteAllFiles.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		try {
			// The dialog window gets its layout params only once it exists, so it is stretched to
			// match the parent here, before super.onResume.
			Window window = getDialog().getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			getDialog().getWindow().setAttributes(params);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.imageView_back:
				getDialog().dismiss();
				break;
			case R.id.button_save:
				// The text is stored as typed, including an empty string. The confirmation
				// snackbar appears even when no bean is set.
				String newName = editTextNewName.getText().toString();
				updateUserName(loginBean, newName);
				finishOperation();
				break;
			case R.id.button_logout:
				logout();
				break;
			case R.id.button_delete_files:
				deleteFiles();
				break;
			default:
				break;
		}
	}

	private void setLoginBean(LoginBean loginBean) {
		this.loginBean = loginBean;
	}

	private SharedPreferences initSharedPreferences() {
		// Uses the application-wide preferences from App rather than per-fragment storage.
		return App.getSharedPreferences();
	}

	private String initUserName(LoginBean loginBean) {
		if (loginBean != null)
			return loginBean.customUserName;
		else
			return "";
	}

	private String initLanguage(LoginBean loginBean) {
		if (loginBean != null)
			return loginBean.language;
		else
			return null;
	}

	/**
	 * Without a bean this does nothing, so the save button changes no stored data.
	 */
	private void updateUserName(LoginBean loginBean, String newUserName) {
		if (loginBean != null) {
			loginBean.customUserName = newUserName;
			loginBean.saveToSharedPrefs(sharedPreferences, "userInfo");
		}
	}

	private void updateLanguage(LoginBean loginBean, String language) {
		if (loginBean != null && language != null) {
			loginBean.language = language;
			loginBean.saveToSharedPrefs(sharedPreferences, "userInfo");
		}
	}

	/**
	 * Shows the confirmation snackbar, then hides the soft keyboard using the name field's window
	 * token. Both steps are skipped when the context captured in onCreate is null.
	 */
	private void finishOperation() {
		if (context != null) {
			// Update snack bar message
			Snackbar snackbar = Utility.getDefaultMessageDialog(context, llContainer,
					getString(R.string.settings_snackbar_username_updated));
			if (snackbar != null)
				snackbar.show();
			// Hide keyboard
			InputMethodManager inputManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(editTextNewName.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS
			);
		}
	}

	/**
	 * Uses a two-step dialog. Confirming turns it into a progress indicator and starts the Service
	 * logout, whose callback clears the session and closes the dialog. Cancel just dismisses it.
	 */
	private void logout() {
		// Logout from app / data for this user will erased
		final SweetAlertDialog dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE);
		dialog.setTitleText(getString(R.string.alert_logout_title));
		dialog.setContentText(getString(R.string.alert_logout_content));
		dialog.setConfirmText(getString(R.string.alert_logout_positive));
		dialog.setCancelText(getString(R.string.alert_logout_negative));
		dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				// The button is hidden as soon as the user confirms, so it cannot start a second
				// logout while the first is running.
				mButtonLogout.setVisibility(View.GONE);
				dialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
				dialog.setContentText(getString(R.string.alert_logout_deleting_data));
				// Disk operation and callback result
				Service.getInstance().performLogoutOperations(new ServiceOperation.OnServiceOperationListener() {
					@Override
					public void OnServiceOperationComplete(boolean isSucceeded, String errorMessage, Object object) {
						// Reset values of loginBean and SharedPreferences. A recreated fragment has
						// no bean of its own and resets the host's.
						if (loginBean == null)
							loginBean = ((MainActivity) getActivity()).getLoginBean();
						// Clears password, token, cart name and country and sets isRememberUser to
						// true, while the custom user name and language are left as they were.
						// This reset runs whatever value isSucceeded has.
						loginBean.password = "";
						loginBean.token = "";
						loginBean.cartName = "";
						loginBean.isRememberUser = true;
						loginBean.country = "";
						loginBean.saveToSharedPrefs(sharedPreferences, "userInfo");

						// Reset date of last update
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// Zeroing both keys makes the date check in onCreateView fail on later
						// openings, and the views below are reset to the default text right away.
						editor.putLong("lastUpdateCatalog", 0);
						editor.putLong("lastUpdateDocuments", 0);
						editor.apply();
						textViewLastUpdateCatalog.setText(getString(R.string.default_text));
						textViewLastUpdateDocuments.setText(getString(R.string.default_text));

						// Dismiss current alert dialog
						dialog.dismiss();
					}
				});
			}
		});
		dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Uses the same confirm, progress and callback dialog flow as logout, but the callback
	 * dismisses the dialog before showing the snackbar.
	 */
	private void deleteFiles() {
		// All offline files will be deleted from the folder
		final SweetAlertDialog dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE);
		dialog.setTitleText(getString(R.string.alert_deletefile_title));
		dialog.setContentText(getString(R.string.alert_deletefile_content));
		dialog.setConfirmText(getString(R.string.alert_deletefile_positive));
		dialog.setCancelText(getString(R.string.alert_deletefile_negative));
		dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				dialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
				dialog.setContentText(getString(R.string.alert_deletefile_data));
				// Disk operation with callback result
				Service.getInstance().deleteAllDocumentsFiles(true, new ServiceOperation.OnServiceOperationListener() {
					@Override
					public void OnServiceOperationComplete(boolean isSucceeded, String errorMessage, Object object) {
						// The dialog is closed first, whatever isSucceeded holds, and the
						// deleted-files message is always shown.
						dialog.dismiss();

						// Update snack bar message
						Snackbar snackbar = Utility.getDefaultMessageDialog(context, llContainer,
								getString(R.string.settings_snackbar_files_deleted));
						if (snackbar != null)
							snackbar.show();

						// Refresh the documents tab if it is currently shown
						BaseContainerFragment container = ((MainActivity) getActivity()).getTabContainerFragment(1);
						if (container != null) {
							Fragment fragment = container.getCurrentFragment();
							if (fragment != null && fragment instanceof TabDocumentsFragment)
								((TabDocumentsFragment) fragment).updateDataSet();
						}
					}
				});
			}
		});
		dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
