/*
 * Static helpers shared by the app: a Gson factory whose Date reader parses UTC timestamps in the
 * server's millisecond pattern, date formatting and parsing, intents for mail, navigation and
 * dialling, external-storage size figures with a human-readable formatter, and small string,
 * network and version checks. Every method is stateless and builds its formatters, intents and
 * StatFs objects afresh on each call. Only getGCMToken reads shared state, the preferences exposed
 * by App.
 */
package it.zenbevel.immergas.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.loopj.android.http.Base64;

import it.zenbevel.immergas.R;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utility {

    public static Gson getGsonObject() {
            JsonDeserializer<Date> deser = new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    Date ret_value=null;
                    String source=json.getAsString();
                    // A blank date string becomes the current time, not null, so model fields that
                    // hold a Date are never left empty by an empty value.
                    if(source==null || source.isEmpty() || source.equals("")){
                        ret_value=new Date(); // now - current date
                    }else{
                        // A fresh formatter is built on each call because SimpleDateFormat holds
                        // mutable state, and services call this Gson from background threads.
                        SimpleDateFormat df_iso = Utility.getISO8601DateFormatter();
                        try {
                            ret_value=df_iso.parse(source);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // An unparsable value also falls back to the current time, unlike
                            // convertStringToDate, which returns null.
                            ret_value=new Date(); // default now
                        }
                    }
                    return ret_value;
                }
            };
        GsonBuilder gson_builder=new GsonBuilder();
        gson_builder=gson_builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        gson_builder=gson_builder.excludeFieldsWithoutExposeAnnotation();
        gson_builder.registerTypeAdapter(Date.class, deser);
        return gson_builder.create();
    }

    /**
     * Builds the comma-separated list of ? placeholders for an SQL IN clause. For 3 the capacity
     * is 2*3-1 = 5 and the result is "?,?,?". The guard returns "" for 0 or a negative count,
     * which also keeps the capacity from going negative.
     */
    public static String createSQLQueryPlaceholders(int inp_args_len) {
        if(inp_args_len<1)
            return "";
        StringBuilder output=new StringBuilder(2*inp_args_len-1);
        output.append("?");
        for(int i=1;i< inp_args_len;i++) {
            output.append(",?");
        }//for
        return output.toString();
    }

    /**
     * Returns a long-duration Snackbar with the accent colour as its background. The caller must
     * still call show().
     */
    public static Snackbar getDefaultMessageDialog(Context caller_context, View rootView, String message){
        int buttoncolor_id=R.color.colorAccent;
        int color_value= ContextCompat.getColor(caller_context,buttoncolor_id);
        Snackbar s= Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        s.getView().setBackgroundColor(color_value);
        return s;
    }

    /**
     * The 'Z' is quoted, so it is a literal character and no offset is read from or written to the
     * text. Pinning the zone to GMT makes that literal true, so parsing and formatting both work
     * in UTC.
     */
    private static SimpleDateFormat getISO8601DateFormatter() {
        SimpleDateFormat ret_val= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        ret_val.setTimeZone(TimeZone.getTimeZone("GMT"));
        return ret_val;
    }

    public static String convertDateToStringISO8601Formatted(Date input_date) {
        SimpleDateFormat fmt=getISO8601DateFormatter();
        String output = fmt.format(input_date);
        return output;
    }

    /**
     * A null date gives "". The formatter uses the device's default locale and time zone, giving
     * "yyyy/MM/dd", or "yyyy/MM/dd HH:mm" when include_time is true.
     */
    public static String convertDateToString(Date inp_or_out_date, boolean include_time){
        if(inp_or_out_date==null)
            return "";
        String date_fmt_string="yyyy/MM/dd";
        if(include_time==true)
            date_fmt_string+=" HH:mm";
        SimpleDateFormat dt1=new SimpleDateFormat(date_fmt_string);
        return dt1.format(inp_or_out_date);
    }

    /**
     * Uses the same UTC pattern as getISO8601DateFormatter, but a parse failure returns null here
     * instead of the current time.
     */
    public static Date convertStringToDate(String inp_date_string) {
        SimpleDateFormat df_iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df_iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date cr_date=null;
        try{
            cr_date=df_iso.parse(inp_date_string);
        }catch(ParseException err){
            err.printStackTrace();
            cr_date=null;
        }
        return cr_date;
    }

    /**
     * Day, full month name and year, with the month spelled in the device's default language.
     */
    public static String convertDateToStringRender(Date input_date){
        SimpleDateFormat sdf=new SimpleDateFormat("dd MMMM yyyy");
        String out_date=sdf.format(input_date);
        return out_date;
    }

    /**
     * The message/rfc822 type limits the chooser to mail apps. The recipient is added only when
     * non-empty and the body only when non-null. The chooser has no title.
     */
    public  static void openMailIntent(String inp_dest_email, String inp_msg, Context calling_context){
        Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        if(!isStringEmpty(inp_dest_email))
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { inp_dest_email });
        if(inp_msg!=null)
            intent.putExtra(Intent.EXTRA_TEXT, inp_msg);
        calling_context.startActivity(Intent.createChooser(intent, null));
    }

    public static void openMapIntent(double latitude, double longitude, Context calling_context){
        // Locale.ENGLISH keeps a dot as the decimal separator. Under an Italian locale, 45.5 would
        // print as "45,500000" and merge with the comma that separates latitude from longitude.
        String lat_lon_uri_string = String.format(Locale.ENGLISH, "google.navigation:q=%f,%f", latitude, longitude);
        Intent intent_local=new Intent(Intent.ACTION_VIEW, Uri.parse(lat_lon_uri_string));
        calling_context.startActivity(intent_local);
    }

    public static void openPhoneIntent(String inp_phone_number, Context calling_context){
        // A null or empty number opens nothing. ACTION_DIAL only fills in the dialer and does not
        // place the call.
        if (isStringEmpty(inp_phone_number))
            return;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" +inp_phone_number));
        calling_context.startActivity(intent);
    }

    //region sdcard/storage free space methods
    public static long getStorageInfoT(){
        // Total size of the external storage in bytes. The cast to long comes before the multiply,
        // because a figure such as 4,000,000 blocks × 4096 bytes exceeds the int range.
        StatFs localStatFs =
                new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long l1 = (long) localStatFs.getBlockCount() * localStatFs.getBlockSize();
        return l1;
    }

    /**
     * Bytes available to the app on external storage, using the same long arithmetic as
     * getStorageInfoT.
     */
    public static long getStorageInfoA(){
        StatFs localStatFs =
                new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long l1 = (long) localStatFs.getAvailableBlocks() * localStatFs.getBlockSize();
        return l1;
    }

    public static long getStorageInfoU(){
        StatFs localStatFs =
                new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long storage_available = (long) localStatFs.getAvailableBlocks() * localStatFs.getBlockSize();
        long storage_total = (long) localStatFs.getBlockCount() * localStatFs.getBlockSize();
        // Used space is total minus available, so blocks the system reserves and keeps from apps
        // count as used.
        return storage_total-storage_available;
    }

    /**
     * Thresholds are decimal but the divisors are binary. For example, 999 gives "999bytes", 1500
     * gives "1.46KB", and 2,000,000 gives "1.91MB". The decimal separator follows the default
     * locale, and no space comes before the unit.
     */
    public static String convertToSize(long size) {
        if (size < 1000)
            return String.valueOf(size) + "bytes";
        else if (size < 1024000)
            return String.format("%.2f", (float) size / 1024) + "KB";
        else if (size < 1048576000)
            return String.format("%.2f", (float) size / 1048576) + "MB";
        else
            return String.format("%.2f", (float) size / 1073741824) + "GB";
    }
    //endregion

    public static String getGCMToken() {
        //retrieve stored registration token
        String encoded_tok_string="";
        // Reads the stored token under "gcmToken". If none is stored, the result is "", which
        // stays "" after encoding.
        String gcm_tok = App.getSharedPreferences().getString("gcmToken", "");
        // Uri.encode percent-escapes reserved characters so the token can go straight into a URL
        // or query string.
        encoded_tok_string=Uri.encode(gcm_tok);
        return encoded_tok_string;
    }

    public static String convertStringToBase64(String inp_string){
        byte[] inpBytes = inp_string.getBytes();
        // NO_WRAP keeps the output on one line with no trailing newline. The bytes come from the
        // platform default charset.
        String base64 = Base64.encodeToString(inpBytes, Base64.NO_WRAP);
        return base64;
    }

    /**
     * Only null and "" count as empty. A string of spaces is not empty.
     */
    public static boolean isStringEmpty(String checkStr) {
        if (checkStr == null)
            return true;
        if (checkStr.equals(""))
            return true;
        return false;
    }

    /**
     * Returns the text after the last slash, so "a/b/c.pdf" gives "c.pdf" and a trailing slash
     * gives "". Null, or a string with no slash, is returned unchanged.
     */
    public static String getFileNameFromUrl(String inputUrl){
        String output=inputUrl;
        if(inputUrl==null || !inputUrl.contains("/")){
            output = inputUrl;
            return output;
        }else{
            int lastIndexOfSlash=inputUrl.lastIndexOf('/');
            output=inputUrl.substring(lastIndexOfSlash + 1);
        }
        return output;
    }

    public static String validateUrl(String inputUrl) {
        if(!inputUrl.startsWith("http://") && !inputUrl.startsWith("https://")){
            inputUrl="http://"+inputUrl;
        }
        return inputUrl;
    }

    public static void showErrorDialog(Context ctx, String shortMsg, String longMsg) {
        // Shows the alert at once, so ctx must be able to host a dialog, such as an Activity.
        new SweetAlertDialog(ctx, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(shortMsg)
                .setContentText(longMsg)
                .show();
    }

    public static boolean isOnline(Context ctx_this) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx_this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected. The check does not
        // prove that a given server can be reached.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     * Returns "" when the package manager is missing or the lookup fails.
     */
    public static String getAppVersion(Context srcAppContext){
        String currentVersion ="";
        PackageManager pManager = srcAppContext.getPackageManager();
        if(pManager!=null){
            PackageInfo pInfo = null;
            try {
                pInfo = pManager.getPackageInfo(srcAppContext.getPackageName(), 0);
                if(pInfo!=null)
                    currentVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        return currentVersion;
    }

    public static String getAppVersionDescription(){
        // A fixed literal, unlike getAppVersion, which reads the installed package.
        return "v114 - b1.2.2";
    }

    public static String getMoneyValue(float inp_price) {
        // Locale.GERMAN gives a comma separator and two rounded decimals, so 12.5f becomes
        // "12,50".
        return String.format(Locale.GERMAN, "%.2f", inp_price);
    }


}//Utility class.
