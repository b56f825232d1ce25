package com.welrero.lassopro;

import com.welrero.jdbc.JDBCLoader;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host server that loads the JDBC connector. It keeps the host's settings store
 * (an SQLite file in $LASSO9_HOME) and the table of registered modules, which the two natives of
 * liblassohost (stubs/native) fill, and its main runs actions against one module and one host.
 */
public final class LassoHost {
	/** action names, indexed by the action code that DS_FUNC takes */
	public static final List<String> ACTIONS = Arrays.asList("INIT", "TERM", "EXISTS", "DB_NAMES", "TABLE_NAMES",
			"SEARCH", "ADD", "UPDATE", "DELETE", "INFO", "SQL", "RANDOM", "SCHEMA_NAMES", "CLOSE", "TICKLE");

	/** A registered module: the object, and the name of its callback */
	public static final class Module {
		public final Object module;
		private final String callback;

		Module(Object module, String callback) {
			this.module = module;
			this.callback = callback;
		}

		/** Calls the module's callback by its name, as the native host does */
		public int call(LassoCall call, int action, LassoValue params) throws Exception {
			Method m = module.getClass().getDeclaredMethod(callback, LassoCall.class, int.class, LassoValue.class);
			m.setAccessible(true);
			return ((Integer) m.invoke(module, call, Integer.valueOf(action), params)).intValue();
		}
	}

	private static final Map<String, Module> modules = new LinkedHashMap<String, Module>();
	private static Connection store = null;

	static {
		System.loadLibrary("lassohost");
	}

	/** Loads the connector as the host does, and returns every module registered so far */
	public static Map<String, Module> load(String[] folders) {
		new JDBCLoader().registerLassoModule(folders);
		return modules;
	}

	/** Called by liblassohost for JDBCDataSource.registerJDBCModule */
	static synchronized void registerModule(Object module, String name, String callback, int type) {
		modules.put(name, new Module(module, callback));
	}

	/** Called by liblassohost for JDBCLoader.StoreManExecute */
	static String[][] storeManExecute(String sql) {
		return store(sql);
	}

	/**
	 * Runs the ';'-separated statements on the settings store, binding params to their '?' in
	 * order. Returns the rows of the statement that returned rows (SQL NULL as null), an empty
	 * array when none did, or null after an SQL error.
	 */
	public static synchronized String[][] store(String sql, Object... params) {
		String[][] result = new String[0][];
		int k = 0;
		try {
			if (store == null)
				store = DriverManager.getConnection("jdbc:sqlite:" + System.getenv("LASSO9_HOME") + "/LassoStore.db");
			for (String one : sql.split(";")) {
				if (one.trim().length() == 0)
					continue;
				try (PreparedStatement stmt = store.prepareStatement(one)) {
					for (int i = 1; i <= stmt.getParameterMetaData().getParameterCount(); i++)
						stmt.setObject(i, params[k++]);
					if (stmt.execute()) {
						ResultSet rs = stmt.getResultSet();
						int n = rs.getMetaData().getColumnCount();
						List<String[]> rows = new ArrayList<String[]>();
						while (rs.next()) {
							String[] row = new String[n];
							for (int i = 0; i < n; i++)
								row[i] = rs.getString(i + 1);
							rows.add(row);
						}
						result = rows.toArray(new String[0][]);
					}
				}
			}
		} catch (SQLException ex) {
			System.err.println("[Lasso host] settings store: " + ex.getMessage());
			return null;
		}
		return result;
	}

	/**
	 * LassoHost FOLDER[,FOLDER...] [-module NAME] [-host ADDRESS] [-props PROPS] [-user USER]
	 * [-password PASSWORD] [-hostschema SCHEMA] [-schema SCHEMA] [-table TABLE] [-database DB]
	 * [-skip N] [-max N] [-statementonly] ACTION[=PARAM]...
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> options = new LinkedHashMap<String, String>();
		List<String> actions = new ArrayList<String>();
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("-statementonly"))
				options.put(args[i], "");
			else if (args[i].startsWith("-"))
				options.put(args[i], args[++i]);
			else
				actions.add(args[i]);
		}
		load(args[0].split(","));
		System.out.println("Modules registered: " + modules.keySet());
		String name = options.get("-module");
		if (name == null && modules.size() == 1)
			name = modules.keySet().iterator().next();
		Module module = modules.get(name);
		if (module == null) {
			System.out.println("No module " + name + ": name one with -module");
			return;
		}
		for (String action : actions) {
			int eq = action.indexOf('=');
			String verb = (eq < 0) ? action : action.substring(0, eq);
			if (!ACTIONS.contains(verb.toUpperCase())) {
				System.out.println(verb + ": not an action, one of " + ACTIONS);
				continue;
			}
			LassoCall call = new LassoCall();
			call.hostID = 1;
			call.hostAddress = options.get("-host");
			call.hostProperties = options.get("-props");
			call.user = options.get("-user");
			call.password = options.get("-password");
			call.hostSchema = options.get("-hostschema");
			call.schema = options.get("-schema");
			call.table = options.get("-table");
			call.database = options.get("-database");
			if (options.containsKey("-skip"))
				call.skipRows = Integer.valueOf(options.get("-skip"));
			if (options.containsKey("-max"))
				call.maxRows = Integer.valueOf(options.get("-max"));
			call.statementOnly = options.containsKey("-statementonly");
			int status = module.call(call, ACTIONS.indexOf(verb.toUpperCase()), new LassoValue("", (eq < 0) ? "" : action.substring(eq + 1)));
			System.out.println(verb + ": status " + status);
			if (call.resultMessage != null)
				System.out.println("  message: " + call.resultMessage);
			if (call.actionStatement != null)
				System.out.println("  statement: " + call.actionStatement);
			for (String[] column : call.columnInfo)
				System.out.println("  column: " + column[0] + " (nullable " + column[1] + ", type " + column[2] + ", protection " + column[3] + ")");
			for (String[] row : call.rows)
				System.out.println("  row: " + String.join(" | ", row));
			if (call.numRowsFound >= 0)
				System.out.println("  found: " + call.numRowsFound);
			for (String result : call.dataSourceResults)
				System.out.println("  result: " + result);
		}
	}
}
