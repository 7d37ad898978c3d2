/*
 * Robolectric tests that enrol an account by URL, starting from MainActivity's connect button.
 * They go through the enrollment-choice dialog to the form that MainActivity asks to start.
 * Robolectric only records that start, so the form is built from the recorded intent, and its
 * result is handed back to MainActivity by hand. Each test gets its own CloudServer, which serves
 * the enrollment page and takes the posted device details. The tests then check the server's
 * record, the rows in the accounts content provider and the passcode in the list.
 */
package secureauth.android.token.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;

import app.prefs.AppPrefs;
import crypto.CryptorUtil;
import secureauth.android.token.Rfc6238;
import secureauth.android.token.cn.R;
import secureauth.android.token.provider.SecureAuthContract;
import stubs.cloud.CloudServer;
import stubs.webview.ShadowEnrollWebView;

/**
 * Enrollment by URL from the list's connect button: the form, the server's page in the WebView,
 * the account saved and its passcode listed; and the form's and the page's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlEnrollTest {
    /**
     * Application context shared by the setup, the content-provider queries and the expected error
     * strings.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private CloudServer server;
    private MainActivity main;
    private Intent formIntent;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        // Both are set before MainActivity is built, so its setup already sees a secure device and
        // an agreed user.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AppPrefs.create(app).setUserAgreed(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the server after every test so each test starts with an empty server on a fresh
        // port.
        server.close();
    }

    /** Connect, choice URL, then the URL form that MainActivity starts. */
    private UrlEnrollActivity openForm() {
        // Each click is followed by idle() so the posted dialog and the activity start have run
        // before they are looked up.
        main.findViewById(R.id.bt_connect_account).performClick();
        idle();
        DialogFragment choice = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("enrollmentChoice");
        choice.getDialog().findViewById(R.id.enroll_url).performClick();
        idle();
        // Kept in a field because receiveResult later needs the same intent to route the form's
        // result back to MainActivity.
        formIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(UrlEnrollActivity.class.getName(), formIntent.getComponent().getClassName());
        return Robolectric.buildActivity(UrlEnrollActivity.class, formIntent).setup().get();
    }

    private static void submit(UrlEnrollActivity form, String url) {
        ((TextView) form.findViewById(R.id.server_url)).setText(url);
        form.findViewById(R.id.enroll).performClick();
        idle();
        // Waits up to 10000 ms for the WebView to finish loading the page the click started.
        ShadowEnrollWebView.idleUntilLoaded(10000);
    }

    private static CharSequence formError(UrlEnrollActivity form) {
        return ((TextInputLayout) form.findViewById(R.id.server_url_input_layout)).getError();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including those posted by the steps
        // before.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int accountCount() {
        // A null projection and selection query every account row; the cursor is closed by
        // try-with-resources.
        try (Cursor cursor = app.getContentResolver().query(SecureAuthContract.Accounts.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void typedAddressEnrollsAnAccountWithTheServersPasscode() throws Exception {
        UrlEnrollActivity form = openForm();
        // No scheme and no path are typed; the saved URL is later expected to equal realmUrl, so
        // the form completes the address.
        submit(form, "localhost:" + server.port());

        ShadowActivity shadowForm = shadowOf(form);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowForm.getResultCode());
        shadowOf(main).receiveResult(formIntent, Activity.RESULT_OK, shadowForm.getResultIntent());

        RecyclerView list = null;
        long before = 0;
        // Polls for up to 10 s, idling then sleeping 20 ms, until the list has one row. before is
        // taken just ahead of each idle, so it holds the start of the idle that bound the row.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            before = System.currentTimeMillis();
            idle();
            list = main.findViewById(R.id.account_list);
            if (list != null && list.getChildCount() == 1) {
                break;
            }
        }
        // The device details were posted once, for the account the page issued.
        assertEquals(1, server.deviceDetails().size());
        CloudServer.UrlAccount issued = server.deviceDetails().get(0).account;
        try (Cursor cursor = app.getContentResolver().query(SecureAuthContract.Accounts.CONTENT_URI,
                new String[] {"otp_seed", "url", "enrollment_type"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // Saved encrypted.
            assertEquals(issued.secretKey, CryptorUtil.decrypt(app, cursor.getString(0)));
            assertEquals(server.realmUrl(), cursor.getString(1));
            assertEquals(2, cursor.getInt(2));
        }
        // Shown when the row was bound, during the last idle.
        String shown = ((TextView) list.getChildAt(0).findViewById(R.id.passcode_value)).getText().toString().replace(" ", "");
        long after = System.currentTimeMillis();
        String expected = Rfc6238.passcode(issued.secretKey, issued.timeInterval, issued.otpLength, before);
        // The row may be bound before a period boundary and checked after it. With a 60 s
        // interval, a before at 59.9 s and an after at 60.1 s fall in different periods, so either
        // code is accepted.
        assertTrue(shown, shown.equals(expected) || shown.equals(Rfc6238.passcode(issued.secretKey, issued.timeInterval, issued.otpLength, after)));
    }

    @Test
    public void shortOrUnreachableAddressesStayOnTheFormWithAnError() throws Exception {
        UrlEnrollActivity form = openForm();
        submit(form, "abc");
        assertEquals(app.getString(R.string.error_invalid_url), formError(form).toString());

        int closedPort;
        // Binding port 0 takes a free port and closing it at once leaves a port with no listener,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The .invalid top-level domain is reserved and never resolves.
        for (String url : new String[] {"localhost:" + closedPort, "nonexistent.invalid"}) {
            submit(form, url);
            // An extra idle so the error posted after the failed load is shown before the checks.
            idle();
            assertEquals(url, app.getString(R.string.error_not_found_url), formError(form).toString());
            assertTrue(form.findViewById(R.id.server_url).isShown());
            assertFalse(form.isFinishing());
        }
    }

    @Test
    public void anInvalidCookieEndsEnrollmentWithNoAccount() {
        // A secret that is not Base32, and an OTP length that is not a number.
        for (String[] cookie : new String[][] {{"SecretKey", "NOTBASE32!"}, {"OTPLength", "six"}}) {
            // Each cookie is broken on its own: the override is cleared at the end of the loop,
            // and each pass opens a new form.
            server.setCookieOverride(cookie[0], cookie[1]);
            UrlEnrollActivity form = openForm();
            submit(form, server.realmUrl());

            assertTrue(form.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
            assertNull(shadowOf(form).getResultIntent());
            shadowOf(main).receiveResult(formIntent, Activity.RESULT_CANCELED, null);
            idle();
            // Nothing reached the server's device-details post and no account row was written.
            assertEquals(0, server.deviceDetails().size());
            assertEquals(0, accountCount());
            server.setCookieOverride(cookie[0], null);
        }
    }
}
