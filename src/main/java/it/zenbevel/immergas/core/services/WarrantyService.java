/*
 * Sends prepared request parameters to the service URL and reports the trimmed reply through
 * srvOperation, with an "ERR" prefix marking failure.
 */
package it.zenbevel.immergas.core.services;

import android.content.Context;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.NetworkingOperation;

/**
 * Posts forcedURLrequestParams when set (the retry after a re-login), clearing them after use, or
 * else requestParams as they are. The caller must fill them before sendData, because nothing here
 * builds them.
 */
public class WarrantyService extends BaseDataService implements BaseDataService.ServiceSendInfo {

    public WarrantyService(Context context) {
        super(context, 101);
    }

    @Override
    public boolean sendData(boolean showProgress, boolean cancelable, boolean asNewThread, final ServiceOperation srvOperation) {
        OnSetRequestHeaders(mNetworking.asyncHttpClient);
        if (showProgress) {
            progressDialogInit(cancelable, R.string.button_TapToCancel, srvOperation);
        }
        progressDialogShow();
        // The chosen object is handed over before the field is cleared below, so clearing it does
        // not change this request.
        rh = mNetworking.httpPOSTWithNetworkOperation(serviceURL, forcedURLrequestParams != null ? forcedURLrequestParams : requestParams, null,
                1,
                new NetworkingOperation.OnNetworkingOperationListener() {
                    @Override
                    public void OnNetworkingOperationProgress(long bytesComplete, long bytesTotal) {
                    }

                    @Override
                    public void OnNetworkingOperationComplete(boolean success, Object result, final String errorMessage, int code) {
                        if (success) {
                            // An "ERR" prefix fails with the reply as error and an empty result;
                            // any other reply succeeds with the trimmed text as result.
                            if (((String) result).trim().startsWith("ERR")) {
                                progressDialogDismiss();
                                srvOperation.OnServiceOperationComplete(false, ((String) result).trim(), "");
                            } else {
                                progressDialogDismiss();
                                srvOperation.OnServiceOperationComplete(true, "", ((String) result).trim());
                            }
                        } else {
                            // Network failure shows the negative message only; srvOperation is not
                            // called from this branch.
                            progressDialogShowNegativeMessage(ctx.getString(R.string.error_genericNetworkError), srvOperation);
                        }
                    }
                });
        // Cleared when the request starts, not when it ends, so a second sendData before the reply
        // already posts requestParams.
        forcedURLrequestParams = null;

        // Returns true at once, whatever the outcome; asNewThread is not read.
        return true;
    }
}
