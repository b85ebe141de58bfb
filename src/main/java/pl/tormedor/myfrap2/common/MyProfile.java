/*
 * Holds the signed-in user's profile in memory and mirrors its fields into the
 * "last_signin_values" SharedPreferences file. ProcessLoginOk copies each non-empty field of a
 * RegisterResult into memory and into preferences with a single commit. Each setter writes one key
 * and updates the matching field, while resetToMysteryPerson restores placeholder values and
 * blanks the stored session key. initSessionKeyFromStorage reads the stored key back only while
 * the in-memory key is empty. The methods share the preference keys displayEmail, displayName,
 * urlProfileImg, LOGGED_SESSION_KEY and savedPassword.
 */
package pl.tormedor.myfrap2.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

public class MyProfile
{
    private String displayName="";
    private String displayEmail="";
    /**
     * Empty after a reset; backedSessionValid treats any non-empty value as a valid session.
     */
    private String backendSessionKey;
    private String urlProfileImg = "";
    public String urlNavHeaderBg = "";
    /**
     * Kept in memory only: it is null after a reset and set from a login's UserId or from a friend
     * record in setDisplayEmail.
     */
    public String uniqueKey;
    public boolean signedInByGooglePlus=false;

    /**
     * Optional; toIntent adds coordinates only when this is set.
     */
    public Location location = null;

    public MyProfile(Context ctx){
        // With a non-null ctx, this also overwrites the stored session key with an empty string.
        resetToMysteryPerson(ctx);
    }
    public String getDisplayName(){
        return displayName;
    }
    public String getDisplayEmail(){
        return displayEmail;
    }
    public String getUrlProfileImg(){
        return urlProfileImg;
    }
    public String getBackendSessionKey(){return backendSessionKey;}
    private void setBackendSessionKey(Context ctx,String sessionKey){
        backendSessionKey = sessionKey;
    }

    public void ProcessLoginOk(Context ctx, RegisterResult lastSuccessfullSigninValues){
        // All writes go through one editor and are committed together at the end.
        final SharedPreferences.Editor editor = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE).edit();

        // Null or empty fields are skipped, so values stored by an earlier login are kept when a
        // result is partial.
        if(lastSuccessfullSigninValues.Uid!=null && !lastSuccessfullSigninValues.Uid.isEmpty()){
            editor.putString("LOGGED_DEVICE_UID", lastSuccessfullSigninValues.Uid);
        }
        if(lastSuccessfullSigninValues.Sessionkey!=null && !lastSuccessfullSigninValues.Sessionkey.isEmpty()){
            editor.putString("LOGGED_SESSION_KEY", lastSuccessfullSigninValues.Sessionkey);
            setBackendSessionKey(ctx,lastSuccessfullSigninValues.Sessionkey);
        }
        if(lastSuccessfullSigninValues.UserEmail!=null && !lastSuccessfullSigninValues.UserEmail.isEmpty()){
            editor.putString("displayEmail",lastSuccessfullSigninValues.UserEmail);
            displayEmail = lastSuccessfullSigninValues.UserEmail;
        }
        if(lastSuccessfullSigninValues.UserName!=null && !lastSuccessfullSigninValues.UserName.isEmpty()){
            editor.putString("displayName",lastSuccessfullSigninValues.UserName);
            displayName = lastSuccessfullSigninValues.UserName;
        }

        // Requires a positive boxed id; for example, UserId 42 sets uniqueKey to "42" here and
        // stores 42 under LOGGED_USER_ID below.
        if(lastSuccessfullSigninValues.UserId!=null && lastSuccessfullSigninValues.UserId>0) {
            this.uniqueKey = lastSuccessfullSigninValues.UserId.toString();
        }

        if(lastSuccessfullSigninValues.UserId!=null && lastSuccessfullSigninValues.UserId>0){
            editor.putLong("LOGGED_USER_ID", lastSuccessfullSigninValues.UserId);
        }

        if(lastSuccessfullSigninValues.FbHeadicon!=null && !lastSuccessfullSigninValues.FbHeadicon.isEmpty()){
            editor.putString("urlProfileImg", lastSuccessfullSigninValues.FbHeadicon);
            urlProfileImg = lastSuccessfullSigninValues.FbHeadicon;
        }

        if(lastSuccessfullSigninValues.Password!=null && !lastSuccessfullSigninValues.Password.isEmpty()){
            editor.putString("savedPassword", lastSuccessfullSigninValues.Password);
        }

        // commit writes synchronously, so the values are on disk when this method returns.
        editor.commit();
    }

    public void setDisplayEmail(Context ctx, String displayEmail)
    {
        final MyFriendsCache myFriendsCache = new MyFriendsCache(ctx);
        // Uses the key of the cached friend with this email if one exists; otherwise uniqueKey
        // becomes null.
        final MyFriend myFriend = myFriendsCache.getDisplayNameAndProfileUrl(displayEmail);

        if(myFriend!=null){
            setDisplayEmail(ctx, displayEmail, myFriend.uniqueStirngKey());
        }else{
            setDisplayEmail(ctx, displayEmail, null);
        }
    }

    public void setUrlProfileImg(Context ctx, String urlProfileImg)
    {
        final SharedPreferences.Editor editor = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE).edit();
        editor.putString("urlProfileImg", urlProfileImg);
        editor.commit();

        this.urlProfileImg = urlProfileImg;
    }
    /**
     * Only the email is persisted; uniqueKey is updated in memory only.
     */
    public void setDisplayEmail(Context ctx, String displayEmail, String uniqueKey){

        final SharedPreferences.Editor editor = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE).edit();
        editor.putString("displayEmail", displayEmail);
        editor.commit();

        this.uniqueKey = uniqueKey;
        this.displayEmail = displayEmail;
    }

    public void setDisplayName(Context ctx,String displayName)
    {
        final SharedPreferences.Editor editor = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE).edit();
        editor.putString("displayName", displayName);
        editor.commit();
        this.displayName = displayName;
    }

    /**
     * Only the session key is cleared in storage; displayEmail, displayName, savedPassword and the
     * other keys remain. With a null ctx, only the in-memory fields are reset.
     */
    public void resetToMysteryPerson(Context ctx){
        urlProfileImg = "";
        urlNavHeaderBg = "";
        displayName="Please SignIn via Google+ or Facebook";
        displayEmail="";
        backendSessionKey="";
        signedInByGooglePlus = false;
        uniqueKey = null;

        if(ctx!=null) {
            final SharedPreferences.Editor editor = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE).edit();
            editor.putString("LOGGED_SESSION_KEY", "");
            editor.commit();
        }
    }

    public void toIntent(Intent bundle)
    {
        bundle.putExtra("displayName",displayName);
        bundle.putExtra("displayEmail",displayEmail);
        bundle.putExtra("urlProfileImg",urlProfileImg);

        // The location extras are present only when a location was set, so the receiver must
        // handle their absence.
        if(location!=null){
            bundle.putExtra("profile_location_lat",location.getLatitude());
            bundle.putExtra("profile_location_lon",location.getLongitude());
        }
    }

    /**
     * True only for a non-null, non-empty session key.
     */
    public boolean backedSessionValid() {
        return (backendSessionKey!=null && !backendSessionKey.isEmpty());
    }

    public String getSavedPassword(Context ctx){
        final SharedPreferences sharedPreferences = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
        return sharedPreferences.getString("savedPassword","");
    }

    public Boolean isAttemptToSilentAccountCreationMade(Context ctx){
        final SharedPreferences sharedPreferences = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
        // Defaults to false until setAttemptToSilentAccountCreationMade stores true; nothing in
        // this class sets it back.
        return sharedPreferences.getBoolean("accountSilentlyCreated1_81",false);
    }

    public void setAttemptToSilentAccountCreationMade(Context ctx){
        final SharedPreferences.Editor editor = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE).edit();
        editor.putBoolean("accountSilentlyCreated1_81", true);
        editor.commit();
    }

    public void setSavedPassword(Context ctx,String password){
        final SharedPreferences.Editor editor = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE).edit();
        editor.putString("savedPassword", password);
        editor.commit();
    }

    public String getSavedDisplayEmail(Context ctx)
    {
        final SharedPreferences sharedPreferences = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
        return sharedPreferences.getString("displayEmail","");
    }

    public void initSessionKeyFromStorage(Context ctx)
    {
        // A key already held in memory is never replaced by the stored one.
        if(backendSessionKey.isEmpty()){
            final SharedPreferences sharedPreferences = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
            backendSessionKey = sharedPreferences.getString("LOGGED_SESSION_KEY","");
        }
    }
}
