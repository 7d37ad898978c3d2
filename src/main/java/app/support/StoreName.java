/*
 * Returns "Amazon" when WearableSupport reports a wearable and "Android" otherwise.
 */
package app.support;

public class StoreName
{
    public static String getStoreName()
    {
        if(WearableSupport.isWearable()) {
            return "Amazon";
        }

        return "Android";
    }
}
