/*
 * Generates day-scoped sequence ids of the form key + yyyyMMdd + "-" + counter, keeping per-key
 * day and counter state in static tables. When a key is seen for the first time, the counter
 * resumes from existing ids passed in.
 */
package com.ralletor.bg.core.server.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

abstract public class UniqIdFactory
{
    private static final String sSep = "-";
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Day string last used for each key; sCounter holds the matching BG_TUInt32 counter.
     */
    private static Hashtable   sDate      = new Hashtable(5);
    private static Hashtable   sCounter   = new Hashtable(5);

    /**
     * Synchronized on the class, so calls for the same or different keys cannot interleave their
     * table updates. Elements of e must be Strings.
     */
    public static synchronized String GenerateUniqId(String key, Enumeration e)
    {
        StringBuffer buffer = new StringBuffer(20);
        BG_TUInt32 vCounter = null;
        int iCounter = 0;
        String sThisDate = sDateFormat.format(new Date());
        String sDate1 = (String)sDate.get(key);
        // First use of the key: existing ids from today with this key are scanned so numbering
        // continues after the highest one. For example, if e holds key + today + "-7", the next id
        // ends in "-8".
        if(sDate1 == null)
        {
            sDate1 = sThisDate;
            sDate.put(key, sDate1);
            String sMatch = key + sDate1;
            int iPrefixLen = sMatch.length();
            if(e != null)
            {
                while(e.hasMoreElements())
                {
                    String sMember = (String)e.nextElement();
                    if(!sMember.startsWith(sMatch)) continue;
                    // starts with prefix ...
                    int iId = Integer.parseInt(sMember.substring(iPrefixLen+1));
                    if(iId > iCounter)
                    {
                        iCounter = iId;
                    }
                }
            }
        }
        else
        {
            // The day changed, so the counter restarts and the first id of the new day ends in
            // "-1".
            if(!sDate1.equals(sThisDate))
            {
                sDate1 = sThisDate;
                sDate.put(key, sDate1);
                iCounter= 0;
            }
            else
            {
                vCounter = (BG_TUInt32)sCounter.get(key);
                iCounter = vCounter.intValue();
            }
        }
        if(vCounter == null)
        {
            vCounter = (BG_TUInt32)sCounter.get(key);
            if(vCounter == null)
            {
                vCounter = new BG_TUInt32(iCounter);
            }
        }
        // The stored counter object is updated in place and put back under the key.
        iCounter++; // next number ...
        vCounter.setValue(iCounter);
        sCounter.put(key, vCounter);
        buffer.append(key);
        buffer.append(sDate1);
        buffer.append(sSep);
        buffer.append(iCounter);
        return buffer.toString();
    }

    /**
     * Clears all state, so the next call for each key scans its enumeration again.
     */
    public static void Reset()
    {
        sDate      = new Hashtable(5);
        sCounter   = new Hashtable(5);
    }

}
