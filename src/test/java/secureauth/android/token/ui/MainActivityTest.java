/*
 * Each test starts MainActivity, or a screen it opens, under Robolectric and drives it through
 * views, menu items and shadows of system services. secureDevice marks the keyguard secure before
 * every test, and the lock-notice test clears that again. Tests that are not about the agreement
 * set it in AppPrefs first, so no dialog comes between them and the list. waitFor advances the
 * main looper while account loading runs. The passcode test checks the list against Rfc6238, which
 * computes passcodes independently of the app's code.
 */
package secureauth.android.token.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import app.pin.PinConfig;
import app.prefs.AppPrefs;
import crypto.CryptorUtil;
import secureauth.android.token.Rfc6238;
import secureauth.android.token.cn.R;
import secureauth.android.token.provider.AccountStore;
import stubs.webview.ShadowEnrollWebView;

/**
 * The start: the first-run agreement, the account list with live passcodes, the screen-lock and
 * auto-start notices, the managed configuration, and the up arrow of the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void secureDevice() {
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    @Test
    public void firstStartShowsAgreementAndAgreeingShowsEmptyList() throws Exception {
        // With no agreement stored, the agreement dialog shows on start; agreeing hides it and
        // records the agreement. Once loading ends, the empty-list view becomes visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.agree_button).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(AppPrefs.create(context).isUserAgreed());
        waitFor(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void firstDisagreeWarnsAndSecondLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The first disagree only reveals the warning and keeps the activity. The second finishes
        // it without storing agreement.
        dialog.findViewById(R.id.disagree_button).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.warning_text).getVisibility());
        assertFalse(activity.isFinishing());

        dialog.findViewById(R.id.disagree_button).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(AppPrefs.create(context).isUserAgreed());
    }

    @Test
    public void savedAccountShowsRfc6238PasscodeAndTapCopiesIt() throws Exception {
        AppPrefs.create(context).setUserAgreed(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle account = new Bundle();
        // The sid is the current session id and the seed is stored encrypted with CryptorUtil.
        // Period 30 and length 6 match the Rfc6238 call below.
        account.putLong("sid", CryptorUtil.getSessionId(context));
        account.putString("name", "Work");
        account.putString("url", "qrcode");
        account.putInt("enrollment_type", 1);
        account.putString("otp_seed", CryptorUtil.encrypt(context, "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"));
        account.putInt("otp_period", 30);
        account.putInt("otp_len", 6);
        AccountStore.saveAccountWithSync(context, account);

        RecyclerView list = activity.findViewById(R.id.account_list);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        TextView value = row.findViewById(R.id.passcode_value);
        String expected = Rfc6238.passcode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 30, 6, System.currentTimeMillis());
        // The shown passcode may be grouped with spaces, which are removed before comparing.
        assertEquals(expected, value.getText().toString().replace(" ", ""));
        assertEquals("Work", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // A tap on the row puts the same unspaced passcode on the clipboard.
        row.performClick();

        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void withoutAScreenLockTheNoticeOpensLockSettingsUntilTheDeviceIsSecure() {
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        AppPrefs.create(context).setUserAgreed(true);
        // Registers a settings activity that answers ACTION_SET_NEW_PASSWORD in the default
        // category, so the notice's button can resolve an activity to start.
        ComponentName lockSettings = new ComponentName("com.android.settings", "com.android.settings.ChooseLock");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(lockSettings);
        IntentFilter filter = new IntentFilter(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(lockSettings, filter);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        main.get().findViewById(R.id.lock_settings).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(main.get()).getNextStartedActivity().getAction());
        // While the device has no lock, the account list is absent from the layout, not just
        // hidden.
        assertNull(main.get().findViewById(R.id.account_list));

        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // Once a lock is set, a pause and resume replaces the notice with the list.
        main.pause().resume();
        waitFor(() -> main.get().findViewById(R.id.account_list) != null);
    }

    @Test
    public void afterAgreementAnInstalledVendorAutoStartScreenIsNamedOnce() {
        // Marks that vendor's auto-start activity as installed. After agreeing, a dialog names it
        // "AutoStart" through power_saver_dialog_text.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.agree_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.power_saver_dialog_text, "AutoStart"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        Robolectric.buildActivity(MainActivity.class).setup();
        // A second start shows no new dialog, so the latest one is still the dismissed dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void managedConfigurationGivesTheHelpDeskAddressAndPrefillsTheUrlForm() {
        AppPrefs.create(context).setUserAgreed(true);
        Bundle restrictions = new Bundle();
        restrictions.putString("helpdesk_email", "help@example.com");
        restrictions.putString("enrollment_url", "https://localhost:1/realm");
        // Replaces the empty Bundle that TestAppApplication sets, as a device with managed
        // configuration would have.
        shadowOf(context.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings menu starts a screen with the configured address as help_desk_email. Choice
        // 2 then starts the URL form.
        assertEquals("help@example.com", shadowOf(main).getNextStartedActivity().getStringExtra("help_desk_email"));
        main.onChoiceSelected(2);
        Intent form = shadowOf(main).getNextStartedActivity();
        UrlEnrollActivity url = Robolectric.buildActivity(UrlEnrollActivity.class, form).setup().get();
        // The form submits the given address at once; nothing listens there, so the form shows again.
        ShadowEnrollWebView.idleUntilLoaded(10000);
        // After the failed load, the form's field holds the configured enrollment URL.
        assertEquals("https://localhost:1/realm", ((TextView) url.findViewById(R.id.server_url)).getText().toString());
    }

    @Test
    public void upArrowActsLikeBackOnTheScreensThatShowIt() {
        // Each of the three screens must finish on the up arrow; all get a help_desk_email extra,
        // whether they use it or not.
        for (Class<? extends Activity> screen : Arrays.asList(SettingActivity.class, HelpDeskActivity.class, QREnrollActivity.class)) {
            Intent intent = new Intent(context, screen).putExtra("help_desk_email", "help@example.com");
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
        Intent create = new Intent(context, PinActivity.class).putExtra("pin_activity_action", 1)
                .putExtra("pin_activity_new_pinconfig", new PinConfig(true, 3, 60, 4).toConfigString());
        // A PinActivity started with action 1 and a new PinConfig does not finish on the up arrow;
        // after the looper runs, it shows confirmDialog instead.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, create).setup().get();
        shadowOf(pin).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pin.getSupportFragmentManager().findFragmentByTag("confirmDialog"));
        assertFalse(pin.isFinishing());
    }

    /** Runs the main looper, its clock 100 ms a step, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            // The looper's clock moves 100 ms a step while the real sleep lets other threads
            // progress. An interrupt ends the wait as a test failure.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
