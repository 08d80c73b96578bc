package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TJobClt {

	private static final Logger sLogger = LoggerFactory.getLogger(AE_TJobClt.class);

	private AE_TEnvHandler iEnvHandler;
	private String iMaster;
	
	AE_TJobClt(AE_TEnvHandler e, String master) {
	    iEnvHandler = e;
	    iMaster = master;
	}

	/**
	 * Other element names are ignored, and the result is always 0.
	 */
	int Process (Element el) throws Exception {
		int retval=0;
		for (Node nod=el.getFirstChild(); nod!=null; nod=nod.getNextSibling()) {
			if (nod.getNodeType() == Node.ELEMENT_NODE) {
				Element elm = (Element)nod;
				String nam = elm.getNodeName();
				if ("echo".equals(nam))
					sLogger.info(AE_TUtl.GetElText(elm));
				else if ("cmd".equals(nam))
					ProcessCmd(elm);
			}
		}
		return(retval);
	}
	
	private int ProcessCmd (Element el) throws Exception {
		int retval=0;
		
		// A missing attribute yields an empty string, which ends in the "no cmd" exception.
		String cmd = el.getAttribute("nam");
		if (cmd != null && cmd.length()>0) {
			if ("resurrectjob".equals(cmd)) {
				DoResurrectJob(el);
			} else if ("deletejob".equals(cmd)) {
				DoDeleteJob (el);
			} else {
				throw new Exception ("Not implemented: "+cmd);
			}
		} else throw new Exception ("Problem in jobclt element: no cmd specified.");
		
		return(retval);
	}

	private int DoResurrectJob (Element el) throws Exception {
	    int retval=0;
	    
	    // src of job to resurrect is required
	    String src = AE_TUtl.GetTextOfChild(el, "src");
	    // Only a null src is rejected here, and an empty one goes on to resolution.
	    if (src==null) throw new Exception("Problem in resurrectjob: no src specified.");
	    
	    // resolving ..
	    src = iEnvHandler.Resolve(src);
	    // An src with placeholders left unresolved fails before any connection to the master is
	    // made.
	    if (!iEnvHandler.isFullyResolved(src)) throw new Exception ("Problem in resurrectjob element: could not resolve src:"+src);
	    
	    // build BG_TURL from this String. src is either a FromString2() compatible URL or a local path. 
	    BG_TURL url=null;
	    if (src.startsWith("file://")) {
	        url = BG_TURL.FromString2(src);
	    } else { url = BG_TURL.LocalToBG_TURL(AE_TUtl.FlipFlop(src)); }
	    if (url==null) throw new Exception("Problem in resurrectjob element: could not create url from src:"+src);
	    
		J_TProxy jobProxy = new J_TProxy(iMaster);
	    try {
	    	J_TJobWrapper job = jobProxy.ResurrectJob(url, null);
	    	// A null wrapper counts as failure. The catch below rewraps this exception, so the
	    	// message appears twice in the cause chain.
	    	if (job==null)
	        	throw new Exception ("Problem resurrecting job: "+url);
	    } catch (Throwable t) {
	        throw new Exception ("Problem resurrecting job: "+url, t);
	    } finally {
	    	// Runs on success and on failure, so no connection is left open.
	    	jobProxy.CancelConnection();
	    }

	    return(retval);
	}

	// deletes the job whose folder is given as src, if there is one
	private int DoDeleteJob (Element el) throws Exception {
	    int retval=0;
	    
	    // src of job to remove is required
	    String src = AE_TUtl.GetTextOfChild(el, "src");
	    if (src==null) throw new Exception("Problem in deletejob: no src specified.");
	    
	    // resolving ..
	    src = iEnvHandler.Resolve(src);
	    if (!iEnvHandler.isFullyResolved(src)) throw new Exception ("Problem in deletejob element: could not resolve src:"+src);
	    
	    // build BG_TURL from this String. src is either a FromString2() compatible URL or a local path. 
	    BG_TURL url=null;
	    if (src.startsWith("file://")) {
	        url = BG_TURL.FromString2(src);
	    } else { url = BG_TURL.LocalToBG_TURL(AE_TUtl.FlipFlop(src)); }
	    if (url==null) throw new Exception("Problem in deletejob element: could not create url from src:"+src);
	    
		J_TProxy jobProxy = new J_TProxy(iMaster);
	    try {
	        
	        // obtain the job ID
	        String jid;
	        try {
	        	// A null job id means the folder belongs to no job, and the command then succeeds
	        	// without deleting anything.
	        	jid = jobProxy.IsFolderOfJob(url);
	        } catch (Throwable t) {
	            throw new Exception ("Problem retrieving job id from url: "+url);
	        }
	        if (jid != null) {
	        	
	        	// removing this jobId
	        	boolean options[] = new boolean[2];
	        	options[0]=true; options[1]=false;
	            boolean demoted = jobProxy.DeleteJob(jid, options);
	            // A false result from DeleteJob counts as failure.
	            if (!demoted) throw new Exception("Problem deleting job: "+url);
	            
	        }
	        
	    } catch (Throwable t) {
	        // This catch also receives the inner exceptions above, so every failure ends with this
	        // message and the original as cause.
	        throw new Exception ("Problem deleting job: "+url, t);
	    } finally {
	    	jobProxy.CancelConnection();
	    }

	    return(retval);
	}
	
}
