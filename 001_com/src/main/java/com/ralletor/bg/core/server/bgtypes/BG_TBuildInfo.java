package com.ralletor.bg.core.server.bgtypes;

/**
 * Facts fixed by the build of the product.
 */
public class BG_TBuildInfo
	{
	/** The product this build belongs to, unless the PRODUCT property or variable names another. */
	private static final String sProduct="FASTSERVER_V230";

	private BG_TBuildInfo()
		{
		}
	/**
	 * The name of the environment variable that holds the root of the product's program tree:
	 * bg_prog_ plus the product in lower case, e.g. bg_prog_fastserver_v230.
	 */
	public static String GetProductTreeName()
		{
		String prod=System.getProperty("PRODUCT");
		if(prod==null)
			prod=System.getenv("PRODUCT");
		if(prod==null)
			prod=sProduct;
		return "bg_prog_"+prod.toLowerCase();
		}
	}
