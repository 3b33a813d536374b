/*
 * Sends a short string through CryptoAndroid: the encrypted text, once trimmed, must differ from
 * the input, and decrypting the untrimmed result must give the input back.
 */
package com.seltetix.surewin_live_map_for_pokemon_go.module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class CryptoAndroidTest {

    @Test
    public void encryptedTextDecryptsBackToTheOriginal() throws Exception {
        String plain = "user@example.com 12345";
        String cipherText = CryptoAndroid.encryptSring(plain);
        assertNotEquals(plain, cipherText.trim());
        assertEquals(plain, CryptoAndroid.decryptString(cipherText));
    }
}
