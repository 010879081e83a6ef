/*
 * Robolectric tests drive MainActivity through its torch, white-screen, contact-form and news
 * features, then check views, window attributes, the static camera and shared preferences. start
 * sets the flash feature and network state before building the activity. Network cases first call
 * startServer so HTTPS traffic goes through the local FrmUsers proxy. The activity's AsyncTask
 * work waits on a paused executor until finishBackgroundWork runs it and drains the main looper.
 * tearDown closes the proxy and clears MainActivity.cam, because that static field outlives each
 * activity.
 */
package com.valtenia.flashme;

import static android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
import static android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import asmx.FrmUsers;
import java.net.ServerSocket;
import java.nio.file.Paths;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected English news text and link; they must equal the newesen and neweslink fields
     * FrmUsers.answer reads from the news file for the app's apptype.
     */
    private static final String NEWS_EN = "Flashlight news: new tips for a brighter light";
    private static final String NEWS_LINK = "http://www.vendor.example/news";

    /**
     * One Application is shared by the shadows configured here and every activity the tests build,
     * so a system feature or device id set on it is what the activity sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tasks sent here wait until runAll, so a test decides when network work happens and can check
     * with hasQueuedTasks that none was started.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Proxy socket returned by FrmUsers.start; it stays null in tests that never call startServer.
     * Closing it also stops the HTTPS service behind it.
     */
    private ServerSocket server;

    @Before
    public void setUp() {
        // Sends AsyncTask execution to the paused executor, so background work queues instead of
        // running at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // This id reaches the server as deviceid, which is why a sent message is expected to be
        // recorded as device-1, a line break and the text.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("device-1");
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.close();
        }
        // cam is static, so a camera left by one test would otherwise reach the next test's null
        // checks.
        MainActivity.cam = null;
    }

    /**
     * flash toggles FEATURE_CAMERA_FLASH for the activity to find; online=false removes the active
     * network, and it stays removed for later starts in the same test. setup() runs the activity
     * through create, start and resume, so its views exist on return.
     */
    private ActivityController<MainActivity> start(boolean flash, boolean online) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (!online) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the FrmUsers.asmx stand-in, points the app at it with the proxy setting and trusts its certificate. */
    private void startServer() throws Exception {
        // Port 0 lets the system pick a free port for the proxy, which is read back with
        // getLocalPort below.
        server = FrmUsers.start(0, Paths.get("stubs/server/news.txt"));
        // JDK HTTPS connections opened after this send a CONNECT to the proxy, and FrmUsers
        // tunnels every CONNECT to its local service whatever host was asked for.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        // Must follow FrmUsers.start, because FrmUsers.keys is only loaded there; the factory
        // trusts that keystore's freshly made certificate, so the TLS handshake through the tunnel
        // succeeds.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(FrmUsers.keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // Only HTTPS connections created after this call pick up the new factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    private void finishBackgroundWork() {
        // Runs the queued background work first, then idles the main looper so the results it
        // posted, such as alerts or news text, are delivered before any assertion.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog sendMessage(MainActivity activity, String contact, String message) {
        // The dialog is looked up after the click; across repeated calls getLatestDialog picks the
        // newest one.
        activity.findViewById(R.id.txtcontactus).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtcontactinfo)).setText(contact);
        ((EditText) dialog.findViewById(R.id.txtyourmessage)).setText(message);
        // Validation happens on this click; the dialog is returned so callers can read the field
        // errors.
        dialog.findViewById(R.id.btnsendmessage).performClick();
        return dialog;
    }

    private static String alertMessage() {
        // Only the newest alert is read, so a test must check each answer before sending again.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Tests expect a shown torch button to be 279 by 271 and a hidden one 0 by 0, so size stands
     * for visibility.
     */
    private static void assertSize(int width, int height, View view) {
        assertEquals(width, view.getLayoutParams().width);
        assertEquals(height, view.getLayoutParams().height);
    }

    private static void assertBackground(int drawable, View view) {
        // Two getDrawable calls give different objects that share a ConstantState for the same
        // resource, so comparing states tells which resource is the background.
        assertSame(view.getResources().getDrawable(drawable).getConstantState(), view.getBackground().getConstantState());
    }

    private static float brightness(MainActivity activity) {
        // BRIGHTNESS_OVERRIDE_NONE is -1 and BRIGHTNESS_OVERRIDE_FULL is 1.0; the assertions
        // compare them with a delta of 0.
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void startShowsTheOffButtonAndRecordsTheInstall() {
        MainActivity activity = start(false, true).get();
        assertBackground(R.drawable.bg, activity.findViewById(R.id.lmain));
        assertSize(279, 271, activity.findViewById(R.id.btnof));
        assertSize(0, 0, activity.findViewById(R.id.btnon));
        assertBackground(R.drawable.white, activity.findViewById(R.id.btnwhite));
        assertNotNull(activity.findViewById(R.id.txtcontactus));
        assertNotNull(activity.findViewById(R.id.txtnews));
        assertTrue(app.getSharedPreferences("flashme", 0).getBoolean("isAppInstalled", false));

        // A second start without a device id must still build the activity and its news view.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
        assertNotNull(start(false, true).get().findViewById(R.id.txtnews));
    }

    @Test
    public void torchOnWithAFlashPutsTheCameraInTorchMode() {
        MainActivity activity = start(true, true).get();
        activity.findViewById(R.id.btnof).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, MainActivity.cam.getParameters().getFlashMode());
        assertTrue(shadowOf(MainActivity.cam).isPreviewing());
        assertSize(279, 271, activity.findViewById(R.id.btnon));
        assertSize(0, 0, activity.findViewById(R.id.btnof));
    }

    @Test
    public void torchOnWithoutAFlashLightsTheScreen() {
        MainActivity activity = start(false, true).get();
        activity.findViewById(R.id.btnof).performClick();
        // Without the flash feature no camera is opened; the screen instead gets full brightness
        // and stays on, and the white button switches to its nowhite look.
        assertNull(MainActivity.cam);
        assertEquals(BRIGHTNESS_OVERRIDE_FULL, brightness(activity), 0);
        assertTrue((activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);
        assertBackground(R.drawable.nowhite, activity.findViewById(R.id.btnwhite));
    }

    @Test
    public void torchOffReleasesTheCamera() {
        MainActivity activity = start(true, true).get();
        activity.findViewById(R.id.btnof).performClick();
        // The camera is kept here because turning the torch off sets the static field to null.
        Camera camera = MainActivity.cam;
        activity.findViewById(R.id.btnon).performClick();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(MainActivity.cam);
        assertSize(279, 271, activity.findViewById(R.id.btnof));
        assertSize(0, 0, activity.findViewById(R.id.btnon));
    }

    @Test
    public void whiteScreenTurnsOnAndBackToTheCurrentTorchButton() {
        MainActivity activity = start(true, true).get();
        View lmain = activity.findViewById(R.id.lmain), btnwhite = activity.findViewById(R.id.btnwhite);
        btnwhite.performClick();
        assertBackground(R.drawable.bgwhite, lmain);
        assertBackground(R.drawable.nowhite, btnwhite);
        assertEquals(BRIGHTNESS_OVERRIDE_FULL, brightness(activity), 0);
        // White mode hides both torch buttons; turning it off shows the one that matches the torch
        // state, checked with the torch off here and with it on from the next block.
        assertSize(0, 0, activity.findViewById(R.id.btnof));
        assertSize(0, 0, activity.findViewById(R.id.btnon));
        btnwhite.performClick();
        assertBackground(R.drawable.bg, lmain);
        assertBackground(R.drawable.white, btnwhite);
        assertEquals(BRIGHTNESS_OVERRIDE_NONE, brightness(activity), 0);
        assertSize(279, 271, activity.findViewById(R.id.btnof));

        activity.findViewById(R.id.btnof).performClick();
        btnwhite.performClick();
        btnwhite.performClick();
        assertSize(279, 271, activity.findViewById(R.id.btnon));
        assertSize(0, 0, activity.findViewById(R.id.btnof));
    }

    @Test
    public void leavingReleasesTheCameraAndTheBrightness() {
        ActivityController<MainActivity> controller = start(true, true);
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btnof).performClick();
        activity.findViewById(R.id.btnwhite).performClick();
        Camera camera = MainActivity.cam;
        // The activity is destroyed with the torch and the white screen both on, so camera release
        // and brightness reset are checked together.
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(MainActivity.cam);
        assertEquals(BRIGHTNESS_OVERRIDE_NONE, brightness(activity), 0);
    }

    @Test
    public void contactFormRejectsShortContactInfoAndMessageAndSendsNothing() {
        MainActivity activity = start(false, false).get();
        // Seven digits trip the contact error; with eight digits the test expects the error on the
        // nine-character message instead.
        Dialog dialog = sendMessage(activity, "1234567", "A message long enough");
        assertEquals(activity.getString(R.string.app_typephone),
                ((EditText) dialog.findViewById(R.id.txtcontactinfo)).getError().toString());
        dialog = sendMessage(activity, "12345678", "Too short");
        assertEquals(activity.getString(R.string.app_typemessage),
                ((EditText) dialog.findViewById(R.id.txtyourmessage)).getError().toString());
        // Neither rejected form queued a background task, so nothing was sent.
        assertFalse(background.hasQueuedTasks());
    }

    @Test
    public void contactFormSendsTheMessageAndShowsTheAnswer() throws Exception {
        startServer();
        // The activity starts with no active network, yet the message is still expected to reach
        // the server.
        MainActivity activity = start(false, false).get();
        sendMessage(activity, "0123456789", "Please call me back");
        finishBackgroundWork();
        // The server stores deviceid, a line break and message, so this shows the activity sends
        // the telephony device id and prefixes the text with FlashMe: and a space.
        assertTrue(FrmUsers.messages.contains("device-1\nFlashMe: Please call me back"));
        assertEquals(FrmUsers.THANKS, alertMessage());
        // nowdate is taken from the server's JSON answer.
        assertNotNull(app.getSharedPreferences("flashme", 0).getString("nowdate", null));
    }

    @Test
    @Config(qualifiers = "ar")
    public void contactFormInArabicTellsANewMessageFromARepeatedOne() throws Exception {
        startServer();
        MainActivity activity = start(false, false).get();
        // No other test sends this text, so the first send finds no earlier entry in the static
        // FrmUsers.messages set and gets THANKS, while the repeat gets ALREADY; the two Arabic
        // alerts are told apart by their opening word.
        sendMessage(activity, "0123456789", "A message sent twice");
        finishBackgroundWork();
        assertTrue(alertMessage().startsWith("شكرا"));
        sendMessage(activity, "0123456789", "A message sent twice");
        finishBackgroundWork();
        assertTrue(alertMessage().startsWith("رسالتك"));

        // Closing the proxy stops the service too, so the third send fails and shows the
        // connection error.
        server.close();
        sendMessage(activity, "0123456789", "A message sent twice");
        finishBackgroundWork();
        assertEquals(activity.getString(R.string.app_connectionerror), alertMessage());
    }

    @Test
    public void contactFormWithoutAnAnswerShowsAConnectionError() throws Exception {
        startServer();
        // The server is shut before the activity starts, so the send's connection fails.
        server.close();
        MainActivity activity = start(false, false).get();
        sendMessage(activity, "0123456789", "Please call me back");
        finishBackgroundWork();
        assertEquals(activity.getString(R.string.app_connectionerror), alertMessage());
    }

    @Test
    public void newsIsShownAsALinkAndKeptForStartsWithoutAnAnswer() throws Exception {
        startServer();
        TextView news = start(false, true).get().findViewById(R.id.txtnews);
        // The news request made at start only runs here.
        finishBackgroundWork();
        assertEquals(NEWS_EN, news.getText().toString().trim());
        // The news text carries a URLSpan that points at the link.
        assertEquals(NEWS_LINK, ((Spanned) news.getText()).getSpans(0, news.length(), URLSpan.class)[0].getURL());
        SharedPreferences preferences = app.getSharedPreferences("flashme", 0);
        assertEquals(NEWS_EN, preferences.getString("newesen", null));
        assertEquals(NEWS_LINK, preferences.getString("neweslink", null));
        assertNotNull(preferences.getString("newesar", null));

        // With the server gone, the fetch at this start fails and the view still shows the saved
        // news.
        server.close();
        news = start(false, true).get().findViewById(R.id.txtnews);
        finishBackgroundWork();
        assertEquals(NEWS_EN, news.getText().toString().trim());

        // Offline, the saved news appears without any background work being run.
        news = start(false, false).get().findViewById(R.id.txtnews);
        assertEquals(NEWS_EN, news.getText().toString().trim());
    }
}
