package com.dorviza.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the Windows certificate stores, which Java reaches through SunMSCAPI on Windows
 * only: a security provider of the key store types "Windows-MY" (the user's personal store) and
 * "Windows-ROOT" (the trusted roots). Each store is kept in a file, Windows-MY.p12 and
 * Windows-ROOT.p12 (PKCS12), in the folder that the property st.certstores names, else the
 * environment variable ST_CERTSTORES, else ~/.st_certstores. As on Windows, the stores take no
 * password and are live: load reads the file, and each change is written to it at once. The
 * provider is installed with -Djava.security.properties naming ST_TWinCertStore.security
 * (beside this class), as Windows has SunMSCAPI installed.
 */
public class ST_TWinCertStore extends Provider
{
    /** The password of the files, which the stores themselves do not have. */
    private static final char[] sFilePassword = "st".toCharArray();

    public ST_TWinCertStore()
    {
        super("ST_TWinCertStore", "1.0", "stand-in for the Windows certificate stores");
        putService(new Service(this, "KeyStore", "Windows-MY", TStoreMY.class.getName(), null, null));
        putService(new Service(this, "KeyStore", "Windows-ROOT", TStoreROOT.class.getName(), null, null));
    }

    /** The file of the store. */
    static File FileOf(String aStore)
    {
        String folder = System.getProperty("st.certstores");
        if (folder == null)
            folder = System.getenv("ST_CERTSTORES");
        if (folder == null)
            folder = new File(System.getProperty("user.home"), ".st_certstores").toString();
        return new File(folder, aStore + ".p12");
    }

    public static class TStoreMY extends TStore
    {
        public TStoreMY()
        {
            super("Windows-MY");
        }
    }

    public static class TStoreROOT extends TStore
    {
        public TStoreROOT()
        {
            super("Windows-ROOT");
        }
    }

    /** A store held in a PKCS12 key store and its file. */
    static class TStore extends KeyStoreSpi
    {
        private final File iFile;
        private KeyStore iStore;

        TStore(String aStore)
        {
            iFile = FileOf(aStore);
        }

        private void Save() throws IOException
        {
            iFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(iFile))
            {
                iStore.store(out, sFilePassword);
            }
            catch (IOException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new IOException(e);
            }
        }

        public void engineLoad(InputStream aStream, char[] aPassword) throws IOException
        {
            try
            {
                iStore = KeyStore.getInstance("PKCS12");
                if (!iFile.exists())
                    iStore.load(null, null);
                else
                    try (InputStream in = new FileInputStream(iFile))
                    {
                        iStore.load(in, sFilePassword);
                    }
            }
            catch (IOException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new IOException(e);
            }
        }

        public void engineStore(OutputStream aStream, char[] aPassword) throws IOException
        {
            Save();
        }

        public Key engineGetKey(String aAlias, char[] aPassword)
        {
            try
            {
                return iStore.getKey(aAlias, sFilePassword);
            }
            catch (Exception e)
            {
                return null;
            }
        }

        public Certificate[] engineGetCertificateChain(String aAlias)
        {
            return Call(() -> iStore.getCertificateChain(aAlias));
        }

        public Certificate engineGetCertificate(String aAlias)
        {
            return Call(() -> iStore.getCertificate(aAlias));
        }

        public Date engineGetCreationDate(String aAlias)
        {
            return Call(() -> iStore.getCreationDate(aAlias));
        }

        public void engineSetKeyEntry(String aAlias, Key aKey, char[] aPassword, Certificate[] aChain)
        {
            Call(() -> {
                iStore.setKeyEntry(aAlias, aKey, sFilePassword, aChain);
                Save();
                return null;
            });
        }

        public void engineSetKeyEntry(String aAlias, byte[] aKey, Certificate[] aChain)
        {
            throw new UnsupportedOperationException("protected keys are not kept");
        }

        public void engineSetCertificateEntry(String aAlias, Certificate aCert)
        {
            Call(() -> {
                iStore.setCertificateEntry(aAlias, aCert);
                Save();
                return null;
            });
        }

        public void engineDeleteEntry(String aAlias)
        {
            Call(() -> {
                iStore.deleteEntry(aAlias);
                Save();
                return null;
            });
        }

        public Enumeration<String> engineAliases()
        {
            return Call(() -> iStore.aliases());
        }

        public boolean engineContainsAlias(String aAlias)
        {
            return Call(() -> iStore.containsAlias(aAlias));
        }

        public int engineSize()
        {
            return Call(() -> iStore.size());
        }

        public boolean engineIsKeyEntry(String aAlias)
        {
            return Call(() -> iStore.isKeyEntry(aAlias));
        }

        public boolean engineIsCertificateEntry(String aAlias)
        {
            return Call(() -> iStore.isCertificateEntry(aAlias));
        }

        public String engineGetCertificateAlias(Certificate aCert)
        {
            return Call(() -> iStore.getCertificateAlias(aCert));
        }

        private interface TCall<T>
        {
            T Run() throws Exception;
        }

        private static <T> T Call(TCall<T> aCall)
        {
            try
            {
                return aCall.Run();
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
