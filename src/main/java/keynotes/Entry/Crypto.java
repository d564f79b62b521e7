/*
 * Provides password-based AES/CBC encryption with all state held in static fields. openEncrypt
 * derives a key from a password and a random salt, creates a cipher with a random IV, and writes
 * salt and IV to the stream as a hex header; encrypt then uses that cipher until closeEncrypt.
 * openDecrypt reads that header back and derives the same key from the same password, size and
 * iteration count, which decrypt then uses until closeDecrypt. Encryption and decryption state are
 * kept apart, so one of each can be open at the same time. The hex helpers convert between bytes
 * and text for the header and for string ciphertexts.
 */
package keynotes.Entry;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

// Encryption and decryption routines
class Crypto {
    static final String LOG_TAG = "keynotes+.crypto";

    // Encryption
    static Cipher enCipher=null;
    static byte[] enSalt=null;      // The exported version of the key contains the salt
    static byte[] enIv=null;        // and initialisation vector.
    /**
     * Looked up once when the class loads; null when no provider named "BC" is registered.
     */
    static Provider provider=Security.getProvider("BC");

    // Decryption state
    static byte[] deSalt=null;
    static KeySpec deKeySpec=null;
    static Cipher deCipher=null;

    // List the security providers, optionally with their algorithms
    static void providers(boolean withAlgorithms) {
        Provider providers[] = Security.getProviders();
        for (Provider p : providers) {
            Log.i(LOG_TAG, "Provider: " + p.getName());
            if (withAlgorithms) {
                // Lists every service the provider offers, so an algorithm name can appear once
                // per service type.
                for (Provider.Service s : p.getServices()) {
                    Log.i(LOG_TAG, "  Algorithm: " + s.getAlgorithm());
                }
            }
        }
    }

    static void closeEncrypt() {
        // Clearing these fields makes both encrypt methods throw until openEncrypt is called
        // again.
        enCipher = null;
        enSalt = null;
        enIv = null;
        Log.i(LOG_TAG,"Encrypt closed");
    }
    /**
     * cryptSize must be 128, 192 or 256; any other value throws an unchecked SecurityException.
     * The same password, size and iteration count must later be passed to openDecrypt.
     */
    static void openEncrypt(String passUser, int cryptSize, DataOutputStream fOUT, int iterations)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException {
        {
            int saltLen = 64;
            SecretKeyFactory pbkdf2;

            if (provider!=null) {
                Log.i(LOG_TAG, "Provider: " + provider.getName());
            }

            // Create 64-byte (512-bit) salt
            SecureRandom random = new SecureRandom();
            enSalt = new byte[saltLen];
            random.nextBytes(enSalt);

            // Derive the key from the password
            KeySpec enKeySpec = new PBEKeySpec(passUser.toCharArray(), enSalt, iterations, cryptSize);

            Log.i(LOG_TAG,"openEncrypt "+cryptSize);
            if (cryptSize==128) {
                // Cipher is AES (Rijndael) working in CBC mode.
                pbkdf2 = SecretKeyFactory.getInstance("PBEWITHSHAAND128BITAES-CBC-BC");
            }
            else if (cryptSize==192) {
                pbkdf2 = SecretKeyFactory.getInstance("PBEWithSHAand192BitAES-CBC-BC");
            }
            else if (cryptSize==256) {
                pbkdf2 = SecretKeyFactory.getInstance("PBEWithSHAand256BitAES-CBC-BC");
            }
            else {
                throw new SecurityException("openEncrypt: Invalid keylength, should be 128, 192 or 256");
            }

            Log.i(LOG_TAG, "Keygen");
            // The raw derived bytes are wrapped as a plain AES key so the CBC cipher below can use
            // them.
            byte[] enSecret = pbkdf2.generateSecret(enKeySpec).getEncoded();

            SecretKey ks = new SecretKeySpec(enSecret, "AES");

            // Key in hex, for debugging
            StringBuilder sb = new StringBuilder();
            for (byte b: enSecret) {
                sb.append(String.format("%02X", b));
            }

            Log.i(LOG_TAG,"Getting cipher");
            enCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
            // The IV is one cipher block long, which is 16 bytes for AES.
            enIv = new byte[enCipher.getBlockSize()];
            random.nextBytes(enIv);
            IvParameterSpec ivSpec = new IvParameterSpec(enIv);
            enCipher.init(Cipher.ENCRYPT_MODE, ks, ivSpec);

            // write salt and initialisation vector
            fOUT.writeUTF(Crypto.toHex(enSalt) + "]" + Crypto.toHex(enIv) + "]");

            Log.i(LOG_TAG,"Cipher initialized");
        }
    }
    /**
     * doFinal resets the cipher to its state after init. Each call therefore yields a complete,
     * padded message that decrypt can handle on its own, and all of them use the key and IV from
     * openEncrypt.
     */
    static byte[] encrypt(byte[] plaintext) throws GeneralSecurityException {
        byte[] ciphertext;
        // Requires an openEncrypt since the last closeEncrypt; otherwise it throws instead of
        // using a null cipher.
        if ( (Crypto.enCipher!=null) & (Crypto.enSalt!=null) & (Crypto.enIv!=null) ) {
            ciphertext=Crypto.enCipher.doFinal(plaintext);
        }
        else {
            throw new GeneralSecurityException("Encryption not open");
        }
        return ciphertext;
    }
    /**
     * Returns uppercase hex, two characters per byte. For example, 5 bytes of text pad to one
     * 16-byte block and give 32 characters, which decrypt(String) turns back into text.
     */
    static String encrypt(String plaintext) throws GeneralSecurityException {
        // encrypt to string
        byte[] ciphertext;
        if ( (Crypto.enCipher!=null) & (Crypto.enSalt!=null) & (Crypto.enIv!=null) ) {
            ciphertext=Crypto.enCipher.doFinal(plaintext.getBytes());
        }
        else {
            throw new GeneralSecurityException("encrypt: Encryption not open");
        }
        return Crypto.toHex(ciphertext);
    }

    // Decryption
    static void closeDecrypt() {
        // Clearing these fields makes both decrypt methods throw until openDecrypt is called
        // again.
        Crypto.deSalt=null;
        Crypto.deKeySpec=null;
        Crypto.deCipher=null;
        Log.i(LOG_TAG,"Decrypt closed");
    }
    /**
     * Only the salt and IV come from the stream. If the password, size or iteration count differ
     * from those used to encrypt, init still succeeds, and the mismatch typically shows up as a
     * padding error in decrypt.
     */
    static void openDecrypt(String passUser, int cryptSize, DataInputStream fIN, int iterations) throws IOException, NoSuchAlgorithmException,
                                                                    InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
                                                                    InvalidAlgorithmParameterException {
        // These locals shadow the static fields; only the salt is copied back, at the line after
        // the key spec is built.
        byte[] deSalt;
        byte[] deIV;
        SecretKeyFactory pbkdf2;

        // Read and unpack first line
        String[] combi=fIN.readUTF().split("]");
        deSalt=toByte(combi[0]);
        deIV=toByte(combi[1]);

        if (provider!=null) {
            Log.i(LOG_TAG, "Provider: " + provider.getName());
        }
        // decrypt checks deKeySpec only as an open flag; the key itself is taken from the
        // initialised cipher.
        deKeySpec = new PBEKeySpec(passUser.toCharArray(), deSalt, iterations, cryptSize);
        Crypto.deSalt=deSalt;

        // retrieve cipher
        Log.i(LOG_TAG,"openDecrypt "+cryptSize);
        if (cryptSize==128) {
            // Cipher is AES (Rijndael) working in CBC mode.
            pbkdf2 = SecretKeyFactory.getInstance("PBEWITHSHAAND128BITAES-CBC-BC");
        }
        else if (cryptSize==192) {
            pbkdf2 = SecretKeyFactory.getInstance("PBEWithSHAand192BitAES-CBC-BC");
        }
        else if (cryptSize==256) {
            pbkdf2 = SecretKeyFactory.getInstance("PBEWithSHAand256BitAES-CBC-BC");
        }
        else {
            throw new SecurityException("openDecrypt: Invalid keylength, should be 128, 192 or 256");
        }

        Log.i(LOG_TAG,"Keygen");
        // This is the same derivation as openEncrypt, so equal inputs and salt yield the same AES
        // key.
        byte[] deSecret = pbkdf2.generateSecret(deKeySpec).getEncoded();
        SecretKey ks = new SecretKeySpec(deSecret, "AES");

        Log.i(LOG_TAG,"Getting cipher");
        deCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);

        // Uses the IV that openEncrypt generated and wrote to the header.
        IvParameterSpec ivSpec = new IvParameterSpec(deIV);

        deCipher.init(Cipher.DECRYPT_MODE, ks, ivSpec);

        Log.i(LOG_TAG,"Cipher initialized");
    }
    /**
     * Expects hex text such as encrypt(String) returns, and decodes the recovered bytes as UTF-8.
     */
    static String decrypt(String ciphertext) throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] plaintext;
        if ((Crypto.deKeySpec!=null) & (Crypto.deCipher!=null)) {
            plaintext=Crypto.deCipher.doFinal(Crypto.toByte(ciphertext));
        } else {
            throw new GeneralSecurityException("Decryption not open");
        }
        return new String(plaintext, "UTF-8"); // decode as UTF-8
    }
    /**
     * Byte form of decrypt, for output of encrypt(byte[]); doFinal resets the cipher after each
     * call, so messages can be decrypted one by one.
     */
    static byte[] decrypt(byte[] ciphertext) throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] plaintext;
        if ((Crypto.deKeySpec!=null) & (Crypto.deCipher!=null)) {
            plaintext=Crypto.deCipher.doFinal(ciphertext);
        } else {
            throw new GeneralSecurityException("decrypt: Decryption not open");
        }
        return plaintext;
    }

    // Mapping routines from/to hexadecimal
    static byte[] toByte(String hexString) {
        // Each pair of hex digits, in either case, is parsed in base 16 and narrowed to a byte.
        // For example, "7F80" gives 127 and 128, which become 127 and -128. An odd final character
        // is dropped, and a non-hex character throws NumberFormatException.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2),16).byteValue();
        return result;
    }


    private static final String HEX = "0123456789ABCDEF";
    /**
     * A null array gives an empty string instead of throwing.
     */
    static String toHex(byte[] buf){
        String s;
        if(buf == null) {
            s = "";
        }
        else {
            StringBuffer result = new StringBuffer(2*buf.length);
            for (int i = 0; i < buf.length; i++) {
                appendHex(result, buf[i]);
            }
            s = result.toString();
        }
        return s;
    }
    private static void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift removes sign extension: for b = -1, (b>>4) is -1, and &0x0f
        // gives 15, so the output is "FF".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}
