/*
 * Base for the app's data services. It holds the context, a target identifier, a Networking
 * instance, request parameters and at most one loading dialog. A subclass implements
 * ServiceGetInfo or ServiceSendInfo and follows the same sequence: OnSetRequestHeaders, an
 * optional progressDialogInit, progressDialogShow, then a request whose RequestHandle is stored in
 * rh. When the request ends, exactly one dialog method closes or converts the dialog, and every
 * closing path sets loadingDialog back to null. Each dialog method returns immediately when
 * loadingDialog is null, so a call made without a progress dialog runs with no UI. Results reach
 * the caller through ServiceOperation.
 */
package it.zenbevel.immergas.core.services;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.Networking;

import java.lang.ref.WeakReference;

public class BaseDataService {
    //region class variables
    protected int serviceURL;
    /**
     * Read once from the weak reference at construction. Every dialog method uses it for strings
     * and colours.
     */
    protected Context ctx;
    private WeakReference<Context> ctx_wr;
    protected final boolean PERSIST_DATA = true;
    protected Networking mNetworking;
    public RequestParams requestParams = null;
    public RequestParams forcedURLrequestParams = null; //request param object se viene utilizzato "forcedURL" sul backend
    /**
     * The only dialog this service shows. Null means none is active. Each dismiss, confirm and
     * cancel path resets it to null, so a later init starts clean.
     */
    private SweetAlertDialog loadingDialog = null;
    /**
     * Set by subclasses when a request starts. The cancel button in progressDialogInit and
     * cancelRun use it to abort that request.
     */
    protected RequestHandle rh;
    //endregion

    protected BaseDataService(Context context, int serviceURL){
        ctx_wr=new WeakReference<Context>(context);
        this.serviceURL=serviceURL;
        ctx=ctx_wr.get();
        mNetworking=new Networking(context);
    }

    private SweetAlertDialog getDefaultLoadingDialog(Context context, String loadingTitle) {
        // Returns null when there is no context. Otherwise it builds a progress dialog with a
        // non-cancelable default, which progressDialogInit then overrides.
        if (context == null) return null;
        int loadingDialog_ProgressBar_ID = R.color.loading_progress_bar_color;
        int color_value = ContextCompat.getColor(context, loadingDialog_ProgressBar_ID);

        int loadingDialog_titletext_ID = android.R.color.black;
        int titletext_color_value = ContextCompat.getColor(context, loadingDialog_titletext_ID);
        SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(color_value);
        pDialog.setTitleText(loadingTitle);
        pDialog.setCancelable(false);

        return pDialog;
    }

    //region interfaces
    public interface ServiceGetInfo {
        /**
         * In CatalogService, downloadData fetches and stores remote data, getData reads the stored
         * rows in the background, and eraseData clears them.
         */
        String getServiceDescr();
        void downloadData(boolean showProgressDialog, boolean progressDialogCancelable, ServiceOperation serviceOp);
        void getData(boolean showProgressDialog, ServiceOperation serviceOp);
        void eraseData();
    }

    public interface ServiceSendInfo{
        boolean sendData(boolean showProgressDialog, boolean progressDialogCancelable, boolean persistData, ServiceOperation serviceOp);
    }

    public interface ServiceOperation {
        /**
         * Success reports the outcome, and message carries server or error text. The
         * implementations here pass null for obj on failure.
         */
        void OnServiceOperationComplete(boolean Success, String message, Object obj);
    }

    public interface ServiceDialogResponse{
        void OnDialogResponse(boolean res);
    }

    //endregion

    //region protected progress dialog methods
    protected void progressDialogInit(boolean progressDialogCancelable, int cancelString, ServiceOperation srvOperation){
        String loadingMessage="";
        final ServiceOperation srvOperationFinal=srvOperation;
        // The loading text depends on which interface the subclass implements. ServiceGetInfo is
        // checked first, so a class implementing both shows the loading text.
        if(this instanceof BaseDataService.ServiceGetInfo){
            loadingMessage=ctx.getString(R.string.loading_loadingGenericMessage)+"\n";
        }else if(this instanceof BaseDataService.ServiceSendInfo){
            loadingMessage=ctx.getString(R.string.sending_loadingGenericMessage)+"\n";
        }else{
            loadingMessage=ctx.getString(R.string.loading_loadingGenericMessage)+"\n";
        }
        loadingDialog=getDefaultLoadingDialog(ctx, ctx==null?null:loadingMessage);
        loadingDialog.setCancelable(progressDialogCancelable);
        if(progressDialogCancelable) {
            loadingDialog.setCancelText(ctx.getString(cancelString));
            // The cancel button aborts the request through rh, swallowing any exception, for
            // example when rh is not yet set. It then closes the dialog, clears the field and
            // reports failure with the canceled message and a null result.
            loadingDialog.setCancelClickListener( new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    try{
                        rh.cancel(true);
                    }catch(Exception cancelError){
                    }
                    sDialog.dismiss();
                    loadingDialog=null;
                    srvOperationFinal.OnServiceOperationComplete(false, ctx.getString(R.string.alert_operationCanceled), null);
                }
            });
        }
    }

    protected void progressDialogDispose(){
        // Forgets the dialog without dismissing it, so a dialog already on screen stays visible.
        loadingDialog=null;
    }

    protected void progressDialogShow(){
        if(loadingDialog==null)
            return;
        loadingDialog.show();
    }

    protected void progressDialogDismiss(){
        if(loadingDialog==null)
            return;
        loadingDialog.dismissWithAnimation();
        loadingDialog=null;
    }

    /**
     * Turns the open progress dialog into a success alert in place. The caller's callback runs
     * only when the user taps OK, with true, "" and null. With no dialog, the callback never runs.
     */
    protected void progressDialogShowPositiveMessage(int strID, ServiceOperation serviceOp){
        if(loadingDialog==null)
            return;
        final ServiceOperation srvOp=serviceOp;
        loadingDialog.setContentText(ctx.getString(strID))
                .setConfirmText(ctx.getString(android.R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        srvOp.OnServiceOperationComplete(true, "", null);
                        sDialog.dismissWithAnimation();
                        loadingDialog=null;
                    }
                })
                .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
    }

    /**
     * Same in-place conversion as above, but to an error alert showing error_descr. The callback
     * receives false only after the user taps OK.
     */
    protected void progressDialogShowNegativeMessage(String error_descr, ServiceOperation serviceOp){
        if(loadingDialog==null)
            return;
        final ServiceOperation srvOp=serviceOp;
        loadingDialog.setTitleText(ctx.getString(R.string.errore))
                .setContentText(error_descr)
                .setConfirmText(ctx.getString(android.R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        srvOp.OnServiceOperationComplete(false, "", null);
                        sDialog.dismissWithAnimation();
                        loadingDialog=null;
                    }
                })
                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Converts the dialog into an error alert with no callback, so the caller must report
     * completion on its own, as the services do right after calling it.
     */
    protected void progressDialogShowError(int errorTitle, int errorDescr){
        if(loadingDialog==null)
            return;
        loadingDialog.setTitleText(ctx.getString(errorTitle))
                .setContentText(ctx.getString(errorDescr))
                .setConfirmText(ctx.getString(android.R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        loadingDialog=null;
                    }
                })
                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Same as the overload above, but the description is passed as text instead of a resource id.
     */
    protected void progressDialogShowError(int errorTitle, String errorDescr){
        if(loadingDialog==null)
            return;
        loadingDialog.setTitleText(ctx.getString(errorTitle))
                .setContentText(errorDescr)
                .setConfirmText(ctx.getString(android.R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        loadingDialog=null;
                    }
                })
                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Offers retry or cancel. The response receives true for retry and false for cancel. The field
     * is cleared before the callback so the callback can safely call progressDialogInit again.
     */
    protected void progressDialogShowRetryOnError(int errorDescr, ServiceDialogResponse response){
        if(loadingDialog==null)
            return;
        final ServiceDialogResponse srvOp=response;
        loadingDialog.setContentText(ctx.getString(errorDescr))
                .setConfirmText(ctx.getString(R.string.riprova))
                .setCancelText(ctx.getString(R.string.annulla))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        loadingDialog=null;
                        srvOp.OnDialogResponse(true);
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        loadingDialog = null;
                        srvOp.OnDialogResponse(false);
                    }
                })
                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
    }

    //endregion

    //region protected methods
    protected void OnSetRequestHeaders(AsyncHttpClient asyncHttpClient) {
        // Subclasses call this before each request. It changes the shared client in mNetworking,
        // disabling automatic retries (0 retries, 5000 ms between them) and setting the timeout.
        asyncHttpClient.setTimeout(25);
        asyncHttpClient.setMaxRetriesAndTimeout(0, 5000);
    }

    /**
     * Aborts the request in flight, if any, and ignores failures. No callback is sent here.
     */
    protected final void cancelRun(){
        try{
            if(rh!=null)
                rh.cancel(true);
        }catch (Exception e){}
    }
    //endregion

}// BaseDataService class
