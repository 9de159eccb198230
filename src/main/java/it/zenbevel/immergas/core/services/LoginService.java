/*
 * Logs a user in by posting the LOGIN action with loginBean's username and password, then maps the
 * trimmed reply to one of three outcomes through srvOperation.
 */
package it.zenbevel.immergas.core.services;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.NetworkingOperation;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

public class LoginService extends BaseDataService implements BaseDataService.ServiceSendInfo 
{
	/**
	 * Must be set before sendData, because its fields are read while the parameters are built.
	 */
	public LoginBean	loginBean		= null;
	
	public LoginService(Context context)
	{
		super(context, 100);
	}

	@Override
	public boolean sendData(boolean showProgress, boolean cancelable, boolean asNewThread, final ServiceOperation srvOperation) 
	{
		OnSetRequestHeaders(mNetworking.asyncHttpClient);
		// Cleared because this class posts only requestParams, which are rebuilt on every call.
		forcedURLrequestParams = null;
		
		requestParams = new RequestParams();
		requestParams.add("Action", "LOGIN");
		requestParams.add("User", loginBean.username);
		requestParams.add("Password", loginBean.password);
		
		if (showProgress)
			progressDialogInit(cancelable, R.string.button_TapToCancel, srvOperation);
		progressDialogShow();
		rh = mNetworking.httpPOSTWithNetworkOperation(serviceURL, requestParams, null, 
				1,
				new NetworkingOperation.OnNetworkingOperationListener() 
		{
			@Override
			public void OnNetworkingOperationProgress(long bytesComplete, long bytesTotal)
			{
			}

			@Override
			public void OnNetworkingOperationComplete(boolean success, Object result, final String errorMessage, int code) 
			{
				if (success)
				{
					// An "ERR" prefix (case-sensitive here) fails with the reply as error and
					// "ERR" as result; "0" fails with the localized credentials message and
					// "USRPWDERR"; any other reply succeeds with the trimmed text as result.
					if (((String)result).trim().startsWith("ERR"))
					{
						progressDialogDismiss();
						srvOperation.OnServiceOperationComplete(false, ((String)result).trim(), "ERR");
					}
					else
					{
						if (((String)result).trim().equals("0"))
						{
							progressDialogDismiss();
							srvOperation.OnServiceOperationComplete(false, ctx.getString(R.string.srv_login_error), "USRPWDERR");
						}
						else
						{
							progressDialogDismiss();
							srvOperation.OnServiceOperationComplete(true, "", ((String)result).trim());
						}
					}
				}
				else
				{
					// On network failure only the negative message is shown; srvOperation is not
					// called from this branch.
					progressDialogShowNegativeMessage(ctx.getString(R.string.error_genericNetworkError), srvOperation);
				}
			}
		});

		// True as soon as the request is queued; the outcome arrives only through srvOperation.
		return true;
	}
}
