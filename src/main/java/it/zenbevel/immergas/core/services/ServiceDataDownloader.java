package it.zenbevel.immergas.core.services;

import android.content.Context;
import android.content.SharedPreferences;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

import java.util.ArrayList;
import java.util.Date;

/**
 * Runs DocService, then CatalogService, one after the other. It stops at the first failure.
 */
public class ServiceDataDownloader extends BaseDataService
{
	public static final String TAG = "srv_gruppo1";
	public static final String prefsLastRun = TAG + "_lastUpdate";
	public static final int hourRefresh = 12;
	
	// il listener x il download dei dati
	public interface OnDataDownloader 
	{
		public void OnProgress(boolean running, boolean lastServiceSuccess, String lastServiceDescription, 
								String errorString, int currentCall, int callCount);
	}

	private OnDataDownloader 					listener		= null;
	private int									serviceIndex	= -1;
	private String								errorString		= null;
	private String								serviceName		= "";
	private boolean								running			= false;
	private ArrayList<ServiceGetInfo> 			serviceCalls	= new ArrayList<>();	   
	
	public ServiceDataDownloader(Context context, LoginBean loginBean, OnDataDownloader listener)
	{
		super(context, -1);
		
		// Both services share the given loginBean, so DocService can fill in its country.
		DocService ds = new DocService(null);
		ds.loginBean = loginBean;
		serviceCalls.add(ds);

		CatalogService cs = new CatalogService(null);
		cs.loginBean = loginBean;
		serviceCalls.add(cs);

		this.listener = listener;
	}

	/**
	 * 
	 * @param showProgressUi
	 * 			true se va mostrata la progress ui di tutti i download
	 */
	public void runUpdate(boolean showProgressUi)
	{
		// A call made while a run is active is ignored.
		if (isRunning())
			return;
		
		// se si visualizza la progress ui di ogni servizio oppure se il download di tutti 
		// i dati non e' mai stato fatto.
		if (showProgressUi || canDownloadAllData())
		{
			running = true;
			
			progressDialogInit(false, R.string.button_TapToCancel, null);
			progressDialogShow();
	
			// runNextService increments first, so -1 makes the first call use index 0.
			serviceIndex = -1;
			runNextService();		
		}
	}

	public void stopDownload()
	{
		if (!isRunning())
			return;
		
		((BaseDataService) serviceCalls.get(serviceIndex)).cancelRun();
		// Cleared so that a completion from the cancelled service does not start the next one.
		running = false;												
		progressDialogDismiss();
	}
	
	public boolean isRunning()
	{
		return running;
	}

	public static Date getLastRun()
	{
		// -1 means no run has ever finished.
		long time_millis = App.getSharedPreferences().getLong(prefsLastRun, -1);
		if (time_millis != -1)
			return new Date(time_millis);
		
		return null;
	}
	
	
	// prova a chiamare il servizio successivo. restituisce false in caso di errori o se ha terminato l'update
	// di tutti i dati.
	private boolean runNextService()
	{
		if (!running)
			return false;
		serviceIndex++;
		if (serviceIndex >= serviceCalls.size())
		{
			running = false;
			// Here currentCall equals callCount, which marks the end of the run.
			listener.OnProgress(running, true, "", "", serviceIndex, serviceCalls.size());
			// Saved only when every service succeeded. A failed run leaves canDownloadAllData
			// unchanged.
			saveLastRunInfo();
			progressDialogDismiss(); 
		}
		else
		{
			serviceName = serviceCalls.get(serviceIndex).getServiceDescr();
			serviceCalls.get(serviceIndex).downloadData(false, false, new ServiceOperation()
			{
				@Override
				public void OnServiceOperationComplete(boolean success, String errString, final Object resultData)
				{
					// currentCall is 1-based: the first service reports 1 of 2.
					listener.OnProgress(running, success, serviceName, errString, serviceIndex+1, serviceCalls.size());
					
					if (success)
					{
			        	// stopDownload may have cleared running while this call was in progress.
			        	if (running)
			        		runNextService();
					}
					else
					{
						running = false;
						errorString = errString;
						progressDialogShowError(R.string.errore, R.string.service_getdata_error);
					}
				} 
			});
		}
		return running;
	}

	public boolean canDownloadAllData()
	{
		// si puo' fare il download di tutti i dati se non lo si e' mai fatto
		long time_millis = App.getSharedPreferences().getLong(prefsLastRun, -1);
		
		return (time_millis == -1);
	}

	private final void saveLastRunInfo()
	{
	    SharedPreferences.Editor editor = App.getSharedPreferences().edit();
	    editor.putLong(prefsLastRun, System.currentTimeMillis());
		// commit blocks until the value is written.
		editor.commit();		
	}
}
