package ru.syvovel.controllers;

import ru.syvovel.device.VeriFoneVX810;
import ru.syvovel.main.applet;
import ru.syvovel.miscellaneous.abstractPOS;

public class POSController {

    private applet applet;

    /**
     * Объект класса POSController создается из аплета.
     * @param applet ссылка на рабочий класс аплета
     */
    public POSController(applet applet) {
        this.applet = applet;
    }

    /**
     * Picks a terminal driver by model name. An unknown name is only logged, and any exception is
     * reduced to its message, which can be null.
     */
    public void execute(String type, String json) {
        try {
            switch (type) {
                case "VeriFoneVX810":
                    abstractPOS POS = new VeriFoneVX810();
                    // The controller and the JSON are handed to the driver before start() is
                    // called.
                    POS.setController(this);
                    POS.setJSON(json);
                    POS.start();
                    break;
                default:
                    this.logMessage("Неизвестная модель POS терминала!");
            }

        } catch (Exception ex) {
            logMessage(ex.getMessage());
        }
    }

    /**
     * Через контроллер вносим записи в log пользователю.
     * @param message сообщение
     */
    public void logMessage(String message) {
        applet.log(message);
    }
}
