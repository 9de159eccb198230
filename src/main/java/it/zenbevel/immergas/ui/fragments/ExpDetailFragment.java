/*
 * Shows exploded-view points in a dialog and builds two lists before handing them to adapters:
 * catalog rows looked up by each point's code, and the additional info rows of the points'
 * document filtered by the points' table codes. onCreate reads the login bean from the activity,
 * onCreateView fills the title and both RecyclerViews, and onResume stretches the window. After a
 * point goes into the cart, ExpPointAdapter calls back through getListener and dismiss.
 */
package it.zenbevel.immergas.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.model.ImgDoc;
import it.zenbevel.immergas.model.ImgExpPoint;
import it.zenbevel.immergas.ui.base.BaseChildFragment;
import it.zenbevel.immergas.ui.components.DividerItemDecoration;
import it.zenbevel.immergas.ui.components.ExpPointAdapter;
import it.zenbevel.immergas.ui.components.ProductDetailAdapter;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen dialog listing the points of one exploded view position with their catalog data, and
 * below them the products of the document that the points' table applies to. The listener hears
 * when a point was put in the cart.
 */
public class ExpDetailFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Handed to ExpPointAdapter as its own list, so quantity changes made there write into this
     * same list.
     */
    private ArrayList<ImgExpPoint> expPoints;
    private ItemExpSelForCartListener listener;
    private Context context;
    /**
     * Stays null when the hosting activity is not an ActivityBridge, and the adapter then sets no
     * prices.
     */
    private LoginBean loginBean;

    /**
     * Points and listener are held in fields, not arguments, so a recreated fragment has neither.
     */
    public static ExpDetailFragment newInstance(ArrayList<ImgExpPoint> points, ItemExpSelForCartListener listener) {
        ExpDetailFragment fragment = new ExpDetailFragment();
        fragment.expPoints = points;
        fragment.listener = listener;
        return fragment;
    }

    public ExpDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context captured here is what onCreateView passes to the adapters, layout managers
        // and dividers.
        context = getContext();
        FragmentActivity activity = getActivity();

        if (activity instanceof BaseChildFragment.ActivityBridge)
            loginBean = ((BaseChildFragment.ActivityBridge) activity).getLoginBean();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exp_detail, container, false);

        View rlToolBar = view.findViewById(R.id.exp_detail_toolbar_layout);

        // getDialog returns null when the fragment is shown as a plain fragment rather than as a
        // dialog, and the catch covers that case.
        try {
            // requestFeature must come before the content is set.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        LinearLayout llContainer = (LinearLayout) view.findViewById(R.id.ll_container);
        ImageView imBack = (ImageView) rlToolBar.findViewById(R.id.imageView_back);
        TextView tvTitle = (TextView) rlToolBar.findViewById(R.id.textView_detailTitle);

        // With no points, nothing is listed and the screen offers only the back button.
        if (expPoints != null && expPoints.size() > 0) {
            ImgExpPoint firstPoint = expPoints.get(0);
            // The title follows the device language, like the descriptions in the adapter: the
            // first point's ita text for Italian, its eng text otherwise.
            boolean italian = Locale.getDefault().getLanguage().equals(Locale.ITALY.getLanguage());
            tvTitle.setText(italian ? firstPoint.ita : firstPoint.eng);

            RecyclerView recyclerPoints = (RecyclerView) view.findViewById(R.id.recyclerView_expDetail);
            recyclerPoints.setLayoutManager(new LinearLayoutManager(context));
            recyclerPoints.addItemDecoration(new DividerItemDecoration(context));
            // The adapter gets this fragment so its order click can notify the listener and
            // dismiss the dialog, and it gets llContainer as the anchor for its messages.
            recyclerPoints.setAdapter(new ExpPointAdapter(context, getActivity(), this, expPoints,
                    getCatalogs(expPoints), loginBean, llContainer));

            RecyclerView recyclerProducts = (RecyclerView) view.findViewById(R.id.recyclerView_productDetail);
            recyclerProducts.setLayoutManager(new LinearLayoutManager(context));
            recyclerProducts.addItemDecoration(new DividerItemDecoration(context));
            recyclerProducts.setAdapter(new ProductDetailAdapter(getProducts(expPoints), context));
        }

        imBack.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        // The window is sized here, after the dialog has been created; a null dialog is caught the
        // same way as in onCreateView.
        try {
            // The dialog window is widened to fill the screen.
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageView_back:
                dismiss();
                break;
        }
    }

    /**
     * One catalog row per point, at the point's index: null where the catalog has no such code.
     */
    private List<ImgCatalog> getCatalogs(List<ImgExpPoint> points) {
        List<ImgCatalog> catalogs = new ArrayList<>();

        for (ImgExpPoint point : points) {
            // A point with no code, or with a code the catalog lacks, still adds a null, so the
            // list stays as long as the points and aligned index by index, which ExpPointAdapter
            // relies on. Only the first match for a code is kept.
            List<ImgCatalog> found = point.code != null ? ImgCatalog.find(ImgCatalog.class, "code = ?", point.code) : null;
            catalogs.add(found != null && found.size() > 0 ? found.get(0) : null);
        }

        return catalogs;
    }

    /**
     * The additional info rows of the points' document whose table is one of the points' tables.
     */
    private List<ImgDoc.AdditionalInfo> getProducts(List<ImgExpPoint> points) {
        List<ImgDoc.AdditionalInfo> products = new ArrayList<>();
        List<String> tableCodes = new ArrayList<>();

        // Collects the distinct non-null table codes; for example, points with tables A, A and B
        // give [A, B].
        for (ImgExpPoint point : points)
            if (point.tableCode != null && !tableCodes.contains(point.tableCode))
                tableCodes.add(point.tableCode);

        // Every point is taken to share the first point's document. This is only reached with at
        // least one point, so get(0) does not throw.
        String docCode = points.get(0).imgDocCode;
        // The document is matched on its document_id column, and only the first match is read.
        List<ImgDoc> docs = docCode != null ? ImgDoc.find(ImgDoc.class, "document_id = ?", docCode) : null;

        if (docs != null && docs.size() > 0 && docs.get(0).getAdditionalInfos() != null) {
            for (ImgDoc.AdditionalInfo info : docs.get(0).getAdditionalInfos())
                if (info != null && tableCodes.contains(info.table))
                    products.add(info);
        }

        return products;
    }

    public ItemExpSelForCartListener getListener() {
        return listener;
    }

    /**
     * The single callback carries no item, so a receiver learns what changed only from the stored
     * cart.
     */
    public interface ItemExpSelForCartListener {
        void OnItemSelected();
    }
}
