/*
 * Loads the URL passed to newInstance into a WebView and shows one of three states through
 * updateUI: loading with a progress bar, an error with a retry button, or the page itself.
 * onResume starts a load whenever no load has yet finished without error, adding a random query
 * parameter to the URL. reloadWebView checks connectivity before loading. The WebViewClient
 * callbacks record errors and timeouts and decide which state follows. mailto: and tel: links go
 * to Utility intents instead of the WebView.
 */
package it.zenbevel.immergas.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.ui.base.BaseChildFragment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

public class WebViewFragment extends BaseChildFragment {

    //- Static
    private static final String TAG = WebViewFragment.class.getCanonicalName();
    /**
     * Argument key under which newInstance stores the URL; onViewCreated and onResume read it
     * back.
     */
    private static final String ARG_URL = "ARG_URL";
    private static final String RAND_URL_PARAM = "rand";
    /**
     * Milliseconds the watchdog sleeps before it checks whether the page has finished, so twenty
     * seconds.
     */
    private static final int TIMEOUT = 20000;
    //- GUI
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView mTxtMessage;
    private ImageButton mBtnRetry;

    //- Data
    private String mUrl;
    /**
     * Set by onReceivedError or by the watchdog and cleared at each page start; onPageFinished
     * reads it to pick the error or page state.
     */
    private boolean mWebViewError;
    /**
     * Volatile because the watchdog thread reads it while the UI thread writes it.
     */
    private volatile boolean mTimeoutError;
    /**
     * Counts the loads started, so a watchdog acts only on the load that started it.
     */
    private volatile int mLoadCount;
    /**
     * True only after a load ends without error; onResume skips loading again while it is set.
     */
    private boolean mDidLoadUrl = false;


    public WebViewFragment() {
        // Required empty public constructor
    }

    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = (WebView) view.findViewById(R.id.fragmentWebView_webView);
        mProgressBar = (ProgressBar) view
                .findViewById(R.id.fragmentWebView_progressBar);
        mTxtMessage = (TextView) view
                .findViewById(R.id.fragmentWebView_txtMessage);
        mBtnRetry = (ImageButton) view
                .findViewById(R.id.fragmentWebView_btnRetry);
        // All four views stay hidden until reloadWebView chooses a state.
        mWebView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mTxtMessage.setVisibility(View.INVISIBLE);
        mBtnRetry.setVisibility(View.INVISIBLE);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                reloadWebView();
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // These setters exist only from API 16, hence the version check; both keep pages
            // loaded from file URLs from reading other files or origins.
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Watchdog: the flag stays true until onPageFinished clears it. If it is still set
                // after TIMEOUT and no other load has started since, loading is stopped and the
                // load is marked as failed.
                mTimeoutError = true;
                mWebViewError = false;
                // The counter value for this load is captured, so a watchdog from an older load
                // finds a different count and does nothing.
                final int load = ++mLoadCount;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // An interrupt ends the sleep early, and the check below then runs at
                            // once.
                            Thread.sleep(TIMEOUT);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (mTimeoutError && load == mLoadCount) {
                            // WebView methods must run on its UI thread, so the stop is posted
                            // there rather than called from the watchdog thread.
                            mWebView.post(new Runnable() {

                                @Override
                                public void run() {
                                    mWebView.stopLoading();
                                    mWebViewError = true;
                                }
                            });

                        }


                    }
                }).start();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Disarms this load's watchdog before the outcome is shown.
                mTimeoutError = false;
                updateUI(false, mWebViewError);
                // A finish that follows an error leaves the flag false, so the next onResume tries
                // again.
                mDidLoadUrl = !mWebViewError;
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mWebViewError = true;
                updateUI(false, mWebViewError);
                mDidLoadUrl = !mWebViewError;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The text after the first colon is passed on, for example "tel:12345" gives
                // "12345". Returning true keeps the WebView from loading the link, and false lets
                // it load any other URL itself.
                if (url.startsWith("mailto:")) {
                    Utility.openMailIntent(url.split(":")[1], null, getActivity());
                    return true;
                } else if (url.startsWith("tel:")) {
                    Utility.openPhoneIntent(url.split(":")[1], getActivity());
                    return true;
                }
                return false;
            }
        });

        // If the argument is missing, mUrl stays null and reloadWebView shows the error state.
        mUrl = getArguments().getString(ARG_URL);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The client is removed before stopLoading so its callbacks no longer update these views.
        // The flags are reset so a recreated view loads again on resume, in a new WebView.
        mWebView.setWebViewClient(null);
        mWebViewError = false;
        mDidLoadUrl = false;

        // destroy comes last, and the WebView must not be used after it; the next onViewCreated
        // provides a fresh one.
        mWebView.stopLoading();
        mWebView.destroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resize mode lets the keyboard shrink the page while this fragment is visible; onPause
        // switches back to ADJUST_NOTHING.
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (!mDidLoadUrl) {
            // Appends rand=0..999 to the given URL to get past caches, e.g. "page" becomes
            // "page?rand=417". The result is stored in mUrl, so retries reuse it.
            if (mUrl != null)
                mUrl = concatenateParametersToUrl(getArguments().getString(ARG_URL));
            reloadWebView();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        closeKeyboard();

        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().setSoftInputMode(
                    LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Does nothing when the fragment is detached or no view in the activity has focus.
     */
    private void closeKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = activity.getCurrentFocus();
            if (focus != null) {
                inputManager.hideSoftInputFromWindow(focus.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Reads a file line by line and adds "\n" after every line, the last one included, so "a" and
     * "b" give "a\nb\n". It decodes with the platform default charset and returns null on any
     * IOException.
     */
    private String getHtmlString(String pathname) {
        String string = null;
        try {

            FileInputStream fis = new FileInputStream(pathname);

            BufferedReader br = null;
            String strline;

            br = new BufferedReader(new InputStreamReader(fis));
            StringBuilder text = new StringBuilder();
            while ((strline = br.readLine()) != null) {
                text.append(strline);
                text.append("\n");
            }

            if (br != null) {
                br.close();
            }

            string = text.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return string;
    }

    /**
     * isLoading takes priority over hasLoadingError, so updateUI(true, true) shows the loading
     * state.
     */
    private void updateUI(boolean isLoading, boolean hasLoadingError) {
        if (isLoading) {
            mTxtMessage.setText(getString(R.string.loading_webView));
            mProgressBar.setVisibility(View.VISIBLE);
            mTxtMessage.setVisibility(View.VISIBLE);
            mBtnRetry.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else if (hasLoadingError) {
            mTxtMessage.setText(getString(R.string.loading_webViewError));
            mTxtMessage.setVisibility(View.VISIBLE);
            mBtnRetry.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            // isLoading == false && hasLoadingError == false
            mTxtMessage.setVisibility(View.INVISIBLE);
            mBtnRetry.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no URL or no network the error state is shown and nothing is loaded; otherwise the load
     * starts and the loading state appears until a WebViewClient callback replaces it.
     */
    private void reloadWebView() {

        boolean showError = false;
        if (mUrl != null) {
            if (!isNetworkAvailable()) {
                showError = true;
            } else {
                mWebView.loadUrl(mUrl);
                updateUI(true, false);
            }
        }

        // Se non c'è rete o non esiste l'url mostro l'errore
        if (showError || mUrl == null) {
            updateUI(false, true);
        }


    }

    /**
     * onResume passes the original argument rather than mUrl, so a second resume gives
     * "page?rand=88" and not "page?rand=417?rand=88".
     */
    private String concatenateParametersToUrl(String url) {
        int random = new Random().nextInt(1000);
        return url + "?" + RAND_URL_PARAM + "=" + random;

    }

    /**
     * False when the fragment has no activity or no active network; a network that is still
     * connecting counts as available.
     */
    private boolean isNetworkAvailable() {
        Activity activity = getActivity();
        if (activity != null) {
            ConnectivityManager connManager = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connManager.getActiveNetworkInfo();
            return info != null && info.isConnectedOrConnecting();
        } else {
            return false;
        }
    }
}
