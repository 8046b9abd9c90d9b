/*
 * Base for printer handlers that makes each one a Thread while keeping every IPrinter method
 * abstract. A concrete subclass implements all fifteen and can do its device work on its own
 * thread via start. Because this class adds no state, a subclass keeps its own fields for what
 * setJSON and setController receive.
 */
package ru.syvovel.miscellaneous;

import ru.syvovel.controllers.PrinterController;

public abstract class abstractPrinter extends Thread implements IPrinter{
    
    @Override
    public abstract void setJSON(String jsonString) throws Exception;
    
    @Override
    public abstract void setController(PrinterController controller) throws Exception;
    
    @Override
    public abstract void manage(String command);
    
    @Override
    public abstract void get_status() throws Exception;
    
    @Override
    public abstract void send_status(String action) throws Exception;
    
    @Override
    public abstract void open_session() throws Exception;
    
    @Override
    public abstract void connect() throws Exception;
    
    @Override
    public abstract void disconnect() throws Exception;
    
    @Override
    public abstract void initialize();
    
    @Override
    public abstract void print() throws Exception;
    
    @Override
    public abstract void refund() throws Exception;
    
    @Override
    public abstract void continuePrint() throws Exception;
    
    @Override
    public abstract void abort() throws Exception;
    
    @Override
    public abstract void report() throws Exception;
    
    @Override
    public abstract void cut() throws Exception;
}
