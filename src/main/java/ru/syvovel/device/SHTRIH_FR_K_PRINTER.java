/*
 * Drives a fiscal receipt printer through the AddIn.DrvFR ActiveX driver for a PrinterController,
 * acting on a JSON request. setController must be called first, because setJSON already logs
 * through the controller. setJSON then stores the parsed request, and run passes its "action" to
 * manage. Each action resets the reply state, opens a fresh driver connection with the request's
 * password, calls driver methods by name, copies ResultCode and its description, and sends a JSON
 * reply to the controller. Sale and refund receipts follow the same flow and differ only in check
 * type, document title and the per-item driver call.
 */
package ru.syvovel.device;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ru.syvovel.controllers.PrinterController;
import ru.syvovel.miscellaneous.abstractPrinter;

/**
 *
 * @desc Фискальный регистратор
 * @project plugin
 * @name SHTRIH_FR_K_PRINTER
 *
 */
public class SHTRIH_FR_K_PRINTER extends abstractPrinter {

    /**
     * Driver object, replaced with a new instance on every connect; all later driver calls go to
     * whatever instance connect created last.
     */
    ActiveXComponent printer = null;

    /**
     * Parsed request; the action, password, goods list and report type are all read from it.
     */
    private JSONObject object = null;

    private PrinterController controller = null;

    /**
     * Last ResultCode copied by get_status; print and refund treat zero as the only value that
     * lets a check be opened.
     */
    private int status;
    /**
     * Reply built up during one action and reused by every send_status call, so keys such as
     * document_number stay in later messages of the same action.
     */
    private JSONObject answer;
    private String status_description;
    /**
     * Maps the request's "type" value to the driver method name that report invokes.
     */
    HashMap reports_map;

    @Override
    public void setJSON(String str_json) throws Exception {
        controller.applet.warn("[SHTRIH_FR_K] Начинаю парсинг JSON");
        JSONParser parser = new JSONParser();
        // A malformed string makes the parser throw, and a top level that is not a JSON object
        // fails the cast; either way the exception reaches the caller.
        this.object = (JSONObject) parser.parse(str_json);
    }

    @Override
    public void setController(PrinterController controller_class) throws Exception {
        this.controller = controller_class;
    }

    @Override
    public void run() {
        // A request without "action" yields null, and a switch on a null String throws
        // NullPointerException, which manage catches and logs.
        manage((String) object.get("action"));
    }

    @Override
    public void manage(String action) {
        try {
            // Runs before every action, so the reply, status fields and report map start fresh
            // each time.
            initialize();
            switch (action) {
                case "open_session":
                    controller.applet.warn("[SHTRIH_FR_K] Открытие смены");
                    open_session();
                    break;
                case "print":
                    controller.applet.warn("[SHTRIH_FR_K] Печать чека");
                    print();
                    break;
                case "refund":
                    controller.applet.warn("[SHTRIH_FR_K] Печать чека возврата");
                    refund();
                    break;
                case "continue_print":
                    controller.applet.warn("[SHTRIH_FR_K] Попытка продолжить печать после сбоя");
                    continuePrint();
                    break;
                case "abort":
                    controller.applet.warn("[SHTRIH_FR_K] Попытка аннулировать чек");
                    abort();
                    break;
                case "report":
                    controller.applet.warn("[SHTRIH_FR_K] Печать отчета");
                    report();
                    break;
                case "cut":
                    controller.applet.warn("[SHTRIH_FR_K] Отрезка ленты");
                    cut();
                    break;
                default:
                    controller.applet.error("[SHTRIH_FR_K] Нет такого действия");
                    break;
            }
        } catch (Exception ex) {
            // Any exception from an action, such as a non-numeric password or a failing driver
            // call, is only logged; no status reply is sent in that case.
            controller.logMessage(ex.toString());
        }
    }

    @Override
    public void get_status() {
        // No driver method is called here; only the two properties are copied into the fields that
        // send_status reports.
        status = printer.getPropertyAsInt("ResultCode");
        status_description = printer.getPropertyAsString("ResultCodeDescription");
    }

    @Override
    public void send_status(String action) throws Exception {
        // Each call overwrites these three keys in the shared reply, which is then logged and
        // passed to the controller as text.
        answer.put("action", action);
        answer.put("status", status);
        answer.put("status_description", status_description);
        controller.logMessage(answer.toJSONString());
        controller.invokeEvent(answer.toJSONString());
    }

    @Override
    public void open_session() throws Exception {
        connect();

        //открытие смены
        printer.invoke("OpenSession");

        disconnect();

        // The status is read after Disconnect here, so the reply carries the driver's code from
        // that point.
        get_status();
        send_status("end_of_printing");
    }

    @Override
    public void connect() throws Exception {
        //создание экземпляра класса принтера
        controller.applet.log("[SHTRIH_FR_K] Создаю экземпляр принтера");
        // A new driver instance is created on each connect.
        printer = new ActiveXComponent("AddIn.DrvFR");
        //установка пароля
        controller.applet.log("[SHTRIH_FR_K] Устанавливаю пароль");
        // The password arrives as a JSON string; Integer.parseInt throws NumberFormatException for
        // non-numeric text, and manage only logs it.
        printer.setProperty("Password", Integer.parseInt((String) object.get("password")));
        controller.applet.warn("[SHTRIH_FR_K] Устанавливаю соединение с принтером");
        printer.invoke("Connect");
    }

    @Override
    public void disconnect() throws Exception {
        controller.applet.warn("[SHTRIH_FR_K] Разрываю соединение");
        printer.invoke("Disconnect");
    }

    @Override
    public void initialize() {
        answer = new JSONObject();
        status = 0;
        status_description = "";
        // Rebuilt on every initialize, so the request's "type" must equal one of these five keys
        // exactly.
        this.reports_map = new HashMap();
        reports_map.put("department_report", "PrintDepartmentReport");
        reports_map.put("operation_reg", "PrintOperationReg");
        reports_map.put("report_with_cleaning", "PrintReportWithCleaning");
        reports_map.put("report_without_cleaning", "PrintReportWithoutCleaning");
        reports_map.put("tax_report", "PrintTaxReport");
    }

    @Override
    public void print() throws Exception {
        //подключение
        connect();

        // Checked right after Connect: any non-zero code stops the action before a check is
        // opened.
        get_status();

        //если статус есть, то печать прекращается
        if (status != 0) {
            // In this branch no check is opened, and end_of_printing still follows this
            // fatal_error message once the status is read again.
            send_status("fatal_error");
        } else {

            //начало печати чека
            print_top_of_check();

            //печать позиций чека
            double total = print_products_of_check();

            //конец печати чека
            print_bottom_of_check(total);

            // DocumentNumber is read after CloseCheck, and that value plus one goes into the
            // reply.
            answer.put("document_number", printer.getPropertyAsInt("DocumentNumber") + 1);

            //завершение соединения
            disconnect();
        }
        get_status();
        send_status("end_of_printing");
    }

    private void print_top_of_check() throws Exception {
        controller.applet.log("[SHTRIH_FR_K] Выставляю тип чека");
        // Type 0 marks a sale; refunds set 2 and otherwise send the same sequence of calls.
        printer.setProperty("CheckType", 0);

        controller.applet.log("[SHTRIH_FR_K] Открываю чек");
        printer.invoke("OpenCheck");

        controller.applet.log("[SHTRIH_FR_K] Выбираю ленты печати");
        printer.setProperty("UseReceiptRibbon", new Variant(true));
        printer.setProperty("UseJournalRibbon", new Variant(true));

        //заголовок
        controller.applet.log("[SHTRIH_FR_K] Указываю заголовок и печатаю его");
        // The title is printed once, right after OpenCheck and before any item lines.
        printer.setProperty("DocumentName", "ПРОДАЖА");
        printer.invoke("PrintDocumentTitle");
    }

    private double print_products_of_check() throws Exception {
        // Running sum of price times count over all goods, e.g. two items at 12.5 and one at 3.0
        // give 28.0.
        double total = 0;

        //получение списка товаров
        controller.applet.log("[SHTRIH_FR_K] Получаю список товаров");
        JSONArray goods = (JSONArray) object.get("goods");

        Iterator<JSONObject> goodsIterator = goods.iterator();
        while (goodsIterator.hasNext()) {

            //сигнал о том, что началась печать новой строки товара
            send_status("printing_product_row");

            JSONObject product = goodsIterator.next();

            //получение свойств каждого товара
            String title = (String) product.get("title");
            // json-simple returns whole numbers as Long, so a count with a fraction fails this
            // cast; price accepts any Number, Long or Double.
            Integer count = ((Long) product.get("count")).intValue();
            double price = ((Number) product.get("price")).doubleValue();

            total += price * count;

            controller.applet.log("[SHTRIH_FR_K] Обрабатываю товар " + title + " ( "
                    + Integer.toString(count) + ", " + Double.toString(price) + " руб. за штуку ) ...");

            //выставляются свойства; длинное название печатается отдельными строками
            controller.applet.log("[SHTRIH_FR_K] Выставляю свойства для принтера");
            // Names over 34 characters are printed line by line beforehand and the sale line gets
            // an empty name; shorter names go into the sale line itself.
            if (title.length() > 34) {
                print_product_title(title);
                printer.setProperty("StringForPrinting", "");
            } else {
                printer.setProperty("StringForPrinting", title);
            }

            controller.applet.log("[SHTRIH_FR_K] Выставляю количество товара ( " + Integer.toString(count) + " )");
            // Quantity is passed as a whole-number string, e.g. 3 becomes "3".
            printer.setProperty("Quantity", Integer.toString(count));
            controller.applet.log("[SHTRIH_FR_K] Выставляю цену товара ( " + Double.toString(price) + " )");
            // The driver receives the price with a comma as decimal separator: 12.5 becomes
            // "12,5".
            printer.setProperty("Price", Double.toString(price).replace('.', ','));

            //выполняем продажу
            controller.applet.log("[SHTRIH_FR_K] Выполняю продажу");
            printer.invoke("Sale");

            // Waits 100 ms after each Sale before the next row notice and item.
            Thread.sleep(100);
        }

        return total;
    }

    /**
     * Wraps a long name greedily into rows of about 34 characters and prints each row as a
     * separate line with PrintString. Words are split on single spaces, and a word that does not
     * fit starts a new row.
     */
    private void print_product_title(String title) throws Exception {
        controller.applet.log("[SHTRIH_FR_K] Выставляю название товара");
        // Row number to row text; keys are autoboxed Integers, so map.get(i) with an int index
        // finds them.
        HashMap map = new HashMap();
        String line = "";
        int row_id = 0;
        int symbols_in_line = 34;

        String[] words = title.split(" ");

        for (int i = 0; i < words.length; i++) {
            line = "";
            if (map.containsKey(row_id)) {
                line = (String) map.get(row_id);
            }
            int length_of_word = words[i].length();
            int length_of_line = line.length();

            // Example with words of 20, 10 and 8 characters: the first makes row 0 of 21
            // characters, the second fits (10+21=31), the third does not (8+32=40) and starts row
            // 1.
            if (length_of_word + length_of_line <= symbols_in_line) {
                // A space is added before every word that joins a row, including the first word of
                // row 0; that space is not counted in the length check above.
                line += " " + words[i];
                map.put(row_id, line);
            } else {
                row_id++;
                line = words[i];
                map.put(row_id, line);
            }
        }

        // Prints rows in key order from 0 to size minus 1, each as its own line.
        for (int i = 0; i < map.size(); i++) {
            printer.setProperty("StringForPrinting", (String) map.get(i));
            printer.invoke("PrintString");
        }
    }

    private void print_bottom_of_check(double total) throws Exception {
        controller.applet.log("[SHTRIH_FR_K] Сумма чека -" + Double.toString(total) + " руб. ");
        // The total is sent in the same comma format as prices, e.g. 28.0 becomes "28,0".
        printer.setProperty("Summ1", Double.toString(total).replace('.', ','));

        // Used only for the log line; CutCheck is then invoked before CloseCheck.
        int document_number = printer.getPropertyAsInt("DocumentNumber");

        controller.applet.log("[SHTRIH_FR_K] Закрываю чек №" + Integer.toString(document_number));
        printer.invoke("CutCheck");
        printer.invoke("CloseCheck");
    }

    @Override
    public void refund() throws Exception {
        //подключение
        connect();

        get_status();

        //если статус есть, то печать прекращается
        if (status != 0) {
            send_status("fatal_error");
        } else {

            //начало печати чека
            print_top_of_refund();

            //печать позиций чека
            double total = print_products_of_refund();

            //конец печати чека
            print_bottom_of_refund(total);

            // As in print, the reply gets DocumentNumber plus one, read after the check is closed.
            answer.put("document_number", printer.getPropertyAsInt("DocumentNumber") + 1);

            //завершение соединения
            disconnect();
        }

        get_status();
        send_status("end_of_printing");
    }

    /*
    Для чека возврата все те же команды, но CheckType = 2 вместо 0
     */
    private void print_top_of_refund() {
        controller.applet.log("[SHTRIH_FR_K] Выставляю тип чека");
        printer.setProperty("CheckType", 2);

        controller.applet.log("[SHTRIH_FR_K] Открываю чек");
        printer.invoke("OpenCheck");

        controller.applet.log("[SHTRIH_FR_K] Выбираю ленты печати");
        printer.setProperty("UseReceiptRibbon", new Variant(true));
        printer.setProperty("UseJournalRibbon", new Variant(true));

        //заголовок
        controller.applet.log("[SHTRIH_FR_K] Указываю заголовок и печатаю его");
        printer.setProperty("DocumentName", "ЧЕК ВОЗВРАТА");
        printer.invoke("PrintDocumentTitle");
    }

    private double print_products_of_refund() throws Exception {
        double total = 0;

        //получение списка товаров
        controller.applet.log("[SHTRIH_FR_K] Получаю список товаров");
        JSONArray goods = (JSONArray) object.get("goods");

        Iterator<JSONObject> goodsIterator = goods.iterator();
        while (goodsIterator.hasNext()) {

            //сигнал о том, что началась печать новой строки товара
            send_status("printing_product_row");

            JSONObject product = goodsIterator.next();

            //получение свойств каждого товара
            String title = (String) product.get("title");
            // Same rules as the sale loop: count must be a JSON integer, and price may be any
            // number.
            Integer count = ((Long) product.get("count")).intValue();
            double price = ((Number) product.get("price")).doubleValue();

            total += price * count;

            controller.applet.log("[SHTRIH_FR_K] Обрабатываю товар " + title + " ( "
                    + Integer.toString(count) + ", " + Double.toString(price) + " руб. за штуку )");

            //выставляются свойства; длинное название печатается отдельными строками
            controller.applet.log("[SHTRIH_FR_K] Выставляю свойства для принтера");
            if (title.length() > 34) {
                print_product_title(title);
                printer.setProperty("StringForPrinting", "");
            } else {
                printer.setProperty("StringForPrinting", title);
            }

            controller.applet.log("[SHTRIH_FR_K] Выставляю количество товара ( " + Integer.toString(count) + " )");
            printer.setProperty("Quantity", Integer.toString(count));
            controller.applet.log("[SHTRIH_FR_K] Выставляю цену товара ( " + Double.toString(price) + " )");
            printer.setProperty("Price", Double.toString(price).replace('.', ','));

            //выполняем возврат
            controller.applet.warn("[SHTRIH_FR_K] Выполняю возврат");
            // ReturnSale takes the place of Sale; the rest of the item loop matches
            // print_products_of_check.
            printer.invoke("ReturnSale");

            Thread.sleep(100);
        }

        return total;
    }

    private void print_bottom_of_refund(double total) {
        controller.applet.log("[SHTRIH_FR_K] Сумма возврата -" + Double.toString(total) + " руб.");
        // Summ1 carries the refund total in comma format, e.g. 7.5 becomes "7,5".
        printer.setProperty("Summ1", Double.toString(total).replace('.', ','));

        int document_number = printer.getPropertyAsInt("DocumentNumber");

        controller.applet.warn("[SHTRIH_FR_K] Закрываю возврат №" + Integer.toString(document_number));
        printer.invoke("CutCheck");
        printer.invoke("CloseCheck");
    }

    @Override
    public void continuePrint() throws Exception {
        //подключение
        connect();

        // Unlike open_session, the status here is read before Disconnect, so it reflects the state
        // right after ContinuePrint.
        printer.invoke("ContinuePrint");

        get_status();

        send_status("end_of_printing");

        //завершение соединения
        disconnect();
    }

    @Override
    public void abort() throws Exception {
        //подключение
        connect();

        // The status is read and sent before Disconnect, as in continuePrint.
        printer.invoke("CancelCheck");

        get_status();

        send_status("end_of_printing");

        //завершение соединения
        disconnect();
    }

    @Override
    public void report() throws Exception {
        String type_of_report = (String) object.get("type");
        // A missing or unknown type is answered without connecting to the printer.
        if (reports_map.containsKey(type_of_report)) {
            //подключение
            connect();

            controller.applet.log("[SHTRIH_FR_K] Начинаю печать отчета");
            // Calls the driver method whose name is stored for this report type.
            printer.invoke((String) reports_map.get(type_of_report));

            get_status();

            send_status("end_of_printing");

            //завершение соединения
            disconnect();
        } else {
            // This reply carries the zero status and empty description set by initialize.
            send_status("error_no_such_report_type");
        }
    }

    @Override
    public void cut() throws Exception {
        //подключение
        connect();

        // Cuts the tape outside any check; the reply's status is read before Disconnect.
        printer.invoke("CutCheck");

        get_status();

        send_status("end_of_printing");

        //завершение соединения
        disconnect();
    }

}
