/*
 * Cart service backed only by the local database. getData loads all stored ImgCart rows on a
 * background thread and hands the list to the callback, while showing the shared loading dialog
 * when asked. eraseData deletes every row. downloadData has no body.
 */
package it.zenbevel.immergas.core.services;

import android.content.Context;
import android.os.AsyncTask;

import com.orm.SugarRecord;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.model.ImgCart;

import java.util.ArrayList;

public class CartService extends BaseDataService implements BaseDataService.ServiceGetInfo {

    public CartService(Context context) {
        super(context, 0);
    }

    /**
     * No request is made and serviceOp is never called back.
     */
    @Override
    public void downloadData(boolean showProgressDialog, boolean progressDialogCancelable, ServiceOperation serviceOp) {
        //servizio non implementato
    }

    @Override
    public void getData(boolean showProgressDialog, ServiceOperation serviceOp) {
        if(showProgressDialog)
            progressDialogInit(false, R.string.button_TapToCancel, serviceOp);
        progressDialogShow();
        final ServiceOperation srvOperationFinal=serviceOp;
        AsyncTask<Void, Void, Object> parse = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                ArrayList<ImgCart> localDB=null;
                try{
                    // The listAll result is cast to ArrayList. Any query error becomes null, which
                    // is reported as a failure.
                    localDB = (ArrayList) SugarRecord.listAll(ImgCart.class);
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
                // Success means the list is non-null. An empty cart gives an empty list and still
                // counts as success.
                srvOperationFinal.OnServiceOperationComplete(outputDataContainer!=null, "", outputDataContainer);
            }
        };
        parse.execute();
    }

    @Override
    public void eraseData() {
        // Runs on the caller's thread, with no dialog and no callback.
        SugarRecord.deleteAll(ImgCart.class);
    }

    @Override
    public String getServiceDescr() {
        return "Prodotti nel carrello";
    }
}
