/*
 * Holds credentials, a token, a remember flag, a custom user name, a cart name and locale
 * settings, stored as one JSON string through the base bean helpers.
 */
package it.zenbevel.immergas.ui.fragments.beans;

import com.google.gson.annotations.Expose;

import java.util.Locale;

public class LoginBean extends BaseFragBean {
    public static final String TAG = "loginbean";

    @Expose
    public String username;

    @Expose
    public String password;

    @Expose
    public String token;

    @Expose
    public boolean isRememberUser;

    @Expose
    public String customUserName;

    @Expose
    public String cartName;

    @Expose
    public String language;

    @Expose
    public String country;

    public LoginBean()
        {
        this.username = "";
        this.password = "";
        this.token = "";
        this.isRememberUser = true;
        this.customUserName = "";
        this.cartName = "";
        // Language defaults to the device locale's language code, for example "it" on a device set
        // to Italian, while country starts empty.
        this.language = Locale.getDefault().getLanguage();
        this.country="";
        }

    }
