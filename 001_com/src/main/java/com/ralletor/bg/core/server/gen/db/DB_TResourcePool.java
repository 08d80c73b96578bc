/*
 * Keeps a pool of reusable resources that subclasses create, validate and expire. CheckOut moves a
 * resource from the free table to the checked-out table, or creates one. CheckIn moves it back
 * with a timestamp, and ThrowOut drops it from both. A daemon cleaner thread starts once expiry or
 * a size limit is set. It expires free resources idle longer than the expiration time and trims
 * free ones when the total exceeds the maximum. Table access goes through methods synchronized on
 * the pool, and ShutDown expires free resources, stops the cleaner and can wait for checked-out
 * ones to come back.
 */
package com.ralletor.bg.core.server.gen.db;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class DB_TResourcePool {
    private final String iName ;
    private Hashtable iLocked ;  //- checked-out resources and the time they were checked out
    private Hashtable iUnLocked ; //- free resources and the time they were checked in
    /**
     * Idle time in milliseconds after which a free resource is expired; zero or less turns expiry
     * checking off.
     */
    private long iExpirationTime ;
    /**
     * Zero or less turns size checking off; the limit is applied by trimming free resources, not
     * by refusing CheckOut.
     */
    private int iMaxSize ;
    private boolean iStopped ;

    private int iOccOutOfResources = 0 ;
    private int iOccResourceCreation = 0 ;
    private int iOccResourceUsage = 0 ;

    private DB_TCleanUpper iCleanUpper ;
    //--------- STATIC
    static private int sCnt = 1 ;

    /**
     * Increments before returning, so the first call yields 2; the value makes cleaner thread
     * names distinct.
     */
    static synchronized private int Cnt(){
        sCnt++ ;
        return sCnt ;
    }


    public DB_TResourcePool( long aExpirationTime, int aMaxSize, int aInitialCapacity){
        this( "ResourceWatcher", aExpirationTime, aMaxSize, aInitialCapacity) ;
     }

//================================================================================
// construction
//================================================================================

    public DB_TResourcePool( String aName, long aExpirationTime, int aMaxSize, int aInitialCapacity) {
        iName = aName ;
        iStopped = false ;
        iExpirationTime = aExpirationTime ;
        iMaxSize = aMaxSize ;
        iLocked   = new Hashtable( aInitialCapacity) ;
        iUnLocked = new Hashtable( aInitialCapacity) ;
        }

    /**
     * Triggering the cleaner, and starting it if needed, makes the new value apply without waiting
     * out the current sleep.
     */
    public void SetExpirationTime( long aExpirationTime){
        iExpirationTime = aExpirationTime ;
        TriggerCleanUpper() ;
    }

    public void SetMaximum( int aMaxSize){
        iMaxSize = aMaxSize ;
        TriggerCleanUpper() ;
    }

    public int GetMaxSize(){
        return iMaxSize ;
    }

    public long GetExpirationTime(){
        return iExpirationTime ;
    }

    public int GetNumberOfCheckedOut(){
        return iLocked.size() ;
    }

    public int GetNumberOfFree(){
        return iUnLocked.size() ;
    }

    int GetTimesOutOfResource(){
        return iOccOutOfResources ;
    }

    int GetTimesResourceCreation(){
        return iOccResourceCreation ;
    }

    public Vector GetDebugInfo(){
        Vector lV = new Vector( 8) ;
        lV.addElement( "Resource Expiration: " + GetExpirationTime()) ;
        lV.addElement( "Resource Maximum: " + GetMaxSize()) ;
        lV.addElement( "Resource    Used: " + GetNumberOfCheckedOut()) ;
        lV.addElement( "Resource  UnUsed: " + GetNumberOfFree()) ;
        lV.addElement( "Times Resource Created               : "  + GetTimesResourceCreation());
        lV.addElement( "Times no Resource available from pool: " + GetTimesOutOfResource());
        lV.addElement( "Times Resource Used                  : "  + iOccResourceUsage);
        return lV ;
    }

    /**
     *   Expires all free resources and gets cleanupper to stop
     *   @param aPollTillLocksExpired wait until all checked-out resources have been checked in
     */
    public synchronized void ShutDown( boolean aPollTillLocksExpired){
        iStopped = true ;
        FreeAllUnLocked() ;
        if( iCleanUpper != null){
            iCleanUpper.Stop() ;
        }
        if( aPollTillLocksExpired){
            // wait() releases the pool lock so CheckIn can run. Only the notifyAll of CheckIn or
            // ThrowOut wakes this loop.
            while( iLocked.size() > 0){
                // On interrupt the flag is restored and ShutDown returns without waiting further.
                try { wait() ;} catch( InterruptedException e){ Thread.currentThread().interrupt() ; return ;}
            }
        }
    }


    public abstract Object CreateResource( ) ;
    public abstract boolean ValidateResource( Object aResource) ;
    public abstract void ExpireResource( Object aResource) ;

    /**
     * Returns null after shutdown. Free resources are tried in Hashtable key order: each is
     * removed from the free table, and an invalid one is expired before the search goes on. When
     * none is usable a new one is created even if the maximum is reached. The limit only decides
     * whether iOccOutOfResources counts that case, and with no limit every creation is counted.
     */
    public synchronized Object CheckOut() {
        if( iStopped){
            return null ;
        }
        long lNow = System.currentTimeMillis();
        Object lRetVal = null ;

        if( iUnLocked.size() > 0) {
            Enumeration lEn;

            lEn = iUnLocked.keys();
            while (lRetVal == null && lEn.hasMoreElements()) {
                lRetVal = lEn.nextElement();
                // remove from free
                iUnLocked.remove(lRetVal);
                if (ValidateResource(lRetVal)) {
                    // Move from free to locked
                    iLocked.put(lRetVal, new Long(lNow));
                } else {
                    ExpireResource(lRetVal);
                    lRetVal = null;
                }
            }
        }
        if( lRetVal == null){
            if( NeedSizeChecking()){
                if ((iLocked.size() + iUnLocked.size()) >= iMaxSize) {
                   iOccOutOfResources++;
                    }
            }
            else {
                iOccOutOfResources++;
                }
            // The creation counter rises even when CreateResource returns null; a null result is
            // not tracked and goes back to the caller.
            lRetVal = CreateResource() ;
            iOccResourceCreation++;
            if( lRetVal != null){
                iLocked.put( lRetVal, new Long( lNow)) ;
            }
        }
        if( lRetVal != null){
            iOccResourceUsage++;
        }
        return( lRetVal) ;
    }

    /**
     * Any non-null object is accepted, even one this pool never handed out. After shutdown the
     * resource is expired instead of kept, and notifyAll lets a waiting ShutDown recheck the
     * checked-out count.
     */
    public synchronized void CheckIn( Object aO) {
        if( aO == null){
            return ;
        }
        iLocked.remove( aO) ;
        if( iStopped){
            ExpireResource( aO) ;
            notifyAll(); // Inform shutdown thread
        }
        else {  // puts in free list
            // Idle time is measured from this check-in timestamp in CheckExpirationTime.
            iUnLocked.put( aO, new Long( System.currentTimeMillis())) ;
            TriggerCleanUpper() ;
            }
    }

    /**
     * Removes the resource from both tables without calling ExpireResource, so releasing it is
     * left to the caller.
     */
    public synchronized void ThrowOut( Object aO) {
        if( aO == null){
            return ;
        }
        iLocked.remove( aO) ;
        iUnLocked.remove( aO) ;
        if( iStopped){
            notifyAll(); // Inform shutdown thread
        }
    }

//================================================================================
// functions - services
//================================================================================
    private boolean NeedExpChecking(){
        return iExpirationTime > 0 ;
    }

    private boolean NeedSizeChecking(){
        return iMaxSize > 0 ;
    }

    /**
     * Returns how long the cleaner should wait next. It gives -1 without expiry checking and 0
     * when no free resource is left to expire; otherwise it gives milliseconds until the next free
     * resource expires. The cleaner waits without a timeout for zero or less.
     */
    private synchronized long RecallChecking()   {
        long lRetVal = -1 ;
        if( NeedExpChecking()) lRetVal = CheckExpirationTimes() ;
        if( NeedSizeChecking()) CheckMaxSize() ;
        return lRetVal ;
    }
    /**
     * Only free resources are expired. Example: maximum 5 with 4 checked out and 3 free gives an
     * excess of 2, so 2 free ones go. With 6 checked out and 1 free the excess is also 2, but only
     * the one free resource can be removed.
     */
    private synchronized void CheckMaxSize(){
        int lTotal = iLocked.size() + iUnLocked.size() ;
        if( lTotal > iMaxSize){
            lTotal = lTotal - iMaxSize ;
            Object lO ;
            Enumeration lEn ;
            while( lTotal > 0 && iUnLocked.size() > 0) {
                lEn = iUnLocked.keys() ;
                while( lTotal > 0 && lEn.hasMoreElements()) {
                    lO = lEn.nextElement() ;
                    iUnLocked.remove( lO) ;
                    lTotal-- ;
                    ExpireResource( lO) ;
                    lO = null;
                }
            }
        }
    }

    private synchronized long CheckExpirationTimes(){
        long lNextExpiration = Long.MAX_VALUE ;
        long lNow = System.currentTimeMillis() ;
        if( iUnLocked.size() > 0) {
            long lIn ;
            Enumeration lEn ;
            int ii = 0 ;
            // Keys are copied first because CheckExpirationTime removes entries from the table
            // being walked.
            Object[] lA = new Object[iUnLocked.size()] ;

            lEn = iUnLocked.keys();
            while (lEn.hasMoreElements()) {
                lA[ii++] = lEn.nextElement();
            }
            for (ii = 0; ii < lA.length; ii++) {
                lIn = CheckExpirationTime(lA[ii], lNow);
                // Expired entries report Long.MAX_VALUE, so they never become the next wake-up
                // time. Example: with expiry 60000 ms, a resource idle for 45000 ms gives 15000.
                if (lIn > 0 && lIn < lNextExpiration) {
                    lNextExpiration = lIn;
                }
            }
        }
        // No free resource left maps to 0, which makes the cleaner wait until triggered.
        if( lNextExpiration == Long.MAX_VALUE){
            lNextExpiration = 0 ;
        }
        return lNextExpiration ;
    }

    private synchronized long CheckExpirationTime( Object aO, long aNow){
        long lRetVal ;
        Long lLongIn = (Long)iUnLocked.get( aO) ;
        // Idle time since check-in; an idle time equal to the limit still counts as not expired.
        long lIn = aNow - lLongIn.longValue() ;
        if( lIn > iExpirationTime){
            lRetVal = Long.MAX_VALUE ;
            iUnLocked.remove( aO) ;
            ExpireResource( aO) ;
        }
        else {
            lRetVal = iExpirationTime - lIn ;
        }
        return lRetVal ;
    }

    private synchronized void FreeAllUnLocked(){
        Enumeration lEn ;
        Object lO ;
        // Keys are fetched anew after each removal, looping until the free table is empty.
        while( iUnLocked.size() > 0) {
            lEn = iUnLocked.keys();
            if (lEn.hasMoreElements()) {
                lO = lEn.nextElement();
                // Remove from unlocked
                iUnLocked.remove(lO);
                ExpireResource(lO);
                lO = null;
            }
        }
    }

//=================================================================================
// functions - helpers
//=================================================================================
    private synchronized void TriggerCleanUpper(){
        if( NeedExpChecking() || NeedSizeChecking()) {
            StartCleanUpper() ;
            iCleanUpper.Trigger() ;
        }
    }

    /**
     * Returns true only when the cleaner object is created here. Start runs on every call, so a
     * cleaner stopped by ShutDown is told to continue, and it gets a new thread if its old one has
     * ended.
     */
    private synchronized boolean StartCleanUpper(){
        boolean lRetVal = false ;
        if( iCleanUpper == null){
            lRetVal = true ;
            iCleanUpper = new DB_TCleanUpper( iName) ;
        }
        iCleanUpper.Start() ;

        return lRetVal ;
    }


    // Daemon thread that periodically expires idle resources and enforces the maximum size
    private class DB_TCleanUpper implements Runnable {
        private boolean iContinue ;
        private boolean iTriggered ;
        private Thread iThread ;
        private String iName ;

        DB_TCleanUpper( String aName){
           iContinue = true ;
           iName = aName ;
        }

        /**
         * The flag is set before notify, so a trigger arriving while run is busy checking is not
         * lost; run sees the flag and skips its next wait.
         */
        synchronized void Trigger(){
            iTriggered = true ;
            notify() ;
        }

        synchronized void Stop(){
            iContinue = false ;
            notify() ;
        }

        /**
         * A thread is created only when none is recorded; run clears iThread on exit so a later
         * Start can create a new one.
         */
        synchronized void Start(){
            iContinue = true ;
            if( iThread == null){
                iThread = new Thread( this, iName + String.valueOf( Cnt())) ;
                iThread.setDaemon( true) ;
                iThread.start() ;
            }
        }

        public void run() {
            // The first wait lasts one expiration period; later waits use the value returned by
            // RecallChecking.
            long lWaitingTime = iExpirationTime ;
            while( iContinue){
                synchronized( this){
                    try {
                        if( iTriggered){
                            // A trigger already arrived; check without waiting
                        }
                        else if( lWaitingTime <= 0){
                            wait() ;
                        }
                        else {
                            wait( lWaitingTime) ;
                        }
                    }catch( Throwable t){}
                    // Cleared under the cleaner's monitor, so only triggers arriving after this
                    // point make the next wait be skipped.
                    iTriggered = false ;
                }
                // Called outside synchronized(this), so the cleaner's monitor is not held while
                // the pool lock is taken. Pool methods hold the pool lock when they call Trigger,
                // and taking both locks in opposite orders could deadlock.
                lWaitingTime = RecallChecking() ;
            }
            iThread = null ;
        }

    }

 }
