package com.ralletor.bg.core.server.appl;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;

/**
 * Loads the translation "databases" of Loc. An implementation is created by class name, so it
 * needs a public constructor without arguments.
 */
public interface EG_ILocResourceLoader {
  /**
   * The settings of the loader (for the file loader: "root", the locale folder).
   */
  void SetProperties(Properties aProperties);

  /**
   * The texts of the database aName for the locale. Throws when there are none.
   */
  PropertyResourceBundle CreateLocalizationData(Locale aLocale, String aName) throws Exception;
}
