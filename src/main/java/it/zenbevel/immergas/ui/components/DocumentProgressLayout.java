/*
 * Compound view for one document row's download area: a styled action button with an icon, a
 * percentage text and a spinner. At rest the button shows the action for the document's data
 * state. updateProgress hides the button and shows either the percentage or the spinner, and
 * hideProgressLayout brings the button back. endProgress only forwards to a listener stored in a
 * static field, so one listener serves every instance. DocumentsAdapter registers itself there and
 * rebinds its rows when it is called.
 */
package it.zenbevel.immergas.ui.components;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.model.ImgDoc;

public class DocumentProgressLayout extends RelativeLayout
{

    /**
     * Static, so setting it replaces the listener for all instances; passing null stops the
     * callbacks.
     */
    public static void setOnDocumentProgressLayout(OnDocumentProgressLayout onDocumentProgressLayout)
    {
        mListener = onDocumentProgressLayout;
    }

    private static OnDocumentProgressLayout mListener;

    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Public so that DocumentsAdapter.ViewHolder can set the button's click handler and reassign
     * these fields.
     */
    public TextView txtProgress;
    public Button btnDownload;
    public ImageView imgDownload;
    public RelativeLayout btnContainer;
    private ProgressBar progressBar;




    public DocumentProgressLayout(Context context)
    {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        init();
    }

    public DocumentProgressLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        init();
    };

    public DocumentProgressLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mInflater = LayoutInflater.from(context);
        mContext = context;
        init();
    }

    /**
     * attachToRoot is true, so the inflated children go into this view and the lookups search
     * them. The text and spinner start hidden, so only the button area shows until a download
     * reports progress.
     */
    public void init()
    {
        View v = mInflater.inflate(R.layout.document_progress_layout, this, true);
        btnDownload = (Button)v.findViewById(R.id.buttdownload);
        imgDownload = (ImageView)v.findViewById(R.id.imgdownload);
        btnContainer = (RelativeLayout)v.findViewById(R.id.btncontainer);
        txtProgress = (TextView)v.findViewById(R.id.documentsDataRow_txtProgress);
        progressBar = (ProgressBar)v.findViewById(R.id.documentsDataRow_progressBar);
        progressBar.setVisibility(INVISIBLE);
        txtProgress.setVisibility(INVISIBLE);
    }

    /**
     * A value of 0 or more shows the percentage text, and a negative value shows the spinner. The
     * button is hidden in both cases. For example, 42.35f shows "42.4%" in a locale with a dot
     * separator, while -1f keeps the text hidden and shows the spinner.
     */
    public void updateProgress(float progress)
    {
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        String progressText = String.format("%.1f", progress) + "%";

        txtProgress.setText(progressText);

        btnDownload.setVisibility(INVISIBLE);

        // un valore negativo indica un progresso indeterminato
        if (progress >= 0){
            txtProgress.setVisibility(VISIBLE);
            progressBar.setVisibility(INVISIBLE);
        }
        else {
            txtProgress.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Only notifies the shared listener, if one is set. The button is not restored here; the
     * listener's rebind restores it.
     */
    public void endProgress(boolean result, String message, ImgDoc doc)
    {
        if (mListener != null)
            mListener.OnDocumentProgressUpdateEnd();
    }

    /**
     * Restores the idle look and restyles the button from the document's current data state. doc
     * must not be null.
     */
    public void hideProgressLayout(ImgDoc doc)
    {
        btnDownload.setVisibility(VISIBLE);
        txtProgress.setVisibility(INVISIBLE);
        progressBar.setVisibility(INVISIBLE);

        updateButtonWithState(doc.getDataState());
    }

    /**
     * STATE_DATA_TO_DOWNLOAD shows download, STATE_DATA_UPDATED shows delete, and any other state
     * shows update.
     */
    public void updateButtonWithState(int dataState)
    {
        if (dataState == ImgDoc.STATE_DATA_TO_DOWNLOAD) //Non Scaricati
        {
            btnContainer.setBackgroundResource(R.drawable.button_download);
            btnDownload.setText(mContext.getString(R.string.docs_buttdownload));
            imgDownload.setImageResource(R.drawable.btn_download);
            btnDownload.setTextColor(ContextCompat.getColor(getContext(), R.color.button_download_text));
        }
        else if (dataState == ImgDoc.STATE_DATA_UPDATED) //Scaricati
        {
            btnContainer.setBackgroundResource(R.drawable.button_delete);
            btnDownload.setText(mContext.getString(R.string.docs_buttdownloaddelete));
            imgDownload.setImageResource(R.drawable.btn_cancella);

            btnDownload.setTextColor(ContextCompat.getColor(getContext(), R.color.button_delete_text));
        }
        else //Aggiornabile
        {
            btnContainer.setBackgroundResource(R.drawable.button_update);
            btnDownload.setText(mContext.getString(R.string.docs_buttdownloadupdate));
            imgDownload.setImageResource(R.drawable.btn_aggiorna);
            btnDownload.setTextColor(ContextCompat.getColor(getContext(), R.color.button_update_text));
        }
    }


    public interface OnDocumentProgressLayout
    {
        void OnDocumentProgressUpdateEnd();
    }
}
