/*
 * Mutable pair of a ciphertext and the IV used to produce it, returned by AesCryptor.encryptBytes.
 */
package crypto;

public class CipherPayload {

    public byte[] ciphertext = null;
    public byte[] iv = null;

    public CipherPayload(byte[] ciphertext, byte[] iv) {
        this.ciphertext = ciphertext;
        this.iv = iv;
    }

}
