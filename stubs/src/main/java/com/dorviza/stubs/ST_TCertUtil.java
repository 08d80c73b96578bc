package com.dorviza.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Enumeration;

/**
 * Stand-in for the import of the Windows program certutil, on the stores of ST_TWinCertStore:
 * certutil [-f] [-user] -p password -importPFX [My|Root] file imports the keys and certificates
 * of the PFX (PKCS12) file, under their aliases, into the store (default My). Exit status 0 when
 * imported, 1 otherwise, with the reason on stderr.
 */
public class ST_TCertUtil
{
    public static void main(String[] aArgs)
    {
        String password = "";
        String store = "My";
        String file = null;
        for (int i = 0; i < aArgs.length; i++)
        {
            if ("-p".equals(aArgs[i]))
                password = aArgs[++i];
            else if ("-importPFX".equals(aArgs[i]))
            {
                if (i + 2 < aArgs.length)
                    store = aArgs[++i];
                file = aArgs[++i];
            }
        }
        try
        {
            if (file == null)
                throw new IllegalArgumentException("usage: certutil [-f] [-user] -p password -importPFX [My|Root] file");
            KeyStore pfx = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file))
            {
                pfx.load(in, password.toCharArray());
            }
            KeyStore target = KeyStore.getInstance("Windows-" + store.toUpperCase(), new ST_TWinCertStore());
            target.load(null, null);
            for (Enumeration<String> en = pfx.aliases(); en.hasMoreElements();)
            {
                String alias = en.nextElement();
                if (pfx.isKeyEntry(alias))
                    target.setKeyEntry(alias, pfx.getKey(alias, password.toCharArray()), null, pfx.getCertificateChain(alias));
                else
                    target.setCertificateEntry(alias, pfx.getCertificate(alias));
                System.out.println("imported " + alias + " into " + store);
            }
            System.exit(0);
        }
        catch (Exception e)
        {
            System.err.println("certutil: " + e);
            System.exit(1);
        }
    }
}
