/*
 * Looks up a serial typed into etMatricola and shows the two result texts from the reply, each
 * drawn in the color the reply names. A click builds a request from the login bean's user name and
 * token and sends it through service. If the request fails and the bean has isRememberUser set,
 * loginService gets a new token, the token is saved to shared preferences, and the request is sent
 * once more. If there is no remembered user or the re-login fails, the stored token and password
 * are cleared and an error dialog sends the user to the home tab. Every callback returns early
 * once the fragment is no longer added, so late replies never touch views or dialogs.
 */
package it.zenbevel.immergas.ui.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.RequestParams;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.core.services.BaseDataService;
import it.zenbevel.immergas.core.services.LoginService;
import it.zenbevel.immergas.core.services.WarrantyService;
import it.zenbevel.immergas.ui.base.BaseChildFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class TabWarrantyFragment extends BaseChildFragment {

    /**
     * Serves both the first request and the retry after re-login; its parameters are rebuilt on
     * each click.
     */
    private WarrantyService service;
    /**
     * Used only to get a fresh token after a failed lookup; it holds the login bean taken from the
     * activity bridge in onCreate.
     */
    private LoginService loginService;
    private EditText etMatricola;
    private TextView tvCollaudo, tvEstGar;
    private LinearLayout rispPanel;
    /**
     * Message of the first failed lookup, kept so the dialog shown after a failed re-login reports
     * that failure and not the login error.
     */
    private String serviceErrorMsg;

    public TabWarrantyFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; everything the fragment needs comes from the activity bridge and the
     * serial the user types.
     */
    public static TabWarrantyFragment newInstance() {
        TabWarrantyFragment fragment = new TabWarrantyFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = new WarrantyService(getActivity());
        loginService = new LoginService(getContext());
        // The bean is taken once here, while each click reads it again from myActivityBridge, so
        // both see the same token only while the bridge returns this same object.
        loginService.loginBean = myActivityBridge.getLoginBean();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_warranty, container, false);

        etMatricola = (EditText) view.findViewById(R.id.etmatricola);
        tvCollaudo = (TextView) view.findViewById(R.id.tvcollaudo_text);
        tvEstGar = (TextView) view.findViewById(R.id.tvestgar_text);
        rispPanel = (LinearLayout) view.findViewById(R.id.warning_resp_frame);
        // The result panel stays hidden until displayResults has filled both texts.
        rispPanel.setVisibility(View.GONE);
        etMatricola.setSingleLine(true);

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

        View btnCercaMatricola = view.findViewById(R.id.btncercamatricola);
        btnCercaMatricola.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the previous result first, so a failed lookup never leaves values from an
                // earlier serial on screen.
                rispPanel.setVisibility(View.GONE);
                String serial = etMatricola.getText().toString();

                // A new RequestParams on each click keeps the serial and token of an earlier click
                // out of this request.
                service.requestParams = new RequestParams();
                service.requestParams.add("Action", "APPSERVICE003");
                service.requestParams.add("User", myActivityBridge.getLoginBean().username);
                // This token may have expired; the failure branch below is what renews it.
                service.requestParams.add("IDLogin", myActivityBridge.getLoginBean().token);
                service.requestParams.add("Serial", etMatricola.getText().toString());

                service.sendData(true, false, false, new BaseDataService.ServiceOperation() {
                    @Override
                    public void OnServiceOperationComplete(boolean success, String errorMessage, Object payload) {
                        // A fragment the user has left has nothing to show the result on.
                        if (!isAdded())
                            return;
                        if (success) {
                            displayResults((String) payload);
                        } else {
                            // Stored in a field because the nested login callback has its own
                            // errorMessage parameter, which shadows this one.
                            serviceErrorMsg = errorMessage;
                            // Only a remembered user gets an automatic re-login; anyone else is
                            // sent home with the credentials cleared.
                            if (myActivityBridge.getLoginBean().isRememberUser) {
                                loginService.sendData(false, false, false, new BaseDataService.ServiceOperation() {
                                    @Override
                                    public void OnServiceOperationComplete(boolean success, String errorMessage, Object payload) {
                                        if (!isAdded())
                                            return;
                                        if (success) {
                                            SharedPreferences sharedPref = App.getSharedPreferences();
                                            // The new token goes into the bean and is written
                                            // under "userInfo", so later requests and later
                                            // sessions use it.
                                            myActivityBridge.getLoginBean().token = (String) payload;
                                            myActivityBridge.getLoginBean().saveToSharedPrefs(sharedPref, "userInfo");
                                            // The retry is built from the renewed token and the
                                            // serial now in the field, and it is sent only once; a
                                            // second failure shows its own message and leaves the
                                            // user on this tab.
                                            service.forcedURLrequestParams = new RequestParams();
                                            service.forcedURLrequestParams.add("Action", "APPSERVICE003");
                                            service.forcedURLrequestParams.add("User", myActivityBridge.getLoginBean().username);
                                            service.forcedURLrequestParams.add("IDLogin", myActivityBridge.getLoginBean().token);
                                            service.forcedURLrequestParams.add("Serial", etMatricola.getText().toString());
                                            service.sendData(true, false, false, new BaseDataService.ServiceOperation() {
                                                @Override
                                                public void OnServiceOperationComplete(boolean success, String errorMessage, Object payload) {
                                                    if (!isAdded())
                                                        return;
                                                    if (success) {
                                                        displayResults((String) payload);
                                                    } else {
                                                        // Error dialog for a failed retry; confirming only
                                                        // dismisses it, and the stored credentials stay as
                                                        // they are.
                                                        new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                                .setTitleText(getString(R.string.errore))
                                                                .setContentText(errorMessage)
                                                                .setConfirmText(getString(android.R.string.ok))
                                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                    @Override
                                                                    public void onClick(SweetAlertDialog sDialog) {
                                                                        sDialog.dismissWithAnimation();
                                                                    }
                                                                })
                                                                .show();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Re-login failed, so the token and password are
                                            // blanked and saved, then the first lookup error is
                                            // shown and confirming goes to the home tab.
                                            myActivityBridge.getLoginBean().token = "";
                                            myActivityBridge.getLoginBean().password = "";
                                            SharedPreferences sharedPref = App.getSharedPreferences();
                                            myActivityBridge.getLoginBean().saveToSharedPrefs(sharedPref, "userInfo");
                                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText(getString(R.string.errore))
                                                    .setContentText(serviceErrorMsg)
                                                    .setConfirmText(getString(android.R.string.ok))
                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sDialog) {
                                                            sDialog.dismissWithAnimation();
                                                            myActivityBridge.gotoHomeTab();

                                                        }
                                                    })
                                                    .show();

                                        }
                                    }
                                });
                            } else {
                                // Same outcome as a failed re-login, without trying one:
                                // credentials are cleared and saved, and the user is sent home
                                // after confirming.
                                myActivityBridge.getLoginBean().password = "";
                                myActivityBridge.getLoginBean().token = "";
                                myActivityBridge.getLoginBean().saveToSharedPrefs(App.getSharedPreferences(), "userInfo");
                                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(getString(R.string.errore))
                                        .setContentText(serviceErrorMsg)
                                        .setConfirmText(getString(android.R.string.ok))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                                myActivityBridge.gotoHomeTab();

                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                });
            }
        });

        return view;
    }

    /**
     * Reads four string keys from the JSON reply and wraps each text in a font tag with its color,
     * for example collaudab "OK" with collaudabcolor "#00AA00" becomes "<font
     * color='#00AA00'>OK</font>", which Html.fromHtml turns into colored text. If any key is
     * missing, getString throws before the panel is shown, so the panel stays hidden.
     */
    private void displayResults(String results){
        try {
            JSONObject resObj = new JSONObject(results);
            String collaudo = resObj.getString("collaudab");
            String est_gar = resObj.getString("estendgar");
            String collaudo_color = resObj.getString("collaudabcolor");
            String est_gar_color = resObj.getString("estendgarcolor");
            String spanColCollaudo = "<font color='" + collaudo_color + "'>" + collaudo + "</font>";
            tvCollaudo.setText(Html.fromHtml(spanColCollaudo), TextView.BufferType.SPANNABLE);
            String spanColEstGar = "<font color='" + est_gar_color + "'>" + est_gar + "</font>";
            tvEstGar.setText(Html.fromHtml(spanColEstGar), TextView.BufferType.SPANNABLE);
            // The panel is shown only after both texts are set, so it never appears half filled.
            rispPanel.setVisibility(View.VISIBLE);
            //chiudo subito la tastiera
            InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (JSONException e) {
            // A reply that cannot be parsed is only logged; the user sees no message and the panel
            // stays hidden.
            e.printStackTrace();
        }

    }
}
