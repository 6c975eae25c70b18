/*
 * Encrypts and decrypts strings with Blowfish in ECB mode with zero-byte padding, carrying the
 * ciphertext as Base64 text. The bytes of the key string are used directly as the key. decrypt
 * undoes encrypt only when it is given the same key string.
 */
package com.galnenia.amazon.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Blowfish
{
  private static final String CIPHER_SETTING = "Blowfish/ECB/ZeroBytePadding";

  public static String decrypt(String key, String data)
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
  {
    byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
    // getBytes here, and new String below, use the platform default charset, so both sides must
    // share that charset for keys and text to match.
    SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "Blowfish");
    Cipher cipher = Cipher.getInstance(CIPHER_SETTING);
    cipher.init(Cipher.DECRYPT_MODE, keySpec);
    byte[] decrypted = cipher.doFinal(encrypted);
    return new String(decrypted);
  }

  public static String encrypt(String key, String data)
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
  {
    SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "Blowfish");
    Cipher cipher = Cipher.getInstance(CIPHER_SETTING);
    cipher.init(Cipher.ENCRYPT_MODE, keySpec);
    byte[] encrypted = cipher.doFinal(data.getBytes());
    // Base64.DEFAULT inserts line breaks into long output, and Base64.decode in decrypt accepts
    // them back.
    byte[] encoded = Base64.encode(encrypted, Base64.DEFAULT);
    return new String(encoded);
  }
}
