/*
 * Decrypts the named properties of a Properties object with a CryptoAlgorithm, either into a copy
 * (decrypt, also used as the UnaryOperator) or in the given object (decryptInPlace). Names are
 * handled in list order, and a missing name is skipped or raises SCryptException depending on
 * omitMissing. If decryptInPlace fails partway, the names before the failure are already decrypted
 * in place.
 */
package com.sellalix.sec.crypass;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.UnaryOperator;

/**
 * Component for managing properties files in which the values of some properties
 * are encrypted.
 */
public class PropertiesDecrypter implements UnaryOperator<Properties>
{
    private final CryptoAlgorithm algorithm;
    private final boolean omitMissing;
    private final List<String> encryptedPropNames;

    public PropertiesDecrypter(CryptoAlgorithm algorithm, boolean omitMissing, List<String> encryptedPropNames)
    {
        this.algorithm = algorithm;
        this.omitMissing = omitMissing;
        this.encryptedPropNames = encryptedPropNames;
    }

    public PropertiesDecrypter(CryptoAlgorithm algorithm, boolean omitMissing, String... encryptedPropNames)
    {
        this(algorithm, omitMissing, Arrays.asList(encryptedPropNames));
    }

    @Override
    public Properties apply(Properties encProps)
    {
        return decrypt(encProps);
    }

    public Properties decrypt(Properties encProps)
    {
        Properties props = copy(encProps);
        decryptInPlace(props);
        return props;
    }

    public void decryptInPlace(Properties encProps)
    {
        for (String encPropName: encryptedPropNames)
        {
            String encVal = encProps.getProperty(encPropName);
            if (encVal != null)
                encProps.setProperty(encPropName, algorithm.decrypt(encVal));
            else
                missingProperty(encPropName);
        }
    }

    protected Properties copy(Properties val)
    {
        // The original becomes the copy's defaults and putAll copies its own entries, so lookups
        // can still reach values held only in the original's defaults, while setProperty writes
        // decrypted values into the copy and leaves the original unchanged.
        Properties copy = new Properties(val);
        copy.putAll(val);
        return copy;
    }

    private void missingProperty(String propName)
    {
        if (!omitMissing)
            throw new SCryptException("Missing property named "+propName);
    }

}
