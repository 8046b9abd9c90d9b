/*
 * Contract for a printer handler fed JSON by a PrinterController, with one method per device
 * operation: status, session, connection, printing, refunds, reports and cutting. manage takes a
 * command string, and most methods may throw to report failures.
 */
package ru.syvovel.miscellaneous;

import ru.syvovel.controllers.PrinterController;

public interface IPrinter {

    public void setJSON(String jsonString) throws Exception;
    public void setController(PrinterController controller) throws Exception;
    public void manage(String command);
    public void get_status() throws Exception;
    public void send_status(String action) throws Exception;
    public void open_session() throws Exception;
    public void connect() throws Exception;
    public void disconnect() throws Exception;
    public void initialize();
    public void print() throws Exception;
    public void refund() throws Exception;
    public void continuePrint() throws Exception;
    public void abort() throws Exception;
    public void report() throws Exception;
    public void cut() throws Exception;

}
