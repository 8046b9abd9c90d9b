/*
 * Tests how QIWIController, QiwiPayments and SOAP exchange transfers with the back-end service.
 * Before each test, output is captured and SQLite databases payments.db and providers.db are built
 * from the SQL scripts in stubs/qiwicashier. After each test they are deleted and the emptied
 * directories are removed. One test runs the controller against an in-process Axis2 server hosting
 * the stub service. The others read rows straight from QiwiPayments and check how a missing server
 * and a missing database file are reported.
 */
package ru.syvovel.controllers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.axis2.AxisFault;
import org.apache.axis2.engine.AxisServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import qiwicontroller.QiwiControllerService;
import ru.syvovel.Output;
import ru.syvovel.database.QiwiPayments;
import ru.syvovel.main.applet;
import ru.syvovel.network.SOAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Обмен переводами QIWI Кассира с back-end сервисом
 */
public class QIWIControllerTest {

    /**
     * The databases are created under this path; removeDatabases climbs back up it until it
     * reaches the directory named after user.name.
     */
    private static final File DIR = new File("/home/" + System.getProperty("user.name")
            + "/PlayOnLinux's virtual drives/QiwiCachier/drive_c/users/cashier/Application Data/osmp/qiwicashier");

    @Before
    public void setUp() throws Exception {
        Output.capture();
        DIR.mkdirs();
        for (String name : new String[] {"payments", "providers"}) {
            // Paths are relative to the working directory, so tests must run from the project
            // root.
            String sql = new String(Files.readAllBytes(Paths.get("stubs/qiwicashier/" + name + ".sql")), StandardCharsets.UTF_8);
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(DIR, name + ".db"));
                    Statement statement = connection.createStatement()) {
                // Each statement is executed on its own; blank pieces, such as the text after the
                // final ';', are skipped.
                for (String query : sql.split(";")) {
                    if (!query.trim().isEmpty()) {
                        statement.execute(query);
                    }
                }
            }
        }
    }

    @After
    public void removeDatabases() {
        new File(DIR, "payments.db").delete();
        new File(DIR, "providers.db").delete();
        // Deletes from the deepest directory upward and stops before the user-named directory;
        // File.delete fails on a non-empty directory, so directories that still hold other files
        // stay. Calling this a second time, as the last test does, simply finds nothing to delete.
        for (File dir = DIR; !dir.getName().equals(System.getProperty("user.name")); dir = dir.getParentFile()) {
            dir.delete();
        }
    }

    /**
     * Joins the transactionNumber of each row with spaces, e.g. "3 4"; no rows give "".
     */
    private static String ids(JSONObject answer) {
        String ids = "";
        for (Object row : (JSONArray) answer.get("rows")) {
            ids += ((JSONObject) row).get("transactionNumber") + " ";
        }
        return ids.trim();
    }

    @Test
    public void controllerSendsPaymentsThenDeferredAgain() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave the service
        // deployed for later tests.
        AxisServer server = new AxisServer();
        server.deployService(QiwiControllerService.class.getName());
        try {
            new QIWIController();
            // The test waits for transaction 3 to appear twice before counting providers and
            // deferred statuses, because the checks expect some rows to be printed twice.
            Output.await("\"transactionNumber\":\"3\"", 2);
            assertTrue(Output.text().contains("[Qiwi] Terminal ID == 10254678"));
            assertEquals(2, Output.count("\"providerTitle\":\"МТС\""));
            assertEquals(1, Output.count("\"providerTitle\":\"Билайн\""));
            assertEquals(2, Output.count("\"providerTitle\":\"Ростелеком, домашний интернет\""));
            assertEquals(2, Output.count("\"status\":\"deferred\""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void paymentsAreReadAboveIDAndByList() {
        QiwiPayments payments = new QiwiPayments(null);
        // Only rows numbered above 2 are returned, so rows 3 and 4 are expected, in ascending
        // order.
        JSONObject answer = payments.getRecordsFromID(2);
        assertEquals("3 4", ids(answer));
        assertEquals("Ростелеком, домашний интернет", ((JSONObject) ((JSONArray) answer.get("rows")).get(0)).get("providerTitle"));
        assertEquals("1 3", ids(payments.getRecordsFromIDS(new ArrayList<>(Arrays.asList(1, 3)))));
        // An empty ID list gives an answer with no rows rather than an error.
        assertEquals("", ids(payments.getRecordsFromIDS(new ArrayList<>())));
    }

    @Test
    public void missingDatabaseAndServerAreReported() throws Exception {
        // без сервера цикл не читает переводы с нулевой позиции и ждет следующей минуты
        new QIWIController();
        // No server is deployed in this test, so the controller's SOAP call is expected to fail.
        Output.await("[Qiwi][SoapError]", 1);
        // The extra second checks that the failed loop neither retries "Getting last ID" nor goes
        // on to read all transactions.
        Thread.sleep(1000);
        assertEquals(1, Output.count("[QIWI] Getting last ID"));
        assertFalse(Output.text().contains("[QIWI] Getting all transactions"));
        // A SOAP client with no server behind it must raise AxisFault on both operations.
        SOAP soap = new SOAP(null);
        assertThrows(AxisFault.class, () -> soap.sendPayments("{}"));
        assertThrows(AxisFault.class, () -> soap.getUnpayedIDS(10254678));

        // With the database files gone, applet init has to report the missing file on the page
        // console.
        removeDatabases();
        new applet().init();
        Output.await("console.error('[QIWI] Не найден файл БД!')", 1);
    }
}
