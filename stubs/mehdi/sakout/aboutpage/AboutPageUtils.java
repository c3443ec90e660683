package mehdi.sakout.aboutpage;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Working replacement for android-about-page 1.x's AboutPageUtils, written from this app's callers.
 */
public class AboutPageUtils {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
