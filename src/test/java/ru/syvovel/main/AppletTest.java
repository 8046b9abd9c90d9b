/*
 * Drives the applet the way the shop page script calls it, checking page events and register tape
 * lines in captured standard output. Before each test, output is captured and a new applet is
 * initialised and bound to "#kkm". The activatePrinter helper starts a print job, waits until it
 * has finished and parses every printer event triggered since the test began. Tests cover sales,
 * refunds, session commands, reports, the test check, card payment, starting the cashier and error
 * reporting.
 */
package ru.syvovel.main;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;

import ru.syvovel.Output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Аплет так, как его вызывает скрипт страницы
 */
public class AppletTest {

    /**
     * Printer model name that the page passes to activatePrinter for the cash register.
     */
    private static final String PRINTER = "SHTRIH_FR_K_PRINTER";

    private applet applet;

    @Before
    public void setUp() throws Exception {
        Output.capture();
        applet = new applet();
        applet.init();
        // Without this binding, printer calls only log that setDOMObject is missing, as the last
        // test shows.
        applet.setDOMObject("#kkm");
    }

    /**
     * Запускаем печать и ждем событие end_of_printing
     * @return все события страницы с начала теста
     */
    private List<JSONObject> activatePrinter(String json) throws Exception {
        // Counting first lets a test print several times: each run is expected to add two more
        // occurrences of the text, so the wait targets before + 2.
        int before = Output.count("end_of_printing");
        applet.activatePrinter(PRINTER, json, "printer");
        Output.await("end_of_printing", before + 2);
        List<JSONObject> events = new ArrayList<>();
        // Extracts the JSON argument of each trigger line; because "." does not match a newline,
        // each match stays within one printed line. Events from earlier runs in the same test are
        // included.
        Matcher event = Pattern.compile("\\$\\('#kkm'\\)\\.trigger\\('printer', JSON\\.parse\\('(.*)'\\)\\);").matcher(Output.text());
        while (event.find()) {
            events.add((JSONObject) new JSONParser().parse(event.group(1)));
        }
        return events;
    }

    private static JSONObject last(List<JSONObject> events) {
        // After a finished run, the last event is expected to be the end_of_printing event.
        return events.get(events.size() - 1);
    }

    @Test
    public void printSendsProductRowsAndDocumentNumber() throws Exception {
        List<JSONObject> events = activatePrinter("{\"action\":\"print\",\"password\":\"30\",\"goods\":["
                + "{\"title\":\"Хлеб\",\"count\":2,\"price\":35.5},"
                + "{\"title\":\"Сотовый телефон samsung i8160 Galaxy Ace 2\",\"count\":1,\"price\":100}]}");
        // One printing_product_row event per good plus the final end_of_printing event.
        assertEquals(3, events.size());
        assertEquals("printing_product_row", events.get(0).get("action"));
        assertEquals("printing_product_row", events.get(1).get("action"));
        assertEquals("end_of_printing", last(events).get("action"));
        assertEquals(0L, last(events).get("status"));

        Matcher closed = Pattern.compile("Закрываю чек №(\\d+)").matcher(Output.text());
        assertTrue(closed.find());
        // json-simple parses integers as Long, and the reported document number is one past the
        // closed check: "Закрываю чек №41" means 42.
        assertEquals(Long.parseLong(closed.group(1)) + 1, last(events).get("document_number"));

        String tape = Output.text();
        assertTrue(tape.contains("[AddIn.DrvFR] ПРОДАЖА\n"));
        assertTrue(tape.contains("[AddIn.DrvFR] Хлеб 2 x 35,5\n"));
        // The long title is wrapped onto two tape lines.
        assertTrue(tape.contains("[AddIn.DrvFR]  Сотовый телефон samsung i8160\n"));
        assertTrue(tape.contains("[AddIn.DrvFR] Galaxy Ace 2\n"));
        // The total is 2 × 35.5 + 100 = 171.0, printed with a decimal comma.
        assertTrue(tape.contains("[AddIn.DrvFR] ИТОГ 171,0\n"));
    }

    @Test
    public void refundPrintsReturnCheck() throws Exception {
        List<JSONObject> events = activatePrinter("{\"action\":\"refund\",\"password\":\"30\",\"goods\":["
                + "{\"title\":\"Хлеб\",\"count\":1,\"price\":35}]}");
        assertEquals("printing_product_row", events.get(0).get("action"));
        assertEquals(0L, last(events).get("status"));
        // The document number is not fixed; only its type is checked.
        assertTrue(last(events).get("document_number") instanceof Long);
        assertTrue(Output.text().contains("[AddIn.DrvFR] ЧЕК ВОЗВРАТА\n"));
        assertTrue(Output.text().contains("[AddIn.DrvFR] Хлеб 1 x 35,0\n"));
        assertTrue(Output.text().contains("[AddIn.DrvFR] ИТОГ 35,0\n"));
    }

    @Test
    public void sessionContinueAbortAndCutReachRegister() throws Exception {
        // Each pair maps a page action to the register command name expected on the tape.
        String[][] actions = {{"open_session", "OpenSession"}, {"continue_print", "ContinuePrint"},
                {"abort", "CancelCheck"}, {"cut", "CutCheck"}};
        for (String[] action : actions) {
            List<JSONObject> events = activatePrinter("{\"action\":\"" + action[0] + "\",\"password\":\"30\"}");
            assertEquals("end_of_printing", last(events).get("action"));
            assertEquals(0L, last(events).get("status"));
            assertTrue(Output.text().contains("[AddIn.DrvFR] " + action[1] + "\n"));
        }
    }

    @Test
    public void reportPrintsEachTypeAndRejectsUnknownType() throws Exception {
        String[][] reports = {{"department_report", "PrintDepartmentReport"}, {"operation_reg", "PrintOperationReg"},
                {"report_with_cleaning", "PrintReportWithCleaning"}, {"report_without_cleaning", "PrintReportWithoutCleaning"},
                {"tax_report", "PrintTaxReport"}};
        for (String[] report : reports) {
            List<JSONObject> events = activatePrinter("{\"action\":\"report\",\"password\":\"30\",\"type\":\"" + report[0] + "\"}");
            assertEquals(0L, last(events).get("status"));
            assertTrue(Output.text().contains("[AddIn.DrvFR] " + report[1] + "\n"));
        }

        // For an unknown report type no end_of_printing is awaited; the test waits for this exact
        // error event instead.
        applet.activatePrinter(PRINTER, "{\"action\":\"report\",\"password\":\"30\",\"type\":\"x_report\"}", "printer");
        Output.await("$('#kkm').trigger('printer', JSON.parse('{\"status_description\":\"\",\"action\":\"error_no_such_report_type\",\"status\":0}'));", 1);
    }

    @Test
    public void testPrinterPrintsTestCheck() throws Exception {
        applet.testPrinter();
        // Beep is awaited as the sign that the test check has been printed.
        Output.await("[AddIn.DrvFR] Beep", 1);
        assertTrue(Output.text().contains("console.log('... Модель принтера : 6 ...')"));
        assertEquals(4, Output.count("[AddIn.DrvFR] Сотовый телефон samsung i8160 Galaxy\n"));
        assertTrue(Output.text().contains("[AddIn.DrvFR] ИТОГ 41960\n"));
    }

    @Test
    public void payShowsCardExpiryDate() throws Exception {
        // The clearing message is awaited as the end of the payment before the card expiry line is
        // checked.
        applet.activatePOS("VeriFoneVX810", "{\"action\":\"pay\"}", "pos");
        Output.await("console.log('... Очищаю данные ...')", 1);
        assertTrue(Output.text().contains("console.log('... Окончание действия карты 12/28 ...')"));
    }

    @Test
    public void runQiwiStartsCashier() throws Exception {
        // The log is read from TMPDIR, or /tmp when it is unset. The line count taken before the
        // call lets the test check only the line the launch appends, polling for up to about 10
        // seconds.
        File log = new File(System.getenv("TMPDIR") == null ? "/tmp" : System.getenv("TMPDIR"), "qiwicashier.log");
        int before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
        applet.runQiwi();
        for (int i = 0; i < 100 && (!log.exists() || Files.readAllLines(log.toPath()).size() == before); i++) {
            Thread.sleep(100);
        }
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(before + 1, lines.size());
        assertEquals("QIWI Cashier started", lines.get(before));
    }

    @Test
    public void printerAndPOSErrorsAreReported() throws Exception {
        // A new applet without setDOMObject reports the problem at once, so no wait is needed
        // before the check.
        applet page = new applet();
        page.init();
        page.activatePrinter(PRINTER, "{\"action\":\"print\"}", "printer");
        assertTrue(Output.text().contains("console.log('... Не указан объект. Нужно вызвать метод setDOMObject ...')"));

        applet.activatePrinter("EPSON_TM", "{}", "printer");
        assertTrue(Output.text().contains("console.error('[PRINTER] Нет такого принтера.')"));

        applet.activatePrinter(PRINTER, "{\"action\":\"print_all\",\"password\":\"30\"}", "printer");
        // An unknown action is reported asynchronously, so it is awaited.
        Output.await("console.error('[SHTRIH_FR_K] Нет такого действия')", 1);

        // With password 31 the run ends in a fatal_error event followed by status 79, and no sale
        // reaches the tape.
        List<JSONObject> events = activatePrinter("{\"action\":\"print\",\"password\":\"31\",\"goods\":[]}");
        assertEquals("fatal_error", events.get(events.size() - 2).get("action"));
        assertEquals(79L, last(events).get("status"));
        assertFalse(Output.text().contains("[AddIn.DrvFR] ПРОДАЖА"));

        // An unknown POS model is reported at once on the page console.
        applet.activatePOS("Ingenico", "{\"action\":\"pay\"}", "pos");
        assertTrue(Output.text().contains("console.log('Неизвестная модель POS терминала!')"));
    }
}
