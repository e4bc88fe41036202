/*
 * Turns text and a password into AES-GCM ciphertext and back, and turns text into a SHA-256 hex
 * digest. encrypt draws a new salt and IV, has cipher derive a 256-bit key from the password with
 * PBKDF2, and returns the ciphertext with both, so decrypt must be handed that same salt and IV to
 * rebuild the key and nonce. Only a failed tag check reaches the caller as a checked exception;
 * every other security failure is wrapped in IllegalStateException.
 */
package com.alvoza.lockit.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encryption of document content and the hashes kept in doc_hashes. The key comes from
 * the password and a random salt; every encryption uses a fresh salt and IV. AES/GCM checks its
 * tag on decryption, so a wrong password always ends in a BadPaddingException.
 */
public class StringCrypt {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final String KEY_FACTORY = "PBKDF2WithHmacSHA1";
    /**
     * The key is derived again on every encrypt and decrypt call, so each call pays these 10000
     * PBKDF2 rounds.
     */
    private static final int KEY_ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    /**
     * 12 bytes is the usual GCM nonce length.
     */
    private static final int IV_BYTES = 12;
    /**
     * GCM appends this 128-bit tag to the ciphertext, so the ciphertext is 16 bytes longer than
     * the UTF-8 plaintext; for example "secret" gives 22 bytes.
     */
    private static final int TAG_BITS = 128;
    /**
     * One generator is shared by all calls and supplies both the salts and the IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Ciphertext with the salt and IV it was made with.
     */
    public static class StringCryptObject {
        public byte[] ciphertext;
        public byte[] salt;
        public byte[] iv;

        public StringCryptObject(byte[] ciphertext, byte[] salt, byte[] iv) {
            this.ciphertext = ciphertext;
            this.salt = salt;
            this.iv = iv;
        }
    }

    public static StringCryptObject encrypt(String plaintext, String password) {
        byte[] salt = randomBytes(SALT_BYTES);
        byte[] iv = randomBytes(IV_BYTES);
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iv);
            // UTF-8 is used here and in decrypt, so text that is not ASCII round-trips unchanged.
            return new StringCryptObject(cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)), salt, iv);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(StringCryptObject sco, String password) throws BadPaddingException {
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, sco.salt, sco.iv);
            return new String(cipher.doFinal(sco.ciphertext), StandardCharsets.UTF_8);
        } catch (BadPaddingException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * SHA-256 of the text, as lower-case hex.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // For %x a negative byte is printed as its unsigned value, so -1 gives "ff" and
                // the 32-byte digest always gives 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KEY_ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance(KEY_FACTORY).generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance(CIPHER);
        // Decryption must use the same tag length and IV as encryption, or the tag check fails.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
