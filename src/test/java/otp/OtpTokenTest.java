/*
 * Checks OtpToken's passcodes against RFC 6238 test vectors, and checks that a null or non-Base32
 * secret makes the constructor throw OtpException.
 */
package otp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.hash.HashProvider;

/** RFC 6238 appendix B, SHA1, 8 digits, 30-second period; the seed "12345678901234567890" in Base32. */
public class OtpTokenTest {

    @Test
    public void passcodesMatchRfc6238() throws OtpException {
        OtpToken token = new OtpToken("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 30, 8, new HashProvider());

        // Times are in milliseconds: 59000 ms is 59 s, which is step floor(59 / 30) = 1.
        assertEquals("94287082", token.getPasscode(59000L));
        assertEquals("07081804", token.getPasscode(1111111109000L));
        assertEquals("14050471", token.getPasscode(1111111111000L));
        assertEquals("89005924", token.getPasscode(1234567890000L));
        assertEquals("69279037", token.getPasscode(2000000000000L));
    }

    @Test(expected = OtpException.class)
    public void nullSecretIsRejected() throws OtpException {
        new OtpToken(null, 30, 6, new HashProvider());
    }

    @Test(expected = OtpException.class)
    public void nonBase32SecretIsRejected() throws OtpException {
        new OtpToken("not base32!", 30, 6, new HashProvider());
    }
}
