/*
 * Runs TVForAndroidActivity under Robolectric against a local HTTP feed served from a folder. The
 * tests check whether the ad dialog appears, what list of shown apps is saved in
 * SharedPreferences, and whether the portal opens. launch starts the feed, or none to simulate an
 * outage, builds the activity and polls the main looper until a dialog or a started activity
 * appears. Tests seed the prefs and register installed packages before launch so that the app
 * selection sees them. The feed is stopped after every test.
 */
package com.norletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import adfeed.AdFeed;

@RunWith(RobolectricTestRunner.class)
public class TVForAndroidActivityTest {
    /**
     * The page the activity is expected to open when no ad is shown or after the ad closes.
     */
    static final String PORTAL = "http://www.tv-portal.example/";
    HttpServer feed;
    TVForAndroidActivity activity;

    @After
    public void stopFeed() {
        // feed stays null after launch(null). stop(0) frees port 80 for the next test.
        if (feed != null) feed.stop(0);
    }

    void launch(String folder) throws Exception {
        // With a null folder no server runs, so the activity's feed request fails.
        if (folder != null) feed = AdFeed.start(new File(folder));
        activity = Robolectric.buildActivity(TVForAndroidActivity.class).setup().get();
        // Either outcome ends the wait: an ad dialog, or a directly started activity such as the
        // portal.
        waitFor(() -> dialog() != null || shadowOf(activity).peekNextStartedActivity() != null);
    }

    void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 100 rounds of a 50 ms sleep plus 100 ms of main-looper time, so work posted from
        // background threads gets delivered. The loop exits early once done returns true.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    AlertDialog dialog() {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AdsDialog");
        // Returns null when no fragment is added under the "AdsDialog" tag.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ADS_APPS", 0);
    }

    String stored() {
        return prefs().getString("jsonData", null);
    }

    void store(String json) {
        // commit writes synchronously, so the value is in place before launch reads it.
        prefs().edit().putString("jsonData", json).commit();
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Makes the shadow package manager report the package as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    void click(int button) {
        dialog().getButton(button).performClick();
        // Runs the work the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    void assertPortalOnceAndFinished() throws Exception {
        // A condition that never holds uses the full polling budget, so a late dialog or a second
        // portal start would still be caught.
        waitFor(() -> false);
        assertNull(dialog());
        assertEquals(PORTAL, shadowOf(activity).getNextStartedActivity().getDataString());
        // A second pending start would mean the portal was opened twice.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchShowsFirstOfferedAppAndStoresIt() throws Exception {
        launch("stubs/ad-feed");
        assertNotNull(dialog());
        assertEquals("[{\"appid\":\"org.example.chess\"}]", stored());
    }

    @Test
    public void installOpensStoreThenPortalOnReturn() throws Exception {
        launch("stubs/ad-feed");
        click(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=org.example.chess", store.getDataString());
        // Returning from the store is what triggers the portal.
        shadowOf(activity).receiveResult(store, Activity.RESULT_OK, null);
        assertEquals(PORTAL, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dismissOpensPortal() throws Exception {
        launch("stubs/ad-feed");
        click(AlertDialog.BUTTON_NEGATIVE);
        assertPortalOnceAndFinished();
    }

    @Test
    public void backOnAdOpensPortalOnce() throws Exception {
        launch("stubs/ad-feed");
        // cancel takes the same path as a back press, through onCancel.
        dialog().cancel();
        assertPortalOnceAndFinished();
    }

    @Test
    public void installedAppIsSkipped() throws Exception {
        install("org.example.chess");
        launch("stubs/ad-feed");
        assertNotNull(dialog());
        // chess is installed, so the next offered app is chosen and stored instead.
        assertEquals("[{\"appid\":\"org.example.radio\"}]", stored());
    }

    @Test
    public void shownAppIsSkippedAndAppsNoLongerOfferedAreDropped() throws Exception {
        store("[{\"appid\":\"org.example.chess\"},{\"appid\":\"org.example.gone\"}]");
        launch("stubs/ad-feed");
        assertNotNull(dialog());
        // chess stays as already shown, gone is dropped because the feed no longer offers it, and
        // radio is added as the new pick.
        assertEquals("[{\"appid\":\"org.example.chess\"},{\"appid\":\"org.example.radio\"}]", stored());
    }

    @Test
    public void nothingLeftToOfferOpensPortalOnce() throws Exception {
        store("[{\"appid\":\"org.example.chess\"}]");
        install("org.example.radio");
        install("org.example.recipes");
        launch("stubs/ad-feed");
        // With chess already shown and radio and recipes installed, no app is offered, so the
        // activity falls back to the portal.
        assertPortalOnceAndFinished();
    }

    @Test
    public void feedDownOpensPortalOnce() throws Exception {
        launch(null);
        assertPortalOnceAndFinished();
    }

    @Test
    public void missingImageOpensPortal() throws Exception {
        // Builds a feed at newad/adtvmo.php offering one app whose image URL has no file behind
        // it, so loading the image fails.
        File folder = Files.createTempDirectory("ad-feed").toFile();
        new File(folder, "newad").mkdir();
        Files.write(new File(folder, "newad/adtvmo.php").toPath(),
                "[{\"appid\":\"org.example.chess\",\"imgurl\":\"http://www.ad-feed.example/none.png\"}]".getBytes());
        launch(folder.getPath());
        assertPortalOnceAndFinished();
    }
}
