/*
 * Drives PushMessagingService end to end against a CloudServer stub. Each test builds a payload on
 * the stub, hands it to onMessageReceived as FCM would, and then follows the resulting
 * notification or started activity into PushAcceptActivity. It ends by checking the answer the
 * stub recorded for that push id. setUp resets the shared LoadCounter, opens a new stub and
 * registers TOKEN with the service, so pushes must be created for that same token. waitFor lets
 * both other threads and posted main-looper work run until a screen finishes or a view appears.
 * Plain pushes with no "content" are followed into MainActivity's info dialog, and malformed
 * payloads must leave nothing behind.
 */
package secureauth.android.token.notification;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.prefs.AppPrefs;
import app.support.LoadCounter;
import crypto.CryptorUtil;
import secureauth.android.token.cn.R;
import secureauth.android.token.provider.AccountStore;
import secureauth.android.token.ui.MainActivity;
import secureauth.android.token.ui.PushAcceptActivity;
import stubs.cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
    /**
     * The push token the service is given in setUp; every createPush call here passes the same
     * value, except in the Turkish test, which registers its own.
     */
    private static final String TOKEN = "push-token-1";
    private final Application app = ApplicationProvider.getApplicationContext();
    private CloudServer cloud;
    private PushMessagingService service;

    @Before
    public void setUp() throws Exception {
        while (LoadCounter.isBusy()) LoadCounter.decrement();
        // A new stub for each test; tearDown closes it.
        cloud = new CloudServer();
        service = Robolectric.buildService(PushMessagingService.class).create().get();
        // Registered before any push arrives, so the service holds the token the stub's pushes
        // carry.
        service.onNewToken(TOKEN);
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /** Delivers the payload as FCM does and returns the push id. */
    private String receive(String payload) throws Exception {
        Bundle data = new Bundle();
        data.putString("message", payload);
        service.onMessageReceived(new RemoteMessage(data));
        // optJSONObject yields null instead of throwing, so a plain payload such as
        // {"description":...} returns a null id.
        JSONObject content = new JSONObject(payload).optJSONObject("content");
        return content == null ? null : content.getString("id");
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private Notification pushNotification() {
        // The push notification is posted under tag "/p2anotify" with id 0; this returns null when
        // none is showing, which the foreground and launcher tests assert.
        return shadowOf(notifications()).getNotification("/p2anotify", 0);
    }

    private PushAcceptActivity open(PendingIntent pendingIntent) throws Exception {
        // Sends a notification action or content intent; the activity it starts is then read back
        // from the application shadow.
        pendingIntent.send();
        return open(shadowOf(app).getNextStartedActivity());
    }

    private PushAcceptActivity open(Intent intent) {
        // Fails early if the started intent does not target the accept screen, before the activity
        // is built from it.
        assertEquals(PushAcceptActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PushAcceptActivity.class, intent).setup().get();
    }

    private static String text(PushAcceptActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each sleeping 50 ms of real time so other threads progress, then
        // advancing the main looper 500 ms. That is about 10 s real and 100 s of looper time. The
        // final assertion turns a timeout into a test failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void panApprovedFromNotificationAction() throws Exception {
        // A PAN push with its details: the notification offers Approve then Deny, and the test
        // opens it through Approve.
        String id = receive(cloud.createPush("PAN", TOKEN, true));
        Notification notification = pushNotification();
        assertEquals("Approve", notification.actions[0].title.toString());
        assertEquals("Deny", notification.actions[1].title.toString());
        PushAcceptActivity activity = open(notification.actions[0].actionIntent);
        // The accept screen shows the stub's provider, realm, user and IP address.
        assertEquals("CloudStub", text(activity, R.id.provider));
        assertEquals("examplerealm998", text(activity, R.id.realm_title));
        assertEquals("user", text(activity, R.id.userid));
        assertEquals("127.0.0.1", text(activity, R.id.ip));
        // The approve icon keeps its place when the button's width changes and comes back.
        Button accept = activity.findViewById(R.id.btn_accept);
        // Copies the left drawable's bounds, widens the button by 20 px and narrows it by 20 px
        // again, then expects the very same bounds.
        Rect placed = accept.getCompoundDrawables()[0].copyBounds();
        accept.layout(accept.getLeft(), accept.getTop(), accept.getRight() + 20, accept.getBottom());
        accept.layout(accept.getLeft(), accept.getTop(), accept.getRight() - 20, accept.getBottom());
        assertEquals(placed, accept.getCompoundDrawables()[0].copyBounds());
        // Opening through the Approve action sends the approval with no further tap; the screen
        // finishes once the stub records "accepted".
        waitFor(activity::isFinishing);
        assertEquals("accepted", cloud.pushRequest(id).answer().outcome);
    }

    @Test
    public void spanInForegroundOpensScreenAndSendsPickedSymbol() throws Exception {
        // A secure device and prior agreement let MainActivity reach its list instead of the lock
        // notice or the agreement dialog.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AppPrefs.create(app).setUserAgreed(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        String id = receive(cloud.createPush("SPAN", TOKEN, true));
        // The push arrived while MainActivity was resumed, so no notification is posted and the
        // accept screen is started directly.
        main.pause();
        assertNull(pushNotification());
        PushAcceptActivity activity = open(shadowOf(app).getNextStartedActivity());
        // Each of the four symbol buttons is compared with the symbol the stub holds for this
        // request, and only the matching one is clicked.
        for (int button : new int[] {R.id.btn_symbol_1, R.id.btn_symbol_2, R.id.btn_symbol_3, R.id.btn_symbol_4}) {
            if (text(activity, button).equals(cloud.pushRequest(id).symbol)) {
                activity.findViewById(button).performClick();
            }
        }
        waitFor(activity::isFinishing);
        assertEquals("accepted", cloud.pushRequest(id).answer().outcome);
    }

    @Test
    public void bpanApprovedWithBiometricPrompt() throws Exception {
        String id = receive(cloud.createPush("BPAN", TOKEN, true));
        PushAcceptActivity activity = open(pushNotification().actions[0].actionIntent);
        // For BPAN the accept button asks for biometrics, and a prompt appears without any tap.
        assertEquals("Use biometrics", text(activity, R.id.btn_accept));
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Nothing is answered while the prompt is still open; only a successful authentication
        // leads to "accepted".
        assertNull(cloud.pushRequest(id).answer());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(activity::isFinishing);
        assertEquals("accepted", cloud.pushRequest(id).answer().outcome);
    }

    @Test
    public void pushWithoutInfoIsFetchedAndFailedRepliesShowErrors() throws Exception {
        // Created with false as its last argument, yet the screen opened from the content intent
        // still shows the stub's provider.
        String id = receive(cloud.createPush("PAN", TOKEN, false));
        PushAcceptActivity activity = open(pushNotification().contentIntent);
        assertEquals("CloudStub", text(activity, R.id.provider));
        // Expiring the push on the stub makes the deny reply fail. A snackbar shows the expiry
        // text, the screen still finishes, and the stub keeps no answer.
        cloud.expirePush(id);
        activity.findViewById(R.id.btn_deny).performClick();
        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals("This login request has expired.", text(activity, R.id.snackbar_text));
        waitFor(activity::isFinishing);
        assertNull(cloud.pushRequest(id).answer());
        // A failure whose answer has no body is an error too, and the screen coming back does not
        // send the notification's reply again.
        String failing = receive(cloud.createPush("PAN", TOKEN, true));
        // Sending the Approve action starts a second screen whose reply fails; it shows the
        // generic network error.
        cloud.failPush(failing, true);
        pushNotification().actions[0].actionIntent.send();
        ActivityController<PushAcceptActivity> second =
                Robolectric.buildActivity(PushAcceptActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        waitFor(() -> second.get().findViewById(R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.error_generic_network_msg), text(second.get(), R.id.snackbar_text));
        // The stub stops failing before the pause and resume. Since the stub still has no answer
        // after the screen finishes, resuming did not repeat the reply.
        cloud.failPush(failing, false);
        second.pause().resume();
        waitFor(second.get()::isFinishing);
        assertNull(cloud.pushRequest(failing).answer());
    }

    @Test
    public void replyIsSignedAlikeInATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is Turkish only inside the try; finally restores it even when an
        // assertion fails, so later tests are unaffected.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            // FCM tokens mix cases; "I" lowercases to a dotless i in Turkish.
            service.onNewToken("push-token-I");
            String id = receive(cloud.createPush("PAN", "push-token-I", true));
            PushAcceptActivity activity = open(pushNotification().actions[0].actionIntent);
            waitFor(activity::isFinishing);
            assertEquals("accepted", cloud.pushRequest(id).answer().outcome);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void pushWithoutContentShowsMessageUntilDismissed() throws Exception {
        // A payload with no "content" posts a plain notification with id 1 that carries the
        // description. It is also stored in AppPrefs as the notification passcode message.
        receive("{\"description\":\"Your passcode is ready\"}");
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("Your passcode is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(AppPrefs.create(app).isNotificationPasscode());
        assertEquals("Your passcode is ready", AppPrefs.create(app).getNotificationMessage());
        // Dismissing fires the delete intent; once the looper has run, the flag in AppPrefs is
        // cleared.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPrefs.create(app).isNotificationPasscode());
    }

    /** The message of the app's dialog, which is then closed, or null when none shows. */
    private static String shownMessage(MainActivity activity) {
        // Runs posted work first so the dialog fragment has been added before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("infoDialog");
        if (dialog == null) return null;
        // Kept out of screenshots.
        assertTrue((dialog.getDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Dismissed here so that a later call finds only a dialog shown after this one.
        dialog.dismiss();
        return dialog.getArguments().getString("message");
    }

    @Test
    public void plainMessageShowsOnceInTheAppOnlyWhereTheListCannotShowThePasscode() throws Exception {
        AppPrefs.create(app).setUserAgreed(true);
        // No screen lock, app closed: the notification opens the app, which shows the message once.
        receive("{\"description\":\"Your passcode is 123 456\"}");
        // Tapping the notification starts MainActivity, which is built from that very intent.
        shadowOf(notifications()).getNotification(1).contentIntent.send();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("Your passcode is 123 456", shownMessage(main.get()));
        // A pause and resume must not show the same message again.
        main.pause().resume();
        assertNull(shownMessage(main.get()));
        // App open: it starts again at once and shows the message.
        receive("{\"description\":\"Your passcode is 234 567\"}");
        main.pause().stop().destroy();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertEquals("Your passcode is 234 567", shownMessage(main.get()));
        main.pause().stop().destroy();
        // App closed, opened from the launcher: the message shows and its notification goes.
        receive("{\"description\":\"Your passcode is 345 678\"}");
        // A launcher start with no extras still shows the pending message. It removes every
        // notification and starts no other screen.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Your passcode is 345 678", shownMessage(main.get()));
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        main.pause().stop().destroy();
        // A screen lock and an account of this session: the list shows the passcode, nothing else does.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        Bundle account = new Bundle();
        account.putLong("sid", CryptorUtil.getSessionId(app));
        AccountStore.saveAccount(app, 0, account);
        receive("{\"description\":\"Your passcode is 456 789\"}");
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(AppPrefs.create(app).isNotificationPasscode());
    }

    @Test
    public void loginRequestWhoseNotificationIsShownOpensFromTheLauncher() throws Exception {
        AppPrefs.create(app).setUserAgreed(true);
        // The login request's notification is up when MainActivity starts from the launcher.
        // MainActivity starts the accept screen for it and the notification goes away.
        receive(cloud.createPush("PAN", TOKEN, true));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("CloudStub", text(open(shadowOf(app).getNextStartedActivity()), R.id.provider));
        assertNull(pushNotification());
    }

    @Test
    public void malformedPushesAreDropped() throws Exception {
        // Three payloads must be dropped: an unknown pushType, a SPAN whose symbol at index 3 is
        // removed, and an empty data bundle. None may post a notification or start a screen.
        JSONObject unsupported = new JSONObject(cloud.createPush("PAN", TOKEN, true));
        unsupported.getJSONObject("content").put("pushType", "XAN");
        receive(unsupported.toString());
        JSONObject threeSymbols = new JSONObject(cloud.createPush("SPAN", TOKEN, true));
        JSONArray symbols = threeSymbols.getJSONObject("content").getJSONArray("pushSymbols");
        symbols.remove(3);
        receive(threeSymbols.toString());
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
