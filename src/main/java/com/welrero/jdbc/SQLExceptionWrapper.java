package com.welrero.jdbc;

import java.sql.SQLException;

/**
 * Holds information about SQL and/or JDBC errors
 */
public class SQLExceptionWrapper {

	/**
	 * Must not be null, because getMessage dereferences it.
	 */
	private SQLException _ex; 
	
	SQLExceptionWrapper(SQLException ex) {
		this._ex = ex;
	}

	public SQLException getException() {
		return _ex;
	}

	public String getMessage() {		
		return _ex.getMessage();
	}

}
