/*
 * Drives SplashActivity under Robolectric through each start-up path: an up-to-date version, an
 * older version whose update is either downloaded or declined, the skip control, and no network.
 * Every test except the skip one ends in assertMainOpensAfterThreeSeconds, which requires that
 * nothing has been started yet and that MainActivity starts once the main looper is advanced three
 * seconds. The older-version tests enter through startOlderVersion, which lowers the installed
 * versionName before the activity exists, so that an update dialog appears.
 */
package com.vallato.poordonade;

import static com.vallato.poordonade.AppTestSupport.waitFor;
import static com.vallato.poordonade.AppTestSupport.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.vallato.poordonade.ui.MainActivity;
import com.vallato.poordonade.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    private static void assertMainOpensAfterThreeSeconds(SplashActivity splash) {
        // peek leaves any queued intent in place; a non-null value here would mean MainActivity
        // was started before the three seconds passed.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // Runs the main-looper tasks due within the next three seconds, so a start scheduled any
        // later would fail the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts an installed version older than the server's latest: the update dialog shows. */
    private static SplashActivity startOlderVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Set before the activity is created so that it reads 0.9 as the installed version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The dialog only appears after the version check answers, so it is awaited rather than
        // expected straight after setup.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        return splash;
    }

    @Test
    public void latestVersionShowsToastAndOpensMain() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Checked before the toast is awaited, so the label is already set when setup returns.
        assertEquals("版本号：V1.0", ((TextView) splash.findViewById(R.id.tv_welcome_version)).getText().toString());
        waitForToast("当前版本为最新版本");
        assertMainOpensAfterThreeSeconds(splash);
    }

    @Test
    public void downloadOfAPackageNotSignedAlikeFails() throws Exception {
        SplashActivity splash = startOlderVersion();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("下载失败");
        File apk = new File(splash.getExternalFilesDir(null), "updatepd.apk");
        File served = new File(System.getProperty("poordonade.stubs"), "files/download/poordonade-1.0.apk");
        // A byte-for-byte match with the file the stub server serves shows that the transfer
        // itself completed, so the failure toast comes after the download.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(apk.toPath()));
        assertMainOpensAfterThreeSeconds(splash);
    }

    @Test
    public void cancelledUpdateGoesOn() throws Exception {
        SplashActivity splash = startOlderVersion();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertMainOpensAfterThreeSeconds(splash);
    }

    @Test
    public void skipOpensMainAtOnce() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        splash.findViewById(R.id.tv_tg).performClick();
        // idle runs only the tasks due now without moving the clock, so a start seen here cannot
        // be the three-second one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        splash.findViewById(R.id.tv_tg).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Null means neither the second click nor the pending three seconds started MainActivity
        // again.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkShowsToastAndGoesOn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marked inactive before the activity is created, so its start-up check sees no network.
        shadowOf(cm).setDefaultNetworkActive(false);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitForToast("当前没有网络，请设置网络连接！");
        assertMainOpensAfterThreeSeconds(splash);
    }
}
