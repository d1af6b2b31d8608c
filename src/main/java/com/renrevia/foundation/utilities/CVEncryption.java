package com.renrevia.foundation.utilities;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import com.renrevia.foundation.exceptions.CVSecurityException;

/**
 * Symmetric encryption (AES/GCM) of stored secrets and of the parameters of link-back URLs, and
 * the salted hashes of passwords (the form UserInformation stores). The
 * key is derived from the setting encryption.key. The result is Base64 text (URL-safe for URLs)
 * of a random 12-byte IV followed by the cipher text.
 */
public class CVEncryption {

	private static final Logger logger = Logger.getLogger(CVEncryption.class);

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final String PASSWORD_PREFIX = "PBKDF2$";
	private static final int PASSWORD_ITERATIONS = 600000;
	private static final int PASSWORD_SALT_LENGTH = 16;

	private CVEncryption() {
	}

	private static SecretKeySpec key() throws GeneralSecurityException {
		String secret = Application.getProperty("encryption.key");
		if (secret == null || secret.length() == 0) {
			throw new GeneralSecurityException("The setting encryption.key is missing");
		}
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		byte[] keyBytes = new byte[16];
		System.arraycopy(digest, 0, keyBytes, 0, keyBytes.length);
		return new SecretKeySpec(keyBytes, "AES");
	}

	private static byte[] encryptBytes(String text) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] result = new byte[iv.length + cipherText.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
		return result;
	}

	private static String decryptBytes(byte[] data) throws GeneralSecurityException {
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Encrypted text too short");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	/** The text encrypted, as Base64. */
	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Base64.getEncoder().encodeToString(encryptBytes(text));
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to encrypt", e);
		}
	}

	/** The text that encrypt made the given value from. */
	public static String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			return decryptBytes(Base64.getDecoder().decode(encrypted.trim()));
		}
		catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("Unable to decrypt", e);
		}
	}

	/**
	 * The form in which a password is stored: PBKDF2 (HMAC-SHA256) of its text with a random salt, as
	 * "PBKDF2$iterations$salt$hash" (upper-case hexadecimal).
	 */
	public static String hashPassword(String password) throws CVSecurityException {
		try {
			byte[] salt = new byte[PASSWORD_SALT_LENGTH];
			new SecureRandom().nextBytes(salt);
			return PASSWORD_PREFIX + PASSWORD_ITERATIONS + "$" + HexFormat.of().withUpperCase().formatHex(salt) + "$"
					+ HexFormat.of().withUpperCase().formatHex(pbkdf2(password, salt, PASSWORD_ITERATIONS));
		}
		catch (GeneralSecurityException e) {
			throw new CVSecurityException(e);
		}
	}

	private static byte[] pbkdf2(String password, byte[] salt, int iterations) throws GeneralSecurityException {
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
	}

	/**
	 * True when the password is the one stored: in the form hashPassword makes, or the upper-case hexadecimal
	 * SHA-256 digest of its UTF-8 text that passwords were stored as before (first rows, older databases and exports).
	 */
	public static boolean validatePassword(String password, String stored) throws CVSecurityException {
		if (password == null || stored == null) {
			return false;
		}
		try {
			String[] parts = stored.trim().split("\\$");
			if (parts.length == 4 && stored.trim().startsWith(PASSWORD_PREFIX)) {
				return MessageDigest.isEqual(pbkdf2(password, HexFormat.of().parseHex(parts[2]), Integer.parseInt(parts[1])), HexFormat.of().parseHex(parts[3]));
			}
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			return MessageDigest.isEqual(HexFormat.of().withUpperCase().formatHex(digest).getBytes(StandardCharsets.US_ASCII),
					stored.trim().toUpperCase().getBytes(StandardCharsets.US_ASCII));
		}
		catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CVSecurityException(e);
		}
	}

	/** The text encrypted as URL-safe Base64, to pass as a URL parameter. */
	public static String encryptUrl(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(encryptBytes(text));
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to encrypt", e);
		}
	}

	/** The text of a URL parameter made by encryptUrl; null when it cannot be decrypted. */
	public static String decryptUrl(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			return decryptBytes(Base64.getUrlDecoder().decode(encrypted.trim()));
		}
		catch (GeneralSecurityException | IllegalArgumentException e) {
			logger.warn("Unable to decrypt URL parameters", e);
			return null;
		}
	}
}
