/*
 * Shows a login dialog that collects a username, a password and a remember choice, writes them
 * into a LoginBean the caller supplies, and reports the outcome through OnLoginListener. The
 * form's draft values live in a separate bean, fragBean. onSaveInstanceState serializes it to
 * JSON, onCreate restores it, and onViewCreated copies it into the fields. The login button, or
 * the Done key on the password field, checks that the username is not blank, copies the fields
 * into the caller's bean, notifies the listener and closes. The back arrow reports false instead.
 * Touches outside text boxes hide the keyboard through listeners that setupParent installs
 * recursively.
 */
package it.zenbevel.immergas.ui.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

public class LoginFragment extends DialogFragment {

    private static final String ARG_PARAM = "config_bean";
    public static final String TAG = "fragment_login";
    private OnLoginListener loginListener = null;
    /**
     * The caller's bean, written only after a successful login, so cancelling leaves its values
     * untouched; null here means the fragment has nothing to fill in.
     */
    private LoginBean loginBean = null;
    /**
     * Draft copy of the form, kept apart from loginBean so that saving and restoring instance
     * state never writes into the caller's bean.
     */
    private LoginBean fragBean = new LoginBean();
    private Button loginButton;

    /**
     * Listener and bean are kept in plain fields, not in the arguments bundle, so a fragment
     * recreated by the system has both unset, and closes.
     */
    public static LoginFragment newInstance(LoginBean loginBean,
            OnLoginListener listener) {
        LoginFragment fragment = new LoginFragment();
        fragment.setOnLoginListener(listener);
        fragment.setLoginBean(loginBean);
        return fragment;
    }

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null)
        {
            // Reads back the JSON that onSaveInstanceState stored under the same key; if
            // restoration yields null, the next line falls back to a fresh bean so later field
            // reads have a target.
            fragBean=(LoginBean)LoginBean.restoreBean(savedInstanceState.getString("loginbean",""), LoginBean.class);
            if(fragBean==null)fragBean=new LoginBean();
        }
        // Recreated by the system, it has no login to fill in: it closes, and tapping the tab asks
        // again.
        if (loginBean == null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no bean there is no view, matching the dismiss already requested in onCreate.
        if (loginBean == null)
            return null;
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_login, container, false);
        View rlTB = view.findViewById(R.id.login_toolbar_layout);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setupParent(view.findViewById(R.id.login_layout_main));
        // The displayed username always starts from the caller's bean, while password and remember
        // state come from the draft bean.
        fragBean.username=loginBean.username;
        loginButton=(Button) view.findViewById(R.id.btnlogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-blank username is required; an empty password still passes and is
                // copied as an empty string.
                if (validateInput()) {
                    loginBean.username = ((EditText) view.findViewById(R.id.etusername)).getText().toString();
                    loginBean.password = ((EditText) view.findViewById(R.id.etpassword)).getText().toString();
                    loginBean.isRememberUser = ((CheckBox) view.findViewById(R.id.cbricorda)).isChecked();
                    // The bean is filled before the listener runs, so the listener can read the
                    // entered credentials from the same shared object.
                    if (loginListener != null)
                        loginListener.onLoginResult(true);
                    ((InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    dismiss();
                } else {
                    Utility.showErrorDialog(getActivity(), getString(R.string.errore), getString(R.string.login_usererror));
                }
            }

        });

        ((EditText)view.findViewById(R.id.etpassword)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the password keyboard runs the same click path, validation and
                // error dialog included; other actions return false so the default handling
                // continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });
        rlTB.findViewById(R.id.imageView_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling reports false and does not touch loginBean.
                if (loginListener != null)
                    loginListener.onLoginResult(false);
                LoginFragment.this.dismiss();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText username = (EditText) view.findViewById(R.id.etusername);
        username.requestFocus();
        username.setText(fragBean.username);
        ((EditText) view.findViewById(R.id.etpassword)).setText(fragBean.password);
        ((CheckBox) view.findViewById(R.id.cbricorda)).setChecked(fragBean.isRememberUser);
        // When a username is already known, focus moves past it to the password field.
        if (!fragBean.username.equals(""))
            view.findViewById(R.id.etpassword).requestFocus();


        this.getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ((InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Current field text is captured into the draft bean just before serialization, so
        // whatever the user typed is what onCreate gets back.
        fragBean.username=((TextView)getView().findViewById(R.id.etusername)).getText().toString();
        fragBean.password=((TextView)getView().findViewById(R.id.etpassword)).getText().toString();
        fragBean.isRememberUser=((CheckBox)getView().findViewById(R.id.cbricorda)).isChecked();
        savedInstanceState.putString("loginbean",fragBean.toJSon());
    }

    private boolean validateInput() {
        boolean ret = true;
        // Trimming makes a username of only spaces count as empty, for example "   " becomes ""
        // and fails.
        String user = ((TextView) this.getView().findViewById(R.id.etusername)).getText().toString().trim();
        if (user.equals("")) ret = false;
        return ret;
    }

    public interface OnLoginListener {
        void onLoginResult(boolean hasPerformedLogin);
    }

    public void setOnLoginListener(OnLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public void setLoginBean(LoginBean loginBean) {
        this.loginBean = loginBean;
    }

    /**
     * Walks the view tree depth-first; every view that is not an EditText, containers included,
     * gets a listener that hides the keyboard, while text boxes keep theirs so tapping them still
     * opens it.
     */
    protected void setupParent(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so buttons and other views
                    // still receive their normal clicks.
                    return false;
                }
            });
        }
        //If a layout container, iterate over children
        //and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupParent(innerView);
            }
        }
    }

    private void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // When no view holds focus, getCurrentFocus returns null; the resulting exception is
            // ignored and the keyboard simply stays as it is.
            inputMethodManager.hideSoftInputFromWindow(getActivity().
                    getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }


    }
}
