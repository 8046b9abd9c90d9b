/*
 * Reads payment rows from a local SQLite payments database and turns them into JSON objects for
 * the controller. Each public read opens a fresh connection through openConnection, runs its query
 * on the shared statement field and then calls closeConnection, so the connection fields only live
 * for one call. Every row gains a provider name looked up through QiwiProvider. Failures are
 * printed and swallowed, so callers get 0 or an empty object instead of an exception.
 */
package ru.syvovel.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ru.syvovel.controllers.QIWIController;

/**
 * Класс QiwiPayments
 * 
 * Данный класс получает данные из БД Qiwi
 */
public class QiwiPayments {

	/**
	 * Cached terminal ID; 0 means not read yet, and it is also what getRecordsFromID and
	 * getRecordsFromIDS put under "terminal" until getTerminalID succeeds.
	 */
	private long id_terminal = 0;
	
	private Connection connection;
	private Statement statement;
	private File db_file;
	
	private QIWIController controller;
	
	/**
	 * Конструктор
	 * @param controller
	 */
	public QiwiPayments(QIWIController controller) {
		this.controller = controller;
	}
	
	/**
	 * Получаем id терминала из БД
	 * @return long
	 */
	public long getTerminalID() {
		// Only the first successful read touches the database; later calls return the cached
		// value.
		if(this.id_terminal == 0) {
			try {
				boolean connected = this.openConnection();
				if(!connected)
					throw new Exception();
				ResultSet result = statement.executeQuery("SELECT terminalID FROM payments LIMIT 1");
				// On an empty table next() returns false and getLong throws, so the ID stays 0 and
				// the caller can retry.
				result.next();
				this.id_terminal = result.getLong("terminalID");
				
			} catch (Exception ex) {
				System.out.println("[Qiwi][PaymentsError] " + ex.toString());
				ex.printStackTrace();
			}
			// Sits outside the try so the connection is closed on both success and failure.
			this.closeConnection();
		}
		
		return this.id_terminal;
	}

	/**
	 * Получаем список всех переводов с последнего id
	 * @param id
	 * @return JSONObject
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getRecordsFromID(int id) {
		JSONArray rows = new JSONArray();
		JSONObject answer = new JSONObject();
		
		try {
			boolean connected = this.openConnection();
			if(!connected)
				throw new Exception();
			
			// Rows with a transactionNumber strictly greater than id are returned, e.g. id 10
			// yields 11 and up.
			ResultSet result = statement.executeQuery("SELECT * FROM payments WHERE `transactionNumber` > " + Integer.toString(id));
			
			ResultSetMetaData metadata = result.getMetaData();
            int columns = metadata.getColumnCount();

            while (result.next()) {
                JSONObject row = new JSONObject();
                // JDBC columns are 1-based; every value is read as a string, so numbers reach the
                // JSON as text.
                for(int i = 1; i <= columns; i++) {
                	String column = metadata.getColumnName(i);
                	String value = result.getString(i);
                	row.put(column, value);
                }
                
                // Added after the column copy, so it replaces any column with the same name.
                String providerTitle = QiwiProvider.instance().getTitle(result.getString("providerID"));
                row.put("providerTitle", providerTitle);
                
                rows.add(row);
            }
            // Both keys are set only after all rows are read, so a failure returns an empty
            // object.
            answer.put("terminal", this.id_terminal);
            answer.put("rows", rows);
            this.closeConnection();
			
		} catch (Exception ex) {
			System.out.println("[Qiwi][PaymentsError] " + ex.toString());
			ex.printStackTrace();
		}
		
		return answer;
	}
	
	/**
	 * Получаем переводы по списку id
	 * @param ids
	 * @return JSONObject
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getRecordsFromIDS(ArrayList ids) {
		JSONArray rows = new JSONArray();
		JSONObject answer = new JSONObject();
		
		try {
			boolean connected = this.openConnection();
			if(!connected)
				throw new Exception();
			String in_condition = "";
			// Builds a quoted, comma-separated list, e.g. ids 5 and 7 give '5','7'.
			for(int i = 0; i < ids.size(); i++) {
				if(i > 0) 
					in_condition += ",";
				// Each element must unbox to an Integer; any other type throws and the method
				// returns an empty object.
				in_condition += "'" + Integer.toString((int)ids.get(i)) + "'"; 
			}
			
			ResultSet result = statement.executeQuery("SELECT * FROM payments WHERE `transactionNumber` in (" + in_condition + ")");
			
			ResultSetMetaData metadata = result.getMetaData();
            int columns = metadata.getColumnCount();

            while (result.next()) {
                JSONObject row = new JSONObject();
                for(int i = 1; i <= columns; i++) {
                	String column = metadata.getColumnName(i);
                	String value = result.getString(i);
                	row.put(column, value);
                }
                
                String providerTitle = QiwiProvider.instance().getTitle(result.getString("providerID"));
                row.put("providerTitle", providerTitle);
                
                rows.add(row);
            }
            answer.put("terminal", this.id_terminal);
            answer.put("rows", rows);
            this.closeConnection();
			
		} catch (Exception ex) {
			System.out.println("[Qiwi][PaymentsError] " + ex.toString());
			ex.printStackTrace();
		}
		
		return answer;
	}
	
	/**
	 * Открываем соединение с БД
	 * @return boolean
	 */
	private boolean openConnection() throws Exception {
		try {
	        String path = "";
	        
	        // The database path depends on the OS: a fixed location under the user's home
	        // directory on Linux, otherwise under the APPDATA environment folder.
	        if (System.getProperty("os.name").contains("Linux")) {
	            path = "/home/" + System.getProperty("user.name") + "/PlayOnLinux's virtual drives/QiwiCachier/drive_c/users/cashier/Application Data/osmp/qiwicashier/payments.db";
	        }
	        else {
	        	path = System.getenv("APPDATA") + "/osmp/qiwicashier/payments.db";
	        }
	        
	        db_file = new File(path);
	        
	        // A missing file is reported to the user through the controller's applet and turns
	        // into false, which the callers convert into an exception.
	        if(!db_file.exists()) {
	        	this.controller.applet.error("[QIWI] Не найден файл БД!");
	        	return false;
	        }
			connection = DriverManager.getConnection("jdbc:sqlite:" + db_file.getAbsoluteFile());
			statement = connection.createStatement();
			
			return true;
		} catch (Exception ex) {
			System.out.println("[Qiwi][PaymentsError] " + ex.toString());
			ex.printStackTrace();
			return false;
		} 
	}
	
	/**
	 * Закрываем соединение с БД
	 */
	private void closeConnection() {
		try{
			// Null checks cover the case where openConnection never got as far as creating these
			// objects.
			if(statement != null)
				statement.close();

			if(connection != null)
				connection.close();
			db_file = null;
			
		}catch(Exception ex){
			System.out.println("[Qiwi][PaymentsError] " + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * В методе финализации закрываем БД
	 */
	@Override
	protected void finalize() throws Throwable {
		// Releases the connection if the object is collected while one is still held.
		this.closeConnection();
		super.finalize();
	}
}
