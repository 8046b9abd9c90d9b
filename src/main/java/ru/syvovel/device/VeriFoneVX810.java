/*
 * Handles a card terminal request for a POSController. setController must come before setJSON,
 * which logs through it, and run passes the request's "action" to manage. Only "pay" is
 * recognised: it creates the SBRFSRV.Server ActiveX object, reads the ClientExpiryDate parameter
 * through GParamString, logs it and calls Clear.
 */
package ru.syvovel.device;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ru.syvovel.controllers.POSController;
import ru.syvovel.miscellaneous.abstractPOS;

/**
 *
 * @desc Платежный терминал для карт
 * @project plugin
 * @name VeriFoneVX810
 *
 */
public class VeriFoneVX810 extends abstractPOS {

    /**
     * A new instance is created on each pay call.
     */
    ActiveXComponent POS = null;

    private JSONObject object = null;

    private POSController controller;

    /**
     * Reset by initialize at the start of every manage call.
     */
    private int status;
    private JSONObject answer;
    private String status_description;

    @Override
    public void setJSON(String str_json) throws Exception {
        controller.logMessage("... Начинаю парсинг JSON ...");
        JSONParser parser = new JSONParser();
        this.object = (JSONObject) parser.parse(str_json);
        controller.logMessage("... Закончил парсинг JSON ...");
    }

    @Override
    public void setController(POSController controller_class) throws Exception {
        this.controller = controller_class;
    }

    @Override
    public void initialize() {
        answer = new JSONObject();
        status = 0;
        status_description = "";
    }

    @Override
    public void run() {
        // A request without "action" makes the switch throw NullPointerException, which manage
        // catches and logs.
        manage((String) object.get("action"));
    }

    @Override
    public void manage(String action) {
        try {
            initialize();
            switch (action) {
                case "pay":
                    controller.logMessage("... Начинаю платеж ...");
                    pay();
                    break;
                default:
                    controller.logMessage("... Нет такого действия ...");
                    break;
            }
        } catch (Exception ex) {
            // Exceptions from pay are only logged; the caller gets no reply.
            controller.logMessage(ex.toString());
        }
    }

    @Override
    public void pay() throws Exception {

        //создание экземпляра класса для работы с терминалом
        POS = new ActiveXComponent("SBRFSRV.Server");
        controller.logMessage("... Терминал подключен ...");

        //получение конкретного параметра (дата окончания действия карты)
        controller.logMessage("... Получаю данные ...");
        // Fetches one named parameter as a Variant; its text form goes only into the log.
        Variant ClientExpiryDate = POS.invoke("GParamString", "ClientExpiryDate");
        controller.logMessage("... Окончание действия карты " + ClientExpiryDate.toString() + " ...");

        //очистка данных
        controller.logMessage("... Очищаю данные ...");
        // Clear is called last, after the parameter has been read and logged.
        POS.invoke("Clear");
    }
}
