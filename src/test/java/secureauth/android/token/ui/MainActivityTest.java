package secureauth.android.token.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.AppPrefs;
import crypto.CryptorUtil;
import secureauth.android.token.Rfc6238;
import secureauth.android.token.cn.R;
import secureauth.android.token.provider.AccountStore;

/** The start: the first-run agreement, and the account list with live passcodes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void secureDevice() {
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    @Test
    public void firstStartShowsAgreementAndAgreeingShowsEmptyList() throws Exception {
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
        assertEquals(expected, value.getText().toString().replace(" ", ""));
        assertEquals("Work", ((TextView) row.findViewById(R.id.name)).getText().toString());

        row.performClick();

        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Runs the main looper, its clock 100 ms a step, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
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
