package ru.syvovel.controllers;

import ru.syvovel.device.SHTRIH_FR_K_PRINTER;
import ru.syvovel.main.applet;
import ru.syvovel.miscellaneous.abstractPrinter;

public class PrinterController {

    public applet applet;

    /**
     * Объект класса PrinterController создается из класса аплета
     * @param applet ссылка на рабочий класс аплета
     */
    public PrinterController(applet applet) {
        this.applet = applet;
    }

    /**
     * Метод необходим для запуска класса драйвера
     * нужного принтера
     * @param type тип принтера
     * @param json json строка
     */
    public void execute(String type, String json) {
        try {
            // Unlike POSController, an unknown type is reported through applet.error rather than
            // the log. Caught exceptions are logged by getMessage(), which can be null.
            switch (type) {
                case "SHTRIH_FR_K_PRINTER":
                    abstractPrinter printer = new SHTRIH_FR_K_PRINTER();
                    printer.setController(this);
                    printer.setJSON(json);
                    printer.start();
                    break;
                default:
                    applet.error("[PRINTER] Нет такого принтера.");
            }
        } catch (Exception ex) {

            logMessage(ex.getMessage());
        }
    }

    public void logMessage(String message) {
        applet.log(message);
    }

    /**
     * The JSON string is passed on to applet.event unchanged.
     */
    public void invokeEvent(String json_data) {
        applet.event(json_data);
    }
}
