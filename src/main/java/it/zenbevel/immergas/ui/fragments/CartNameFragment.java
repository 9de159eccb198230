/*
 * Shows a title-less dialog in which the user types a cart name, prefilled from the value given to
 * newInstance, and reports the trimmed result to an OnCartName listener. OK accepts only non-blank
 * text. It passes that text on, hides the keyboard and dismisses, while blank text shows an error
 * dialog and leaves the dialog open. The back image also dismisses, but first reports the typed
 * name, or null when it is blank. Touching any non-text view of the form hides the soft keyboard
 * through setupParent.
 */
package it.zenbevel.immergas.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.Utility;

public class CartNameFragment extends DialogFragment {

    private OnCartName cartNameListener=null;
    /**
     * Initial name, where the empty string marks a new cart; newInstance maps null to "", so the
     * equals check in onCreateView cannot throw.
     */
    private String cartName="";

    public interface OnCartName {
        void onCartNameChanged(String name);
    }

    public static CartNameFragment newInstance(String name, OnCartName l) {
        CartNameFragment fragment = new CartNameFragment();
        fragment.setOnCartNameListener(l);
        fragment.cartName=(name==null ? "" : name);
        return fragment;
    }

    public CartNameFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v=inflater.inflate(R.layout.fragment_cartname, container, false);
        View tbar=v.findViewById(R.id.cart_toolbar_layout);

        // requestFeature has to run before the dialog's content is set, which is why it sits here
        // in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //hide soft keyboard
        setupParent(v.findViewById(R.id.login_layout_main));

        // A non-empty initial name means an existing cart is being renamed, so the toolbar title
        // switches to the update text.
        if(!cartName.equals("")){
            TextView tvtitle = (TextView) tbar.findViewById(R.id.textView_detailTitle);
            tvtitle.setText(getString(R.string.cart_new_titleupdate));
        }

        // evento bottone ok
        v.findViewById(R.id.btncartok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only non-blank input reaches the listener, and it arrives trimmed, e.g. "  Home
                // " is passed as "Home".
                if(validateInput()){
                    if(cartNameListener!=null) {
                        cartNameListener.onCartNameChanged(getCartName());
                    }
                    // hide softkeyboard
                    InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    dismiss();
                }else{
                    Utility.showErrorDialog(getActivity(),getString(R.string.errore),getString(R.string.login_usererror));
                }
            }
        });
        // evento bottone indietro
        tbar.findViewById(R.id.imageView_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving via back still delivers the current text: a blank field gives the
                // listener null, anything else the trimmed name, so listeners must handle null.
                String s=getCartName();
                if(s.equals("")){
                    if(cartNameListener!=null) {
                        cartNameListener.onCartNameChanged(null);
                    }
                }else{
                    if(cartNameListener!=null) {
                        cartNameListener.onCartNameChanged(s);
                    }
                }
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText et=(EditText) view.findViewById(R.id.etcartname);
        et.requestFocus();
        et.setText(cartName);
        // Asks the window to show the keyboard for the focused field; the hide call below uses
        // HIDE_IMPLICIT_ONLY, which only hides a keyboard the user did not open explicitly.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setCartName(String name){
        EditText et=(EditText) getView().findViewById(R.id.etcartname);
        et.setText(name);
    }

    /**
     * Reads the EditText rather than the cartName field, so it returns what the user has typed,
     * trimmed; getView() must be non-null when it runs.
     */
    private String getCartName(){
        EditText et=(EditText) getView().findViewById(R.id.etcartname);
        return et.getText().toString().trim();
    }

    private boolean validateInput() {
        boolean ret=true;
        TextView et=(TextView) getView().findViewById(R.id.etcartname);

        // Whitespace-only input counts as empty, e.g. "   " trims to "" and fails.
        if ( et.getText().toString().trim().equals("")) {
            ret=false;
        }
        return ret;
    }

    public void setOnCartNameListener(OnCartName l){
        cartNameListener=l;
    }

    /**
     * Walks the view tree depth-first from the given root, giving every view that is not an
     * EditText, containers included, a touch listener that hides the keyboard.
     */
    protected void setupParent(View view) {
        // Set up touch listener for all non-text box views to hide keyboard.
        if( !(view instanceof EditText)){
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still run.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupParent(innerView);
            }
        }

    }

    private void hideSoftKeyboard(){
        // Any exception is swallowed: getCurrentFocus() returns null when nothing has focus and
        // getActivity() is null once detached, and either case just leaves the keyboard as it is.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch(Exception e){
            //just in case
        }
    }
}
