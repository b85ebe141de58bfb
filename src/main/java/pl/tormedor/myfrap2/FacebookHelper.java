/*
 * Static helpers around the Facebook SDK login manager and share dialog, where sign-out also ends
 * the Firebase Auth session.
 */
package pl.tormedor.myfrap2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;

public class FacebookHelper {	

	/**
	 * Counts as logged in only when a token exists, has not expired, and a current profile is
	 * loaded; any missing piece returns false.
	 */
	public static boolean isFacebookLoggedIn() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) return false;
		if (accessToken.isExpired()) return false;
		
		Profile profile = Profile.getCurrentProfile();
		if (profile == null) return false;
		return true;
	}
	
	public static void signInFacebook(Activity activity) {		
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email","public_profile","user_friends"));
	}
	 
	public static void signOutFacebook() {
		LoginManager.getInstance().logOut();
		// Firebase is signed out as well, so both sessions end together.
		FirebaseAuth.getInstance().signOut();
	}
	
	public static void shareLinkDialog(Activity activity, String url) {
		if (ShareDialog.canShow(ShareLinkContent.class)) {
		    ShareLinkContent content = new ShareLinkContent.Builder()
		            .setContentUrl(Uri.parse(url))
		            .build();

		    ShareDialog shareDialog = new ShareDialog(activity);
		    shareDialog.show(content);
		} else {
			// When the share dialog cannot be shown, the link is opened instead in whatever app
			// handles a view intent for it.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
	
}
