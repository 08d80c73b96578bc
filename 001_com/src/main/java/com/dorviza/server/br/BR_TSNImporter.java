/*
 * Restores user smart names from a backup by merging the backup's Resources/tname_user_v010
 * subtree into the local tree. Restore asks VerifyZIPAvailable for the backup's zip using the
 * prefix DFSZIP_. When it gets one, MergeSmartNames loads the local tree (FetchCFSTree) and the
 * zipped tree (ExtractBUCFSTree), and MergeTrees copies each source child over the target. The
 * local tree is written back only when at least one entry was added or replaced. The result table
 * carries Added, Adapted and Report on success, or Exception and Error on failure.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Class for restoring the BUCFS Smartnames
 */
class BR_TSNImporter extends BR_IRestorePlugin {
    
    private static Logger sLogger = Logger.getLogger(BR_TSNImporter.class);
    
    /**
     * Slash-separated path of the smart name subtree, resolved with '/' as separator in both the
     * local and the zipped tree.
     */
    private static final String sUserSNTree = "Resources/tname_user_v010";
    

    public BR_TSNImporter() {
    }

    public Hashtable Restore(File iBackupFolder) throws Exception {
        Hashtable rv = new Hashtable(5);
        sLogger.info(getName()+" started on "+iBackupFolder);

        File zipFile = VerifyZIPAvailable(iBackupFolder, "DFSZIP_", rv);
        
        // A null zip means there is nothing to merge: whatever the helper stored under Error is
        // logged and the table is returned without touching the local tree.
        if (zipFile == null) {
            sLogger.error("Skipped restoring smartnames: " + rv.get("Error"));
            return rv;
        }

        MergeSmartNames(rv, zipFile);

        sLogger.info(getName()+" done.");
        return rv;
    }

    private void MergeSmartNames(Hashtable ioResult, File iDFSZip) {
        int add = 0, adapt = 0;
        boolean changes = false;
        BR_TUtl.TZipFileReader tZipFileReader = null;
        try {
            BG_TTree localBUCFS = FetchCFSTree();
            BG_TTree target = localBUCFS.GetChild(sUserSNTree, '/');
            // If the local tree has no smart name subtree yet, an empty one is hung under
            // Resources so the merge always has a target.
            if (target == null) {
                target = new BG_TTree();
                localBUCFS.GetChild("Resources").Add("tname_user_v010", target);
            }
            
            BG_TTree zippedBUCFS = ExtractBUCFSTree(iDFSZip);
            BG_TTree source = zippedBUCFS.GetChild(sUserSNTree, '/');
            
            // A backup without the subtree leaves changes false, so the report below says nothing
            // was added.
            if (source != null) {
                int[] change = MergeTrees(source, target);
                add   = change[0];
                adapt = change[1];
                // For example 3 new names and 2 replaced ones give 5 > 0, so the tree is written
                // and both counts are reported.
                changes = ((add+adapt) > 0);
                
                if (changes) {
                    WriteCFSTree(localBUCFS);
                    ioResult.put("Added"  , new Integer(add));
                    ioResult.put("Adapted", new Integer(adapt));
                                    
                    String msg1, msg2;
                    msg1 = "Smartnames      added:"+add;
                    msg2 = "Smartnames adapted(?):"+adapt;
                    sLogger.info(msg1);
                    sLogger.info(msg2);
                    // Removing a run of five spaces turns "Smartnames      added:3" into
                    // "Smartnames added:3", giving a report like "Smartnames added:3 / Smartnames
                    // adapted(?):2".
                    ioResult.put("Report", msg1.replace("     ", "")+" / "+msg2);
                }
            }
            if (!changes) {
                String msg = "No smartnames were added or adapted.";
                ioResult.put("Report", msg);
                sLogger.warn(msg);
            }
        }
        catch (Throwable tt) {
            // Any failure, including one from writing the tree, lands here; prefixing with ""
            // stores a null message as the text "null".
            ioResult.put("Exception", BG_EException.ThrowExc(tt));
            ioResult.put("Error"    , ""+tt.getMessage());
            sLogger.error("Problem while restoring smartnames:", tt);
        }
        finally {
            if (tZipFileReader != null) {
                tZipFileReader.dispose();
            }
        }
    }
    
    /**
     * Source entries overwrite target entries of the same name and returns {added, replaced};
     * Remove yields the previous child, non-null meaning replaced. For example, source {a,b} into
     * target {b,c} gives target {a,b,c} with b taken from the source, and {1,1}.
     */
    private static int[] MergeTrees(BG_TTree iSource, BG_TTree ioTarget) {
        int[] rv = new int[2];
        String[] source = iSource.GetChildrenList();
        for (int i = 0; i < source.length; ++i) {
            BG_TTree sourceC     = iSource.GetChild(source[i]);
            BG_TTree old         = ioTarget.Remove(source[i]);
            ioTarget.Add(source[i], sourceC);
            
            if (old != null) {
                ++rv[1];
            }
            else {
                ++rv[0];
            }
        }
        return rv;
    }

}
