package com.landarel.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes passwords with PBKDF2 (HMAC-SHA256) and a random salt. A stored
 * hash reads {@code iterations:salt:hash}, salt and hash in Base64.
 */
public class PasswordHashing {

    /** Key derivation algorithm */
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

    /** Number of iterations for new hashes */
    private static final int ITERATIONS = 65536;

    /** Length of the salt in bytes */
    private static final int SALT_LENGTH = 16;

    /** Length of the hash in bits */
    private static final int KEY_LENGTH = 256;

    /** Characters of random strings */
    private static final String CHARACTERS =
        "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    /** Source of salts and random strings */
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHashing() {
        // does nothing
    }

    /**
     * Hashes a password with a new random salt.
     *
     * @param password the password
     * @return the stored form of the salted hash
     * @throws IllegalArgumentException if
     * the password is null
     */
    public static String generateHash(final String password) {
        if (password == null) {
            throw new IllegalArgumentException();
        }

        final byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);

        final Base64.Encoder encoder = Base64.getEncoder();
        return ITERATIONS + ":" + encoder.encodeToString(salt) + ":"
            + encoder.encodeToString(hash(password, salt, ITERATIONS, KEY_LENGTH));
    }

    /**
     * Checks a password against a stored hash.
     *
     * @param password the password
     * @param hash the stored form of a salted hash
     * @return true if the password matches the hash; false
     * if it does not, or if either is null or the hash is
     * not in the stored form
     */
    public static boolean checkHash(final String password, final String hash) {
        if (password == null || hash == null) {
            return false;
        }

        final String[] parts = hash.split(":");
        if (parts.length != 3) {
            return false;
        }

        try {
            final int iterations = Integer.parseInt(parts[0]);
            final byte[] salt = Base64.getDecoder().decode(parts[1]);
            final byte[] expected = Base64.getDecoder().decode(parts[2]);

            if (iterations <= 0 || expected.length == 0) {
                return false;
            }

            return MessageDigest.isEqual(expected,
                hash(password, salt, iterations, expected.length * 8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Generates a random string of letters and
     * digits, leaving out those that look alike.
     *
     * @param length the length of the string
     * @return the random string
     */
    public static String generateRandomString(final int length) {
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < length; i++) {
            builder.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }

        return builder.toString();
    }

    /**
     * Derives the hash of a password.
     *
     * @param password the password
     * @param salt the salt
     * @param iterations the number of iterations
     * @param length the length of the hash in bits
     * @return the hash
     */
    private static byte[] hash(final String password, final byte[] salt,
                               final int iterations, final int length) {
        final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, length);

        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }

}
