package com.dorviza.server.serveradmin.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Runs one command, taken either from a command line string or from the first line of a dat file.
 * Each output line goes to the observers as a String.
 */
class CmdStart extends Observable {
	private static Logger sLogger = Logger.getLogger(CmdStart.class);
	private String iLogDir = null;
	private String iLogBaseName = null;
	private boolean iWriteLog = false;
	private File iProgram = null;
	private String iParameters = null;
	private final File iDatFile;
	private final String iCommandLine;

	/**
	 * The program named in the dat file is resolved relative to the dat file's folder.
	 */
	public CmdStart(File pDatFile) {
		iCommandLine = null;
		iDatFile = pDatFile;
	}

	/**
	 * A relative program path here is resolved against the JVM's current directory.
	 */
	public CmdStart(String pCommandLine) {
		iCommandLine = pCommandLine;
		iDatFile = null;
	}

	@Override
	public void notifyObservers(Object message) {
		setChanged();
		super.notifyObservers(message);
	}

	/**
	 * Blocks for at most about pTimeoutInMillis plus 5 s for the output reader. The child is
	 * destroyed in every outcome, and the method returns its exit code.
	 */
	public int exec(long pTimeoutInMillis) throws IOException, InterruptedException, TimeoutException {
		String commandLine = null;

		if (iDatFile != null)
			commandLine = readCommandLine(iDatFile);
		else
			commandLine = iCommandLine;

		// Sets the program, parameter and log fields that the rest of this method reads.
		parseCommandLine(commandLine);

		/*
		 * If the output shall be written to file, be sure to create all
		 * directories leading up to the file.
		 */
		File lLogFile = null;
		if (iWriteLog == true) {
			String lLogDir;
			if (iLogDir != null) {
				lLogDir = expandEnvironmentVariables(iLogDir);
			} else {
				lLogDir = System.getProperty("java.io.tmpdir");
			}

			String lLogBaseName;
			if (iLogBaseName != null) {
				lLogBaseName = iLogBaseName;
			} else {
				lLogBaseName = "CMDStart";
			}
			// Gives names such as CMDStart_0503_142530.log. The name has no year and no
			// milliseconds.
			String lSuffix = new SimpleDateFormat("_ddMM_HHmmss").format(new Date());
			lLogFile = new File(lLogDir, lLogBaseName + lSuffix + ".log");
			lLogFile.getParentFile().mkdirs();
		}

		/*
		 * Assemble the command line as list, so spaces in the program path
		 * are kept.
		 */
		List<String> lCommandAndArgs = new ArrayList<String>();
		// Made canonical because the working directory is changed to the program's folder below.
		lCommandAndArgs.add(iProgram.getCanonicalPath());
		if (iParameters != null) {
			for (String s : iParameters.split("\\s")) {
				// Adjacent whitespace yields empty pieces; each one is passed as an argument made
				// of two quote characters, e.g. "a  b" gives a, "", b.
				if (s.isEmpty())
					s = "\"" + s + "\"";
				lCommandAndArgs.add(s);
			}
		}
		ProcessBuilder lBuilder = new ProcessBuilder(lCommandAndArgs);

		/* The program might depend on the current directory */
		lBuilder.directory(iProgram.getParentFile());

		/*
		 * Merge the stderr of the child process into its stdout, so a single
		 * reader drains both.
		 */
		lBuilder.redirectErrorStream(true);

		/* Start the program. */
		sLogger.debug("Starting program:" + lBuilder.command());
		Process lProcess = lBuilder.start();

		// The output is drained on its own thread, so a full pipe cannot stall the child while the
		// wait below is running.
		final StreamGobblerThread lStreamGobblerThread = new StreamGobblerThread(lProcess.getInputStream(), lLogFile,
				this);
		lStreamGobblerThread.start();

		sLogger.debug("Waiting for the process " + lProcess + " to finish");

		// A separate thread waits for the child so that join can give up after the timeout.
		Worker lWorker = new Worker(lProcess);
		lWorker.start();
		try {
			lWorker.join(pTimeoutInMillis);
			// A null value means the worker had not seen the child exit when the timeout ran out.
			Integer exitValue = lWorker.getExitValue();
			if (exitValue == null)
				throw new TimeoutException(
						lBuilder.command() + " did not stop within timeout:" + pTimeoutInMillis);
		} catch (InterruptedException e) {
			// Stops the waiting worker and restores the interrupt flag before rethrowing.
			lWorker.interrupt();
			Thread.currentThread().interrupt();
			throw e;
		} finally {
			// On timeout or interrupt this ends the child. After a normal exit the reader first
			// gets its few seconds, since destroy closes the pipe it may still be reading.
			if (lWorker.getExitValue() != null)
				lStreamGobblerThread.join(5000);
			lProcess.destroy();

			/*
			 * Only wait a few seconds for the output grabber thread.
			 */
			sLogger.debug("Waiting for the output grabber thread to finish");
			// The reader is a daemon thread, so if it is still reading after 5 s it does not keep
			// the JVM alive.
			lStreamGobblerThread.join(5000);
			sLogger.debug("Output grabber thread finished");
		}
		// Reached only with a non-null value, since a null one threw above.
		int lExitValue = lWorker.getExitValue();
		sLogger.debug("Process " + lProcess + " finished with exit value:" + lExitValue);
		return lExitValue;
	}

	/**
	 * Replaces environment variable with the correct values
	 * 
	 * @param pValue
	 * @return a new string with the replaced values
	 */
	private String expandEnvironmentVariables(String pValue) {
		String value = pValue;

		// Extract the environment variables from the path string and replace
		// them with the real paths
		final String regex = "%(\\w+)%";
		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(pValue);

		// Names are upper-cased before lookup, e.g. %temp%\logs becomes the TEMP value plus \logs.
		// Unknown variables stay in the text as written.
		while (matcher.find()) {
			String member = System.getenv(matcher.group(1).toUpperCase());
			if (member != null) {
				value = value.replace(matcher.group(), member);
			}
		}
		return value;
	}

	/**
	 * Read the first line of the given file and retrieve the command line
	 * there.
	 */
	private String readCommandLine(File pDatFile) throws IOException {
		// Only the first line is read, decoded as UTF-8. An empty file gives an IOException.
		try (BufferedReader lReader = new BufferedReader(new InputStreamReader(new FileInputStream(pDatFile), "UTF-8"))) {
			String lCommandLine = lReader.readLine();
			if (lCommandLine == null)
				throw new IOException("No command line found");
			return lCommandLine;
		}
	}

	/**
	 * Split the command line to tokens separated by spaces. Tokens with spaces
	 * can be quoted.
	 */
	private String[] splitCommandline(String pCmdLine) {
		ArrayList<String> lTokens = new ArrayList<String>();
		int lCharIndex = 0;
		StringBuffer lCurrentToken = new StringBuffer();
		boolean lIsEscaped;
		boolean lIsWhitespace;
		{
			boolean lCurrentCharIsEscape = false;
			boolean lLastCharWasWhiteSpace = true;

			while (lCharIndex < pCmdLine.length()) {
				char lCurrentChar = pCmdLine.charAt(lCharIndex++);
				// Each quote toggles the inside-quotes state. Whitespace inside quotes stays in
				// the token and the quotes are dropped, e.g. "C:\Program Files\a.bat" -log gives
				// C:\Program Files\a.bat and -log.
				lCurrentCharIsEscape ^= lCurrentChar == '"';
				lIsEscaped = lCurrentCharIsEscape;
				lIsWhitespace = !lIsEscaped && Character.isWhitespace(lCurrentChar);
				if (lLastCharWasWhiteSpace && !lIsWhitespace) {
					String lToken = lCurrentToken.toString();
					if (!lToken.isEmpty()) {
						lTokens.add(lToken);
					}
					lCurrentToken = new StringBuffer();
					if (lCurrentChar != '"') {
						lCurrentToken.append(lCurrentChar);
					}
				} else {
					if (!lIsWhitespace && lCurrentChar != '"') {
						lCurrentToken.append(lCurrentChar);
					}
				}
				lLastCharWasWhiteSpace = lIsWhitespace;
			}
			String lToken = lCurrentToken.toString();
			if (!lToken.isEmpty()) {
				lTokens.add(lToken);
			}
		}
		return lTokens.toArray(new String[0]);
	}

	/**
	 * parse the command line to retrieve the following information:
	 * <ul>
	 * <li>executable path</li>
	 * <li>parameters</li>
	 * <li>the log file configuration</li>
	 * </ul>
	 */
	private void parseCommandLine(String pCmdLine) throws IOException {
		String[] lTokens = splitCommandline(pCmdLine);
		if (lTokens == null || lTokens.length == 0)
			throw new IOException("Empty command line");

		int i0 = 0;
		int lLen = lTokens.length;
		// Token 0 is the program. An option at the end that has no value is skipped as unknown.
		// -logdir and -logbasename also turn on -log.
		for (int i = i0 + 1; i < lLen; i++) {
			if ("-log".equals(lTokens[i])) {
				iWriteLog = true;
			} else if ("-params".equals(lTokens[i]) && i + 1 < lLen) {
				iParameters = lTokens[++i];
			} else if ("-logdir".equals(lTokens[i]) && i + 1 < lLen) {
				iLogDir = lTokens[++i];
				iWriteLog = true;
			} else if ("-logbasename".equals(lTokens[i]) && i + 1 < lLen) {
				iLogBaseName = lTokens[++i];
				iWriteLog = true;
			} else {
				sLogger.debug("Skipping program argument " + lTokens[i]);
			}
		}

		/*
		 * Add the start parameter to the working directory to build the program
		 * path.
		 */
		if (iDatFile != null) {
			// The program path is relative to the dat file's folder.
			iProgram = new File(iDatFile.getParent(), lTokens[0]);
		} else {
			iProgram = new File(lTokens[0]);
		}
	}

	/**
	 * Its exit value stays null until waitFor returns; if the thread is interrupted it stays null.
	 */
	private static class Worker extends Thread {
		private final Process iProcess;
		private Integer iExitValue;

		private Worker(Process process) {
			iProcess = process;
		}

		public Integer getExitValue() {
			return iExitValue;
		}

		@Override
		public void run() {
			try {
				iExitValue = iProcess.waitFor();
			} catch (InterruptedException ignore) {
				return;
			}
		}
	}

	/**
	 * Reads the process output line by line, passes each line to the
	 * observable and optionally writes it to a log file.
	 */
	private static class StreamGobblerThread extends Thread {
		private static Logger sLogger = Logger.getLogger(StreamGobblerThread.class);

		private final InputStream iInputStream;
		private final File iLogFile;
		private final Observable iObservable;

		public StreamGobblerThread(InputStream pInput, File pLogFile, Observable pObservable) {
			iInputStream = pInput;
			iLogFile = pLogFile;
			iObservable = pObservable;
			// A daemon thread, so a blocked read cannot keep the JVM running.
			this.setDaemon(true);
		}

		@Override
		public void run() {
			BufferedWriter lWriter = null;
			try {
				InputStreamReader lReader = new InputStreamReader(iInputStream);
				BufferedReader lBufReader = new BufferedReader(lReader);
				String lLine;
				if (iLogFile != null) {
					// The log file is written in the platform default encoding and overwrites any
					// file with the same name.
					OutputStreamWriter lOutStream = new OutputStreamWriter(new FileOutputStream(iLogFile));
					lWriter = new BufferedWriter(lOutStream);
				}
				while ((lLine = lBufReader.readLine()) != null) {
					// Observers are called on this thread, once per line, before the line is
					// written to the log.
					iObservable.notifyObservers(lLine);
					try {
						if (lWriter != null) {
							lWriter.write(lLine);
							lWriter.newLine();
						}
					} catch (IOException e) {
						sLogger.error("Failed to write to ," + iLogFile, e);
					}
				}
			} catch (IOException e) {
				sLogger.error("", e);
			} finally {
				if (lWriter != null) {
					try {
						lWriter.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

}
