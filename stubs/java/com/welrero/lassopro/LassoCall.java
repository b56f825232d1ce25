package com.welrero.lassopro;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's request object. The host fills the public request fields (null or 0
 * when the request has no such value); each getter fills its holder and returns 0 when the
 * request has the value, NOT_FOUND when it has not. What the connector sets or adds is recorded
 * in the result fields.
 */
public class LassoCall {
	public static final int NOT_FOUND = -1728;

	/* the request */
	public String hostAddress, hostProperties, user, password, hostSchema;
	public int hostID;
	public String schema, table, database;
	public Integer skipRows, maxRows;
	public boolean statementOnly;
	public Object dsConnection;
	public LassoValue primaryKey;
	public int logicalOp;
	public List<LassoValue> inputColumns = new ArrayList<LassoValue>();
	public List<LassoValue> returnColumns = new ArrayList<LassoValue>();
	public List<LassoValue> sortColumns = new ArrayList<LassoValue>();

	/* the result */
	public String actionStatement, resultMessage;
	public int numRowsFound = -1;
	public List<String[]> rows = new ArrayList<String[]>();
	public List<String[]> columnInfo = new ArrayList<String[]>();
	public List<String> dataSourceResults = new ArrayList<String>();

	public int getDataHost(LassoValue host, LassoValue auth) {
		return getDataHost(host, null, auth);
	}

	public int getDataHost(LassoValue host, LassoValue schema, LassoValue auth) {
		if (hostAddress == null)
			return NOT_FOUND;
		if (host != null) {
			host.setName(hostAddress);
			host.setData(text(hostProperties));
		}
		if (schema != null)
			schema.setName(text(hostSchema));
		if (auth != null) {
			auth.setName(text(user));
			auth.setData(text(password));
		}
		return 0;
	}

	public int getDataHostID(IntValue id) {
		return fill(id, (hostID != 0) ? Integer.valueOf(hostID) : null);
	}

	public int getSchemaName(LassoValue v) {
		return fill(v, schema);
	}

	public int getTableName(LassoValue v) {
		return fill(v, table);
	}

	public int getDataSourceName(LassoValue v, LassoValue unused1, LassoValue unused2) {
		return fill(v, database);
	}

	public int getSkipRows(IntValue v) {
		return fill(v, skipRows);
	}

	public int getMaxRows(IntValue v) {
		return fill(v, maxRows);
	}

	public int getIsStatementOnly() {
		return statementOnly ? 0 : NOT_FOUND;
	}

	public Object getDSConnection() {
		return dsConnection;
	}

	public int getPrimaryKeyColumn(LassoValue v) {
		return copy(primaryKey, v);
	}

	public int getLogicalOp(IntValue v) {
		return fill(v, Integer.valueOf(logicalOp));
	}

	public int getInputColumnCount(IntValue v) {
		return fill(v, Integer.valueOf(inputColumns.size()));
	}

	public int getInputColumn(int i, LassoValue v) {
		return copy(inputColumns, i, v);
	}

	public int getReturnColumnCount(IntValue v) {
		return fill(v, Integer.valueOf(returnColumns.size()));
	}

	public int getReturnColumn(int i, LassoValue v) {
		return copy(returnColumns, i, v);
	}

	public int getSortColumnCount(IntValue v) {
		return fill(v, Integer.valueOf(sortColumns.size()));
	}

	public int getSortColumn(int i, LassoValue v) {
		return copy(sortColumns, i, v);
	}

	public void setActionStatement(String s) {
		actionStatement = s;
	}

	public void setResultMessage(String s) {
		resultMessage = s;
	}

	public int setNumRowsFound(int n) {
		numRowsFound = n;
		return 0;
	}

	public int addResultRow(String[] row) {
		rows.add(row.clone());
		return 0;
	}

	public void addColumnInfo(String name, int nullable, int type, int protection) {
		columnInfo.add(new String[] {name, String.valueOf(nullable), String.valueOf(type), String.valueOf(protection)});
	}

	public int addDataSourceResult(String s) {
		dataSourceResults.add(s);
		return 0;
	}

	private static String text(String s) {
		return (s == null) ? "" : s;
	}

	private static int fill(LassoValue v, String data) {
		if (data == null)
			return NOT_FOUND;
		v.setData(data);
		return 0;
	}

	private static int fill(IntValue v, Integer value) {
		if (value == null)
			return NOT_FOUND;
		v.setValue(value.intValue());
		return 0;
	}

	private static int copy(List<LassoValue> list, int i, LassoValue v) {
		return copy((i < list.size()) ? list.get(i) : null, v);
	}

	private static int copy(LassoValue from, LassoValue v) {
		if (from == null)
			return NOT_FOUND;
		v.setName(from.name());
		v.setData(from.data());
		v.setType(from.type());
		return 0;
	}
}
