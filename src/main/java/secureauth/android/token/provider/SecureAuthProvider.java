/*
 * Content provider over the accounts table from AccountsDbHelper. Each URI is matched to either
 * the whole table or one row by id, turned into a QueryBuilder, narrowed by the caller's selection
 * and run against the database. Every change then notifies observers of the URI. Deleting the root
 * URI instead drops and recreates the whole database.
 */
package secureauth.android.token.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import model.QueryBuilder;

public class SecureAuthProvider extends ContentProvider {
    /**
     * Built before the match codes below are declared, which works because they are compile-time
     * constants.
     */
    private static final UriMatcher URI_MATCHER = createUriMatcher();

    private static final int MATCH_ACCOUNT_PATH = 100;
    private static final int MATCH_ACCOUNT_ID = 101;

    private AccountsDbHelper dbHelper;

    public SecureAuthProvider() {
        super();
    }

    /**
     * Any path other than accounts or accounts/<id> throws UnsupportedOperationException, so
     * query, update and non-root deletes reject it too.
     */
    private QueryBuilder buildQuery(Uri uri) {
        QueryBuilder qb = new QueryBuilder();

        final int matchedPath = URI_MATCHER.match(uri);

        switch (matchedPath) {
            case MATCH_ACCOUNT_PATH: {
                qb.from("accounts");
                break;
            }
            case MATCH_ACCOUNT_ID: {
                String accountId = SecureAuthContract.UriUtils.getIdFromUri(uri);
                qb.from("accounts").where("_id=?", accountId);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
            }
        }

        return qb;
    }

    private static UriMatcher createUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(SecureAuthContract.CONTENT_AUTHORITY, "accounts", MATCH_ACCOUNT_PATH);
        matcher.addURI(SecureAuthContract.CONTENT_AUTHORITY, "accounts/*", MATCH_ACCOUNT_ID);

        return matcher;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted;
        Context context = getContext();

        // Closes the helper before the file is deleted and opens a new one, so the next access
        // recreates the schema through onCreate. The reported count is 1 whatever the number of
        // rows.
        if (uri.equals(SecureAuthContract.CONTENT_URI)) {
            this.dbHelper.close();
            AccountsDbHelper.deleteDb(context);

            this.dbHelper = new AccountsDbHelper(context);

            if (context != null) {
                context.getContentResolver().notifyChange(uri, null, false);
            }

            deleted = 1;
        }
        else {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            deleted = buildQuery(uri).where(selection, selectionArgs).delete(db);

            if (context != null) {
                context.getContentResolver().notifyChange(uri, null, false);
            }
        }

        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        // Unmatched URIs get null rather than an exception.
        String type = null;

        switch (URI_MATCHER.match(uri)) {
            case MATCH_ACCOUNT_PATH: {
                type = "vnd.android.cursor.dir/vnd.secureauth.accounts";
                break;
            }
            case MATCH_ACCOUNT_ID: {
                type = "vnd.android.cursor.item/vnd.secureauth.accounts";
                break;
            }
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Context context = getContext();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        final int matchedPath = URI_MATCHER.match(uri);
        long rowId = -1;
        Uri resultUri = null;

        final long now = System.currentTimeMillis();
        switch(matchedPath) {
            case MATCH_ACCOUNT_PATH: {
                // A caller's pos is replaced by 0 so the insert trigger puts the new row last;
                // when no pos is given, the column default of 0 does the same.
                if (values.containsKey("pos")) {
                    values.put("pos", 0);
                }

                values.put("created", now);
                values.put("updated", now);

                // insertOrThrow raises SQLException on failure instead of returning -1, so the URI
                // built below always carries a real row id.
                rowId = db.insertOrThrow("accounts", null, values);

                resultUri = SecureAuthContract.Accounts.withId(rowId);

                if (context != null) {
                    context.getContentResolver().notifyChange(resultUri, null, false);
                }

                break;
            }
            default: {
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
            }
        }

        return resultUri;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened on the first read or write.
        this.dbHelper = new AccountsDbHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        Cursor result = buildQuery(uri)
                            .where(selection, selectionArgs)
                            .query(db, projection, sortOrder);

        Context context = getContext();
        if (context != null) {
            // Lets the cursor watch the queried URI, so notifyChange calls from this provider can
            // refresh it.
            result.setNotificationUri(context.getContentResolver(), uri);
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long now = System.currentTimeMillis();
        // Stamps updated into the caller's ContentValues object before the write.
        values.put("updated", now);

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        int updated = buildQuery(uri).where(selection, selectionArgs).update(db, values);

        getContext().getContentResolver().notifyChange(uri, null, false);

        return updated;
    }
}
