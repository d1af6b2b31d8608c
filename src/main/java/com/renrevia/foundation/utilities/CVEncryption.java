package com.renrevia.foundation.utilities;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import com.renrevia.foundation.exceptions.CVSecurityException;

/**
 * Symmetric encryption (AES/GCM) of stored secrets and of the parameters of link-back URLs, and
 * the digests of passwords (the form UserInformation stores). The
 * key is derived from the setting encryption.key. The result is Base64 text (URL-safe for URLs)
 * of a random 12-byte IV followed by the cipher text.
 */
public class CVEncryption {

	private static final Logger logger = Logger.getLogger(CVEncryption.class);

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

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

	/** The form in which a password is stored: the upper-case hexadecimal SHA-256 digest of its UTF-8 text. */
	public static String hashPassword(String password) throws CVSecurityException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		}
		catch (GeneralSecurityException e) {
			throw new CVSecurityException(e);
		}
	}

	/** True when the password is the one stored (in the form hashPassword makes). */
	public static boolean validatePassword(String password, String stored) throws CVSecurityException {
		if (password == null || stored == null) {
			return false;
		}
		return MessageDigest.isEqual(hashPassword(password).getBytes(StandardCharsets.US_ASCII),
				stored.trim().toUpperCase().getBytes(StandardCharsets.US_ASCII));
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
