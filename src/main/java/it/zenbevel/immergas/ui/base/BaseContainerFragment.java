/*
 * Hosts one tab's stack of child fragments in its own child FragmentManager. onCreate reads the
 * "CLASS" argument, picks the matching tab fragment and, on first creation only, pushes it through
 * showFragment, which replaces the container_framelayout content and records a back stack entry
 * named by the tag. Each later child pushed through showFragment adds one more entry, so a back
 * stack count of 1 means only the tab's first fragment is shown. onResume wires the activity's app
 * bar button to pop one entry and shows the button only while more than one entry exists.
 */
package it.zenbevel.immergas.ui.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.ui.fragments.TabCartFragment;
import it.zenbevel.immergas.ui.fragments.TabDocumentsFragment;
import it.zenbevel.immergas.ui.fragments.TabHomeFragment;
import it.zenbevel.immergas.ui.fragments.TabWarrantyFragment;

import java.util.List;

/**
 *  Base class of all tab fragments.
 *  They will host other fragments themselves, 
 *  thus forming hierarchy
 */

public class BaseContainerFragment extends Fragment {
    /**
     * Child manager of this fragment; every stack operation below goes through it, so it must be
     * set in onCreate before showFragment runs.
     */
    private FragmentManager mFragmentManager;
    /**
     * Set by returnToParentFragment and acted on in the next onResume, which then pops back to the
     * first child.
     */
    private boolean returnToParentFragment;
    /**
     * Value of the "CLASS" argument; it names both the first child and its back stack entry, the
     * entry goToParentFragment pops back to.
     */
    private String mFragmentTag;
    /**
     * App bar button found in the activity's view in onResume; it stays null until then, so
     * showFragment and manageBackButtonVisibility skip it.
     */
    private ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getChildFragmentManager();

        // first time init, create the first child fragment
        Bundle args = getArguments();
        if (args != null) {
        	BaseChildFragment first_f = null;

            mFragmentTag = args.getString("CLASS");

            // The tags HOME, DOCUMENTI, CARELLO and GARANZIA each map to one tab fragment.
            if (mFragmentTag.equals("HOME"))
            	first_f = TabHomeFragment.newInstance();
            
            else if (mFragmentTag.equals("DOCUMENTI"))
            	first_f = TabDocumentsFragment.newInstance();

            else if (mFragmentTag.equals("CARELLO"))
            	first_f = TabCartFragment.newInstance();

            else if (mFragmentTag.equals("GARANZIA"))
            	first_f = TabWarrantyFragment.newInstance();

            // A recreated container gets its children back from the saved state.
            if (savedInstanceState == null)
                showFragment(first_f, mFragmentTag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (returnToParentFragment) {
            // Cleared first so each request causes a single pop.
            returnToParentFragment = false;
            goToParentFragment();
        }		

        // The button lives in the activity layout, so setting its listener on each resume makes it
        // act on whichever container resumed last.
        backButton = (ImageView) getActivity().findViewById(R.id.appBarMain_btnLeft);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackAndCloseActivityIfNeeded();
            }
        });		
        manageBackButtonVisibility();
    }

    /**
     * Pops the last child fragment; returns true when only the
     * first child fragment is left in the stack.
     */
    public boolean goBackAndCloseActivityIfNeeded() {
        // Example: entries HOME, A, B give a count of 3, so one call pops B and returns false.
        // With a count of 1 or 0 nothing is popped, and true tells the caller it may close the
        // activity.
        boolean closeActivity = false;
        //back press within child fragment
        if (mFragmentManager != null) {
            //check if there is only ContainerFragment in the stack
            if (mFragmentManager.getBackStackEntryCount() <= 1) {
                closeActivity = true;
            } else {
                //pop last fragment
                mFragmentManager.popBackStackImmediate();
                manageBackButtonVisibility();
            }
        }
        return closeActivity;
    }

    public void returnToParentFragment() {
        // Only sets the flag; the pop waits for onResume.
        returnToParentFragment = true;
    }

    public void showFragment(Fragment fragment, String fragmentTag) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // Replace rather than add, so only the pushed child sits in the container and the previous
        // one comes back when this entry is popped.
        ft.replace(R.id.container_framelayout, fragment);
        ft.addToBackStack(fragmentTag);
        ft.commit();
        // Set directly because commit is asynchronous and the back stack count does not include
        // this entry yet.
        if (backButton!=null) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    public void showFragment(DialogFragment fragment, String fragmentTag) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // Added without a container id and kept off the back stack, so dialogs do not change the
        // entry count the back button relies on.
        ft.add(fragment, fragmentTag);
        ft.commit();
    }

    public Fragment getCurrentFragment() {
        Fragment fragment = null;
        if (mFragmentManager != null) {
            int backStackEntriesCount = mFragmentManager.getBackStackEntryCount();
            if (backStackEntriesCount > 0) {
                List<Fragment> activeFragments = mFragmentManager.getFragments();
                // getFragments() holds only the added fragments, so the shown one is the last.
                int activeFragmentIndex = activeFragments.size() - 1;
                fragment = activeFragments.get(activeFragmentIndex);
            }
        }
        return fragment;
    }

    private void manageBackButtonVisibility() {
        if (backButton == null)
            return;

        // A missing manager counts as zero entries, which hides the button.
        int backStackEntries = mFragmentManager != null ? mFragmentManager.getBackStackEntryCount() : 0;
        // More than one entry means a child sits above the first one, so there is something to go
        // back to.
        if (backStackEntries > 1) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    public void goToParentFragment() {
        if (mFragmentManager != null) {
            // Flag 0 pops every entry above the one named mFragmentTag and keeps that entry, so
            // the tab's first child is shown again.
            mFragmentManager.popBackStackImmediate(mFragmentTag, 0);
        }
    }
}
