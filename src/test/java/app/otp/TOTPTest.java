package app.otp;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import app.hash.HashProvider;

/** RFC 6238 appendix B, SHA1, 8 digits, 30-second period. */
public class TOTPTest {

    @Test
    public void passcodesMatchRfc6238() {
        TOTP totp = new TOTP("12345678901234567890".getBytes(StandardCharsets.US_ASCII), 30, 8, new HashProvider());

        assertEquals("94287082", totp.generate(59000L));
        assertEquals("07081804", totp.generate(1111111109000L));
        assertEquals("14050471", totp.generate(1111111111000L));
        assertEquals("89005924", totp.generate(1234567890000L));
        assertEquals("69279037", totp.generate(2000000000000L));
    }
}
