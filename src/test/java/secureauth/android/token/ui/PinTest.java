/*
 * Robolectric tests of PIN protection across MainActivity, PinActivity, SettingActivity, the PIN
 * dialog on a list row, and SessionSettings. A PIN account reaches MainActivity in one of two
 * ways: through onResult, as a URL enrollment hands it back with a plain seed, or saved directly
 * by seed with its seed and config encrypted and tagged with the current session id. setPin writes
 * a PIN and its config straight into SessionSettings. PinActivity takes its mode from the
 * "pin_activity_action" extra: the tests see 1 for creating a first PIN, 2 for validating, 3 for
 * changing from settings and 4 after a delete. Failed attempts live in SessionSettings, so they
 * carry over from one PinActivity instance to the next.
 */
package secureauth.android.token.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.pin.PinConfig;
import app.prefs.AppPrefs;
import app.prefs.ResourceIds;
import app.support.SessionSettings;
import crypto.CryptorUtil;
import secureauth.android.token.cn.R;
import secureauth.android.token.provider.AccountStore;
import secureauth.android.token.provider.SecureAuthContract;
import task.TaskResult;

/** PIN protection: create, show with PIN, too many attempts, change and delete. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * The plain seed: enrollPinAccount passes it as is, seed encrypts it, and assertions compare
     * decrypted stored values against it.
     */
    private static final String SEED = "GEZDGNBVGY3TQOJQ";
    private final Context ctx = ApplicationProvider.getApplicationContext();
    private MainActivity main;

    @Before
    public void setUp() {
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AppPrefs.create(ctx).setUserAgreed(true);
        // A fresh MainActivity is set up in each test before any account or PIN exists.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Hands MainActivity a PIN account as a URL enrollment returns it. */
    private void enrollPinAccount() {
        Bundle account = new Bundle();
        account.putString("name", "Pin");
        account.putString("url", "https://localhost/realm");
        account.putInt("enrollment_type", 2);
        account.putString("otp_seed", SEED);
        account.putInt("otp_period", 30);
        account.putInt("otp_len", 6);
        // The second and third constructor arguments are read back below as the maximum attempts
        // (3) and the lockout time (60).
        account.putString("pin_config", new PinConfig(true, 3, 60, 4).toConfigString());
        account.putBoolean("pin_enable", true);
        TaskResult result = new TaskResult();
        result.setBundle(account);
        // Calls onResult directly, as if an enrollment task had finished, without going through an
        // enrollment screen.
        main.onResult(result);
    }

    @Test
    public void enrollingAPinAccountCreatesThePinFirst() throws Exception {
        enrollPinAccount();
        // Nothing is saved under the current session id until the PIN exists.
        assertEquals(0, AccountStore.countBySid(ctx, CryptorUtil.getSessionId(ctx)));

        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Action 1 is requested because no PIN is stored yet.
        assertEquals(1, request.intent.getIntExtra("pin_activity_action", 0));
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
        // Typing alone is enough to show the weak-PIN message; "1234" is also among the refused
        // values in simplePasscodesAreRefused.
        type(pin.findViewById(android.R.id.content), "1234");
        assertEquals(ctx.getString(R.string.pin_activity_error_weak), text(pin, R.id.pin_info_message));
        assertFalse(pin.findViewById(R.id.btn_next).isEnabled());
        type(pin.findViewById(android.R.id.content), "2580");
        pin.findViewById(R.id.btn_next).performClick();
        // PinActivity was built on its own, so its result code and intent are handed to
        // MainActivity by hand.
        shadowOf(main).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());

        // Reads row 1, the account saved by this test.
        Bundle saved = AccountStore.getBundle(ctx, SecureAuthContract.Accounts.withId(1));
        // The seed is stored encrypted, yet it decrypts back to the plain seed.
        assertNotEquals(SEED, saved.getString("otp_seed"));
        assertEquals(SEED, CryptorUtil.decrypt(ctx, saved.getString("otp_seed")));
        assertEquals(3, PinConfig.parse(CryptorUtil.decrypt(ctx, saved.getString("pin_config"))).getMaxAttempts());
        // The boolean pin_enable is read back from storage as the number 1.
        assertEquals(1, saved.getLong("pin_enable"));
        assertNotEquals(0, CryptorUtil.getSessionId(ctx));
        // A non-zero session id now exists, and the saved account is tagged with it.
        assertEquals(CryptorUtil.getSessionId(ctx), saved.getLong("sid"));
        // The stored app PIN value differs from the typed PIN, while isCurrentPin still matches
        // it.
        assertNotEquals("2580", AppPrefs.create(ctx).getPinAppByod());
        assertTrue(SessionSettings.isCurrentPin(ctx, "2580"));
        // The lockout time comes from the config's 60.
        assertEquals(60, SessionSettings.getLockoutTime(ctx));
    }

    @Test
    public void aPinAccountEnrolledWhileAPinExistsAsksForThatPin() throws Exception {
        setPin("2580", new PinConfig(true, 3, 60, 4));
        enrollPinAccount();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // A PIN already exists, so action 2, validate, is asked instead of create.
        assertEquals(2, request.intent.getIntExtra("pin_activity_action", 0));
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
        // Backing out of the PIN screen cancels, and no account is saved.
        pin.onBackPressed();
        shadowOf(main).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        assertEquals(0, AccountStore.countBySid(ctx, CryptorUtil.getSessionId(ctx)));

        enrollPinAccount();
        request = shadowOf(main).getNextStartedActivityForResult();
        pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
        enter(pin, "1111");
        // With three allowed attempts, one wrong entry leaves 2 of 3.
        assertEquals("Incorrect PIN, 2 of 3 attempts left", text(pin, R.id.pin_info_message));
        enter(pin, "2580");
        shadowOf(main).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        // Only after the correct PIN is the account saved and shown as the single row.
        waitFor(() -> list().getChildCount() == 1);
        assertEquals("Pin", text(list().getChildAt(0), R.id.name));
    }

    @Test
    public void thePinShowsThePasscodeUntilTheTimeout() throws Exception {
        setPin("2580", new PinConfig(true, 3, 60, 4));
        seed(new PinConfig(true, 3, 60, 4));
        // State 1 is the masked row, whose value shows as two groups of three bullets.
        PasscodeView passcode = waitForRow(1);
        assertEquals("\u2022\u2022\u2022 \u2022\u2022\u2022", text(passcode, R.id.passcode_value));

        View dialog = openPinDialog();
        // In the PIN dialog, typing checks the PIN without a Next press.
        type(dialog, "1111");
        assertEquals("Incorrect PIN, 2 of 3 attempts left", text(dialog, R.id.dialog_pin_error));
        dialog.findViewById(R.id.btn_try_again).performClick();
        type(dialog, "2580");
        // The correct PIN closes the dialog and unmasks the row: state 0, six digits.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("pinDialogFragment"));
        assertEquals(0, passcode.getViewState());
        assertTrue(text(passcode, R.id.passcode_value).matches("\\d{3} \\d{3}"));

        // Advancing the looper 61 seconds passes the config's 60, and the row masks again; the
        // view is looked up anew rather than reusing passcode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        passcode = list().getChildAt(0).findViewById(R.id.passcode);
        assertEquals(1, passcode.getViewState());
        assertEquals("\u2022\u2022\u2022 \u2022\u2022\u2022", text(passcode, R.id.passcode_value));
    }

    @Test
    public void tooManyWrongPinsDropThePinAndTheAccountAsksToReEnroll() throws Exception {
        // Two allowed attempts, so the second wrong PIN reaches the limit.
        setPin("2580", new PinConfig(true, 2, 60, 4));
        long id = seed(new PinConfig(true, 2, 60, 4));
        waitForRow(1);

        View dialog = openPinDialog();
        type(dialog, "1111");
        dialog.findViewById(R.id.btn_try_again).performClick();
        type(dialog, "1111");
        Bundle row = AccountStore.getBundle(ctx, SecureAuthContract.Accounts.withId(id));
        // Hitting the limit clears pin_enable and the session id on the row, and enrollment no
        // longer counts as complete.
        assertEquals(0, row.getLong("pin_enable"));
        assertEquals(0, row.getLong("sid"));
        assertFalse(SessionSettings.isEnrollmentComplete(ctx));

        // The row reaches state 2; because the account was seeded as a "qrcode" type 1 enrollment,
        // clicking it starts QREnrollActivity.
        waitForRow(2);
        list().getChildAt(0).performClick();
        assertEquals(QREnrollActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePinValidatesTheOldOneThenTakesANewOne() throws Exception {
        setPin("2580", new PinConfig(true, 3, 60, 4));
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RecyclerView items = settings.findViewById(ResourceIds.settingsListId);
        // With a PIN set, Change PIN is the first settings row; it starts PinActivity with action
        // 3.
        assertEquals(ctx.getString(R.string.settings_change_pin), ((TextView) items.getChildAt(0)).getText().toString());
        items.getChildAt(0).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("pin_activity_action", 0));

        PinActivity pin = Robolectric.buildActivity(PinActivity.class, intent).setup().get();
        assertEquals(ctx.getString(R.string.pin_activity_title_validate), pin.getTitle().toString());
        enter(pin, "2580");
        // The title switches from validate to create new once the old PIN matches.
        assertEquals(ctx.getString(R.string.pin_activity_title_create_new), pin.getTitle().toString());
        enter(pin, "1357");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(SessionSettings.isCurrentPin(ctx, "1357"));
        // The new PIN replaces the old one, and the old PIN no longer matches.
        assertFalse(SessionSettings.isCurrentPin(ctx, "2580"));
    }

    @Test
    public void deletingPinAccountsVerifiesThePinOnTheRemainingConfig() throws Exception {
        setPin("2580", new PinConfig(true, 3, 60, 4));
        // Two PIN accounts allow 3 and 5 attempts; deleting one leaves the other's config to
        // govern the PIN.
        seed(new PinConfig(true, 3, 60, 4));
        seed(new PinConfig(true, 5, 60, 4));
        waitForRow(1);
        list().getChildAt(0).performLongClick();
        shadowOf(main).clickMenuItem(R.id.action_delete);
        idle();
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirmDialog");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent intent = shadowOf(main).getNextStartedActivity();
        // Action 4 carries the remaining account's config, with 5 attempts, as the new PIN config;
        // one account is left under the session.
        assertEquals(4, intent.getIntExtra("pin_activity_action", 0));
        assertEquals(5, PinConfig.parse(intent.getStringExtra("pin_activity_new_pinconfig")).getMaxAttempts());
        assertEquals(1, AccountStore.countBySid(ctx, CryptorUtil.getSessionId(ctx)));
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, intent).setup().get();
        enter(pin, "2580");
        assertEquals(ctx.getString(R.string.pin_activity_title_create_new), pin.getTitle().toString());
        enter(pin, "1357");
        assertTrue(SessionSettings.isCurrentPin(ctx, "1357"));
        // After the old PIN is validated and a new one created, the stored config is the remaining
        // account's, with 5 attempts.
        assertEquals(5, PinConfig.parse(SessionSettings.getDecryptedPinConfig(ctx)).getMaxAttempts());
    }

    @Test
    public void wrongPinsCountAcrossScreensUntilTheLimitAndTheRightOneResetsTheCount() {
        setPin("2580", new PinConfig(true, 3, 60, 4));
        Intent validate = new Intent(ctx, PinActivity.class).putExtra("pin_activity_action", 2);
        // Both screens use the same validate intent, and the count lives in SessionSettings, so
        // the first wrong PIN on one screen and the second on another give 2 of 3 and then 1 of 3.
        PinActivity first = Robolectric.buildActivity(PinActivity.class, validate).setup().get();
        enter(first, "1111");
        assertEquals("Incorrect PIN, 2 of 3 attempts left", text(first, R.id.pin_info_message));
        PinActivity second = Robolectric.buildActivity(PinActivity.class, validate).setup().get();
        enter(second, "1111");
        assertEquals("Incorrect PIN, 1 of 3 attempts left", text(second, R.id.pin_info_message));
        enter(second, "2580");
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        // A correct PIN resets the failure count to 0.
        assertEquals(0, SessionSettings.getFailedAttempts(ctx));

        PinActivity third = Robolectric.buildActivity(PinActivity.class, validate).setup().get();
        enter(third, "2580");
        assertEquals(Activity.RESULT_OK, shadowOf(third).getResultCode());
        PinActivity last = Robolectric.buildActivity(PinActivity.class, validate).setup().get();
        // Three wrong entries reach the limit of 3, and PinActivity ends with result code 2.
        for (int i = 0; i < 3; i++) {
            enter(last, "1111");
        }
        assertEquals(2, shadowOf(last).getResultCode());
        // Result code 2 arriving at MainActivity for request 3 leaves enrollment incomplete.
        main.startActivityForResult(validate, 3);
        shadowOf(main).receiveResult(validate, 2, null);
        assertFalse(SessionSettings.isEnrollmentComplete(ctx));
    }

    @Test
    public void simplePasscodesAreRefused() {
        // Refused examples: empty, three digits, one repeated digit, straight runs up or down, and
        // letters.
        for (String weak : new String[] {"", "123", "1111", "1234", "98765", "abcd"}) {
            assertFalse(weak, SessionSettings.isStrongPasscode(weak));
        }
        // Accepted examples; "0000001" passes because not every digit is the same.
        for (String strong : new String[] {"1235", "1357", "2580", "0000001"}) {
            assertTrue(strong, SessionSettings.isStrongPasscode(strong));
        }
    }

    /**
     * Wraps the checked exceptions in AssertionError so callers need no throws clause; the config
     * is stored in serialize form.
     */
    private void setPin(String pin, PinConfig config) {
        try {
            SessionSettings.savePin(ctx, pin);
            SessionSettings.savePinConfig(ctx, config.serialize());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Saves a PIN account the way MainActivity.saveAccount does. */
    private long seed(PinConfig config) throws Exception {
        Bundle account = new Bundle();
        account.putString("name", "Acme");
        account.putString("url", "qrcode");
        account.putInt("enrollment_type", 1);
        account.putString("otp_seed", CryptorUtil.encrypt(ctx, SEED));
        account.putInt("otp_period", 30);
        account.putInt("otp_len", 6);
        account.putBoolean("pin_enable", true);
        account.putString("pin_config", CryptorUtil.encrypt(ctx, config.toConfigString()));
        account.putLong("sid", CryptorUtil.getSessionId(ctx));
        return AccountStore.getId(AccountStore.saveAccountWithSync(ctx, account));
    }

    private RecyclerView list() {
        return main.findViewById(R.id.account_list);
    }

    /** Waits until the first row shows the given state. */
    private PasscodeView waitForRow(int state) throws InterruptedException {
        // The row may appear before it reaches the wanted state, so both the count and the state
        // are polled.
        waitFor(() -> list().getChildCount() > 0
                && ((PasscodeView) list().getChildAt(0).findViewById(R.id.passcode)).getViewState() == state);
        return list().getChildAt(0).findViewById(R.id.passcode);
    }

    private View openPinDialog() {
        list().getChildAt(0).performClick();
        idle();
        // Returns the content view of the PIN dialog fragment that the row click opened.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("pinDialogFragment")).requireView();
    }

    /**
     * Tries up to 100 times, 100 ms of real time apart, idling the main looper after each sleep;
     * the final assert fails if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text and idles; the tests rely on this alone to show the weak-PIN message and
     * to check a PIN in the dialog.
     */
    private static void type(View root, String pin) {
        ((TextView) root.findViewById(R.id.input_text)).setText(pin);
        idle();
    }

    /** Types the PIN into the PIN screen and presses Next. */
    private static void enter(Activity pin, String value) {
        // PinActivity needs the Next press after typing; enter also idles so the result and
        // messages settle.
        type(pin.findViewById(android.R.id.content), value);
        pin.findViewById(R.id.btn_next).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(android.R.id.content), id);
    }

    /**
     * Reads a TextView's text below the given root view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
