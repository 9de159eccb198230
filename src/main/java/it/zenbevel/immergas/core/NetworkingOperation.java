package it.zenbevel.immergas.core;

/**
 * Callback of a Networking request.
 */
public class NetworkingOperation
{
	public interface OnNetworkingOperationListener
	{
		/**
		 * @param result the reply body as a String, or the downloaded File for httpGETFile
		 * @param error a readable message when success is false
		 */
		void OnNetworkingOperationComplete(boolean success, Object result, String error, int statusCode);

		void OnNetworkingOperationProgress(long done, long total);
	}
}
