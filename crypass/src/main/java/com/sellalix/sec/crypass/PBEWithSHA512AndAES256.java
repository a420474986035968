package com.sellalix.sec.crypass;

import java.security.SecureRandom;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import galtavo.util.ArrayTrait;

/**
 * CryptoAlgorithm using AES-256 in CBC mode, with the secret key derived from
 * a password by PBKDF2 with HMAC-SHA-512.
 * <br>
 * The password is obtained from a supplier, which the instance holds.
 * <br>
 * The encrypted bytes are the random salt, the random IV and the ciphertext,
 * in that order. As String values, they are encoded on BASE64.
 */
public class PBEWithSHA512AndAES256 extends CryptoAlgorithm.OnUtf8AndBase64
{
    private final Supplier<String> passwordSupplier;
    private final int keyIterations;

    /**
     * Note: The passwordSupplier is called once on construction, and again each time a key is derived
     * on encrypt/decrypt time.
     */
    public PBEWithSHA512AndAES256(Supplier<String> passwordSupplier, int keyIterations)
    {
        // A null supplier fails here with NullPointerException, and an unreadable password source
        // fails at construction rather than on first use.
        passwordSupplier.get(); // Call to check null
        this.passwordSupplier = passwordSupplier;
        this.keyIterations = keyIterations;
    }

    public PBEWithSHA512AndAES256(String password, int keyIterations)
    {
        this(() -> password, keyIterations);
    }

    @Override
    public byte[] encrypt(byte[] val)
    {
        SecureRandom rand = new SecureRandom();
        // A fresh salt and IV on every call make two encryptions of the same value differ. Both
        // are stored in front of the ciphertext, so decrypt can recover them.
        byte[] salt = randomBlock(rand);
        byte[] iv = randomBlock(rand);
        byte[] encbs0 = encrypt0(val, salt, iv);
        return ArrayTrait.concat(salt, iv, encbs0);
    }

    @Override
    public byte[] decrypt(byte[] encbs)
    {
        // The layout is bytes 0-15 salt, 16-31 IV, then ciphertext. For example, a 5-byte value
        // pads to 16 bytes of ciphertext, giving 48 bytes, which is 64 BASE64 characters.
        if (encbs.length < 32) // salt + IV
            throw new SCryptException("Too short to be decrypted: "+encbs.length);
        byte[] salt = ArrayTrait.copyOf(encbs, 0, 16);
        byte[] iv = ArrayTrait.copyOf(encbs, 16, 16);
        return decrypt0(encbs, 32, encbs.length-32, salt, iv);
    }

    /**
     * Both the IV and the salt must be random, but we keep the problem aside from that task here
     */
    protected byte[] encrypt0(byte[] val, byte[] salt, byte[] iv)
    {
        SecretKey key = kdf(salt);
        Cipher cipher = cipher(key, iv, true);
        try
        {
            return cipher.doFinal(val);
        }
        catch (Exception ex)
        {
            final SCryptException t = new SCryptException(ex);
            throw t;
        }
    }

    protected byte[] decrypt0(byte[] encbs, int pos, int len, byte[] salt, byte[] iv)
    {
        SecretKey key = kdf(salt);
        Cipher cipher = cipher(key, iv, false);
        try
        {
            // A wrong password or corrupted data usually fails here as a padding error, rewrapped
            // as SCryptException. Occasionally a wrong key passes the padding check and returns
            // garbage.
            return cipher.doFinal(encbs, pos, len);
        }
        catch (Exception ex)
        {
            throw new SCryptException(ex);
        }
    }

    protected SecretKey kdf(byte[] salt)
    {
        // The 256-bit output matches AES-256. The full iteration count runs on every encrypt and
        // decrypt, since keys are not cached.
        PBEKeySpec spec = new PBEKeySpec(password(), salt, keyIterations, 256);
        SecretKey key;
        try
        {
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            key = skf.generateSecret(spec);
        }
        catch(Exception ex)
        {
            throw new SCryptException(ex);
        }
        // Only the raw derived bytes are kept, relabelled as an AES key for the cipher.
        return new SecretKeySpec(key.getEncoded(), "AES");
    }

    protected Cipher cipher(SecretKey key, byte[] iv, boolean forEncrypting)
    {
        int mode = forEncrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher;
        }
        catch (Exception ex)
        {
            throw new SCryptException(ex);
        }
    }

    /**
     * The supplier is queried on each key derivation, not cached.
     */
    private char[] password()
    {
        return passwordSupplier.get().toCharArray();
    }

    protected static byte[] randomBlock(SecureRandom rand)
    {
        // 16 bytes is the AES block size, which is the IV length CBC requires. The salt uses the
        // same size.
        byte[] bs = new byte[16];
        rand.nextBytes(bs);
        return bs;
    }

}
