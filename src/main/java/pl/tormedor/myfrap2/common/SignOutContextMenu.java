package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.view.Menu;

import pl.tormedor.myfrap2.FacebookHelper;
import pl.tormedor.myfrap2.R;

/**
 * Offers the sign-out choices when the user is also signed in with Facebook or Google: item 0
 * signs out of the login/password account, 1 out of Facebook, 2 out of Google. With neither of
 * those sign-ins the menu has no items.
 */
public class SignOutContextMenu extends IconContextMenu {

    public interface SignOutContextItemSelectedListener extends IconContextMenu.IconContextItemSelectedListener {
    }

    public SignOutContextMenu(Activity parent, SignOutContextItemSelectedListener listener) {
        super(parent);
        setTitle(parent.getString(R.string.select_option));
        setOnIconContextItemSelectedListener(listener);

        boolean facebook = FacebookHelper.isFacebookLoggedIn();
        boolean google = MapsActivityHelper.myProfile != null && MapsActivityHelper.myProfile.signedInByGooglePlus;

        if (facebook || google) {
            getMenu().add(Menu.NONE, 0, 0, R.string.sign_out_login_password).setIcon(R.drawable.ic_account_circle_head_24dp);
            if (facebook) {
                getMenu().add(Menu.NONE, 1, 1, R.string.sign_out_facebook).setIcon(R.drawable.ic_account_circle_head_24dp);
            }
            if (google) {
                getMenu().add(Menu.NONE, 2, 2, R.string.sign_out_google).setIcon(R.drawable.ic_account_circle_head_24dp);
            }
        }
    }
}
