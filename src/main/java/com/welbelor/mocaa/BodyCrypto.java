/*
 * Encrypts and decrypts strings for the platform protocol and derives hashes, all built on one
 * SHA-256 helper. The one-argument encrypt and decrypt read the client secret from the SDK config
 * on every call, so the SDK must be set up first; the two-argument forms take the secret directly.
 * A fresh random nonce on each call means encrypting the same text twice gives different output,
 * and decrypt reverses the byte layout that encrypt writes.
 */
package com.welbelor.mocaa;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Body encryption of the platform protocol: AES-GCM under a 256-bit key made from the client
 * secret both ends share (SHA-256 of it). The text form is Base64 of the 12-byte nonce followed
 * by the sealed bytes. Failures come out as unchecked exceptions.
 */
public class BodyCrypto {
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String encrypt(String plain) {
        return encrypt(plain, MocaaSDK.getSdk().getConfig().getClientSecret());
    }

    public static String decrypt(String encrypted) {
        return decrypt(encrypted, MocaaSDK.getSdk().getConfig().getClientSecret());
    }

    public static String encrypt(String plain, String secret) {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            // A new nonce on every call keeps each nonce and key pair unique, as GCM requires.
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, makeKey(secret), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[NONCE_LENGTH + sealed.length];
            System.arraycopy(nonce, 0, out, 0, NONCE_LENGTH);
            System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String encrypted, String secret) {
        // Invalid Base64 throws from the decoder before the try block, and input shorter than
        // twelve bytes is rejected by the parameter spec. A wrong secret or altered bytes fail the
        // tag check and come out as IllegalArgumentException.
        byte[] in = Base64.getDecoder().decode(encrypted.trim());
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, makeKey(secret), new GCMParameterSpec(TAG_BITS, in, 0, NONCE_LENGTH));
            return new String(cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A one-way key for a value (hex SHA-256), for example the account id the store keeps.
     */
    public static String KeyGenerate(String value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(value)) {
            // Two lowercase hex digits per byte, so the result is always 64 characters long.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static SecretKeySpec makeKey(String secret) {
        return new SecretKeySpec(sha256(secret), "AES");
    }

    private static byte[] sha256(String value) {
        try {
            // String.valueOf turns a null value into the text "null", so null is hashed as that
            // word instead of failing.
            return MessageDigest.getInstance("SHA-256").digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
