package app.pin;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.JsonUtil;

/**
 * The PIN policy of an account, or of the app when merged from its accounts. serialize, getPin and
 * toConfigString all give the same JSON text, which parse reads back.
 */
public class PinConfig {

    // Format version written by this class.
    private static final int VERSION = 1;

    private boolean pinRequired;
    private int failedWipe;
    private int timeout;
    private int pinLength;
    private int version = VERSION;

    /**
     * The empty config: no PIN, no attempt limit. Merging into it gives the strictest of the
     * merged configs.
     */
    public PinConfig() {
    }

    public PinConfig(boolean pinRequired, int failedWipe, int timeoutSeconds, int pinLength) {
        this.pinRequired = pinRequired;
        this.failedWipe = failedWipe;
        this.timeout = timeoutSeconds;
        this.pinLength = pinLength;
    }

    /**
     * Null for null or unreadable text, never an exception.
     */
    public static PinConfig parse(String text) {
        JSONObject json = JsonUtil.parseObject(text);

        if (json == null) {
            return null;
        }

        try {
            PinConfig config = new PinConfig(json.getBoolean("PINControl"), json.getInt("failedwipe"),
                    json.getInt("timeout"), json.getInt("pinlength"));
            config.version = json.getInt("version");
            return config;
        } catch (JSONException e) {
            return null;
        }
    }

    public String serialize() {
        try {
            return new JSONObject()
                    .put("version", version)
                    .put("PINControl", pinRequired)
                    .put("failedwipe", failedWipe)
                    .put("timeout", timeout)
                    .put("pinlength", pinLength)
                    .toString();
        } catch (JSONException e) {
            // Only thrown for non-finite numbers, which these fields cannot hold.
            throw new IllegalStateException(e);
        }
    }

    public String toConfigString() {
        return serialize();
    }

    public String getPin() {
        return serialize();
    }

    /**
     * Keeps the strictest of both: PIN required if either requires it, the longest PIN, and the
     * smallest attempt limit and unlock timeout that are set (0 means not set). A null other is
     * ignored.
     */
    public void merge(PinConfig other) {
        if (other == null) {
            return;
        }

        pinRequired = pinRequired || other.pinRequired;
        failedWipe = smallestSet(failedWipe, other.failedWipe);
        timeout = smallestSet(timeout, other.timeout);
        pinLength = Math.max(pinLength, other.pinLength);
        version = Math.max(version, other.version);
    }

    private static int smallestSet(int a, int b) {
        if (a <= 0) return b;
        if (b <= 0) return a;
        return Math.min(a, b);
    }

    public int getPinLength() {
        return pinLength;
    }

    public int getCount() {
        return pinLength;
    }

    /**
     * Wrong PINs allowed before the data is wiped.
     */
    public int getMaxAttempts() {
        return failedWipe;
    }

    /**
     * Above 0 only when the config puts the account behind a PIN (a PIN length above 0, the same
     * rule as pin_enable).
     */
    public int getMaxAttemptsIfPinSet() {
        return pinLength > 0 ? failedWipe : 0;
    }

    /**
     * The unlock timeout in seconds.
     */
    public int getTimeout() {
        return timeout;
    }

    public int getVersion() {
        return version;
    }

}
