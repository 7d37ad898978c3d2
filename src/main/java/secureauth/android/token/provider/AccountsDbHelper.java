/*
 * Creates and migrates the SQLite accounts table that the content provider reads and writes.
 * Triggers in the schema keep pos a running sequence from 1: inserts go to the end, deletes close
 * the gap, and position changes shift the rows in between. Upgrades from versions 1 and 2 alter
 * the table in place and backfill pin_enable from the decrypted PIN config; any other old version
 * drops and rebuilds the table.
 */
package secureauth.android.token.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.pin.PinConfig;
import app.util2.Logger;
import crypto.CryptorUtil;

public class AccountsDbHelper extends SQLiteOpenHelper {
    private static final int VERSION = 3;
    private static final String NAME = "secureauth.db";

    /**
     * Kept so backfillPinEnabled can pass it to CryptorUtil.decrypt during an upgrade.
     */
    private final Context context;

    public AccountsDbHelper(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    /**
     * Removes the database file; SecureAuthProvider closes its helper first and opens a new one
     * afterwards.
     */
    public static void deleteDb(Context context) {
        context.deleteDatabase(NAME);
    }

    /**
     * Sets pin_enable on each row to whether its decrypted PIN config parses with a count above 0.
     * A row whose decryption, parsing or update throws is skipped with a printed stack trace,
     * leaving pin_enable at the null the new column starts with.
     */
    private void backfillPinEnabled(SQLiteDatabase db) {
        Cursor cursor = db.query("accounts",
                new String[] { "_id", "pin_config"},
                null,
                null,
                null,
                null,
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String pinConfigText = cursor.getString(1);

                    try {
                        String accountId = cursor.getString(0);
                        String decryptedPinConfig = CryptorUtil.decrypt(context, pinConfigText);
                        PinConfig pinConfig = PinConfig.parse(decryptedPinConfig);
                        ContentValues values = new ContentValues();
                        values.put("pin_enable", pinConfig != null && pinConfig.getCount() > 0);
                        db.update("accounts", values,"_id=?", new String[]{accountId});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String CREATE_ACCOUNTS_TABLE =
                "create table accounts (" +
                "_id integer primary key autoincrement, " +
                "sid integer default 0, " +
                "created integer default 0, " +
                "updated integer default 0, " +
                "pos integer default 0, " +
                "name text, " +
                "url text, " +
                "regid text, " +
                "enrollment_type integer default 0, " +
                "enrolled_on integer default 0, " +
                "server_time integer default 0, " +
                "otp_seed text, " +
                "otp_period integer default 0, " +
                "otp_len integer default 0, " +
                "pin_config text, " +
                "acc_name text, " +
                "issuer text, " +
                "issuer_icon_uri text, " +
                "pin_enable boolean" +
                ")";

        // After an insert, max(pos) also sees the new row at 0. So with rows at 1, 2 and 3 the new
        // row gets 4, and in an empty table it gets 1.
        final String CREATE_INSERT_TRIGGER =
                "create trigger if not exists tr_accounts_insert after insert on accounts " +
                "begin " +
                "update accounts set pos=(select (ifnull(max(pos), 0) + 1) from accounts) where accounts._id = new._id; " +
                "end;";

        // Skips rows whose old pos is 0, which covers the insert trigger's own update. Moving a
        // row from 2 to 4 lowers the rows at 3 and 4 by one; moving from 4 to 2 raises the rows at
        // 2 and 3. The shifts touch only other rows and do not refire this trigger, since SQLite
        // leaves recursive triggers off by default.
        final String CREATE_UPDATE_TRIGGER =
                "create trigger if not exists tr_accounts_update after update on accounts " +
                "when old.pos <> 0 and old.pos <> new.pos " +
                "begin " +
                "update accounts set pos = pos - 1 where new.pos > old.pos and pos > old.pos and pos <= new.pos and _id <> new._id; " +
                "update accounts set pos = pos + 1 where new.pos < old.pos and pos < old.pos and pos >= new.pos and _id <> new._id; " +
                "end;";

        // Every row after the deleted one moves up one place.
        final String CREATE_DELETE_TRIGGER =
                "create trigger if not exists tr_accounts_delete after delete on accounts " +
                "begin " +
                "update accounts set pos = pos - 1 where pos > old.pos; " +
                "end;";

        final String CREATE_POS_INDEX = "create index if not exists idx_accounts_pos on accounts (pos asc);";

        final String CREATE_SID_INDEX = "create index if not exists idx_accounts_sid on accounts (sid asc);";

        db.execSQL(CREATE_ACCOUNTS_TABLE);
        db.execSQL(CREATE_INSERT_TRIGGER);
        db.execSQL(CREATE_UPDATE_TRIGGER);
        db.execSQL(CREATE_DELETE_TRIGGER);
        db.execSQL(CREATE_POS_INDEX);
        db.execSQL(CREATE_SID_INDEX);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logDebugForObject(this, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // Each handled case sets oldVersion to 3 before its break, so the check below rebuilds the
        // table only for versions this switch does not handle.
        switch (oldVersion) {
            case 1: {
                db.execSQL("alter table accounts add column acc_name text");
                db.execSQL("alter table accounts add column issuer text");
                db.execSQL("alter table accounts add column issuer_icon_uri text");
                db.execSQL("alter table accounts add column pin_enable boolean");
                backfillPinEnabled(db);
                oldVersion = 3;
            }
            break;

            case 2: {
                db.execSQL("alter table accounts add column pin_enable boolean");
                backfillPinEnabled(db);
                oldVersion = 3;
            }
            break;
        }

        Logger.logDebugForObject(this, "after upgrade at version " + oldVersion);

        if (oldVersion != VERSION) {
            db.execSQL("drop table if exists accounts");
            onCreate(db);
        }
    }
}
