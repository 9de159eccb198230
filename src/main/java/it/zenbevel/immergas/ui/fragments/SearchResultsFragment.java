/*
 * Shows search results as a full-screen dialog with a RecyclerView of ImgCatalog rows. Tapping a
 * row hands the item to an OnItemSelected listener, but only if the item has a positive price for
 * the device language. newInstance stores the results and the listener in fields. onCreate takes
 * the login bean from MainActivity for the row adapter, and a fragment recreated without a
 * listener dismisses itself. onResume stretches the dialog window to fill the screen, and the back
 * arrow closes it through onClick.
 */
package it.zenbevel.immergas.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.components.DividerItemDecoration;
import it.zenbevel.immergas.ui.components.RecyclerViewClickManager;
import it.zenbevel.immergas.ui.components.SearchResultsAdapter;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

import java.util.List;
import java.util.Locale;

public class SearchResultsFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "SearchResultsFragment";
    private List<ImgCatalog> searchResults;
    private OnItemSelected fragmentListener;
    private Context context;
    private MainActivity mainActivity;
    /**
     * Taken from MainActivity in onCreate and handed to SearchResultsAdapter; it stays null when
     * the host activity is absent.
     */
    private LoginBean loginBean;

    /**
     * Results and listener are held in fields, not arguments, so a recreated fragment has neither,
     * and closes.
     */
    public static SearchResultsFragment newInstance(List<ImgCatalog> results, OnItemSelected listener) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setSearchResults(results);
        fragment.setFragmentListener(listener);
        return fragment;
    }

    public SearchResultsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        mainActivity = (MainActivity) getActivity();

        if (mainActivity != null)
            loginBean = mainActivity.getLoginBean();

        // Recreated by the system: nothing to list and no one to hand a pick to. Searching again
        // opens a new list.
        if (savedInstanceState != null && fragmentListener == null)
            dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);

        View rlToolBar = view.findViewById(R.id.search_results_toolbar_layout);

        try {
            // The no-title feature is requested while the view is being built, before the dialog
            // shows it; a missing dialog is only logged.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        final LinearLayout llContainer = (LinearLayout) view.findViewById(R.id.ll_container);
        ImageView imBack = (ImageView) rlToolBar.findViewById(R.id.imageView_back);

        // With a null or empty list no adapter is attached, so the dialog shows an empty area and
        // only the back arrow responds.
        if (searchResults != null && searchResults.size() > 0) {
            RecyclerView recyclerSearchResults = (RecyclerView) view.findViewById(R.id.recyclerView_searchResults);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(context);
            SearchResultsAdapter adapter = new SearchResultsAdapter(searchResults, context, loginBean);

            recyclerSearchResults.setLayoutManager(layoutManager);
            recyclerSearchResults.setAdapter(adapter);
            recyclerSearchResults.addItemDecoration(itemDecoration);

            recyclerSearchResults.addOnItemTouchListener(new RecyclerViewClickManager.RecyclerTouchListener(context, recyclerSearchResults, new RecyclerViewClickManager.RecyclerViewClickListener() {
                @Override
                public void onClick(View view, int position) {
                    ImgCatalog imgCatalog = searchResults.get(position);

                    // Without a listener, taps on rows do nothing at all.
                    if (fragmentListener != null) {

                        // Italian-language devices test listita and all others test listexp; an
                        // item with listita 0 and listexp 12.5 is refused in Italian and accepted
                        // in English.
                        float listPriceToTest = Locale.getDefault().getLanguage().equals(Locale.ITALY.getLanguage()) ? imgCatalog.listita : imgCatalog.listexp;

                        if (listPriceToTest > 0) {

                            // The tapped row is tinted to show it was added; the tint is applied
                            // to the row view and is not tracked per item.
                            if (context != null)
                                view.setBackgroundColor(ContextCompat.getColor(context, R.color.clickable_links_light));

                            fragmentListener.addItem(imgCatalog);
                            Utility.getDefaultMessageDialog(context, llContainer, getString(R.string.cart_snackbar_positive)).show();
                        } else {
                            // A price of zero or below adds nothing and shows the refusal message
                            // instead.
                            Utility.getDefaultMessageDialog(getContext(), llContainer, getString(R.string.exp_product_snackbar_negative)).show();
                        }

                    }
                }

                @Override
                public void onLongClick(View view, int position) {

                }
            }));
        }

        imBack.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        try {
            // Both window dimensions are set to MATCH_PARENT before super.onResume; if there is no
            // dialog, the exception is printed and the default size stays.
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(layoutParams);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {

        // Only the back arrow registers this listener, so any other id falls through unhandled.
        switch (view.getId()) {
            case R.id.imageView_back:
                dismiss();
                break;
        }
    }

    public interface OnItemSelected {
        void addItem(ImgCatalog imgCatalog);
    }

    public void setSearchResults(List<ImgCatalog> searchResults) {
        this.searchResults = searchResults;
    }

    public void setFragmentListener(OnItemSelected listener) {
        try {
            this.fragmentListener = listener;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
