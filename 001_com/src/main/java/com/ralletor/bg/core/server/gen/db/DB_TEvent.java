/*
 * Carries a database event: the DB_TDB it comes from and an operation string, both fixed at
 * construction and read back through the two getters.
 */
package com.ralletor.bg.core.server.gen.db;

public class DB_TEvent {
	/**
	 * Operation values meant to be passed as aOp; the constructor accepts any string, not only
	 * these.
	 */
	public static String sOpNoConnCreated = "DB:no connection created";
	public static String sOpException = "DB:Exceptional condition occured";
	public static String sOpPrepareShutDown = "DB:prepare sd";

	// ----------------------------------------

	private String iOp;
	private DB_TDB iSource;

	// ----------------------------------------

	public DB_TEvent(DB_TDB aSource, String aOp) {
		iOp = aOp;
		iSource = aSource;
	}

	// ----------------------------------------

	public String GetOp() {
		return iOp;
	}

	// ----------------------------------------

	public DB_TDB GetSource() {
		return iSource;
	}

	// ----------------------------------------
}
