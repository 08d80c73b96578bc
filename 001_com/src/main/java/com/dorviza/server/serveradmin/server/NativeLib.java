/*
 * Loads a native library by name, first from the system library path and otherwise from a file of
 * the mapped library name at the root of the classpath. A library inside a jar is copied to a
 * temporary file, loaded and then deleted at once. If that delete fails, an empty marker file with
 * ".x" appended to the library's name records the copy. removeTemporaryFiles runs first in every
 * construction and deletes such leftovers whose names contain this library name. iNativeLib
 * remembers the extracted file so that dispose can try again.
 */
package com.dorviza.server.serveradmin.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

class NativeLib {

    private final String iName;

    private File iNativeLib = null;
	
	/**
	 * Besides UnsatisfiedLinkError, extraction can throw a plain Error when the resource cannot be
	 * decoded, read or written.
	 */
	public NativeLib(String pName) throws UnsatisfiedLinkError {
		
		iName = pName;
		
		removeTemporaryFiles();
		try {
			// first check if System library is available
			System.loadLibrary(iName);
		} catch (UnsatisfiedLinkError e) {
			// try to load from JAR
			loadNativeFromJar();
		}
	}

	/**
	 * The field and the marker are cleared only when the library file itself was deleted, so a
	 * failed delete can be retried by a later dispose or cleaned up on a later run through its
	 * marker.
	 */
	public synchronized void dispose() {
		if (iNativeLib != null) {
			
			if (iNativeLib.delete()) {
				getMarkerFile(iNativeLib).delete();
				iNativeLib = null;
			}
		}
	}
	
	/**
	 * Falls back to the temp directory itself when the "esko" subdirectory cannot be created;
	 * mkdirs' result is ignored because exists() decides.
	 */
	private static File getTempDir() {
		
		// try to use the tmp dir
		File lResult = new File(System.getProperty("java.io.tmpdir"));
		
		// create subdir
		File lSubdir = new File(lResult, "esko");
		lSubdir.mkdirs();
		
		if (lSubdir.exists()) {
			lResult = lSubdir;
		}
		return lResult;
	}

	private void loadNativeFromJar() throws UnsatisfiedLinkError {
		
		// get the library in a new directory
		String lLibName = System.mapLibraryName(iName);

		String lResName = "/" + lLibName;
		
		URL lResURL = NativeLib.class.getResource(lResName);
		if (lResURL == null) {
			throw new UnsatisfiedLinkError("(" + lResName + ") not found in ClassPath");
		}
		
		boolean lExtract = true;
		
        // Copy the library from the Jar archive to the temp dir
        InputStream reader = null;
        FileOutputStream writer = null;
        File temp = null;

        File libDir = null;
        // A file: URL means the library already sits on disk, so it is loaded in place and never
        // extracted, marked or deleted.
        if (lResURL.getProtocol().toLowerCase().equals("file")) {
            lExtract = false;
            try {
                temp = new File(new URI(lResURL.toString()));
            } catch(URISyntaxException e) {
                // the URL isn't formatted properly, so just
                // use the path portion and hope for the best
                temp = new File(lResURL.getPath());
            }
            if (!temp.exists()) {
                throw new Error("File URL " + lResURL + " could not be properly decoded");
            }
        }
        else {
            reader = NativeLib.class.getResourceAsStream(lResName);

            if (reader == null) {
                throw new Error(lResName + " not found");
            } else {
                try {
                    libDir = getTempDir();

                    String suffix = null;
                    // Keeps the extension so the temporary copy still ends in, e.g., ".dll";
                    // createTempFile adds random digits between iName and the suffix.
                    int lastDot = lLibName.lastIndexOf('.');
                    if (lastDot < 0) {
                        suffix = null;
                    } else {
                        suffix = lLibName.substring(lastDot);
                    }
                    temp = File.createTempFile(iName, suffix, libDir);
                    // Remove the file when the JVM exits.
                    temp.deleteOnExit();

                    writer = new FileOutputStream(temp);

                    byte[] buffer = new byte[1024];
                    int read;

                    // read returns -1 at end of stream, which ends the copy.
                    while((read = reader.read(buffer, 0, buffer.length)) > 0) {
                        writer.write(buffer, 0, read);
                    }
                } catch(IOException e) {
                    throw new Error("Failed to create temporary file for library: " + e);
                } finally {
                    try {
                        reader.close();
                    } catch(IOException e) {
                    }

                    if (writer != null) {
                        try {
                            writer.close();
                        } catch(IOException e) {
                        }
                    }
                }
            }
        }
        System.load(temp.getAbsolutePath());

        // Once loaded, the code is in memory, so the file is only needed until System.load
        // returns.
        if (lExtract) {
            // delete right away; if that fails, a marker leaves it for a later cleanup
            iNativeLib = temp;
            deleteNativeLibrary(temp.getAbsolutePath());
        }
    }
	
	/**
	 * Returns true when the file is gone now, false when a marker was left instead.
	 */
	private boolean deleteNativeLibrary(String path) {
        File flib = new File(path);
        if (flib.delete()) {
            return true;
        }
        markTemporaryFile(flib);
        return false;
    }
	
	/** Create a marker so that the given file is removed on a later run. */
    private  void markTemporaryFile(File file) {
        try {
        	getMarkerFile(file).createNewFile();
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * Example: "serveradminnative123.dll" gives "serveradminnative123.dll.x" in the same
	 * directory.
	 */
	private File getMarkerFile(File file) {
		return new File(file.getParentFile(), file.getName() + ".x");
	}
	
	private void removeTemporaryFiles() {
		File lTmpDir = getTempDir();
		
		File[] lFiles = lTmpDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File pDir, String pName) {
				// Matches markers for this library name only, so other libraries' leftovers in the
				// shared directory are left alone.
				return pName.endsWith(".x") && pName.indexOf(iName) != -1;
			}
		});
		for (int i=0; lFiles != null && i<lFiles.length; i++) {
			File lMarkerFile = lFiles[i];
			// /tmp/serveradminNative-123456.dll
			String lName = lMarkerFile.getName();
			// Drops the two characters ".x" to get the library file the marker stands for.
			lName = lName.substring(0, lName.length() - 2);
			File lTemp = new File(lMarkerFile.getParentFile(), lName);

		    // The marker is removed when its library is already gone or was deleted now, and
		    // otherwise kept for the next run.
		    if (!lTemp.exists() || lTemp.delete()) {
		    	lMarkerFile.delete();
		    }
		}
	}
}
