/*
 * Encrypts and decrypts short strings for storage. getSecretKeyFromDeviceId derives a key,
 * encodeContent puts a random IV before the ciphertext and marks the Base64 result with a prefix,
 * and decodeContent reverses this, using isEncoded to reject unmarked input. Encoding and decoding
 * need a key from the same device id, or decoding fails with an exception.
 */
package com.lorbetra.esignapp.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifratura delle password salvate nel database: AES/CBC con una chiave derivata dall'id del
 * dispositivo. Il testo cifrato e' "aes:" seguito dal Base64 di IV e dati cifrati.
 */
public class SecurityManager {

    private static final String PREFISSO = "aes:";
    private static final String TRASFORMAZIONE = "AES/CBC/PKCS5Padding";
    /**
     * 16 bytes, the AES block size, which CBC needs as the IV length.
     */
    private static final int LUNGHEZZA_IV = 16;

    /**
     * Chiave AES a 128 bit: i primi 16 byte dello SHA-256 dell'id del dispositivo.
     */
    public static SecretKey getSecretKeyFromDeviceId(String deviceId) throws Exception {
        if (deviceId == null) {
            throw new IllegalArgumentException("id del dispositivo mancante");
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8));
        // SHA-256 gives 32 bytes and the first 16 make a 128-bit key, so the same device id always
        // gives the same key.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static String encodeContent(String content, SecretKey key) throws Exception {
        byte[] iv = new byte[LUNGHEZZA_IV];
        // A new IV on every call, so encrypting the same text twice gives different output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRASFORMAZIONE);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] cifrato = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        // The IV fills bytes 0 to 15 and the ciphertext follows. A 5-byte password pads to one
        // 16-byte block, 32 bytes in all, which Base64 turns into 44 characters after the prefix.
        byte[] tutto = new byte[iv.length + cifrato.length];
        System.arraycopy(iv, 0, tutto, 0, iv.length);
        System.arraycopy(cifrato, 0, tutto, iv.length, cifrato.length);
        return PREFISSO + Base64.encodeToString(tutto, Base64.NO_WRAP);
    }

    /**
     * Lancia un'eccezione se content non e' cifrato o se la chiave non e' quella giusta.
     */
    public static String decodeContent(String content, SecretKey key) throws Exception {
        if (!isEncoded(content)) {
            throw new IllegalArgumentException("contenuto non cifrato");
        }
        byte[] tutto = Base64.decode(content.substring(PREFISSO.length()), Base64.NO_WRAP);
        // Padded ciphertext is at least one block long, so data no longer than the IV alone cannot
        // be valid.
        if (tutto.length <= LUNGHEZZA_IV) {
            throw new IllegalArgumentException("contenuto cifrato troppo corto");
        }
        Cipher cipher = Cipher.getInstance(TRASFORMAZIONE);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(tutto, 0, LUNGHEZZA_IV));
        // With the wrong key the padding check usually fails here, and the exception goes to the
        // caller.
        byte[] chiaro = cipher.doFinal(tutto, LUNGHEZZA_IV, tutto.length - LUNGHEZZA_IV);
        return new String(chiaro, StandardCharsets.UTF_8);
    }

    public static boolean isEncoded(String content) {
        return content != null && content.startsWith(PREFISSO);
    }
}
