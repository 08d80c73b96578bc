package com.ralletor.bg.core.server.appl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;

/**
 * Loads Loc databases from property files in the folder given as property "root". The database
 * "name" for a locale is the file of the most specific locale that exists, named as
 * ResourceBundle names them: "name_lang_COUNTRY.properties", then "name_lang.properties", then
 * "name.properties". The files are read as UTF-8 (ISO-8859-1 when they are not UTF-8).
 */
public class EG_TFileLocLoader implements EG_ILocResourceLoader {
  private File iRoot;

  public EG_TFileLocLoader() {
  }

  public void SetProperties(Properties aProperties) {
    iRoot = new File(aProperties.getProperty("root"));
  }

  public PropertyResourceBundle CreateLocalizationData(Locale aLocale, String aName) throws Exception {
    String[] lNames = {
      aName + "_" + aLocale.getLanguage() + "_" + aLocale.getCountry(),
      aName + "_" + aLocale.getLanguage(),
      aName
    };
    for (int i = 0; i < lNames.length; i++) {
      File lFile = new File(iRoot, lNames[i] + ".properties");
      if (lFile.isFile()) {
        InputStream lIn = new FileInputStream(lFile);
        try {
          return new PropertyResourceBundle(lIn);
        } finally {
          lIn.close();
        }
      }
    }
    throw new FileNotFoundException("No properties of " + aName + " for " + aLocale + " in " + iRoot);
  }
}
