package com.ralletor.bg.core.server.Localization;

import com.ralletor.bg.core.server.appl.EG_ILocResourceLoader;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Loc is a locale based translation system. Translation keys are looked up
 * in property resource bundles ("databases") that are loaded per locale by an
 * EG_ILocResourceLoader. The loader class is taken from the context property
 * "dev.dat.locale" (file loader), from the service resource
 * META-INF/services/eg_loc, or defaults to the file loader rooted at
 * {bg.client.root}/dat/locale.
 * <br/><br/>
 * The "applications" database is always loaded first; further databases are
 * added with addDatabase. When overrule extensions are enabled ("loc.uoe"),
 * a database "name_s" is loaded next to each database "name" and its keys
 * take precedence.
 * <br/><br/>
 * A key of the form "prefix.rest" is first looked up in the database whose
 * name matches the prefix (or the database the prefix was last found in);
 * otherwise all databases of the locale are searched.
 */
public final class Loc {
  private static final String sApplicationsProperties = "applications";
  private static final String sOverruleExt = "_s";
  private static boolean sUseOverruleExt = false;
  private static boolean sIsLocLoaderSet = false;

  private static EG_ILocResourceLoader sLocLoader = null;

  /**
   * A locale can have a name in sNames but no bundle in sDatabases when that database failed to
   * load.
   */
  private static Hashtable<Locale, TDatabaseList> sDatabases = new Hashtable<Locale, TDatabaseList>(5);
  private static Hashtable<Locale, Vector<String>> sNames = new Hashtable<Locale, Vector<String>>(5);

  // Mapping of key prefix to database identifier
  private static Hashtable<String, String> sPrefixMap = new Hashtable<String, String>();

  private static Properties sBGProperties = null;
  public static void SetContextProperties(Properties bgProperties) {
    sBGProperties = bgProperties;

    try {
      String lLanguage = (String)bgProperties.get("user.language");
      Locale lLocale = null;
      if (lLanguage != null) {
        String lRegion = (String)bgProperties.get("user.region");
        if (lRegion == null) {
          lLocale = new Locale(lLanguage);
        } else {
          lLocale = new Locale(lLanguage, lRegion);
        }

        // This changes the JVM-wide default locale, which all overloads without a Locale argument
        // use.
        Locale.setDefault(lLocale);
        System.out.println("Changed locale to " + lLocale);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // check for overruleold properties
    if ("1".equals(bgProperties.get("loc.uoe"))) {
      sUseOverruleExt = true;
    }

    readDebugLevel(bgProperties);
  }
  private static Properties getContextProperties() {
    return sBGProperties;
  }

  /**
   * Initializes the sLocLoader variable
   */
  private static final synchronized void setupLocLoader() {
    if (sIsLocLoaderSet)
      return;
    // The flag is set before the work is done, so a failed setup is never retried (unless context
    // properties are still missing) and sLocLoader stays null.
    sIsLocLoaderSet = true;

    String implementation = null;
    Properties properties = null;

    // First look if a dev.dat property is set
    Properties props = getContextProperties();
    // A "dev.dat.locale" context property takes precedence over the service resource.
    if (props != null) {
      String root = props.getProperty("dev.dat.locale");
      if (root != null) {
        implementation = "com.ralletor.bg.core.server.appl.EG_TFileLocLoader";
        properties = new Properties();
        // root points to the "locale" directory !!
        properties.setProperty("root", root);
      }
    }

    if (implementation == null) {
      try {
        //Look for a resource in the jar

        // Use the class loader of this class if there is one
        ClassLoader lClassLoader = Loc.class.getClassLoader();
        String lServiceName = "META-INF/services/eg_loc";
        InputStream lInputStream = null;
        if (lClassLoader == null) {
          lInputStream = ClassLoader.getSystemResourceAsStream(lServiceName);
        } else {
          lInputStream = lClassLoader.getResourceAsStream(lServiceName);
        }
        if (lInputStream != null) {
          properties = new Properties();
          properties.load(lInputStream);
          lInputStream.close();
          implementation = properties.getProperty("class");
          try {
            //Try if the class is available
            Class.forName(implementation);
          } catch (Throwable t) {
            // If the named class cannot be loaded, the properties are discarded so the default
            // file loader below is used instead.
            properties = null;
          }
        }
      } catch (Throwable t) {
        // No serviceprovider, use default loader
        t.printStackTrace();
      }
    }

    if (properties == null) {
      // properties not set
      // only get here in case no usable service provider was specified
      Properties p = getContextProperties();
      if (p == null) {
        // No context properties yet, allow the setup to run again on a later call.
        sIsLocLoaderSet = false;
        return;
      }
      String root = p.getProperty("dev.dat.locale");
      // Example: bg.client.root "/opt/bg" gives the root "/opt/bg/dat/locale".
      if (root == null) {
        root = p.getProperty("bg.client.root");
        if (root != null)
          root += "/dat/locale";
      }
      implementation = "com.ralletor.bg.core.server.appl.EG_TFileLocLoader";
      properties = new Properties();
      // root points to the "locale" directory !!
      properties.setProperty("root", root);
    }
    System.out.println("Loc:locLoading:");
    System.out.println("-- listing properties --");
    Enumeration lKeys = properties.keys();
    while (lKeys.hasMoreElements()) {
      Object key = lKeys.nextElement();
      Object value= properties.get(key);
      System.out.println(key + ":" + value);
    }
    // If this fails, sLocLoader stays null, loadDatabase loads nothing, and translate returns keys
    // unchanged.
    try {
      Class<?> cls = Class.forName(implementation);
      sLocLoader = (EG_ILocResourceLoader)cls.newInstance();
      sLocLoader.SetProperties(properties);
      System.out.println("  instantiated :" + sLocLoader.getClass().getName());
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Initializes the databases for the given locale once, loading the
   * "applications" database.
   * @param iLocale - locale to be initialized
   */
  private static synchronized void initialize(Locale iLocale) {
    Vector lAppVector = sNames.get(iLocale);
    if (lAppVector != null)
      return;

    // Create a vector to save the used applications
    lAppVector = new Vector<String>(30);
    lAppVector.addElement(sApplicationsProperties);
    // The name is registered before loading, so a failed load of "applications" is not retried for
    // this locale, unless the loader could not be set up yet (no context properties).
    sNames.put(iLocale, lAppVector);
    loadDatabase(sApplicationsProperties, iLocale);
    if (!sIsLocLoaderSet)
      sNames.remove(iLocale);
  }

  /**
   * Loads the property resource bundle for the given name and locale, and
   * the overrule bundle (name + "_s") if overrule extensions are enabled,
   * and adds them to the database list of the locale.
   * @param iName - name of the property file
   * @param iLocale - id for the locale of the current language
   */
  private static void loadDatabase(String iName, Locale iLocale) {
    debug(1, "Loading " + iName);
    if (!sIsLocLoaderSet)
      setupLocLoader();
    if (sLocLoader != null) {
      try {
        PropertyResourceBundle lBundle = sLocLoader.CreateLocalizationData(iLocale, iName);
        PropertyResourceBundle lBundleO = null;
        if (sUseOverruleExt) {
          try {
            // A missing overrule bundle is ignored and the database is loaded without overrides.
            lBundleO = sLocLoader.CreateLocalizationData(iLocale, iName+sOverruleExt);
          } catch (Throwable t) {
          }
        }
        // search for the existing list
        TDatabaseList lDatabaseList = sDatabases.get(iLocale);
        // The first database becomes the head of the list. Later ones go directly after the head,
        // so adding A and then B gives: applications, B, A.
        if (lDatabaseList == null) {
          lDatabaseList = new TDatabaseList(iName, lBundle, lBundleO);
          sDatabases.put(iLocale, lDatabaseList);
        } else {
          lDatabaseList.insert(iName, lBundle, lBundleO);
        }
      } catch (Exception ex) {
        // The name stays in sNames, so addDatabase will not try to load it again.
        debug(0, "Could not find properties file " + iName);
        if (sDebugLevel >= 5)
          ex.printStackTrace();
      }
    }
  }

  /**
   * This method ensures that translation properties get loaded for the indicated applications.
   *
   * Properties that have been loaded will not be loaded again.
   *
   * @param  iName of the application, i.e. "DCP_1A".
   */
  public static synchronized void addDatabase(String iName) {
    addDatabase(Locale.getDefault(), iName);
  }

  /**
   * This method ensures that translation properties get loaded for the indicated applications.
   *
   * Properties that have been loaded will not be loaded again.
   *
   * @param  iLocale  give the requested locale.
   * @param  iName    of the application, i.e. "DCP_1A".
   */
  public static synchronized void addDatabase(Locale iLocale, String iName) {
    try {
      initialize(iLocale);
      Vector lDbs = sNames.get(iLocale);
      // search for the existence of a list for this name.
      if (lDbs.contains(iName)) { // new name, already loaded ?
        return;
      }
      lDbs.addElement(iName);
      loadDatabase(iName, iLocale);
    } catch (Throwable t) {
    }
  }

  /**
   * Translates the key string to the text in the default locale.
   * @param iText string with language independent key that points to text
   * @return string with translation in default locale
   */
  public static String translate(String iText) {
    return translate(Locale.getDefault(), iText);
  }

  /**
   * Translates the key string to the text in the given locale.
   * @param iLocale locale of the translation
   * @param iText string with language independent key that points to text
   * @return string with translation in the given locale, or the key if not found
   */
  public static String translate(Locale iLocale, String iText) {
    // A null key yields an empty string, not null.
    if (iText == null) return "";
    String lText = iText;
    // Create prefixed key to speed up search
    String lPrefix = getPrefix(iText);
    String lName = sPrefixMap.get(lPrefix);
    if (lName == null) lName = lPrefix;
    // getTranslation does not initialize the locale, so before the first load this is null and the
    // full search below runs.
    String lTransText = getTranslation(iText, lName, iLocale);
    if (lTransText != null) {
      return lTransText;
    }

    try {
      initialize(iLocale);
      // Look in the databases
      TDatabaseList lDatabaseList;
      lDatabaseList = sDatabases.get(iLocale);

      // The first database that holds the key wins, searched from the head. The overrule bundle
      // replaces the text only when it also holds the key.
      while (lDatabaseList != null) {
        Object lBundle = lDatabaseList.getBundle();
        try {
          lText = ((PropertyResourceBundle)lBundle).getString(iText);
          // get the overrule on the file
          Object lBundleO = lDatabaseList.getBundleO();
          if (lBundleO != null) {
            try {
              lText = ((PropertyResourceBundle)lBundleO).getString(iText); //get the assigned text on the overruleOld.
            } catch (MissingResourceException e) {}
          }
        } catch (MissingResourceException ex) {
          lDatabaseList = lDatabaseList.next();
          continue;
        }
        break;
      }
      if (lDatabaseList != null) {
        // The database name is remembered for this prefix, so later keys with the same prefix go
        // straight to it. A key without a dot maps the empty prefix.
        sPrefixMap.put(lPrefix, lDatabaseList.getName());
      }
    } catch (Throwable t) {
    }
    // If no database holds the key, the key itself is returned.
    return lText;
  }

  /**
   * Retrieve the translation of a given key in a given database.
   *
   * @param iText The key to be translated.
   * @param iName The name of the database containing the key.
   * @return The translation or null if the database or the key are not available.
   */
  public static String getTranslation(String iText, String iName) {
    Locale lLocale = Locale.getDefault();
    initialize(lLocale);
    return getTranslation(iText, iName, lLocale);
  }

  /**
   * Retrieve the translation of a given key in a given database in the given locale.
   *
   * @param iText The key to be translated.
   * @param iName The name of the database containing the key.
   * @return The translation or null if the database or the key are not available.
   */
  public static String getTranslation(String iText, String iName, Locale iLocale) {
    // Look in the databases
    TDatabaseList lDatabaseList = sDatabases.get(iLocale);

    // Lower-cased to match the names that TDatabaseList stores.
    String lName = iName.toLowerCase();
    String lTransText = null; // Return null when absent

    while (lDatabaseList != null) {
      if (!lDatabaseList.getName().equals(lName)) {
        lDatabaseList = lDatabaseList.next();
        continue;
      }
      Object lBundle = lDatabaseList.getBundle();
      try {
        lTransText = ((PropertyResourceBundle)lBundle).getString(iText);
        // get the overrule on the file
        Object lBundleO = lDatabaseList.getBundleO();
        if (lBundleO != null) {
          try {
            lTransText = ((PropertyResourceBundle)lBundleO).getString(iText); //get the assigned text on the overruleOld.
          } catch (MissingResourceException e) {}
        }
      } catch (MissingResourceException ex) {}
      // The search stops at the first database with a matching name, even when the key is absent
      // there, and then returns null.
      break;
    }

    return lTransText;
  }

  /**
   * Translates the keystring text to the text in the default locale,
   * and substitutes the occurrences of {0}, {1}, etc. by the elements
   * of the iItem array by formatting the text.
   * @param iText key string with language independent key that points to text
   * @param iItem array of objects that substitute the first occurrence of {0}, {1},
   * {2}, etc, if possible
   * @return the formatted default language string with words replaced
   */
  public static String translate(String iText, Object[] iItem) {
    // With no arguments, placeholders such as {0} are left in the text unformatted.
    if (iItem == null) return translate(iText);
    String lText = translate(iText);
    String lTransText = lText;

    try {
      // Single quotes are doubled so apostrophes appear literally instead of acting as
      // MessageFormat quotes. Example: "don't {0}" becomes "don''t {0}", which formats as "don't
      // X".
      lTransText = MessageFormat.format(lText.replaceAll("'", "''"), iItem);
    } catch (Throwable t) {
      // If formatting fails, the unformatted translation is returned.
      t.printStackTrace();
    }
    return lTransText;
  }
  /**
   * Translates the keystring iText to the text in the default locale,
   * and substitute the occurrences of {0}, {1}, etc. by the elements
   * of the iVector by formatting the text.
   * @param iText key string with language independent key that points to text
   * @param iItem vector of objects that substitute the first occurrence of {0}, {1},
   * {2}, etc, if possible
   * @return the formatted default language string with words replaced
   */
  public static String translateV(String iText, Vector iItem) {
    String lTransText = iText;
    Object[] lItem = null;
    if (iItem == null) {
      lTransText = translate(iText);
    } else {
      lItem = new Object[iItem.size()];
      iItem.copyInto(lItem);
      lTransText = translate(iText, lItem);
    }
    return lTransText;
  }

  /**
   * Translates the keystring iText to the text in the default locale,
   * and substitutes the occurrences of {0} by iObj
   * @param iText key string with language independent key that points to text
   * @param iObj will substitute the {0} occurrence, if possible
   * @return the formatted default language string with words replaced
   */
  public static String translate(String iText, Object iObj) {
    // A null iObj still gives a one-element array, so formatting runs and {0} becomes "null".
    Object[] lItem = {iObj};
    return translate(iText, lItem);
  }

  /**
   * Translates the keystring iText to the text in the default locale,
   * and substitutes the occurrences of {0} and {1} by iObj0 and iObj1
   * @param iText key string with language independent key that points to text
   * @param iObj0 will substitute the {0} occurrence, if possible
   * @param iObj1 will substitute the {1} occurrence, if possible
   * @return the formatted default language string with words replaced
   */
  public static String translate(String iText, Object iObj0, Object iObj1) {
    Object[] lItem = {iObj0, iObj1};
    return translate(iText, lItem);
  }

  /** returns a date in the default locale text format (short version)
   *   @param iDay    day  of date in Calendar
   *   @param iMonth  month of date in Calendar
   *   @param iYear   year  of date in Calendar
   */
  public static String shortDate(int iDay, int iMonth, int iYear) {
    Calendar lCal = Calendar.getInstance();
    // iMonth is a Calendar month and counts from zero, so 0 is January. Out-of-range values roll
    // over in the lenient calendar: day 32 of month 0 is February 1. The time of day keeps its
    // current value but is not shown.
    lCal.set(iYear, iMonth, iDay);
    DateFormat lDf = DateFormat.getDateInstance(DateFormat.SHORT);
    lDf.setTimeZone(TimeZone.getDefault());
    return (lDf.format(lCal.getTime()));
  }

  /** returns a date in the default locale text format (long version)
   *   @param iDay    day  of date in Calendar
   *   @param iMonth  month of date in Calendar
   *   @param iYear   year  of date in Calendar
   */
  public static String longDate(int iDay, int iMonth, int iYear) {
    Calendar lCal = Calendar.getInstance();
    // Same month numbering and rollover as in shortDate.
    lCal.set(iYear, iMonth, iDay);
    DateFormat lDf = DateFormat.getDateInstance(DateFormat.LONG);
    lDf.setTimeZone(TimeZone.getDefault());
    return (lDf.format(lCal.getTime()));
  }

  /** returns a time in the default locale text format (short version)
   *   @param iHour hour of time in Calendar
   *   @param iMin  min  of time in Calendar
   *   @param iSec  sec  of time in Calendar
   */
  public static String shortTime(int iHour, int iMin, int iSec) {
    Calendar lCal = Calendar.getInstance();
    // The date is today's; only the given time fields are replaced.
    lCal.set(lCal.get(Calendar.YEAR), lCal.get(Calendar.MONTH), lCal.get(Calendar.DATE), iHour, iMin, iSec);
    DateFormat lDf = DateFormat.getTimeInstance(DateFormat.SHORT);
    lDf.setTimeZone(TimeZone.getDefault());
    return (lDf.format(lCal.getTime()));
  }

  /** returns a time in the default locale text format (long version)
   *   @param iHour hour of time in Calendar
   *   @param iMin  min  of time in Calendar
   *   @param iSec  sec  of time in Calendar
   */
  public static String longTime(int iHour, int iMin, int iSec) {
    Calendar lCal = Calendar.getInstance();
    lCal.set(lCal.get(Calendar.YEAR), lCal.get(Calendar.MONTH), lCal.get(Calendar.DATE), iHour, iMin, iSec);
    DateFormat lDf = DateFormat.getTimeInstance(DateFormat.LONG);
    lDf.setTimeZone(TimeZone.getDefault());
    return (lDf.format(lCal.getTime()));
  }

  /**
   * Returns a double in the default locale text format
   */
  public static String translate(double iNumber) {
    return (NumberFormat.getInstance().format(iNumber));
  }
  /**
   * Returns a long in the default locale text format
   */
  public static String translate(long iNumber) {
    return (NumberFormat.getInstance().format(iNumber));
  }
  /**
   * Returns a Number in the default locale text format
   */
  public static String translate(Number iNumber) {
    return (NumberFormat.getInstance().format(iNumber));
  }

  /**
   * Returns a locale number from the text representation in the default locale text format
   */
  public static Number backTranslate(String iText) {
    NumberFormat lNf = NumberFormat.getInstance();
    Number lNumber = null;
    try {
      // parse reads a leading number, so "12abc" gives 12. Text that does not start with a number
      // gives null.
      lNumber = lNf.parse(iText);
    } catch (Exception ex) {
      debug(10, "Loc -- Exception while parsing number " + iText);
    }
    return (lNumber);
  }

  /** Get the prefix that is needed in translation.
   * This prefix looks at the first '.' chars in the input iText.
   * See the documentation at the top of this class.
   * @param iText with the prefixed text, looks to string before '.'
   * @return prefix
   */
  private static String getPrefix(String iText) {
    // Examples: "a.b.c" gives "a", "abc" gives "", ".abc" gives "", and "abc." gives "" because
    // split drops trailing empty parts.
    String[] lParts = iText.split("\\.");
    if (lParts.length < 2)
      return ("");
    return (lParts[0]);
  }

  static int sDebugLevel = 0; // Set this number > 0 for debug messages

  static {
    try {
      // The system property "loc.uoe" can also turn overrule extensions on, independent of the
      // context property.
      Integer lInt = Integer.getInteger("loc.uoe", 0);
      if( lInt.intValue() > 0 ) sUseOverruleExt = true;
    } catch (Throwable t) {}
    Properties p = getContextProperties();
    if (p != null) {
      readDebugLevel(p);
    }
  }

  /** Sets sDebugLevel from the property "loc.debug" (0 when missing or not a number). */
  private static void readDebugLevel(Properties p) {
    String level = p.getProperty("loc.debug", "0");
    try {
      sDebugLevel = Integer.valueOf(level);
    } catch (Throwable t) {
      t.printStackTrace();
      sDebugLevel = 0;
    }
  }

  /**
   * Prints the message if level <= sDebugLevel
   */
  static void debug(int level, String message) {
    // Level 0 messages print at the default level 0.
    if (level <= sDebugLevel)
      System.out.println("Loc - "+level+" - "+message);
  }



  /** Inner class TDatabaseList
   * TDatabaseList is a singly linked list of all databases read in for a locale.
   * iName is the lower case name of the database (filename without locale or overrule extension).
   */
  private static class TDatabaseList {
    private TDatabaseList  iNext = null;
    /**
     * The translation resource bundle of this database.
     */
    private Object iBundle = null;
    /**
     * The overrule bundle of this database or null.
     */
    private Object iBundleO = null;
    /**
     * The lower case name of this database.*/
    private String iName = null;

    // Functions
    TDatabaseList(String iName, Object iBundle, Object iBundleO) {
      this.iBundle = iBundle;
      this.iBundleO = iBundleO;
      // Stored in lower case so that getTranslation's lower-case comparison matches.
      this.iName = iName.toLowerCase();
    }
    Object  getBundle() {
      return iBundle;
    }
    Object  getBundleO() {
      return iBundleO;
    }
    String  getName() {
      return iName;
    }
    TDatabaseList next() {
      return iNext;
    }
    void insert(String iName, Object iBundle, Object iBundleO) {
      TDatabaseList lDatabaseList = new TDatabaseList(iName, iBundle, iBundleO);
      // The new node goes after this one, so the head ("applications") always stays first.
      lDatabaseList.iNext = iNext; // inserted directly after this element
      iNext=lDatabaseList;
    }
  }

  /**
   * Default constructor, the Loc class can not be instantiated
   */
  private Loc() {
  }

}
