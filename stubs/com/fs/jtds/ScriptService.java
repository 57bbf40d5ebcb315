/*
 * Stand-in for the script service of the other app (package com.fs.jtds, bound with the action
 * com.fs.jtds.IScript), which forwards the app's T-SQL to the shop's SQL Server. This one runs it
 * over JDBC on the SQL Server stand-in (SqlServer), through TSqlBridge. See README.
 */
package com.fs.jtds;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class ScriptService extends Service {
	private Connection connection;
	private int updateCount;

	private final IScript.Stub binder = new IScript.Stub() {
		/** 1 when connected, 3 when the server, database, user or password is wrong. */
		@Override
		public int Login(String server, String database, String user, String password) {
			synchronized (ScriptService.this) {
				try {
					connection = DriverManager.getConnection("jdbc:h2:tcp://" + server + "/mem:" + database, user, password);
					return 1;
				} catch (SQLException e) {
					return 3;
				}
			}
		}

		/** The batch's last result set as a JSON array of objects; null on an SQL error. */
		@Override
		public String Query(String sql) {
			synchronized (ScriptService.this) {
				if (connection == null)
					return "_RequestReset_";
				try {
					return run(sql);
				} catch (SQLException | JSONException e) {
					return null;
				}
			}
		}

		/** The statement's update count. */
		@Override
		public int Insert(String sql) {
			synchronized (ScriptService.this) {
				if (connection == null)
					return 0;
				try {
					run(sql);
					return updateCount;
				} catch (SQLException | JSONException e) {
					return 0;
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The host's part, which Android plays when the other app is installed: binds of the app reach
	 * a new ScriptService.
	 */
	public static IScript registerForBinds(Application application) {
		IBinder service = Robolectric.setupService(ScriptService.class).onBind(null);
		Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("com.fs.jtds", ScriptService.class.getName()), service);
		return IScript.Stub.asInterface(service);
	}

	private String run(String batch) throws SQLException, JSONException {
		String result = null;
		try (Statement statement = connection.createStatement()) {
			for (String sql : TSqlBridge.rewrite(batch)) {
				if (statement.execute(sql.replaceAll("(?i)@@rowcount", String.valueOf(updateCount))))
					result = toJson(statement.getResultSet());
				else
					updateCount = statement.getUpdateCount();
			}
		}
		return result;
	}

	private static String toJson(ResultSet rows) throws SQLException, JSONException {
		ResultSetMetaData meta = rows.getMetaData();
		JSONArray array = new JSONArray();
		while (rows.next()) {
			JSONObject row = new JSONObject();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				Object value = rows.getObject(i);
				row.put(meta.getColumnLabel(i), value == null ? JSONObject.NULL
						: value instanceof Number || value instanceof Boolean ? value : value.toString());
			}
			array.put(row);
		}
		return array.toString();
	}
}
