/*
 * Wraps an optional listener so callers may pass null; didCompleteServiceOperation forwards
 * success, error and result to it, or does nothing without one.
 */
package it.zenbevel.immergas.core;

public class ServiceOperation
{
	public interface OnServiceOperationListener
	{
		void OnServiceOperationComplete(boolean success, String error, Object result);
	}

	private OnServiceOperationListener mListener;

	public ServiceOperation(OnServiceOperationListener listener)
	{
		super();
		mListener = listener;
	}

	public void didCompleteServiceOperation(boolean success, String error, Object result)
	{
		if (mListener != null)
			mListener.OnServiceOperationComplete(success, error, result);
	}
}
