/*
 * Drives the app end to end under Robolectric as a manual tool. run marks the device secure,
 * starts MainActivity, and calls show at each stage; it can tap the agreement dialog's Agree
 * button and then call enrollByQr. enrollByQr goes through connect, the enrollmentChoice dialog
 * and a QREnrollActivity built from MainActivity's recorded intent, then hands the result back,
 * with waitFor pumping the main looper between steps. show idles the looper, prints visible texts
 * through printTexts, and draws the activity, plus any showing dialog, into a PNG.
 */
package secureauth.android.token;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import secureauth.android.token.cn.R;
import secureauth.android.token.ui.MainActivity;
import secureauth.android.token.ui.QREnrollActivity;
import secureauth.android.token.ui.QrEnrollmentFinishFragment;
import stubs.cloud.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here (AppApplication, then MainActivity), prints the
 * texts on the screen and saves a PNG of it under target/. Not a test (surefire runs it only by
 * name): mvn -q test -Dtest=AppRunner [-Dagree=true] [-Dqr=TEXT|cloud]. With agree, it also taps
 * Agree on the first-run agreement and shows the screen after it; with qr, it then enrolls by QR
 * code (enrollByQr).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // The host's device has a screen lock, as the app asks for one.
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext()
                .getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
        // setup() takes MainActivity through create, start and resume before the first screenshot.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        show(controller.get(), "screen-start");
        // The latest dialog can be null or already dismissed, so both are checked before tapping
        // Agree.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (Boolean.getBoolean("agree") && dialog != null && dialog.isShowing()) {
            dialog.findViewById(R.id.agree_button).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            show(controller.get(), "screen-agreed");
        }
        String qr = System.getProperty("qr");
        // Without the qr property the run ends after the start and agreement screens.
        if (qr != null) {
            enrollByQr(controller.get(), qr);
        }
    }

    /**
     * Connect, then QR code: the camera sees a QR image of the text, or with "cloud" of a saver
     * code that a CloudServer started here issues. Shows the finish screen, then the list.
     */
    private static void enrollByQr(MainActivity activity, String qr) throws Exception {
        // A CloudServer is only started for the literal "cloud" and is closed at the end; any
        // other text is encoded as given.
        CloudServer cloud = qr.equals("cloud") ? new CloudServer() : null;
        // writeQr saves a QR PNG of the text and points the camera.image system property at it.
        QrEnrollmentTest.writeQr(cloud != null ? cloud.saverUri(cloud.issueEnrollmentCode()) : qr);
        // Camera permission is granted up front, so scanning is not held by a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.bt_connect_account).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("enrollmentChoice") != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("enrollmentChoice"))
                .getDialog().findViewById(R.id.enroll_qr).performClick();
        // Robolectric only records started activities, so the scanner is built from the recorded
        // intent and its result is delivered back with receiveResult.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<QREnrollActivity> scanner = Robolectric.buildActivity(QREnrollActivity.class, scan).setup();
        // A valid code makes the scanner finish; if it never does, waitFor gives up silently and
        // the steps continue.
        waitFor(() -> scanner.get().isFinishing());
        scanner.pause().stop().destroy();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner.get()).getResultIntent());
        // Success puts QrEnrollmentFinishFragment in R.id.content, while a failure shows a toast,
        // so either one ends the wait.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof QrEnrollmentFinishFragment
                || ShadowToast.getLatestToast() != null);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        show(activity, "screen-enrolled");
        // The home menu item returns from the finish screen to the account list for the last
        // screenshot.
        shadowOf(activity).clickMenuItem(R.id.action_home);
        show(activity, "screen-list");
        if (cloud != null) {
            cloud.close();
        }
    }

    /**
     * Up to 150 rounds, each a 50 ms real sleep plus 100 ms of looper clock: about 7.5 s real and
     * 15 s of looper time, then it returns whether or not the condition holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void show(MainActivity activity, String name) throws Exception {
        // Idles before and after a half-second real sleep, so tasks posted during the sleep also
        // run before the texts are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is printed and drawn on top.
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        System.out.println("== " + name + (top != null ? " (dialog over the activity)" : ""));
        printTexts(root);
        if (top != null) {
            System.out.println("-- dialog");
            printTexts(top);
        }
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either size is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (top != null) {
            // Dims the activity with black at alpha 120, then centres the dialog by half the size
            // difference: a 1080 px root and a 900 px dialog shift it 90 px.
            canvas.drawARGB(120, 0, 0, 0);
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The path is relative to the working directory, so the target folder must exist or
        // FileOutputStream throws.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so each printed line is a non-empty text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
