/*
 * Shows a title-less dialog for editing a cart quantity, prefilled with the integer given to
 * newInstance, and reports the parsed value to an OnCartQty listener. OK passes the value on only
 * when the trimmed text parses as an int, then hides the keyboard and dismisses; otherwise an
 * error dialog appears and this dialog stays open. The back image just dismisses without calling
 * the listener. Touching any non-text view of the form hides the soft keyboard.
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

public class CartQtyFragment extends DialogFragment {

    private OnCartQty cartQtyListener=null;
    /**
     * Initial quantity shown in the field; newInstance stores any int as given, zero and negatives
     * included.
     */
    private int cartQty=0;

    public interface OnCartQty {
        void onCartQtyChanged(int qty);
    }

    public static CartQtyFragment newInstance(int qty, OnCartQty l) {
        CartQtyFragment fragment=new CartQtyFragment();
        fragment.setOnCartQtyListener(l);
        fragment.cartQty=qty;
        return fragment;
    }

    public CartQtyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v=inflater.inflate(R.layout.fragment_cartqty, container, false);
        View tbar=v.findViewById(R.id.cart_qty_toolbar_layout);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //hide soft keyboard
        setupParent(v.findViewById(R.id.login_layout_main));

        // evento bottone ok
        v.findViewById(R.id.btncartok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInput and getCartQty parse the same trimmed text, so after a passing
                // check getCartQty returns the parsed number and never its fallback 0.
                if(validateInput()){
                    if(cartQtyListener!=null) {
                        cartQtyListener.onCartQtyChanged(getCartQty());
                    }
                    // hide softkeyboard
                    InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    dismiss();
                }else{
                    Utility.showErrorDialog(getActivity(),getString(R.string.errore),getString(R.string.cart_qty_error));
                }
            }
        });
        // evento bottone indietro
        tbar.findViewById(R.id.imageView_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the name dialog, back reports nothing, so the listener is not told of any
                // edit made before leaving.
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText et=(EditText) view.findViewById(R.id.etcartqty);
        et.requestFocus();
        // Shows the quantity as decimal text, e.g. 3 becomes "3", and the next line puts the
        // cursor after the last digit so typing appends to it.
        et.setText(String.valueOf(cartQty));
        et.setSelection(et.getText().length());
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Falls back to 0 when the text is not an int, so a caller cannot tell a typed 0 from bad
     * input without validateInput.
     */
    private int getCartQty(){
        int qty=0;
        EditText et=(EditText) getView().findViewById(R.id.etcartqty);
        try{
            qty= Integer.parseInt(et.getText().toString().trim());
        }catch(NumberFormatException nfe){
            //not a number
        }
        return qty;
    }

    private boolean validateInput() {
        boolean ret=false;
        TextView et=(TextView) getView().findViewById(R.id.etcartqty);
        String sqty = et.getText().toString().trim();
        try{
            // Integer.parseInt accepts an optional sign, so "-2" and "0" pass, while "", "2.5" and
            // values past Integer.MAX_VALUE such as "3000000000" fail.
            Integer.parseInt(sqty);
            ret=true;
        }catch(NumberFormatException nfe){
            //not a number
        }
        return ret;
    }

    public void setOnCartQtyListener(OnCartQty l){
        cartQtyListener=l;
    }

    /**
     * Recursively gives every non-EditText view under the root a touch listener that hides the
     * keyboard and returns false, so the touch still reaches the view's own handling.
     */
    protected void setupParent(View view) {
        // Set up touch listener for all non-text box views to hide keyboard.
        if( !(view instanceof EditText)){
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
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
        // Swallows any exception, such as the null from getCurrentFocus() when nothing has focus
        // or a null getActivity() after detach.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch(Exception e){
            //just in case
        }
    }
}
