/*
 * Unchecked exception for the package's cryptographic, encoding, file-reading and missing-property
 * failures.
 */
package com.sellalix.sec.crypass;

public class SCryptException extends RuntimeException
{
    public SCryptException(String msg)
    {
        super(msg);
    }

    public SCryptException(Throwable cause)
    {
        super(cause);
    }

    public SCryptException(String msg, Throwable cause)
    {
        super(msg,cause);
    }
}
