/*
 * Exposes four native license calls as static methods that each make sure the native library is
 * loaded before delegating to the matching private native method; the loading is attempted at most
 * once per process.
 */
package com.ralletor.bg.core.base.flex.flexjni;

public class FlexJni {

  private FlexJni() {}

  public static long flex_init(){
    LoadLibrary();
    return nflex_init();
  }

  public static void flex_exit(){
    LoadLibrary();
    nflex_exit();
  }
  public static int flex_info(String feature){
    LoadLibrary();
    return nflex_info(feature);
  }
  public static int flex_numberlicenses(String feature) {
    LoadLibrary();
    return nflex_numberlicenses(feature);
  }

  private native static long nflex_init();
  private native static void nflex_exit();
  private native static int nflex_info(String feature);
  private native static int nflex_numberlicenses(String feature);

  private static boolean sDLLLoaded = false;

  /**
   * Loads the native library once; a failed load is reported and not retried.
   */
  private static void LoadLibrary() {
    if (sDLLLoaded)
      return;
    synchronized (FlexJni.class) {
      // Checked again inside the lock so that a thread that waited here does not load the library
      // a second time.
      if (sDLLLoaded)
        return;
      try {
        System.loadLibrary("flexjni");
      }
      catch (Throwable t) {
        t.printStackTrace();
        return;
      }
      finally {
        // Also runs after the return in the catch block, which is why a failed load is never
        // retried.
        sDLLLoaded = true;
      }
    }
  }
}
