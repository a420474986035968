package com.sellalix.sec.crypass;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

/**
 * Factory methods for the default setup: a password file named by an environment variable, a
 * PBKDF2/AES algorithm, and the ENC(...)/CLEAR(...) markers.
 */
public class CryptoUtils
{
    public static final String STD_ENV_VAR = "DEVO_XCONFIG";
    /**
     * The PBKDF2 iteration count is part of key derivation. Changing it changes every derived key,
     * so values encrypted before can no longer be decrypted.
     */
    public static final int STD_KEY_ITERATIONS = 1000;

    /**
     * Create the crypto algorithm that is used in Devo software by default
     *
     * @param envVar Name of the environment variable to get the file name containing the password used by the encryption algorithm.
     */
    public static CryptoAlgorithm stdDevoAlgorithm(String envVar)
    {
        Supplier<String> passwordSupplier = passwordFromEnvVar(envVar);
        // With the variable unset there is no backing algorithm. Encryption then yields CLEAR(...)
        // values, and ENC(...) values fail to decrypt.
        CryptoAlgorithm baseAlg = passwordSupplier == null
            ? null
            : new PBEWithSHA512AndAES256(passwordSupplier, STD_KEY_ITERATIONS);
        return new EncOrClear(baseAlg);
    }

    /**
     * Create the crypto algorithm that is used in Devo software by default.
     * This method uses the default environment variable, {@link #STD_ENV_VAR }.
     */
    public static CryptoAlgorithm stdDevoAlgorithm()
    {
        return stdDevoAlgorithm(STD_ENV_VAR);
    }

    /**
     * Create the property decrypter that uses the default crypto algorithm in
     * the Devo software.
     *
     * @param envVar See {@link #stdDevoAlgorithm(java.lang.String) }
     * @param omitMissing If true, when decrypting it tolerates that some of the
     * properties marked as encrypted are missing, in which case they are not
     * copied to the result. If false, this condition is an error.
     * @param encryptedPropNames Names of properties that must be decrypted.
     */
    public static PropertiesDecrypter stdDevoPropertiesDecrypter(String envVar, boolean omitMissing, String... encryptedPropNames)
    {
        return new PropertiesDecrypter(stdDevoAlgorithm(envVar), omitMissing, encryptedPropNames);
    }

    /**
     * Create the property decrypter that uses the default crypto algorithm in
     * the Devo software. This method uses the default environment variable, {@link #STD_ENV_VAR }.
     *
     * @param omitMissing See {@link #stdDevoPropertiesDecrypter(java.lang.String, boolean, java.lang.String...) }
     * @param encryptedPropNames See {@link #stdDevoPropertiesDecrypter(java.lang.String, boolean, java.lang.String...) }
     */
    public static PropertiesDecrypter stdDevoPropertiesDecrypter(boolean omitMissing, String... encryptedPropNames)
    {
        return stdDevoPropertiesDecrypter(STD_ENV_VAR, omitMissing, encryptedPropNames);
    }

    /**
     * Create the property decrypter that uses the default crypto algorithm in
     * the Devo software. This method uses the default environment variable, {@link #STD_ENV_VAR }
     * and the default value for omitMissing, which is false.
     *
     * @param encryptedPropNames See {@link #stdDevoPropertiesDecrypter(java.lang.String, boolean, java.lang.String...) }
     * @see #stdDevoPropertiesDecrypter(java.lang.String, boolean, java.lang.String...)
     */
    public static PropertiesDecrypter stdDevoPropertiesDecrypter(String... encryptedPropNames)
    {
        return stdDevoPropertiesDecrypter(false, encryptedPropNames);
    }

    /**
     * Create a supplier of password strings according to the standard Devo procedure: Check envVarName to
     * get a password file; read the password file. Returns null if the environment variable is not set.
     */
    public static Supplier<String> passwordFromEnvVar(String envVarName)
    {
        // The variable is read once, when the supplier is created. The file it names is read again
        // on every get().
        String fileName = System.getenv(envVarName);
        if (fileName == null)
            return null;
        Path filePath = Paths.get(fileName);
        return () ->
        {
            String content;
            try
            {
                // A missing or unreadable file fails at algorithm construction, because the
                // constructor calls get(). Later edits to the file take effect on the next key
                // derivation.
                content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                throw new SCryptException("Cannot read credentials file", e);
            }
            // Trimmed so a trailing newline in the file is not part of the password. Leading and
            // trailing spaces are dropped too.
            return content.trim();
        };
    }

}
