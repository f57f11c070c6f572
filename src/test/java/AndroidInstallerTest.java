/*
 * Checks AndroidInstaller.OpenAPKFile: without permission to install packages it opens the
 * unknown-sources settings for this package with request code 1; once permission is granted it
 * opens the APK through a FileProvider content URI as a package archive; for an empty path or a
 * path outside the app's files nothing starts.
 */
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidInstallerTest {

    @Test
    public void opensTheInstallerOnlyWhenAllowedAndOnlyForAProvidedPath (){
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
        String apk = new File(activity.getFilesDir(), "app.apk").getPath();
        AndroidInstaller installer = new AndroidInstaller();

        installer.OpenAPKFile(apk, activity);
        assertEquals(1, shadow.getNextStartedActivityForResult().requestCode);
        assertEquals("package:com.selretix.ChanPinShouCe#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES;end",
                shadow.getNextStartedActivity().toUri(0));
        assertNull(shadow.getNextStartedActivity());

        // Makes canRequestPackageInstalls report true, so the next call takes the install path.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        installer.OpenAPKFile(apk, activity);
        // ACTION_VIEW (toUri leaves it out), FLAG_ACTIVITY_NEW_TASK | FLAG_GRANT_READ_URI_PERMISSION
        assertEquals("content://com.selretix.ChanPinShouCe.fileprovider/files/app.apk#Intent;"
                + "type=application/vnd.android.package-archive;launchFlags=0x10000001;end", shadow.getNextStartedActivity().toUri(0));

        // An empty path and a path outside the files directory must both start nothing.
        installer.OpenAPKFile("", activity);
        installer.OpenAPKFile("/proc/outside.apk", activity);
        assertNull(shadow.getNextStartedActivity());
    }
}
