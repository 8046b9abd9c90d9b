/*
 * Contract for a POS handler: it receives JSON and its controller, is initialized, and runs
 * commands or a payment.
 */
package ru.syvovel.miscellaneous;

import ru.syvovel.controllers.POSController;

public interface IPOS {

    public void setJSON(String jsonString) throws Exception;
    public void setController(POSController controller) throws Exception;
    public void manage(String command);
    public void initialize();
    public void pay() throws Exception;

}
