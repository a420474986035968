package com.sellalix.sec.crypass;

import javax.annotation.Nullable;

/**
 * Very Devo specific. This crypto algorithm delegates to other algorithm, but
 * knows the Devo conventions for property encryption.
 * <p>
 * On encryption, if there is a backing algorithm the encrypted values are
 * enclosed like <code>ENC(...)</code>; otherwise the cleartext values are
 * enclosed like <code>CLEAR(...)</code>.
 * <p>
 * On decryption, values enclosed like <code>ENC(...)</code> are decrypted by
 * the backing algorithm (an error if there is none), values enclosed like
 * <code>CLEAR(...)</code> are returned without the enclosing, and any other
 * value is decrypted by the backing algorithm, or returned as is if there is
 * no backing algorithm.
 */
public class EncOrClear implements CryptoAlgorithm
{
    public static final String DEFAULT_ENCPREFIX = "ENC(", DEFAULT_ENCSUFFIX = ")",
        DEFAULT_CLEARPREFIX = "CLEAR(", DEFAULT_CLEARSUFFIX = ")";

    @Nullable private final CryptoAlgorithm algorithm;
    private final String encPrefix, encSuffix, clearPrefix, clearSuffix;

    /**
     * @param algorithm Algorithm to use for encryption. If null, only cleartext
     * is accepted. This algorithm also will handle plain values (that is, values not marked with parens), in
     * decryption.
     */
    public EncOrClear(@Nullable CryptoAlgorithm algorithm)
    {
        this(algorithm, DEFAULT_ENCPREFIX, DEFAULT_ENCSUFFIX, DEFAULT_CLEARPREFIX, DEFAULT_CLEARSUFFIX);
    }

    public EncOrClear(@Nullable CryptoAlgorithm algorithm, String encPrefix, String encSuffix, String clearPrefix, String clearSuffix)
    {
        this.algorithm = algorithm;
        this.encPrefix = encPrefix;
        this.encSuffix = encSuffix;
        this.clearPrefix = clearPrefix;
        this.clearSuffix = clearSuffix;
    }

    @Override
    public String encrypt(String val)
    {
        // Without a backing algorithm the value is stored in cleartext, only marked with the CLEAR
        // markers.
        return algorithm == null ? clear(val) : enc(algorithm.encrypt(val));
    }

    @Override
    public String decrypt(String val)
    {
        // ENC markers are checked before CLEAR markers, which only matters when custom markers
        // overlap.
        String encCore = extractEncCore(val);
        if (encCore != null)
            return requireAlgorithm().decrypt(encCore);
        String clearCore = extractClearCore(val);
        if (clearCore != null)
            return clearCore;
        // Unmarked values pass through unchanged without an algorithm. With one, they are
        // decrypted as raw BASE64, so plain cleartext then fails.
        return algorithm == null ? val : algorithm.decrypt(val);
    }

    protected CryptoAlgorithm requireAlgorithm()
    {
        if(algorithm == null)
            throw new SCryptException("Encrypted value, but no algorithm");
        return algorithm;
    }

    protected String enc(String val)
    {
        return encPrefix+val+encSuffix;
    }

    protected String clear(String val)
    {
        return clearPrefix+val+clearSuffix;
    }

    @Nullable protected String extractEncCore(String val)
    {
        return extractCore(val, encPrefix, encSuffix);
    }

    @Nullable protected String extractClearCore(String val)
    {
        return extractCore(val, clearPrefix, clearSuffix);
    }

    @Nullable protected String extractCore(String full, String prefix, String suffix)
    {
        // The length check keeps prefix and suffix from overlapping. For example, with prefix "["
        // and suffix "[", the value "[" is rejected instead of making substring throw. With the
        // defaults, "ENC()" yields an empty core.
        if (full.length() >= prefix.length()+suffix.length() && full.startsWith(prefix) && full.endsWith(suffix))
            return full.substring(prefix.length(), full.length()-suffix.length());
        else
            return null;
    }

}
