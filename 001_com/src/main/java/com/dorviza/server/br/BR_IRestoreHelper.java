package com.dorviza.server.br;

import java.sql.Connection;

/**
 * Hands restore code a JDBC connection per URL and database key, and dispose ends its use.
 */
public interface BR_IRestoreHelper
{
	Connection getConnection(String aJdbcURL, String aDatabaseKey) throws Exception ;
	void dispose() ;
}
