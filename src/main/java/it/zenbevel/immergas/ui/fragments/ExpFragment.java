/*
 * Shows one page of a document at a time as a full-size image loaded from storage and overlays
 * that page's hotspot points as translucent buttons. When there is more than one page, a strip of
 * thumbnails switches between them. Each page change goes through showImage, which clears the old
 * buttons and points and waits for a layout pass. Then recalculateImageViewDimension scales the
 * image view to the container, the page's points are fetched, and drawButtons maps each point from
 * its own coordinate space onto the scaled view. Tapping a button opens ExpDetailFragment in tab
 * container 1 with the points that share its item position. On a configuration change the view is
 * resized again and the existing buttons are moved rather than recreated.
 */
package it.zenbevel.immergas.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.core.Service;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.model.ImgExpPoint;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.base.BaseContainerFragment;

import java.util.ArrayList;
import java.util.List;

public class ExpFragment extends Fragment {

    private static final String ARG_IMAGE_NUMBER = "numberOfImages";
    private static final String ARG_CODE = "code";

    /**
     * Page count from the arguments; above 1 the thumbnail strip is built, otherwise its container
     * is hidden.
     */
    private int mImagesNumber = 0;
    /**
     * Zero-based index of the shown page; file names use it plus one, while the point query uses
     * it as is.
     */
    private int mCurrentPage = 0;

    private Context context;
    private MainActivity mainActivity;

    private String mDocumentCode;
    private List<ImgExpPoint> expPoints;
    /**
     * Rects are compared by value, so only buttons with exactly the same four pixel edges count as
     * duplicates; partly overlapping buttons are both drawn.
     */
    private List<Rect> mBtnRectList;    //Di modo che non disegno 2 volte il medesimo bottone in caso di overlapping

    /**
     * Pixel size of the current page bitmap and the last measured container size; drawButtons
     * scales against the first pair and the rotation listener compares against the stored
     * container width.
     */
    private int imageHeight, imageWidth, generalContainerWidth, generalContainerHeight;
    private ImageView mImageView;   //Immagine singola che viene cambiata al momento dello scrolling tra le pagine
    private RelativeLayout mGeneralContainer; //Container generale che racchiude mImageView e mButtonContainer
    private RelativeLayout mButtonContainer; //Relative Layout di base che contiene solo i pulsanti della pagina attuale
    private LinearLayout mThumbsContainer;

    //Flag variabile che serve per capire se i punti sono stati aggiunti in modo da evitare una doppia inizializzazione in OnGlobalLayout di showImage
    private boolean didAddPoints = false;


    public static ExpFragment newInstance(String code, int numberOfImages) {
        ExpFragment fragment = new ExpFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);
        args.putInt(ARG_IMAGE_NUMBER, numberOfImages);
        fragment.setArguments(args);
        return fragment;
    }

    public ExpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImagesNumber = getArguments().getInt(ARG_IMAGE_NUMBER);
        mDocumentCode = getArguments().getString(ARG_CODE);
        expPoints = new ArrayList<>();

        // Cached for the missing-file alert and its back action in showImage.
        context = getContext();
        mainActivity = (MainActivity) getActivity();
        mBtnRectList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_exp, container, false);

        mImageView = (ImageView) view.findViewById(R.id.fragmentExp_image);
        mGeneralContainer = (RelativeLayout) view.findViewById(R.id.fragmentExp_container);
        mButtonContainer = (RelativeLayout) view.findViewById(R.id.fragmentExp_buttonContainer);
        mThumbsContainer = (LinearLayout) view.findViewById(R.id.fragmentExp_thumbsListContainer);

        // Sets the orientation-dependent params before showImage registers the layout listener
        // that later reads and resizes them.
        updateOrientation();

        showImage();

        if (mImagesNumber > 1) {
            populateThumbsList();
        } else {
            RelativeLayout galleryContainer = (RelativeLayout) view.findViewById(R.id.fragmentExp_galleryContainer);
            galleryContainer.setVisibility(View.GONE);
        }

        return view;
    }

    private void populateThumbsList() {

        if (getActivity() == null) return;

        /* We use TypedValue to apply a dip value for the margins */
        int thumbMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        for (int i = 0; i < mImagesNumber; i++) {
            // Thumbnails use the small file of each page, numbered from 1, e.g. index 0 of code
            // "ABC" loads "ABC_page1_10.png".
            String filename = getFileName(i + 1, true);
            Bitmap thumbImage = Service.getInstance().getStorage().getImageFromFileSystem(mDocumentCode + "/img/", filename);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(thumbMargin, thumbMargin, thumbMargin, thumbMargin);
            ImageView iv = new ImageView(getActivity());
            iv.setAdjustViewBounds(true);
            // The tag holds the zero-based page index, read back by the click listener below.
            iv.setTag(i);
            iv.setImageBitmap(thumbImage);
            iv.setLayoutParams(params);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int p = Integer.parseInt(view.getTag().toString());
                    // Tapping the thumbnail of the page already shown does nothing, so that page
                    // is not reloaded.
                    if (p != mCurrentPage) {
                        mCurrentPage = p;
                        showImage();
                    }
                }
            });

            mThumbsContainer.addView(iv);
        }
    }

    /* Updates the image height to be WRAP or MATCH depending on the phone/tablet orientation */
    private void updateOrientation() {

        // Landscape fixes the height to the parent and lets the width wrap; portrait does the
        // reverse. Fresh params carry no RelativeLayout rules, so any rules the layout file gave
        // the image view are replaced.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mImageView.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mImageView.setLayoutParams(params);
        }
    }

    /* Resizes the image view to fill the general container, keeping the image aspect ratio */
    private void recalculateImageViewDimension() {
        // Measured sizes are only real after a layout pass, which is why this runs from global
        // layout listeners.
        generalContainerWidth = mGeneralContainer.getMeasuredWidth();
        generalContainerHeight = mGeneralContainer.getMeasuredHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so right after updateOrientation a
        // branch always fires when the container has a positive size; once a size is set, a later
        // call changes nothing unless the container grew.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && layoutParams.height < generalContainerHeight) {

            // Landscape fills the container height and derives the width from the bitmap's aspect
            // ratio, e.g. a 1000x800 bitmap in a 600 px high container gets width 600 * 1.25 =
            // 750.
            float ratio = (float) imageWidth / imageHeight;
            layoutParams.height = generalContainerHeight;
            layoutParams.width = (int) (generalContainerHeight * ratio);
        } else if (layoutParams.width < generalContainerWidth) {

            // Otherwise the width fills the container and the height follows, e.g. the same bitmap
            // in a 720 px wide container gets height 720 * 0.8 = 576.
            float ratio = (float) imageHeight / imageWidth;
            layoutParams.width = generalContainerWidth;
            layoutParams.height = (int) (generalContainerWidth * ratio);
        }
        mImageView.setLayoutParams(layoutParams);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resetting to the wrap/match params makes the later recalculation size the view from
        // scratch for the new orientation.
        updateOrientation();

        // Only repositions when buttons and points already exist; before the first layout there is
        // nothing to move.
        if (mButtonContainer.getChildCount() > 0 && expPoints.size() > 0) {

            //Listener che permette di capire quando viene riaggiustata la larghezza a seguito dell'orientamento del device
            ViewTreeObserver vto = mImageView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Layout passes that still report the old container width are skipped and the
                    // listener stays attached; the first pass with a new width removes it, resizes
                    // the image view and moves the existing buttons.
                    if (mGeneralContainer.getMeasuredWidth() == generalContainerWidth) {
                        return;
                    } else {
                        // removeGlobalOnLayoutListener è deprecato da JELLY_BEAN (apilevel 16)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        recalculateImageViewDimension();
                        drawButtons(false);
                    }
                }
            });
        }
    }

    /* Si occupa di creare (create = true) e ridisegnare i bottoni */
    private void drawButtons(boolean create) {
        Activity activity = getActivity();
        if (activity == null) return;

        //Facendo il rapporto tra la larghezza del layout dell'immagine (getLayoutParams().width) e la larghezza dell'immagine reale (imageWidth) trovo il fattore di scala o zoom
        float scaleFactorX = (float) mImageView.getLayoutParams().width / imageWidth;
        float scaleFactorY = (float) mImageView.getLayoutParams().height / imageHeight;

        // Cleared on every pass so the duplicate check only compares buttons of this redraw.
        mBtnRectList.clear();
        for (int i = 0; i < expPoints.size(); i++) {
            final ImgExpPoint imgExpPoint = expPoints.get(i);
            // Each point is stored in a space of imageDpWidth by imageDpHeight and is mapped to
            // bitmap pixels, then to the view, e.g. xTopLeft 50 in a 500-wide space, on a 1000 px
            // bitmap shown 720 px wide, gives 50 * 1000 / 500 * 0.72 = 72.
            float startX = ((imgExpPoint.xTopLeft * imageWidth) / imgExpPoint.imageDpWidth) * scaleFactorX;
            float startY = ((imgExpPoint.yTopLeft * imageHeight) / imgExpPoint.imageDpHeight) * scaleFactorY;
            float endX = ((imgExpPoint.xBottomRight * imageWidth) / imgExpPoint.imageDpWidth) * scaleFactorX;
            float endY = ((imgExpPoint.yBottomRight * imageHeight) / imgExpPoint.imageDpHeight) * scaleFactorY;

            Button btn;

            if (create) {
                btn = new Button(getActivity());
                // Button size is the truncated pixel span between the mapped corners; position is
                // set separately through setX and setY below.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (endX - startX), (int) (endY - startY));
                btn.setLayoutParams(lp);
                btn.setBackgroundColor(Color.RED);
                // The tag joins the point index and code, e.g. "3_ABC", so redraws with create
                // false find the same button; that lookup relies on expPoints holding the same
                // points in the same order as when the buttons were made.
                btn.setTag(i + "_" + imgExpPoint.code);
                mButtonContainer.addView(btn);
            } else {
                btn = (Button) mButtonContainer.findViewWithTag(i + "_" + imgExpPoint.code);
            }

            Rect btnRect = new Rect((int) (startX), (int) (startY), (int) (endX), (int) (endY));
            // The first button with a given rectangle is drawn at alpha 0.2; exact duplicates get
            // alpha 0, invisible but still laid out and clickable.
            float alpha = 0;
            if (!mBtnRectList.contains(btnRect)) {
                mBtnRectList.add(btnRect);
                alpha = 0.2f;
            }
            btn.setAlpha(alpha);

            btn.setX(startX);
            btn.setY(startY);
            btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Consumes touches with more than one pointer so multi-finger gestures do not
                    // click the button; single-finger touches fall through to the click listener.
                    return motionEvent.getPointerCount() > 1;
                }
            });
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Goes through the app's current activity rather than the cached one, and does
                    // nothing if it or tab container 1 is absent.
                    MainActivity mA = (MainActivity) App.getCurrentActivity();
                    if (mA != null) {
                        BaseContainerFragment primaryNavigationFragment = mA.getTabContainerFragment(1);
                        if (primaryNavigationFragment != null) {
                            primaryNavigationFragment.showFragment(
                                    ExpDetailFragment.newInstance(getImgExpPoints(imgExpPoint), new ExpDetailFragment.ItemExpSelForCartListener() {
                                        @Override
                                        public void OnItemSelected() {
                                            Utility.getDefaultMessageDialog(getContext(), getView(),
                                                    getString(R.string.exp_product_snackbar_positive)).show();
                                        }
                                    }), null);
                        }
                    }
                }
            });
        }
    }

    private String getFileName(int currentPage, boolean thumbsListCall) {
        // Builds names like "ABC_page2_100.png" for the full image or "ABC_page2_10.png" for a
        // thumbnail; currentPage here is one-based.
        String sizeSuffix = thumbsListCall ? "_10.png" : "_100.png";
        return mDocumentCode + "_page" + currentPage + sizeSuffix;
    }

    // Shows the current page image and, once laid out, resizes it and draws the buttons of the page
    private void showImage() {
        // Resets state for the new page: the flag lets the coming layout listener do its work, and
        // old buttons, bitmap and points are cleared so nothing from the previous page shows while
        // waiting.
        didAddPoints = false;
        if (mButtonContainer.getChildCount() > 0) {
            mButtonContainer.removeAllViews();
        }
        mImageView.setImageBitmap(null);
        expPoints.clear();

        String filename = getFileName(mCurrentPage + 1, false);
        Bitmap image = Service.getInstance().getStorage().getImageFromFileSystem(mDocumentCode + "/img", filename);
        if (image != null) {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        } else {
            // A missing full-size image shows an error alert whose confirm button closes it and
            // goes back through the cached activity.
            final SweetAlertDialog alert = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
            alert.setTitleText(getString(R.string.alert_error_file_title));
            alert.setContentText(getString(R.string.alert_error_file_content));
            alert.setConfirmText(getString(R.string.alert_error_file_positive));
            alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    if (mainActivity != null) mainActivity.onBackPressed();
                }
            });
            alert.show();
        }

        //Listener che attende il layout per dimensionare l'immagine e disegnare i pulsanti
        ViewTreeObserver vto = mImageView.getViewTreeObserver();
        final Bitmap finalImage = image;
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Skips layout passes once this page's points are in, so points are fetched and
                // buttons created once per showImage call.
                if (didAddPoints) {
                    return;
                }

                recalculateImageViewDimension();
                didAddPoints = true;

                // Points are queried with the zero-based page index, unlike the one-based file
                // names.
                expPoints = Service.getInstance().getExpPointsWithDocumentCodeAndPageIdx(mDocumentCode, mCurrentPage);
                drawButtons(true);

                // removeGlobalOnLayoutListener is deprecated since JELLY_BEAN (apilevel 16)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // The bitmap is set only after the view is resized and the buttons are placed, so
                // the image appears at its final size.
                mImageView.setImageBitmap(finalImage);
            }
        });
    }

    /* Metodo che seleziona tutti i punti associati ad un punto presente all'interno dell'immagine */
    private ArrayList<ImgExpPoint> getImgExpPoints(ImgExpPoint point) {
        // Collects the points sharing the tapped point's itemPosition, keeping the first per code,
        // e.g. A(pos 1, code X), B(pos 1, code X), C(pos 1, code Y), D(pos 2) with A tapped gives
        // [A, C]; the tapped point, or an earlier one with its code, is always included.
        ArrayList<ImgExpPoint> similarPoints = new ArrayList<>();
        ArrayList<String> encounteredCodes = new ArrayList<>();

        for (int i = 0; i < expPoints.size(); i++) {
            ImgExpPoint p = expPoints.get(i);

            if (p.itemPosition.equals(point.itemPosition) && !encounteredCodes.contains(p.code)) {
                encounteredCodes.add(p.code);
                similarPoints.add(p);
            }
        }

        return similarPoints;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
