/*
 * Loads token accounts from AccountStore, decrypts each seed and PIN config on a background thread
 * pool, and keeps the results as TokenEntry objects in a static list. pendingCount tracks
 * submitted decrypt tasks. When the last task finishes, a registered LoadListener is notified on
 * the main thread, and setListener notifies at once if nothing is pending. List and count changes
 * run under the singleton's lock. Call load() or add() to fill the list, then find() to read an
 * entry.
 */
package app.support;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import crypto.CryptorUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import secureauth.android.token.provider.AccountStore;

public class TokenLoader
{
    public static final String[] COLUMNS = new String[] { "_id", "otp_seed", "pin_enable", "pin_config" };
    /**
     * A cached pool runs the decrypt tasks concurrently, creating threads as needed.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    private static ArrayList<TokenLoader.TokenEntry> entries = new ArrayList();
    /**
     * Incremented for each submitted task and decremented as each task finishes.
     */
    private static int pendingCount = 0;
    private static TokenLoader.LoadListener listener = null;

    public static TokenLoader getInstance() { return TokenLoader.Holder.INSTANCE; }

    private TokenLoader() { }

    /**
     * If nothing is pending, onLoaded runs right away on the caller's thread; for example, setting
     * a listener after every task has finished still notifies it.
     */
    public static void setListener(TokenLoader.LoadListener listener)
    {
        TokenLoader.listener = listener;
        if(pendingCount <= 0) {
            if(listener != null) {
                listener.onLoaded();
            }
        }
    }

    /**
     * Builds a new list holding the same entries with their PIN configs set to null; seeds are
     * kept.
     */
    public synchronized void clearPins()
    {
        ArrayList<TokenLoader.TokenEntry> newEntries = new ArrayList();
        Iterator iterator = entries.iterator();

        while(iterator.hasNext()) {
            TokenLoader.TokenEntry t = (TokenLoader.TokenEntry)iterator.next();
            t.setPinConfig(null);
            newEntries.add(t);
        }

        entries = newEntries;
    }

    public synchronized void clear()
    {
        entries.clear();
    }

    /**
     * Each cursor row becomes one task, and the tasks finish after load returns; for example, 3
     * rows added to 1 pending task make 4, and the listener fires after all four finish.
     */
    public synchronized void load(final Context context)
    {
        Cursor cursor = AccountStore.queryAccountsCursor(context);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                // Adds this cursor's row count to any tasks still pending from earlier calls.
                pendingCount += cursor.getCount();
                do {
                    final String id = cursor.getString(0);
                    final String seed = cursor.getString(1);
                    // The PIN config is read only when pin_enable is non-zero; otherwise null is
                    // passed on.
                    boolean pinEnabled = cursor.getInt(2) != 0;
                    final String pinCfg = pinEnabled?cursor.getString(3):null;
                    executor.submit(this.loadTokenTask(context, id, seed, pinCfg));
                } while(cursor.moveToNext());
            }
            // The tasks capture copied strings rather than the cursor, so it can be closed right
            // after the tasks are submitted.
            cursor.close();
        }
    }

    /**
     * Removes only the first entry with this id; returning right after the removal stops iteration
     * over the changed list, which avoids a ConcurrentModificationException.
     */
    public synchronized void remove(String id)
    {
        Iterator iterator = entries.iterator();

        while(iterator.hasNext()) {
            TokenLoader.TokenEntry t = (TokenLoader.TokenEntry)iterator.next();
            if(t.getId().equals(id)) {
                entries.remove(t);
                return;
            }
        }

    }

    /**
     * Returns the first entry whose id matches, or null when none does.
     */
    public synchronized TokenLoader.TokenEntry find(String id)
    {
        Iterator iterator = entries.iterator();
        TokenLoader.TokenEntry t;
        do {
            if(!iterator.hasNext()) {
                return null;
            }

            t = (TokenLoader.TokenEntry)iterator.next();
        } while(!t.getId().equals(id));

        return t;
    }

    /**
     * The old entry is removed at once but the replacement is added only when its task finishes,
     * so find(id) returns null in between.
     */
    public synchronized void add(final Context context, final String id, final String seed, final String pinCfg)
    {
        remove(id);
        ++pendingCount;
        executor.submit(this.loadTokenTask(context, id, seed, pinCfg));
    }

    private Runnable loadTokenTask(final Context context, final String id, final String seed, final String pinCfg)
    {
        return new Runnable() {
            public void run() {
                // If decryption throws, the entry is still added: if the seed decrypts but the PIN
                // config throws, the entry keeps the seed with a null PIN config.
                String decryptedSeed = null;
                String decryptedPinCfg = null;

                try {
                    decryptedSeed = CryptorUtil.decrypt(context, seed);
                    decryptedPinCfg = CryptorUtil.decrypt(context, pinCfg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Adding the entry and decrementing under the loader's lock, which the list and
                // count methods also take, keeps concurrent tasks from losing updates.
                synchronized(TokenLoader.this) {
                    TokenLoader.entries.add(new TokenLoader.TokenEntry(id, decryptedSeed, decryptedPinCfg));
                    --TokenLoader.pendingCount;
                    if(TokenLoader.pendingCount <= 0) {
                        if(TokenLoader.listener != null) {
                            // The count is reset to zero before the notification is posted.
                            TokenLoader.pendingCount = 0;
                            // The notification is posted to the main looper, so onLoaded runs on
                            // the UI thread after this lock is released.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    // The listener may have been set to null since the post.
                                    if(TokenLoader.listener != null) {
                                        TokenLoader.listener.onLoaded();
                                    }
                                }
                            });
                        }
                    }

                }
            }
        };
    }

    private static class Holder
    {
        /**
         * Created on the first getInstance() call; class initialisation makes that creation
         * thread-safe.
         */
        private static final TokenLoader INSTANCE = new TokenLoader();
    }

    /**
     * An inner class, so each entry holds a reference to its TokenLoader; the private constructor
     * lets only the loader create entries.
     */
    public class TokenEntry
    {
        private String id;
        private String pinConfig;
        private String otpSeed;

        public String getId() { return this.id; }

        public String getPinConfig() {
            return this.pinConfig;
        }

        public String getOtpSeed() {
            return this.otpSeed;
        }

        public void setPinConfig(String pinConfig) {
            this.pinConfig = pinConfig;
        }

        private TokenEntry(String id, String seed, String pinConfig) {
            this.id = id;
            this.pinConfig = pinConfig;
            this.otpSeed = seed;
        }
    }

    public interface LoadListener
    {
        void onLoaded();
    }
}
