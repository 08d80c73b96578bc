package com.ralletor.bg.core.server.gen.db;

import com.dorviza.utl.mime.Base64;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Utility that inserts the rows of an XML-document into a database.
 */
public class DB_TXMLImporter {
    /**
     * Log messages are passed to update() with a null Observable.
     */
    private DB_TDB      iDB;
    private Connection  iConn;
    private Observer    iLogger;            // used to send log-messages to

    private Document    iDoc;               // XML-document
    
    private DB_TTableSchema iTabSch;        // tabschema of the table to import into
    /**
     * Parallel to iColTypes: index i of both arrays describes the same column.
     */
    private String []   iColNames;          // all columns in created statements appear in this order
    private int      []   iColTypes;         // column-types of iColNames


    /**
     * Constructor.
     *
     * @param db The DB_TDB database interface.
     * @param conn A connection to the database.
     * @param logger log-messages are send to this observer.
     */
    public DB_TXMLImporter(DB_TDB db, Connection conn, Observer logger) {
        iDB = db;
        iConn = conn;
        iLogger = logger;
    }


    /**
     * Set the XML-document to be imported.
     * The target table is taken from the "select" attribute of the document element.
     * 
     * @param doc the XML-document to be imported.
     */
    public void  setDoc(Document doc) {
        String                  tabName;
        short                   antCols;
        short                   i;

        iDoc = doc;

        Element docElem = iDoc.getDocumentElement();

        docElem.getAttribute("producer"); // result not used

        tabName = CalcTabNamFromSelect(docElem.getAttribute("select"));

        // CalcTabNamFromSelect returns null when the select attribute has no " from <name>" part.
        iTabSch = iDB.GetTableSchema(iConn, tabName);
        iColNames = iTabSch.GetColumnNames();
        // Types are filled for the first GetAntColumns() names, in iColNames order.
        iColTypes = new int[iColNames.length];
        antCols = iTabSch.GetAntColumns();
        for   (i=0; i<antCols; i++) {
            iColTypes[i] = iTabSch.GetColumnType(iColNames[i]);
        }
    }
    

    /**
     * Starts importing the rows of the XML-document.<br>
     * If a row could not be inserted, an UPDATE-statement is tried.
     *
     * @return the number of rows for which the INSERT failed and the UPDATE failed or could not be tried.
     *
     * @throws Exception in case of major problems. The rows can still have been imported.
     */
    public int    LoopDoc()  throws Exception {
        String                      cellVal;
        PreparedStatement           stmIns = null;
        PreparedStatement           stmUpd = null;
        boolean                     doInsert;
        int                         ix, antUpd, antIns, antFailed;
        SQLException                sqlErr;

        /*
            Build an INSERT-statement, and an UPDATE-statement when an INSERT fails.
            The INSERT uses all columns of iColNames.
         */

        String [] updCols = null;
        String [] whereCols = null;
        DB_TFilterSet whereSet = null;

        ix = 0; antUpd = 0; antIns = 0; antFailed = 0;

        int     antCols = iTabSch.GetAntColumns();
        Element docElem = iDoc.getDocumentElement();
        Node    rowNode;
        sqlErr = null;

        // Created once and reused for every TIMESTAMP value of every row.
        DatatypeFactory  df = DatatypeFactory.newInstance();

        try {
            // Filled by MakeSQLInsert; a value of 0 or less means the column has no parameter and
            // is not bound.
            short  [] paramIndexes = new short[iColNames.length];

            // insert statement
            String  stmStr = iTabSch.MakeSQLInsert(iColNames, paramIndexes);

            iLogger.update(null, "Using the following INSERT INTO statement:");
            iLogger.update(null, stmStr);

            stmIns = iConn.prepareStatement(stmStr);
            {
                // One map is reused for all rows; ExtractValuesFromXML clears it before each row.
                HashMap aMap = new HashMap(10);

                rowNode = docElem.getFirstChild();
                while (rowNode != null) {
                    // Only element children are rows; text and whitespace nodes between them are
                    // skipped.
                    if (rowNode instanceof Element) {
                        ExtractValuesFromXML((Element)rowNode, aMap);
                        for (ix=0; ix<antCols; ix++) {
                            cellVal =  (String)aMap.get(iColNames[ix]);
                            if   ( paramIndexes[ix] > 0 ) {
                                StmSetObject ( stmIns, paramIndexes[ix], iColTypes[ix], cellVal, df);
                            }
                        }
                        // Here doInsert means "try the UPDATE". It is reset when the INSERT
                        // succeeds.
                        doInsert = true;
                        try {
                            stmIns.executeUpdate();
                            antIns++;
                            doInsert = false;
                        }
                        catch   (SQLException e) {
                            // Kept so the INSERT error can be logged together with the UPDATE
                            // error.
                            sqlErr = e;
                        }
                        if   (doInsert) {
                            /*
                                The INSERT failed, so try an UPDATE instead.
                             */
                            if   ( whereSet == null) {
                                whereCols = CalcWhereColsForUpd();
                                whereSet = ConstructWhereClause(whereCols);
                                updCols = CalcUpdColsForUpd(whereCols);
                                // When every column is part of the row identifier there is nothing
                                // to SET, so no row tries an UPDATE and a failed INSERT is a failed row.
                                if   ( updCols.length > 0 ) {
                                    stmStr = iTabSch.MakeSQLUpdate(updCols, whereSet.AsWhereClauseString());
                                    iLogger.update(null, "Using the following UPDATE statement:");
                                    iLogger.update(null, stmStr);
                                    stmUpd = iConn.prepareStatement(stmStr);
                                }
                                else {
                                    // Not using an "Update" from now; it has no colums to update, so there is no use.
                                    iLogger.update(null, "Not using an UPDATE: no columns to update.");
                                }
                            }

                            // Do the update
                            try {
                                if   ( stmUpd != null ) {
                                    // Parameters are bound as the SET columns first (1..n), then
                                    // the WHERE columns. With 3 SET and 2 WHERE columns, the WHERE
                                    // values go to 4 and 5.
                                    for   (ix=0; ix<updCols.length; ix++) {
                                        cellVal =  (String)aMap.get(updCols[ix]);
                                        StmSetObject ( stmUpd, ix+1, iTabSch.GetColumnType(updCols[ix]), cellVal, df);
                                    }
                                    for   (ix=0; ix<whereCols.length; ix++) {
                                        cellVal =  (String)aMap.get(whereCols[ix]);
                                        StmSetObject ( stmUpd, updCols.length + ix+1, iTabSch.GetColumnType(whereCols[ix]), cellVal, df);
                                    }

                                    // Adds the number of rows changed, which can be 0 or more than
                                    // 1 for one XML row.
                                    antUpd  +=  stmUpd.executeUpdate();
                                }
                                else throw sqlErr;
                            }
                            catch   (SQLException e) {
                                antFailed++;
                                // Only the first two failures are logged in detail and the third
                                // logs a marker. Later failures are only counted.
                                if   ( antFailed < 3 ) {
                                    iLogger.update(null, "INSERT INTO failed:");
                                    iLogger.update(null, sqlErr.toString());
                                    if   ( e != sqlErr ) {
                                        iLogger.update(null, "UPDATE failed:");
                                        iLogger.update(null, e.toString());
                                    }
                                }
                                else if   ( antFailed == 3 ) {
                                    iLogger.update(null, "... more failures...");
                                }
                            }
                        }
                    }
                    rowNode = rowNode.getNextSibling();
                }
            }
        }
        finally {
            // stmIns is closed here whether the loop ends normally or by an exception.
            if   ( stmIns != null ) {
                stmIns.close();
            }
            if   ( stmUpd != null ) {
                stmUpd.close();
            }
        }

        if   ( antIns > 0 ) {
            iLogger.update(null, "inserted rows:" +antIns);
        }
        if   ( antUpd > 0 ) {
            iLogger.update(null, "updated rows:"  +antUpd );
        }
        if   ( antFailed > 0 ) {
            iLogger.update(null, "failed rows:"   +antFailed);
        }
        return antFailed;
    }
    

    /**
     * Set a value in a statement.
     *
     * @param stm the statement to add the value to.
     * @param ix the index of the value.
     * @param dataType the datatype of the value.
     * @param cellVal the value (as a string).
     * @param df used to convert dates.
     *
     * @throws Exception in case of problems.
     */
    private static void StmSetObject(PreparedStatement stm, int ix, int dataType, String cellVal, DatatypeFactory df) throws Exception {
        // A missing or isNull value becomes SQL NULL of the column's type.
        if   (cellVal==null) {
            stm.setNull(ix, dataType);
        }
        else if( dataType == Types.TIMESTAMP ) {
            // The text must be in XML Schema date/time lexical form, or newXMLGregorianCalendar
            // throws.
            stm.setObject(ix,
                         DB_TDB.Date2Timestamp(df.newXMLGregorianCalendar(cellVal).toGregorianCalendar().getTime()), dataType);
        }
        else if( dataType == Types.CLOB ) {
            // The length passed is in characters, taken from the string itself.
            stm.setCharacterStream(ix, new StringReader(cellVal), cellVal.length());
        }
        else if( dataType == Types.BLOB ) {
            // BLOB cells hold Base64 text, which is decoded to the raw bytes.
            stm.setBytes(ix, Base64.decode(cellVal));
        }
        else {
            // Other types are passed as strings and converted by the JDBC driver.
            stm.setObject(ix, cellVal, dataType);
        }
    }
    

    /**
     * Construct a WHERE-clause using a list of column-names.
     *
     * @param colNames the column-names for the WHERE-clause.
     *
     * @return a WHERE-clause, in the form of a DB_TFilterSet.
     */
    private static DB_TFilterSet ConstructWhereClause(String [] colNames) {
        DB_TFilterSet       tmpSet = new DB_TFilterSet();
        // Filters are added from the last column to the first, with AddAnd after each one except
        // the first added. For columns a,b,c the calls are c, b, AND, a, AND. An empty array gives
        // an empty set.
        for   (int i=colNames.length-1; i>=0; i--) {
            tmpSet.Add( new DB_TFilter(colNames[i], " = ", null) );
            if   (i<colNames.length-1) {
                tmpSet.AddAnd();
            }
        }
        return tmpSet;
    }
    

    /**
     * Construct these columns that must be used in the WHERE-clause of an UPDATE.<br>
     * This uses the best row identifier of the table.
     *
     * @return column-names that could be used to make the row unique.
     *
     * @throws Exception in case of problems.
     */ 
    private String []  CalcWhereColsForUpd() throws Exception {
        ResultSet               rSet;
        ArrayList               aList = new ArrayList(5);
        String []               retVal;

        for   (int up=0; up<2 && aList.isEmpty(); up++) { // as GetTableSchema: the name as given, else upper case
        rSet = iDB.getBestRowIdentifier(iConn, up==0 ? iTabSch.GetTableName() : iTabSch.GetTableName().toUpperCase());
        while   (rSet.next()) {
            // Column 2 of the result set is taken as the column name.
            aList.add(rSet.getString(2));
        }
        rSet.close();
        }

        retVal = new String[aList.size()];
        aList.toArray(retVal);
        return retVal;
    }


    /**
     * Construct these columns that should be used in the UPDATE-statement.
     * These are the columns of the table EXCEPT the ones that are used to construct the WHERE-clause.
     *
     * @param whereCols columns to be used in the WHERE-clause of the UPDATE-statement.
     *
     * @return the columns to update.
     */ 
    private String []  CalcUpdColsForUpd(String [] whereCols) throws Exception {
        int         ixCol, ixSub;
        int         antCols = iTabSch.GetAntColumns();
        ArrayList   aList = new ArrayList(antCols);
        boolean     found;
        String[]    retVal;

        // Keeps iColNames order. The match is exact and case-sensitive, and an empty whereCols
        // returns all columns.
        for   (ixCol=0; ixCol<antCols; ixCol++) {
            ixSub = 0;
            found = false;
            while   (!found && ixSub<whereCols.length) {
                found = (iColNames[ixCol].equals(whereCols[ixSub]));
                ixSub++;
            }
            if   ( !found) {
                aList.add(iColNames[ixCol]);
            }
        }

        retVal = new String[aList.size()];
        aList.toArray(retVal);

        return retVal;
    }
    

    /**
     * Extract values from xml to a hashmap.
     *
     * @param rowNode the node to extract the values from.
     * @param aMap receives the values, keyed by column-name.
     */
    private static void ExtractValuesFromXML(Element rowNode, HashMap<String, String> aMap) {
        String      cellVal;
        Element     theEl = null;
        Node        childNode;
        String      colName;

        // Clearing the map first makes columns absent from this row bind as NULL, not as the
        // previous row's value.
        aMap.clear();

        /*
            Extract the values for every element
            Set default values.
         */
        childNode = rowNode.getFirstChild();
        while   (childNode != null) {
            if   (childNode instanceof Element) {
                theEl = (Element)childNode;
                // isNull="1" gives NULL. An element without text gives "" (an empty string, not
                // NULL).
                if ("1".equals(theEl.getAttribute("isNull"))) {
                    cellVal = null;
                }
                else {
                    cellVal = GetElText(theEl);
                    if (cellVal == null)
                        cellVal = "";      // cell is empty
                }
                // The key is the "n" attribute; if "n" repeats within a row, the last element
                // wins.
                colName = theEl.getAttribute("n");
                aMap.put(colName, cellVal);
            }
            childNode = childNode.getNextSibling();
        }
    }
    

    /**
     * Extract the text of an element.
     *
     * @param anEl the element to extract the text from.
     * @return text of the element's first text-node.
     */
    private static String GetElText(Element anEl) {
        Text    retVal = GetElTextAsEl(anEl);
        return   (retVal!=null ? retVal.getNodeValue() : null);
    }
    

    /**
     * Extract the text-node of an element.
     *
     * @param anEl the element to extract the text-node from.
     * @return text-node of element.
     */
    private static Text GetElTextAsEl(Element anEl) {
        Node    childNode;
        Text    retVal = null;

        if   (anEl != null) {
            childNode = anEl.getFirstChild();
            while   (retVal == null && childNode != null) {
                // Only the first TEXT_NODE counts. CDATA sections are skipped, and text after a
                // comment or child element is not appended.
                if   (childNode.getNodeType() == Node.TEXT_NODE) {
                    retVal = (Text)childNode;
                }
                else {
                    childNode = childNode.getNextSibling();
                }
            }
        }
        return retVal;
    }
    

    /**
     * Get a table-name out of a select-statement.
     *
     * @param selectStr the select-statement
     *
     * @return table-name out of a select-statement.
     */
    public static String  CalcTabNamFromSelect(String selectStr) {
        String  tabNam = null;

        // Case-insensitive, and needs a space before FROM. The match is greedy, so with several "
        // from " the last one wins. "." does not cross line breaks, so a multi-line select returns
        // null. Example: "select * from T where x=1" gives "T".
        Pattern                 regExpr = Pattern.compile("(?i).* from\\s+(\\S+).*");
        Matcher                 match = regExpr.matcher(selectStr);

        if   (match.matches()) {
            tabNam = match.group(1);
        }

        return tabNam;
    }

}
