/*
 * Triple-DES (DESede) helper. getKey Base64-decodes a key into the shared static deskey and
 * cipher; after that, createEncryptor returns Base64 ciphertext and createDecryptor returns UTF-8
 * text. getKey must run first, since both operations read deskey and encryption also uses the
 * static cipher. desStr combines key setup, Base64 decoding and decryption, and main runs one
 * decrypt and one encrypt with the built-in key.
 */
package com.selledor.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class DESA {

    /**
     * Static, so a key loaded through any DESA instance applies to every caller. Only
     * createEncryptor uses this cipher.
     */
    private static Cipher cipher;
    private static SecretKey deskey;
    /**
     * A bare algorithm name, so Cipher.getInstance picks the provider's default mode and padding.
     */
    private static String Algorithm = "DESede";
    /**
     * Holds the latest encryption output and is shared by all callers of createEncryptor.
     */
    private static byte[] cipherByte;
    private static String keyString = "YOUR_DESEDE_KEY_BASE64";

    /**
     * 解密
     * @param buff 密文字节
     * @return 解密后的UTF-8字符串
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException 
     */
    public static String createDecryptor(final byte[] buff) throws NoSuchPaddingException, NoSuchAlgorithmException, UnsupportedEncodingException {
        // Decryption builds its own Cipher on each call, leaving the shared encryption cipher
        // untouched.
        final Cipher decipher = Cipher.getInstance(Algorithm);
        byte[] plainByte = null;
        try {
            decipher.init(Cipher.DECRYPT_MODE, deskey);
            plainByte = decipher.doFinal(buff);
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
        } catch (IllegalBlockSizeException ex) {
            ex.printStackTrace();
        }
        // Key and padding errors are only printed above, so this step turns a missing result into
        // an unchecked exception.
        if (plainByte == null) {
            throw new IllegalStateException("decryption failed");
        }
        return new String(plainByte, "UTF-8");
    }

    /**
     * 加密
     * @param buff 明文字节
     * @return Base64编码的密文
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException 
     */
    public static String createEncryptor(final byte[] buff) throws NoSuchPaddingException, NoSuchAlgorithmException, UnsupportedEncodingException {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, deskey);
            cipherByte = cipher.doFinal(buff);
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
        } catch (IllegalBlockSizeException ex) {
            ex.printStackTrace();
        }
        final String dStr = Base64.encodeBase64String(cipherByte);
        return dStr;
    }

    /**
     * 由Base64编码的密钥初始化密钥和加解密器
     * @param key
     * @throws IOException
     * @throws InvalidKeyException
     * @throws InvalidKeySpecException
     */
    public void getKey(String key) throws IOException, InvalidKeyException, InvalidKeySpecException {
        // The decoded bytes become the DESede key directly. The cipher is created here, ready for
        // createEncryptor to initialize.
        final byte[] dKey = Base64.decodeBase64(key);
        try {
            deskey = new SecretKeySpec(dKey, Algorithm);
            cipher = Cipher.getInstance(Algorithm);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
           
        }
        
    }
    
    public static void main(String[] args) throws InvalidKeyException, InvalidKeySpecException, IOException, NoSuchPaddingException, NoSuchAlgorithmException {
        DESA des = new DESA();
        des.getKey(keyString);
        
        byte[] dBy = Base64.decodeBase64("ipuc/9y1vnhL2+8AMBjBU5C2T12n7SzOzIM9i9kFPazmMGzOw9SQmTEoy9PSnrbK41YgXEaGgoeMA5NYaYwC+EI6f55kRhX7fJbHfxdpJJMnjvzprki69Ath7Pjs2Vb/NzaCHiX3aoRMdE5EIDatFT+yMk+uDgJ9chgerE6n7S6rzWoRHXlHNKCOuhpOS7GOCH5HQ84aBN2VT8wkZDHxD9w9qT/mZbshvShL5SATMB0=");
        String dStr = DESA.createDecryptor(dBy);
        System.out.println("解："+dStr);
        
        String src = "000000190001010000";
        dStr = DESA.createEncryptor(src.getBytes("UTF8"));
        System.out.println("加："+dStr);
    }
    
    /**
     * 解密Base64编码的DES密文
     * @param str
     * @return 解密结果，失败时为空串
     */
    public static String desStr(final String str) {
        // Every exception, including the IllegalStateException from createDecryptor, is printed
        // and swallowed, so callers get an empty string on failure. Key setup is repeated on every
        // call.
        String dStr = "";
        try {
            DESA des = new DESA();
            des.getKey(keyString);
            final byte[] dBy = Base64.decodeBase64(str);
            dStr = DESA.createDecryptor(dBy);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return dStr;
    }
}
