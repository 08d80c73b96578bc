package com.ralletor.bg.core.server.gen.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

/**
 * Helper class for describing a datatype.
 * <p>
 * For readability's sake, a 'DBMS' indicates 'SQLserver'-like DBMSs.
 */
public class DB_TDataType {

  // pristine type info acquired through JDBC meta data
  private Integer iCode;
  private String iSQLType;

  // flexibly scanned type info which may differ from the JDBC-supplied
  private int iLocalCode;
  private String iLocalType = null;
  private String iParams = null;

  /**
   * Each instance takes the static flag's value at construction, meaning the value set by the
   * latest GetDataTypes call.
   */
  private boolean iNeedsSetting = sNeedsSetting;
  private static boolean sNeedsSetting = true;
  private long iPrecision;

  private DB_TDataType (final Integer aCode, final String aSQLType) {
    iCode = aCode;
    // The local code starts equal to the JDBC code and changes only for explicitly mapped type
    // names.
    iLocalCode = aCode.intValue ();
    iSQLType = aSQLType;
  }

  boolean needsToBeSet () {
    return iNeedsSetting;
  }
  /**
   * The version of the SQL datatype, as dictated by JDBC.
   * No DBMS or Style-tip necessary.
   * @return The actual SQL-type as supplied by JDBC.
   */
  String getSQLType () {
    return iSQLType;
  }

  public String toString () {
    return iSQLType + " JDBC:" + iCode.toString () + " DBMS:" + iLocalType + " Params:" + iParams + " Precision:" + iPrecision;
  }

  public int getCode () {
    return iCode.intValue ();
  }

  public int getLocalCode () {
    return iLocalCode;
  }
  private void setLocalCode (final int aLocalCode) {
    iLocalCode = aLocalCode;
  }
  void overruleLocalCode (final int aLocalCode) {
    iLocalCode = aLocalCode;
  }

  /**
   * The name of the datatype as understood by this DB.
   * @return The type, eg 'decimal'.
   */
  public String getLocalType () {
    return iLocalType;
  }

  /**
   * The name of the datatype as understood by this DB, possibly including
   * the type parameters appended to the type, eg. decimal (5,2).
   * @param anInclParams Include the parameters (if available)
   * @return The type.
   */
  String getLocalTypeString (final boolean anInclParams) {
    String result = iLocalType;
    if (anInclParams) {
      if (iParams != null) {
        result += iParams;
      }
    }
    return result;
  }

  /**
   * The type's Style-parameters, eg. 'n1, n2' as part of the type 'decimal (n1, n2)'
   * can be 'null' for types that have no parameters (eg. text types).
   */
  String getParams () {
    return iParams;
  }

  public long getPrecision () {
    return iPrecision;
  }

  // -------------------------------------------------------
  // service methods, disqualified from public perusal
  // -------------------------------------------------------
  void overruleLocalType (final String aLocalType) {
    iLocalType = aLocalType;
  }
  /**
   * Only the first call takes effect unless iNeedsSetting is set again, so the first spelling
   * found for a code wins.
   */
  private void setLocalTypeAndParams (final String aLocalType, final String aParams) {
    if (iNeedsSetting) {
      iLocalType = aLocalType;
      iParams = aParams;
      iNeedsSetting = false;
    }
  }

  // factory method
  private static void AddDataType (final Hashtable aTypes, final int aCode, final String aSqlType) {
    // The table is keyed by the Integer JDBC code.
    Integer i = new Integer (aCode);
    DB_TDataType qtp = new DB_TDataType (i, aSqlType);
    aTypes.put (i, qtp);
    // types that need no scanning keep their SQL name
    if (!qtp.iNeedsSetting) {
      qtp.iLocalType = qtp.iSQLType;
    }
  }

  /**
   * @param aMeta The metadata object for the DB, to get info from the JDBC layer.
   * @param aSqlMap Type name to Integer hashtable, used if JDBC types are overridden by
   *                explicitly supplied types.
   */
  static Hashtable GetDataTypes (final DatabaseMetaData aMeta, final Hashtable aSqlMap,
      final boolean anAlreadySet) throws SQLException {
    // When true, every type takes its name from the DBMS scan. When false, types keep their JDBC
    // names and only explicitly mapped names override them.
    sNeedsSetting = anAlreadySet;
    Hashtable result = new Hashtable (12);
    // register the standard JDBC types up front
    AddDataType (result, Types.BIT, "BIT");
    AddDataType (result, Types.TINYINT, "TINYINT");
    AddDataType (result, Types.SMALLINT, "SMALLINT");
    AddDataType (result, Types.INTEGER, "INTEGER");
    AddDataType (result, Types.BIGINT, "BIGINT");
    AddDataType (result, Types.FLOAT, "FLOAT");
    AddDataType (result, Types.REAL, "REAL");
    AddDataType (result, Types.DOUBLE, "DOUBLE");
    AddDataType (result, Types.NUMERIC, "NUMERIC");
    AddDataType (result, Types.DECIMAL, "DECIMAL");
    AddDataType (result, Types.CHAR, "CHAR");
    AddDataType (result, Types.VARCHAR, "VARCHAR");
    AddDataType (result, Types.LONGVARCHAR, "LONGVARCHAR");
    AddDataType (result, Types.DATE, "DATE");
    AddDataType (result, Types.TIME, "TIME");
    AddDataType (result, Types.TIMESTAMP, "TIMESTAMP");
    AddDataType (result, Types.BINARY, "BINARY");
    AddDataType (result, Types.VARBINARY, "VARBINARY");
    AddDataType (result, Types.LONGVARBINARY, "LONGVARBINARY");
    AddDataType (result, Types.NULL, "NULL");
    AddDataType (result, Types.OTHER, "OTHER");
    AddDataType (result, Types.BLOB, "BLOB");
    AddDataType (result, Types.CLOB, "CLOB");
    String userTypeOfStruct = null;
    String userTypeOfJObject = null;
    String userTypeOfDistinct = null;

    // scan the type info supplied by the DBMS
    ResultSet types = aMeta.getTypeInfo ();
    try {
    while (types.next () == true) {
      int sqlJType = types.getInt ("DATA_TYPE");
      String typeName = types.getString ("TYPE_NAME");
      String typeParams = types.getString ("CREATE_PARAMS");
      // remember the first name of each user-defined type
      if (sqlJType == Types.STRUCT && userTypeOfStruct == null) {
        userTypeOfStruct = typeName;
        continue;
      }
      if (sqlJType == Types.DISTINCT && userTypeOfDistinct == null) {
        userTypeOfDistinct = typeName;
        continue;
      }
      if (sqlJType == Types.JAVA_OBJECT && userTypeOfJObject == null) {
        userTypeOfJObject = typeName;
        continue;
      }
      // The first type discovered for a code is taken as the favored spelling,
      // unless an explicitly supplied mapping exists for the type name.
      DB_TDataType tp;
      // aSqlMap must not be null. A mapped name attaches its row to the mapped code's entry
      // instead of the row's own code.
      Integer pref = (Integer)aSqlMap.get (typeName);
      if (pref == null) {
        tp = (DB_TDataType)result.get (new Integer (sqlJType));
      }
      else {
        tp = (DB_TDataType)result.get (pref);
      }
      if (tp != null) {
        // Mapped names set the flag again, so with anAlreadySet false each mapped row overrides
        // the earlier spelling and the last mapped row wins.
        if (!anAlreadySet && pref != null) {
          tp.iNeedsSetting = true;
        }
        tp.setLocalTypeAndParams (typeName, typeParams);
        // Precision is updated by every matching row, so it ends as the last matching row's
        // precision even when that row's name was not taken.
        tp.iPrecision = types.getLong ("PRECISION");
        if (pref != null) {
          // For a mapped name, the local code becomes the code the DBMS reported for that row.
          tp.setLocalCode (sqlJType);
        }
      }
    }
    }
    finally {
      types.close ();
    }
    return result;
  }
}
