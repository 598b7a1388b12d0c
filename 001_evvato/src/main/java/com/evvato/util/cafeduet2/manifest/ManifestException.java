/*
 * Checked exception that carries only a message string.
 */
package com.evvato.util.cafeduet2.manifest;

public class ManifestException
        extends Exception
{
    public ManifestException(String msg)
    {
        super(msg);
    }
}
