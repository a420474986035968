package com.sellalix.sec.crypass;

import java.nio.charset.StandardCharsets;

import galtavo.io.coding.Base64;

/**
 * Use from classes that export utilities for encryption algorithms.
 * This type is intended not only for those algorithms based in standard Java
 * crypto API, but also to those that rely on non-standard parts or do not use the crypto API.
 *
 * The purpose of this type is to be able to manage crypto algorithms with
 * symmetric keys easily and to which the clients do not need to know the kind
 * of algorithm or the secret key. The algorithms do not define the encoding
 * format for encrypted values, just that it is capable of encrypting and
 * decrypting.
 */
public interface CryptoAlgorithm
{
    /**
     * Encrypt in-memory a value
     *
     * @param val Value to encrypt.
     */
    String encrypt(String val);

    /**
     * Decript in-memory a value
     *
     * @param encVal Value to decrypt. Must be encoded for this algoritm, and not corrupted in any possible way.
     */
    String decrypt(String encVal);

    // ==============================================================================================================

    /**
     * Encapsulates processing of Strings as UTF-8 byte[] and BASE64 encoding for
     * encrypted byte[]
     */
    abstract class OnUtf8AndBase64 implements CryptoAlgorithm
    {
        protected static final Base64 BASE64 = Base64.Generator.PADDING.coding();

        public abstract byte[] encrypt(byte[] val);
        public abstract byte[] decrypt(byte[] encVal);

        @Override
        public String encrypt(String val)
        {
            // UTF-8 is used in both directions, so strings round-trip regardless of the platform
            // default charset.
            byte[] bs = val.getBytes(StandardCharsets.UTF_8);
            byte[] encbs = encrypt(bs);
            return BASE64.toString(encbs);
        }

        @Override
        public String decrypt(String encVal)
        {
            byte[] encbs;
            try
            {
                // Malformed BASE64 is rewrapped, so callers only need to catch SCryptException.
                encbs = BASE64.from(encVal);
            }
            catch(IllegalArgumentException ex)
            {
                throw new SCryptException("Encrypted value is not on BASE64", ex);
            }
            byte[] bs = decrypt(encbs);
            // Bytes that are not valid UTF-8 are replaced with substitute characters here, not
            // rejected.
            return new String(bs, StandardCharsets.UTF_8);
        }
    }

}
