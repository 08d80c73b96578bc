package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * Uploads local files into a folder of a host (SetDestination), each under its own name, in
 * blocks through the host's file server. While it runs a window over aOwner shows its progress
 * (without a display there is none); it closes SetCloseWhenDone milliseconds after the upload,
 * else the user closes it.
 */
public class BG_TFileUploader
	{
	private static final Logger sLogger=Logger.getLogger(BG_TFileUploader.class);
	private static final int sBlockSize=1<<20;
	private Window iOwner;
	private String iHost;
	private BG_TURL iDestination;
	private long iCloseWhenDone=-1;
	private JProgressBar iProgress;
	public BG_TFileUploader(Window aOwner,String aHost)
		{
		iOwner=aOwner;
		iHost=aHost;
		}
	public void SetDestination(BG_TURL aDestination)
		{
		iDestination=aDestination;
		}
	public void SetCloseWhenDone(long aMSec)
		{
		iCloseWhenDone=aMSec;
		}
	/** Uploads aFiles; the files uploaded, in their order (a file that fails is logged and left out). */
	public File[] Upload(final File[] aFiles)
		{
		if(GraphicsEnvironment.isHeadless())
			return Transfer(aFiles);
		final JDialog dlg=new JDialog(iOwner,Loc.translate("applications.caption.UPLOAD"),Dialog.ModalityType.DOCUMENT_MODAL);
		iProgress=new JProgressBar(0,100);
		iProgress.setStringPainted(true);
		iProgress.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		dlg.getContentPane().add(iProgress,BorderLayout.CENTER);
		// the window can be closed only once the upload is done
		dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dlg.setSize(400,90);
		dlg.setLocationRelativeTo(iOwner);
		final File[][] done=new File[1][];
		final Thread worker=new Thread(() ->
			{
			done[0]=Transfer(aFiles);
			SwingUtilities.invokeLater(() ->
				{
				dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				if(iCloseWhenDone>=0)
					{
					Timer t=new Timer((int)iCloseWhenDone,e -> dlg.dispose());
					t.setRepeats(false);
					t.start();
					}
				});
			},"BG_TFileUploader");
		// the upload starts once the window is up, so that it can't be done before the window is
		dlg.addWindowListener(new WindowAdapter()
			{
			public void windowOpened(WindowEvent aEvent)
				{
				worker.start();
				}
			});
		dlg.setVisible(true);
		try
			{
			worker.join();
			}
		catch(InterruptedException e)
			{
			Thread.currentThread().interrupt();
			}
		return done[0];
		}
	private File[] Transfer(File[] aFiles)
		{
		long total=0,sent=0;
		for(File f:aFiles)
			total+=f.length();
		ArrayList<File> done=new ArrayList<File>(aFiles.length);
		byte[] buf=new byte[sBlockSize];
		FS_TProxy fs=new FS_TProxy(iHost);
		try
			{
			for(File f:aFiles)
				{
				BG_TURL url=new BG_TURL(iDestination,f.getName());
				try(FileInputStream in=new FileInputStream(f))
					{
					// the first block replaces what is there, the others follow it
					boolean append=false;
					int n;
					do
						{
						n=in.readNBytes(buf,0,buf.length);
						fs.Write(url,new BG_TDataBlock(Arrays.copyOf(buf,n)),append);
						append=true;
						sent+=n;
						Progress(f,sent,total);
						}
					while(n==buf.length);
					done.add(f);
					}
				catch(Exception e)
					{
					sLogger.error("Upload of "+f+" to "+url+" failed",e);
					}
				}
			}
		finally
			{
			fs.CancelConnection();
			}
		return done.toArray(new File[done.size()]);
		}
	private void Progress(final File aFile,long aSent,long aTotal)
		{
		final int percent=(aTotal>0) ? (int)(aSent*100/aTotal) : 100;
		if(iProgress!=null)
			SwingUtilities.invokeLater(() ->
				{
				iProgress.setValue(percent);
				iProgress.setString(aFile.getName()+"  "+percent+"%");
				});
		}
	}
