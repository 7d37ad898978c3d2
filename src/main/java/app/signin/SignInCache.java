/*
 * Process-wide reader of cached sign-in data kept in the private SharedPreferences file
 * "com.google.android.gms.signin". getInstance lazily creates the single instance under
 * INSTANCE_LOCK. getDefaultAccount reads the account name stored under
 * "defaultGoogleSignInAccount", then the JSON stored under "googleSignInAccount:<name>", and
 * parses it. Preferences reads go through getString, which holds the instance lock.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class SignInCache {
    private static final Lock INSTANCE_LOCK = new ReentrantLock();
    @GuardedBy("INSTANCE_LOCK")
    private static SignInCache instance;
    private final Lock lock = new ReentrantLock();
    @GuardedBy("lock")
    private final SharedPreferences preferences;

    private SignInCache(Context context) {
        this.preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static SignInCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        INSTANCE_LOCK.lock();
        try {
            if (instance == null) {
                // Keeping the application context means the singleton does not retain a
                // short-lived context such as an Activity; later calls ignore their context
                // argument.
                instance = new SignInCache(context.getApplicationContext());
            }
            return instance;
        } finally {
            INSTANCE_LOCK.unlock();
        }
    }

    @Nullable
    public GoogleSignInAccount getDefaultAccount() {
        return loadAccount(getString("defaultGoogleSignInAccount"));
    }

    /**
     * String.valueOf turns null into "null", so ("googleSignInAccount", "a") gives
     * "googleSignInAccount:a" and a null second part gives "googleSignInAccount:null". The
     * capacity is exactly the final length.
     */
    private static String buildKey(String name, String second) {
        String namePart = String.valueOf(name);
        String secondPart = String.valueOf(second);
        StringBuilder stringBuilder = new StringBuilder(((1 + namePart.length()) + secondPart.length()));
        stringBuilder.append(namePart);
        stringBuilder.append(":");
        stringBuilder.append(secondPart);
        return stringBuilder.toString();
    }

    /**
     * Returns null for an empty name, for a missing entry, or when GoogleSignInAccount.zaa throws
     * JSONException on the stored text.
     */
    @Nullable
    private final GoogleSignInAccount loadAccount(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String accountJson = getString(buildKey("googleSignInAccount", name));
        if (accountJson != null) {
            try {
                return GoogleSignInAccount.zaa(accountJson);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private final String getString(String key) {
        this.lock.lock();
        try {
            return this.preferences.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }
}
