/*
 * Sends the cart to the server as a POST and parses the reply into a CartResponseBean. The caller
 * must set loginBean, with a non-empty token, and fill requestParams first. This class appends the
 * action, user and login identifiers to those params. A reply starting with "ERR" is reported as a
 * failure carrying that text. Any other reply is parsed off the main thread, and the outcome goes
 * to the ServiceOperation.
 */
package it.zenbevel.immergas.core.services;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonParseException;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.NetworkingOperation;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.ui.fragments.beans.CartResponseBean;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

public class CartSendService extends BaseDataService implements BaseDataService.ServiceSendInfo{
    /**
     * Must be set before sendData. Its username and token go into every request.
     */
    public LoginBean loginBean=null;

    public CartSendService(Context context) {
        super(context, 104);
    }

    @Override
    public boolean sendData(boolean showProgressDialog, boolean progressDialogCancelable, boolean persistData, ServiceOperation serviceOp) {
        OnSetRequestHeaders(mNetworking.asyncHttpClient);
        if(loginBean==null)
            return false;
        // An empty token stops the send before any dialog or network activity, and sendData
        // returns false.
        if(loginBean.token.equals(""))
            return false;
        // The keys below are appended with add(), so reusing the same RequestParams for a second
        // send repeats each key.
        if(requestParams==null)
            return false;
        requestParams.add("Action", "APPSERVICE002");
        requestParams.add("User", loginBean.username);
        requestParams.add("IDLogin", loginBean.token);
        final ServiceOperation srvOperationFinal=serviceOp;
        if (showProgressDialog)
            progressDialogInit(progressDialogCancelable, R.string.button_TapToCancel, serviceOp);
        // Runs even when no dialog was initialised, in which case it does nothing.
        progressDialogShow();
        rh=mNetworking.httpPOSTWithNetworkOperation(serviceURL, requestParams, null, 1, new NetworkingOperation.OnNetworkingOperationListener() {
            @Override
            public void OnNetworkingOperationComplete(boolean completionResult, final Object resultObject, final String message, int errorStatusCode) {
                if(completionResult){
                    // A reply starting with "ERR" is a server-side rejection. It is reported as a
                    // failure, with the trimmed text as the message and "" as the result object.
                    if(((String)resultObject).trim().startsWith("ERR")){
                        progressDialogDismiss();
                        srvOperationFinal.OnServiceOperationComplete(false, ((String)resultObject).trim(), "");
                        return;
                    }
                    AsyncTask<Void, Void, Object> parse = new AsyncTask<Void, Void, Object>() {
                        @Override
                        protected Object doInBackground(Void... params) {
                            // A reply that is not JSON gives null, which reports the error below.
                            try {
                                CartResponseBean response = Utility.getGsonObject().fromJson((String) resultObject, CartResponseBean.class);
                                return response;
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(Object outputDataContainer) {
                            super.onPostExecute(outputDataContainer);
                            // A null result means the reply was not valid JSON, so the error alert
                            // is shown instead of dismissing the dialog. Either way, the callback
                            // receives the networking message.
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
                    // On a network failure, the callback runs only when the user taps OK on the
                    // error alert. If no dialog was shown, the caller is never called back.
                    progressDialogShowNegativeMessage(ctx.getString(R.string.error_genericNetworkError), srvOperationFinal);
                }
            }

            @Override
            public void OnNetworkingOperationProgress(final long progressValue, final long maxValue) {

            }
        });
        // True means the request was started, not that it succeeded. The outcome arrives later
        // through serviceOp.
        return true;
    }
}
