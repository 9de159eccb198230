/*
 * Shows the locally stored cart as a list and lets the user rename it, search the catalog to add
 * items, empty it or send it as an order. CartService loads ImgCart rows into the shared data list
 * and a new CartAdapter, and several changes reload them through getData. Sending builds JSON in
 * getCartJSon and posts it with CartSendService. If that fails and the user is remembered, it logs
 * in again and retries once; otherwise it clears the stored credentials and offers a way back to
 * the home tab. An OK response deletes every cart row in data and reloads.
 */
package it.zenbevel.immergas.ui.fragments;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.RequestParams;
import com.orm.SugarRecord;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.core.services.BaseDataService;
import it.zenbevel.immergas.core.services.CartSendService;
import it.zenbevel.immergas.core.services.CartService;
import it.zenbevel.immergas.core.services.LoginService;
import it.zenbevel.immergas.model.ImgCart;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.base.BaseChildFragment;
import it.zenbevel.immergas.ui.base.BaseContainerFragment;
import it.zenbevel.immergas.ui.components.CartAdapter;
import it.zenbevel.immergas.ui.components.DividerItemDecoration;
import it.zenbevel.immergas.ui.fragments.beans.CartBean;
import it.zenbevel.immergas.ui.fragments.beans.CartResponseBean;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the SearchView listener and as the SearchResultsFragment callback, so an item picked
 * from the search results comes back through addItem.
 */
public class TabCartFragment extends BaseChildFragment implements SearchView.OnQueryTextListener, SearchResultsFragment.OnItemSelected {

    private static final String TAG = "TabCartFragment";
    /**
     * Format template for the order reference. The user name is wrapped in single quotes, which is
     * why getCartJSon strips apostrophes from the name before inserting it.
     */
    private final String REFCUSTOMERORDER = "'<APPSERVICE>%s'";
    private MainActivity mainActivity;
    private Context context;

    private SearchView mSearchView;
    private RecyclerView mRecyclerView;
    private TextView textViewEmptyCart;
    /**
     * Rows from the last successful load. It is null until CartService reports success, so every
     * reader checks it or runs only after a load.
     */
    private ArrayList<ImgCart> data = null;
    private CartService service;
    private CartSendService sendService;
    private CartAdapter cartAdapter;

    private LoginService loginService;
    /**
     * Keeps the message from the failed send so the re-login failure path shows that message and
     * not the login service's own.
     */
    private String serviceErrorMsg;

    /**
     * Taken from the host activity. addItem reads its country to choose between the Italian and
     * export list price.
     */
    private LoginBean loginBean;

    public TabCartFragment() {

    }

    public static TabCartFragment newInstance() {
        TabCartFragment fragment = new TabCartFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The services are built here, before any view exists, because the button handlers and
        // getData in onCreateView use them straight away.
        service = new CartService(getContext());
        sendService = new CartSendService(getContext());
        loginService = new LoginService(getContext());
        // Both services get the activity's login bean. sendService needs it to authenticate the
        // order, and loginService needs it to log in again when a send fails.
        loginService.loginBean = myActivityBridge.getLoginBean();
        sendService.loginBean = myActivityBridge.getLoginBean();

        context = this.getContext();

        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            loginBean = mainActivity.getLoginBean();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_cart, container, false);

        // This final local copy is what the rename callback changes and saves, separate from the
        // loginBean field.
        final LoginBean loginBean = myActivityBridge.getLoginBean();

        // se non ho un token, non posso mostrare l'elemento
        if (loginBean.token.equals("") || loginBean.cartName.equals(""))
            return null;

        TextView cartNameTextView = (TextView) view.findViewById(R.id.tvcartname);
        cartNameTextView.setText(myActivityBridge.getLoginBean().cartName);
        view.findViewById(R.id.btncartrename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fm = getActivity().getFragmentManager();
                // The tag check stops a second rename dialog from opening while one is already
                // shown.
                if (fm.findFragmentByTag("newcartFragment") == null) {


                    CartNameFragment cartNameFragment = CartNameFragment.newInstance(loginBean.cartName, new CartNameFragment.OnCartName() {
                        @Override
                        public void onCartNameChanged(String cartName) {
                            // A null or blank name from the dialog leaves the stored name and the
                            // label unchanged.
                            if (cartName == null || cartName.equals(""))
                                return;
                            else {
                                SharedPreferences pref = App.getSharedPreferences();
                                loginBean.cartName = cartName;
                                // The new name is saved to the userInfo preferences before the
                                // label changes, so it still holds the next time the user info is
                                // read from there.
                                loginBean.saveToSharedPrefs(pref, "userInfo");

                                setCartName(cartName);
                            }
                        }
                    });
                    cartNameFragment.show(fm, "newcartFragment");
                }
            }
        });


        mRecyclerView = (RecyclerView) view.findViewById(R.id.rvcartlist);

        textViewEmptyCart = (TextView) view.findViewById(R.id.textView_emptyCart);

        // Returning true consumes every touch on the empty-cart message, so the touch does not
        // reach the views beneath it.
        textViewEmptyCart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        //use this setting to improve performance if you know that changes
        //in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        //use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // aggiungo il separatore
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // getData sets data and the adapter in its callback. This check attaches the adapter here
        // only if that callback has already filled data with at least one row.
        getData();
        if (data != null && data.size() > 0) {
            textViewEmptyCart.setVisibility(View.GONE);
            mRecyclerView.setAdapter(cartAdapter);
        }

        mSearchView = (SearchView) view.findViewById(R.id.cartsearchview);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.clearFocus();

        view.findViewById(R.id.btnemptycart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirming an empty cart asks nothing and does nothing.
                if (data == null || data.size() <= 0)
                    return;

                new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText(getString(R.string.cart_svuota_title))
                        .setContentText(getString(R.string.cart_svuota_msg))
                        .setCancelText(getString(R.string.annulla))
                        .setConfirmText(getString(android.R.string.ok))
                        .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                emptyCart();
                                sDialog.dismissWithAnimation();
                            } }).setCancelClickListener(
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        }).show();
            }
        });

        view.findViewById(R.id.btnsendcart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (data == null || data.size() <= 0)
                    return;

                new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText(getString(R.string.cart_invio_title))
                        .setContentText(getString(R.string.cart_invio_msg))
                        .setCancelText(getString(R.string.annulla))
                        .setConfirmText(getString(android.R.string.ok))
                        .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();

                                // The cart is serialised after the dialog closes. A null result
                                // from toJSon ends the send quietly, with no request and no
                                // message.
                                final String cartToSend = getCartJSon();
                                if (cartToSend == null)
                                    return;

                                sendService.requestParams = new RequestParams();
                                // The JSON goes in a single URL-encoded form field named Order.
                                sendService.requestParams.add("Order", URLEncoder.encode(cartToSend));
                                sendService.sendData(true, false, false, new BaseDataService.ServiceOperation() {
                                    @Override
                                    public void OnServiceOperationComplete(boolean success, String errMessage, Object result) {
                                        if (success) {
                                            processServiceResponse(result);
                                        } else if (isAdded()) {
                                            // Only while shown: a fragment the user has left has
                                            // nothing to show a failure on.

                                            serviceErrorMsg = errMessage;
                                            // A remembered user gets one automatic retry. First a
                                            // fresh login, whose result is taken as the new token
                                            // and saved, then a rebuilt order is sent again. A
                                            // second send failure only shows its error, with no
                                            // further retry.
                                            if (myActivityBridge.getLoginBean().isRememberUser) {

                                                loginService.sendData(false, false, false, new BaseDataService.ServiceOperation() {
                                                    @Override
                                                    public void OnServiceOperationComplete(boolean success, String errMessage, Object result) {
                                                        // The login reply can arrive after the user has left
                                                        // the fragment. Without this check getString and
                                                        // getContext below would have nothing to work with.
                                                        if (!isAdded())
                                                            return;
                                                        if (success) {

                                                            SharedPreferences pref = App.getSharedPreferences();
                                                            myActivityBridge.getLoginBean().token = (String) result;
                                                            myActivityBridge.getLoginBean().saveToSharedPrefs(pref, "userInfo");
                                                            final String cartToSend = getCartJSon();

                                                            if (cartToSend == null)
                                                                return;

                                                            sendService.requestParams = new RequestParams();
                                                            sendService.requestParams.add("Order", URLEncoder.encode(cartToSend));
                                                            sendService.sendData(true, false, false, new BaseDataService.ServiceOperation() {
                                                                @Override
                                                                public void OnServiceOperationComplete(boolean success, String errMessage, Object result) {
                                                                    if (success) {
                                                                        processServiceResponse(result);
                                                                    } else if (isAdded()) {
                                                                        SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                                                .setTitleText(getString(R.string.errore))
                                                                                .setContentText(errMessage)
                                                                                .setConfirmText(getString(android.R.string.ok))
                                                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                                    @Override
                                                                                    public void onClick(SweetAlertDialog sDialog) {
                                                                                        sDialog.dismissWithAnimation();
                                                                                    }
                                                                                });
                                                                        pDialog.show();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            // A failed re-login wipes the token and password and
                                                            // saves them, so the saved user info no longer holds
                                                            // them. The dialog then shows the original send
                                                            // error, and confirming it switches to the home tab.
                                                            myActivityBridge.getLoginBean().token = "";
                                                            myActivityBridge.getLoginBean().password = "";
                                                            SharedPreferences pref = App.getSharedPreferences();
                                                            myActivityBridge.getLoginBean().saveToSharedPrefs(pref, "userInfo");

                                                            SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                                    .setTitleText(getString(R.string.errore))
                                                                    .setContentText(serviceErrorMsg)
                                                                    .setConfirmText(getString(android.R.string.ok))
                                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                        @Override
                                                                        public void onClick(SweetAlertDialog sDialog) {
                                                                            sDialog.dismissWithAnimation();
                                                                            myActivityBridge.gotoHomeTab();
                                                                        }
                                                                    });
                                                            pDialog.show();
                                                        }
                                                    }
                                                });

                                            } else {

                                                // A user who is not remembered gets no retry.
                                                // Credentials are cleared and saved in the same way,
                                                // and confirming the error goes to the home tab.
                                                myActivityBridge.getLoginBean().password = "";
                                                myActivityBridge.getLoginBean().token = "";
                                                SharedPreferences pref = App.getSharedPreferences();
                                                myActivityBridge.getLoginBean().saveToSharedPrefs(pref, "userInfo");

                                                SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText(getString(R.string.errore))
                                                        .setContentText(serviceErrorMsg)
                                                        .setConfirmText(getString(android.R.string.ok))
                                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                            @Override
                                                            public void onClick(SweetAlertDialog sDialog) {
                                                                sDialog.dismissWithAnimation();
                                                                myActivityBridge.gotoHomeTab();
                                                            }
                                                        });
                                                pDialog.show();
                                            }
                                        }
                                    }
                                });
                            }
                        })
                        .setCancelClickListener(
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                    }
                                }).show();
            }
        });

        return view;
    }

    private String alterJSON(String orderJSON) {

        String newString = null;
        try {
            JSONObject jObject = new JSONObject(orderJSON);
            JSONArray itemsArray = jObject.getJSONArray("items");
            JSONObject item = itemsArray.getJSONObject(0);
            item.put("itemcode", "ABCDE");

            newString = jObject.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return newString;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // onCreateView returns before setting mRecyclerView when there is no token or cart name,
        // so this method can run with no list at all.
        if (mRecyclerView == null)
            return;

        // Rebinding every row lets the adapter lay its rows out again for the new configuration
        // without reloading from the service.
        RecyclerView.Adapter a = mRecyclerView.getAdapter();
        if (a != null)
            a.notifyDataSetChanged();
    }

    /**
     * Reads the label from the current fragment view, so it only works while that view exists.
     */
    private void setCartName(String cartName) {

        View view = getView();
        TextView cartNameTextView = (TextView) view.findViewById(R.id.tvcartname);
        cartNameTextView.setText(cartName);
    }


    private void processServiceResponse(Object result) {
        // Every row is flagged for deletion before the result is checked. On OK all flagged rows
        // are removed from storage. On any other result nothing is deleted, but the in-memory rows
        // keep the flag until the next load replaces them.
        CartResponseBean resultBean = (CartResponseBean) result;

        markToDeleteAllCartItems();

        // The comparison ignores case and surrounding spaces, so " ok " counts as success.
        if (resultBean.result.toUpperCase().trim().equals("OK")) {

            deleteCartItemsByFlag();

            Utility.getDefaultMessageDialog(context, getView(), getString(R.string.cart_sent_correctly)).show();


        } else {
            String errString = "";
            // Builds one line per rejected item from the format string. For two rejected items the
            // message holds two formatted lines, each ending in a newline, below the prompt text
            // and a blank line.
            for (CartResponseBean.CartResponseItem errItem : resultBean.erritems) {
                errString += String.format(getString(R.string.cart_error_send_item), errItem.itemcode, errItem.quantity, errItem.errtext);
                errString += "\n";
            }

            SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.cart_error_send_prompt_title))
                    .setContentText(getString(R.string.cart_error_send_prompt_msg) + "\n" + "\n" + errString)
                    .setConfirmText(getString(android.R.string.ok))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                        }
                    });
            pDialog.show();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Results open in the container of tab index 2, with this fragment as the listener, so a
        // picked result returns through addItem. An empty or null result shows a no-item error
        // instead.
        List<ImgCatalog> result = filter(query);
        if (result != null && result.size() > 0) {
            if (mainActivity != null) {
                BaseContainerFragment containerFragment = mainActivity.getTabContainerFragment(2);
                if (containerFragment != null) {
                    containerFragment.showFragment(SearchResultsFragment.newInstance(result, this), null);
                }
            }
        } else {

            SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.cart_search_noitem_title))
                    .setContentText(getString(R.string.cart_search_noitem_msg))
                    .setConfirmText(getString(android.R.string.ok))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                        }
                    });
            pDialog.show();

        }

        // Focus is dropped in both branches so the search field does not stay active after a
        // search.
        mSearchView.clearFocus();

        // True marks the submit as handled. Returning false from onQueryTextChange below leaves
        // typing to the SearchView's default handling.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    private List<ImgCatalog> filter(String filter) {

        // The description column depends on the device language: "ita" when it is Italian and
        // "exp" otherwise. Code and description are both matched as substrings. For the text
        // "valve" both arguments become "%valve%".
        String query = "code like ? OR " + (Locale.getDefault().getLanguage().equals(Locale.ITALY.getLanguage()) ? "ita" : "exp") + " like ?";
        List<ImgCatalog> items = ImgCatalog.find(ImgCatalog.class, query, "%" + filter + "%", "%" + filter + "%");
        return items;
    }

    private void getData() {
        //retrive the carrello items from the service

        service.getData(false, new BaseDataService.ServiceOperation() {
            @Override
            public void OnServiceOperationComplete(boolean success, String errMessage, Object result) {

                if (success) {
                    data = (ArrayList<ImgCart>) result;
                    cartAdapter = new CartAdapter(getActivity(), data, context, TabCartFragment.this);

                    mRecyclerView.setAdapter(cartAdapter);
                    cartAdapter.notifyDataSetChanged();
                    mRecyclerView.invalidate();

                    if (data != null && data.size() > 0) {
                        textViewEmptyCart.setVisibility(View.GONE);
                    }

                }
            }
        });
    }

    private void emptyCart() {
        // The adapter rows are cleared, the stored cart is erased through the service, and the
        // empty message is shown, all without a reload.
        cartAdapter.clear();
        service.eraseData();
        textViewEmptyCart.setVisibility(View.VISIBLE);
    }

    private String getCartJSon() {

        // A timestamp down to milliseconds serves as the order code. For example, 2.5 seconds past
        // a minute gives "...:02.500".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        CartBean cartBean = new CartBean();
        // Falls back to the login user name when the custom name is blank after trimming. For a
        // custom name of "O'Neil", the reference becomes "'<APPSERVICE>ONeil'".
        String customUserName = myActivityBridge.getLoginBean().customUserName.trim();
        if (customUserName.equals(""))
            customUserName = myActivityBridge.getLoginBean().username.trim();

        cartBean.ordercode = df.format(new Date());
        cartBean.refcustomerorder = String.format(REFCUSTOMERORDER, customUserName.replace("'", "").trim());

        // One order line per cart row, carrying only its code and quantity. Price and currency are
        // not sent.
        for (ImgCart cartItem : data) {
            cartBean.items.add(new CartBean.CartItem(cartItem.code, cartItem.qty));
        }

        return cartBean.toJSon();

    }

    /**
     * The lookup goes through the adapter's rows, not through data. Before the first successful
     * load there is no adapter and no row.
     */
    private ImgCart findCartItemById(String code) {
        return cartAdapter != null ? cartAdapter.getItemWithCode(code) : null;
    }


    private void markToDeleteAllCartItems() {

        // Only the in-memory flag is set. Nothing is deleted until deleteCartItemsByFlag runs.
        for (int i = 0; i < data.size(); i++) {
            ImgCart item = data.get(i);
            item.toDelete = true;
        }
    }

    private boolean markToRetainCartItemByCode(String code) {

        boolean retFound = false;
        for (int i = 0; i < data.size(); i++) {
            ImgCart item = data.get(i);
            if (item.code.equals(code)) {
                item.toDelete = false;
                retFound = true;
                break;
            }
        }

        return retFound;
    }

    private void deleteCartItemsByFlag() {

        // Each flagged row is deleted from Sugar storage one by one, and then getData rebuilds
        // data and the adapter from what is left.
        for (int i = 0; i < data.size(); i++) {
            ImgCart item = data.get(i);
            if (item.toDelete)
                SugarRecord.delete(item);
        }

        // ricarico gli item
        getData();
    }

    public void updateUI() {
        // This only ever shows the empty message. Hiding it again is left to getData and addItem.
        if (data.size() == 0) {
            textViewEmptyCart.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void addItem(ImgCatalog item) {
        if (item != null) {
            // aggiorno item.
            ImgCart foundItem = findCartItemById(item.code);
            if (foundItem == null) {
                foundItem = new ImgCart();
                foundItem.qty = 1;
                foundItem.code = item.code;
                // Any currency other than "EURO", in any letter case, is shown as "$".
                foundItem.currency = item.cur.equalsIgnoreCase("EURO") ? "€" : "$";

                foundItem.descrIta = item.ita;
                foundItem.descrEng = item.exp;

                // The price stays unset when there is no login bean or its country is empty. The
                // country "ita" selects listita, and any other country selects listexp.
                if (loginBean != null) {
                    String residence = loginBean.country;
                    if (!TextUtils.isEmpty(residence)) {
                        if (residence.equals("ita"))
                            foundItem.price = item.listita;
                        else
                            foundItem.price = item.listexp;
                    }
                }

                // A new row is only shown and saved once an adapter exists. Before the first
                // successful load, picking an item adds nothing.
                if (cartAdapter != null) {
                    cartAdapter.add(foundItem);
                    SugarRecord.save(foundItem);
                }
            } else {
                // An existing row goes from, for example, qty 2 to 3 and is saved. getData then
                // reloads the whole list so the adapter shows the stored quantity.
                foundItem.qty += 1;
                SugarRecord.save(foundItem);
                getData();
            }

            if (textViewEmptyCart.getVisibility() == View.VISIBLE) {
                textViewEmptyCart.setVisibility(View.GONE);
            }
        }
    }
}
