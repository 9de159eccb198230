package it.zenbevel.immergas.ui.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import it.zenbevel.immergas.ui.fragments.WebViewFragment;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

/**
 *  Base fragment for fragments that live inside
 *  the BaseContainerFragment
 */
public class BaseChildFragment extends Fragment {

	 // Bridge to parent Activity interface
	 public interface ActivityBridge {
	     void gotoHomeTab();
		 LoginBean getLoginBean();
	 } 
	 /**
	  * Set in onAttach only when the host implements ActivityBridge, and cleared in onDetach, so
	  * it can be null; check it before use.
	  */
	 protected ActivityBridge myActivityBridge = null;
	 private boolean isFragmentPaused;
	 
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Both onAttach overloads assign the bridge, so it is set whichever callback the support
		// library delivers.
		if (context instanceof ActivityBridge)
			this.myActivityBridge = (ActivityBridge) context;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof ActivityBridge)
			this.myActivityBridge = (ActivityBridge) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// set the bridge to null, because this fragment
		// is about to be detached and we should not
		// use any reference after this point by accident
		this.myActivityBridge = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		isFragmentPaused = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		isFragmentPaused = true;
	}

	/**
	 * Pushes a WebViewFragment onto the parent container's back stack. The parent fragment must be
	 * a BaseContainerFragment, or the cast throws.
	 */
	protected void showWebView(String url) {
		Fragment f = WebViewFragment.newInstance(url);
		
		BaseContainerFragment parentFragment = (BaseContainerFragment) getParentFragment();
		parentFragment.showFragment(f, "webViewFragment");
	}
	
	/**
	 * True between onPause and the next onResume; false before the first resume.
	 */
	protected boolean isFragmentPaused() { return this.isFragmentPaused; } 
}
