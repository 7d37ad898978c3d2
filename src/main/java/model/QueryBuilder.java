package model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the provider's SQL for one table. Each non-empty selection given to where is wrapped in
 * parentheses and joined with AND, and its arguments are appended in order, so values are always
 * bound as parameters. For example "accounts/7" with "pin_enable= ?" gives
 * "(_id=?) AND (pin_enable= ?)" with the arguments "7", "1".
 */
public class QueryBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public QueryBuilder from(String table) {
        this.table = table;
        return this;
    }

    /**
     * A null or empty selection is skipped together with its arguments.
     */
    public QueryBuilder where(String selection, String... args) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }

        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        this.selection.append('(').append(selection).append(')');

        if (args != null) {
            Collections.addAll(selectionArgs, args);
        }

        return this;
    }

    private String getSelection() {
        return selection.length() > 0 ? selection.toString() : null;
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[0]);
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String sortOrder) {
        return db.query(table, projection, getSelection(), getSelectionArgs(), null, null, sortOrder);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
