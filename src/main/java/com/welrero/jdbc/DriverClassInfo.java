/*
 * Pairs a JDBC class with a numeric kind code so that candidate driver classes can be ranked.
 * compareTo orders instances by that code, and getDataSourceType derives the code from which JDBC
 * or javax.sql interface a class implements.
 */
package com.welrero.jdbc;

import java.sql.Driver;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

public class DriverClassInfo implements Comparable {

	
	public static final int TYPE_UNKNOWN    = 0;
	public static final int TYPE_POOLING    = 1;
	public static final int TYPE_XA         = 2;
	public static final int TYPE_DRIVER     = 3;
	public static final int TYPE_DATASOURCE = 4;
	
	private Class _driver;
	private int _type;
	
	public DriverClassInfo(Class driver, int type) {
		_driver = driver;
		_type = type;
	}
	
	public int getType() {
		return _type;
	}
	
	public Class getDriver() {
		return _driver;
	}
	
	/**
	 * Ranks by type code alone, so two entries of the same kind compare equal. Against any other
	 * kind of object it falls back to comparing hash codes.
	 */
	public int compareTo(Object object) {
		if (object instanceof DriverClassInfo) {
			DriverClassInfo driverClass = (DriverClassInfo) object;
			if (driverClass._type == _type)
				return 0;
			if (driverClass._type < _type)
				return 1;
			return -1;
		}
			
		return (new Integer(hashCode())).compareTo(new Integer(object.hashCode()));
	}
	
	/**
	 * Checks the most specific interface first, so a class implementing both XADataSource and
	 * DataSource yields TYPE_XA (2) rather than TYPE_DATASOURCE (4).
	 */
	public static int getDataSourceType(Class clazz) {
		if (XADataSource.class.isAssignableFrom(clazz))
			return TYPE_XA;
		if (ConnectionPoolDataSource.class.isAssignableFrom(clazz))
			return TYPE_POOLING;
		if (DataSource.class.isAssignableFrom(clazz))
			return TYPE_DATASOURCE;
		if (Driver.class.isAssignableFrom(clazz))
			return TYPE_DRIVER;
		return TYPE_UNKNOWN;		
	}	
	
}
