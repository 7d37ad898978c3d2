/*
 * Result of one CloudApi call, holding the HTTP status, the reason phrase execute set for non-200
 * codes, and the parsed JSON body.
 */
package app.cloud;

import org.json.JSONObject;

public class CloudResponse {
    private JSONObject body;
    private String message;
    private int statusCode;

    CloudResponse(int statusCode, String message, JSONObject body) {
        this.statusCode = statusCode;
        this.message = message;
        this.body = body;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public JSONObject getBody() {
        return this.body;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Any 2xx code counts, so 201 and 204 succeed even though execute still stores a message for
     * them.
     */
    public boolean isSuccess() {
        return this.statusCode >= 200 && this.statusCode < 300;
    }

    /**
     * optString gives "" for a missing key, so true means "status" or "error" equals "expired", as
     * in {"error":"expired"}; a null body gives false.
     */
    public boolean isExpired() {
        boolean z = false;
        if (this.body == null) {
            return false;
        }
        String status = this.body.optString("status");
        String error = this.body.optString("error");
        if ((status != null && status.equals("expired")) || (error != null && error.equals("expired"))) {
            z = true;
        }
        return z;
    }
}
