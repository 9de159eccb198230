/*
 * Keeps a local copy of the catalog. downloadData GETs the remote list, reads the "codes" array
 * into ImgCatalog objects, replaces every stored row, and records the time of the refresh in
 * preferences. getData and eraseData work only on the local table, in the same way as CartService.
 * A download needs a loginBean with a non-empty token, and parsing and storing happen in a
 * background task before the callback runs.
 */
package it.zenbevel.immergas.core.services;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.core.NetworkingOperation;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CatalogService extends BaseDataService implements BaseDataService.ServiceGetInfo {
    public LoginBean loginBean=null;

    public CatalogService(Context context) {
        super(context, 103);
    }

    @Override
    public void downloadData(boolean showProgressDialog, boolean progressDialogCancelable, ServiceOperation serviceOp) {
        OnSetRequestHeaders(mNetworking.asyncHttpClient);
        // Without a login, or with an empty token, the method returns silently: no dialog, no
        // request and no callback.
        if(loginBean==null)
            return;
        if(loginBean.token.equals(""))
            return;
        if (showProgressDialog)
            progressDialogInit(progressDialogCancelable, R.string.button_TapToCancel, serviceOp);
        final ServiceOperation srvOperationFinal=serviceOp;

        progressDialogShow();
        rh=mNetworking.httpGETWithNetworkOperation(serviceURL, null, 1, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationComplete(boolean completionResult, final Object resultObject, final String message, int errorStatusCode) {
                if(completionResult){
                    AsyncTask<Void, Void, Object> parse = new AsyncTask<Void, Void, Object>() {
                        @Override
                        protected Object doInBackground(Void... params) {
                            ArrayList<ImgCatalog> catalogs = null;
                            try {
                                // The reply must be a JSON object with a "codes" array. For
                                // example, {"codes":[{…},{…}]} yields two ImgCatalog entries.
                                JSONObject json_list=new JSONObject((String) resultObject);
                                Gson gson_obj=Utility.getGsonObject();
                                Type collectionType = new TypeToken<List<ImgCatalog>>(){}.getType();
                                String inp_json=json_list.getJSONArray("codes").toString();
                                catalogs=gson_obj.fromJson(inp_json,collectionType);
                                // Parsing finishes before deleteAll, so a malformed reply throws
                                // first and leaves the stored catalog untouched. The new rows are
                                // then saved in one transaction.
                                SugarRecord.deleteAll(ImgCatalog.class);
                                SugarRecord.saveInTx(catalogs);
                                // Stores the refresh time in milliseconds since the epoch, only
                                // after the save.
                                App.getSharedPreferences().edit().putLong("lastUpdateCatalog", System.currentTimeMillis()).apply();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Null when parsing failed before assignment. An empty "codes" array
                            // yields an empty list, which counts as success.
                            return catalogs;
                        }

                        @Override
                        protected void onPostExecute(Object outputDataContainer) {
                            super.onPostExecute(outputDataContainer);
                            if(outputDataContainer!=null){
                                progressDialogDismiss();
                            }else{
                                progressDialogShowError(R.string.errore, R.string.service_getdata_error);
                            }
                            srvOperationFinal.OnServiceOperationComplete(outputDataContainer!=null, message, outputDataContainer);
                        }
                    };
                    parse.execute();
                }else{
                    // Unlike CartSendService, a network failure reports to the callback
                    // immediately, without waiting for the user to dismiss the error alert.
                    progressDialogShowError(R.string.errore, R.string.service_getdata_error);
                    srvOperationFinal.OnServiceOperationComplete(false, message, null);
                }
            }

            @Override
            public void OnNetworkingOperationProgress(final long progressValue, final long maxValue) {

            }
        });
    }

    @Override
    public void getData(boolean showProgressDialog, ServiceOperation serviceOp) {
        // Same flow as CartService.getData, for ImgCatalog rows: the callback succeeds whenever
        // the query returns a list, even an empty one.
        if(showProgressDialog)
            progressDialogInit(false, R.string.button_TapToCancel, serviceOp);
        progressDialogShow();
        final ServiceOperation srvOperationFinal=serviceOp;
        AsyncTask<Void, Void, Object> parse = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                ArrayList<ImgCatalog> localDB=null;
                try{
                    localDB = (ArrayList) SugarRecord.listAll(ImgCatalog.class);
                }catch(Exception e){
                    e.printStackTrace();
                    localDB=null;
                }
                return localDB;
            }
            @Override
            protected void onPostExecute(Object outputDataContainer) {
                super.onPostExecute(outputDataContainer);
                if(outputDataContainer!=null){
                    progressDialogDismiss();
                }else{
                    progressDialogShowError(R.string.errore, R.string.service_getdata_error);
                }
                srvOperationFinal.OnServiceOperationComplete(outputDataContainer!=null, "", outputDataContainer);
            }
        };
        parse.execute();
    }

    @Override
    public void eraseData() {
        // Synchronous, with no callback. The "lastUpdateCatalog" timestamp is left in place.
        SugarRecord.deleteAll(ImgCatalog.class);
    }

    @Override
    public String getServiceDescr() {
        return "Download listino";
    }
}
