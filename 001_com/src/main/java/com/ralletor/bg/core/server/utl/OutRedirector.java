package com.ralletor.bg.core.server.utl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

/** Thread functionality to allow buffered redirection of stdout and stderr.
 *  This takes \n as the line separator. Other strings are output after a
 *  certain time-out.
 */
public class OutRedirector implements Runnable 
{
  /**
   * There is one redirector per stream, created on first request under the class lock.
   */
  private static volatile OutRedirector sStdOutRedirector;
  private static volatile OutRedirector sStdErrRedirector;
  
  /**
   * The original streams are restored by the reader thread when its loop ends.
   */
  private static PrintStream   sOutOrig, sErrOrig;

  private volatile boolean     iForStdOut,iContinue = true;
  private Thread               iReader;
  private OutForwarder         iForwarder;
  private volatile BufferedReader iInp;
  private PipedOutputStream    iOutPipeOut;
  private String               iPrepExc;

  /** Returns the global stdout procecessing redirector.
   */
  public static OutRedirector GetStdOutRedirector()
  {
    if (sStdOutRedirector == null)
    {
      synchronized (OutRedirector.class)
      {
        if (sStdOutRedirector == null)
        {
          sStdOutRedirector = new OutRedirector(true);
        }
      }
    } /* if */

    return sStdOutRedirector;
  } /* GetStdOutRedirector */

  /** Returns the global stderr procecessing redirector.
   */
  public static OutRedirector GetStdErrRedirector()
  {
    if (sStdErrRedirector == null)
    {
      synchronized (OutRedirector.class)
      {
        if (sStdErrRedirector == null)
        {
          sStdErrRedirector = new OutRedirector(false);
        }
      }
    } /* if */

    return sStdErrRedirector;
  } /* GetStdErrRedirector */

  
  
  /** Creates a redirector for stdout (true) or stderr (false).
   */
  private OutRedirector(boolean aForStdOut)
  {
    iForStdOut = aForStdOut;
  } /* OutRedirector */
  
  /** Defines the Forwarder to be used (which can be null). When null
   *  the output will be simply discarded.
   */
  public void SetForwarder(OutForwarder aForwarder)
  {
    iForwarder = aForwarder;
  } /* SetForwarder */
  
 	/** Redirect process output to process read methods.
   */
	public synchronized void Start() 
	{
		// Start does nothing while a reader thread exists; run sets iReader back to null when it
		// ends.
		if (iReader != null)
		{
			return;
		}
		
		iReader = new Thread(this,(iForStdOut ? "stdout" : "stderr") + "_redirector");
		iReader.setDaemon(true); /* daemon thread so the JVM can still exit */
    iContinue = true;
		// The pipe and the replacement stream exist before the thread starts, so run sees iInp
		// already set.
		PrepareRedirection();
		iReader.start();
	} /* Start */


  /** Stop redirection.
   */
  public synchronized void Reset()
  {
    Thread lThread = iReader;
    
    if (iReader == null)
    {
      return;
    }
    
    // Process extraneous output
    if (iForStdOut)
    {
      // Flushes pending output into the pipe before the reader is told to stop.
      System.out.flush();
    }
    else
    {
      System.err.flush();
    }
    Thread.yield();
    Thread.yield();
    
    // Sets the stop flag, then closes the pipe, then interrupts the thread so that a blocked read
    // returns.
    iContinue = false;
    ClosePipe();

    if (lThread != null)
    {
      lThread.interrupt();
    }
  } /* Reset */


 	/** Create the pipe streams that will internally be used.
    */
	private void MakePipe()
    throws IOException
	{
	  iOutPipeOut = new PipedOutputStream();
		PipedInputStream lInp = new PipedInputStream(iOutPipeOut);
		iInp = new BufferedReader(new InputStreamReader(lInp));
	} /* MakePipe */
	

  /** Prepare re-directing standard output and error of the JVM, by replacing
   *  the standard print streams with a new output stream.
   */
	private void PrepareRedirection()
  {
  	try
  	{
  		MakePipe();
  		if (iForStdOut)
  		{
  			sOutOrig = System.out;
  			// With autoflush, each println reaches the pipe at once.
  			System.setOut(new PrintStream(iOutPipeOut,true));
  		}
  		else
  		{
  			sErrOrig = System.err;
	      System.setErr(new PrintStream(iOutPipeOut,true));
  		}
  	}
  	catch (Throwable ignore)
  	{
  		// The failure is only recorded; it lowers run's error limit from 5000 to 500.
  		iPrepExc = ignore.toString();
  	}
	} /* PrepareRedirection */


	/** Closes the pipe streams.
   */
	private void ClosePipe()
	{
		try
		{
      if (iOutPipeOut != null)
      {
        iOutPipeOut.close();
      }
			if (iInp != null)
			{
				iInp.close();
			}
		}
		catch (Throwable ignore)
		{
		}
		finally
		{
      // The fields are cleared even if close fails, so a later Start builds a new pipe.
      iOutPipeOut = null;
			iInp = null;
		}
	} /* ClosePipe */	

	
  /** The main loop. This is called by the spawned thread when it is
   *  started through Start().
   */
  public void run()
  {
		// Returns at once if Start has not created a reader thread.
		if (iReader == null)
		{
			return;
		}
		
		long lIntCount = 0,lExcCount = 0; /* #timeouts, #other exceptions */
		
		String lString = null;
		
		while (iContinue)
		{
			try 
			{
				if (iInp != null)
				{
					lString = iInp.readLine();
				}
				
				if (lString != null)
				{
					if (iForwarder != null)
					{
						iForwarder.println(lString);
					}
					lString = null; /* Done */
				}
			}
			catch (InterruptedIOException ignore)
			{
				// On a timeout, the remaining buffered characters are forwarded line by line;
				// characters after the last \n in this batch are forwarded as a final line.
				lIntCount++;
				try
				{
					/* "stringify" remaining bytes */
					StringBuffer lBuffer = new StringBuffer(80);
					
					while (iInp.ready())
					{
						final int lInt = iInp.read();
						// Without a forwarder, the characters are still read and then discarded.
						if (iForwarder != null)
						{
							if (lInt == (int)'\n')
							{
								iForwarder.println(lBuffer.toString());
								lBuffer.setLength(0); /* Reset */
							}
							else
							{
								lBuffer.append((char)lInt); /* Accumulate */
							}
						}
					} /* while */
					if ((iForwarder != null) && (lBuffer.length() > 0))
					{
						iForwarder.println(lBuffer.toString());
					}
				}
				catch (Throwable ignore2)
				{
				}
			}
			catch (Throwable lThr)
			{
				lExcCount++;
	      // The loop ends after 500 other exceptions if preparation failed, otherwise after 5000.
	      if ((iPrepExc != null) && (lExcCount > 500))
	      {
	      	iContinue = false;
	      }
	      else if (lExcCount > 5000)
	      {
	      	iContinue = false;
	      }
			} /* catch */
		} /* while */
		
		try 
		{
			if (iForStdOut)
			{
			  ClosePipe();
	      if (sOutOrig != null)
	      {
	        System.setOut(sOutOrig);
	      }
        sOutOrig = null;
			}
			else
			{
			  ClosePipe();
	      if (sErrOrig != null)
	      {
	        System.setErr(sErrOrig);
	      }
        sErrOrig = null;
			}
			
		}
    catch (Throwable ignore)
    {
		}

    // Cleared last, so Start may create a new thread.
    iReader = null;
  } /* run */


} /* class OutRedirector */
