package com.ralletor.bg.core.server.templatenames;

import java.util.Hashtable;
import java.util.LinkedHashSet;

/**
 * A bag of template names and their values (filled from the config server and the job
 * parameters). Resolve puts the values into a text that names them as "[name]".
 */
public class T_TName {
  private Hashtable<String, String> iNames = new Hashtable<String, String>();
  private LinkedHashSet<String> iLocalizationFiles = new LinkedHashSet<String>();

  public T_TName () {
  }

  /**
   * Gives the template name aName the value aValue; a later value replaces an earlier one.
   */
  public void Add (String aName, String aValue) {
    iNames.put (aName, aValue);
  }

  /**
   * Notes the localization database aFile, which holds the captions of template names added.
   */
  public void AddLocalizationFile (String aFile) {
    iLocalizationFiles.add (aFile);
  }

  /**
   * The localization databases of the template names, each once, in the order they were noted.
   */
  public String[] GetLocalizationFiles () {
    return iLocalizationFiles.toArray (new String[0]);
  }

  /**
   * The text with each "[name]" of a known name replaced by its value. Brackets around an
   * unknown name stay as they are; values are not resolved again.
   */
  public String Resolve (String aText) {
    StringBuilder sb = new StringBuilder (aText.length ());
    int pos = 0;
    int open = aText.indexOf ('[');
    while (open >= 0) {
      int close = aText.indexOf (']', open + 1);
      if (close < 0) {
        break;
      }
      String value = iNames.get (aText.substring (open + 1, close));
      if (value != null) {
        sb.append (aText, pos, open).append (value);
        pos = close + 1;
        open = aText.indexOf ('[', pos);
      }
      else {
        open = aText.indexOf ('[', open + 1);
      }
    }
    sb.append (aText, pos, aText.length ());
    return sb.toString ();
  }
}
