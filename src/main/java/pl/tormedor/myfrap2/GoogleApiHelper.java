/*
 * Static helpers that build and drive a GoogleApiClient combining Google sign-in with the location
 * API, and that check Play services availability. Callers build the client, start sign-in with
 * signInGooglePlus, and then, in onActivityResult for RC_SIGN_IN, pass the returned Intent to
 * getSignInResult. The connect, disconnect and sign-in helpers do nothing when given a null
 * client.
 */
package pl.tormedor.myfrap2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.location.LocationServices;

public class GoogleApiHelper {
	
	/**
	 * Request code passed to the Play services error dialog, so its result can be told apart from
	 * RC_SIGN_IN.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final int RC_SIGN_IN = 9001;	
	
	/**
	 * Holds the class lock while building, so concurrent callers build one at a time; each call
	 * still returns a new client.
	 */
	public static synchronized GoogleApiClient buildGoogleApiClient(Context _context, FragmentActivity _activity, GoogleApiClient.OnConnectionFailedListener _connectionFailedListener, GoogleApiClient.ConnectionCallbacks _connectionCallbacks) {
		// Sign-in asks for a server auth code and an ID token for the same server client ID, plus
		// email, profile and the listed read scopes.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestScopes(
                	new Scope("https://www.googleapis.com/auth/plus.login"),
                	new Scope("https://www.googleapis.com/auth/plus.me"),
                	new Scope(Scopes.PROFILE),
                	new Scope("https://www.googleapis.com/auth/contacts.readonly"),
                	new Scope("https://www.googleapis.com/auth/user.emails.read"),
                	new Scope("https://www.googleapis.com/auth/userinfo.email")
                )
                .build();
		// enableAutoManage ties connecting and disconnecting to the given activity's lifecycle and
		// reports unresolved failures to the listener; the same listener is also added directly.
		GoogleApiClient googleApiClient = new GoogleApiClient.Builder(_context)
				.enableAutoManage(_activity, _connectionFailedListener)
        		.addOnConnectionFailedListener(_connectionFailedListener)
        		.addConnectionCallbacks(_connectionCallbacks)
                .addApi(LocationServices.API)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
		return googleApiClient;
	}
	
	public static void signInGooglePlus(GoogleApiClient googleApiClient, Activity activity) {	    	  
        // With a null client nothing is started, so no result will arrive.
        if (googleApiClient!=null) {
	        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
	        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
	}
	
	public static GoogleSignInResult getSignInResult(Intent data) {
		return Auth.GoogleSignInApi.getSignInResultFromIntent(data);
	}
	
	public static void disconnectApiClient(GoogleApiClient apiClient) {
		// Skipped when the client is null or not connected.
		if (apiClient!=null && apiClient.isConnected()) {
			apiClient.disconnect();
		}
	}
	
	public static void connectApiClient(GoogleApiClient apiClient) {
		if (apiClient!=null) {
			try { 
				// Any exception from connect is printed and swallowed, so callers get no failure
				// signal here; connection results come through the registered callbacks.
				apiClient.connect();
			} catch(Exception e){ e.printStackTrace(); }
		}
	}
	
	public static boolean checkPlayServices(Activity activity) {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
	    // Returns true only for SUCCESS; for a user-recoverable error a dialog is shown, but false
	    // is returned either way.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	        return false;
	    }
	    return true;
	}
	
}
