/*
 * Deletes files in the temporary directory whose names match jtds.*tmp and whose last change is
 * more than 864000 ms old (24*60*60*10, about 14.4 minutes), comparing each matching file's age to
 * that limit; any failure is printed, not thrown.
 */
package com.ralletor.bg.core.server.gen.db;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *   Deletes stale jTDS temporary files from the temporary directory.
 */
public class DB_TJTDSRules implements Runnable {
    public void run() {
        try {
            long lNow;
            File[] lFiles;

            // The temporary directory is found by creating a new temp file and taking its parent;
            // that file's name also matches the pattern, but it is too young to be deleted in this
            // run.
            File lTempFolder = File.createTempFile("jtds", "tmp").getParentFile();

            lFiles = ListFiles(lTempFolder, "jtds.*tmp");
            lNow = System.currentTimeMillis();
            for(int ii = 0; ii < lFiles.length; ii++) {
                // Example: a file changed 20 minutes ago has an age of 1200000 ms, above 864000,
                // so it is deleted; a failed delete is ignored.
                if ((lNow - lFiles[ii].lastModified()) > (24 * 60 * 60 * 10)) {
                    //noinspection ResultOfMethodCallIgnored
                    lFiles[ii].delete();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //===========================================================================
    // utility method
    //===========================================================================
    private static File[] ListFiles( File aFile, String aRegExp) {
        return aFile.listFiles(new TFNFilter(aRegExp));
    }

    private static class TFNFilter implements FilenameFilter {
        private Pattern iPat;
        private Matcher iMat;
        TFNFilter( String aPattern) {
            iPat = Pattern.compile(aPattern);
        }

        /**
         * One Matcher is made on the first call and reset for each later name; matches() requires
         * the whole file name to fit the pattern.
         */
        public boolean accept( File aDir, String aFileName) {
            if( iMat == null) {
                iMat = iPat.matcher( aFileName);
            } else {
                iMat.reset( aFileName);
            }
            return iMat.matches();

        }

    }

}

;
