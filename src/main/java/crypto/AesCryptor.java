/*
 * Encrypts and decrypts with a javax.crypto Cipher built from the transformation string and key
 * given at construction. encrypt turns UTF-8 text into "base64(iv):base64(ciphertext)" via
 * encryptBytes, and decrypt splits that form back apart and passes the bytes to decryptBytes. Both
 * byte-level methods get their parameter spec from createParameterSpec. Cipher errors are logged
 * and become a null result. InvalidKeyException is the exception: it is rethrown, and on API 23+ a
 * keystore UserNotAuthenticatedException is rethrown wrapped in NotAuthenticatedException.
 */
package crypto;

import android.os.Build;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import app.util2.Logger;

public class AesCryptor {
	/**
	 * The mode is detected by substring, so the transformation must spell it with slashes, as in
	 * "AES/GCM/NoPadding", for "/GCM/", "/CBC/" or "/ECB/" to match.
	 */
	private Key key = null;
	private String transformation = null;

	public AesCryptor(String transformation, Key key) {
		this.key = key;
		this.transformation = transformation;
	}

	/**
	 * tagLengthBytes is the GCM tag length in bytes and is turned into bits below. A null params
	 * gives a null spec, and so does any mode other than GCM or CBC.
	 */
	private AlgorithmParameterSpec createParameterSpec(int tagLengthBytes, byte[] params) {
		AlgorithmParameterSpec spec = null;
		Logger.logDebugForObject(this, "createAlgorithmParameterSpec");

		if (params != null) {
			if (this.transformation.contains("/GCM/")) {
				Logger.logDebugForObject(this, "GCM");

				// Below API 23 (M) the IV goes in as a plain IvParameterSpec and the tag length is
				// not used.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Logger.logDebugForObject(this, "new GCMParameterSpec with tag len " + tagLengthBytes);
					// 16 bytes gives a 128-bit tag and 12 bytes a 96-bit one; these are the two
					// lengths decrypt can pass.
					spec = new GCMParameterSpec(tagLengthBytes * 8, params);
				} else {
					Logger.logDebugForObject(this, "new IvParameterSpec");
					spec = new IvParameterSpec(params);
				}
			} else if (this.transformation.contains("/CBC/")) {

				Logger.logDebugForObject(this, "CBC");

				spec = new IvParameterSpec(params);
			}
		}

		return spec;
	}

	private byte[] decryptBytes(int tagLengthBytes, byte[] data, byte[] iv) throws InvalidKeyException {

		byte[] decrypted = null;

		// The lock is on the class, not the instance, so Cipher work is serialized across every
		// AesCryptor.
		synchronized (AesCryptor.class) {
			if (data != null) {

				try {
					Cipher cipher = null;

					// A null IV forces ECB. If the configured mode is not ECB, a fixed
					// AES/ECB/PKCS7Padding cipher replaces it, so a call without an IV ignores the
					// configured mode.
					boolean ecb = iv == null;

					if (ecb && !this.transformation.contains("/ECB/")) {
						cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
					} else {
						cipher = Cipher.getInstance(this.transformation);
					}

					// With iv null this yields a null spec, which is what the ECB cipher is
					// initialized with.
					AlgorithmParameterSpec spec = createParameterSpec(tagLengthBytes, iv);

					cipher.init(Cipher.DECRYPT_MODE, this.key, spec);

					// For GCM, doFinal also verifies the tag. A mismatch throws
					// AEADBadTagException, a BadPaddingException subclass, which is caught below
					// and gives null.
					decrypted = cipher.doFinal(data);
				} catch (NoSuchAlgorithmException e) {
					Logger.logErrorForObjectWithThrowable(this, "Failed to decrypt", e);
				} catch (NoSuchPaddingException e) {
					Logger.logErrorForObjectWithThrowable(this, "Failed to decrypt", e);
				} catch (IllegalBlockSizeException e) {
					Logger.logErrorForObjectWithThrowable(this, "Failed to decrypt", e);
				} catch (InvalidAlgorithmParameterException e) {
					Logger.logErrorForObjectWithThrowable(this, "Failed to decrypt", e);
				} catch (BadPaddingException e) {
					Logger.logErrorForObjectWithThrowable(this, "Failed to decrypt", e);
				} catch (InvalidKeyException e) {
					// UserNotAuthenticatedException exists only from API 23, hence the version
					// guard. CryptorUtil tests for the wrapping NotAuthenticatedException to tell
					// a locked key from other key failures.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (e instanceof UserNotAuthenticatedException) {
							throw new NotAuthenticatedException(e);
						}
					}

					Logger.logErrorForObjectWithThrowable(this, "Failed to decrypt", e);
					// Any other key failure is logged and rethrown unchanged.
					throw e;
				}
			}
		}

		return decrypted;
	}

	/**
	 * Accepts either "ivBase64:cipherBase64" or bare Base64 ciphertext. An embedded IV overrides
	 * the iv argument and uses a 16-byte tag. Without one, the iv argument is used with a 12-byte
	 * tag, and if that is null too, decryptBytes falls back to ECB. Returns null for null input,
	 * malformed Base64 or any decryption failure.
	 */
	public String decrypt(String data, byte[] iv) throws InvalidKeyException {
		Logger.logDebugForObject(this, "decrypt String->String");

		String decrypted = null;

		if (data == null) {
			return decrypted;
		}

		byte[] encrypted = null;

		// GCM tag length in bytes
		int tagLengthBytes = 16;

		// Only the first colon splits. Base64 text has no colons, so everything after it is
		// ciphertext.
		int separator = data.indexOf(":");

		try {
			byte[] separatedIv = null;

			if (separator == -1) {
				Logger.logDebugForObject(this, "data doesn't contain IV");

				encrypted = Base64.decode(data, Base64.DEFAULT);
			} else {
				Logger.logDebugForObject(this, "data contains IV");

				separatedIv = Base64.decode(data.substring(0, separator), Base64.DEFAULT);

				encrypted = Base64.decode(data.substring(separator + 1), Base64.DEFAULT);
			}

			if (separatedIv == null) {
				Logger.logDebugForObject(this, "IV is null, use legacy global IV");

				// Without an embedded IV the tag shrinks from 16 to 12 bytes, i.e. from 128 to 96
				// bits.
				tagLengthBytes = 12;
			} else {
				iv = separatedIv;
			}

			byte[] decryptedBytes = this.decryptBytes(tagLengthBytes, encrypted, iv);

			if (decryptedBytes != null) {
				// The plaintext is read as UTF-8, matching how encrypt produced the bytes.
				decrypted = new String(decryptedBytes, Charset.forName("UTF-8"));
			}

		} catch (IllegalArgumentException e) {
			// Base64.decode throws IllegalArgumentException on malformed input; that is logged
			// here and the result stays null.
			Logger.logErrorForObjectWithThrowable(this, "Failed to decrypt", e);
		}

		return decrypted;
	}

	/**
	 * Returns the ciphertext together with the IV actually used. That is the caller's iv with a
	 * 16-byte tag, or the IV the Cipher generated when iv is null. Returns null for null data or a
	 * logged cipher error.
	 */
	public CipherPayload encryptBytes(byte[] data, byte[] iv) throws InvalidKeyException {
		byte[] encrypted = null;

		synchronized (AesCryptor.class) {
			if (data != null) {
				try {
					Cipher cipher = Cipher.getInstance(this.transformation);

					AlgorithmParameterSpec spec = null;

					// If no incoming IV data are provided, let the Cipher generate the IV
					if (iv != null) {
						// tag is currently 128 bits
						int tagLengthBytes = 16;

						spec = createParameterSpec(tagLengthBytes, iv);
					}

					cipher.init(Cipher.ENCRYPT_MODE, this.key, spec);

					encrypted = cipher.doFinal(data);

					// getIV returns null for modes with no IV, such as ECB; encrypt then writes no
					// IV prefix.
					return new CipherPayload(encrypted, iv == null ? cipher.getIV() : iv);

				} catch (NoSuchAlgorithmException e) {
					Logger.logErrorForObjectWithThrowable(this, "Failed to encrypt", e);
				} catch (NoSuchPaddingException e) {
					Logger.logErrorForObjectWithThrowable(this, "Failed to encrypt", e);
				} catch (IllegalBlockSizeException e) {
					Logger.logErrorForObjectWithThrowable(this, "Failed to encrypt", e);
				} catch (InvalidAlgorithmParameterException e) {
					Logger.logErrorForObjectWithThrowable(this, "Failed to encrypt", e);
				} catch (BadPaddingException e) {
					Logger.logErrorForObjectWithThrowable(this, "Failed to encrypt", e);
				} catch (InvalidKeyException e) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (e instanceof UserNotAuthenticatedException) {
							throw new NotAuthenticatedException(e);
						}
					}

					Logger.logErrorForObjectWithThrowable(this, "Failed to encrypt", e);

					throw e;
				}
			}
		}

		return null;
	}

	/**
	 * NO_WRAP keeps both Base64 parts free of line breaks, and decrypt splits them at the colon.
	 * For example, a 12-byte IV encodes to 16 Base64 characters before the colon. Returns null for
	 * null input or when encryptBytes returns null.
	 */
	public String encrypt(String data, byte[] iv) throws InvalidKeyException {
		Logger.logDebugForObject(this, "encrypt String->String");

		String encrypted = null;

		if (data == null) {
			return encrypted;
		}

		CipherPayload payload = this.encryptBytes(data.getBytes(Charset.forName("UTF-8")), iv);

		if (payload == null) {
			return encrypted;
		}

		encrypted =
			(payload.iv != null ? Base64.encodeToString(payload.iv, Base64.NO_WRAP) + ":" : "")
			+ Base64.encodeToString(payload.ciphertext, Base64.NO_WRAP);

		return encrypted;
	}

}
