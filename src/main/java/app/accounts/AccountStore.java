package app.accounts;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.util2.JsonUtil;

/**
 * The account storage used before the content provider: the private preferences file "Accounts"
 * holds the accounts as a JSON list under "accounts" and the push registration id under "regId".
 * StorageUpgrade copies it into the provider once and then clears it.
 */
public class AccountStore {
    private final SharedPreferences prefs;

    private AccountStore(Context context) {
        prefs = context.getSharedPreferences("Accounts", Context.MODE_PRIVATE);
    }

    public static AccountStore get(Context context) {
        return new AccountStore(context);
    }

    /**
     * Null when nothing is stored or the stored text is not a JSON list; entries that are not
     * objects are left out.
     */
    public List<AccountEntry> getAccounts() {
        JSONArray array = JsonUtil.parseArray(prefs.getString("accounts", null));

        if (array == null) {
            return null;
        }

        List<AccountEntry> accounts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                accounts.add(new AccountEntry(json));
            }
        }

        return accounts;
    }

    public String getRegId() {
        return prefs.getString("regId", null);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
