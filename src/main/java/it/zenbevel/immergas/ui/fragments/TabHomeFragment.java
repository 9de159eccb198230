/*
 * Shows the home tab, whose toolbox label opens another app through a view intent whose URI
 * carries the user's language code. If the launch throws, a snackbar shows an error instead.
 */
package it.zenbevel.immergas.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.ui.base.BaseChildFragment;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

public class TabHomeFragment extends BaseChildFragment {
    public TabHomeFragment() {
        // Required empty public constructor
    }

    public static TabHomeFragment newInstance() {
        TabHomeFragment fragment = new TabHomeFragment();
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tab_home, container, false);
        v.findViewById(R.id.tvtoolbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String language = null;
                    // The bridge and the bean may each be null. A missing or empty language falls
                    // back to "EN", and the result is upper-cased, so "it" becomes "IT".
                    if (myActivityBridge != null) {
                        LoginBean loginBean = myActivityBridge.getLoginBean();
                        if (loginBean != null)
                            language = loginBean.language;
                    }
                    if (Utility.isStringEmpty(language))
                        language = "EN";
                    language = language.toUpperCase();

                    // Open the external toolbox app in the user's language
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Starts the target activity in a new task, apart from this app's back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("immgastb://open?language=" + language));
                    getContext().startActivity(intent);
                } catch (Exception ex) {
                    Snackbar spb = Utility.getDefaultMessageDialog(getContext(), getView(), getString(R.string.toolbox_error));
                    // The snackbar is given white action text on a black background, attached to
                    // the fragment's own root view.
                    spb.setActionTextColor(Color.WHITE);
                    spb.getView().setBackgroundColor(Color.BLACK);
                    spb.show();

                    ex.printStackTrace();
                }
            }
        });

        return v;
    }



}
