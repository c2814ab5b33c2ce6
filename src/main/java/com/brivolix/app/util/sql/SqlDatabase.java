/*
 * Wraps one JDBC connection to a SQLite file through the SQLDroid driver and keeps the statement
 * and result set of the latest SQL run. open must come first. executeStatement or execute then
 * runs a statement, closing the previous statement and result set, and records the row and column
 * counts. readRow and readAll turn rows of that result into maps from column label to Java value,
 * while queryAll and executeUpdate are shortcuts over execute. Only one result set is live at a
 * time, so its rows must be read before the next statement runs.
 */
package com.brivolix.app.util.sql;

import android.annotation.SuppressLint;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("DefaultLocale") 
public class SqlDatabase {

	// SQLDroidConnection
	private Connection m_Connection = null;
	private Statement m_Statement = null;
	private ResultSet m_ResultSet = null;
	/**
	 * Row count of the current result: 0 when there is none, Integer.MAX_VALUE when the driver
	 * cannot tell.
	 */
	private int m_iRowCount = 0;
	private int m_iColumnCount = 0;
	/**
	 * True only from execute storing m_mapResult until executeStatement resets the flag; while
	 * true, resetState keeps m_mapResult.
	 */
	private boolean m_bAsPrepared = false;
	/**
	 * Holds the very results map of the last SqlQuery given to execute, so clearing it here
	 * empties that query's map; readRow never fills it.
	 */
	private Map<String, Object> m_mapResult = null;

	/**
	 * @Description:在指定路径下打开数据库，如果不存在则新建
	 */
	public void open(String databasePath) throws Exception {
		// Closing first lets open be called again on the same object, releasing the old connection
		// and result state.
		this.close();
		
		// Loading by reflection needs the SQLDroid classes at run time; registration repeats on
		// every open.
		DriverManager.registerDriver((Driver) Class.forName("org.sqldroid.SQLDroidDriver").newInstance());
		// databasePath goes under /data/data/, so "pkg" gives /data/data/pkg/sqldroid.db; SQLite makes the file, not its folder.
		new File("/data/data/" + databasePath).mkdirs();
		this.m_Connection = DriverManager.getConnection("jdbc:sqldroid:/data/data/" + databasePath + "/sqldroid.db");
		// With auto-commit on, each statement is committed as soon as it runs.
		this.m_Connection.setAutoCommit(true);
		
	}

	/**
	 * @Description:关闭数据库
	 */
	public void close() {		
		// Errors while closing are swallowed so each later resource still gets closed; this also
		// empties the results map of the last SqlQuery passed to execute.
		this.m_bAsPrepared = false;
		
		// 清空数据缓存
		if (this.m_mapResult != null) {
			this.m_mapResult.clear();
			this.m_mapResult = null;
		}
		
		if (this.m_ResultSet != null) {
			this.m_iRowCount = 0;
			this.m_iColumnCount = 0;

			try {
				this.m_ResultSet.close();
			} catch (Exception ex) {
			}
			this.m_ResultSet = null;
		}


		if (this.m_Statement != null) {
			try {
				this.m_Statement.close();
			} catch (Exception ex) {
			}
			this.m_Statement = null;
		}

		if (this.m_Connection != null) {
			try {
				this.m_Connection.close();
			} catch (Exception ex) {
			}
			this.m_Connection = null;
		}
		
	}

	/**
	 * @Description:清空状态
	 */
	private void resetState() throws Exception {
		// 如果是非预处理方式，则是执行SqlQuery结构，要清空
		if (!this.m_bAsPrepared && this.m_mapResult != null) {
			// A direct executeStatement call finds the flag false and empties the map that the
			// last execute stored.
			this.m_mapResult.clear();
			this.m_mapResult = null;
		}

		if (this.m_ResultSet != null) {
			this.m_iRowCount = 0;
			this.m_iColumnCount = 0;
			// Unlike in close, errors from closing here propagate to the caller of
			// executeStatement.
			this.m_ResultSet.close();
			this.m_ResultSet = null;
		}

		if (this.m_Statement != null) {
			this.m_Statement.close();
			this.m_Statement = null;
		}

		// Checked after the old statement is closed, so calling any execute method before open
		// fails here.
		if (this.m_Connection == null) {
			throw new Exception("No connection has been created !");
		}
	}

	/**
	 * @Description:以语句的方式执行
	 */
	public int executeStatement(String sql, Object[] params) throws Exception {

		this.resetState();

		// Dropping the flag back to false means the next direct executeStatement call clears the
		// stored map.
		this.m_bAsPrepared = false;
		try {
			// 优先使用可滚动游标，以便取得结果集的行数；不支持时退回只进游标
			this.m_Statement = this.m_Connection.prepareStatement(sql,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
		} catch (Throwable ex) {
			this.m_Statement = this.m_Connection.prepareStatement(sql,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		}

		// 设置参数
		if (params != null) {
			PreparedStatement preparedStatement = (PreparedStatement) this.m_Statement;
			// Parameters bind by position and JDBC counts from 1, so params[0] fills the first ?.
			// The runtime type picks the setter; a null element matches no branch and throws
			// NullPointerException when the error message is built.
			for (int ix = 0; ix < params.length; ix++) {
				// 自动映射数据类型
				if (Boolean.class.isInstance(params[ix])) {
					preparedStatement.setBoolean(ix + 1,Boolean.parseBoolean(params[ix].toString()));
				} else if (Byte.class.isInstance(params[ix])) {
					preparedStatement.setByte(ix + 1,Byte.parseByte(params[ix].toString()));
				} else if (byte[].class.isInstance(params[ix])) {
					preparedStatement.setBytes(ix + 1,(byte[]) params[ix]);
				} else if (Character.class.isInstance(params[ix])
						|| String.class.isInstance(params[ix])) {
					preparedStatement.setString(ix + 1,String.valueOf(params[ix]));
				} else if (Short.class.isInstance(params[ix])) {
					preparedStatement.setShort(ix + 1,Short.parseShort(params[ix].toString()));
				} else if (Integer.class.isInstance(params[ix])) {
					preparedStatement.setInt(ix + 1, Integer.parseInt(params[ix].toString()));
				} else if (Long.class.isInstance(params[ix])) {
					preparedStatement.setLong(ix + 1, Long.parseLong(params[ix].toString()));
				} else if (Float.class.isInstance(params[ix])) {
					preparedStatement.setFloat(ix + 1,Float.parseFloat(params[ix].toString()));
				} else if (Double.class.isInstance(params[ix])) {
					preparedStatement.setDouble(ix + 1,Double.parseDouble(params[ix].toString()));
				} else if (BigDecimal.class.isInstance(params[ix])) {
					preparedStatement.setBigDecimal(ix + 1,new BigDecimal(params[ix].toString()));
				} else if (Date.class.isInstance(params[ix])) {
					// Date, Time and Timestamp go through toString and valueOf, which give back
					// the same value, e.g. a Date prints as yyyy-mm-dd and parses from that text.
					preparedStatement.setDate(ix + 1, Date.valueOf(params[ix].toString()));
				} else if (Time.class.isInstance(params[ix])) {
					preparedStatement.setTime(ix + 1,Time.valueOf(params[ix].toString()));
				} else if (Timestamp.class.isInstance(params[ix])) {
					preparedStatement.setTimestamp(ix + 1,Timestamp.valueOf(params[ix].toString()));
				} else {
					throw new Exception("SQL参数中包含不支持的自动映射数据类型："+ params[ix].getClass().getSimpleName());
				}
			}
		}
		
		// 执行过后得到结果集
		if (((PreparedStatement) this.m_Statement).execute()) {
			// execute() returned true, so the statement produced a result set, as a SELECT does.
			this.m_ResultSet = m_Statement.getResultSet();
			if (this.m_ResultSet != null) {
				// 得到行数和列数
				try {
					// 移动到最后一行取得行数，再回到第一行之前
					this.m_ResultSet.last();											
					// e.g. with three rows last() lands on row 3 and getRow gives 3; with no rows
					// last() does not move and getRow gives 0.
					this.m_iRowCount = this.m_ResultSet.getRow();
					// beforeFirst puts the cursor back so readRow starts from the first row.
					this.m_ResultSet.beforeFirst();

				} catch (Throwable ex) {
					// 现在不知道最多的纪录数，默认处理最大值
					this.m_iRowCount = Integer.MAX_VALUE;
				}

				this.m_iColumnCount = m_ResultSet.getMetaData().getColumnCount();
				// The count may be Integer.MAX_VALUE when the driver could not move to the last
				// row; readAll then stops at the first row that cannot be read.
				return this.m_iRowCount;
			}
		}

		// With no result set, this is the number of changed rows, and -1 (no count) becomes 0;
		// e.g. an UPDATE touching 2 rows returns 2.
		int updateCount = m_Statement.getUpdateCount();
		return updateCount < 0 ? 0 : updateCount;

	}

	/**
	 * @Description:执行sql的封装形式
	 */
	public int execute(SqlQuery sqlQuery) throws Exception {
		// Both fields are set before executeStatement runs; in the other order resetState would
		// clear this query's map.
		this.m_mapResult = sqlQuery.getResults();
		this.m_bAsPrepared = true;

		return this.executeStatement(sqlQuery.getSql(), sqlQuery.getParams());
	}

	/**
	 * @Description:获取结果集中的数据条数
	 */
	public int getRowCount() {
		return m_iRowCount;
	}

	/**
	 * @Description:读取指定纪录的所有列
	 */
	public Map<String, Object> readRow(Map<String, Object> mapResult, int row) throws Exception {
		
	    // A supplied map is reused: this row's columns overwrite its keys, but keys from earlier
	    // rows stay. row is 0-based, and a row at or past getRowCount gives null, e.g. with 3
	    // rows, row 3 returns null.
	    if (mapResult == null) {
	      mapResult = new ConcurrentHashMap<String, Object>();
	    }
		
	    // 判断纪录号是否超出
	    if (row >= this.getRowCount())
	    	return null;
	    
		// 切换到指定纪录出
	    if (m_ResultSet != null) {
	    	// absolute counts from 1, so row 0 asks for cursor position 1.
	    	try {
	    		// If absolute() is unsupported (it throws, or returns false without moving, as
	    		// SQLDroid's does), next() moves one row whatever row asks for, so rows must then
	    		// be read in order 0, 1, 2 and so on.
	    		if (!this.m_ResultSet.absolute(row + 1) && !this.m_ResultSet.next()) {
	    			return null;
	    		}
			} catch (Throwable ex) {
				if (!this.m_ResultSet.next()){
					return null;
				}
			}	 			   	     
	    
	       ResultSetMetaData metaData = m_ResultSet.getMetaData();
			    
	       // 根据列的属性，逐列读取数据
	       for (int i = 1; i <= metaData.getColumnCount(); i++) {
		      // The label follows any SQL alias, e.g. SELECT name AS n stores the value under n;
		      // the column name is used when the label is empty.
		      String strName = metaData.getColumnLabel(i);
		      if (strName == null || strName.length() < 1)
			      strName = metaData.getColumnName(i);
			  	  
              // 根据原始的字段类型，将列的内容转换成对应的java类型
	          switch (metaData.getColumnType(i)) {
	      
              // The declared JDBC type picks the getter and so the stored Java type, e.g. INTEGER
              // gives Integer and VARCHAR gives String.
              case Types.TINYINT:
	            mapResult.put(strName, m_ResultSet.getByte(i));
	            break;
	          case Types.SMALLINT:
	            mapResult.put(strName, m_ResultSet.getShort(i));
	            break;
	          case Types.INTEGER:
	            mapResult.put(strName, m_ResultSet.getInt(i));
	            break;
	          case Types.BIGINT:
	            mapResult.put(strName, m_ResultSet.getLong(i));
	            break;
	          case Types.FLOAT:
	          case Types.REAL:
	            mapResult.put(strName, m_ResultSet.getFloat(i));
	            break;
	          case Types.DOUBLE:
	            mapResult.put(strName, m_ResultSet.getDouble(i));
	            break;
	          case Types.NUMERIC:
	          case Types.DECIMAL:
	            BigDecimal bigDecimal = m_ResultSet.getBigDecimal(i);
	            // ConcurrentHashMap rejects null values, so SQL NULLs become 0, an empty string,
	            // time 0 or an empty array, or (typed NULL) leave their column out; the primitive getters already give 0.
	            if (bigDecimal == null) {
	              bigDecimal = new BigDecimal(0);
	            }
	            mapResult.put(strName, bigDecimal);
	            break;
	          case Types.BIT:
	            mapResult.put(strName, m_ResultSet.getBoolean(i));
	            break;
	          // Strings are fetched by label, not index; when two columns share a label, JDBC
	          // returns the first of them.
	          case Types.CHAR:
	          case Types.VARCHAR:
	          case Types.NVARCHAR:
	          case Types.LONGVARCHAR:
	          case Types.CLOB:
	            // 字符串按列名读取
	            String strValue = m_ResultSet.getString(strName);
	            if (strValue == null) {
	              strValue = "";
	            }
	            mapResult.put(strName, strValue);
	            break;
	          case Types.DATE:
	            java.sql.Date date = m_ResultSet.getDate(i);
	            if (date == null) {
	              date = new java.sql.Date(0);
	            }
	            mapResult.put(strName, date);
	            break;
	          case Types.TIME:
	            java.sql.Time time = m_ResultSet.getTime(i);
	            if (time == null) {
	              time = new java.sql.Time(0);
	            }
	            mapResult.put(strName, time);
	            break;
	          case Types.TIMESTAMP:
	            java.sql.Timestamp timestamp = m_ResultSet
	                .getTimestamp(i);
	            if (timestamp == null) {
	              timestamp = new java.sql.Timestamp(0);
	            }
	            mapResult.put(strName, timestamp);
	            break;
	          case Types.BINARY:
	          case Types.VARBINARY:
	          case Types.LONGVARBINARY:
	          case Types.BLOB:
	            byte[] data = m_ResultSet.getBytes(i);
	            if (data == null) {
	              data = new byte[0];
	            }
	            mapResult.put(strName, data);
	            break;
	          // A value typed NULL can't stand in the map, so its column is left out of the row.
	          case Types.NULL:
	            break;
	          default:
	            // Any other type code ends the row with an exception; columns already read stay in
	            // the map.
	            throw new Exception("SQL结果集中包含不支持的自动映射数据类型："+ metaData.getColumnType(i));
	        }
	        }  
	    }
	 
	    return mapResult;
	}

	/**
	 * @Description:读取数据库中的所有纪录：每一笔纪录调用readRow方法
	 */
	public List<Map<String, Object>> readAll(List<Map<String, Object>> listResult) throws Exception {
	    // A null list is replaced by a new copy-on-write list; a supplied list is appended to.
	    if (listResult == null) {
	      listResult = new CopyOnWriteArrayList<Map<String, Object>>();
	    }
		    
	    // With no result set, as after an update, the list comes back unchanged.
	    if (this.m_ResultSet != null) {	    	
	    	// Each row gets a fresh map, so rows share no keys; reading stops at the first null
	    	// row, which is what ends the loop when the count is Integer.MAX_VALUE.
	    	for (int i = 0; i < this.getRowCount(); i++) {    		
	    		// 读取数据并检测状态
	    		Map<String, Object> one = this.readRow(null, i);
	            if (one != null){
	            	listResult.add(one);
	    		} else{
	    			return listResult;
	    		}	    		
	    	}
	    }
	    
	    return listResult;
	}

	
	public List<Map<String, Object>> queryAll(List<Map<String, Object>> listResult, SqlQuery sqlQuery) throws Exception {
		
		// Lower-casing and trimming let text such as "  SELECT * FROM t" pass; anything else,
		// including WITH queries, is rejected before any statement runs.
		if(!sqlQuery.getSql().toLowerCase().trim().startsWith("select")){
			throw new Exception("the input sql dosen't start with select !");
		}
		
		this.execute(sqlQuery);

		return this.readAll(listResult);
	}
	
	public int executeUpdate(SqlQuery sqlQuery) throws Exception{

		// The SQL is not checked; the result is the changed-row count, or the row count when the
		// SQL yields a result set.
		return this.execute(sqlQuery);
	}
	
}
