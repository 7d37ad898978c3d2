package app.accounts;

import org.json.JSONObject;

import app.util2.JsonUtil;

/**
 * One account of the legacy store, read from its JSON object. The seed is kept in plain text; the
 * storage upgrade encrypts it on the way into the provider.
 */
public class AccountEntry {
    private final JSONObject json;

    AccountEntry(JSONObject json) {
        this.json = json;
    }

    /**
     * "qrcode" for accounts enrolled from a QR code, otherwise the server URL.
     */
    public String getUrl() {
        return JsonUtil.optString(json, "url");
    }

    public String getName() {
        return JsonUtil.optString(json, "name");
    }

    public long getServerTime() {
        return json.optLong("serverTime");
    }

    public String getSeed() {
        return JsonUtil.optString(json, "seed");
    }

    public int getOtpPeriod() {
        return json.optInt("otpPeriod");
    }

    public int getOtpLength() {
        return json.optInt("otpLength");
    }
}
