/*
 * Robolectric tests that drive MainActivity's account list through selecting, renaming, deleting,
 * re-enrolling and dragging. Each outcome is checked twice: once against the rows on screen, and
 * once against the accounts provider read in "pos" order. Before each test, the device is made
 * secure, the agreement is marked accepted, CryptorUtil is authenticated, and three accounts a, b
 * and c are stored before the activity starts. Only b is a URL enrollment, with type 2 and a realm
 * URL; a and c use "qrcode" with type 1. Every test starts from rows in the stored order a, b, c
 * and from an empty selection.
 */
package secureauth.android.token.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static secureauth.android.token.ui.MainActivityTest.waitFor;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.prefs.AppPrefs;
import crypto.CryptorUtil;
import crypto.SecurePrefs;
import secureauth.android.token.cn.R;
import secureauth.android.token.provider.AccountStore;
import secureauth.android.token.provider.SecureAuthContract;

/** The list's jobs: select, rename, delete, re-enroll and reorder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ManageAccountsTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * start replaces this controller, so after the restart in the drag test, activity() reads the
     * new MainActivity.
     */
    private ActivityController<MainActivity> controller;
    private RecyclerView list;

    @Before
    public void threeAccounts() throws Exception {
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AppPrefs.create(context).setUserAgreed(true);
        // Authentication under the "Authenticate" alias comes before the loop because each seed is
        // passed through CryptorUtil.encrypt; seedOf later decrypts what is stored.
        CryptorUtil.isAuthenticated(context, SecurePrefs.forAlias(context, "Authenticate"));
        for (String name : new String[] {"a", "b", "c"}) {
            Bundle account = new Bundle();
            account.putString("name", name);
            account.putString("url", name.equals("b") ? "https://localhost/realm" : "qrcode");
            account.putInt("enrollment_type", name.equals("b") ? 2 : 1);
            account.putString("otp_seed", CryptorUtil.encrypt(context, "GEZDGNBVGY3TQOJQ"));
            account.putInt("otp_period", 30);
            account.putInt("otp_len", 6);
            // Accounts are saved in loop order, which the tests expect storedNames to return as a,
            // b, c.
            AccountStore.saveAccountWithSync(context, account);
        }
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        list = controller.get().findViewById(R.id.account_list);
        // Uses MainActivityTest's waitFor, since the three rows appear only after the list has
        // loaded; index 0, 1 and 2 then mean a, b and c.
        waitFor(() -> list.getChildCount() == 3);
    }

    private MainActivity activity() {
        return controller.get();
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        // Sorting by pos ascending yields the display order, so a reorder can be checked in
        // storage as well as on screen.
        try (Cursor c = context.getContentResolver().query(SecureAuthContract.Accounts.CONTENT_URI,
                new String[] {"name"}, null, null, "pos ASC")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** Runs the main looper for a second of its clock (menu updates wait for an animation frame). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The four flags are, in order, whether add, edit, re-enroll and delete are visible; settle
     * runs first so the toolbar reflects the last click.
     */
    private boolean[] menuShows() {
        settle();
        Menu menu = ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu();
        return new boolean[] {menu.findItem(R.id.action_add).isVisible(), menu.findItem(R.id.action_edit).isVisible(),
                menu.findItem(R.id.action_re_enroll).isVisible(), menu.findItem(R.id.action_delete).isVisible()};
    }

    private AlertDialog dialog(String tag) {
        waitFor(() -> activity().getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void menuFollowsTheSelection() {
        // Nothing is selected, so only add shows.
        assertArrayEquals(new boolean[] {true, false, false, false}, menuShows());
        list.getChildAt(0).performLongClick();
        // A long click on a starts selection; with one row selected, edit, re-enroll and delete
        // show and add hides.
        assertArrayEquals(new boolean[] {false, true, true, true}, menuShows());
        list.getChildAt(1).performClick();
        // In selection mode a plain click adds b, and with two rows selected only delete remains.
        assertArrayEquals(new boolean[] {false, false, false, true}, menuShows());
        list.getChildAt(0).performClick();
        // Clicking a again drops it from the selection; b alone brings back the single-row
        // actions.
        assertArrayEquals(new boolean[] {false, true, true, true}, menuShows());
    }

    @Test
    public void renameStoresAndShowsTheNewName() {
        list.getChildAt(1).performLongClick();
        shadowOf(activity()).clickMenuItem(R.id.action_edit);
        // The input dialog is prefilled with the selected row's current name, here b.
        AlertDialog dialog = dialog("inputDialog");
        EditText input = dialog.findViewById(R.id.input);
        assertEquals("b", input.getText().toString());
        input.setText("bank");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // The new name is stored in place, at b's position between a and c.
        assertEquals(List.of("a", "bank", "c"), storedNames());
        waitFor(() -> "bank".equals(((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString()));
    }

    @Test
    public void deleteRemovesEverySelectedAccount() {
        list.getChildAt(0).performLongClick();
        // While selecting, a plain click adds c, so the delete covers a and c and leaves only b.
        list.getChildAt(2).performClick();
        shadowOf(activity()).clickMenuItem(R.id.action_delete);
        dialog("confirmDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(List.of("b"), storedNames());
        waitFor(() -> list.getChildCount() == 1);
    }

    @Test
    public void reEnrollByUrlReplacesTheSeedInPlace() throws Exception {
        list.getChildAt(1).performLongClick();
        shadowOf(activity()).clickMenuItem(R.id.action_re_enroll);
        // The selected row is URL-enrolled, so re-enroll starts UrlEnrollActivity for a result,
        // with b's URL, name and row id as extras.
        Intent started = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(UrlEnrollActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://localhost/realm", started.getStringExtra("accountUrl"));
        assertEquals("b", started.getStringExtra("accountName"));
        // If the extra were absent, the id would read as 0.
        long id = started.getLongExtra("accountId", 0);

        // The returned bundle carries b's own _id, so the result must update that row; the final
        // name check shows that no row was added or moved.
        Bundle enrolled = new Bundle();
        enrolled.putLong("_id", id);
        enrolled.putString("name", "b");
        enrolled.putString("url", "https://localhost/realm");
        enrolled.putString("SecretKey", "MFRGGZDFMZTWQ2LK");
        enrolled.putString("OTPLength", "6");
        enrolled.putString("TimeInterval", "30");
        shadowOf(activity()).receiveResult(started, Activity.RESULT_OK, new Intent().putExtras(enrolled));
        // Polls until the row's decrypted seed equals the new value from the enrollment result.
        waitFor(() -> "MFRGGZDFMZTWQ2LK".equals(seedOf(id)));

        assertEquals(List.of("a", "b", "c"), storedNames());
    }

    private String seedOf(long id) {
        try (Cursor c = context.getContentResolver().query(SecureAuthContract.Accounts.withId(id),
                new String[] {"otp_seed"}, null, null, null)) {
            // Returns null when no row has that id; decryption exceptions become an AssertionError
            // so the check can run inside the waitFor lambda.
            return c.moveToFirst() ? CryptorUtil.decrypt(context, c.getString(0)) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void dragOfTheSelectedRowReordersAndSurvivesARestart() {
        // The long click selects a; the drag callback acts on the selected row, and settle lets
        // the selection take effect first.
        list.getChildAt(0).performLongClick();
        settle();
        // What ItemTouchHelper calls while the selected row's handle is dragged to the last place.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(
                activity().getSupportFragmentManager().findFragmentById(R.id.content), "touchCallback");
        // The same view holder is passed to both moves, as it is during a real drag.
        RecyclerView.ViewHolder dragged = list.getChildViewHolder(list.getChildAt(0));
        // Two onMove calls carry a past b and then past c, one position per call.
        drag.onMove(list, dragged, list.getChildViewHolder(list.getChildAt(1)));
        drag.onMove(list, dragged, list.getChildViewHolder(list.getChildAt(2)));
        // clearView ends the drag, and only then is the new order expected in storage: b, c, a.
        drag.clearView(list, dragged);
        assertEquals(List.of("b", "c", "a"), storedNames());

        // A full teardown followed by start builds a new activity, so a in the last row proves
        // that the order was read back from storage.
        controller.pause().stop().destroy();
        start();
        assertEquals("a", ((TextView) list.getChildAt(2).findViewById(R.id.name)).getText().toString());
    }
}
