/*
 * Shared array of eight account field key strings in a fixed order.
 */
package wear;

public class AccountFieldNames {

    public final static String[] fieldNames = {
        "sid",
        "pos",
        "acc_name",
        "name",
        "otp_seed",
        "otp_period",
        "otp_len",
        "pin_config"
    };

}
