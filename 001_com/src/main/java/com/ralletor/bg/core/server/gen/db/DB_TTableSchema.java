/*
 * Models one table's columns and indices, built either empty for filling from database metadata or
 * from an XML element holding the wanted definition, and turns that model into SQL text. A
 * Hashtable of DBMS properties, shared by the schema and its inner column and index objects, picks
 * dialect words such as identity syntax, unicode prefixes, lock hints and index naming.
 * CheckColumns and then CheckIndices, called on the existing table's schema with the wanted schema
 * as argument, produce ALTER TABLE and DROP/CREATE INDEX statements that bring the first in line
 * with the second. Other methods build CREATE/DROP TABLE, INSERT, SELECT, UPDATE, DELETE and join
 * strings and report where each caller column lands among the statement's columns or parameters.
 */
package com.ralletor.bg.core.server.gen.db;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class DB_TTableSchema {
	/**
	 * Join kinds read by MakeSQLJoin; any other byte adds no keyword before JOIN.
	 */
	public static final byte sJoin=1;
	public static final byte sJoinLeft=2;
	public static final byte sJoinRight=3;
	public static final byte sJoinOuter=4;   
	public static final String sLockHintNoLock="nolock";
	static final String sUnicodePrefix="uniprefix";//Stated as prefix to type for "unicode" column type
	static final String sUseCreateParams="createparams";//Stated for dbms which needs "(n)" on type
	static final String sUniqueIndexWord="uniqueindex_word";//Stated for dbms which needs UNIQUE as reserved word prefix
	static final String sLockHints="LockHints";//Sometimes select statements should include locks of various types
	static final String sIdentityWord="identity_word";//End act as word during column creation
    static final String sIdentitySupportCrea="identity_crea";//Used when IDENTITY not supported
    static final String sIdentitySupportDrop="identity_drop";//Used when IDENTITY not supported
	/**
	 * Key of the DBMS property holding a Hashtable from Integer java.sql.Types codes to
	 * DB_TDataType; AsColumnSpec and the "max" length rule look types up in it.
	 */
	static final String sDataTypes="datatypes";
	/**
	 * Key of a Boolean property; when true, DROP INDEX names the index as table, dot, then the
	 * prefixed index name. Its presence is required because the value is unboxed directly.
	 */
	static final String sIndexPrefixedTable="table.index";
	/**
	 * Key of a word placed between the index name and the table name in DROP INDEX, followed by
	 * the table name.
	 */
	static final String sDropIndexOnTable="drop.index.postfix";
	/**
	 * Key of a Boolean property; when absent, descending index columns get DESC.
	 */
	static final String sIndexColDescSupported="index.col.desc";
	static final String sCreateTableStm="create.table";//When this exists it replaces "CREATE TABLE "
	
	private static final String sDropCol=" DROP ";
	private static final String sAddCol=" ADD ";
	private static final String sAlterCol=" ALTER ";
	
	private static final String sTypChar="char";
	private static final String sTypnChar="nchar";
	private static final String sTypVarChar="varchar";
	private static final String sTypnVarChar="nvarchar";
	private static final String sTypDate="date";
	private static final String sTypInt="int";
	private static final String sTypLong="long";
	private static final String sTypShort="short";
	private static final String sTypDouble="double";
	private static final String sTypCLob="clob";
	private static final String sTypBLob="blob";
	/**
	 * Attribute values from the XML definition: "1" turns identity, primary key, unique and
	 * descending on, and "0" on the nulls attribute turns nulls off.
	 */
	private static final String sIdentityOn="1";
	private static final String sPrimaryKeyOn="1";
	private static final String sNullsAllowedOff="0";
	private static final String sUniqueOn="1";
	private static final String sDescendingOn="1";
	/**
	 * A column length of "max" is stored as -1 and then replaced by the precision of the column's
	 * data type.
	 */
	private static final String sMaxLength="max";
	
	private String iName;
	/**
	 * DBMS property table; the inner TTableColumn and TTableIndex objects read it as well.
	 */
	private Hashtable iDBMSProps;
	private Hashtable iDataTypes;
	/**
	 * False only for a schema built from XML; MakeSQLCreateTable and MakeSQLCreateIndices return
	 * null while it is true.
	 */
	private boolean iDBMetaData=true;
	
	/**
	 * Number of columns in use; iColNames can be longer and its unused tail holds nulls.
	 */
	private short iAnt=0;
	private String[] iColNames = new String[20];
	/**
	 * Columns keyed by upper-cased name, so every lookup here ignores case.
	 */
	private Hashtable iColumns = new Hashtable(20);
	private ArrayList iIndices = new ArrayList(10);
	
	//This constructor create TTableSchema based on meta data as described by argumented table name in DBMS
	DB_TTableSchema(String aTableName,Hashtable aDBMSProps){
		iName=aTableName;
		iDBMSProps=aDBMSProps;
		iDataTypes=(Hashtable)aDBMSProps.get(sDataTypes);
	}
	
	//Constuctor for local definition via XML file => meta data
	public  DB_TTableSchema(Element aElement,Hashtable aDBMSProps){
		iDBMetaData=false;//This object represent local definition
		iDBMSProps=aDBMSProps;
		iDataTypes=(Hashtable)aDBMSProps.get(sDataTypes);
		// The name attribute becomes both the table name and the prefix of every index name this
		// schema generates.
		iName=aElement.getAttributeValue("name");
		List colElements = aElement.getChildren("COLUMN");
		List idxElements = aElement.getChildren("INDEX");
		//Create columns
		Iterator iter = colElements.iterator();
		TTableColumn col;
		while(iter.hasNext()){
		    org.jdom.Element calElement = (org.jdom.Element)iter.next();
		    String lengthStr = calElement.getAttributeValue("length");
		    int length = 0;
		    if(null!=lengthStr && lengthStr.length()>0){		    	
		        // An empty or absent length gives 0; "max" gives -1.
		        if(sMaxLength.equals(lengthStr)){
		            length=-1;
		        }else{
		            length = Integer.parseInt(lengthStr);
		        }
		    }
		    String sqlTypStr = calElement.getAttributeValue("dbtyp");
		    // The dbtyp attribute must be present, as it is lower-cased before any check.
		    sqlTypStr=sqlTypStr.toLowerCase();
		    // A dbtyp matching none of the known names leaves the column typed as BLOB.
		    int typ = java.sql.Types.BLOB;
		    boolean unicode =false;
		    if(sTypnChar.equals(sqlTypStr)){
		        typ=java.sql.Types.CHAR;
		        unicode=true;
		    }else if(sTypnVarChar.equals(sqlTypStr)){
		        typ=java.sql.Types.VARCHAR;
		        unicode=true;
		    }else if(sTypChar.equals(sqlTypStr)){
		        typ=java.sql.Types.CHAR;
		    }else if(sTypVarChar.equals(sqlTypStr)){
		        typ=java.sql.Types.VARCHAR;		        
		    }else if(sTypDate.equals(sqlTypStr)){
		        typ=java.sql.Types.TIMESTAMP;
		    }else if(sTypInt.equals(sqlTypStr)){
		        typ=java.sql.Types.INTEGER;		        
		    }else if(sTypShort.equals(sqlTypStr)){
		        typ=java.sql.Types.SMALLINT;		        
		    }else if(sTypLong.equals(sqlTypStr)){
		        typ=java.sql.Types.BIGINT;		        
		    }else if(sTypDouble.equals(sqlTypStr)){
		        typ=java.sql.Types.DOUBLE;		        
		    }else if(sTypCLob.equals(sqlTypStr)){		    	
		        typ=java.sql.Types.CLOB;
		    }else if(sTypBLob.equals(sqlTypStr)){
		        typ=java.sql.Types.BLOB;		        
		    }
		    // The type name is empty, so identity is set only by the identity attribute, never by
		    // the type-name rule in TTableColumn.
		    col = AddColumn(calElement.getAttributeValue("name"),typ,"",length);
		    String idStr = calElement.getAttributeValue("identity");
		    if(sIdentityOn.equals(idStr)){
		        col.setIdentity();
		    }
		    idStr = calElement.getAttributeValue("primary_key");
		    if(sPrimaryKeyOn.equals(idStr)){
		        col.setPrimaryKey();
		    }
		    idStr = calElement.getAttributeValue("nulls");
		    if(sNullsAllowedOff.equals(idStr)){
		        col.setNullsAllowed(false);
		    }		    		    
		    if(unicode){
		        col.setUnicode();
		    }
		}
		//Create indices
		iter = idxElements.iterator();
		TTableIndex  index;
		while(iter.hasNext()){
		    org.jdom.Element idxElement = (org.jdom.Element)iter.next();
		    boolean uniq = false;
		    String idStr = idxElement.getAttributeValue("unique");
		    if(sUniqueOn.equals(idStr)){
		        uniq=true;
		    }
		    index = AddIndex(idxElement.getAttributeValue("name"),uniq);
		    
		    //add columns to index
		    List iCols = idxElement.getChildren("COLUMN");
		    Iterator cIter = iCols.iterator();
		    while(cIter.hasNext()){
		        org.jdom.Element cElement = (org.jdom.Element)cIter.next();
		        // Order is "A" unless desc is "1"; TTableIndex.AddColumn stores it as 1 for
		        // descending and 0 otherwise.
		        String ord="A";
		        idStr=cElement.getAttributeValue("desc");
		        if(sDescendingOn.equals(idStr)){		            
		            ord="D";
		        }
		        index.AddColumn(cElement.getAttributeValue("name"),ord);
		    }
		}
	}
	
	public String GetTableName(){
		return iName;
	}

	/**
	 * Returns the internal array itself, which may be longer than GetAntColumns() and padded with
	 * nulls.
	 */
	public String[] GetColumnNames(){
	    return iColNames;
	}
	
	//Columns as supplied by the schema...
	TTableColumn AddColumn(String aName,int aTyp,String aTypNam,int aPrecOrCharWe){
		TTableColumn col = new TTableColumn(aName,aTyp,aTypNam,aPrecOrCharWe);
		iColumns.put(aName.toUpperCase(),col);
		//See if we need to create additional space for column references
		if(iAnt>=iColNames.length){
			String[] tmp = iColNames;
			iColNames = new String[tmp.length+20];
			for(int i=0;i<tmp.length;i++){
				iColNames[i]=tmp[i];
			}
		}
		iColNames[iAnt++]=aName;
		
		return col;
	}
	
	TTableIndex AddIndex(String aName,boolean aUniq){
		TTableIndex idx = new TTableIndex(aName,aUniq);
		iIndices.add(idx);
		return idx;
	}
	
	private boolean DelIndex(TTableIndex aIdx){
	    return iIndices.remove(aIdx);
	}
		
	//As we don't normally know of a primary key (or something similar) we can
	//set it now.
	void SetAutoColumn(String aColName){
		//Don't check that col as really has a "sequence" property, we'll let it fail
		//in the database later...
		TTableColumn tc = (TTableColumn)iColumns.get(aColName.toUpperCase());
		if(null!=tc){
			tc.setIdentity();
		}
	}
	
	
	/**
	 * aResult must hold at least aColNames.length entries. Each gets the character length for CHAR
	 * and VARCHAR columns and -1 for other types or unknown names, so for a VARCHAR(30) column and
	 * one INTEGER column the result is {30,-1}.
	 */
	public void FillColumnLengths(int[] aResult,String[] aColNames){
	    for(int i=0;i<aColNames.length;i++){
	        aResult[i]=-1;
	        TTableColumn tc = (TTableColumn)iColumns.get(aColNames[i].toUpperCase());
	        if(null!=tc){
	            switch(tc.iTyp.intValue()){
	            case java.sql.Types.CHAR:
	            case java.sql.Types.VARCHAR:
	                aResult[i]=(int)tc.iCharLen;
	            default:
	                //nothing to do
	            }	            
	        }
	    }
	}
	
	/**
	 * The receiver is the existing table and aLocalTab the wanted one. The first pass yields DROP
	 * COLUMN statements for receiver columns absent locally, and the second yields ADD for local
	 * columns absent here and ALTER for CHAR or VARCHAR columns whose length differs. Names of
	 * dropped or altered columns collect in altcols, and DROP INDEX statements for indices over
	 * them are placed before all ALTER statements in the result.
	 */
	String[] CheckColumns(DB_TTableSchema aLocalTab)throws Exception{
	    ArrayList stmt = new ArrayList(10);
	    ArrayList altcols = new ArrayList(10);//remember dropped or altered columns
	    for(int i=0;i<iColNames.length;i++){
	    	// The loop covers the whole array, not just iAnt entries, so unused null slots are
	    	// skipped here.
	    	if(null==iColNames[i]){//Ok,(iName.length may be set too large)
	    		continue;
	    	}
	        TTableColumn tc = (TTableColumn)iColumns.get(iColNames[i].toUpperCase());
	        // Called on the local schema, so the DROP statement names the local table.
	        String s = aLocalTab.VerifyColumn(tc,false,altcols);
	        if(null!=s){
	            stmt.add(s);
	        }
	    }
	    
	    for(int i=0;i<aLocalTab.iColNames.length;i++){
	    	if(null==aLocalTab.iColNames[i]){//Ok,(iName.length may be set too large)
	    		continue;
	    	}
	        TTableColumn tc = (TTableColumn)aLocalTab.iColumns.get(aLocalTab.iColNames[i].toUpperCase());
	        String s = VerifyColumn(tc,true,altcols);
	        if(null!=s){
	            stmt.add(s);
	        }
	    }
	    // Also removes those indices from this schema, so a later CheckIndices on it finds them
	    // missing and emits CREATE INDEX from the local definitions.
	    ArrayList di = MakeDropIndexStatementsForChangedColumns(altcols);
	    String[] result = new String[stmt.size()+di.size()];
	    int i=0;
	    for(int j=0;j<di.size();j++){
	        result[i++] = (String)di.get(j);
	    }
	    for(int j=0;j<stmt.size();j++){
	    	result[i++]=  (String)stmt.get(j);
	    }	    
	    return result;
	}
	
	/**
	 * Returns DROP INDEX text for every index of this schema that uses any listed column. The
	 * matching indices are removed from iIndices only after the scan, so the loop over iIndices
	 * keeps its positions.
	 */
	private ArrayList MakeDropIndexStatementsForChangedColumns(ArrayList aColumns){
        ArrayList stmt = new ArrayList(5);
        ArrayList alt = new ArrayList(iIndices.size()+1);
        for(int i=0;i<iIndices.size();i++){
            TTableIndex idxloc = (TTableIndex)iIndices.get(i);
            if(idxloc.ContainsColumn(aColumns)){
                stmt.add(idxloc.MakeSQLDropIndex());
                alt.add(idxloc);
            }
        }
        for(int i=0;i<alt.size();i++){
            DelIndex((TTableIndex)alt.get(i));
        }
        return stmt;
	}
	
	/**
	 * Drops every index of this schema that has no equal in aLocalTab, then creates every local
	 * index that has no equal here, and returns all drops ahead of all creates. Equality is
	 * TTableIndex.Compare: same name, column count, column names in order and, unless switched
	 * off, uniqueness.
	 */
	String[] CheckIndices(DB_TTableSchema aLocalTab){
	    ArrayList stmt = new ArrayList(10);
	    
	    for(int i=0;i<iIndices.size();i++){
	        TTableIndex tc = (TTableIndex)iIndices.get(i);
	        boolean status = aLocalTab.VerifyIndex(tc);
	        if(!status){
	            stmt.add(tc.MakeSQLDropIndex());
	        }
	    }
	    
	    for(int i=0;i<aLocalTab.iIndices.size();i++){
	        TTableIndex tc = (TTableIndex)aLocalTab.iIndices.get(i);
	        boolean status = VerifyIndex(tc);
	        if(!status){
	            stmt.add(tc.MakeSQLCreateIndex());
	        }
	    }
	    
	    String[] result = new String[stmt.size()];
	    stmt.toArray(result);
	    return result;
	}
	
	/**
	 * Looks aCol up in this schema by upper-cased name. With aAdd true, a missing column gives
	 * ADD, and a CHAR or VARCHAR column with another length gives ALTER and is recorded. With aAdd
	 * false, a missing column gives DROP and is recorded. It returns null when nothing is needed,
	 * and other property changes are not detected.
	 */
	private String VerifyColumn(TTableColumn aCol,boolean aAdd,ArrayList aColumns/*To remember dropped or altered columns*/){
	    String result=null;
	    TTableColumn tc = (TTableColumn)iColumns.get(aCol.iName.toUpperCase());
	    if(aAdd){
	        //	check that column is found, if not return an alter statement
	        if(null==tc){
	            result = MakeAlterTable(sAddCol,aCol);
	        }else{
	            //See if we have to change character width (other properties are not checked)
	            switch(aCol.iTyp.intValue()){
	            case java.sql.Types.CHAR:
	            case java.sql.Types.VARCHAR:
	                if(tc.iCharLen != aCol.iCharLen){
	                    result = MakeAlterTable(sAlterCol,aCol);
	                    aColumns.add(aCol.iName);
	                }
	                break;
	                default:
	                	//Nothing to do
	            }
	        }
	    }else{
	    	//	check that column is not found that shouldn't be in here, if found return an alter statement to drop
	    	if(null==tc){
	    		result = MakeAlterTable(sDropCol,aCol);
	    		aColumns.add(aCol.iName);
	    	}
	    }
	    return result;
	}
	
	/**
	 * A DBMS property named "ColOp" plus the trimmed operation, e.g. "ColOpADD", replaces the
	 * default " ADD ", " DROP " or " ALTER " text. ADD writes the full column spec with identity,
	 * PRIMARY KEY and NOT NULL; ALTER writes " COLUMN " and the type only; DROP writes " COLUMN "
	 * and the name.
	 */
	private String MakeAlterTable(String aOp,TTableColumn aCol){
	    StringBuffer sb = new StringBuffer(100);
	    sb.append("ALTER TABLE ");
	    sb.append(iName);
	    String op = (String)iDBMSProps.get("ColOp"+aOp.trim());
	    if(null==op){
	    	op=aOp;
	    }
	    sb.append(op);
	    if(sAddCol.equals(aOp)){
		    aCol.AsColumnSpec(sb,IsUseCreateParams(),true);	    	
	    }else{
	    	sb.append(" COLUMN ");
	    	if(sDropCol.equals(aOp)){
	    		sb.append(aCol.iName);//By now only name should be sufficient
	    	}else{
	    		aCol.AsColumnSpec(sb,IsUseCreateParams(),false);
	    	}
	    }
	    return sb.toString();
	}
	
	/**
	 * Generated index names are the table name followed by the index name, so for table ORDERS an
	 * index named ORDERSIX1 counts as own and any name not starting with ORDERS, in any case,
	 * counts as system defined.
	 */
	boolean IsSystemDefinedIndex(String aIdxName){
	    //Own indices are named with the table name as a prefix
	    return !aIdxName.toUpperCase().startsWith(iName.toUpperCase());
	}
	
	/**
	 * True as soon as one index of this schema compares equal to aIdx; an empty index list gives
	 * false.
	 */
	private boolean VerifyIndex(TTableIndex aIdx){
	    boolean result=false;
	    int i=0;
	    while(!result && i<iIndices.size()){
	        TTableIndex local = (TTableIndex)iIndices.get(i);
	        result = aIdx.Compare(local);
	        i++;
	    }
	    return result;
	}
	
	/**
	 * Replaces the first aColNames.length names and reallocates only when the array is too short;
	 * iAnt and the column map are not touched.
	 */
	public void ImposeOrder(String[] aColNames){	    
	    if (null == iColNames || iColNames.length < aColNames.length) {
	      iColNames = new String[aColNames.length];
	    }
	    for (int j = 0; j < aColNames.length; j++) {
	      iColNames[j] = aColNames[j];
	    }
	}
	
	/**
	 * Gives the 1-based position, or -1 for an unknown name because the internal search returns
	 * -2.
	 */
	public short GetColumnIndex(String aColumnName){
	    return (short)(GetInternalColumnIndex(aColumnName)+1);
	}
	
	/**
	 * Integer.MIN_VALUE marks an unknown column.
	 */
	public int  GetColumnType(String aColumnName){
		int result = java.lang.Integer.MIN_VALUE;
		TTableColumn col = (TTableColumn)iColumns.get(aColumnName.toUpperCase());
		if(null!=col){
			result=col.iTyp.intValue();
		}
		return result;
	}
	
	/**
	 * aColumnIndex is 1-based, as returned by GetColumnIndex.
	 */
	public int GetColumnType(short aColumnIndex){ 
		return GetColumnType(iColNames[aColumnIndex-1]);
	}
	
	/**
	 * Returns the stored length for any type; XML columns without a length attribute hold 0 and
	 * "max" columns hold the type precision.
	 */
	int GetColumnWidth(String aColumnName){
	    int result = -1;
	    TTableColumn col = (TTableColumn)iColumns.get(aColumnName.toUpperCase());
	    if(null!=col){//Not sure if length has a relevance for all columns
	        result=(int)col.iCharLen;
	    }
	    return result;
	}
		
	public short GetAntColumns(){
		return iAnt;
	}
	
	/**
	 * Case-insensitive linear search over the first iAnt names that stops at the first match.
	 */
	private short GetInternalColumnIndex(String aColumnName){
	    short result=-2;
	    short i=0;
	    while(i<iAnt && result < 0){
	        if(iColNames[i].equalsIgnoreCase(aColumnName)){
	            result=i;
	        }
	        i++;
	    }
	    return result;
	}
	
	/**
	 * Only the exact string "1" turns create params on.
	 */
	private boolean IsUseCreateParams(){
	    String s = (String)iDBMSProps.get(sUseCreateParams);
	    return "1".equals(s);
	}
	
	private boolean IsUseTableNameForIndexPrefix(){
	    return ((Boolean)iDBMSProps.get(sIndexPrefixedTable)).booleanValue();
	}
	
	/**
	 * Returns a new array copied from the stored Vector, so the placeholder replacements done by
	 * callers never change the DBMS properties. A null result means no support statements are
	 * configured, which AsColumnSpec reads as native identity support.
	 */
	private String[] GetIdentitySupport(boolean aCreatePart){
	    String[] result = null;
	    Vector v = (Vector)iDBMSProps.get(aCreatePart?sIdentitySupportCrea:sIdentitySupportDrop);
	    if(null!=v){
	        result = new String[v.size()];
	        v.copyInto(result);
	    }
	    return result;
	}
	    
	//Pick up info on identity column from the local schema
	void EnsureIdentityColumn(DB_TTableSchema aLocalTab){
		TTableColumn col = aLocalTab.FindIdentityColumn();
		if(null != col){
			TTableColumn localCol = (TTableColumn)iColumns.get(col.iName.toUpperCase());
			localCol.iAuto=true;
		}
	}

	/**
	 * Returns the first auto column in column order, or null.
	 */
	private TTableColumn FindIdentityColumn(){
		TTableColumn result=null;
		int i=0;
		while(i<iAnt && null==result){			
			TTableColumn col = (TTableColumn)iColumns.get(iColNames[i].toUpperCase());
			if(col.iAuto){
				result=col;
			}
			i++;
		}		
		return result;
	}
	
	//Will only be available for "local" schema
	String[] MakeSQLCreateTable(){
	    
	    // Only the XML-built schema clears iDBMetaData, so a metadata schema yields null here.
	    if(iDBMetaData){//Should never happen
	        return null;
	    }
	    boolean useParams = IsUseCreateParams();
	    
	    boolean ident = false;
	    TTableColumn identCol=null;
	    TTableColumn col;
	    
	    StringBuffer sb = new StringBuffer(300);
	    // A configured create.table text replaces "CREATE TABLE " and must carry its own trailing
	    // space.
	    String s = (String)iDBMSProps.get(sCreateTableStm);
	    if(null!=s){
	        sb.append(s);
	    }else{
	        sb.append("CREATE TABLE ");
	        
	    }
	    sb.append(iName);
	    sb.append("(");
	    for(int i=0;i<iAnt;i++){	      
	        col = (TTableColumn)iColumns.get(iColNames[i].toUpperCase());
	        if(i>0){
	            sb.append(",");
	        }
	        col.AsColumnSpec(sb,useParams,true);
	        // If several columns are auto, the last one's name fills @col@.
	        if(col.iAuto){
	            ident=true;
	            identCol=col;
	        }
	    }
	    sb.append(")");
	    
	    //Support statements e.g.: constraint column. table.colum
	    ArrayList result = new ArrayList(4);
	    result.add(sb.toString());
	    // Each identity support statement has every @table@ and @col@ replaced and follows the
	    // CREATE TABLE text in the result.
	    if(ident){
	        String[] identSup = GetIdentitySupport(true);
	        if(null!=identSup){
	            for(int i=0;i<identSup.length;i++){
	                identSup[i] = ReplAll(identSup[i],"@table@",GetTableName());
	                identSup[i] = ReplAll(identSup[i],"@col@",identCol.iName);	                
	                result.add(identSup[i]);
	            }
	        }
	    }
	    String[] se = new String[result.size()];
	    result.toArray(se);
	    return se;
	}
	
	//Will only be available for "local" schema
	String[] MakeSQLDropTable(){
	    StringBuffer sb = new StringBuffer(80);
	    sb.append("DROP TABLE ");
	    sb.append(iName);
	    //Support statements e.g.: constraint column. table.colum
	    ArrayList result = new ArrayList(4);
	    result.add(sb.toString());
	    String[] identSup = GetIdentitySupport(false);
	    boolean ident = false;
	    TTableColumn identCol=null;
	    if(null != identSup){
	        identCol = FindIdentityColumn();
	        if(null != identCol){
	            ident=true;
	        }
	    }

	    if(ident){
	        for(int i=0;i<identSup.length;i++){
	            identSup[i] = ReplAll(identSup[i],"@table@",GetTableName());
	            if(null != identCol){
	                identSup[i] = ReplAll(identSup[i],"@col@",identCol.iName);
	            }
	            result.add(identSup[i]);
	        }
	    }
	    String[] se = new String[result.size()];
	    result.toArray(se);
	    return se;
	}
	
	private static String ReplAll(String aData,String aSearch,String aRepl){
        boolean ok=true;
        String tmp = aData;
        do{                
            int i = tmp.indexOf(aSearch);
            if(i<0){
                ok=false;
            }else{
                String part1 = tmp.substring(0,i);
                String part2=tmp.substring(i+aSearch.length());
                tmp = part1 + aRepl + part2;
            }
        }while(ok);
        return tmp;	    
	}
	
	//Will only be available for "local" schema
	String[] MakeSQLCreateIndices(){
	    if(iDBMetaData){//Should never happen
	        return null;
	    }
	    
	    String[] result = new String[iIndices.size()];
	    for(int i=0;i<iIndices.size();i++){
	        TTableIndex idx = (TTableIndex)iIndices.get(i);
	        result[i] = idx.MakeSQLCreateIndex();
	    }
	    
	    return result;
	}
	
	/**
	 * Lists every column that is not auto and one ? per listed column. For each column also named
	 * in aCols, aLoc at that name's position gets its 1-based parameter number; other aLoc entries
	 * are left as they were. Example: columns ID (auto), A, B and aCols {"B"} give "INSERT INTO
	 * T(A,B) VALUES (?,?)" and aLoc[0]=2.
	 */
	public final String MakeSQLInsert(String[] aCols, short[] aLoc ){
		StringBuffer sb = new StringBuffer(200);
		sb.append("INSERT INTO ");
		sb.append(iName);
		sb.append("(");
		short ant=0;
		for(short i=0;i<iAnt;i++){
			TTableColumn col = (TTableColumn)iColumns.get(iColNames[i].toUpperCase());
			if(!col.iAuto){		
				if(ant>0){
					sb.append(",");
				}
				sb.append(iColNames[i]);
				ant++;
				if(null!=aCols && null!=aLoc){
					short idx = FindStr(iColNames[i],aCols);
					if(idx>=0){
						aLoc[idx]=ant;
					}				
				}
			}
		}
		sb.append(") VALUES (?");
		for(short i=1;i<ant;i++){
			sb.append(",?");		
		}
		sb.append(")");
		return sb.toString();
    }
    
    /**
     * aJoni is appended as is, so it must carry its own WHERE keyword, unlike the select builders
     * that add it.
     */
    public final String MakeSQLDelete(String aJoni){
		StringBuffer sb = new StringBuffer(100);
		sb.append("DELETE FROM ");
		sb.append(iName);
		sb.append(" ");
		if(null!=aJoni){
			sb.append(aJoni);
		}
		return sb.toString();
    }
    
    public final String MakeSQLSelect(String[] aColsWanted,String aJoni,String aOrderBy){
    	return MakeSQLSelect(aColsWanted, aJoni, aOrderBy, null);
    }
    /**
     * The lock hint is a key into the configured LockHints table, for example sLockHintNoLock; an
     * unknown key or missing table adds nothing.
     */
    public final String MakeSQLSelect(String[] aColsWanted,String aJoni,String aOrderBy, String aLockHint){
		StringBuffer sb = new StringBuffer(200);
		sb.append("SELECT ");
		for(int i=0;i<aColsWanted.length;i++){
			if(i>0){
				sb.append(",");
			}
			sb.append(aColsWanted[i]);
		}
		AppendWhere(sb,aJoni,aOrderBy, aLockHint);
		return sb.toString();
    }
    
    /**
     * Selects aColsWanted in the given order. aLoc first becomes all -1; then each aCols entry
     * that is also wanted gets its 1-based result column number, so wanted {"A","B"} and aCols
     * {"B","C"} give aLoc {2,-1}.
     */
    public final String MakeSQLSelect2
	(String[] aColsWanted,String aJoni,String aOrderBy,String[] aCols,short[] aLoc){
    	//Init location
		for(short i=0;i<aLoc.length;i++){
			aLoc[i]=-1;
		}

		StringBuffer sb = new StringBuffer(200);
		sb.append("SELECT ");
		short ant=0;		
		for(int i=0;i<aColsWanted.length;i++){
			if(i>0){
				sb.append(",");
			}
			sb.append(aColsWanted[i]);
			ant++;
			short idx = FindStr(aColsWanted[i],aCols);
			if(idx>=0){
				aLoc[idx]=ant;
			}
		}
		AppendWhere(sb,aJoni,aOrderBy, null);
		return sb.toString();
    }
    
    public final String MakeSQLSelect(String[] aColsUnWanted,String aJoni, String aOrderBy, String[] aCols,short[] aLoc){
   		return MakeSQLSelect(aColsUnWanted, aJoni, aOrderBy, aCols, aLoc,null);
    }
    /**
     * Selects every schema column in column order except those named in aColsUnWanted, compared
     * without case; a null list selects all. aLoc is set as in MakeSQLSelect2: 1-based result
     * position for selected aCols entries and -1 for the others.
     */
    public final String MakeSQLSelect(String[] aColsUnWanted,String aJoni, String aOrderBy, String[] aCols,short[] aLoc, String aLockHint){
        
		//Init location
		for(short i=0;i<aLoc.length;i++){
			aLoc[i]=-1;
		}

		StringBuffer sb = new StringBuffer(200);
		sb.append("SELECT ");
		short ant=0;		
		for(short i=0;i<iAnt;i++){
			boolean use = true;
			if(null!=aColsUnWanted){
			    short s = FindStr(iColNames[i],aColsUnWanted);
			    use = s<0;
			}
			if(use){
				if(ant>0){
					sb.append(",");
				}
				sb.append(iColNames[i]);
				ant++;
				short idx = FindStr(iColNames[i],aCols);
				if(idx>=0){
					aLoc[idx]=ant;
				}
			}				
		}
		AppendWhere(sb,aJoni,aOrderBy, aLockHint);
		return sb.toString();
    }
     
    /**
     * Each wanted column becomes "name = ? ", and parameters are numbered in that order. aJoni is
     * appended raw after the last assignment.
     */
    public final String MakeSQLUpdate(String[] aColsWanted,String aJoni){
		StringBuffer sb = new StringBuffer(200);
		sb.append("UPDATE ");
		sb.append(iName);
		sb.append(" SET ");
		for(int i=0;i<aColsWanted.length;i++){
			if(i>0){
				sb.append(",");
			}
			sb.append(aColsWanted[i]);
			sb.append(" = ? ");
		}
		if(null!=aJoni){
			sb.append(aJoni);
		}
		return sb.toString();
    }
    
	/**
	 * Writes FROM, the optional lock text, WHERE and ORDER BY in that order. The lock text is
	 * appended straight after the table name, so the configured string must supply its own leading
	 * space.
	 */
	private final void AppendWhere(StringBuffer aSB,String aJoni,String aOrderBy, String aLockHint){
		aSB.append(" FROM ");
		aSB.append(iName);
		if (null!=aLockHint) {
			Hashtable lockHints = (Hashtable) iDBMSProps.get(sLockHints);
			if (null!=lockHints) {
				String lockString = (String) lockHints.get(aLockHint);
				if (null!=lockString)
					aSB.append(lockString);
			}
		}
		if(null!=aJoni){
			aSB.append(" WHERE ");
			aSB.append(aJoni);
		}
		if(null!=aOrderBy){
			aSB.append(" ORDER BY ");
			aSB.append(aOrderBy);
		}
    }
    
    /**
     * Returns the index of the first case-insensitive match, or -1 for a null list or no match.
     */
    private static final short FindStr(String aStr,String[] aList){
       short ret=-1;
       if(null!=aList){
       		for(short i=0;i<aList.length && ret < 0;i++){
         		if(aStr.equalsIgnoreCase(aList[i])){
           			ret=i;
         		}
       		}
       }
       return ret;
    }
	
	//*******************************************
	//Column description object
	//*******************************************
	
	class TTableColumn{
		String iName;
		Integer iTyp;
		/**
		 * Character width for CHAR and VARCHAR; other types keep whatever the caller passed as
		 * precision or width.
		 */
		long iCharLen;
		boolean iPK;
		boolean iAuto;
		boolean iUnicode;
		boolean iNullsAllowed;
		
		/**
		 * aTypNam ending in "identity" marks the column auto. An OTHER column whose type name
		 * contains CLOB in any case is retyped as CLOB.
		 */
		TTableColumn(String aName,int aTyp,String aTypNam,int aCharLen){
			iName=aName;
			iTyp=new Integer(aTyp);
			iCharLen=aCharLen;
			iPK=false;
			iAuto=false;
			iUnicode=false;
			iNullsAllowed=true;//Default
			switch(iTyp.intValue()){//More when necessary...
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			    // A -1 length is the "max" marker from the XML definition; it is replaced by the
			    // precision of the Integer-keyed data type, so the data type table must hold an
			    // entry for this type.
			    if(-1 == iCharLen){//"max" length
			        //Use the precision of the data type
			        iCharLen = ((DB_TDataType)iDataTypes.get(iTyp)).getPrecision();
			    }
			}
			if(aTypNam.endsWith("identity")){
				iAuto=true;
				System.out.println("TTableColumn:Found an IDENTITY column:auto is true for "+iName);
			}
			//OTHER typed columns with a CLOB type name are treated as CLOB
			if(iTyp.intValue()==java.sql.Types.OTHER && ((aTypNam.toUpperCase()).indexOf("CLOB"))>=0){
				iTyp=new Integer(java.sql.Types.CLOB);				
			}
		}
		
		void setPrimaryKey(){
			iPK=true;
		}
		
		void setIdentity(){
			iAuto=true;
		}
	    void setUnicode(){
	        iUnicode=true;
	    }
	    
	    void setNullsAllowed(boolean aFlag){
	        iNullsAllowed=aFlag;
	    }
	    		
		/**
		 * Writes name, optional unicode prefix, the DBMS type string and (length) for character
		 * types. With aIdentPK set, it adds the identity word only when no identity support
		 * statements exist, then PRIMARY KEY, or NOT NULL when the column is not a key, since a
		 * primary key column never also gets NOT NULL here.
		 */
		private void AsColumnSpec(StringBuffer aSB,boolean aUseCreateParams,boolean aIdentPK){
			aSB.append(iName);
			aSB.append(" ");			
			DB_TDataType dt = (DB_TDataType)iDataTypes.get(iTyp);
			//First pick up type
            if(iUnicode){
                aSB.append((String)iDBMSProps.get(DB_TTableSchema.sUnicodePrefix));//Prefix for unicode types (e.g. N)
            }
			aSB.append(dt.getLocalTypeString(aUseCreateParams));
			//Now the characters
			switch(iTyp.intValue()){
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
				aSB.append("(");
				aSB.append(iCharLen);
				aSB.append(")");
			default:
				//No actions
			}
			//Missing precision and radix for numerics when foreseen needed
			if(aIdentPK && iAuto){
			    if(null == GetIdentitySupport(true)){//Native support
			        String idStr = (String)iDBMSProps.get(sIdentityWord);
			        // An absent identity word gives IDENTITY, "STANDARD" gives the SQL standard
			        // phrase, and any other value is written as configured.
			        if(null==idStr){
			            idStr = "IDENTITY";
			        }else if(idStr.equals("STANDARD")){
			            
			            idStr = "GENERATED ALWAYS AS IDENTITY";
			            
			        }
			        aSB.append(" ");
			        aSB.append(idStr);
			        aSB.append(" ");
			    }
			}
			if(iPK && aIdentPK){
				aSB.append(" PRIMARY KEY ");
			}else if(!iNullsAllowed && aIdentPK){
			    aSB.append(" NOT NULL ");
			}
		}
	}
	
	/**
	 * One index of the schema. Its SQL name is the table name followed by iName, and column order
	 * flags are kept parallel to the column names.
	 */
	class TTableIndex {
		String iName;
		private boolean iUnique;
		private int iAnt=0;
		private String[] iColNames = new String[8];
		/**
		 * 1 marks a descending column and 0 an ascending one.
		 */
		private short[] iColOrder = new short[8];
		
		TTableIndex(String aName,boolean aUnique){
			iName=aName;
			iUnique=aUnique;
		}
						
		void AddColumn(String aColumnName,String aOrder){
			// Both arrays grow together by 20 once the initial 8 slots are used, keeping names and
			// order flags aligned.
			if(iAnt>=iColNames.length){
				String[] tmp = iColNames;
				short[] ntmp = iColOrder;				
				iColNames = new String[tmp.length+20];
				iColOrder = new short[ntmp.length+20];				
				for(int i=0;i<tmp.length;i++){
					iColNames[i]=tmp[i];
				}
				for(int i=0;i<ntmp.length;i++){
					iColOrder[i]=ntmp[i];
				}
			}
			iColNames[iAnt]=aColumnName;
			iColOrder[iAnt]="D".equals(aOrder)?(short)1:(short)0;
			iAnt++;  
		}				
		//*************************************************************************
		//*
		//* Now some methods used "inside" TTableSchema from it's encapsulated
		//* index type TTableIndex...
		//*
		//*************************************************************************
		
		private String MakeSQLCreateIndex(){
		    
			StringBuffer sb = new StringBuffer(100);
			sb.append("CREATE ");
			if(iUnique){
			    // A configured word replaces UNIQUE; when it is configured with no characters,
			    // unique indices get no keyword and Compare stops checking uniqueness.
			    String un = (String)iDBMSProps.get(DB_TTableSchema.sUniqueIndexWord);
			    if(null==un){//sql92 standard
			        un="UNIQUE";
			    }
				sb.append(un);
			}		
			sb.append(" INDEX ");
			sb.append(GetTableName());
			sb.append(iName);
			sb.append(" ON ");
			sb.append(GetTableName());
			sb.append(" (");
			//Descending columns supported unless stated otherwise
			Boolean flag = (Boolean)iDBMSProps.get(sIndexColDescSupported);
			boolean supportDesc = true;
			if(null!=flag){
			    supportDesc=flag.booleanValue();
			}
			for(int i=0;i<iAnt;i++){
				if(i>0){
					sb.append(",");
				}
				sb.append(iColNames[i]);
				if(iColOrder[i]> 0 && supportDesc){
					sb.append(" DESC");
				}
			}
			sb.append(")");
			return sb.toString();
		}
		
		/**
		 * With prefix on and a postfix word such as ON, table T and index IX1 give "DROP INDEX
		 * T.TIX1 ON T"; with neither, "DROP INDEX TIX1".
		 */
		private String MakeSQLDropIndex(){
			StringBuffer sb = new StringBuffer(60);
			sb.append("DROP INDEX ");
			if(IsUseTableNameForIndexPrefix()){
			    sb.append(GetTableName());
			    sb.append(".");
			}
			sb.append(GetTableName());
			sb.append(iName);
			//Handle all dbms supporting the construct "ON table"
			String s = (String)iDBMSProps.get(DB_TTableSchema.sDropIndexOnTable);
			if(null!=s){
			    sb.append(" ");
				sb.append(s);
				sb.append(" ");
				sb.append(GetTableName());
			}
			
			return sb.toString();
		}
		
		
		
		/**
		 * Checks in order of cost: name without case, column count, uniqueness and then column
		 * names by position without case. Sort direction is not compared, so a change only from
		 * ascending to descending is not detected.
		 */
		private boolean Compare(TTableIndex aIdx){
			boolean result = iName.equalsIgnoreCase(aIdx.iName);
			if(!result){
				return result;
			}
			//Number of columns
			result = iAnt == aIdx.iAnt;
			if(!result){
				return result;
			}
			
			//This is a system directive which if empty means it is not used...
			String s = (String)iDBMSProps.get(DB_TTableSchema.sUniqueIndexWord);
			// Uniqueness is skipped only when the property is present with zero length; an absent
			// property still compares it.
			boolean se = null!=s && s.length()<=0;
			if(!se){
				//Unique
				result=iUnique==aIdx.iUnique;		
				if(!result){
					return result;
				}
			}
			//Individual columns
			int i=0;
			while(i < iAnt && result){
				result=iColNames[i].equalsIgnoreCase(aIdx.iColNames[i]);
				i++;
			}
			return result;
		}
		
		/**
		 * True when any listed name is one of this index's columns, compared without case; an
		 * empty list gives false.
		 */
		private boolean ContainsColumn(ArrayList aCols){
		    boolean result=false;
		    int i=0;
		    while(!result && i<aCols.size()){
		        String s = (String)aCols.get(i);
		        
		        int j=0;
		        while(!result && j<iAnt){
		            result = iColNames[j].equalsIgnoreCase(s);
		            j++;
		        }
		        i++;          
		    }
		    return result;
		}
	}
	
	//A generic method handling join's
	public static String MakeSQLJoin(DB_TTableSchema aLeft,String[] aLeftCols,
		  					 	 DB_TTableSchema aRight,String[] aRightCols, byte aTyp){

		StringBuffer joni = new StringBuffer(200);
		switch(aTyp){
		case sJoin:
			joni.append(" INNER ");
			break;
		case sJoinLeft:
			joni.append(" LEFT ");
			break;
		case sJoinRight:
			joni.append(" RIGHT ");
			break;
		case sJoinOuter:
			joni.append(" FULL OUTER ");
			break;
		default:
		}			

		joni.append(" JOIN ");
		joni.append(aRight.iName);
		joni.append(" ON ");
		for(int i=0;i<aLeftCols.length;i++){
			if(i>0){
				joni.append(" AND ");
			}
			joni.append(aLeft.iName);
			joni.append(".");
			joni.append(aLeftCols[i]);
			joni.append("=");
			joni.append(aRight.iName);
			joni.append(".");
			joni.append(aRightCols[i]);
		}
		joni.append(" ");
		return joni.toString();
	}

	//A generic method handling selects over joined tables
	public static String MakeSQLSelect(DB_TTableSchema[] aTables, ArrayList aColArray /*Ant tables in this list*/, 
								 String[] aJoin, DB_TFilterSet aWhere/*Can be null*/){
		StringBuffer sb = new StringBuffer(200);
		sb.append(" SELECT ");
		int col=0;
		for(int i=0;i<aColArray.size();i++){
			String[] sarr = (String[])aColArray.get(i);
			if(null!=sarr){
				for(int j=0;j<sarr.length;j++){
					if(col>0){
						sb.append(", ");
					}
					sb.append(aTables[i].iName);
					sb.append(".");
					sb.append(sarr[j]);
					col++;
				}
			}		
		}
		sb.append(" FROM ");
		sb.append(aTables[0].iName);
		for(int i=0;i<aJoin.length;i++){
			if(null!=aJoin[i]){
				sb.append(aJoin[i]);
			}
		}

		if(null!=aWhere){
			sb.append(aWhere.AsWhereClauseString(true));
		}
		return sb.toString();
	}

}
