/*
 * Looks up a provider's long name by its ID in a separate SQLite providers database, reached
 * through one lazily created shared instance. Each getTitle call opens its own connection, runs a
 * parameterised query and closes it.
 */
package ru.syvovel.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Класс QiwiProvider
 * 
 * Данный класс получает названия провайдеров из БД Qiwi
 */
public class QiwiProvider {
	
	/**
	 * Volatile so that the double-checked locking in instance() never hands out a partly
	 * constructed object.
	 */
	private static volatile QiwiProvider instance;
	
	/**
	 * Создаем singleton
	 * @return QiwiProvider
	 */
	public static QiwiProvider instance() {
        if (instance == null) {
            synchronized (QiwiProvider.class) {
                if (instance == null) {
                	instance = new QiwiProvider();
                }
            }
        }
        return instance;
    }
	
	/**
	 * Получаем название провайдера по id из БД
	 * @return String
	 */
	public String getTitle(String id) {
		// Returned as is when the ID is not found or any step fails.
		String title = "";		
		try {
	        String path = "";
	        
	        // Same OS-dependent directory choice as the payments database, but with the providers
	        // file.
	        if (System.getProperty("os.name").contains("Linux")) {
	            path = "/home/" + System.getProperty("user.name") + "/PlayOnLinux's virtual drives/QiwiCachier/drive_c/users/cashier/Application Data/osmp/qiwicashier/providers.db";
	        }
	        else {
	        	path = System.getenv("APPDATA") + "/osmp/qiwicashier/providers.db";
	        }
	        File db_file = new File(path);
			Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db_file.getAbsoluteFile());
			
			String sql = "SELECT `providerID`, `longName` FROM `providers` WHERE `providerID` = ? LIMIT 1";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, id);
			
			ResultSet result = statement.executeQuery();
			// LIMIT 1 means at most one pass, so the title is the single matching longName.
			while(result.next()) {
				title = result.getString("longName");
			}
			
			statement.close();
			connection.close();
		} catch (Exception ex) {
			System.out.println("[Qiwi][ProvidersError] " + ex.toString());
			ex.printStackTrace();
		}
		return title;
	}	
}
