/*
 * Sends backend GET and POST requests and file downloads through one shared asynchronous client,
 * and turns every library callback into a call on the single listener interface. An int id is
 * mapped to a path that is appended to the configured base address. Text replies go through
 * TextHandler and downloads through an anonymous file handler, and both build failure messages
 * with the same rule. The constructor's context is passed to the client with each request and
 * falls back to the Service context wherever resources or a download target are needed.
 */
package it.zenbevel.immergas.core;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.zenbevel.immergas.R;

import java.io.File;

/**
 * HTTP access to the backend. A service id names the backend call; the base address is the
 * string resource backend_url. Every reply reaches the listener on the calling thread's looper.
 */
public class Networking
{
	public AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

	private Context mContext;

	/**
	 * @param context may be null: the application context of Service is used then
	 */
	public Networking(Context context)
	{
		mContext = context;
	}

	public RequestHandle httpPOSTWithNetworkOperation(int serviceURL, RequestParams params, Header[] headers, int requestTag, NetworkingOperation.OnNetworkingOperationListener listener)
	{
		return asyncHttpClient.post(mContext, getServiceURL(serviceURL), headers, params, null, new TextHandler(listener));
	}

	public RequestHandle httpGETWithNetworkOperation(int serviceURL, Header[] headers, int requestTag, NetworkingOperation.OnNetworkingOperationListener listener)
	{
		return asyncHttpClient.get(mContext, getServiceURL(serviceURL), headers, null, new TextHandler(listener));
	}

	/**
	 * Downloads the file at an absolute url to a temporary file, which completes the operation.
	 */
	public RequestHandle httpGETFile(String url, Header[] headers, final NetworkingOperation.OnNetworkingOperationListener listener)
	{
		// The file handler writes the body to a temporary file created through a context, which is
		// why the Service context stands in when none was given.
		return asyncHttpClient.get(mContext, url, headers, null, new FileAsyncHttpResponseHandler(getContext())
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file)
			{
				listener.OnNetworkingOperationComplete(true, file, null, statusCode);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
			{
				// On failure the partial file is not handed on; only the message and status reach
				// the listener.
				listener.OnNetworkingOperationComplete(false, null, getErrorMessage(statusCode, throwable), statusCode);
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize)
			{
				listener.OnNetworkingOperationProgress(bytesWritten, totalSize);
			}
		});
	}

	private Context getContext()
	{
		// A Networking built with a null context needs Service to be initialised before it reads
		// resources or starts a download.
		return mContext != null ? mContext : Service.getInstance().getContext();
	}

	private String getServiceURL(int serviceURL)
	{
		String path;
		switch (serviceURL)
		{
			// Ids 100 to 104 pick a path, so id 102 gives the base address followed by documents.
			// Any other id gives an empty path, and the request goes to the base address itself.
			case 100: path = "login"; break;
			case 101: path = "warranty"; break;
			case 102: path = "documents"; break;
			case 103: path = "pricelist"; break;
			case 104: path = "cart"; break;
			default: path = ""; break;
		}
		return getContext().getString(R.string.backend_url) + path;
	}

	private static String getErrorMessage(int statusCode, Throwable throwable)
	{
		// A positive status means the server answered, so 404 gives "HTTP 404". A status of 0 or
		// less means no reply, and the throwable's message or "No connection" is used instead.
		if (statusCode > 0)
			return "HTTP " + statusCode;
		return throwable != null && throwable.getMessage() != null ? throwable.getMessage() : "No connection";
	}

	/**
	 * A static nested class, so it holds only the listener and not the Networking instance.
	 */
	private static class TextHandler extends TextHttpResponseHandler
	{
		private final NetworkingOperation.OnNetworkingOperationListener mListener;

		TextHandler(NetworkingOperation.OnNetworkingOperationListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString)
		{
			mListener.OnNetworkingOperationComplete(true, responseString, null, statusCode);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
		{
			// The body, if any, is still passed as the result on failure, so a listener can read
			// an error reply alongside the message.
			mListener.OnNetworkingOperationComplete(false, responseString, getErrorMessage(statusCode, throwable), statusCode);
		}

		@Override
		public void onProgress(long bytesWritten, long totalSize)
		{
			mListener.OnNetworkingOperationProgress(bytesWritten, totalSize);
		}
	}
}
