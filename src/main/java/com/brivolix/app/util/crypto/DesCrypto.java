/*
 * Produces DES key bytes, either random or derived from a passphrase, and decrypts DES ciphertext
 * into a UTF-8 string.
 */
package com.brivolix.app.util.crypto;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES密钥生成与解密工具类
 */
public class DesCrypto {
	public static byte[] deriveKey(String key) throws Exception {
		if(key == null) {
			// With no passphrase, a fresh random DES key is generated, so the result differs on
			// every call.
			SecureRandom random = new SecureRandom();
			KeyGenerator kgen = KeyGenerator.getInstance("DES");
			kgen.init(random);
			return kgen.generateKey().getEncoded();
		}
		else {
			byte[] skey = key.getBytes("utf-8");
			
			// 密钥补位到8的倍数
			int bsize = skey.length;
            // Zero-pads to the next multiple of 8 and always adds at least one byte: 5 bytes
            // become 8, and 8 bytes become 16.
            byte[] pkey = new byte[bsize + (8 - bsize % 8)];

            for (int i = 0; i < pkey.length; i++) {
                if (i < bsize) {
                    pkey[i] = skey[i];
                }
            }
            
            SecretKey desKey =  new SecretKeySpec(pkey, "DES");
			return desKey.getEncoded();
		}
	}
	
	public static String decrypt(byte[] key, byte[] value) throws Exception {
		SecureRandom sr = new SecureRandom();
		// DESKeySpec uses only the first 8 bytes of key and throws InvalidKeyException if fewer
		// are given.
		DESKeySpec desSpec = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey securekey = keyFactory.generateSecret(desSpec);
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
		byte[] data = cipher.doFinal(value);
		return new String(data, "utf-8");
	}
	
}
