/*
 * Holds at most one NativeLib for "serveradminnative" for the whole JVM. load and dispose are
 * synchronized on the class, and load catches UnsatisfiedLinkError so that sNativeLib stays null
 * and a later load tries again.
 */
package com.dorviza.server.serveradmin.server;

class ServerAdminNative {

	private static NativeLib sNativeLib = null;

	/**
	 * The static field keeps this object reachable while the class is loaded, so its finalize can
	 * run only after the class is unloaded.
	 */
	@SuppressWarnings("unused")
	private static final Object finalizer = new Object() {
		@Override
		protected void finalize() {
			ServerAdminNative.dispose();
		}
	};

	public static synchronized void dispose() {
		if (sNativeLib != null) {
			sNativeLib.dispose();
			sNativeLib = null;
		}
	}

	public synchronized static void load() {
		if (sNativeLib == null) {
			try {
				sNativeLib = new NativeLib("serveradminnative");
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
	}
	

}
