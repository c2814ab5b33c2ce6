/*
 * Holds one SQL string, its positional parameters and an empty results map; SqlDatabase.execute
 * keeps that same map, so its close or a later direct statement may clear it.
 */
package com.brivolix.app.util.sql;

import java.util.HashMap;
import java.util.Map;

public class SqlQuery {
	private Object[] params;
	private String sql;
	
	private Map<String, Object> results;

	public SqlQuery(String sql, Object[] paramArray) {
		this.sql = sql;
		this.results = new HashMap<String, Object>();
		this.params = paramArray;
	}

	public static SqlQuery of(String sql, Object[] parameters) {
		return new SqlQuery(sql, parameters);
	}

	public String getSql() {
		return this.sql;
	}

	public Object[] getParams() {
		return this.params;
	}

	public Map<String, Object> getResults() {
		return this.results;
	}
}
