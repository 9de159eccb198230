/*
 * Keeps the local ImgDoc table in step with the server's document list. downloadData posts the
 * logged-in user's name and token. A background task then parses the reply, carries over each
 * matching local row's download state, writes the list and removes rows the reply no longer
 * contains, all tagged with one shared timestamp. The caller gets back the stored table, sorted.
 * getData only reads that sorted table, and eraseData empties it; loginBean must be set before
 * downloadData, which may also fill in and save its country.
 */
package it.zenbevel.immergas.core.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.core.NetworkingOperation;
import it.zenbevel.immergas.core.Service;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.model.ImgDoc;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DocService extends BaseDataService implements BaseDataService.ServiceGetInfo 
{
	public static final String TAG = "DocService";

	/**
	 * Read by downloadData for the user and token, and written back when the server supplies a
	 * country the bean lacks.
	 */
	public LoginBean	loginBean		= null;
	
	public DocService(Context context)
	{
		super(context, 102);
	}

    /**
     * Sorted by code and then by mat; both the sync result and getData return rows in this order.
     */
    private ArrayList<ImgDoc> getDocumentsOrdered()
    {
        return (ArrayList<ImgDoc>)SugarRecord.listAll(ImgDoc.class, "code, mat");
    }

	@Override
	public void downloadData(boolean showProgress, boolean cancelable, final ServiceOperation srvOperation) 
	{
		OnSetRequestHeaders(mNetworking.asyncHttpClient);
		
		// With no login or an empty token the method returns before any request or progress
		// dialog, and srvOperation is never called.
		if (loginBean == null)
		{
			return;
		}
		if (loginBean.token.equals(""))
		{
			return;
		}
		
		requestParams = new RequestParams();
		requestParams.add("Action", "APPSERVICE001");
		requestParams.add("User", loginBean.username);
		requestParams.add("IDLogin", loginBean.token);
		
		if (showProgress)
		{
			progressDialogInit(cancelable, R.string.button_TapToCancel, srvOperation);
		}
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
			public void OnNetworkingOperationComplete(boolean success, final Object result, final String errorMessage, int code) 
			{
				 String resultString = (String)result;

				// The prefix test is case-insensitive, so a body such as "err: ..." also counts as
				// a server error and takes the failure branch.
				if (success && !resultString.toUpperCase().startsWith("ERR"))
				{
					AsyncTask<Void, Void, Object>  task =  new AsyncTask<Void, Void, Object>() 
					{
						@Override
						protected Object doInBackground(Void... params)
						{
							ArrayList<ImgDoc> imgDocs = null;
							try
							{
								JSONObject jsonObject = new JSONObject(result.toString());
								Gson gsonObject = Utility.getGsonObject();

						        Type listType = new TypeToken<List<ImgDoc>>(){}.getType();
								if (loginBean != null)
								{
									// Only an empty country is replaced, from the reply's
									// "country" field, and it is then persisted under "userInfo".
									if (TextUtils.isEmpty(loginBean.country))
									{
										String codeCountry = jsonObject.getString("country");
										loginBean.country = codeCountry;
										SharedPreferences settings = App.getSharedPreferences();
										if (settings != null)
											loginBean.saveToSharedPrefs(settings, "userInfo");
									}
								}

						        imgDocs = gsonObject.fromJson(jsonObject.getJSONArray("products").toString(), listType);

								// One stamp for the whole run: every row written below carries it,
								// which is how the stale rows are found afterwards.
								long lastUpdate = System.currentTimeMillis();
								
								for (ImgDoc remdoc: imgDocs)
								{																		
									//Calcolo il document_id
									String docID = remdoc.url.substring(remdoc.url.lastIndexOf('/')+1).toUpperCase();
									// The ID is the last URL segment uppercased without ".ZIP": a
									// url ending in /docs/ab12.zip gives "AB12.ZIP" and then
									// "AB12"; a url ending in '/' leaves it empty, so code is used
									// instead.
									remdoc.documentID = docID.replace(".ZIP", "").trim();
									if (remdoc.documentID.equals(""))
										remdoc.documentID = remdoc.code;

									//Aggiorno
									List<ImgDoc> docsPresent = ImgDoc.find(ImgDoc.class, "document_id = ?", remdoc.documentID);
									// A local row with the same ID passes on its download date,
									// flags, file paths and page count, since the server entry
									// holds none of these and writing it would otherwise lose
									// them.
									if (docsPresent != null)
									{
										if (docsPresent.size() > 0)
										{
										    ImgDoc locdoc = docsPresent.get(0);
										    remdoc.dataDownload = locdoc.dataDownload;
											remdoc.isExp = locdoc.isExp;
											remdoc.isSe = locdoc.isSe;
										    remdoc.isSt = locdoc.isSt;
										    remdoc.isPc = locdoc.isPc;
											remdoc.isAdditionalInfo = locdoc.isAdditionalInfo;
											remdoc.sePath = locdoc.sePath;
											remdoc.stPath = locdoc.stPath;
											remdoc.pcPath = locdoc.pcPath;
											remdoc.additionalInfoFilePath = locdoc.additionalInfoFilePath;
											remdoc.expNumberOfPages = locdoc.expNumberOfPages;
										}
									}
									
									remdoc.lastUpdate = lastUpdate;
								}
								
								// All rows are written in one transaction before the stale check
								// below reads last_update.
								SugarRecord.updateInTx(imgDocs);

								// Rows whose stamp differs from this run were absent from the
								// reply, so an empty products array removes every stored document.
								List<ImgDoc> docsToRemove = Select.from(ImgDoc.class).where(Condition.prop("last_update").notEq(lastUpdate)).list();
								if (docsToRemove.size() > 0)
								{
									SugarRecord.deleteInTx(docsToRemove);

									for (final ImgDoc imagedoc: docsToRemove)
									{
										// deleteDocumentFiles saves the reset document when done,
										// which brings the row back: delete it again then.
										Service.getInstance().deleteDocumentFiles(imagedoc, new it.zenbevel.immergas.core.ServiceOperation.OnServiceOperationListener()
										{
											@Override
											public void OnServiceOperationComplete(boolean success, String error, Object result)
											{
												imagedoc.delete();
											}
										});
									}
								}


								// Recorded only when the sync got this far without throwing.
								App.getSharedPreferences().edit().putLong("lastUpdateDocuments", System.currentTimeMillis()).apply();

					        	 // Re-read from the table so the caller gets the stored, sorted
					        	 // rows rather than the parsed list.
					        	 imgDocs = getDocumentsOrdered();
							}
							catch (Exception e) 
							{
								e.printStackTrace();
								imgDocs = null;
							}
							// Null on any failure, so the sync is reported as failed.
							return imgDocs;
						}

						// Dismisses the dialog either way; success means a non-null list, and the
						// error text passed on is the network layer's, not the exception's.
						protected void onPostExecute(final Object objResult) 
						{
							if (objResult != null)
							{
								progressDialogDismiss();
							}
							else
							{
								progressDialogDismiss();
							}
							srvOperation.OnServiceOperationComplete(objResult != null, errorMessage, objResult);
						}
					};
					task.execute();
				}
				else
				{
					// Network failure or an ERR reply: no background work runs, and failure is
					// reported with the network layer's message.
					progressDialogDismiss();
					srvOperation.OnServiceOperationComplete(false, errorMessage, null);
				}
			}
		});
	}

	/**
	 * Reads the stored list without any network call; a null result shows an error dialog and
	 * reports failure with an empty message.
	 */
	@Override
	public void getData(boolean showProgress, final ServiceOperation srvOperation) 
	{
		if (showProgress)
		{
			progressDialogInit(false, R.string.button_TapToCancel, srvOperation);
		}
		progressDialogShow();
		
		new AsyncTask<Void, Void, Object>()
		{
			@Override
			protected Object doInBackground(Void... params) 
			{	
				ArrayList<ImgDoc> docs = null;
				try
				{	
					docs = getDocumentsOrdered();
				}
				catch (Exception e)
				{
					e.printStackTrace();  
				}
				return docs;
			}
			
			protected void onPostExecute(final Object objResult) 
			{
				if (objResult != null)
				{
					progressDialogDismiss();
				}
				else
				{
					progressDialogShowError(R.string.errore, R.string.service_getdata_error);
				}
				srvOperation.OnServiceOperationComplete(objResult != null, "", objResult);
			}
		}.execute();
	}

	@Override
	public void eraseData()
	{
		// Clears only the rows; unlike the stale-row path in downloadData, it does not call
		// deleteDocumentFiles.
		SugarRecord.deleteAll(ImgDoc.class);
	}
	
	/**
	 * The text the data downloader shows as the name of this step in its progress reports.
	 */
	@Override
	public String getServiceDescr()
	{
		return "Download lista documenti";
	}
}
