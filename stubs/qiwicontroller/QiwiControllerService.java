package qiwicontroller;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.axis2.engine.AxisServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Заглушка back-end SOAP сервиса QiwiControllerService.
 *
 * Настоящий сервер здесь недоступен: этот POJO сервис Axis2 хранит переводы в памяти
 * и обслуживает три операции, которые вызывает ru.syvovel.network.SOAP.
 * Адрес: http://localhost:6060/axis2/services/QiwiControllerService
 */
public class QiwiControllerService {

    /**
     * Переводы по терминалам: терминал -> (transactionNumber -> строка)
     */
    private static final Map<String, TreeMap<Long, JSONObject>> terminals = new HashMap<>();

    public static void main(String[] argv) throws Exception {
        new AxisServer().deployService(QiwiControllerService.class.getName());
        System.out.println("[QiwiControllerService] Запущен на http://localhost:6060/axis2/services/QiwiControllerService");
    }

    /**
     * Сохраняем присланные переводы; повторно присланный заменяет прежний
     * @param param json {"terminal": N, "rows": [...]}
     * @return String
     */
    public String sendPayments(String param) throws Exception {
        JSONObject json = (JSONObject) new JSONParser().parse(param);
        JSONArray rows = (JSONArray) json.get("rows");
        String terminal = String.valueOf(json.get("terminal"));
        synchronized (terminals) {
            for (Object row : rows) {
                JSONObject payment = (JSONObject) row;
                rows(terminal).put(Long.parseLong((String) payment.get("transactionNumber")), payment);
                System.out.println("[QiwiControllerService] Терминал " + terminal + ", получен перевод " + payment.toJSONString());
            }
        }
        return Integer.toString(rows.size());
    }

    /**
     * Последний transactionNumber терминала, "0" если переводов нет
     * @param param ID терминала
     * @return String
     */
    public String getLastID(String param) {
        synchronized (terminals) {
            TreeMap<Long, JSONObject> rows = rows(param);
            return rows.isEmpty() ? "0" : Long.toString(rows.lastKey());
        }
    }

    /**
     * Номера отложенных переводов терминала
     * @param param ID терминала
     * @return String json массив строк
     */
    @SuppressWarnings("unchecked")
    public String getDefferedPayments(String param) {
        JSONArray ids = new JSONArray();
        synchronized (terminals) {
            for (Map.Entry<Long, JSONObject> row : rows(param).entrySet()) {
                if ("deferred".equals(row.getValue().get("status"))) {
                    ids.add(Long.toString(row.getKey()));
                }
            }
        }
        return ids.toJSONString();
    }

    private static TreeMap<Long, JSONObject> rows(String terminal) {
        if (!terminals.containsKey(terminal)) {
            terminals.put(terminal, new TreeMap<Long, JSONObject>());
        }
        return terminals.get(terminal);
    }
}
