package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

/**
 * Reads template names from the configuration tree, where the installer puts them: a set of
 * template names of a program for a server tree is "/Resources/<prog>/<tree>/<set>", whose value
 * names the resource that holds the names, "/Resources/<resource>/<name>/" with the name's Value
 * (and its Type, Category, the LocalizationFile of its captions, ...).
 */
public class T_TCFS {
  /**
   * Adds to aName the template names with a value of the set aSet of the program aProg for the
   * server tree aTree; a null aProg or aSet takes every one. With aCategory only the names of
   * that category are taken. A name read later replaces the same name read before.
   */
  public static void FillTempl (T_TName aName, CFS_TProxy aCFS, String aTree, String aProg, String aSet, String aCategory) throws Exception {
    BG_TTree resources = (BG_TTree) aCFS.Get ("/Resources");
    String[] progs = (aProg == null) ? resources.GetChildrenList () : new String[] { aProg };
    for (int p = 0; p < progs.length; p++) {
      BG_TTree sets = resources.GetChild (progs[p] + "/" + aTree, '/');
      if (sets == null) {
        continue;
      }
      String[] setNames = (aSet == null) ? sets.GetChildrenList () : new String[] { aSet };
      for (int s = 0; s < setNames.length; s++) {
        Object resource = sets.GetDataOfChild (setNames[s]);
        BG_TTree templates = (resource == null) ? null : resources.GetChild (resource.toString ());
        if (templates == null) {
          continue;
        }
        String[] names = templates.GetChildrenList ();
        for (int n = 0; n < names.length; n++) {
          BG_TTree template = templates.GetChild (names[n]);
          Object value = template.GetDataOfChild ("Value");
          if (value != null && (aCategory == null || aCategory.equals (template.GetDataOfChild ("Category")))) {
            aName.Add (names[n], value.toString ());
            Object locFile = template.GetDataOfChild ("LocalizationFile");
            if (locFile != null) {
              aName.AddLocalizationFile (locFile.toString ());
            }
          }
        }
      }
    }
  }
}
