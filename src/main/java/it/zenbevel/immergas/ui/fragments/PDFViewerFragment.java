/*
 * Displays a PDF file with MuPDF inside this fragment's layout. The file path travels in the
 * arguments bundle and is read in onCreate. onCreateView then calls createUI, which opens the file
 * through openFile and adds a MuPDFReaderView with a page adapter to pdf_layout. If opening fails,
 * an error dialog appears, and its confirm button sends the activity back. onDestroyView releases
 * the opened document, and the reader's page-move override checks for that before acting.
 */
package it.zenbevel.immergas.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.artifex.mupdfdemo.FilePicker;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.OutlineActivityData;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.ui.MainActivity;

public class PDFViewerFragment extends Fragment implements FilePicker.FilePickerSupport {

    private static String BUNDLE_PATH_PDF = "bundlePathPDF";
    private MuPDFReaderView mDocView;
    /**
     * The open document, released with the view that shows it.
     */
    private MuPDFCore mCore;

    private LinearLayout mPdfLayout;

    private String mPathPDF;
    private MainActivity mainActivity;
    private Context context;

    public static PDFViewerFragment newInstance(String filePDF) {
        PDFViewerFragment fragment = new PDFViewerFragment();


        Bundle args = new Bundle();
        args.putString(BUNDLE_PATH_PDF, filePDF);
        fragment.setArguments(args);

        return fragment;
    }

    public PDFViewerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives null, which makes openFile fail and shows the error dialog.
            mPathPDF = args.getString(BUNDLE_PATH_PDF, null);
        }

        mainActivity = (MainActivity) getActivity();
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_pdfviewer, container, false);

        mPdfLayout = (LinearLayout) v.findViewById(R.id.pdf_layout);

        // A NullPointerException while building the viewer is treated like a failed open and shows
        // the same dialog.
        try {
            createUI(mPathPDF);
        } catch (NullPointerException e) {
            if (context != null)
                showErrorMessage(context);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mCore != null)
            mCore.onDestroy();
        // Clearing the field lets the reader's onMoveToChild override see that the document is
        // gone.
        mCore = null;
    }

    public void createUI(String path) {

        mCore = openFile(path);

        if (mCore != null) {
            mDocView = new MuPDFReaderView(getActivity()) {
                @Override
                protected void onMoveToChild(int i) {
                    // Page moves that arrive after onDestroyView released the document are
                    // ignored.
                    if (mCore == null)
                        return;
                    super.onMoveToChild(i);
                }

                @Override
                public void onTapMainDocArea() {
                    super.onTapMainDocArea();
                }
            };

            // The fragment serves as the adapter's file-picker support; its performPickFor does
            // nothing.
            mDocView.setAdapter(new MuPDFPageAdapter(getContext(), this, mCore));
            mDocView.setLinksEnabled(true);

            mPdfLayout.addView(mDocView);
        } else {
            if (context != null)
                showErrorMessage(context);
        }
    }

    /**
     * Any exception from the MuPDFCore constructor leaves the result null, which createUI treats
     * as an unreadable file; after a successful open, the shared outline data is cleared.
     */
    private MuPDFCore openFile(String path) {

        System.out.println("Trying to open " + path);

        MuPDFCore core = null;

        try {
            core = new MuPDFCore(getActivity(), path);
            OutlineActivityData.set(null);
        } catch (Exception e) {

        }

        return core;

    }

    @Override
    public void performPickFor(FilePicker picker) {

    }

    private void showErrorMessage(Context context) {
        SweetAlertDialog uploadDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
        uploadDialog.setTitleText(getString(R.string.alert_error_file_title));
        uploadDialog.setContentText(getString(R.string.alert_error_file_content));
        uploadDialog.setConfirmText(getString(R.string.alert_error_file_positive));
        uploadDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                // Confirming the error both closes the dialog and leaves the viewer through the
                // activity's back handling.
                if (mainActivity != null)
                    mainActivity.onBackPressed();
            }
        });
        uploadDialog.show();
    }
}
