/*
 * Round-trips a Base32 seed through CryptorUtil.encrypt and decrypt, after checking that
 * isAuthenticated passes for the "Authenticate" SecurePrefs alias.
 */
package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric has no AndroidKeyStore, so the key is CryptorUtil's legacy key. */
@RunWith(RobolectricTestRunner.class)
public class CryptorUtilTest {

    @Test
    public void decryptRestoresWhatEncryptWrites() throws NotAuthenticatedException {
        Context context = ApplicationProvider.getApplicationContext();

        assertTrue(CryptorUtil.isAuthenticated(context, SecurePrefs.forAlias(context, "Authenticate")));

        String encrypted = CryptorUtil.encrypt(context, "GEZDGNBVGY3TQOJQ");

        assertNotNull(encrypted);
        // The stored form must differ from the plaintext, and decrypt must give back the exact
        // original.
        assertNotEquals("GEZDGNBVGY3TQOJQ", encrypted);
        assertEquals("GEZDGNBVGY3TQOJQ", CryptorUtil.decrypt(context, encrypted));
    }
}
