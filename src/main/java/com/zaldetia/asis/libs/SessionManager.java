/*
 * Keeps the login session in a private SharedPreferences file: a login flag, the user type, the
 * user data as JSON, and the access token. set_login writes all four, while refresh_token and
 * updateLevelData each replace a single value. destroy clears the flag, type and data. The getters
 * read values back, and get_data pulls single fields from the JSON's "user" object. checkLogin and
 * logoutUser use this state to open Login or MainActivity and to start or stop
 * TrackingLocationService.
 */
package com.zaldetia.asis.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.onesignal.OneSignal;
import com.zaldetia.asis.activity.Login;
import com.zaldetia.asis.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    // Shared Preferences
    SharedPreferences pref;
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Shared preferences file name
    private static final String PREF_NAME = "TapAsisPref";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    // User type
    private static final String TYPE_USER = "TypeUser";

    // User data (JSON)
    private static final String DATA_USER = "DataUser";

    private static final String TOKEN_USER = "TokenUser";



    // Constructor
    public SessionManager(Context context) {
        this._context = context;
        // Every instance opens the same named file, so separate instances, such as the ones
        // Connect creates for each request, see each other's committed values.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is reused for all writes; each writer method ends in commit, a synchronous
        // write whose boolean result is ignored.
        editor = pref.edit();
    }

    public void set_login(String type_user, String data, String token){
        editor.putBoolean(IS_LOGIN ,  true);
        editor.putString(TYPE_USER, type_user);
        editor.putString(DATA_USER, data);
        editor.putString(TOKEN_USER, token);
        // All four values are written in one commit, so the flag, type, data and token are saved
        // together.
        editor.commit();
    }

    public void updateLevelData(String data){
        // Replaces the whole stored user JSON; later get_data calls read fields from this new
        // value.
        editor.putString(DATA_USER,data);
        editor.commit();
    }

    public void refresh_token(String token){
        editor.putString(TOKEN_USER,token);
        editor.commit();
    }

    public void runLiveLocation(){
        _context.startService(new Intent(_context, TrackingLocationService.class));
    }

    public String get_type_user(){
        return pref.getString(TYPE_USER, null);
    }

    public String get_token(){
        return pref.getString(TOKEN_USER, null);
    }

    public String get_data( String key){
        String json = pref.getString(DATA_USER, null);
        String ret = null;
        try {
            // With no stored data, json is null and Android's org.json throws
            // NullPointerException here (not JSONException); both are caught below.
            JSONObject jsonObject = new JSONObject(json);
            // If "user" or the key is missing, a JSONException is thrown and caught, and the
            // method returns null.
            ret = jsonObject.getJSONObject("user").getString(key);

            Log.d("ASIS-USER",jsonObject.toString());
            // For a JSON null, org.json's getString gives the text "null"; e.g.
            // {"user":{"phone":null}} makes get_data("phone") return "" instead of "null".
            if(ret.equals("null")){
                ret = "";
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public String get_all_data(){
        String json = pref.getString(DATA_USER, null);
        return json;
    }

    public void destroy(){

        editor.putBoolean(IS_LOGIN ,  false);
        // Putting a null string removes the key, so get_type_user and get_all_data return null
        // afterwards; TOKEN_USER is left as stored.
        editor.putString(TYPE_USER, null);
        editor.putString(DATA_USER, null);
        // The tracking service is stopped before the commit, which writes the cleared values.
        _context.stopService(new Intent(_context, TrackingLocationService.class));
        editor.commit();
    }


    public void checkLogin(){
        if(!this.isLoggedIn()){
            Intent i = new Intent(_context, Login.class);
            _context.startActivity(i);
        }else{
            // Only the "teknisi" user type starts live location tracking before the main screen
            // opens.
            if(get_type_user().equals("teknisi")){
                runLiveLocation();
            }
            Intent i = new Intent(_context, MainActivity.class);
            _context.startActivity(i);
        }
    }


    public void logoutUser(Activity activity){
        destroy();
        // OneSignal.logout detaches this device from the current OneSignal user after the local
        // session is cleared.
        OneSignal.logout();
        Intent intent = new Intent(activity,Login.class);
        // The calling activity is not finished here; only the Login screen is started.
        activity.startActivity(intent);
    }



    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }
}
