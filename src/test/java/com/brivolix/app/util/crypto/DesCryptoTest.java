/*
 * Checks DesCrypto's key derivation and its decryption. Ciphertext is made with the JCE's DES in
 * ECB mode with PKCS5 padding under the derived key, and decrypt must return the original UTF-8
 * text.
 */
package com.brivolix.app.util.crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import static org.junit.Assert.*;

// DES key derivation and decryption
@RunWith(RobolectricTestRunner.class)
public class DesCryptoTest {
    @Test
    public void decryptReturnsTextOfCiphertextMadeWithDerivedKey() throws Exception {
        byte[] key = DesCrypto.deriveKey("k3y");
        // Three key bytes are zero-padded up to the 8-byte DES block.
        assertArrayEquals(new byte[]{'k', '3', 'y', 0, 0, 0, 0, 0}, key);
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        assertEquals("机密 text", DesCrypto.decrypt(key, c.doFinal("机密 text".getBytes("UTF-8"))));
    }

    @Test
    public void longKeyPadsToNextMultipleOf8AndNullGivesRandomKey() throws Exception {
        byte[] utf8 = "密钥abc".getBytes("UTF-8"); // 9 bytes
        // Nine UTF-8 bytes round up to 16, keeping the bytes in front and padding the rest.
        byte[] key = DesCrypto.deriveKey("密钥abc");
        assertEquals(16, key.length);
        assertArrayEquals(utf8, Arrays.copyOf(key, 9));
        // A null passphrase yields a fresh 8-byte key each call, so two keys differ.
        byte[] a = DesCrypto.deriveKey(null);
        assertEquals(8, a.length);
        assertFalse(Arrays.equals(a, DesCrypto.deriveKey(null)));
    }
}
