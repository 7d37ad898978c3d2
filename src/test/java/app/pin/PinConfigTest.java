/*
 * Unit tests for PinConfig: the round trip between an object and its string form, null results for
 * unreadable text, and merging several configs into the strictest one.
 */
package app.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PinConfigTest {

    @Test
    public void parseRestoresWhatSerializeWrites() {
        // The assertions below map the constructor's numbers: 5 is the attempt limit, 90 the
        // timeout and 6 the PIN length.
        PinConfig config = PinConfig.parse(new PinConfig(true, 5, 90, 6).serialize());

        assertEquals(5, config.getMaxAttempts());
        assertEquals(90, config.getTimeout());
        assertEquals(6, config.getPinLength());
        assertEquals(new PinConfig().getVersion(), config.getVersion());
        // Parsing the text from getPin must give a config whose toConfigString equals serialize.
        assertEquals(config.serialize(), PinConfig.parse(config.getPin()).toConfigString());
    }

    @Test
    public void unreadableTextParsesToNull() {
        assertNull(PinConfig.parse(null));
        assertNull(PinConfig.parse("garbage"));
        assertNull(PinConfig.parse("{}"));
    }

    @Test
    public void emptyConfigParsesBackWithoutAttemptLimit() {
        PinConfig empty = PinConfig.parse(new PinConfig().serialize());

        assertNotNull(empty);
        // A default config carries no positive attempt limit, and getMaxAttemptsIfPinSet reports 0
        // for it.
        assertTrue(empty.getMaxAttempts() <= 0);
        assertEquals(0, empty.getMaxAttemptsIfPinSet());
    }

    @Test
    public void mergeKeepsTheStrictest() {
        PinConfig merged = new PinConfig();
        // Worked merge: attempts min(10, 3) = 3, timeout min(120, 300) = 120, PIN length max(4, 6)
        // = 6; the null merge changes nothing.
        merged.merge(new PinConfig(false, 10, 120, 4));
        merged.merge(null);
        merged.merge(new PinConfig(true, 3, 300, 6));

        assertEquals(3, merged.getMaxAttempts());
        assertEquals(120, merged.getTimeout());
        assertEquals(6, merged.getPinLength());
        assertEquals(3, merged.getMaxAttemptsIfPinSet());
    }

    @Test
    public void configWithoutPinLengthLocksNothing() {
        // A PIN length of 0 gives no positive attempt limit, even with 10 attempts configured.
        assertFalse(new PinConfig(false, 10, 120, 0).getMaxAttemptsIfPinSet() > 0);
    }
}
