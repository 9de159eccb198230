/*
 * Keeps one shared instance that holds the app's storage, networking and a map from document ID to
 * the progress view showing that document's download. init must run before getInstance, which
 * otherwise returns null. downloadDocumentFiles fetches a document's zip and unzips it in the
 * background. It then records which SE_, ST_, PC_ and _AdditionalInfo files came with it, rebuilds
 * its ImgExpPoint rows from the bundled JSON and saves the document. The delete and logout methods
 * do file work on a background AsyncTask and report through a ServiceOperation on the main thread.
 */
package it.zenbevel.immergas.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;

import it.zenbevel.immergas.core.services.ServiceDataDownloader;
import it.zenbevel.immergas.model.ImgCart;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.model.ImgDoc;
import it.zenbevel.immergas.model.ImgExpPoint;
import it.zenbevel.immergas.ui.components.DocumentProgressLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Service
{
	/**
	 * Set once by the first init call and kept for the process; null until then.
	 */
	private static Service mServiceInstance;

	private Context mContext;
	private Storage mStorage;
	private Networking mNetworking;
	/**
	 * Progress updates and the final result look up the view here on every call, so replacing an
	 * entry redirects them to another view mid-download.
	 */
	private HashMap<String, DocumentProgressLayout> mQueueFilesDownload;

	private static final String TAG =  Service.class.getSimpleName();

	/**
	 * Only the first call builds the instance; later calls are ignored and keep the first context.
	 * Storage directories are created synchronously here.
	 */
	public static void init(Context context)
	{
		if (mServiceInstance == null)
		{
			mServiceInstance = new Service();
			mServiceInstance.mContext = context;

			mServiceInstance.mStorage = new Storage();
			mServiceInstance.mStorage.initializeStorage(context);

			mServiceInstance.mNetworking = new Networking(context);

			mServiceInstance.mQueueFilesDownload = new HashMap<>();
		}
	}

	public static Service getInstance()
	{
		return mServiceInstance;
	}

	/**
	 * Query the ImgExpPoint table to find the elements related to the specified document
	 * @param documentCode the code of the document
	 * @param page the page number
	 * @return List of ImgExpPoints associated to the document
	 */
	public List<ImgExpPoint> getExpPointsWithDocumentCodeAndPageIdx(String documentCode, int page)
	{
		// Query arguments are bound as strings, hence String.valueOf on the page index.
		return ImgExpPoint.find(ImgExpPoint.class, "img_Doc_Code = ? AND page = ?", documentCode, String.valueOf(page));
	}

	/**
	 * Returns true if this document ID is in the download map, and rebinds the entry to the given
	 * view when it differs. The new view then receives later progress and the end result. Returns
	 * false and changes nothing otherwise.
	 */
	public boolean isDocumentDownloadAlreadyInProgress(ImgDoc imgDocument, DocumentProgressLayout progressLayout)
	{
		boolean result = false;

		if (mQueueFilesDownload.containsKey(imgDocument.documentID))
		{
			result = true;

			DocumentProgressLayout pl = mQueueFilesDownload.get(imgDocument.documentID);
			if (! progressLayout.equals(pl))
				mQueueFilesDownload.put(imgDocument.documentID, progressLayout);
		}

		return result;
	}


	/**
	 * A null path with deleteDir false empties the documents root but keeps the folder itself. The
	 * listener always gets success true.
	 */
	public void deleteAllDocumentsFiles(final boolean allDocumentsFlagReset, final ServiceOperation.OnServiceOperationListener listener)
	{
		final ServiceOperation serviceOperation = new ServiceOperation(listener);

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// delete directory with all files from file system
				Service.this.mStorage.deleteDirectoryFromFileSystem(null, false);

				if (allDocumentsFlagReset)
				{
					// reset hasFile flag from objects inside the database
					List<ImgDoc> allDocumentsList = ImgDoc.listAll(ImgDoc.class);
					for (ImgDoc imgDoc : allDocumentsList)
					{
						if (imgDoc.hasDocumentFile())
						{
							imgDoc.resetDocumentFile();
							imgDoc.update();
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				serviceOperation.didCompleteServiceOperation(true, null, null);
			}
		}.execute();
	}

	/**
	 * Removes the document's own folder and its exp points in the background; the hasFile flag is
	 * reset and saved afterwards on the main thread.
	 */
	public void deleteDocumentFiles(final ImgDoc document, final ServiceOperation.OnServiceOperationListener listener)
	{
		final ServiceOperation serviceOperation = new ServiceOperation(listener);

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// delete the directory with all the files from file system
				Service.this.mStorage.deleteDirectoryFromFileSystem(document.getDirectoryName(), true);

				ImgExpPoint.deleteAll(ImgExpPoint.class, "img_Doc_Code = ?", document.documentID);

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				// reset hasFile flag from object passed as parameter
				document.resetDocumentFile();
				document.save();

				serviceOperation.didCompleteServiceOperation(true, null, null);
			}
		}.execute();
	}

	/**
	 * Document files are removed without resetting per-document flags, because every ImgDoc row is
	 * deleted in the callback anyway. The last-run preference is set to -1 and committed
	 * synchronously before the listener is told.
	 */
	public void performLogoutOperations(ServiceOperation.OnServiceOperationListener listener)
	{
		final ServiceOperation serviceOperation = new ServiceOperation(listener);

		this.deleteAllDocumentsFiles(false, new ServiceOperation.OnServiceOperationListener()
		{
			@Override
			public void OnServiceOperationComplete(boolean success, String error, Object data)
			{
				ImgDoc.deleteAll(ImgDoc.class);
				ImgCart.deleteAll(ImgCart.class);
				ImgCatalog.deleteAll(ImgCatalog.class);
				ImgExpPoint.deleteAll(ImgExpPoint.class);

				SharedPreferences.Editor editor = App.getSharedPreferences().edit();

				editor.putLong(ServiceDataDownloader.prefsLastRun, -1);
				editor.commit();

				if (serviceOperation != null)
					serviceOperation.didCompleteServiceOperation(success, error, data);
			}
		});
	}

	public void downloadDocumentFiles(final ImgDoc document, DocumentProgressLayout progressLayout, final ServiceOperation.OnServiceOperationListener listener)
	{
		final ServiceOperation serviceOperation = new ServiceOperation(listener);

		// Registered before the request starts so the first progress callback already finds the
		// view.
		mQueueFilesDownload.put(document.documentID, progressLayout);

		mNetworking.httpGETFile(document.url, null, new NetworkingOperation.OnNetworkingOperationListener()
		{
			@Override
			public void OnNetworkingOperationComplete(final boolean success, Object result, final String error, int statusCode)
			{
				new AsyncTask<Void, Void, Void>()
				{
					byte[] bytes = null;

					@Override
					protected Void doInBackground(Void... params)
					{
						mQueueFilesDownload.remove(document.url);

						// On failure the document is left untouched and only the view and listener
						// are notified.
						if (success && result != null)
						{
							File receivedFile = (File) result;

							mStorage.saveZipToFileSystem(receivedFile, document.getDirectoryName());

							// Files are matched by name containment and the first match wins, so
							// an ID of 12 would also match a file named SE_123.
							File fileSE = Service.this.mStorage.getDocumentInFileSystem(document.getDirectoryName(), "SE_" + document.documentID);
							if (fileSE != null)
							{
								document.isSe = true;
								document.sePath = fileSE.getPath();
							}
							else
								document.isSe = false;

							File fileST = Service.this.mStorage.getDocumentInFileSystem(document.getDirectoryName(), "ST_" + document.documentID);
							if (fileST != null)
							{
								document.isSt = true;
								document.stPath = fileST.getPath();
							}
							else
								document.isSt = false;

							File filePC = Service.this.mStorage.getDocumentInFileSystem(document.getDirectoryName(), "PC_" + document.documentID);
							if (filePC != null)
							{
								document.isPc = true;
								document.pcPath = filePC.getPath();
							}
							else
								document.isPc = false;

							File fileAdditionalInfo = mStorage.getDocumentInFileSystem(document.getDirectoryName(), "_AdditionalInfo");
							if (fileAdditionalInfo != null)
							{
								document.additionalInfoFilePath = fileAdditionalInfo.getPath();
								document.isAdditionalInfo = true;
							}
							else
							{
								document.additionalInfoFilePath = null;
								document.isAdditionalInfo = false;
							}

							// Parse the expPoint json file of the document, in place of the points of an earlier download
							ImgExpPoint.deleteAll(ImgExpPoint.class, "img_Doc_Code = ?", document.documentID);
							// Stays -1 when no point is parsed; otherwise becomes the highest page
							// plus one, e.g. points on pages 0 and 3 give 4.
							int maxPage = -1;
							// A missing JSON file or any malformed entry jumps to the catch.
							// Points saved before the error stay, and maxPage reflects only those.
							try
							{
								String jsonPath = mStorage.getDirDocuments() + document.getDirectoryName() + "/" + document.documentID + ".json";

								String json = Service.this.mStorage.getStringFromFile(jsonPath);
								if (json != null)
								{
									JSONObject jsonObject = new JSONObject(json);
									// Each entry in "codes" is first mapped by Gson, then its page
									// and coordinates are overwritten from the raw fields.
									JSONArray jarray = jsonObject.getJSONArray("codes");

									Gson gson = Utility.getGsonObject();

									for (int i = 0; i < jarray.length(); i++)
									{
										JSONObject jobj = (JSONObject)jarray.get(i);

										String page = jobj.getString("page");

										ImgExpPoint point = gson.fromJson(jarray.get(i).toString(), ImgExpPoint.class);
										point.imgDocCode = document.documentID;
										point.page = Integer.parseInt(page);

										String mapCoords = jobj.getString("mapcoords");

										// mapcoords holds seven fields: top-left x and y,
										// bottom-right x and y, width, height, dpi. For example
										// "10;20;110;220;595,5;842,0;72" gives width 595.5, height
										// 842.0 and dpi 72, because comma decimals become dots.
										String[] splits = mapCoords.split(";");

										point.xTopLeft = Integer.parseInt(splits[0]);
										point.yTopLeft = Integer.parseInt(splits[1]);

										point.xBottomRight = Integer.parseInt(splits[2]);
										point.yBottomRight = Integer.parseInt(splits[3]);

										String width = splits[4].replace(",", ".");
										String height = splits[5].replace(",", ".");

										point.imageDpWidth = Float.parseFloat(width);
										point.imageDpHeight = Float.parseFloat(height);
										point.imgDpi = Integer.parseInt(splits[6]);


										if (maxPage < point.page + 1)
											maxPage = point.page + 1;

										point.save();
									}
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

							document.expNumberOfPages = maxPage;
							// isExp is true only when at least one point was parsed.
							if (maxPage >= 0)
								document.isExp = true;
							else
								document.isExp = false;

							document.dataDownload = document.data;

							document.save();
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid)
					{
						// Read from the map rather than the captured parameter, so a view rebound
						// during the download gets the result.
						DocumentProgressLayout progressLayout = mQueueFilesDownload.get(document.documentID);
						if (progressLayout != null)
							progressLayout.endProgress(success, error, document);

						if (serviceOperation != null)
							serviceOperation.didCompleteServiceOperation(success, error, bytes);

						// Removed only after the callbacks, so the document counts as in progress
						// until then.
						mQueueFilesDownload.remove(document.documentID);
					}
				}.execute();
			}

			@Override
			public void OnNetworkingOperationProgress(long bytesDownloaded, long totalBytes)
			{
				// Gives a value from 0 to 100, e.g. 512 of 2048 bytes is 25.0. A zero total gives
				// Infinity or NaN rather than an exception.
				float percentage = (float) bytesDownloaded / totalBytes;
				percentage *= 100;

				DocumentProgressLayout progressLayout = mQueueFilesDownload.get(document.documentID);
				if (progressLayout != null)
					progressLayout.updateProgress(percentage);
			}
		});
	}


	public Storage getStorage()
	{
		return mStorage;
	}

	public Context getContext()
	{
		return mContext;
	}
}
