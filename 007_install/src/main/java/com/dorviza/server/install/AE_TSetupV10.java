/*
 * Fills an environment handler with the variables a server install needs: product names, data and
 * program roots, mode, class, binary and ticket directories, host names, and classpath strings for
 * groups of jars. It then ensures a log4j folder under the data root and maps resource
 * directories. Most values are looked up as a JVM system property first, then an OS environment
 * variable, then a default or a derived path, and a missing required value throws.
 * setupResourcesDirectories reads a resource tree from the config server proxy, or builds a
 * default tree, and turns each child into directory variables.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AE_TSetupV10 {
	private static Logger		sLogger = LoggerFactory.getLogger(AE_TSetupV10.class);

	/**
	 * The lowercased product name feeds the fallback variable names for both roots. For example,
	 * with the default PRODUCT "FASTSERVER_V230", DATAROOT falls back to the environment variable
	 * "bg_data_fastserver_v230".
	 */
	void InitializeEnv(AE_TEnvHandler envHandler,AE_TLicHandler licHandler) throws Exception {

		//PRODUCT
		String	prod = System.getProperty("PRODUCT");
		if(prod==null) prod  = System.getenv("PRODUCT");
		// Used only when neither the property nor the environment variable is set.
		if(prod==null) prod = "FASTSERVER_V230";
		envHandler.setEnvVar("PRODUCT",prod);

		//DATA_PRODUCT
		String	data_prod = System.getProperty("DATA_PRODUCT");
		if(data_prod==null) data_prod  = System.getenv("DATA_PRODUCT");
		if(data_prod==null) data_prod = "FASTSERVER_V100";
		envHandler.setEnvVar("DATA_PRODUCT",data_prod);

		//DATAROOT and PROGROOT
		String	v = System.getProperty("DATAROOT");
		if(v==null) v=System.getenv("DATAROOT");
		if(v==null) v=System.getenv("bg_data_"+prod.toLowerCase());
		// DATAROOT has no default, so a missing value ends setup here before any later variable is
		// set.
		if(v==null) throw new Exception("DATAROOT not defined.");
		envHandler.setEnvVar("DATAROOT",v);

		v = System.getProperty("PROGROOT");
		if(v==null) v=System.getenv("PROGROOT");
		if(v==null) v=System.getenv("bg_prog_"+prod.toLowerCase());
		if(v==null) throw new Exception("PROGROOT not defined.");
		envHandler.setEnvVar("PROGROOT",v);

		//BGMDROLE
		v = System.getProperty("BGMDROLE");
		// BGMDROLE is read only from system properties, with no environment lookup and no default,
		// so it stays unset when absent.
		if(v!=null) envHandler.setEnvVar("BGMDROLE", v);

		//MODE
		v=System.getProperty("MODE");
		// MODE is read only from system properties and falls back to "unknown".
		if(v==null) v="unknown";
		envHandler.setEnvVar("MODE", v);
		//Build up CLASSESDIR
		File	baseProgDir = new File(envHandler.Resolve("%PROGROOT%"));
		File	classesDir = new File(baseProgDir, "classes_dbg");
		// The debug classes folder wins when it exists; otherwise "classes" is used whether or not
		// it exists.
		if(!classesDir.exists()) classesDir = new File(baseProgDir, "classes");
		envHandler.setEnvVar("CLASSESDIR", classesDir.toString());
		//Build up BINDIR and OS
		File	binDir = null, bin64Dir = null;
		String os=null;
		if(envHandler.isRunningOnWin()) {
			os = "Win";
			binDir = new File(baseProgDir, "bin_ix86dbg");
			if(!binDir.exists()) binDir = new File(baseProgDir, "bin_ix86");
			bin64Dir = new File(baseProgDir, "bin_x64dbg");
			if(!bin64Dir.exists()) bin64Dir = new File(baseProgDir, "bin_x64");
		} else if(envHandler.isRunningOnMac()) {
			os = "OSX";
			// On Mac, the 32-bit and 64-bit binary directories are the same "bin" folder.
			binDir = new File(baseProgDir, "bin");
			bin64Dir = new File(baseProgDir, "bin");
		}
		envHandler.setEnvVar("BINDIR", binDir.toString());
		envHandler.setEnvVar("BIN64DIR", bin64Dir.toString());
		envHandler.setEnvVar("OS", os);
		envHandler.setEnvVar("BITS", envHandler.isBit64() ? "64":"32");

		//TICKETSDIR
		File	datDir = new File(baseProgDir, "dat");
		// The tickets path lies under PROGROOT/dat, not under DATAROOT, and is only recorded, not
		// created.
		File 	ticDir = new File(datDir, "tickets");
		envHandler.setEnvVar("TICKETSDIR", ticDir.toString());

		//HOSTNAME and FQDN
		v = System.getProperty("HOSTNAME");
		if(v==null) v=System.getenv("HOSTNAME");
		String v2 = System.getProperty("FQDN");
		if(v2==null) v2=System.getenv("FQDN");
		// The local host lookup runs only if either name is still missing, and it fills only the
		// missing one.
		if(v==null || v2==null) {
			try {
				InetAddress thisHost = InetAddress.getLocalHost();
				if(v==null) v = thisHost.getHostName();
				if(v2==null) v2=thisHost.getCanonicalHostName().toLowerCase();
			} catch (Throwable  e) {
				//Guess we're in trouble
			}
		}
		if(v==null) throw new Exception("HOSTNAME not defined.");
		if(v2==null) throw new Exception("FQDN not defined.");
		envHandler.setEnvVar("HOSTNAME", v);
		envHandler.setEnvVar("FQDN", v2);

		//The BG_JAR_... 
		ArrayList<String>	jars = new ArrayList<>(10);
		//XML: xercesImpl.jar;xml-apis.jar, jdom.jar
		jars.add("xercesImpl.jar");
		jars.add("xml-apis.jar");
		jars.add("jdom.jar");
		envHandler.setEnvVar("BG_JAR_XML", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//SMTP: jakarta.mail.jar;jakarta.activation-api.jar;angus-activation.jar
		jars.add("jakarta.mail.jar");
		jars.add("jakarta.activation-api.jar");
		jars.add("angus-activation.jar");
		envHandler.setEnvVar("BG_JAR_MAIL", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//Log4j-2: slf4j-api.jar, log4j-api.jar, log4j-core.jar, log4j-slf4j2-impl.jar
		jars.add("slf4j-api.jar");
		jars.add("log4j-slf4j2-impl.jar");
		jars.add("log4j-api.jar");
		jars.add("log4j-core.jar");
		envHandler.setEnvVar("BG_JAR_LOG4J2", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//Miscellaneous-1: jparsec.jar commons-lang3.jar
		jars.add("jparsec.jar");
		jars.add("commons-lang3.jar");
		envHandler.setEnvVar("BG_JAR_MISC1", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//JDF: JDFLib.jar,commons-lang.jar,commons-io.jar,commons-logging.jar,javax.mail.jar
		jars.add("JDFLib.jar");
		jars.add("commons-lang.jar");
		jars.add("commons-io.jar");
		jars.add("commons-logging.jar");
		jars.add("javax.mail.jar");
		envHandler.setEnvVar("BG_JAR_JDF", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//HTTP: jetty-all-uber.jar
		jars.add("jetty-all-uber.jar");
		envHandler.setEnvVar("BG_JAR_HTTP", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//JETTY: jetty*
		jars.add("jetty\\*");
		envHandler.setEnvVar("BG_JAR_JETTY", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//JAXRS1: jaxrs-ri\api\*;jaxrs-ri\ext\*;jaxrs-ri\lib\*
		jars.add("jaxrs-ri\\api\\*");
		jars.add("jaxrs-ri\\ext\\*");
		jars.add("jaxrs-ri\\lib\\*");
		envHandler.setEnvVar("BG_JAR_JAXRS1", AE_TUtl.ConstructJarList(classesDir, jars));
		//JAXRS2: JAXRS1 jars plus jetty-all-uber.jar
		jars.add("jetty-all-uber.jar");
		envHandler.setEnvVar("BG_JAR_JAXRS2", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//JACKSON: jackson-core.jar jackson-databind.jar jackson-jaxrs-base.jar jackson-jaxrs-json-provider.jar jackson-annotations.jar jackson-module-jakarta-xmlbind-annotations.jar
		jars.add("jackson-core.jar");
		jars.add("jackson-databind.jar");
		jars.add("jackson-jaxrs-base.jar");
		jars.add("jackson-jaxrs-json-provider.jar");
		jars.add("jackson-annotations.jar");
		jars.add("jackson-module-jakarta-xmlbind-annotations.jar");
		envHandler.setEnvVar("BG_JAR_JACKSON", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//DERBY: derby.jar derbyclient.jar derbynet.jar
		jars.add("derby.jar");
		jars.add("derbyclient.jar");
		jars.add("derbynet.jar");
		envHandler.setEnvVar("BG_JAR_DERBY", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//JSCRIPT: nashorn-core.jar;asm.jar;asm-commons.jar;asm-tree.jar;asm-util.jar
		jars.add("nashorn-core.jar");
		jars.add("asm.jar");
		jars.add("asm-commons.jar");
		jars.add("asm-tree.jar");
		jars.add("asm-util.jar");
		envHandler.setEnvVar("BG_JAR_JSCRIPT", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//XMLBIND: jakarta.xml.bind-api.jar;jaxb-core.jar;jaxb-runtime.jar;istack-commons-runtime.jar;txw2.jar;jakarta.activation-api.jar;angus-activation.jar
		jars.add("jakarta.xml.bind-api.jar");
		jars.add("jaxb-core.jar");
		jars.add("jaxb-runtime.jar");
		jars.add("istack-commons-runtime.jar");
		jars.add("txw2.jar");
		jars.add("jakarta.activation-api.jar");
		jars.add("angus-activation.jar");
		envHandler.setEnvVar("BG_JAR_XMLBIND", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//JBOSSCLIENT: jbossall-client.jar
		jars.add("jbossall-client.jar");
		envHandler.setEnvVar("BG_JAR_JBOSSCLIENT", AE_TUtl.ConstructJarList(classesDir, jars));
		jars.clear();
		//PRODUCTS: bsproducts_srv.jar; c3p0* jars ; hibernate\* 
		jars.add("bsproducts_srv.jar");
		jars.add("c3p0.jar");
		jars.add("c3p0-oracle-thin-extras.jar");
		jars.add("hibernate\\*");
		envHandler.setEnvVar("BG_JAR_PRODUCTS", AE_TUtl.ConstructJarList(classesDir, jars));

        // This extra variable is set to "1" only when the license check for "aeps2" passes;
        // otherwise it is left untouched.
        if ( licHandler.CheckLicense("aeps2"))
            envHandler.setEnvVar("ESKO_WFS_EMBEDDEDDATABASE","1");
	}

	/**
	 * Creates DATAROOT/log4j, including missing parents. If mkdirs reports false, it throws; an
	 * existing path is accepted without a check.
	 */
	void InitializeDataDirs(String dataRoot) throws Exception {
		File	dataDir = new File(dataRoot);
		// Set up configuration dir for log4j
		File    log4j = new File(dataDir, "log4j");
		if (!log4j.exists()) {
			boolean rt = log4j.mkdirs();
			if(!rt) throw new Exception("Problem ensuring folder: " + log4j);
		}
	}

	void setupResourcesDirectories(AE_TEnvHandler envHandler,CFS_TProxy cfsMaster) {

		//Take resource folders from versioned environment variables, if set.
		setDefaultResourceEntry(envHandler,"BG_DATA_CUSTOM","_V010");
		setDefaultResourceEntry(envHandler,"BG_DATA_CMS","_V010");
		setDefaultResourceEntry(envHandler,"BG_DATA_DGC","_V010");
		setDefaultResourceEntry(envHandler,"BG_DATA_FONTS","_V040");
		setDefaultResourceEntry(envHandler,"BG_DATA_IPLDATA","_V010");
		setDefaultResourceEntry(envHandler,"BG_DATA_MARKS","_V010");
		setDefaultResourceEntry(envHandler,"BG_DATA_SCREENS","_V020");

		BG_TTree	tr=null;
		String key=null;
		// Records whether the config server lookup threw. This decides whether directories come
		// from the server's root directories or from resolving the versioned variable names.
		boolean b1=true;
		try {
			String prod = cfsMaster.GetServerTreeName();
			key = "Resources/"+prod+"/Resources";
			tr = (BG_TTree)cfsMaster.Get(key);
		} catch(Throwable t) {
			b1=false;
			// If GetServerTreeName itself threw, key is still null in this message.
			sLogger.warn("CFS-Key not yet present: " +key );
		}
		// The default tree is used when Get threw or returned null. In the null case b1 stays
		// true, so directories are still fetched from the config server.
		if (tr == null) {
			sLogger.warn("Providing default versions for resources.");
			tr = new BG_TTree(10);
			tr.Add("bg_data_cms",new BG_TTree("bg_data_cms_v010"));
			tr.Add("bg_data_custom",new BG_TTree("bg_data_custom_v010"));
			tr.Add("bg_data_dgc",new BG_TTree("bg_data_dgc_v010"));
			tr.Add("bg_data_fonts",new BG_TTree("bg_data_fonts_v040"));
			tr.Add("bg_data_ipldata",new BG_TTree("bg_data_ipldata_v010"));
			tr.Add("bg_data_marks",new BG_TTree("bg_data_marks_v010"));
			tr.Add("bg_data_screens",new BG_TTree("bg_data_screens_v020"));
		}
		try {
			String chs[] = tr.GetChildrenList();
			for (int i = 0; i < chs.length; i++) {
				// The bg_data_fastserver child is skipped, so it never gets a variable here.
				if (!"bg_data_fastserver".equalsIgnoreCase(chs[i])) {
					String v = (String) tr.GetDataOfChild(chs[i], 47);
					String s;
					if (b1) {
						BG_TURL u = cfsMaster.GetRootDirectory(chs[i]);
						File f = new File(u.LocalName());
						s = f.toString();
					} else s = envHandler.Resolve("%" + v.toUpperCase() + "%");
					sLogger.info("Setting(CFS" + (b1 ? "" : "-0") + ") " + chs[i] + " to " + s);
					// Both the child name and its versioned value become variables with the same
					// path, for example BG_DATA_FONTS and BG_DATA_FONTS_V040.
					envHandler.setEnvVar(chs[i].toUpperCase(), s);
					envHandler.setEnvVar(v.toUpperCase(), s);
				}
			}
		} catch(Throwable t) {
			sLogger.warn("Problem setting up Resources environment.(First-time installation?)");
		}
	}
	private void setDefaultResourceEntry(AE_TEnvHandler envHandler,String rsc,String version) {
		// Only the OS environment is read here. An empty value counts as unset, so the existing
		// entry is left as it is.
		String v = System.getenv(rsc+version);
		if(v!=null && v.length()>0) envHandler.setEnvVar(rsc,v);
	}
}
