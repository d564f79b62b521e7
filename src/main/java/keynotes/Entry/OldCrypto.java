package keynotes.Entry;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption of the oldest notes format ("1"): every field is encrypted on its own with plain AES,
 * keyed from the password alone, so there is no header and no opened cipher session.
 */
class OldCrypto {

    // The 128-bit AES key is the start of the SHA-256 digest of the UTF-8 password
    private static SecretKeySpec key(String password) throws GeneralSecurityException {
        // Only the first 16 of the 32 digest bytes are used, which makes the key 128 bits.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(Charset.forName("UTF-8")));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    /**
     * Each field gets its own cipher, so fields can be read in any order. doFinal throws when the
     * padding doesn't check out, as it mostly does with a wrong password.
     */
    static byte[] binDecrypt(String password, byte[] ciphertext) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(password));
        return cipher.doFinal(ciphertext);
    }

    // The field is hex text, the clear text UTF-8
    static String decrypt(String password, String hexText) throws Exception {
        return new String(binDecrypt(password, Crypto.toByte(hexText)), "UTF-8");
    }
}
