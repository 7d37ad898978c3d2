package secureauth.android.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.prefs.AppPrefs;
import secureauth.android.token.cn.R;
import secureauth.android.token.ui.MainActivity;
import secureauth.android.token.ui.QREnrollActivity;
import stubs.cloud.CloudServer;

/**
 * Enrollment by QR code from the list's connect button: the choice sheet, QREnrollActivity scanning a
 * QR image made here (the camera stand-in reads it), the cloud enrollment of a saver code against
 * CloudServer, the finish screen and the list with the RFC 6238 passcode.
 */
@RunWith(RobolectricTestRunner.class)
public class QrEnrollmentTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private CloudServer cloud;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AppPrefs.create(app).setUserAgreed(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        cloud = new CloudServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> main.findViewById(R.id.bt_connect_account).isShown());
    }

    @After
    public void tearDown() {
        cloud.close();
        System.clearProperty("camera.image");
    }

    @Test
    public void qrCodesEnrollAccountsThatTheListShowsWithTheirPasscodes() throws Exception {
        String code = cloud.issueEnrollmentCode();
        scan(main.findViewById(R.id.bt_connect_account), cloud.saverUri(code));
        // The finish screen shows the new account's live passcode; home returns to the list.
        idleUntil(() -> texts(main.findViewById(R.id.content)).contains(passcode(cloud.enrollment(code).secret, 60)));
        CloudServer.EnrolledDevice device = cloud.enrolledDevice(code);
        assertNotNull(device);
        assertEquals("android", device.type);
        assertEquals(Build.MODEL, device.name);
        shadowOf(main).clickMenuItem(R.id.action_home);
        idleUntil(() -> texts(main.findViewById(R.id.account_list)).contains(passcode(cloud.enrollment(code).secret, 60)));

        // A plain otpauth URI (no saver) enrolls without the cloud, from the list's Add item.
        scan(null, "otpauth://totp/Plain:bob?secret=JBSWY3DPEHPK3PXP&issuer=Plain");
        idleUntil(() -> texts(main.findViewById(R.id.content)).contains(passcode("JBSWY3DPEHPK3PXP", 30)));
        shadowOf(main).clickMenuItem(R.id.action_home);
        idleUntil(() -> texts(main.findViewById(R.id.account_list)).contains(passcode("JBSWY3DPEHPK3PXP", 30))
                && texts(main.findViewById(R.id.account_list)).contains("CloudStub"));
    }

    @Test
    public void anInvalidQrCodeIsToastedAndScanningGoesOn() throws Exception {
        ActivityController<QREnrollActivity> qr = scan(main.findViewById(R.id.bt_connect_account), "https://example.com/not-otpauth");
        assertEquals(app.getString(R.string.error_qrcode_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(qr.get().isFinishing());
        // A code that is not a URI with a path, such as an e-mail address, is invalid too.
        writeQr("mailto:someone@example.com");
        for (int i = 0; i < 20; i++) {
            // Frames of the last code still being read.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ShadowToast.reset();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertFalse(qr.get().isFinishing());
        // The camera keeps reading frames: a valid code shown next is returned.
        writeQr("otpauth://totp/Plain:bob?secret=JBSWY3DPEHPK3PXP");
        idleUntil(() -> qr.get().isFinishing());
        assertEquals("otpauth://totp/Plain:bob?secret=JBSWY3DPEHPK3PXP",
                shadowOf(qr.get()).getResultIntent().getStringExtra("qr_content_key"));
    }

    @Test
    public void anExpiredCodeShowsTheExpiredMessageAndSavesNoAccount() throws Exception {
        String code = cloud.issueEnrollmentCode();
        cloud.expireCode(code);
        scan(main.findViewById(R.id.bt_connect_account), cloud.saverUri(code));
        String expired = app.getString(R.string.error_qr_code_expired);
        idleUntil(() -> expired.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.findViewById(R.id.bt_connect_account).isShown());
        assertNull(cloud.enrolledDevice(code));
    }

    /**
     * Taps connect (or the list's Add item when the button is null), picks QR code, runs the
     * QREnrollActivity MainActivity starts on a QR image of the text until it finishes or a toast
     * shows, and hands its result back.
     */
    private ActivityController<QREnrollActivity> scan(View connect, String text) throws Exception {
        ShadowToast.reset();
        if (connect != null) {
            connect.performClick();
        } else {
            shadowOf(main).clickMenuItem(R.id.action_add);
        }
        idle();
        DialogFragment choice = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("enrollmentChoice");
        choice.getDialog().findViewById(R.id.enroll_qr).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QREnrollActivity.class.getName(), started.intent.getComponent().getClassName());
        writeQr(text);
        ActivityController<QREnrollActivity> qr = Robolectric.buildActivity(QREnrollActivity.class, started.intent).setup();
        idleUntil(() -> qr.get().isFinishing() || ShadowToast.getLatestToast() != null);
        if (qr.get().isFinishing()) {
            qr.pause().stop().destroy();
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(qr.get()).getResultIntent());
        }
        return qr;
    }

    static void writeQr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("camera.image", file.getPath());
    }

    /** The 6-digit passcode of the Base32 secret now, as the screen splits it. */
    private static String passcode(String secret, int period) {
        return new StringBuilder(Rfc6238.passcode(secret, period, 6, System.currentTimeMillis())).insert(3, ' ').toString();
    }

    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view != null && view.isShown()) {
            if (view instanceof TextView) {
                text.append(((TextView) view).getText()).append('\n');
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock, for the camera's frames) until the condition holds, up to 15 s. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out, last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
