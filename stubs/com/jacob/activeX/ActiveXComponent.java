/*
 * Keeps each object's properties as strings in an in-memory map and answers invoke from that map,
 * or prints a line, instead of dispatching to a Windows COM component as JACOB does, so every
 * result depends only on what this class has stored.
 */
package com.jacob.activeX;

import java.util.HashMap;
import java.util.Map;

import com.jacob.com.Variant;

/**
 * Заглушка ActiveXComponent из моста JACOB к COM Windows и двух устройств за ним.
 *
 * "AddIn.DrvFR" - фискальный регистратор Штрих-М: хранит выставленные свойства
 * и печатает в стандартный вывод строки, которые вывел бы на ленту.
 * "SBRFSRV.Server" - терминал Сбербанка с одной приложенной картой.
 * Любой другой ProgID не создается, как и в COM.
 */
public class ActiveXComponent {

    /**
     * Чеков закрыто с запуска JVM
     */
    private static int closed_checks = 0;

    private final String prog_id;
    private final Map<String, String> properties = new HashMap<>();

    public ActiveXComponent(String prog_id) {
        this.prog_id = prog_id;
        switch (prog_id) {
            case "AddIn.DrvFR":
                properties.put("UModel", "6");
                properties.put("ResultCode", "-1");
                properties.put("ResultCodeDescription", "Нет связи");
                break;
            case "SBRFSRV.Server":
                properties.put("ClientExpiryDate", "12/28");
                break;
            default:
                throw new RuntimeException("Can't get object clsid from progid " + prog_id);
        }
    }

    public void setProperty(String name, Object value) {
        properties.put(name, String.valueOf(value));
    }

    public int getPropertyAsInt(String name) {
        // A property that was never set gives null here, so parseInt throws NumberFormatException,
        // whereas the JACOB class reads the property from the COM object.
        return Integer.parseInt(properties.get(name));
    }

    public String getPropertyAsString(String name) {
        return properties.get(name);
    }

    public Variant invoke(String name) {
        return invoke(name, null);
    }

    public Variant invoke(String name, String argument) {
        if (prog_id.equals("SBRFSRV.Server")) {
            return terminal(name, argument);
        }
        return register(name);
    }

    /**
     * Терминал: данные приложенной карты, Clear их забывает
     */
    private Variant terminal(String name, String argument) {
        switch (name) {
            case "GParamString":
                return new Variant(properties.containsKey(argument) ? properties.get(argument) : "");
            case "Clear":
                properties.clear();
                return new Variant(0);
            default:
                throw new RuntimeException("Unknown name " + name);
        }
    }

    /**
     * Фискальный регистратор: без связи ничего не печатает
     */
    private Variant register(String name) {
        String line;
        switch (name) {
            case "Connect":
                boolean password_ok = "30".equals(properties.get("Password"));
                properties.put("ResultCode", password_ok ? "0" : "79");
                properties.put("ResultCodeDescription", password_ok ? "Ошибок нет" : "Неверный пароль");
                properties.put("DocumentNumber", Integer.toString(closed_checks));
                return new Variant(getPropertyAsInt("ResultCode"));
            case "Disconnect":
            case "OpenCheck":
                return new Variant(getPropertyAsInt("ResultCode"));
            case "PrintDocumentTitle":
                line = properties.get("DocumentName");
                break;
            case "PrintString":
                line = properties.get("StringForPrinting");
                break;
            case "Sale":
            case "ReturnSale":
                line = properties.get("StringForPrinting") + " " + properties.get("Quantity") + " x " + properties.get("Price");
                break;
            case "CloseCheck":
                line = "ИТОГ " + properties.get("Summ1");
                break;
            case "CutCheck":
            case "OpenSession":
            case "CancelCheck":
            case "ContinuePrint":
            case "Beep":
            case "PrintDepartmentReport":
            case "PrintOperationReg":
            case "PrintReportWithCleaning":
            case "PrintReportWithoutCleaning":
            case "PrintTaxReport":
                line = name;
                break;
            default:
                throw new RuntimeException("Unknown name " + name);
        }
        if (getPropertyAsInt("ResultCode") == 0) {
            if (name.equals("CloseCheck")) {
                closed_checks++;
            }
            System.out.println("[AddIn.DrvFR] " + line);
        }
        return new Variant(getPropertyAsInt("ResultCode"));
    }
}
