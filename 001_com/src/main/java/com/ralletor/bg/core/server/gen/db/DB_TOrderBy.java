/*
 * Holds the columns of an SQL ORDER BY clause and renders them as text. Each Add appends three
 * entries to one flat Vector: a table alias (may be null), a column name and a Boolean for
 * descending order. AsString walks that Vector three entries at a time. The binary pack methods
 * and the human-readable methods both write and read the version byte first and the Vector second,
 * so each pair must keep that order.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Vector;

public class DB_TOrderBy implements BG_IPackable, BG_IHumanReadable, Serializable {
    private static final Byte sVers1 = (new Byte ((byte)1)) ;
    private Byte iVersion ;
    /**
     * Flat list of alias, column and Boolean triples; when filled through Add its size is a
     * multiple of three.
     */
    private Vector iCols ;

    public DB_TOrderBy(){
        iVersion = sVers1 ;
        iCols = new Vector(4) ;
    }

    public void Add( String aTableAlias, String aColName, boolean aIsReverse){
            iCols.addElement( aTableAlias);
            iCols.addElement( aColName) ;
            iCols.addElement( aIsReverse ? Boolean.TRUE : Boolean.FALSE) ;
    }

    /**
     * Example: Add("t","name",true) then Add(null,"id",false) gives " ORDER BY t.name DESC ,id".
     * An empty list gives an empty string, so appending the result to a query adds nothing.
     */
    public String AsString() {
        if( iCols.size() > 0) {
            StringBuffer lSB = new StringBuffer(60) ;
            String lTbl ;
            String lCol ;
            boolean lIsReverse ;
            lSB.append( " ORDER BY ") ;
            // ii advances inside the body, three times per column, so the loop header has no
            // increment.
            for (int ii=0; ii < iCols.size(); ){
                    if( ii > 0) lSB.append( ",");
                    lTbl = (String)iCols.elementAt( ii++);
                    lCol = (String)iCols.elementAt( ii++);
                    lIsReverse = ((Boolean)iCols.elementAt( ii++)).booleanValue();
                    if( lTbl != null){
                        lSB.append( lTbl).append( ".");
                    }
                    lSB.append( lCol);
                    if( lIsReverse) lSB.append( " DESC ");
                }
            return lSB.toString();
            }
        else
            return "" ;
    }

;;

//===========================================================================
// com.ralletor.bg.core.server.bgtypes.BG_IPackable interface
//===========================================================================

    public void BG_Pack( BG_IOutputStream aOut ) throws IOException {
        aOut.WriteObject( iVersion) ;
        aOut.WriteObject( iCols) ;
    }

    /**
     * The first object is taken as the version only if it is a Byte, and every version value is
     * handled alike. The second object is cast to Vector, and anything else throws
     * ClassCastException.
     */
    public void BG_UnPack( BG_IInputStream aIn ) throws IOException {
        Object lO ;
        lO = aIn.ReadObject() ;
        if( lO instanceof Byte){
            iVersion = (Byte)lO ;
            switch( iVersion.byteValue()) {
                case 1:
                    break ;
                default:
                    break ;
            }
        }

        iCols = (Vector)aIn.ReadObject() ;
    }// BG_UnPack

//===========================================================================
// com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable interface
//===========================================================================
    public void BG_WriteTo( PrintWriter aW) throws IOException {
        BG_THumanReadableOutputStream lHROS  = new BG_THumanReadableOutputStream( aW) ;
        lHROS.WriteObject( iVersion) ;
        lHROS.WriteObject( iCols) ;

    }

    /**
     * Reads the same two objects BG_WriteTo writes, version then columns, through a human-readable
     * stream wrapped around the tokenizer.
     */
    public void BG_ReadFrom( StreamTokenizer aIn ) throws IOException, BG_EHRSyntaxError {
        Object lO ;
        BG_THumanReadableInputStream lHRIS  = new BG_THumanReadableInputStream( aIn) ;
        lO = lHRIS.ReadObject() ;
        if( lO instanceof Byte){
            iVersion = (Byte)lO ;
            switch( iVersion.byteValue()) {
                case 1:
                    break ;
                default:
                    break ;
            }
        }
        iCols = (Vector)lHRIS.ReadObject() ;
    }

}

;
