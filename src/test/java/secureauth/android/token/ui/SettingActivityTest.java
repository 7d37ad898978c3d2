/*
 * Robolectric tests of SettingActivity as opened from MainActivity's settings menu item: which
 * rows it shows, what each row starts, and how HelpDeskActivity picks screenshots and sends them.
 * Which rows show depends on host state set up by the helpers. installEmailApp registers an e-mail
 * activity with the shadow package manager, openSettings sets the managed "helpdesk_email"
 * restriction before launching, and setPin stores a PIN with its config. Rows are found and
 * clicked by their displayed text. Started activities are checked as intents or built separately,
 * and results are fed back with receiveResult.
 */
package secureauth.android.token.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import app.pin.PinConfig;
import app.prefs.AppPrefs;
import app.prefs.ResourceIds;
import app.support.SessionSettings;
import crypto.CryptorUtil;
import crypto.SecurePrefs;
import secureauth.android.token.cn.R;
import secureauth.android.token.provider.SecureAuthContract;

/** Settings opened from the launcher's menu: its rows, what each opens, and when each shows. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        shadowOf(context.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
        AppPrefs.create(context).setUserAgreed(true);
    }

    /** A PIN set, as PinActivity leaves it: the PIN and the app's PIN configuration, encrypted. */
    private String setPin() throws Exception {
        // The serialized config is returned so the Change PIN test can compare it with the intent
        // extra.
        String config = new PinConfig(true, 10, 120, 4).serialize();
        // Authentication comes first because the PIN and config are stored encrypted.
        CryptorUtil.isAuthenticated(context, SecurePrefs.forAlias(context, "Authenticate"));
        SessionSettings.savePin(context, "2580");
        SessionSettings.savePinConfig(context, config);
        return config;
    }

    /** The host's e-mail app: a main activity in the e-mail category that also takes mailto and sends. */
    private void installEmailApp(String pkg) {
        // The component's class name is the package plus ".Compose"; each call registers one more
        // such app.
        ComponentName app = new ComponentName(pkg, pkg + ".Compose");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(app);
        // One filter makes the activity a main e-mail app; the next one lets it take mailto sends.
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_APP_EMAIL);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, main);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, mailto);
    }

    /** Starts the launcher, sets the managed help-desk address and picks Settings from its menu. */
    private SettingActivity openSettings(String helpDeskEmail) {
        Bundle restrictions = new Bundle();
        restrictions.putString("helpdesk_email", helpDeskEmail);
        // The restriction is set before MainActivity starts; a null address leaves the Contact
        // help desk row out, as the first test shows.
        shadowOf(context.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The started intent must name SettingActivity; it is then built as its own activity from
        // that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Idles the main looper so the rows are laid out before callers read them.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /**
     * Joins row texts in screen order with ", ", for example "User Agreement, Privacy Policy,
     * Remove all accounts".
     */
    private static String rows(Activity activity) {
        ViewGroup list = activity.findViewById(ResourceIds.settingsListId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(i > 0 ? ", " : "").append(((TextView) list.getChildAt(i)).getText());
        }
        return text.toString();
    }

    /**
     * Clicks the first row whose text matches exactly and idles so the start or dialog takes
     * effect; if no row matches, it fails and lists the rows present.
     */
    private static void clickRow(Activity activity, String row) {
        ViewGroup list = activity.findViewById(ResourceIds.settingsListId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(row)) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + rows(activity));
    }

    @Test
    @Config(qualifiers = "h800dp") // all six rows on the screen at once
    public void rowsShowByEmailAppHelpDeskAddressAndPin() throws Exception {
        SettingActivity settings = openSettings(null);
        // The bare setup has three rows and a fixed version line.
        assertEquals("User Agreement, Privacy Policy, Remove all accounts", rows(settings));
        assertEquals("Version 1.0.4", ((TextView) settings.findViewById(ResourceIds.settingsVersionId)).getText().toString());

        // Each openSettings builds a new activity, so rows reflect the state at that moment: the
        // e-mail app adds Send feedback, the help-desk address adds Contact help desk above it,
        // and a PIN adds Change PIN at the top.
        installEmailApp("com.example.mail");
        assertEquals("Send feedback, User Agreement, Privacy Policy, Remove all accounts", rows(openSettings(null)));
        assertEquals("Contact help desk, Send feedback, User Agreement, Privacy Policy, Remove all accounts",
                rows(openSettings("help@example.com")));

        setPin();
        assertEquals("Change PIN, Contact help desk, Send feedback, User Agreement, Privacy Policy, Remove all accounts",
                rows(openSettings("help@example.com")));
    }

    @Test
    public void changePinOpensPinActivityAndForwardsItsResult() throws Exception {
        String config = setPin();
        SettingActivity settings = openSettings(null);

        clickRow(settings, "Change PIN");
        ShadowActivity.IntentForResult pin = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PinActivity.class.getName(), pin.intent.getComponent().getClassName());
        // Change PIN asks for action 3 and passes the stored config unchanged.
        assertEquals(3, pin.intent.getIntExtra("pin_activity_action", 0));
        assertEquals(config, pin.intent.getStringExtra("pin_activity_new_pinconfig"));

        // An OK from PinActivity becomes the settings' own result while the screen stays open.
        shadowOf(settings).receiveResult(pin.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertFalse(settings.isFinishing());
        // Result code 2 is passed on as well, but this time the settings screen finishes.
        shadowOf(settings).receiveResult(pin.intent, 2, null);
        assertEquals(2, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void feedbackOpensAnEmailToTheFeedbackAddress() {
        installEmailApp("com.example.mail");
        SettingActivity settings = openSettings(null);

        clickRow(settings, "Send feedback");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        // Feedback sends to a mailto: URI with the address and subject as extras rather than in
        // the URI.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Authenticate app feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void agreementAndPrivacyRowsOpenTheirPages() {
        SettingActivity settings = openSettings(null);
        // Each pair holds a row title and the page text that row should open.
        for (int[] row : new int[][] {{R.string.user_agreement, R.string.user_agreement_text},
                {R.string.privacy_policy, R.string.privacy_policy_text}}) {
            clickRow(settings, context.getString(row[0]));
            Intent page = shadowOf(settings).getNextStartedActivity();
            OnlyTextActivity activity = Robolectric.buildActivity(OnlyTextActivity.class, page).setup().get();
            assertEquals(context.getString(row[1]), ((TextView) activity.findViewById(R.id.text)).getText().toString());
            // The page opened from settings hides its close button.
            assertEquals(View.GONE, activity.findViewById(R.id.close_button).getVisibility());
        }
    }

    @Test
    public void removeAccountsAfterConfirmDeletesAllAndResetsThePin() throws Exception {
        setPin();
        // Rows are inserted with only a name, straight through the provider.
        for (String name : new String[] {"a", "b"}) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            context.getContentResolver().insert(SecureAuthContract.Accounts.CONTENT_URI, values);
        }
        SettingActivity settings = openSettings(null);

        clickRow(settings, "Remove all accounts");
        DialogFragment confirm = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("confirmDialog");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        try (android.database.Cursor rows = context.getContentResolver()
                .query(SecureAuthContract.Accounts.CONTENT_URI, null, null, null, null)) {
            // Confirming removes every account row, clears the enrollment and closes the settings
            // screen.
            assertEquals(0, rows.getCount());
        }
        assertFalse(SessionSettings.isEnrollmentComplete(context));
        assertTrue(settings.isFinishing());
    }

    /** A picture of the host's gallery, as a content URI that the picker hands back. */
    private Uri image(int n) throws Exception {
        // Builds a blank 40 by 30 PNG in memory with the JVM's ImageIO; a second call with the
        // same n registers it again and returns an equal URI, which the list comparisons rely on.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://com.example.gallery/images/" + n);
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private HelpDeskActivity openHelpDesk() {
        SettingActivity settings = openSettings("help@example.com");
        clickRow(settings, "Contact help desk");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpDeskActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HelpDeskActivity.class, intent).setup().get();
    }

    /** Taps the slot and answers the picker with the images: one as data, several as clip data. */
    private void pick(HelpDeskActivity help, int slot, Uri... images) {
        ((RecyclerView) help.findViewById(R.id.rv_screenshot)).getChildAt(slot).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(help).getNextStartedActivityForResult();
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, chooser.requestCode);
        assertEquals(Intent.ACTION_PICK + " image/* true", picker.getAction() + " " + picker.getType() + " "
                + picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        // A single image comes back as the result's data; several come back as clip data, the
        // first item and then the rest in order.
        if (images.length == 1) {
            result.setData(images[0]);
        } else {
            ClipData clip = ClipData.newRawUri(null, images[0]);
            for (int i = 1; i < images.length; i++) {
                clip.addItem(new ClipData.Item(images[i]));
            }
            result.setClipData(clip);
        }
        shadowOf(help).receiveResult(chooser.intent, Activity.RESULT_OK, result);
    }

    /** Waits (10 s at most) for the slots to show "image" (drawn by Glide) or "add" as expected. */
    private void assertSlots(String expected, HelpDeskActivity help) throws InterruptedException {
        ViewGroup list = help.findViewById(R.id.rv_screenshot);
        StringBuilder slots = new StringBuilder();
        // Polls for up to 10 seconds, 50 ms apart; a slot reads "add" when it has no image view,
        // "image" once a drawable is set, and "loading" before that.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            slots.setLength(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView image = list.getChildAt(i).findViewById(R.id.iv_screenshot);
                slots.append(i > 0 ? " " : "").append(image == null ? "add" : image.getDrawable() != null ? "image" : "loading");
            }
            if (slots.toString().equals(expected)) {
                break;
            }
        }
        assertEquals(expected, slots.toString());
    }

    private ShadowActivity.IntentForResult send(HelpDeskActivity help, String message) {
        ((TextView) help.findViewById(R.id.text_box)).setText(message);
        // Pressing Next is expected to start the mail, or a chooser, for a result, which is
        // returned.
        help.findViewById(R.id.bt_next).performClick();
        return shadowOf(help).getNextStartedActivityForResult();
    }

    @Test
    public void helpDeskSendsTheMessageAndPickedScreenshotsToTheHelpDesk() throws Exception {
        installEmailApp("com.example.mail");
        HelpDeskActivity help = openHelpDesk();

        pick(help, 0, image(1), image(2));
        // Two picks fill the first two slots, and a third slot offers add.
        assertSlots("image image add", help);

        ShadowActivity.IntentForResult mail = send(help, "The passcode is refused");
        // With one e-mail app, sending uses request code 3 and a SEND_MULTIPLE aimed at that app's
        // package, with the help-desk address, the images in pick order, a subject and the typed
        // text.
        assertEquals(3, mail.requestCode);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.intent.getAction());
        assertEquals("com.example.mail", mail.intent.getPackage());
        assertEquals("help@example.com", mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Arrays.asList(image(1), image(2)), mail.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals("Help desk request", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The passcode is refused", mail.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(help).receiveResult(mail.intent, Activity.RESULT_OK, null);
        // An OK from the mail app finishes the help-desk screen.
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpDeskKeepsThreeScreenshotsAndRemovesEach() throws Exception {
        installEmailApp("com.example.mail");
        HelpDeskActivity help = openHelpDesk();

        pick(help, 0, image(1), image(2), image(3), image(4));
        // Of four picked images only the first three are kept, and no add slot remains.
        assertSlots("image image image", help);
        ((RecyclerView) help.findViewById(R.id.rv_screenshot)).getChildAt(1).findViewById(R.id.ib_remove).performClick();
        // Removing slot 1 drops image 2 and reopens an add slot at the end.
        assertSlots("image image add", help);
        pick(help, 2, image(5));
        assertSlots("image image image", help);

        // Image 5 fills the freed slot, so images 1, 3 and 5 are sent in slot order.
        assertEquals(Arrays.asList(image(1), image(3), image(5)),
                send(help, "").intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void helpDeskOffersSeveralEmailAppsInAChooser() {
        installEmailApp("com.example.mail");
        installEmailApp("com.example.other");
        Intent chooser = send(openHelpDesk(), "help").intent;

        // With two e-mail apps a chooser is started: the first installed app's intent is the main
        // one, and the other is the single initial intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.example.mail", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("com.example.other", ((Intent) others[0]).getPackage());
    }
}
