/*
 * Implements a Lasso data source module that turns each numbered Lasso action into JDBC work over
 * pooled connections. DS_FUNC is the single entry point: for every action above 1 it resolves a
 * Host through getPooledConnection, borrows a connection, dispatches to a do* method and closes
 * the connection in its finally block. Each Host wraps a SharedPoolDataSource. That pool is fed
 * either by a DriverAdapterCPDS around a plain java.sql.Driver or by a ConnectionPoolDataSource
 * rebuilt from its JNDI Reference, and Hosts are kept in the module's hosts table keyed by host
 * id. On the first action that needs them, initialize probes driver quirks such as identifier
 * quote, catalog separator, schema, catalog and conversion support from DatabaseMetaData, then
 * lets a stored jdbc_drivers row override them. The SQL-building helpers read those shared fields
 * when they append table targets, search criteria, sort order and quoted values to a StringBuffer.
 */
package com.welrero.jdbc;

import com.welrero.lassopro.IntValue;
import com.welrero.lassopro.LassoCall;
import com.welrero.lassopro.LassoDSModule;
import com.welrero.lassopro.LassoValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.SharedPoolDataSource;

/**
 * The constructor registers each instance in the static datasources table under moduleName, and
 * registerLassoModule hands that name to the native side. The instance fields below are shared by
 * every Host of the module, so settings probed once apply to all hosts using this driver.
 */
final class JDBCDataSource extends LassoDSModule {
	/** version string **/
	private final static String version = "JDBC Connector for Lasso Professional 9, v4 (8/1/2008)";
	/**
	 * Platform line separator that puts each entry of the multi-line debug messages on its own
	 * line.
	 */
	private static String EOL = System.getProperty("line.separator");

	/* Additional Error Codes */
	private static final int ERR_READ_PROPS = -10950;
	/**
	 * DS_FUNC starts from this status and returns it for any action code without a case, including
	 * 11.
	 */
	private static final int ERR_BAD_COMMAND = -10948;
	private static final int ERR_BAD_URL = -10949;
	/**
	 * DS_FUNC returns this when no pooled connection can be obtained for an action above 1; doInit
	 * returns it if initialization did not complete.
	 */
	private static final int ERR_BAD_CONN = -609;
	private static final int ERR_NOT_FOUND = -1728;
	/**
	 * Returned when a required SQL string is null or empty, or when addTarget cannot build a table
	 * target for doInfo.
	 */
	private static final int ERR_BAD_PARAM = -9956;
	private static final int ERR_DELETE = -9957;
	private static final int ERR_UPDATE = -9958;
	private static final int ERR_ADD = -9959;
	/**
	 * Also the fallback status for an SQLException whose vendor error code is 0, and getSchema's
	 * internal marker for a missing name.
	 */
	private static final int ERR_OTHER = -3000; // other error
	/* end error codes */

	/* Pool setup profile attribute names */
	public static final String POOL_MAX_ACTIVE = "max-active";
	public static final String POOL_MAX_IDLE = "max-idle";
	/**
	 * Read by setPoolAttributes; when it is absent but other properties are present, the wait
	 * defaults to 10000 ms, the same default getPoolProperties advertises.
	 */
	public static final String POOL_MAX_WAIT = "max-wait-time";
	public static final String POOL_SWEEP_PERIOD = "sweep-run-time";
	/**
	 * The validation query text goes to the pool as is; getPoolProperties suggests SELECT 1 AS
	 * COL, the same statement doTickle runs.
	 */
	public static final String TEST_VALIDATE_QUERY = "test-query";
	public static final String TEST_WHILE_IDLE = "test-while-idle";
	public static final String TEST_ON_RETURN = "test-on-return";
	public static final String TEST_ON_BORROW = "test-on-borrow";
	public static final String POOL_MAX_TIME = "max-pool-time";
	public static final String LOGIN_MAX_WAIT = "login-timeout";

	private static final String[] ENV_NAME_KEYS = {"serverName", "portNumber", "user", "password", "databaseName"};
	private static final String[] PROPERTY_INFO_KEYS = {"name", "value", "required", "description", "choices"};
	/**
	 * Indexed by the action code DS_FUNC receives, so the order must match the switch cases. Index
	 * 11 is a placeholder with no case, and codes from 15 up are logged by number instead.
	 */
	private static final String[] DEBUG_ACTION_NAMES = {"ACTION_INIT", "ACTION_TERM", "ACTION_EXISTS", "ACTION_DB_NAMES", "ACTION_TABLE_NAMES", "ACTION_SEARCH", "ACTION_ADD", "ACTION_UPDATE", "ACTION_DELETE", "ACTION_INFO", "ACTION_SQL", "[ACTION_RANDOM]", "ACTION_SCHEMA_NAMES", "ACTION_CLOSE", "ACTION_TICKLE"};

	/* Query for stored driver settings; the quoted driver name is appended */
	private final static String QRY_SELECT_INFO = "SELECT ifnull(catalogs_supported, 'NULL'), ifnull(schemas_supported, 'NULL'), ifnull(quote_identifier, 'NULL'), ifnull(quote_escape, 'NULL'), ifnull(catalog_separator, 'NULL'), ifnull(statement_terminator, 'NULL'), ifnull(typeconvert_supported, 'NULL') FROM jdbc_drivers WHERE driver_name = ";

	/**
	 *---------------------------------------------------------------------------
	 * Stores existing datasource objects
	 *---------------------------------------------------------------------------
	 **/
	private static Hashtable datasources = new Hashtable();  // internal list of initialized datasources

	/**
	 * Keys are String.valueOf(host id) and values are Host objects; getPooledConnection adds and
	 * replaces entries, and closeAll closes every one.
	 */
	private Hashtable hosts = new Hashtable(); // internal list of known hosts for this datasource

	/**
	 * Written into jdbc_drivers by addNewDriverInfo and shown by toString.
	 */
	private String fileName = null; //driver file name
	/**
	 * Elements are DriverClassInfo; the first one decides moduleName, and formatDriverClasses
	 * lists them all.
	 */
	private Vector friends = null;	//Vector containing list of similar drivers
	/**
	 * Key in the static datasources table and the name passed to registerJDBCModule; the
	 * constructor sets it from a package name.
	 */
	private String moduleName = "unknown";    // data source name
	/**
	 * Host instantiates this class for pool-capable types, passes its name to DriverAdapterCPDS,
	 * and initialize uses that name to look up the stored jdbc_drivers row.
	 */
	private Class source = null;	//driver class
	/**
	 * Compared against DriverClassInfo constants to choose how Host builds its pool and how
	 * formatAcceptsURL checks URLs.
	 */
	private int type = 0;	//driver type
	private Hashtable defaults = null;


	/**
	 * Set by initialize. Every action that reads driver settings calls initialize first while this
	 * is false, so the probe runs on the first such action even without an ACTION_INIT.
	 */
	private boolean _Inited = false;
	/**
	 * Opening quote that addTarget, addReturnFields and the key searches put before names; an
	 * empty value means names go out unquoted.
	 */
	private String _QuoteCharacter = "";	//identifier delimiter (default to {none})
	private boolean _SupportsSchemas = false;	//does the driver report schema support?
	private boolean _SupportsCatalogs = false;	//as opposed to Schemas
	private boolean _SupportsConvert = true;	//implicit type conversion supported
	/**
	 * initialize fills this with the first schema named dbo, public or the connected user;
	 * addTarget, getSchema and doTableNames use it when the call supplies no schema.
	 */
	private String _SchemaName = "";	//default schema name (if supported)
	private String _CatalogSeparator = ".";	//Catalog/table/column separator (default "." )
	/**
	 * Appended after the query doInfo builds; only the stored jdbc_drivers row sets it.
	 */
	private String _StatementTerminator = "";	//statement terminator token
	/**
	 * Read by escapeValue; with the default single quote, each ' inside a value is doubled.
	 */
	private String _EscapeCharacter = "'";//escape character for strings
	/**
	 * Closing identifier quote placed after names; initialize copies _QuoteCharacter into it after
	 * the metadata probe.
	 */
	private String _RQ = _QuoteCharacter;
	private Timer timer;

	/**
	 * The constructor overwrites this from JDBCLoader.isDebugging(); it gates the extra stack
	 * traces and detailed logs.
	 */
	private boolean _debugging = true; //write debug messages?
	private boolean _useXConn = false;
	private long ticks;
	/**
	 * Created only for driver-type modules; formatAcceptsURL, formatDriverInfo and
	 * addNewDriverInfo read it.
	 */
	private Driver driver = null;
	private boolean isNew = false;

	/**
	 *---------------------------------------------------------------------------
	 * Native method used to register this module with Lasso
	 *---------------------------------------------------------------------------
	 **/
	private native void registerJDBCModule(String name, String name2, int type);


	/**
	 *
	 * Quick utility method to determine if a Class implements ConnectionPoolDataSource
	 **/
	static boolean isCPDS(Class cls) {
		// Referenceable comes first because Host builds pool sources from their JNDI Reference.
		// Classes implementing ConnectionPoolDataSource pass at once; other DataSource or
		// XADataSource classes pass only if Class.getMethod finds both public getPooledConnection
		// signatures. getMethod throws NoSuchMethodException rather than returning null, so a
		// missing method ends in the stack trace and false.
		if (!Referenceable.class.isAssignableFrom(cls)) {
			System.out.println("Class is not Referenceable");
			return false;
		} else if (ConnectionPoolDataSource.class.isAssignableFrom(cls)) {
			return true;
		} else if (!(DataSource.class.isAssignableFrom(cls) ||
				XADataSource.class.isAssignableFrom(cls))) {
			System.out.println("Class is not DataSource nor XADataSource");
			return false;
		}
		/** check for both 'getPooledConnection' methods **/
		try {
			Method mpc1 = cls.getMethod("getPooledConnection", (Class[]) null);
			Method mpc2 = cls.getMethod("getPooledConnection", new Class[]{String.class, String.class});
			System.out.println("GetPooledConnection: " + mpc1 + "/" + mpc2);
			if ((mpc1 != null) && (mpc2 != null)) {
				return true;
			}
		} catch (NoSuchMethodException nsme) {
			nsme.printStackTrace();
		}
		return false;
	} // end isCPDS(Class cls)

	/**
	 * Presents a DataSource that offers public getPooledConnection methods
	 * as a ConnectionPoolDataSource.
	 *
	 **/
	class DataSourceAdapter implements ConnectionPoolDataSource, Referenceable {
		/**
		 * Wrapped object; every ConnectionPoolDataSource call not handled by reflection is
		 * forwarded to it.
		 */
		private DataSource _ds;
		/**
		 * The constructor resolves these once, so each getPooledConnection call only needs
		 * Method.invoke.
		 */
		private Method mGetPooledConnection;
		private Method mGetPooledConnectionNoArgs;

		/**
		 * Requires getReference and both getPooledConnection overloads on the runtime class. The
		 * lookups run in order, so a missing getReference leaves the other two null; any gap ends
		 * in InstantiationException.
		 */
		public DataSourceAdapter(DataSource obj) throws InstantiationException {
			_ds = obj;
			if (obj == null) {
				throw new InstantiationException("DataSource is null");
			}
			Method mGetReference = null;
			try {
				mGetReference = obj.getClass().getMethod("getReference", (Class[]) null);
				mGetPooledConnectionNoArgs = obj.getClass().getMethod("getPooledConnection", (Class[]) null);
				mGetPooledConnection = obj.getClass().getMethod("getPooledConnection", new Class[]{String.class, String.class});
			} catch (NoSuchMethodException nsme) {
			}
			if ((mGetPooledConnectionNoArgs == null) || (mGetPooledConnection == null) ||
					(mGetReference == null)) {
				throw new InstantiationException("Basic DataSources not supported");
			} else {
				// A cleared method sends the matching getPooledConnection call straight to the
				// DataSource getConnection fallback.
				if (!(Modifier.isPublic(mGetPooledConnection.getModifiers()))) {
					mGetPooledConnection = null;
				}
				if (!(Modifier.isPublic(mGetPooledConnectionNoArgs.getModifiers()))) {
					mGetPooledConnectionNoArgs = null;
				}
			}
		}//DataSourceAdapter constructor

		/**
		 * These accessors forward to the wrapped DataSource, so login timeout and log writer
		 * settings act on it directly.
		 */
		@Override
		public int getLoginTimeout() throws SQLException {
			return _ds.getLoginTimeout();
		}

		@Override
		public PrintWriter getLogWriter() throws SQLException {
			return _ds.getLogWriter();
		}

		@Override
		public PooledConnection getPooledConnection() throws SQLException {
			// Invokes the wrapped object's own getPooledConnection. An SQLException thrown inside
			// it is unwrapped from InvocationTargetException and rethrown unchanged; access errors
			// and other causes fall through to getConnection.
			if (mGetPooledConnectionNoArgs != null) {
				try {
					return (PooledConnection) mGetPooledConnectionNoArgs.invoke(_ds, (Object[]) null);
				} // end try
				catch (IllegalAccessException iae) {
				} catch (InvocationTargetException ite) {
					Throwable tt = ite.getCause();
					if (tt == null) {
						tt = ite.getTargetException();
					}
					if ((tt != null) && (tt instanceof SQLException)) {
						throw (SQLException) tt;
					}
				}
			} // end if
			// The fallback cast succeeds only when the returned Connection object also implements
			// PooledConnection; otherwise it throws ClassCastException.
			return (PooledConnection) _ds.getConnection();
		}//end getPooledConnection

		@Override
		public PooledConnection getPooledConnection(String user, String pw) throws SQLException {
			// Same flow as the no-argument version, with user and password passed to the wrapped
			// method or to getConnection(user, pw).
			if (mGetPooledConnection != null) {
				try {
					return (PooledConnection) mGetPooledConnection.invoke(_ds, new Object[]{user, pw});
				} // end try
				catch (IllegalAccessException iae) {
				} catch (InvocationTargetException ite) {
					Throwable tt = ite.getCause();
					if (tt == null) {
						tt = ite.getTargetException();
					}
					if ((tt != null) && (tt instanceof SQLException)) {
						throw (SQLException) tt;
					}
				}
			} // end if
			return (PooledConnection) _ds.getConnection(user, pw);
		}//end getPooledConnection

		@Override
		public void setLoginTimeout(int i) throws SQLException {
			_ds.setLoginTimeout(i);
		}

		@Override
		public void setLogWriter(PrintWriter pw) throws SQLException {
			_ds.setLogWriter(pw);
		}

		@Override
		public Reference getReference() throws NamingException {
			return ((Referenceable) _ds).getReference();
		}

		@Override
		public Logger getParentLogger() {
			return null;
		}

	}//end private inner class DataSourceAdapter


	/**
	 * Builds a description of a Reference: class name, factory class location and name, address
	 * count, then every RefAddr as type=content. Any exception while reading is printed, and the
	 * text built so far is returned.
	 */
	private static String dump(Reference ref) {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("ClassName: ").append(ref.getClassName());
			sb.append("\nFactoryClassLocation: ").append(ref.getFactoryClassLocation());
			sb.append("\nFactoryClassName: ").append(ref.getFactoryClassName());
			sb.append("\nSize: ").append(ref.size());
			Enumeration en = ref.getAll();
			while (en.hasMoreElements()) {
				RefAddr ra = (RefAddr) en.nextElement();
				sb.append("RefAddr: ").append(ra.getType()).append('=').append(ra.getContent());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Produces the log form of a Reference, one tab-indented line per RefAddr; Host uses it when
	 * the factory or NamingManager returns no object.
	 */
	private static String debug(Reference ref) {
		StringBuffer sb = new StringBuffer("" + ref + ": ");
		Enumeration en = ref.getAll();
		while (en.hasMoreElements()) {
			RefAddr ra = (RefAddr) en.nextElement();
			// A null entry is printed as such instead of failing on getType.
			if (ra == null) {
				sb.append(EOL).append("\tRef.El: null");
			} else if ("password".equalsIgnoreCase(ra.getType())) {
				// never write the password itself to the log
				sb.append(EOL).append("\tRef.El: ").append(ra.getType()).append("=****");
			} else {
				sb.append(EOL).append("\tRef.El: ").append(ra.getType()).append('=').append(((ra.getContent() == null) ? "null" : ra.getContent()));
			}
		}
		return sb.toString();
	}//end debug(Reference) method


	/**
	 *
	 * Inner class to hold data host variables.
	 *
	 **/
	class Host {
		/**
		 * Also the suffix of the JNDI name jdbc/<id> that the constructor binds and close unbinds.
		 */
		private int id;	//host ID (key in hosts hashtable)
		/**
		 * getPooledConnection compares this, ignoring case, to reuse a Host for the same server
		 * across host ids.
		 */
		private String url;	//host url or serverName
		private String name;
		/**
		 * User and password are compared with each call's host info; any change makes
		 * getPooledConnection close this Host and build a new one.
		 */
		private String user;	//username
		private String password;	//password
		/**
		 * setPoolAttributes sets this only when the parsed property set is non-empty; otherwise it
		 * stays null.
		 */
		private Properties properties;	//host properties
		/**
		 * Source the shared pool draws physical connections from: a DriverAdapterCPDS for
		 * driver-type modules, otherwise the object produced from the Reference.
		 */
		private ConnectionPoolDataSource cpds = null;
		/**
		 * Pool that getConnection borrows from and close shuts down.
		 */
		private SharedPoolDataSource ds = null;

		/**
		 * serverName's name holds the connection string or server[:port], and its data holds
		 * URL-encoded extra properties; userInfo carries user name and password. Any exception
		 * thrown here reaches getPooledConnection, which logs it and returns null.
		 */
		public Host(int id, LassoValue serverName, LassoValue userInfo) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NamingException {

			Reference ref = null;
			String tmps = serverName.name();
			// A blank server name is rejected before any driver class is touched.
			if ((tmps == null) || (tmps.trim().length() == 0)) {
				throw new InstantiationException("Could not create new instance of " + source.getName() + " class: missing connection string or serverName property.");
			}
			this.url = tmps;
			this.id = id;
			this.user = userInfo.name();
			this.password = userInfo.data();
			Properties props = parsePropsURL(null, serverName.data());


			// Driver-type modules need no Reference: DriverAdapterCPDS is given the driver class
			// name and the full server name as the JDBC URL.
			if (type == DriverClassInfo.TYPE_DRIVER) { // plain java.sql.Driver
				_log("JDBC properties: " + ((props.size() == 0) ? "<n/a>" : (EOL + props.toString())));
				cpds = new DriverAdapterCPDS();
				((DriverAdapterCPDS) cpds).setDriver(source.getName());
				((DriverAdapterCPDS) cpds).setUrl(serverName.name());
			} else {
				ObjectFactory factory = null;
				ConnectionPoolDataSource instance;
				if (type == DriverClassInfo.TYPE_DATASOURCE) { // basic DataSource
					instance = new DataSourceAdapter((DataSource) source.newInstance());
				} else {
					instance = (ConnectionPoolDataSource) source.newInstance();
					_log("New driver instance: " + instance);
				}
				// The Reference comes from a fresh instance; its RefAddrs are edited below and
				// then turned back into a configured object.
				ref = ((Referenceable) instance).getReference();
				String factoryName = ref.getFactoryClassName();
				if (factoryName != null) {
					_log("Loading ObjectFactory class: " + factoryName);
					Class factoryClass = null;
					try {
						// Two particular factory names are swapped for other factory classes
						// before loading. The second swap also rebuilds the Reference, replacing
						// the class name's .base. package segment with .slbase. and copying every
						// address in order.
						if (moduleName.equals("com.openbase.jdbc") && factoryName.equals("com.openbase.jdbc")) {
							factoryName = "com.openbase.jdbc.ObObjectFactory";
						}
						if (factoryName.equals("com.ddtek.jdbcx.base.BaseDataSourceFactory")) {
							factoryName = "com.ddtek.jdbcx.slbase.BaseDataSourceFactory";
							Reference ref2 = new Reference(ref.getClassName().replaceAll("\\.base\\.", ".slbase."), factoryName, ref.getFactoryClassLocation());
							int i, l = ref.size();
							for (i = 0; i < l; i++) {
								ref2.add(ref.get(i));
							}
							ref = ref2;
						}
						// If the factory class cannot be loaded, the error is only logged and
						// factory stays null, so NamingManager.getObjectInstance is used below.
						factoryClass = Class.forName(factoryName);
					} catch (ClassNotFoundException cnfe) {
						_log("Could not load ObjectFactory class: " + cnfe.getMessage());
						if (_debugging) {
							cnfe.printStackTrace();
						}
					}
					if (factoryClass != null) {
						// newInstance needs a public no-argument constructor, and the cast
						// requires the class to implement ObjectFactory.
						factory = (ObjectFactory) factoryClass.newInstance();
						_log("Found ObjectFactory: " + factoryName);
					}
				}
				// url is "server[:port]"
				int i = url.indexOf(':');
				// Example: url "host1:1521" gives servername "host1" and port "1521", stored under
				// both portNumber and port; "host1" alone adds no port entries.
				String port = (i > -1) ? url.substring(i + 1) : null;
				String servername = (i > -1) ? url.substring(0, i) : url;
				addRefAddr(ref, new StringRefAddr("serverName", servername));
				if (port != null) {
					addRefAddr(ref, new StringRefAddr("portNumber", port));
					addRefAddr(ref, new StringRefAddr("port", port));
				}
				// An empty user or password adds no address and leaves any value already in the
				// Reference.
				if (user != null && user.length() > 0) {
					//check for userName prop
					addRefAddr(ref, new StringRefAddr((ref.get("userName") != null) ? "userName" : "user", user));
				}
				if (password != null && password.length() > 0) {
					addRefAddr(ref, new StringRefAddr("password", password));
				}
				// databaseName comes from the parsed URL-encoded properties, not from the server
				// string.
				String addr = props.getProperty("databaseName");
				if (addr != null && addr.length() > 0) {
					addRefAddr(ref, new StringRefAddr("databaseName", addr));
				}
				// Every other non-empty property is copied as a string address. The skipped keys
				// were handled above; pool keys such as max-active are not in the skip list, so
				// they also become addresses.
				for (Map.Entry<Object, Object> p : props.entrySet()) {
					String prop = (String) p.getKey();
					if (prop == null || p.getValue().equals("") ||
							prop.equalsIgnoreCase("port") ||
							prop.equalsIgnoreCase("portNumber") ||
							prop.equalsIgnoreCase("password") ||
							prop.equalsIgnoreCase("userName") ||
							prop.equalsIgnoreCase("user") ||
							prop.equalsIgnoreCase("serverName") ||
							prop.equalsIgnoreCase("databaseName")) {
						continue;
					}
					addRefAddr(ref, new StringRefAddr(prop, (String) p.getValue()));
				}
				_log("Properties: " + props);
				debug(ref);
				try {
					Object nmo = null;
					if (factory != null) {
						// The parsed properties serve as the environment table for the factory or
						// for NamingManager.
						nmo = factory.getObjectInstance(ref, null, null, props);
					} else {
						nmo = NamingManager.getObjectInstance(ref, null, null, props);
					}
					if (nmo == null && _debugging) {
						StringBuffer sb = new StringBuffer("Error instantiating DataSource using arguments: ");
						sb.append(debug(ref));
						_log(sb.toString());
					}
					// A result that is not a ConnectionPoolDataSource throws ClassCastException
					// here; the catch below treats that like any other failure and leaves cpds
					// null.
					cpds = (ConnectionPoolDataSource) nmo;
				} catch (Throwable t2) {
					Throwable nmet = t2;
					_log("Exception in NamingManager.getObjectInstance:");
					// A NamingException wraps the driver's own failure as its root cause, so that
					// cause is printed.
					if (nmet != null && nmet instanceof NamingException) {
						nmet = ((NamingException) nmet).getRootCause();
					}
					nmet.printStackTrace();
				}//end 'catch NamingManager errors'
				// Every failure above ends here as InstantiationException.
				if (cpds == null) {
					throw new InstantiationException("Could not create new instance of " + source.getName() + " class.");
				}
			}
			// SharedPoolDataSource keeps one pool for all user and password pairs drawn from cpds;
			// the profile's pool settings are applied right after.
			ds = new SharedPoolDataSource();
			ds.setConnectionPoolDataSource(cpds);
			//set Commons Pool attributes using configuration profile attributes
			setPoolAttributes(props);
			//bind this host into the global JNDI context
			Context path = JDBCLoader.getContext();
			_log("Binding to " + path);
			// rebind replaces any earlier object under the same name, so a rebuilt Host for an id
			// takes over the binding.
			JDBCLoader.getContext().rebind("jdbc/" + id, this);
			_log("Host initialization complete.");
		}//end Host constructor

		/**
		 * Adds RefAddr to ref if no same-type RefAddr exists, otherwise replaces
		 * the existing one in place
		 **/

		void addRefAddr(Reference ref, RefAddr a) {
			// Replaces by type, so values from the call override what the driver put in the
			// Reference while address order is kept. Example: with [serverName=a, port=1], adding
			// serverName=b gives [serverName=b, port=1], while user=u is appended at the end.
			// Matching is case-sensitive and stops at the first hit.
			if (a == null || a.getType() == null) {
				return;
			}
			int i, res = -1;
			RefAddr el = null;
			for (i = 0; i < ref.size(); i++) {
				el = ref.get(i);
				if (el == null || el.getType() == null) {
					continue;
				}
				if (el.getType().equals(a.getType())) {
					res = i;
					break;
				}
			}// end for (i)
			if (res != -1) {
				ref.remove(res);
				ref.add(res, a);
			} else {
				ref.add(a);
			}
		}//end addRefAddr(Reference, RefAddr) method

		/**
		 * Retrieves connection object from Connection Pool.
		 * @param String userName userName
		 * @param String passWord passWord
		 * @return java.sql.Connection connection handle
		 **/

		Connection getConnection(String userName, String pwd) throws SQLException {
			// Borrows from the shared pool under these credentials; callers must close the
			// Connection to return it to the pool.
			return ds.getConnection(userName, pwd);
		}

		/**
		 * Retrieves connection object from Connection Pool.
		 * @param LassoCall call Lasso context
		 * @return java.sql.Connection connection handle
		 **/

		Connection getConnection(LassoCall call) throws SQLException {
			// Reads the host and credentials from the call. A non-zero status or a blank host name
			// yields null instead of an exception; otherwise the second value's name and data
			// serve as user and password.
			LassoValue info1 = new LassoValue();
			LassoValue info2 = new LassoValue();
			int hostStatus = call.getDataHost(info1, info2);
			if (!(hostStatus == 0) || ((info1.name() == null) || (info1.name().length() == 0))) {
				_log("Missing host info: " + ((info1.isEmpty()) ? "<null>" : info1.toString()) + ", " + ((info2.isEmpty()) ? "<null>" : info2.toString()));
				return null;
			}
			return getConnection(info2.name(), info2.data());
		}

		/**
		 * Unbinds jdbc/<id> before closing the pool; exceptions from either step are logged and
		 * swallowed, so callers carry on.
		 */
		void close() {
			try {
				JDBCLoader.getContext().unbind("jdbc/" + id);
				ds.close();
			} catch (Exception e) {
				_log("Exception in Host.close()");
				e.printStackTrace();
			}
		}

		/**
		 * Runs only with a non-empty property set; with none, the pool keeps its library defaults.
		 * Numeric values go through Integer.parseInt, so text such as "10s" throws
		 * NumberFormatException out of the Host constructor.
		 */
		void setPoolAttributes(Properties props) {
			boolean hasProps = ((props != null) && (props.size() > 0));
			_log("Setting pool properties" + (hasProps ? (": " + props) : "..."));
			if (!hasProps) {
				return;
			}
			String prop = props.getProperty(POOL_MAX_ACTIVE);
			if (prop != null) {
				ds.setMaxActive(Integer.parseInt(prop));
			}
			// The 10000 ms default applies only to this setting; the others are simply skipped
			// when absent.
			prop = props.getProperty(POOL_MAX_WAIT, "10000");
			if (prop != null) {
				ds.setMaxWait(Integer.parseInt(prop));
			}
			prop = props.getProperty(POOL_MAX_IDLE);
			if (prop != null) {
				ds.setMaxIdle(Integer.parseInt(prop));
			}
			prop = props.getProperty(TEST_VALIDATE_QUERY);
			if (prop != null) {
				ds.setValidationQuery(prop);
			}
			prop = props.getProperty(TEST_ON_BORROW);
			if (prop != null) {
				// new Boolean(String) is true only for a case-insensitive "true", so "yes" or "1"
				// leave the test off.
				ds.setTestOnBorrow(new Boolean(prop));
			}
			prop = props.getProperty(TEST_ON_RETURN);
			if (prop != null) {
				ds.setTestOnReturn(new Boolean(prop));
			}
			prop = props.getProperty(TEST_WHILE_IDLE);
			if (prop != null) {
				ds.setTestWhileIdle(new Boolean(prop));
			}
			this.properties = props;
		}

		Properties getProperties() {
			return properties;
		}

		String getURL() {
			return url;
		}

		int getID() {
			return id;
		}
	}// end inner class Host

	/**
	 *---------------------------------------------------------------------------
	 * Creates the datasource module for a driver class of the given type.
	 * Type 4 ("basic" DataSource) is rejected; for type 3 a Driver instance
	 * is created.
	 *---------------------------------------------------------------------------
	 **/
	public JDBCDataSource(Class driver, int type, String fileName, Vector friends) throws Exception {
		// Rejects the basic DataSource type before any state is set, so no datasources entry is
		// made for it. Only driver-type modules get a Driver instance, used for URL checks and
		// version reporting.
		if (type == DriverClassInfo.TYPE_DATASOURCE) {
			throw new IllegalArgumentException("\"Basic\" JDBC DataSources not supported.");
		}
		if (type == DriverClassInfo.TYPE_DRIVER) {
			this.driver = (Driver) driver.newInstance();
		}
		this.fileName = fileName;
		this.source = driver;
		this.moduleName = driver.getPackage().getName();
		this.friends = friends;
		this.type = type;
		// When related driver classes are listed, the first one's package becomes the module name,
		// so they all share one registration.
		if ((friends != null) && (friends.size() > 0))
		{
			DriverClassInfo dci = (DriverClassInfo) (friends.get(0));
			this.moduleName = (dci.getDriver().getPackage().getName());
		} else {
			this.moduleName = (driver.getPackage().getName());
		}
		_debugging = JDBCLoader.isDebugging();
		// Hashtable.put replaces any earlier module registered under the same name.
		datasources.put(this.moduleName, this);
	}//end JDBCDataSource constructor

	@Override
	public String toString() {
		return "JDBCDataSource['" + this.moduleName + "',id=" + this.type + ",file=" + this.fileName + ",class=" + source.getName() + "]";
	}

	/**
	 *---------------------------------------------------------------------------
	 * Registers this module's DS_FUNC callback with the Lasso engine.
	 *---------------------------------------------------------------------------
	 **/
	public void registerLassoModule() {
		// DS_FUNC is the name of the callback method in this class that receives each action.
		registerJDBCModule(this.moduleName, "DS_FUNC", 0);
	}

	/* callback function registered with Lasso  */

	int DS_FUNC(LassoCall call, int action, LassoValue params) {
		// Starting from ERR_BAD_COMMAND means an action that sets no other status reports it.
		int status = ERR_BAD_COMMAND;
		Connection jconn = null;
		long t0 = System.currentTimeMillis();
		String t = "> Executing ";
		// Action names come from the table when the code is within its length; other codes are
		// logged by number.
		if (action < DEBUG_ACTION_NAMES.length) {
			_log(t + DEBUG_ACTION_NAMES[action] + (params != null ? (" with params: " + params) : ":"));
		} else {
			_log(t + "action " + action + (params != null ? (" with params: " + params) : ":"));
		}
		try {
			// Actions 0 and 1 manage module state and take no connection here. Every higher code,
			// including 11 and 13, borrows a pooled connection first.
			if (action > 1) {
				jconn = getPooledConnection(call);
				if (jconn == null) {
					t = "JDBC Connector could not establish datasource connection";
					call.setResultMessage(t);
					_log(t);
					return ERR_BAD_CONN;
				}
			}
			switch (action) {
				case 0: // ACTION_INIT
					status = doInit(call);
					break;
				case 1: // ACTION_TERM
					status = doTerm(call);
					break;
				case 2: // ACTION_EXISTS
					// params.data() carries the action's name or SQL text.
					status = doExists(call, params.data(), jconn);
					break;
				case 3: // ACTION_DB_NAMES
					status = doDBNames(call, jconn);
					break;
				case 12: // ACTION_SCHEMA_NAMES
					status = doSchemaNames(call, jconn);
					break;
				case 4: // ACTION_TABLE_NAMES
					status = doTableNames(call, params.data(), jconn);
					break;
				case 5: // ACTION_SEARCH
					status = doSearch(call, params.data(), jconn);
					break;
				case 6: // ACTION_ADD
					status = doAdd(call, params.data(), jconn);
					break;
				case 7: // ACTION_UPDATE
					status = doUpdate(call, params.data(), jconn);
					break;
				case 8: // ACTION_DELETE
					status = doDelete(call, params.data(), jconn);
					break;
				case 9: // ACTION_INFO
					status = doInfo(call, params.data(), jconn);
					break;
				case 10: // ACTION_SQL
					status = doSQL(call, params.data(), jconn, true);
					break;
				case 13: // ACTION_CLOSE
					status = doClose(call);
					break;
				case 14: // ACTION_TICKLE
					status = doTickle(call, jconn);
					break;
				default:
					status = ERR_BAD_COMMAND;
					break;
			}//end switch(action)
		} catch (SQLException sqle) {
			_log(sqle.getMessage(), sqle);
			status = updateResultStatus(call, sqle);
		} finally {
			// Closing returns the borrowed connection to the Host's pool; a failure while closing
			// is ignored so it cannot replace the action's status.
			try {
				if (jconn != null) {
					jconn.close();
				}
			} catch (SQLException sqle) {
			}
		}
		_log("Action exec time: " + (System.currentTimeMillis() - t0) + " msec");
		return status;
	}

	/**
	 * Closes every Host's pool and JNDI binding; the Host objects stay in the table.
	 */
	void closeAll() {
		Enumeration hh = hosts.elements();
		while (hh.hasMoreElements()) {
			((Host) hh.nextElement()).close();
		}
	}

	private void configure(LassoCall call) {}


	/**
	 * Resolves the Host for this call in three steps: by host id, then by matching server name,
	 * then by building a new Host. Returns a borrowed Connection the caller must close, or null
	 * when host info is missing or Host creation fails.
	 */
	private Connection getPooledConnection(LassoCall call) throws SQLException {
		LassoValue info1 = new LassoValue();
		LassoValue info2 = new LassoValue();
		int s = call.getDataHost(info1, info2);
		// A blank or missing host name means no connection; DS_FUNC turns the null into
		// ERR_BAD_CONN and doInit into ERR_OTHER.
		if (!(s == 0) || (info1.name() == null) || (info1.name().trim().length() == 0)) {
			_log("Missing host info: " + info1 + ", auth: " + info2);
			return null;
		}
		Host h = null;
		IntValue id = new IntValue();
		call.getDataHostID(id);
		int hostID = id.intValue();
		// An id of 0 skips the lookup, but a Host may still be found by URL, or be created and
		// stored under key "0".
		if (hostID == 0) {
			_log("Invalid host id (0)");
		} else {
			h = (Host) (hosts.get(String.valueOf(hostID)));
		}
		if (h != null) {
			// Any change in server, user or password closes the cached Host and drops it, so a new
			// pool is built with the new settings; all three comparisons are exact.
			if (!(info1.name().equals(h.url) && info2.name().equals(h.user) && (info2.data().equals(h.password)))) {
				_log("Host settings have changed. Resetting host connections...");
				h.close();
				hosts.remove(String.valueOf(hostID));
				h = null;
			}//end if(h!=null)
		}
		if (h == null) {
			// Matching by URL lets several host ids with the same server share one pool; the Host
			// found stays stored under its original id.
			Enumeration hh = hosts.elements();
			while (hh.hasMoreElements()) {
				h = (Host) hh.nextElement();
				if ((h.getURL()).equalsIgnoreCase(info1.name())) {
					break;
				} else {
					h = null;
				}
			}
			if (h == null) {
				try {
					_log("Adding new host [id=" + hostID + ", server=" + info1.name() + ", user=" + info2.name() + ']');
					// Construction can fail anywhere from class loading to JNDI binding; every
					// Throwable is logged and reported as null.
					h = new Host(hostID, info1, info2);
				} catch (Throwable t) {
					_log("Could not create new Host: ", t);
					return null;
				}
				hosts.put(String.valueOf(hostID), h);
			}
		}
		// Credentials come from the call, so a shared pool can serve users other than the one the
		// Host was built with.
		Connection jconn = h.getConnection(info2.name(), info2.data());
		if (jconn == null) {
			_log("Host returned null connection.");
		}
		return jconn;
	}//end getPooledConnection

	/**
	 * getSchema returns either schema or host information
	 * @param LassoCall call
	 * @param boolean ignoreSchema ignore any schema disjoint from host info
	 * @return String value
	 **/
	private String getSchema(LassoCall call, boolean ignoreSchema) {
		// Returns the call's schema name unless ignoreSchema is set or the name is empty, then the
		// name part of getDataHost's second value, then _SchemaName. Example: with no schema on
		// the call and a host value named "sales", it returns "sales"; if both are empty, it
		// returns the schema initialize guessed.
		int s = 0;
		LassoValue schema = new LassoValue();
		if (!ignoreSchema) {
			s = call.getSchemaName(schema);
			if ((schema.data() == null) || (schema.data().length() == 0)) {
				// ERR_OTHER here only marks this step as failed so the host-info fallback runs.
				s = ERR_OTHER;
			}
		}
		if (ignoreSchema || (s != 0)) {
			s = call.getDataHost(null, schema, null);
			if ((schema.name() != null) && (schema.name().length() != 0)) {
				// The name is copied into data so the final return reads one field for both
				// sources.
				schema.setData(schema.name());
			} else {
				s = ERR_OTHER;
			}
		}
		return (s != 0) ? _SchemaName : schema.data();
	}

	/**
	 * Parses URL-style connection properties string into Properties object
	 * @param Properties props Properties object to set parsed values
	 * @param String s URL-encoded string of '&'-separated properties
	 * @return Properties object containing parsed values
	 **/
	private Properties parsePropsURL(Properties props, String s) {
		// A null or empty props gets a fresh object, so only a non-empty argument is updated in
		// place. Each '&' becomes a line break before URL decoding, and Properties.load then reads
		// one key=value pair per line. Example: "databaseName=sales&max-active=10" yields
		// databaseName=sales and max-active=10.
		if ((props == null) || (props.size() == 0)) {
			props = new Properties();
		}
		if ((s != null) && (s.length() != 0)) {
			_log("Parsing JDBC properties: " + s);
			// Splitting comes before decoding, so an ampersand inside a value survives when sent
			// as %26; '+' decodes to a space, and the one-argument URLDecoder.decode uses the
			// platform default encoding.
			String tmp = URLDecoder.decode(s.replace('&', '\n'));
			ByteArrayInputStream bais = new ByteArrayInputStream(tmp.getBytes());
			try {
				// When props already has entries, new values are parsed separately and merged with
				// putAll, so they override old values under the same keys.
				if (props.size() == 0) {
					props.load(bais);
				} else {
					Properties props2 = new Properties();
					props2.load(bais);
					if (props2.size() > 0) {
						props.putAll(props2);
					}
				}
			} catch (IOException ioe) {
			}
		}
		return props;
	}//end parsePropsURL method

	/**
	 * (private method) decodes '+' and %XX escapes of a URL-encoded string
	 *@param String s string to decode
	 *@return String decoded string
	 **/
	private static String decode(String s) {
		int i, j, u = s.length() - 1;
		StringBuffer output = new StringBuffer(u);
		for (i = 0; i <= u; i++) {
			char c1 = s.charAt(i);
			if (c1 == '+') {
				output.append(' ');
			} else if (c1 == '%' && i < u) {
				i++;
				c1 = s.charAt(i);
				// Each hex digit becomes its value: 'a'-'f' and 'A'-'F' give 10-15 and '0'-'9'
				// give 0-9. A non-hex first digit ends the loop, so nothing after it is appended.
				if (c1 >= 'a' && c1 <= 'f') {
					c1 = (char) (c1 - 'a' + 10);
				} else if (c1 >= 'A' && c1 <= 'F') {
					c1 = (char) (c1 - 'A' + 10);
				} else if (c1 >= '0' && c1 <= '9') {
					c1 = (char) (c1 - '0');
				} else {
					break;
				}
				if (i < u) {
					i++;
					// j keeps the high digit; for example "%4a" gives 4*16+10 = 74, the character
					// 'J'.
					j = c1;
					c1 = s.charAt(i);
					if (c1 >= 'a' && c1 <= 'f') {
						c1 = (char) (c1 - 'a' + 10);
					} else if (c1 >= 'A' && c1 <= 'F') {
						c1 = (char) (c1 - 'A' + 10);
					} else if (c1 >= '0' && c1 <= '9') {
						c1 = (char) (c1 - '0');
					} else {
						j = -1;
					}
					if (j != -1) {
						c1 = (char) (j * 16 + c1);
					} else {
						c1 = '\uffff';
					}
				}
				output.append(c1);
			}
		}
		return output.toString();
	}//end decode(String) method

	/**
	 * Records the driver class name, file name, version numbers, current time as SQL date-time
	 * text and the given flag as one INSERT run through JDBCLoader.StoreManExecute. Every value
	 * goes into a single-quoted literal as is; the version numbers come from the driver field,
	 * which only driver-type modules set.
	 */
	private void addNewDriverInfo(char verified) {
		StringBuffer dbq = new StringBuffer("INSERT INTO jdbc_drivers (driver_name,file_name,version_major,version_minor,last_updated,certified) " +
				"VALUES ('");
		dbq.append(driver.getClass().getName()).append("','");
		dbq.append(fileName).append("','");
		dbq.append(driver.getMajorVersion()).append("','");
		dbq.append(driver.getMinorVersion()).append("','");
		dbq.append(FormatAsSQLDate(new Date())).append("','");
		dbq.append(verified).append("')");
		JDBCLoader.StoreManExecute(dbq.toString());
	}


	/**
	 * Initializes internal variables for non-default driver settings
	 **/

	private void initialize(DatabaseMetaData dbmd) throws SQLException {
		// Probes the metadata in order: identifier quote, schema support and default schema,
		// catalog support and separator, then implicit conversion. It then lets a stored
		// jdbc_drivers row override each setting whose column is not the text NULL. Each probe
		// catches its own SQLException, so one unsupported call does not stop the rest.
		System.out.println("Connected to " + dbmd.getDatabaseProductName() + ", " + dbmd.getDatabaseProductVersion());
		try {
			_QuoteCharacter = dbmd.getIdentifierQuoteString();
		} catch (SQLException sqle) {
			_log("Quoted identifiers not supported");
		}
		try {
			// Schema support also needs a positive maximum schema name length; a driver reporting
			// less than 1 is treated as having none.
			_SupportsSchemas = dbmd.supportsSchemasInDataManipulation();
			if (dbmd.getMaxSchemaNameLength() < 1) {
				_SupportsSchemas = false;
			}
		} catch (SQLException sqle) {
			_SupportsSchemas = false;
			_log("Schemas not supported");
		}
		if (_SupportsSchemas) {
			try {
				ResultSet rs = null;
				String user = dbmd.getUserName();
				rs = dbmd.getSchemas();
				if (rs != null) {
					String schema;
					StringBuffer msg = new StringBuffer("Schemas: ");
					// The first schema named dbo, public or the connected user, compared ignoring
					// case, becomes the default; the loop stops there, so later names are not
					// logged.
					while (rs.next()) {
						schema = rs.getString(1);
						msg.append(EOL).append(schema);
						if (schema.equalsIgnoreCase("dbo") || schema.equalsIgnoreCase("public") || schema.equalsIgnoreCase(user)) {
							_SchemaName = schema;
							break;
						}
					}//end while rs
					_log(msg.toString());
					rs.close();
					rs = null;
				} else {
					_log("Error retrieving schemas");
				}
			} catch (SQLException sqle) {
				_log("Could not guess default schema");
			}
		}
		try {
			_SupportsCatalogs = dbmd.supportsCatalogsInDataManipulation();
		} catch (SQLException sqle) {
			_log("Catalog names not supported");
		}
		try {
			// A null or empty separator turns catalog support off, but a positive maximum catalog
			// name length below turns it back on.
			_CatalogSeparator = dbmd.getCatalogSeparator();
			if (_CatalogSeparator == null || _CatalogSeparator.length() < 1) {
				_SupportsCatalogs = false;
			}
		} catch (SQLException sqle) {
			_SupportsCatalogs = false;
			_log("Catalog separators not supported");
		}
		try {
			if (dbmd.getMaxCatalogNameLength() > 0) {
				_SupportsCatalogs = true;
			}
			// The result is discarded; a driver that throws here has catalog support turned off by
			// the catch.
			dbmd.isCatalogAtStart();
		} catch (SQLException sqle) {
			_SupportsCatalogs = false;
			_log("Max catalog name length not reported");
		}
		//define alternate catalog name for persistence
		if (!_SupportsCatalogs && (_CatalogSeparator == null || _CatalogSeparator.length() == 0)) {
			_CatalogSeparator = ".";
		}

		try {
			// Conversion support needs general support plus both directions between INTEGER and
			// VARCHAR and between DECIMAL and VARCHAR.
			if (!dbmd.supportsConvert() ||
					!dbmd.supportsConvert(java.sql.Types.INTEGER, java.sql.Types.VARCHAR) ||
					!dbmd.supportsConvert(java.sql.Types.VARCHAR, java.sql.Types.INTEGER) ||
					!dbmd.supportsConvert(java.sql.Types.DECIMAL, java.sql.Types.VARCHAR) ||
					!dbmd.supportsConvert(java.sql.Types.VARCHAR, java.sql.Types.DECIMAL)) {
				_SupportsConvert = false;
			}
		} catch (SQLException sqle) {
			_SupportsConvert = false;
			_log("Implicit type conversion not supported");
		}

		// JDBC returns a single space from getIdentifierQuoteString when identifier quoting is not
		// supported; that becomes no quote at all.
		if (_QuoteCharacter.equals(" ")) {
			_QuoteCharacter = "";
		}
		_RQ = _QuoteCharacter;
		_Inited = true;

		//now use stored jdbc_drivers values to override specific driver settings
		String data[][] = JDBCLoader.StoreManExecute(QRY_SELECT_INFO + "'" + source.getName() + "'");
		// Expects the first row to hold exactly the seven columns of QRY_SELECT_INFO in order;
		// anything else keeps the probed values. Because the query wraps null columns in ifnull,
		// the text NULL means keep the probed value, and flag columns become true only for Y.
		if ((data != null) && (data.length > 0) && (data[0].length == 7)) {
			String tmp;
			if (((tmp = data[0][0]) != null) && (!tmp.equalsIgnoreCase("NULL"))) {
				_SupportsCatalogs = tmp.equalsIgnoreCase("Y");
			}
			if (((tmp = data[0][1]) != null) && (!tmp.equalsIgnoreCase("NULL"))) {
				_SupportsSchemas = tmp.equalsIgnoreCase("Y");
			}
			if (((tmp = data[0][2]) != null) && (!tmp.equalsIgnoreCase("NULL"))) {
				_QuoteCharacter = tmp;
			}
			if (((tmp = data[0][3]) != null) && (!tmp.equalsIgnoreCase("NULL"))) {
				_EscapeCharacter = tmp;
			}
			if (((tmp = data[0][4]) != null) && (!tmp.equalsIgnoreCase("NULL"))) {
				_CatalogSeparator = tmp;
			}
			if (((tmp = data[0][5]) != null) && (!tmp.equalsIgnoreCase("NULL"))) {
				_StatementTerminator = tmp;
			}
			if (((tmp = data[0][6]) != null) && (!tmp.equalsIgnoreCase("NULL"))) {
				_SupportsConvert = tmp.equalsIgnoreCase("Y");
			}
		}
		if (_debugging) {
			StringBuffer sb = new StringBuffer(source.getName()).append(" properties:");
			sb.append("\tseparator=").append(_CatalogSeparator).append(EOL);
			sb.append("\tquote_char=").append(_QuoteCharacter).append(EOL);
			sb.append("\tterminator=").append(_StatementTerminator).append(EOL);
			sb.append("\tuse_schema=").append(_SupportsSchemas).append(EOL);
			sb.append("\tuse_catalogs=").append(_SupportsCatalogs).append(EOL);
			sb.append("\tcan_convert=").append(_SupportsConvert);
			_log(sb.toString());
		}
	}//end initialize method

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_INIT
	 * Connects once and reads the driver settings from the metadata
	 * Throws SQLException to propagate error back to LassoServer
	 *
	 *@param call Java representation of native LassoCall structure
	 *---------------------------------------------------------------------------
	 **/
	private int doInit(LassoCall call) throws SQLException {
		// An already initialized module returns 0 at once. DS_FUNC borrows nothing for action 0,
		// so this method borrows its own connection and closes it in finally even when initialize
		// throws.
		if (_Inited) {
			return 0;
		}
		if (_debugging) {
			System.out.println("Initializing datasource " + moduleName);
		}
		Connection jconn = getPooledConnection(call);
		if (jconn == null) {
			System.out.println("JDBC Connnector init failed: could not connect to datasource " + moduleName);
			return ERR_OTHER;
		}
		try {
			initialize(jconn.getMetaData());
		} finally {
			jconn.close();
		}
		if (!_Inited) {
			return ERR_BAD_CONN;
		}
		return 0;
	}//end doInit method

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_TERM
	 * Closes all host connection pools
	 * Throws SQLException to propagate error back to LassoServer
	 *---------------------------------------------------------------------------
	 **/
	private int doTerm(LassoCall lassoCall) throws SQLException {
		// Returns 0 whatever happens, since Host.close logs its own errors.
		closeAll();
		return 0;
	}

	/**
	 *@param call Java representation of native LassoCall structure
	 *---------------------------------------------------------------------------
	 **/
	private int doClose(LassoCall call) throws SQLException {
		// Closes the connection object the call holds, if any. The pooled connection DS_FUNC
		// borrowed for this action is separate and is closed by DS_FUNC's finally block.
		Object dsConn = call.getDSConnection();
		if (dsConn != null) {
			((Connection) dsConn).close();
		}
		return 0;
	}

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_TICKLE
	 * Issue 'do-nothing' SQL statement on the connection
	 * No exceptions are thrown by this method, so we catch them internally
	 *---------------------------------------------------------------------------
	 **/
	private int doTickle(LassoCall call, Connection jconn) throws SQLException {
		// Runs the same trivial query getPoolProperties suggests for validation. Failures are only
		// logged, so this action returns 0 in every case.
		try {
			Statement stmt = jconn.createStatement();
			stmt.execute("SELECT 1 AS COL");
			stmt.close();
		} catch (SQLException sqle) {
			_log("Exception in doTickle: ", sqle);
		}
		return 0;
	}

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_EXISTS
	 * Checks whether the named catalog (or schema) exists
	 *
	 *@param call Java representation of native LassoCall structure
	 *@param String name name to query
	 *---------------------------------------------------------------------------
	 **/
	private int doExists(LassoCall call, String name, Connection jconn) throws SQLException {
		// Looks the name up among catalogs when catalogs are supported, else among schemas, else
		// compares it with the connection's current catalog; matching ignores case. Returns 0 when
		// found and ERR_OTHER otherwise.
		if (!_Inited) {
			initialize(jconn.getMetaData());
		}
		int status = ERR_OTHER;
		ResultSet rs = null;
		if (_SupportsCatalogs) {
			rs = jconn.getMetaData().getCatalogs();
		} else if (_SupportsSchemas) {
			rs = jconn.getMetaData().getSchemas();
		} else {
			try {
				// getCatalog may throw on drivers without catalogs; that counts as not found.
				if (name.equalsIgnoreCase(jconn.getCatalog())) {
					status = 0;
				}
			} catch (SQLException ignored) {
			}
			return status;
		}
		while (rs.next()) {
			if (name.equalsIgnoreCase(rs.getString(1))) {
				status = 0;
				break;
			}
		}
		rs.close();
		return status;
	}//end doExists method

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_DB_NAMES
	 * Retrieves all Catalogs from database
	 *
	 *@param call Java representation of native LassoCall structure
	 *---------------------------------------------------------------------------
	 **/
	private int doDBNames(LassoCall call, Connection jconn) throws SQLException {
		// Reports database names in the form the driver supports: every catalog, else one schema
		// name from getSchema, else the current catalog or "(DEFAULT)". The catalog loop stops at
		// the first non-zero status from addDataSourceResult and returns it.
		int status = 0;
		if (!_Inited) {
			initialize(jconn.getMetaData());
		}
		if (_SupportsCatalogs) {
			ResultSet rs = jconn.getMetaData().getCatalogs();
			StringBuffer sb = new StringBuffer("Catalogs: ");
			while (rs.next() && status == 0) {
				status = call.addDataSourceResult(rs.getString(1));
				sb.append(EOL).append('\t').append(rs.getString(1));
			}
			_log(sb.toString());
			rs.close();
		} else if (_SupportsSchemas) {
			String catName = getSchema(call, false);
			status = call.addDataSourceResult(catName);
			_log("Catalog (not supported, using schema):  " + catName);
		} else {
			String catName = null;
			try {
				catName = jconn.getCatalog();
			} catch (SQLException e) {
			}
			status = call.addDataSourceResult((catName != null) ? catName : "(DEFAULT)");
			_log("Catalog:  " + jconn.getCatalog());
		}
		return status;
	}//end doDBNames method

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_SCHEMA_NAMES
	 * Retrieves all schemas from database
	 *
	 *---------------------------------------------------------------------------
	 **/
	private int doSchemaNames(LassoCall call, Connection jconn) throws SQLException {
		// Lists every schema the metadata reports. A non-zero status from the call stops the loop,
		// and an SQLException is logged and turned into -1 instead of propagating.
		int status = 0;
		DatabaseMetaData dbmd = jconn.getMetaData();
		if (!_Inited) {
			initialize(dbmd);
		}
		try {
			ResultSet rs = dbmd.getSchemas();
			_log("Schemas: ");
			while (rs.next() && status == 0) {
				System.out.print(".");
				_log('\t' + rs.getString(1));
				status = call.addDataSourceResult(rs.getString(1));
			}
			rs.close();
		} catch (SQLException sqle) {
			status = -1;
			_log(sqle.getMessage(), sqle);
		}
		return status;
	}//end doSchemaNames method

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_TABLE_NAMES
	 * Retrieves all tables from a datasource (catalog) by using catalog and
	 * schema names where supported.
	 *
	 *@param call Java representation of native LassoCall structure
	 *@param catName name of the datasource
	 *---------------------------------------------------------------------------
	 **/

	private int doTableNames(LassoCall call, String catName, Connection jconn) throws SQLException {
		DatabaseMetaData dbmd = jconn.getMetaData();
		if (!_Inited) {
			initialize(dbmd);
		}
		int status = 0;
		String schema = null;
		// Without catalog support the name cannot be a catalog, so it is cleared. When schemas are
		// supported, the block below then replaces the schema with the host info name or the
		// default schema.
		if (!_SupportsCatalogs) {
			if (_SupportsSchemas) {
				schema = catName;
			}
			catName = null;
		}
		if (_SupportsSchemas) {
			LassoValue info = new LassoValue();
			// A failed host lookup is not an error: status is reset to 0 and the default schema is
			// used.
			status = call.getDataHost(new LassoValue(), info, new LassoValue());
			if ((status == 0) && (info.name() != null) && (info.name().length() > 0)) {
				schema = info.name();
			} else {
				schema = _SchemaName;
				status = 0;
			}
		}
		// Pattern "%" with a null type list asks for tables of every type; column 3 of the JDBC
		// getTables result is TABLE_NAME.
		ResultSet rs = dbmd.getTables(catName, schema, "%", null);
		_log("Tables for ds " + catName + " schema " + schema);
		while (rs.next() && status == 0) {
			System.out.print(".");
			_log('\t' + rs.getString(3));
			status = call.addDataSourceResult(rs.getString(3));
		}
		rs.close();
		return status;
	}//end doTableNames method

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_INFO
	 * Retrieves column information:
	 * create a result set with 0 records, and get its metadata
	 *
	 *@param call Java representation of native LassoCall structure
	 *@param sql statement to execute
	 *@param jconn Connection object
	 *---------------------------------------------------------------------------
	 **/
	private int doInfo(LassoCall call, String sql, Connection jconn) throws SQLException {
		// Gets column descriptions by running a query that returns no rows and reading its result
		// metadata.
		if (!_Inited) {
			initialize(jconn.getMetaData());
		}
		// Without SQL from Lasso, builds SELECT * FROM <target> WHERE 0=1. Example with quote ",
		// separator ".", catalog sales, schema dbo and table orders: SELECT * FROM
		// "sales".dbo."orders" WHERE 0=1, followed by any statement terminator.
		if ((sql == null) || (sql.length() == 0)) {
			StringBuffer buf = new StringBuffer("SELECT * FROM ");
			if (!addTarget(call, buf)) {
				return ERR_BAD_PARAM;
			}
			buf.append("WHERE 0=1").append(_StatementTerminator);
			sql = buf.toString();
		}
		// Drivers in the package checked here get the query cut just before WHERE, so no filter is
		// sent to them.
		if (source.getName().startsWith("com.fourd.")) {
			sql = sql.substring(0, sql.indexOf("WHERE"));
		}
		Statement stmt = jconn.createStatement();
		try {
			// A fetch size of 1 is only a hint; a driver that rejects it is ignored.
			stmt.setFetchSize(1);
		} catch (java.sql.SQLException sqle2) {
		}
		try {
			ResultSet rs = stmt.executeQuery(sql);
			addColumnInfo(call, rs.getMetaData());
			rs.close();
		} finally {
			stmt.close();
		}
		return 0;
	}//end doInfo method


	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_SQL
	 * Executes sql statement and returns a Lasso error status; rows are
	 * added to the call. Retries once on SQLSTATE 08S01 or S0002.
	 *
	 *@param call Java representation of native LassoCall structure
	 *@param sql statement to execute
	 *@param jconn Connection object
	 *@param useExecute use execute() (true) or executeUpdate() (false)
	 *---------------------------------------------------------------------------
	 **/

	private int doSQL(LassoCall call, String sql, Connection jconn, boolean useExecute) throws SQLException {
		// Empty SQL returns ERR_BAD_PARAM before anything is recorded on the call.
		if ((sql == null) || (sql.length() == 0)) {
			_log("Error executing SQL: empty statement");
			return ERR_BAD_PARAM;
		}
		IntValue refFetch = new IntValue();
		// For drivers in the package checked here, a trailing WHERE 0=1 is removed: "SELECT * FROM
		// t WHERE 0=1" (25 characters) loses 9 and becomes "SELECT * FROM t ".
		if (source.getName().startsWith("com.fourd.") && sql.endsWith("0=1")) {
			sql = sql.substring(0, sql.length() - ("0=1".length() + 6));
		}
		// The statement is recorded on the call first; when getIsStatementOnly reports 0, nothing
		// runs and 0 is returned.
		call.setActionStatement(sql);
		if (call.getIsStatementOnly() == 0) {
			return 0;
		}
		int status = 0, rowCount = 0;
		// By default no rows are skipped and at most 50 are returned; the call's skip and max
		// values replace these when reported with status 0.
		int skip = 0, take = 50;
		String row[] = null;
		Statement stmt = null;

		int s = call.getSkipRows(refFetch);
		if (s == 0) {
			skip = refFetch.intValue();
		}
		s = call.getMaxRows(refFetch);
		if (s == 0) {
			take = refFetch.intValue();
		}
		if (!_Inited) {
			initialize(jconn.getMetaData());
		}
		_log("SQL: " + sql);
		// Only a connection taken during the retry is closed in finally; the one passed in belongs
		// to DS_FUNC.
		Connection given = jconn; // the caller closes this one
		try {
			ResultSet rs = null;
			boolean hasResults = true;
			// Trace: the first pass runs with tries at 1, and success sets it to 0 and leaves the
			// loop. A retryable failure closes the statement and connection, gets a new pooled
			// connection and loops; a second failure finds tries at 0 and rethrows, so there is at
			// most one retry.
			for (int tries = 2; tries-- > 0;) {
				try {
					stmt = jconn.createStatement();
					if (!useExecute) {
						// The update path returns at once with the status of setNumRowsFound for
						// the affected row count.
						status = call.setNumRowsFound(stmt.executeUpdate(sql));
						stmt.close();
						stmt = null;
						return status;
					}
					hasResults = stmt.execute(sql);
					//success
					tries = 0;
				} catch (SQLException sqle) {
					// Only these two SQLSTATE values are retried; any other SQLException is
					// rethrown at once and handled by the outer catch.
					if (sqle.getSQLState() != null && (sqle.getSQLState().equalsIgnoreCase("08S01") ||
							sqle.getSQLState().equalsIgnoreCase("S0002"))) {
						_log("[JDBC] SQLException SQLSTATE=" + sqle.getSQLState() + ". Retrying...");
					} else {
						throw sqle; //rethrow
					}
					if (rs != null) {
						rs.close();
						rs = null;
					}
					stmt.close();
					stmt = null;
					jconn.close();
					jconn = getPooledConnection(call);
					if (tries < 1) {
						throw sqle; //rethrow
					} else {
						continue;
					}
				}
			}//end for(tries)
			// execute() returns false for an update count, which is reported as the number of rows
			// found.
			if (!hasResults) {
				status = call.setNumRowsFound(stmt.getUpdateCount());
				stmt.close();
				stmt = null;
				return status;
			} else {
				if (rs == null) {
					rs = stmt.getResultSet();
					if (rs == null) {
						stmt.close();
						stmt = null;
						call.setResultMessage("Could not retrieve resultset.");
						return -1;
					}
				}
			}
			ResultSetMetaData rsmeta = rs.getMetaData();
			int colCount = rsmeta.getColumnCount();
			addColumnInfo(call, rsmeta);
			row = new String[colCount];
			// rowCount counts every row read, skipped ones included, and a negative take never
			// reaches 0, so all rows are added. Example: skip 2 and take 3 over 10 rows adds rows
			// 3-5 and stops with take at 0; the next loop counts rows 6-10, so 10 rows are
			// reported.
			while ((take != 0) && rs.next()) {
				if (rowCount++ < skip) {
					continue;
				}
				for (int i = 0; i < colCount; i++) {
					row[i] = rs.getString(i + 1);   // JDBC-style index (starts at 1)
				}
				// A non-zero status from addResultRow ends row copying; the remaining rows are
				// still counted, and that status is returned.
				if ((status = call.addResultRow(row)) != 0) {
					call.setResultMessage("Couldn't add result row");
					break;
				}
				take--;
			}//end result processing loop
			while (rs.next()) {
				rowCount++;
			}
			call.setNumRowsFound(rowCount);
			rs.close();
			stmt.close();
			stmt = null;
			return status;
		} catch (SQLException sqle) {
			_log(sqle.getMessage(), sqle);
			return updateResultStatus(call, sqle);
		} finally {
			if (stmt != null) {
				stmt.close();
				_log("[JDBC] Closing statement " + stmt.toString());
			}
			if (jconn != null && jconn != given) {
				jconn.close(); // the connection taken for the retry
			}
		}
	} //end doSQL method

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_SEARCH
	 *
	 *@param call Java representation of native LassoCall structure
	 *@param sql SELECT statement to execute.  See doSQL for more info
	 *---------------------------------------------------------------------------
	 **/

	private int doSearch(LassoCall call, String sql, Connection jconn) throws SQLException {
		// Rejects empty SQL, then runs it through execute() so a result set can be read.
		if ((sql == null) || (sql.length() <= 0)) {
			_log("Error executing -search action: empty SQL statement.");
			return ERR_BAD_PARAM;
		}
		return doSQL(call, sql, jconn, true);
	}

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_UPDATE
	 *
	 *@param call Java representation of native LassoCall structure
	 *@param sql UPDATE statement to execute.  See doSQL for more info
	 *---------------------------------------------------------------------------
	 **/

	private int doUpdate(LassoCall call, String sql, Connection jconn) throws SQLException {
		// Runs through executeUpdate, so the call gets only an affected row count and no rows.
		if ((sql == null) || (sql.length() <= 0)) {
			_log("Error executing -update action: empty SQL statement.");
			return ERR_BAD_PARAM;
		}
		return doSQL(call, sql, jconn, false);
	}

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_DELETE
	 *
	 *@param call Java representation of native LassoCall structure
	 *---------------------------------------------------------------------------
	 **/
	private int doDelete(LassoCall call, String sql, Connection jconn) throws SQLException {
		// Same path as doUpdate: executeUpdate, with only the affected row count reported.
		if ((sql == null) || (sql.length() <= 0)) {
			_log("Error executing -delete action: empty SQL statement.");
			return ERR_BAD_PARAM;
		}
		return doSQL(call, sql, jconn, false);
	}

	/**
	 *---------------------------------------------------------------------------
	 * Action: DS_ADD
	 *
	 *@param call Java representation of native LassoCall structure
	 *---------------------------------------------------------------------------
	 **/
	private int doAdd(LassoCall call, String sql, Connection jconn) throws SQLException {
		// Same path as doUpdate: executeUpdate, with only the affected row count reported.
		if ((sql == null) || (sql.length() <= 0)) {
			_log("Error executing -add action: empty SQL statement.");
			return ERR_BAD_PARAM;
		}
		return doSQL(call, sql, jconn, false);
	}


	/**
	 *---------------------------------------------------------------------------
	 * These methods deal with format verbs
	 *---------------------------------------------------------------------------
	 **/
	public boolean formatAcceptsURL(String url) throws SQLException {
		// Driver-type modules ask the Driver itself; any other type except the unknown one accepts
		// every URL.
		if (type == DriverClassInfo.TYPE_DRIVER) {
			return driver.acceptsURL(url);
		}
		if (type == DriverClassInfo.TYPE_DATASOURCE) {
			return true; //no validation required
		}
		return type != DriverClassInfo.TYPE_UNKNOWN;
	}//end public boolean formatAcceptsURL(String) method

	/**
	 *
	 *@return [0] = classname, [1] = driver type as int, [2] = majorversion, [3] = minorversion, [4] = jdbcCompliant
	 */
	private String[] formatDriverInfo() throws SQLException {
		// Version and compliance fields are known only through a Driver instance, so other types
		// report empty strings for them.
		if (source == null) {
			_log("Null driver class (the driver has not been set yet)");
			return null;
		}
		if (type == DriverClassInfo.TYPE_DRIVER) {
			return new String[]{source.getName(),
					String.valueOf(DriverClassInfo.TYPE_DRIVER),
					String.valueOf(driver.getMajorVersion()),
					String.valueOf(driver.getMinorVersion()),
					String.valueOf(driver.jdbcCompliant())};
		} else {
			return new String[]{source.getName(),
					String.valueOf(type),
					"", "", ""};
		}
	}

	/**
	 * Returns one [class name, type] pair per related driver, or null when no list was given.
	 */
	private String[][] formatDriverClasses(LassoCall call) throws SQLException {
		DriverClassInfo di;
		if (friends == null) {
			return null;
		}
		_log("Total drivers found: " + friends.size());
		Vector v = new Vector();
		for (int i = 0; i < friends.size(); i++) {
			di = (DriverClassInfo) friends.get(i);
			v.add(new String[]{di.getDriver().getName(), String.valueOf(di.getType())});
		}
		return (String[][]) v.toArray(new String[0][]);
	}//end formatDriverClasses

	private int formatSetDriver(LassoCall call, LassoValue param) {
		return 0;
	}//end formatSetDriver


	private int formatDeleteHost(LassoCall call, LassoValue param) {
		return 0;
	}


	private int formatPropertyInfo(LassoCall call, LassoValue param) throws SQLException {
		return ERR_OTHER;
	}

	/**
	 * Describes four profile attributes with defaults: max-wait's 10000 matches the fallback in
	 * setPoolAttributes, and the test query matches doTickle's statement.
	 */
	private DriverPropertyInfo[] getPoolProperties() {
		DriverPropertyInfo[] props = new DriverPropertyInfo[4];
		props[0] = new DriverPropertyInfo(POOL_MAX_ACTIVE, "0");
		props[1] = new DriverPropertyInfo(POOL_MAX_IDLE, "0");
		props[2] = new DriverPropertyInfo(POOL_MAX_WAIT, "10000");
		props[3] = new DriverPropertyInfo(TEST_VALIDATE_QUERY, "SELECT 1 AS COL");
		props[0].description = "Max number of allowed connections";
		props[1].description = "Max number of idle connections";
		props[2].description = "How long to wait for an idle connection (ms)";
		props[3].description = "Validation query (must return at least one row)";
		return props;
	}

	private int formatMetaInfo(LassoCall call, Connection jconn) throws SQLException {
		return ERR_BAD_PARAM;
	}

	/**
	 * Puts the driver message on the call and returns the vendor error code; in debugging mode it
	 * also logs every exception of the getNextException chain, numbered from 1. A null exception
	 * returns 0 without touching the call.
	 */
	private int updateResultStatus(LassoCall call, SQLException sqle) {
		int errorCode = 0;
		if (sqle != null) {
			String s = "JDBC Error: " + sqle.getMessage();
			call.setResultMessage(s);
			System.out.println(s);
			errorCode = (sqle.getErrorCode() != 0) ? sqle.getErrorCode() : ERR_OTHER; // 0 would read as success
			if (_debugging) {
				StringBuffer sb = new StringBuffer();
				int i = 1;
				sb.append("Nested exception:").append(EOL);
				while (sqle != null) {
					sb.append("\t[").append(i++).append("] ");
					sb.append("Message: ").append(sqle.getMessage()).append(EOL);
					sb.append("\t    SQLState: ").append(sqle.getSQLState()).append(EOL);
					sb.append("\t    ErrorCode: ").append(sqle.getErrorCode());
					sqle = sqle.getNextException();
				}
				_log(sb.toString());
			}
		}
		return errorCode;
	}


	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance; the pattern ends
	 * in a space so the message follows the bracketed time stamp.
	 */
	private static ThreadLocal<SimpleDateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("[MM/dd/yy HH:mm:ss] "));

	private void _log(String s) {
		_log(s, null);
	}

	/**
	 * Writes only when JDBCLoader supplies a log writer; otherwise messages and stack traces are
	 * dropped.
	 */
	private void _log(String s, Throwable t) {
		PrintWriter out = JDBCLoader.getLogWriter();
		if (out != null) {
			out.println(df.get().format(new Date()) + s);
			if (t != null) {
				t.printStackTrace(out);
			}
		}
	}

	/**
	 * Writes to standard output with the same time stamp, bypassing the log writer.
	 */
	private void dprintln(String s) {
		System.out.println(df.get().format(new Date()) + s);
	}


	/**
	 * java.sql.Date and Time print as yyyy-mm-dd and hh:mm:ss in the JVM default time zone, so the
	 * result reads "yyyy-mm-dd hh:mm:ss" with milliseconds dropped.
	 */
	public static String FormatAsSQLDate(Date d) {
		long ms = d.getTime();
		java.sql.Date sd = new java.sql.Date(ms);
		Time st = new Time(ms);
		return sd.toString() + ' ' + st.toString();
	}

	/** Maps a java.sql.Types code to a Lasso type code (0 if unmapped) **/
	private int sqlToLassoType(int type) {
		// Groups JDBC type codes into one code per family: integer types, binary and large
		// objects, fixed and long character, null, decimal and floating point, date and time,
		// other and Java objects, arrays, and refs. VARCHAR and every type not listed return 0.
		switch (type) {
			case java.sql.Types.BIT:
			case java.sql.Types.TINYINT:
			case java.sql.Types.BIGINT:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.INTEGER:
			case java.sql.Types.SMALLINT:
				return 1819242087;
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.BINARY:
			case java.sql.Types.BLOB:
			case java.sql.Types.CLOB:
				return 1651273570;
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.CHAR:
				return 1413830740;
			case java.sql.Types.NULL:
				return 1853189228;
			case java.sql.Types.DECIMAL:
			case java.sql.Types.FLOAT:
			case java.sql.Types.REAL:
			case java.sql.Types.DOUBLE:
				return 1685026146;
			case java.sql.Types.DATE:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
				return 1147237477;
			case java.sql.Types.OTHER:
			case java.sql.Types.JAVA_OBJECT:
				return 1329744479;
			case java.sql.Types.ARRAY:
				return 1634890361;
			case java.sql.Types.REF:
				return 1919247967;
			default:
				return 0;
		}
	}//sqlToLassoType(int) method


	/**
	 * Appends the quoted catalog and a separator, then, with schema support, an unquoted schema
	 * and a separator, then the quoted table and a space. The schema falls back from the call's
	 * schema to the host info name to _SchemaName. Returns false, having appended nothing, when
	 * the table or data source name is missing.
	 */
	private boolean addTarget(LassoCall call, StringBuffer query) {
		int s1 = 0;
		LassoValue table = new LassoValue();
		LassoValue dataSource = new LassoValue();
		s1 = call.getTableName(table);
		_log("table: " + table.data() + " - " + String.valueOf(s1));
		if (!(s1 == 0) || (table.data() == null) || (table.data().length() == 0)) {
			return false;
		}
		s1 = call.getDataSourceName(dataSource, null, null);
		_log("datasource: " + dataSource.data() + " - " + String.valueOf(s1));
		if (!(s1 == 0) || (dataSource.data() == null) || (dataSource.data().length() == 0)) {
			return false;
		}
		query.append(_QuoteCharacter).append(dataSource.data()).append(_RQ).append(_CatalogSeparator);
		if (_SupportsSchemas) {
			LassoValue schema = new LassoValue();
			s1 = call.getSchemaName(schema);
			if ((s1 == 0) && (schema.data() != null) && (schema.data().length() != 0)) {
				query.append(schema.data());
			} else {
				//try host info
				s1 = call.getDataHost(null, schema, null);
				if ((s1 == 0) && (schema.name() != null) && schema.name().length() > 0) {
					query.append(schema.name());
				}//use default schema
				else {
					query.append(_SchemaName);
				}
			}
			query.append(_CatalogSeparator);
		}
		query.append(_QuoteCharacter).append(table.data()).append(_RQ).append(' ');
		_log("query: " + query.toString());
		return true;
	}//end addTarget(LassoCall, StringBuffer) method

	/**
	 * Appends an operator and a single-quoted, escaped value for the operator code; unknown codes
	 * produce a begins-with LIKE. The LIKE codes place % the same way addSearchValue does; for
	 * example, 1668247156 gives LIKE '%x%'.
	 */
	private void addSearchField(StringBuffer sb, LassoValue value, int opval) {
		String data = escapeValue(value.data());
		switch (opval) {
			case 1025515552:
				sb.append(" = '").append(data).append("'");
				break;
			case 1313821728:
				sb.append(" <> '").append(data).append("'");
				break;
			case 1668247156:
				sb.append(" LIKE '%").append(data).append("%'");
				break;
			case 560166003:
				sb.append(" NOT LIKE '%").append(data).append("%'");
				break;
			case 560097139:
				sb.append(" NOT LIKE '").append(data).append("%'");
				break;
			case 1701733491:
				sb.append(" LIKE '%").append(data).append("'");
				break;
			case 560295524:
				sb.append(" NOT LIKE '%").append(data).append("'");
				break;
			case 1042292768:
				sb.append(" > '").append(data).append("'");
				break;
			case 1008738336:
				sb.append(" < '").append(data).append("'");
				break;
			case 1044193312:
				sb.append(" >= '").append(data).append("'");
				break;
			case 1010638880:
				sb.append(" <= '").append(data).append("'");
				break;
			case 1330782240:
				sb.append(" OR '").append(data).append("'");
				break;
			// This code appends only the keyword; the value is not used.
			case 1095648288:
				sb.append(" AND ");
				break;
			default:
				// begins with
				sb.append(" LIKE '").append(data).append("%'");
				break;
		}
	}//end addSearchField method

	/**
	 * Escapes quote (and escape) characters of a value placed inside an SQL string literal
	 **/
	private String escapeValue(String val) {
		// A single quote is always prefixed with the escape string, and so is the escape character
		// itself when it is one character long. Example: with the default ', O'Neil becomes
		// O''Neil; with a backslash escape it becomes O\'Neil, and a\b becomes a\\b.
		if (val == null) {
			return null;
		}
		String esc = ((_EscapeCharacter == null) || (_EscapeCharacter.length() == 0)) ? "'" : _EscapeCharacter;
		StringBuffer sb = new StringBuffer(val.length() + 8);
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			if ((c == '\'') || ((esc.length() == 1) && (c == esc.charAt(0)))) {
				sb.append(esc);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Appends WHERE, the quoted key name and =, then the key value as a plain quoted literal.
	 * Returns false when no key column is named. When the column is named but its value is empty,
	 * the WHERE part is already in the buffer before false is returned.
	 */
	private boolean addPrimaryKeySearch(LassoCall call, StringBuffer query) {
		int s1 = 0;
		LassoValue primaryKey = new LassoValue();
		s1 = call.getPrimaryKeyColumn(primaryKey);
		if (!(s1 == 0) || (primaryKey.name() == null) || (primaryKey.name().length() <= 0)) {
			return false;
		}
		query.append(" WHERE ").append(_QuoteCharacter).append(primaryKey.name()).append(_RQ).append(" = ");
		if ((primaryKey.data() == null) || (primaryKey.data().length() <= 0)) {
			return false;
		}
		addSearchValue(query, primaryKey.data(), 1853189228);
		return true;
	}//end addPrimaryKeySearch(LassoCall, StringBuffer) method

	/**
	 * Reports each column to the call with its name, a nullability flag, a type code and one of
	 * two access codes chosen by isReadOnly. Nullability is 1 only for columnNullable, so unknown
	 * nullability counts as 0. Unlike sqlToLassoType, every type outside the integer, null,
	 * decimal and date families gets the code sqlToLassoType uses for character types.
	 */
	private void addColumnInfo(LassoCall call, ResultSetMetaData rsmd) throws SQLException {
		int ivalue = 0;
		int count = rsmd.getColumnCount();
		for (int i1 = 1; i1 <= count; i1++) {
			// Lasso type codes
			switch (rsmd.getColumnType(i1)) {
				case java.sql.Types.BIT:
				case java.sql.Types.TINYINT:
				case java.sql.Types.BIGINT:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.INTEGER:
				case java.sql.Types.SMALLINT:
					ivalue = 1819242087;
					break;
				case java.sql.Types.NULL:
					ivalue = 1853189228;
					break;
				case java.sql.Types.DECIMAL:
				case java.sql.Types.FLOAT:
				case java.sql.Types.REAL:
				case java.sql.Types.DOUBLE:
					ivalue = 1685026146;
					break;
				case java.sql.Types.DATE:
				case java.sql.Types.TIME:
				case java.sql.Types.TIMESTAMP:
					ivalue = 1147237477;
					break;
				default:
					ivalue = 1413830740;
					break;
			}

			call.addColumnInfo(rsmd.getColumnName(i1), (rsmd.isNullable(i1) == ResultSetMetaData.columnNullable) ? 1 : 0, ivalue, rsmd.isReadOnly(i1) ? 1852665700 : 1852796517);

		} //end for i1
	}//end addColumnInfo(LassoCall, ResultSetMetaData) method

	/**
	 * A null value becomes unquoted NULL and an empty one becomes ''. For the LIKE-family codes, %
	 * goes before or after the value: with value ab, 1668247156 gives '%ab%', 1650947956 gives
	 * 'ab%' and 1701733491 gives '%ab'. Code 543585400 wraps the quoted value in parentheses.
	 */
	private void addSearchValue(StringBuffer query, String val, int operator) {
		if (val == null) {
			query.append("NULL");
		} else if (val.length() == 0) {
			query.append("''");
		} else if ((operator == 1701733491) || (operator == 560295524) || (operator == 1668247156) || (operator == 560166003) || (operator == 1650947956) || (operator == 560097139)) {
			query.append("'");
			if ((operator == 1701733491) || (operator == 560295524) || (operator == 1668247156) || (operator == 560166003)) {
				query.append("%");
			}
			query.append(escapeValue(val));
			if ((operator == 1650947956) || (operator == 560097139) || (operator == 1668247156) || (operator == 560166003)) {
				query.append("%");
			}
			query.append("'");
		} else {
			if ((operator == 543585400)) {
				query.append("(");
			}
			query.append("'").append(escapeValue(val)).append("'");
			if ((operator == 543585400)) {
				query.append(")");
			}
		}
	}//end addSearchValue method

	/**
	 * A return count of 0 selects every column with *. Otherwise names are quoted and
	 * comma-separated, and a non-zero status from getReturnColumn stops the list there.
	 */
	private void addReturnFields(LassoCall call, StringBuffer query) {
		int s1 = 0;
		IntValue p_return_count = new IntValue();
		call.getReturnColumnCount(p_return_count);
		if (p_return_count.intValue() == 0) {
			query.append("*");
			return;
		}
		int return_count = p_return_count.intValue();
		LassoValue nxtReturn = new LassoValue();
		for (int x = 0; x < return_count; x++) {
			s1 = call.getReturnColumn(x, nxtReturn);
			if (!(s1 == 0)) {
				break;
			}
			if (x > 0) {
				query.append(",");
			}
			if (nxtReturn.data().length() > 0) {
				query.append(_QuoteCharacter).append(nxtReturn.data()).append(_RQ);
			}
		}
	}//end addReturnFields method

	/**
	 * Skips columns with empty names, writes ORDER BY before the first one kept and commas between
	 * the rest; names are not quoted. Example: a ascending, then b with type 1, gives " ORDER BY
	 * a,b DESC ".
	 */
	private void addSortOrder(LassoCall call, StringBuffer query) {
		int s1 = 0;
		IntValue columnCount = new IntValue();
		LassoValue curColumn = new LassoValue();
		boolean hasOrder = false;
		call.getSortColumnCount(columnCount);
		int col_count = columnCount.intValue();
		for (int x = 0; x < col_count; x++) {
			s1 = call.getSortColumn(x, curColumn);
			if (!(s1 == 0)) {
				break;
			}
			if ((curColumn.data() == null) || (curColumn.data().length() <= 0)) {
				continue;
			}
			if (!hasOrder) {
				hasOrder = true;
				query.append(" ORDER BY ");
			} else {
				query.append(",");
			}
			query.append(curColumn.data());
			if (curColumn.type() == 1) { // descending
				query.append(" DESC ");
			}
		}
	}//end addSortOrder method

	/**
	 *
	 * Appends the SQL operator for a Lasso search operator
	 **/
	private void addOperator(StringBuffer buf, int op, String data) {
		// The equality and inequality codes become IS or IS NOT when data is null, which
		// addSearchValue completes as IS NULL or IS NOT NULL; any unknown code becomes a plain =.
		switch (op) {
			case 1042292768:
				buf.append(" > ");
				break;
			case 1044193312:
				buf.append(" >= ");
				break;
			case 1008738336:
				buf.append(" < ");
				break;
			case 1010638880:
				buf.append(" <= ");
				break;
			case 544107636:
				buf.append(" IN ");
				break;
			case 560884852:
				buf.append(" NOT IN ");
				break;
			case 1650947956:
				buf.append(" LIKE ");
				break;
			case 1668247156:
			case 1701733491:
				buf.append(" LIKE ");
				break;
			case 560097139:
			case 560166003:
			case 560295524:
				buf.append(" NOT LIKE ");
				break;
			case 1025515552:
				if (data == null) {
					buf.append(" IS ");
				} else {
					buf.append(" = ");
				}
				break;
			case 1313821728:
				if (data == null) {
					buf.append(" IS NOT ");
				} else {
					buf.append(" <> ");
				}
				break;
			default:
				buf.append(" = ");
				break;
		}
	}//end addOperator method


	/** helper methods for evaluating opbegin...opend cells **/
	private boolean ISOPBEGIN(String s) {
		// Group markers are matched by name, ignoring case, in both short and long spellings.
		return ((s.equalsIgnoreCase("opbegin")) || s.equalsIgnoreCase("operatorbegin"));
	}

	private boolean ISOPEND(String s) {
		return ((s.equalsIgnoreCase("opend")) || s.equalsIgnoreCase("operatorend"));
	}

	/**
	 *
	 *
	 *@param call Java representation of Lasso native LassoCall structure
	 *@param query StringBuffer to which WHERE clause will be appended.
	 *@param profOp operator applied to every column unless it is 1853189228
	 **/
	private void addSearchCriteria(LassoCall call, StringBuffer query, int profOp) {
		// A primary key with a value takes precedence: the clause is just that key compared with
		// its escaped value, and input columns are ignored.
		IntValue n = new IntValue();
		LassoValue inputColumn = new LassoValue();
		boolean hasRecordKey = false;
		call.getPrimaryKeyColumn(inputColumn);
		if ((inputColumn.name() != null) && (inputColumn.name().length() > 0)) {
			if ((inputColumn.data() != null) && (inputColumn.data().length() > 0)) {
				query.append(" WHERE ").append(_QuoteCharacter).append(inputColumn.name()).append(_RQ).append(" = '").append(escapeValue(inputColumn.data())).append("'");
				hasRecordKey = true;
			}
		}
		// Otherwise the input columns are collected into newData behind a synthetic opbegin whose
		// data is or or and, taken from the call's logical operator, so the whole list forms one
		// group.
		if (!hasRecordKey) {
			call.getInputColumnCount(n);
			int icount = n.intValue();
			if (icount == 0) {
				return;
			}
			Vector newData = new Vector(icount);
			call.getLogicalOp(n);
			int lop = n.intValue();
			LassoValue val = new LassoValue();
			val.setName("opbegin");
			if (lop == 1330782240) {
				val.setData("or");
			} else {
				val.setData("and");
			}
			newData.addElement(val);
			for (int x = 0; x < icount; x++) {
				inputColumn = new LassoValue();
				if (call.getInputColumn(x, inputColumn) != 0) {
					return;
				}
				// opend entries get placeholder data so the non-empty filter below keeps them.
				if (ISOPEND(inputColumn.name())) {
					inputColumn.setData("something");
				}
				// Columns without data are dropped unless their operator is equality or
				// inequality, which lets a missing value become an IS NULL test.
				if ((inputColumn.data() != null) && (inputColumn.data().length() > 0) || (inputColumn.type() == 1025515552) || (inputColumn.type() == 1313821728)) {
					// An opend right after an opbegin removes both, so an empty group leaves no
					// ().
					if ((x != 0) && ISOPEND(inputColumn.name()) && ISOPBEGIN(((LassoValue) newData.lastElement()).name())) {
						newData.setSize(newData.size() - 1);
					} else {
						newData.addElement(inputColumn);
					}
				}
			}
			int keyArgCnt = newData.size();
			// If only the synthetic opbegin is left, there is nothing to filter and no WHERE is
			// written.
			if (keyArgCnt <= 1) {
				return;
			}
			query.append(" WHERE ");
			// operators acts as a stack of the open groups' join codes, with opCurrent as the top
			// index; a not group pushes the inequality code.
			int[] operators = new int[keyArgCnt];
			int opCurrent = -1;
			for (int xb = 0; xb < keyArgCnt; xb++) {
				LassoValue curPair = (LassoValue) newData.elementAt(xb);
				if (ISOPBEGIN(curPair.name())) {
					if (curPair.data().equalsIgnoreCase("not")) {
						query.append("NOT (");
						operators[++opCurrent] = 1313821728;
					} else {
						if (curPair.data().equalsIgnoreCase("and")) {
							operators[++opCurrent] = 1095648288;
						} else if (curPair.data().equalsIgnoreCase("or")) {
							operators[++opCurrent] = 1330782240;
						} else {
							operators[++opCurrent] = lop;
						}
						query.append("(");
					}
				} else {
					if (ISOPEND(curPair.name())) {
						query.append(")");
						opCurrent--;
					} else {
						// Entries with code 543585400 omit the column name, so only the operator
						// and value are written.
						if (curPair.type() != 543585400) {
							query.append(curPair.name());
						}
						if (profOp != 1853189228) {
							curPair.setType(profOp);
						}
						addOperator(query, curPair.type(), curPair.data());
						addSearchValue(query, curPair.data(), curPair.type());
					}
					// A join word follows a column or a closing parenthesis unless the next entry
					// closes the group. Example: logical op and with columns a=1 and b=2 gives
					// WHERE (a = '1' AND b = '2').
					if (((xb + 1) < keyArgCnt) && !ISOPEND(((LassoValue) newData.elementAt(xb + 1)).name())) {
						// join with the innermost enclosing operator that is not a NOT group
						int cOp = opCurrent;
						int op;
						// Walks down the stack past not groups to the innermost and/or group;
						// anything other than the and code, including a custom logical op, joins
						// with OR.
						for (op = operators[cOp--]; (cOp >= 0) && (op == 1313821728); op = operators[cOp--]) {
						}
						if (op != 1095648288) {
							query.append(" OR ");
						} else {
							query.append(" AND ");
						}
					}
				}
			}
			// Closes every group still open, including the synthetic one added first.
			for (; opCurrent > -1; opCurrent--) {
				query.append(")");
			}
		}
		return;
	}//end addSearchCriteria method


	public static String getVersion() {
		return version;
	}

	public static void main(String[] args) {
		System.out.println(version);
	}
}//end class JDBCDataSource
