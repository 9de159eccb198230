/*
 * Hosts the four tabs (home, documents, cart, warranty), each backed by a BaseContainerFragment
 * that is found by its tab tag. Login data is a LoginBean restored from shared preferences under
 * "userInfo", and its language is applied to the activity's resources. Tab changes are gated:
 * without a token, documents, cart and warranty bounce back to the last tab and open a login
 * dialog. A successful login saves the token, runs a data update and then opens the requested tab.
 * The cart also needs a cart name, which a dialog asks for. Child fragments reach the activity
 * through ActivityBridge to read the login bean, go home, change locale or restart.
 */
package it.zenbevel.immergas.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.core.services.BaseDataService;
import it.zenbevel.immergas.core.services.LoginService;
import it.zenbevel.immergas.core.services.ServiceDataDownloader;
import it.zenbevel.immergas.ui.base.BaseChildFragment;
import it.zenbevel.immergas.ui.base.BaseContainerFragment;
import it.zenbevel.immergas.ui.fragments.CartNameFragment;
import it.zenbevel.immergas.ui.fragments.LoginFragment;
import it.zenbevel.immergas.ui.fragments.SettingsFragment;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

import java.util.Locale;

public class MainActivity extends FragmentActivity implements BaseChildFragment.ActivityBridge, SettingsFragment.OnLanguageChanges{

    private FragmentTabHost mTabHost;

    private ImageButton mToolbarLeftButton;
    private ImageButton mToolbarRightButton;
    /**
     * Tab labels and toolbar titles, replaced in initializeFooter with localized strings.
     * Fragment lookup uses the tab spec ids instead.
     */
    private String titleHome = "HOME"; // R.string.menu_home
    private String titleDocuments = "DOCUMENTI"; // R.string.menu_documenti
    private String titleCart = "CARRELLO"; // R.string.menu_carrello
    private String titleWarranty = "GARANZIA"; // R.string.menu_garanzia

    /**
     * Last tab the user was allowed to stay on; onTabChanged switches back to it when a tab is
     * refused, and it decides which container is reset when the tab is left.
     */
    private int lastTabBarHostIndex = 0;

    private TextView appTitle = null;

    /**
     * Null until onCreate (on recreation) or onResume fills it; after onResume it is never null,
     * because an empty LoginBean is the fallback.
     */
    private LoginBean loginBean = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the activity is recreated, the fragments that super.onCreate restores read the login
        // data before onResume, which then finds it restored: its language is applied here.
        if (savedInstanceState != null) {
            this.loginBean = (LoginBean) LoginBean.restoreFromSharedPrefs(App.getSharedPreferences(), "userInfo", LoginBean.class);
            if (this.loginBean != null && !TextUtils.isEmpty(this.loginBean.language) && !this.loginBean.language.equals(Locale.getDefault().getLanguage()))
                updateConfiguration(this.loginBean.language);
        }
        // The locale is set before super.onCreate and setContentView, so restored fragments and
        // this layout both resolve strings in the chosen language.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appTitle = (TextView) findViewById(R.id.appBarMain_txtTitle);

        mToolbarRightButton = (ImageButton) findViewById(R.id.appBarMain_btnRight);
        mToolbarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsFragment();
            }
        });

        // Must follow setContentView, because it looks up the tab host in the inflated layout.
        initializeFooter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs at most once per instance; after recreation onCreate has already filled loginBean,
        // so this block is skipped.
        if(this.loginBean==null){
            this.loginBean = (LoginBean) LoginBean.restoreFromSharedPrefs(App.getSharedPreferences(),"userInfo", LoginBean.class);
            if(this.loginBean==null)
                this.loginBean = new LoginBean();

            // The language is switched only when it differs from the current default, e.g. a
            // stored "en" with a default "it"; views that were already built keep their current
            // text.
            String defaultLocale = Locale.getDefault().getLanguage();
            if(!TextUtils.isEmpty(this.loginBean.language) && !this.loginBean.language.equals(defaultLocale)){
                updateConfiguration(this.loginBean.language);
            }
        }
    }

    /**
     * The tab indicator is a custom view inflated from template_tab with no parent, carrying the
     * given icon and label.
     */
    private TabHost.TabSpec setIndicator(TabHost.TabSpec tabSpec, String title, int resIdDrawable){

        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.template_tab, null);
        ((ImageView)view.findViewById(R.id.templateTabFooter_image)).setImageResource(resIdDrawable);
        ((TextView)view.findViewById(R.id.templateTabFooter_title)).setText(title);

        return tabSpec.setIndicator(view);
    }

    /**
     * Labels are read here, after any locale update, so they match the active language. Each tab's
     * spec id also serves as its fragment tag and as the CLASS argument given to its
     * BaseContainerFragment.
     */
    private void initializeFooter(){

        titleHome = getString(R.string.menu_home);
        titleDocuments = getString(R.string.menu_documenti);
        titleCart = getString(R.string.menu_carrello);
        titleWarranty = getString(R.string.menu_garanzia);

        // Tab 0 is shown first, so the fallback tab starts there.
        lastTabBarHostIndex = 0;

        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // realtabcontent is the container each tab's fragment is attached to.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(null);

        // add home fragment
        Bundle homeBundle = new Bundle(); homeBundle.putString("CLASS", "HOME");
        mTabHost.addTab(setIndicator(mTabHost.newTabSpec("HOME"), titleHome, R.drawable.home_selector), BaseContainerFragment.class, homeBundle);

        // add documents fragment
        Bundle documentsBundle = new Bundle(); documentsBundle.putString("CLASS", "DOCUMENTI");
        mTabHost.addTab(setIndicator(mTabHost.newTabSpec("DOCUMENTI"), titleDocuments, R.drawable.documenti_selector), BaseContainerFragment.class, documentsBundle);

        // add cart fragment
        Bundle cartBundle = new Bundle(); cartBundle.putString("CLASS", "CARELLO");
        // The "CARELLO" spelling must match the tag looked up in getTabContainerFragment, or the
        // cart container is never found.
        mTabHost.addTab(setIndicator(mTabHost.newTabSpec("CARELLO"), titleCart, R.drawable.cart_selector), BaseContainerFragment.class, cartBundle);

        // add warranty fragment
        Bundle warrantyBundle = new Bundle(); warrantyBundle.putString("CLASS", "GARANZIA");
        mTabHost.addTab(setIndicator(mTabHost.newTabSpec("GARANZIA"), titleWarranty, R.drawable.garanzia_selector), BaseContainerFragment.class, warrantyBundle);

        // CHECK ALL TAB TO INITIALIZED DEFAULT
        for (int i=0;i<mTabHost.getTabWidget().getChildCount();i++) {

            mTabHost.getTabWidget().getChildAt(i).setAlpha(0.7f);
            mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(R.color.white));
            ((TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.templateTabFooter_title)).setTextColor(getResources().getColor(R.color.black));
        }

        //CHECK DEFAULT TAB (always zero)
        mTabHost.getTabWidget().getChildAt(0).setAlpha(1f);
        mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(getResources().getColor(R.color.toolbar_background));
        ((TextView)mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.templateTabFooter_title)).setTextColor(getResources().getColor(R.color.white));

        // The listener is registered after the tabs are added, so building them does not trigger
        // it. It runs after the host has already switched, and a refusal switches back through
        // changeTab, which calls this listener again for the earlier tab.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                int index = mTabHost.getCurrentTab();


                // Read before lastTabBarHostIndex changes, so this is the tab being left; it is
                // null if that tab's fragment was never created.
                BaseContainerFragment lastBaseFragment = getTabContainerFragment(lastTabBarHostIndex);

                if (lastBaseFragment != null) {
                   lastBaseFragment.goToParentFragment();
                }
                // Same styling as initializeFooter: every tab is dimmed with black text on white,
                // then the current one is highlighted.
                for (int i=0;i<mTabHost.getTabWidget().getChildCount();i++) {

                    mTabHost.getTabWidget().getChildAt(i).setAlpha(0.7f);
                    mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(R.color.white));
                    ((TextView)mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.templateTabFooter_title)).setTextColor(getResources().getColor(R.color.black));
                }

                mTabHost.getTabWidget().getChildAt(index).setAlpha(1f);
                mTabHost.getTabWidget().getChildAt(index).setBackgroundColor(getResources().getColor(R.color.toolbar_background));
                ((TextView)mTabHost.getTabWidget().getChildAt(index).findViewById(R.id.templateTabFooter_title)).setTextColor(getResources().getColor(R.color.white));

                switch (index){
                    case 0:
                        appTitle.setText(titleHome);
                        break;
                    case 1:
                        appTitle.setText(titleDocuments);
                        break;
                    case 2:
                        appTitle.setText(titleCart);
                        break;
                    case 3:
                        appTitle.setText(titleWarranty);
                        break;
                    default:
                        break;
                }


                // An empty token means not logged in. Example: with no token, a tap on Cart (2)
                // from Home (0) snaps the tab back to 0 and opens the login dialog with gototab 2.
                // Home is never gated.
                if(MainActivity.this.loginBean.token.equals("") && (index==1 || index==2 || index==3)) {
                   changeTab(lastTabBarHostIndex);
                   showLoginViewDialog(index);
                }
               else if(index == 2 && MainActivity.this.loginBean.cartName.equals("")){
                   changeTab(lastTabBarHostIndex);
                   showNewCartDialog(index);
                }
                else
                   lastTabBarHostIndex = index;
            }
        });
    }

    /**
     * TabHost.setCurrentTab fires onTabChanged when the index differs from the current one, so
     * programmatic switches pass through the same gating.
     */
    public void changeTab(int tabIndex){
        mTabHost.setCurrentTab(tabIndex);
    }
    /**
     * An index outside 0 to 3 returns null, and so does a tab whose fragment has not been created
     * yet.
     */
    public BaseContainerFragment getTabContainerFragment(int tabIndex) {

        BaseContainerFragment containerFragment = null;

        switch (tabIndex) {
            case 0:
                containerFragment = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag("HOME");
                break;
            case 1:
                containerFragment = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag("DOCUMENTI");
                break;
            case 2:
                containerFragment = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag("CARELLO");
                break;
            case 3:
                containerFragment = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag("GARANZIA");
                break;

        }
        return containerFragment;
    }

    /**
     * The tag check on the framework FragmentManager keeps a second login dialog from opening
     * while one is already showing.
     */
    private void showLoginViewDialog(final int gototab){

            Fragment prev = getFragmentManager().findFragmentByTag("loginFragment");

            if(prev == null){
               LoginFragment.newInstance(this.loginBean,new LoginFragment.OnLoginListener() {
                  @Override
                  public void onLoginResult(boolean success) {

                     // A successful login in the dialog only starts the server call; the token
                     // comes back as the call's result.
                     if(success){

                        LoginService loginService = new LoginService(MainActivity.this);

                        loginService.loginBean = loginBean;

                        loginService.sendData(true, false, false, new BaseDataService.ServiceOperation() {
                           @Override
                           public void OnServiceOperationComplete(boolean success, String message, Object result) {

                              if(success){

                                 SharedPreferences sharedPreferences = App.getSharedPreferences();
                                 // The token is saved before the download starts, so the
                                 // downloader, which gets the same bean, and later tab checks both
                                 // see the logged-in state.
                                 MainActivity.this.loginBean.token = (String)result;
                                 MainActivity.this.loginBean.saveToSharedPrefs(sharedPreferences,"userInfo");

                                 ServiceDataDownloader dataDownloader = new ServiceDataDownloader(MainActivity.this, MainActivity.this.loginBean, new ServiceDataDownloader.OnDataDownloader() {
                                    @Override
                                    public void OnProgress(boolean running, boolean lastServiceSuccess, String lastServiceDescription, String errorString, int currentCall, int callCount) {

                                       // Opens the requested tab once the update stops running or
                                       // a step fails.
                                       if(!running || !lastServiceSuccess){
                                          changeTab(gototab);
                                       }

                                    }
                                 });

                                 dataDownloader.runUpdate(false);

                                 // If the downloader is not running right after runUpdate, the
                                 // requested tab is opened here directly.
                                 if(!dataDownloader.isRunning()){
                                    changeTab(gototab);
                                 }

                              }else if(result!=null){
                                 new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                         .setTitleText(getString(R.string.errore))
                                         .setContentText(message)
                                         .setConfirmText(getString(android.R.string.ok))
                                         .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                               sweetAlertDialog.dismissWithAnimation();
                                            }
                                         })
                                         .show();
                              }

                           }
                        });
                     }

                  }
               }).show(getFragmentManager(),"loginFragment");
            }
    }

    /**
     * Same pattern for the cart name; a null or empty name leaves the user on the previous tab.
     */
    private void showNewCartDialog(final int gototab){

        Fragment prev = getFragmentManager().findFragmentByTag("newcartFragment");

        if(prev == null){
            CartNameFragment.newInstance(loginBean.cartName,new CartNameFragment.OnCartName() {
                @Override
                public void onCartNameChanged(String cartname) {
                    if(cartname!=null && !cartname.equals("")){
                        SharedPreferences sharedPreferences = App.getSharedPreferences();
                        MainActivity.this.loginBean.cartName = cartname;
                        MainActivity.this.loginBean.saveToSharedPrefs(sharedPreferences,"userInfo");
                        // With the name saved, changeTab enters onTabChanged again and now passes
                        // the cart check.
                        changeTab(gototab);
                    }
                }
            }).show(getFragmentManager(),"newcartFragment");
        }
    }

    /**
     * Back is delegated to the current tab's container. The activity finishes only when the
     * container reports it was on its last fragment, and nothing happens when no container is
     * found.
     */
    @Override
    public void onBackPressed() {
        BaseContainerFragment currentFragmentContainer = getTabContainerFragment(mTabHost.getCurrentTab());

        if (currentFragmentContainer != null) {

            // finish activity when goBackAndCloseActivityIfNeeded returns true else do nothing
            boolean wasLastBackStackFragment = currentFragmentContainer.goBackAndCloseActivityIfNeeded();
            if (wasLastBackStackFragment) {
                finish();
            }
        }
    }

    private void openSettingsFragment(){
        FragmentManager fragmentManager = this.getSupportFragmentManager();

        if(fragmentManager!=null){
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Added without a container id or a tag, so this transaction attaches it to no view in
            // the layout.
            fragmentTransaction.add(SettingsFragment.newInstance(this.loginBean),null);
            fragmentTransaction.commit();
        }
    }

    @Override
    public LoginBean getLoginBean() {
        return this.loginBean;
    }

    @Override
    public void gotoHomeTab() {
        changeTab(0);
    }

    /**
     * Sets the process default locale and this activity's resources to the language code; an empty
     * code is ignored.
     */
    @Override
    public void updateConfiguration(String languagecode) {

        if(!TextUtils.isEmpty(languagecode)){
            Locale myLocale = new Locale(languagecode);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;

            Resources res = this.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();

            res.updateConfiguration(config, dm);
        }
    }

    /**
     * Relaunching with the same intent rebuilds every view under the current resources. The new
     * instance gets no saved state, so onResume loads the login bean again from shared
     * preferences.
     */
    @Override
    public void restart(){
        finish();
        startActivity(getIntent());
    }
}
