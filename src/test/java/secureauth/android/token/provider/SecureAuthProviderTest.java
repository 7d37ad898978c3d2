/*
 * Each test inserts rows through insert, which always passes pos 10, and reads them back with
 * rows. rows renders the whole table as one "name:pos" string, so each check compares a single
 * string. The expected strings assume an empty table at the start and show pos running 1..n with
 * no gaps after inserts, moves and deletes. count reads a single aggregate row, with or without an
 * id in the URI.
 */
package secureauth.android.token.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The provider registered from the manifest, used through the ContentResolver: rows, their pos
 * kept by the database triggers, and selections combined with the id of the URI.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureAuthProviderTest {
    private static final Uri ACCOUNTS = SecureAuthContract.Accounts.CONTENT_URI;

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = ApplicationProvider.getApplicationContext().getContentResolver();
    }

    private Uri insert(String name, boolean pinEnable) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("pin_enable", pinEnable);
        // A supplied pos is ignored: the insert trigger places the row last.
        values.put("pos", 10);
        return resolver.insert(ACCOUNTS, values);
    }

    /** The rows as "name:pos" in pos order, e.g. "a:1 b:2". */
    private String rows() {
        StringBuilder text = new StringBuilder();
        // Ordered by pos, so the string follows the order the triggers keep rather than insertion
        // order.
        try (Cursor cursor = resolver.query(ACCOUNTS, new String[] {"name", "pos"}, null, null, "pos ASC")) {
            while (cursor.moveToNext()) {
                text.append(text.length() > 0 ? " " : "").append(cursor.getString(0)).append(':').append(cursor.getInt(1));
            }
        }
        return text.toString();
    }

    private int count(Uri uri, String selection, String... args) {
        // The aggregate projection makes the cursor a single row; a URI with an id narrows it to
        // that row.
        try (Cursor cursor = resolver.query(uri, new String[] {"count(_id) as count"}, selection, args, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void insertPlacesEachRowLast() {
        Uri a = insert("a", false);
        insert("b", false);
        insert("c", false);

        // All three inserts passed pos 10 yet land at 1, 2 and 3.
        assertEquals("a:1 b:2 c:3", rows());
        try (Cursor cursor = resolver.query(a, new String[] {"name"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("a", cursor.getString(0));
        }
    }

    @Test
    public void queryAndsTheSelectionWithTheIdOfTheUri() {
        Uri a = insert("a", false);
        Uri b = insert("b", true);

        // Only b is pinned: the table URI counts 1, b's URI counts 1, and a's URI with the same
        // selection counts 0, so the selection and the id must both hold.
        assertEquals(1, count(ACCOUNTS, "pin_enable= ?", "1"));
        assertEquals(1, count(b, "pin_enable= ?", "1"));
        assertEquals(0, count(a, "pin_enable= ?", "1"));
        // The id segment is bound as a value, never read as SQL.
        assertEquals(0, count(ACCOUNTS.buildUpon().appendPath("1 or 1=1").build(), null));
    }

    @Test
    public void updateMovesARowAndShiftsTheRowsBetween() {
        insert("a", false);
        insert("b", false);
        insert("c", false);
        insert("d", false);

        ContentValues values = new ContentValues();
        values.put("pos", 4);
        // Moving b from pos 2 to 4 shifts c and d down to 2 and 3. Moving it back to 1 shifts a, c
        // and d up by one.
        assertEquals(1, resolver.update(ACCOUNTS, values, "pos=?", new String[] {"2"}));
        assertEquals("a:1 c:2 d:3 b:4", rows());

        values.put("pos", 1);
        resolver.update(ACCOUNTS, values, "pos=?", new String[] {"4"});
        assertEquals("b:1 a:2 c:3 d:4", rows());
    }

    @Test
    public void updateByIdChangesOnlyThatRow() {
        insert("a", true);
        Uri b = insert("b", true);

        ContentValues values = new ContentValues();
        values.put("name", "renamed");
        // The selection matches both rows, but b's URI narrows it to one, so a keeps its name and
        // its place.
        assertEquals(1, resolver.update(b, values, "pin_enable= ?", new String[] {"1"}));
        assertEquals("a:1 renamed:2", rows());
    }

    @Test
    public void deleteClosesTheGap() {
        insert("a", false);
        Uri b = insert("b", false);
        insert("c", false);
        insert("d", true);

        // Deleting b at pos 2 moves c and d up to 2 and 3. The selection then removes d, the only
        // pinned row.
        assertEquals(1, resolver.delete(b, null, null));
        assertEquals("a:1 c:2 d:3", rows());

        assertEquals(1, resolver.delete(ACCOUNTS, "pin_enable= ?", new String[] {"1"}));
        assertEquals("a:1 c:2", rows());
    }
}
