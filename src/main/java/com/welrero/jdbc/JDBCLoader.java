/*
 * Finds JDBC driver classes in JAR and ZIP files and registers one data source per driver class.
 * The static initializer resolves the JDBC, JNDI and DBCP interface classes and sets up a JNDI
 * context with a jdbc subcontext. registerLassoModule then reads the debug flag from the settings
 * store and hands each directory to scanDirectory. For each archive, scanDirectory prefers a class
 * named in the jdbc_drivers table and otherwise asks findDriverClassIn for the best instantiable
 * candidate. It records registered class names in the shared _drivers list so that later archives
 * skip them, and all logging goes through println to a lazily opened file.
 */
package com.welrero.jdbc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JDBCLoader manages JDBC drivers.  It scans directories for JAR and ZIP files containing JDBC drivers.
 */
public final class JDBCLoader {
	
	private static Class DRIVER = null;
	private static Class DATASOURCE  = null;
	private static Class CPDATASOURCE  = null;
	private static Class XADATASOURCE  = null;
	private static Class REFERENCEABLE  = null;
	
	// The Apache DBCP shared pool data source class
	private static Class DBCP = null;
	
	private static Context ctx = null;
	
	/**
	 * Defaults to on and changes only when registerLassoModule finds a jdbc_debug_enabled row;
	 * being static, it is shared by every loader instance.
	 */
	private static boolean debugging = true;

	/**
	 * List of previously-loaded driver names;
	 */
	private static Vector _drivers = new Vector();
		
	private static PrintWriter logger = null;

	static {
		// A single try covers all six lookups, so the first missing class leaves its field and
		// every later one null; DBCP is looked up last, so its absence alone leaves the others
		// set.
		try {
			DRIVER = Class.forName("java.sql.Driver");
			DATASOURCE= Class.forName("javax.sql.DataSource");
			CPDATASOURCE = Class.forName("javax.sql.ConnectionPoolDataSource");
			XADATASOURCE = Class.forName("javax.sql.XADataSource");
			REFERENCEABLE = Class.forName("javax.naming.Referenceable");
			DBCP = Class.forName("org.apache.commons.dbcp.datasources.SharedPoolDataSource");
		} catch (ClassNotFoundException ex) {
			println("[JDBC Loader] " + ex.getMessage());
		}
		
		
		try {
			// The factory property is read when the InitialContext below is constructed, so it has
			// to be set first.
			System.setProperty("java.naming.factory.initial", "com.welrero.naming.InitialContextFactoryImpl");
			ctx = new InitialContext();
						
			ctx.createSubcontext("jdbc");
		} catch (NamingException ex) {
			// On failure ctx may stay null, and getContext then returns null.
			println("[JDBC Loader] (JNDI) " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Create a new JDBCLoader object, making sure the settings tables exist.
	 */
	public JDBCLoader() {
		// Utilities for storing global JDBC settings
		StoreManExecute("CREATE TABLE IF NOT EXISTS global_prefs (id INTEGER PRIMARY KEY, "
			+   		"store_key CHAR(255) NOT NULL UNIQUE, data BLOB, size INTEGER, modified VARCHAR(13));"
			+   		" CREATE INDEX global_prefs_store_key ON global_prefs (store_key)");
		
		// Utilities for matching known JDBC driver classes to ready-made database types
		StoreManExecute(
			"CREATE TABLE IF NOT EXISTS\tjdbc_drivers ( "
			+	"id integer primary key, "
			+	"driver_name varchar(255), "
			+	"file_name varchar(255), "				
			+	"vendor_name varchar(255), "
			+	"vendor_url varchar(255), "
			+	"driver_type integer, "
			+	"api_version integer, "
			+	"connection_string varchar(255), "
			+	"required_properties varchar(255), "
			+	"version_major integer, "
			+	"version_minor integer, "
			+	"last_updated varchar(31), "
			+	"certified varchar(1), "
			+	"notes varchar(255), "
			+	"catalogs_supported varchar(1), "
			+	"\tschemas_supported varchar(1), "
			+	"\tquote_identifier varchar(1), "
			+	"\tquote_escape varchar(1), "
			+	"\t\tcatalog_separator varchar(1), "
			+	"\tstatement_terminator varchar(1), "
			+	"typeconvert_supported varchar(1), "
			+	"rdbms varchar(20)"
			+ ")");
		
	}
	
	/**
	 * Executes SQL through the native store manager and returns the result rows.
	 */
	public native static String[][] StoreManExecute(String sql);

    /**
     * Opens the log file in the LASSO9_HOME directory with auto-flush, so each println reaches the
     * file at once; if opening fails, the error goes to standard error and the next call tries
     * again.
     */
    public static PrintWriter getLogWriter() {
        if (logger == null)
            try {
                logger =
                    new PrintWriter(new FileWriter(System.getenv("LASSO9_HOME")+"/JDBCLog.txt"), true);
            } catch (java.io.IOException ex) {
                System.err.println("Could not set the JDBC log writer: " + ex);
            }
        return logger;
    }

	public void registerLassoModule(String[] directories) {
                PrintWriter out = getLogWriter();
                if (out != null)
                        out.println(new Date().toString() + ", Loading " + JDBCDataSource.getVersion());
		// Checked before anything is scanned: without the DBCP pool class, no directory is
		// searched and no driver is registered.
		if (DBCP == null) {
			println("JDBC Connector couldn't find Apache commons-dbcp and commons-pool packages. " +
					"Please place required jar files in the JavaLibraries folder, then restart Lasso");
			return;
		}
				
		// find debugging preferences
		String[][] prefsTable = StoreManExecute("SELECT data FROM global_prefs WHERE store_key = 'jdbc_debug_enabled';");
		if (prefsTable != null && prefsTable.length > 0) {
			// Only the first column of the first row counts; any value other than Y, in any letter
			// case, turns debugging off.
			debugging = prefsTable[0][0].equalsIgnoreCase("Y");
			println("JDBC Connector debugging is " + ((debugging) ? "ON" : "OFF"));
		}
		
		
		// find drivers
		if (directories != null) {
			for (int i = 0; i < directories.length; i++)
				scanDirectory(directories[i]);
		}

	}

	/**
	 * Each archive in the folder yields at most one registered data source; subfolders and files
	 * without a zip or jar extension are ignored.
	 */
	protected void scanDirectory(String name) {
		
		File dir = new File(name);
		if (dir != null && dir.exists()) {			
			/* scan the directory for JDBC drivers */			
			File[] files = dir.listFiles();
			if (files == null) {				
				println("[JDBC Loader] Could not access the " + name + " folder. " +
						"Please adjust folder permissions for the user 'lasso'.");
				return;
			}
			
			if (files.length == 0) {
				println("[JDBC Loader] No drivers found in the " + name + " folder.");
				return;
			}
			
			println("Scanning directory '" + name + "' for JDBC drivers.");
		
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				String jarName = file.getName();
				// Takes the text after the last dot; for a name with no dot, lastIndexOf gives -1,
				// so the whole name (for example "README") becomes the extension and fails the
				// check below.
				String extension = jarName.substring(jarName.lastIndexOf('.') + 1).toLowerCase();
				int classType = 0;
				if (!file.isDirectory() && (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("jar"))) {
					
					Class driverClass = null;
					Vector availableDriverClasses = new Vector(5);
					
					println("Inspecting " + jarName + " ...");
					
					
					/* look the jar file up in the driver attributes table */
					String[][] attribTable = StoreManExecute("SELECT driver_name, certified FROM jdbc_drivers WHERE file_name = '" + jarName.replace("'", "''") + "'");
					// Single quotes in the file name were doubled above so the name stays one SQL
					// string literal; a matching row with a non-empty driver_name takes precedence
					// over scanning the archive.
					if (attribTable != null && attribTable.length > 0) {
						
						String driverName = attribTable[0][0];
						if (driverName != null && driverName.length() > 0) {
							try {
								println("Loading settings from the jdbc_drivers table... Using class: " + driverName);
								driverClass = Class.forName(driverName);
															
								classType = getDriverType(driverClass);
								
								// The return value is ignored here; the call only fills
								// availableDriverClasses with every driver-like class in the
								// archive for the data source.
								findDriverClassIn(file, availableDriverClasses);
							} catch (Exception ex) {
								if (JDBCLoader.debugging) {
									println("[JDBC Loader] " + ex.getMessage());
									ex.printStackTrace();
								}
							}
						}
					}
					
					// Reached when no table row matched or the named class could not be loaded;
					// the archive is then searched, and it is skipped if it holds no instantiable
					// candidate.
					if (driverClass == null) {
						
						/* Attempt to find the driver's class name within the class file */
						DriverClassInfo driverInfo = findDriverClassIn(file, availableDriverClasses);
					
						if (driverInfo == null)
							continue;
						
						driverClass = driverInfo.getDriver();
						classType = driverInfo.getType();
					}
					
					// Compares class names, so the same driver found in a second archive or
					// directory is not registered twice.
					if (_drivers.contains(driverClass.getName())) {
						println("[JDBC Loader] Skipping previously loaded driver: " + driverClass.getName());
						continue;
					}
					
					/* Register the driver as a Lasso data source */
					try {
						JDBCDataSource ds = new JDBCDataSource(driverClass, classType, jarName, availableDriverClasses);
						if (ds == null) {
							System.out.println("[JDBC Loader] Couldn't create JDBC datasource.");
							continue;
						}
							
						ds.registerLassoModule();

						// The name is recorded only after registration succeeds, so a class that
						// failed here can still be picked up from a later archive.
						_drivers.add(driverClass.getName());			
					} catch (Exception ex) {
						println(ex.getMessage(), ex);
					}
				}
				
			}
		} else {
			println("[JDBC Loader] " + name + " folder not found.");
		}
	}
	
	/**
	 * Tests interfaces from most to least specific and returns the first match; for example, an XA
	 * class that is also a DataSource returns TYPE_XA. The Referenceable checks only log a warning
	 * and never change the result.
	 */
	private static int getDriverType(Class driverClass) {

		if (XADATASOURCE != null && XADATASOURCE.isAssignableFrom(driverClass) ) {
			if (!REFERENCEABLE.isAssignableFrom(driverClass))
				println("Warning: XADataSource class is not Referenceable: " + driverClass.getName());
			return DriverClassInfo.TYPE_XA;			
		}
		if (CPDATASOURCE != null && CPDATASOURCE.isAssignableFrom(driverClass) ) {
			if (!REFERENCEABLE.isAssignableFrom(driverClass))
				println("Warning: ConnectionPoolingDataSource class is not Referenceable: " + driverClass.getName());
			return DriverClassInfo.TYPE_POOLING;
		}
		if (DATASOURCE != null && DATASOURCE.isAssignableFrom(driverClass)) {
			if (!REFERENCEABLE.isAssignableFrom(driverClass))
				println("Warning: DataSource class is not Referenceable: " + driverClass.getName());
			return DriverClassInfo.TYPE_DATASOURCE;			
		}
		if (DRIVER != null && DRIVER.isAssignableFrom(driverClass))
			return DriverClassInfo.TYPE_DRIVER;
		
		return DriverClassInfo.TYPE_UNKNOWN;
		
	}
	/**
	 * Adds every concrete driver-like class in the archive to availableDriverClasses, leaves that
	 * list sorted, and returns the first entry that can be instantiated. It returns null if none
	 * can be instantiated or the archive can't be read. Only entry names come from the archive;
	 * each class is loaded through this class's own loader, so it must already be visible to that
	 * loader.
	 */
	private DriverClassInfo findDriverClassIn(File file, Vector availableDriverClasses) {
		
		DriverClassInfo  correctClass = null;
		ZipFile zfile = null;

		try {
			
			zfile = new ZipFile(file);
			Enumeration en = zfile.entries();
			while (en.hasMoreElements()) {
				ZipEntry ze = (ZipEntry) en.nextElement();
				String entryName = ze.getName();
				if (!ze.isDirectory() && entryName.endsWith(".class")) {				
					// Turns an entry path such as org/x/Driver.class into the binary class name
					// org.x.Driver.
					entryName = entryName.substring(0, entryName.lastIndexOf('.')).replace('/','.');
					Class cls = null;
					
					// Passing false skips static initializers while classes are only being
					// inspected.
					try {
						// load without initializing the class
						cls = Class.forName(entryName, false, getClass().getClassLoader());
					} catch (NoClassDefFoundError ex) {
						println("Class not found: " + entryName);
					} catch (Throwable ex) {
						println("Error occured while loading " + entryName + " class:" + ex.getMessage(), ex);
					}
					
					
					// only concrete classes can serve as drivers
					if (cls != null && !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {					
						
						int classType = getDriverType(cls);						
						if (classType != DriverClassInfo.TYPE_UNKNOWN) {						
							/* record every driver class found */
							availableDriverClasses.add(new DriverClassInfo(cls, classType));
							if (classType == DriverClassInfo.TYPE_POOLING)
								println("Found JDBC ConnectionPoolDataSource class: " + cls.getName());
							else if (classType == DriverClassInfo.TYPE_DATASOURCE)
								println("Found JDBC DataSource class: " + cls.getName());
							else if (classType == DriverClassInfo.TYPE_DRIVER)
								println("Found JDBC Driver class: " + cls.getName());							
							else if (classType == DriverClassInfo.TYPE_XA)
								println("Found JDBC XA class: " + cls.getName());							
						}
					}
				}
			}
			
			/* 
			 * Order candidates by type: pooling, XA, driver, then plain data source.
			 */
			Collections.sort(availableDriverClasses);
			
			/* get the first match that we can new up as an instance */
			Iterator iter = availableDriverClasses.iterator();
			// Candidates are tried in sorted rank order; a class whose no-argument construction
			// throws is dropped, and the next one is tried.
			while (iter.hasNext()) {
				DriverClassInfo next = (DriverClassInfo) iter.next();
				correctClass = next;					
				Class clsSelected = correctClass.getDriver();
				try {						
					clsSelected.newInstance();
					println("Best choice: " + clsSelected.getName());
					break;
				} catch (Exception ex) {
					// couldn't instantiate, try next one
					println("Couldn't instantiate class " + clsSelected.getName(), ex);
					// Reset so that if every candidate fails, the method returns null rather than
					// the last class tried.
					correctClass = null;
					continue;
				}
			}
										

		} catch (Throwable ex) {
			println("Failed: " + ex.getMessage(), ex);
		} finally {
			// Closing in finally releases the archive even when scanning throws; any failure to
			// close is ignored.
			try {
				if (zfile != null)
					zfile.close();
			} catch (Exception ex) {				
			}
		}
		
		// return the best match that we could instantiate
		return correctClass;
	}
			
	public static boolean isDebugging() {
		return debugging;
	}

	private static void println(String string) {
		println(string, null);
	}

	/**
	 * Prefixes each line with the loader tag and writes any stack trace to the same file; when the
	 * log writer couldn't be opened, the message is dropped.
	 */
	private static void println(String string, Throwable t) {
		PrintWriter out = getLogWriter();
		if (out != null) {
			out.println("[JDBC Loader] " + string);
			if (t != null)
				t.printStackTrace(out);
		}
	}

	
	public static Context getContext() {
		return ctx;
	}
}
