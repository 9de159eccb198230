/*
 * Loads the user's document list into a searchable RecyclerView and keeps it across view
 * recreation in the fields data and docAdapter. onCreate must run before onCreateView, because it
 * builds the three services that every later call uses. getData and downloadUpdates feed results
 * into a new DocumentsAdapter. When a download fails, they try one silent re-login and one retry
 * if the user is remembered. Otherwise they clear the saved token and password and send the user
 * to the home tab. The buttons force a fresh download, fetch the files of documents whose dates
 * differ, or download the catalog, and typing in the search field filters the shown list.
 */
package it.zenbevel.immergas.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.core.Service;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.core.services.BaseDataService;
import it.zenbevel.immergas.core.services.CatalogService;
import it.zenbevel.immergas.core.services.DocService;
import it.zenbevel.immergas.core.services.LoginService;
import it.zenbevel.immergas.model.ImgDoc;
import it.zenbevel.immergas.ui.base.BaseChildFragment;
import it.zenbevel.immergas.ui.components.DividerItemDecoration;
import it.zenbevel.immergas.ui.components.DocumentsAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabDocumentsFragment extends BaseChildFragment implements SearchView.OnQueryTextListener {

    private static final String TAG = "TabDocumentsFragment";

    private RecyclerView mRecyclerView;
    private SearchView mSearchView;
    private DocumentsAdapter docAdapter;
    /**
     * Null means no load has finished yet, and onCreateView uses that to choose between loading
     * and reattaching. An empty list means a load returned nothing, which shows the empty-list
     * message.
     */
    private ArrayList<ImgDoc> data = null;
    private DocService service;
    private LoginService loginService;
    private CatalogService catalogService;
    /**
     * Holds the message of the first failed download, because each nested callback has its own msg
     * parameter that hides the outer one.
     */
    private String serviceErrorMsg;
    private ProgressBar progressBarDocs;
    private TextView textViewEmptyDocList;
    /**
     * Captured in onCreate and used only to build the snackbar in zipDownload.
     */
    private Context context;
    private LinearLayout llContainer;

    public TabDocumentsFragment() {
        // Required empty public constructor
    }

    public static TabDocumentsFragment newInstance() {
        TabDocumentsFragment fragment = new TabDocumentsFragment();
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each service gets the activity's login bean. They are created once per fragment
        // instance, so a recreated view reuses them along with the loaded list.
        service = new DocService(this.getContext());
        service.loginBean = myActivityBridge.getLoginBean();
        catalogService = new CatalogService(this.getContext());
        catalogService.loginBean = myActivityBridge.getLoginBean();
        loginService = new LoginService(this.getContext());
        loginService.loginBean = myActivityBridge.getLoginBean();
        context = getContext();
     }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tab_documents, container, false);
        llContainer = (LinearLayout)v.findViewById(R.id.ll_container);

        // With an empty token the fragment shows no view and starts no request, and the inflated
        // layout is thrown away.
        if (myActivityBridge.getLoginBean().token.equals(""))
            return  null;

        mRecyclerView = (RecyclerView) v.findViewById(R.id.rvdoclist);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        mSearchView = (SearchView) v.findViewById(R.id.searchview);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setIconifiedByDefault(false);
        // Keeps the always-expanded search field from starting focused.
        mSearchView.clearFocus();

        progressBarDocs = (ProgressBar)v.findViewById(R.id.progressBarDocs);

        textViewEmptyDocList = (TextView)v.findViewById(R.id.textView_emptyDocList);
        // Returning true consumes every touch on the empty-list message, so taps on it do nothing
        // and are not passed on.
        textViewEmptyDocList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The first time through, the list is fetched. On later view creations the existing
        // adapter is reattached and the progress bar is hidden at once. The progress bar is
        // otherwise hidden only by a getData callback.
        if (data == null)
            getData();
        else {
            mRecyclerView.setAdapter(docAdapter);
            progressBarDocs.setVisibility(View.GONE);

            if (data.size() == 0)
                textViewEmptyDocList.setVisibility(View.VISIBLE);
        }


        v.findViewById(R.id.btnaskupdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false for showDialog, which the method does not read.
                downloadUpdates(false);
            }
        });

        v.findViewById(R.id.btnaskupdatedownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zipDownload();
            }
        });

        v.findViewById(R.id.btnupdatecatalog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current login bean again before downloading, because the silent
                // re-login may have set a new token since onCreate. The outcome of the download is
                // ignored.
                catalogService.loginBean = myActivityBridge.getLoginBean();
                catalogService.downloadData(true, false, new BaseDataService.ServiceOperation() {
                    @Override
                    public void OnServiceOperationComplete(boolean outcome, String msg, Object obj) {
                    }
                });
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Entry point for callers outside the fragment to rerun the full load, including the fallback
     * to a download.
     */
    public void updateDataSet(){
        getData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // mRecyclerView is null when onCreateView returned early because the token was empty.
        if (mRecyclerView != null){
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

    }

    /**
     * Asks the service's getData first, and calls downloadData only when that yields null or an
     * empty list. If the download fails, the user is either logged in again silently (remembered
     * users) or has the saved credentials cleared. Every inner callback checks isAdded before
     * touching views, because the fragment may have been detached while the request ran.
     */
    private void getData(){


        service.getData(false, new BaseDataService.ServiceOperation() {
            @Override
            public void OnServiceOperationComplete(boolean outcome, String msg, Object obj) {
                // The cast relies on the service passing an ArrayList of ImgDoc, or null.
                data = (ArrayList<ImgDoc>)obj;

                // Nothing cached locally: download the list, renewing the login if needed
                if (data == null || data.size() == 0) {
                    service.downloadData(true, false, new BaseDataService.ServiceOperation() {
                        @Override
                        public void OnServiceOperationComplete(boolean outcome, String msg, Object obj) {
                            // A fragment the user has left has nothing to show the result on.
                            if (!isAdded())
                                return;
                            if (outcome) {
                                data = (ArrayList<ImgDoc>)obj;
                                docAdapter = new DocumentsAdapter(getContext(), data);
                                mRecyclerView.setAdapter(docAdapter);

                                mRecyclerView.invalidate();
                            }
                            else {

                                // Saved so the dialogs shown after a failed re-login report this
                                // download error, not the login error.
                                serviceErrorMsg = msg;
                                // Only a remembered user gets one silent login attempt. Anyone
                                // else loses the stored token and password straight away.
                                if (myActivityBridge.getLoginBean().isRememberUser) {
                                    loginService.sendData(false, false, false, new BaseDataService.ServiceOperation() {
                                        @Override
                                        public void OnServiceOperationComplete(boolean outcome, String msg, Object obj) {
                                            if (!isAdded())
                                                return;
                                            if (outcome) {
                                                SharedPreferences sp = App.getSharedPreferences();
                                                // On success obj is the new token. It is saved to
                                                // the "userInfo" preferences before the retry, so
                                                // the renewed login is also kept on disk.
                                                myActivityBridge.getLoginBean().token = (String) obj;
                                                myActivityBridge.getLoginBean().saveToSharedPrefs(sp, "userInfo");

                                                // Only one retry is made. If it fails, an error
                                                // dialog appears, but the credentials are kept and
                                                // the user stays on this tab.
                                                service.downloadData(true, false, new BaseDataService.ServiceOperation() {
                                                    @Override
                                                    public void OnServiceOperationComplete(boolean outcome, String msg, Object obj) {
                                                        if (!isAdded())
                                                            return;
                                                        if (outcome) {
                                                            data = (ArrayList<ImgDoc>)obj;
                                                            docAdapter = new DocumentsAdapter(getContext(), data);
                                                            mRecyclerView.setAdapter(docAdapter);

                                                            mRecyclerView.invalidate();
                                                            // The failed first download showed the empty message.
                                                            textViewEmptyDocList.setVisibility(data.size() == 0 ? View.VISIBLE : View.INVISIBLE);
                                                        } else {
                                                            new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                                    .setTitleText(getString(R.string.errore))
                                                                    .setContentText(msg)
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
                                                // The silent login failed, so the token and password
                                                // are wiped and saved. Confirming the dialog moves
                                                // the user to the home tab.
                                                myActivityBridge.getLoginBean().token = "";
                                                myActivityBridge.getLoginBean().password = "";
                                                SharedPreferences sp = App.getSharedPreferences();
                                                myActivityBridge.getLoginBean().saveToSharedPrefs(sp, "userInfo");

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
                                    // Same cleanup as a failed re-login, but no login is
                                    // attempted.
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

                            // Runs straight after either branch. In the re-login path the retry
                            // has not finished yet, so data may still be null or empty here and
                            // the empty message appears until the retry callback updates it.
                            progressBarDocs.setVisibility(View.GONE);
                            if(data == null || data.size()==0)
                                textViewEmptyDocList.setVisibility(View.VISIBLE);
                        }
                    });
                } else if(outcome) {
                    docAdapter = new DocumentsAdapter(getContext(), data);
                    mRecyclerView.setAdapter(docAdapter);
                    docAdapter.notifyDataSetChanged();

                    mRecyclerView.invalidate();
                    progressBarDocs.setVisibility(View.GONE);
                    if(data.size()==0)
                        textViewEmptyDocList.setVisibility(View.VISIBLE);
                    else textViewEmptyDocList.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRecyclerView != null){
            // The cast holds because this fragment only ever sets a DocumentsAdapter on the list.
            DocumentsAdapter adapter = (DocumentsAdapter) mRecyclerView.getAdapter();
            if (adapter != null)
                adapter.resetUIListener();
        }
    }

    /**
     * Always downloads, skipping the cache, and is a no-op without a token. Failure handling
     * matches getData, but the progress bar is left alone.
     */
    private void downloadUpdates(boolean showDialog) {
        if (myActivityBridge.getLoginBean().token.equals(""))
            return;

        // Takes the same path as getData's download branch, but without reading the list through
        // getData first.
        service.downloadData(true, false, new BaseDataService.ServiceOperation() {
            @Override
            public void OnServiceOperationComplete(boolean outcome, String msg, Object obj) {
                // A fragment the user has left has nothing to show the result on.
                if (!isAdded())
                    return;

                if (outcome) {
                    data = (ArrayList<ImgDoc>)obj;
                    docAdapter = new DocumentsAdapter(getContext(), data);
                    mRecyclerView.setAdapter(docAdapter);
                    mRecyclerView.invalidate();
                    // The empty message is toggled here because no later step in this method
                    // touches it.
                    textViewEmptyDocList.setVisibility(data.size() == 0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    // Kept for the same reason as in getData: the inner callbacks' msg parameters
                    // would otherwise hide this error.
                    serviceErrorMsg = msg;
                    if (myActivityBridge.getLoginBean().isRememberUser) {
                        loginService.sendData(false, false, false, new BaseDataService.ServiceOperation() {
                            @Override
                            public void OnServiceOperationComplete(boolean outcome, String msg, Object obj) {
                                if (!isAdded())
                                    return;
                                if (outcome) {
                                    SharedPreferences sp = App.getSharedPreferences();
                                    myActivityBridge.getLoginBean().token = (String) obj;
                                    myActivityBridge.getLoginBean().saveToSharedPrefs(sp, "userInfo");

                                    service.downloadData(true, false, new BaseDataService.ServiceOperation() {
                                        @Override
                                        public void OnServiceOperationComplete(boolean outcome, String msg, Object obj) {
                                            if (!isAdded())
                                                return;
                                            if (outcome) {
                                                data = (ArrayList<ImgDoc>)obj;
                                                docAdapter = new DocumentsAdapter(getContext(), data);
                                                mRecyclerView.setAdapter(docAdapter);

                                                mRecyclerView.invalidate();
                                                textViewEmptyDocList.setVisibility(data.size() == 0 ? View.VISIBLE : View.INVISIBLE);
                                            } else {
                                                new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText(getString(R.string.errore))
                                                        .setContentText(msg)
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
                                    myActivityBridge.getLoginBean().token = "";
                                    myActivityBridge.getLoginBean().password = "";
                                    SharedPreferences sp = App.getSharedPreferences();
                                    myActivityBridge.getLoginBean().saveToSharedPrefs(sp, "userInfo");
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

    private void zipDownload() {
        boolean noNewDoc = true;
        // The loop condition also covers a list that was never loaded. In that case nothing is
        // fetched and the "no update" snackbar is shown.
        for (int i = 0; data != null && i < data.size(); i++) {
            ImgDoc imgDoc = data.get(i);

            // Fetch the files of documents whose download date differs from their date
            if (!Utility.isStringEmpty(imgDoc.dataDownload) && !imgDoc.data.equals(imgDoc.dataDownload)) {
                noNewDoc = false;
                // Both remaining arguments are null, so nothing here reacts to the result of the
                // download.
                Service.getInstance().downloadDocumentFiles(imgDoc, null, null);
            }


        }

        Snackbar spb = null;
        if (!noNewDoc) {
            // A single document that matches is enough to choose the "update available" text.
            spb = Utility.getDefaultMessageDialog(context, llContainer, getString(R.string.docs_snackbar_update_available));
        } else {
            spb = Utility.getDefaultMessageDialog(context, llContainer, getString(R.string.docs_snackbar_update_unavailable));
        }
        // Guards against getDefaultMessageDialog returning no snackbar.
        if (spb != null)
            spb.show();

        // Rebinds the rows so each one shows its document's current state after the file downloads
        // have been requested.
        if (mRecyclerView != null) {
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling. Filtering already
        // happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Before the first load or the first adapter exists there is nothing to filter, and the
        // change is reported as not handled.
        if(data==null || docAdapter==null)
            return false;
        // Filters from the full data list, not from the rows on screen, so deleting characters
        // widens the results again.
        final List<ImgDoc> filteredModelList = filter(data, newText);
        docAdapter.animateTo(filteredModelList);
        // Scrolls back to the top, because the first matches could otherwise sit above the visible
        // area.
        mRecyclerView.scrollToPosition(0);
        return true;
    }

    /**
     * Keeps, in their original order, the documents whose name or code contains the query,
     * ignoring case. For example, "ab" matches a name of "Cabin" or a code of "AB12". An empty
     * query matches every document, because any string contains "".
     */
    private List<ImgDoc> filter(List<ImgDoc> models, String query) {
        query = query.toLowerCase();

        final List<ImgDoc> filteredModelList = new ArrayList<>();
        for (ImgDoc model : models) {
            final String text = model.name.toLowerCase();
            final String text2 = model.code.toLowerCase();
            if (text.contains(query) || text2.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

}
