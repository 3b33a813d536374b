/*
 * Encrypts and decrypts strings with AES through the Bouncy Castle provider and carries the
 * ciphertext as Base64 text. The static helpers go through one lazily created instance. encrypt
 * and decrypt each register the provider, build the same fixed key and set up a fresh cipher on
 * every call, so a value from encryptSring comes back unchanged through decryptString.
 */
package com.seltetix.surewin_live_map_for_pokemon_go.module;

import android.util.Base64;

import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoAndroid {

    private static CryptoAndroid instance = null;

    // 秘密鍵を指定する。
    private static final byte[] keyValue =
        new byte[] { 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '0' };

    /**
     * ECB mode takes no IV, so cipher.init needs only the key. PKCS7 padding accepts input of any
     * length; for example, 5 UTF-8 bytes pad to one 16-byte block.
     */
    private static final String ALGORITHM = "AES/ECB/PKCS7Padding";

    public static CryptoAndroid getInstance() {
        if (instance == null) {
            instance = new CryptoAndroid();
        }
        return instance;
    }

    public static String encryptSring(String value) throws Exception {
        return getInstance().encrypt(value);
    }

    public static String decryptString(String encryptedValue) throws Exception {
        return getInstance().decrypt(encryptedValue);
    }

    public String encrypt(String valueToEnc) throws Exception {

        Security.addProvider(new BouncyCastleProvider());

        Key key = generateKey();
        // "BC" names the provider registered just above, so that registration has to come before
        // this lookup.
        Cipher cipher = Cipher.getInstance(ALGORITHM, "BC");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encValue = cipher.doFinal(valueToEnc.getBytes("UTF8"));
        String encryptedValue = Base64.encodeToString(encValue, Base64.DEFAULT);
        return encryptedValue;
    }

    public String decrypt(String encryptedValue) throws Exception {

        Security.addProvider(new BouncyCastleProvider());

        Key key = generateKey();
        Cipher cipher = Cipher.getInstance(ALGORITHM, "BC");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Both sides use Base64.DEFAULT, so the line breaks that encodeToString inserts are
        // accepted here.
        byte[] decodedValue = Base64.decode(encryptedValue, Base64.DEFAULT);
        byte[] decValue = cipher.doFinal(decodedValue);
        String decryptedValue = new String(decValue);
        return decryptedValue;
    }

    private Key generateKey() throws Exception {
        // The 16 key bytes give AES-128, and the key is rebuilt from the same array on every call.
        Key key = new SecretKeySpec(keyValue, ALGORITHM);
        return key;
    }
}
