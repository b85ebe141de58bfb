package pl.tormedor.myfrap2.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import pl.tormedor.myfrap2.BuildConfig;

/**
 * The app's version name as the package manager reports it, e.g. "1.145".
 */
public class VersionInformation {

    /**
     * Falls back to BuildConfig.VERSION_NAME when the package manager has no version name.
     */
    public static String GetAppVersion(Context context) {
        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (version == null || version.isEmpty()) {
            version = BuildConfig.VERSION_NAME;
        }
        return version;
    }
}
