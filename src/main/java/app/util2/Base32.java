/*
 * Decodes Base32 text in the standard A–Z, 2–7 alphabet into bytes. One shared instance holds the
 * alphabet, a character-to-index map, and a bit width and mask derived from the alphabet's length,
 * and the static decode sends every call to it. Input is cleaned first. Each symbol's bits are
 * then shifted into an int accumulator, and a byte is emitted whenever at least eight bits have
 * built up.
 */
package app.util2;

import java.util.HashMap;
import java.util.Locale;

public class Base32 {
    private static final Base32 DEFAULT = new Base32("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567");
    private char[] alphabetChars;
    private String alphabet;
    private int mask;
    private int bitsPerChar;

    private HashMap<Character, Integer> charIndex;

    private Base32(String alphabet) {
        this.alphabet = alphabet;
        alphabetChars = alphabet.toCharArray();
        mask = alphabetChars.length - 1;
        // A 32-character alphabet gives 5 bits per character and a mask of 31; this relies on the
        // alphabet length being a power of two.
        bitsPerChar = Integer.numberOfTrailingZeros(alphabetChars.length);
        charIndex = new HashMap<Character, Integer>();
        for(int i = 0; i < alphabetChars.length; ++i)
            charIndex.put(alphabetChars[i], i);
    }

    private static Base32 getDefault() {
        return Base32.DEFAULT;
    }

    public static byte[] decode(String s) throws DecodeException {
        return getDefault().decodeInternal(s);
    }

    private byte[] decodeInternal(String s) throws DecodeException {
        // Dashes, spaces and trailing '=' padding are dropped and letters are uppercased, so
        // "mzxw-6===" decodes the same as "MZXW6".
        s = s.trim()
            .replaceAll("-", "")
            .replaceAll(" ", "")
            .replaceFirst("[=]*$", "")
            .toUpperCase(Locale.US);

        if (s.length() == 0) return new byte[0];

        // The length rounds down, and leftover bits that do not fill a byte are discarded: 8
        // characters give 8*5/8 = 5 bytes, and 3 characters give 15/8 = 1 byte.
        byte[] bytes = new byte[s.length() * bitsPerChar / 8];

        char[] chars = s.toCharArray();
        int buffer = 0;
        int next = 0;
        int bitsLeft = 0;
        for(char c : chars) {
            if (!charIndex.containsKey(c))
                throw new DecodeException("Illegal character: " + c);
            buffer <<= bitsPerChar;
            buffer |= charIndex.get(c) & mask;
            bitsLeft += bitsPerChar;

            if (bitsLeft >= 8) {
                // After two symbols bitsLeft is 10, so the byte is buffer >> 2 and 2 bits stay
                // pending. Older bits shifting off the top of the int do no harm, because only the
                // low bitsLeft bits are ever read.
                bytes[next] = (byte)(buffer >> (bitsLeft - 8));
                bitsLeft -= 8;
                next++;
            }
        }
        return bytes;
    }

    public static class DecodeException extends Exception {
        DecodeException(String msg) { super(msg); }
    }
}
