/*
 * Base for POS handlers that also makes each one a Thread. It only re-declares the IPOS methods
 * abstract, so a concrete subclass implements all five and can run as its own thread.
 */
package ru.syvovel.miscellaneous;

import ru.syvovel.controllers.POSController;

public abstract class abstractPOS  extends Thread implements IPOS{
    
    @Override
    public abstract void setJSON(String jsonString) throws Exception;
    
    @Override
    public abstract void setController(POSController controller) throws Exception;
    
    @Override
    public abstract void manage(String command);
    
    @Override
    public abstract void initialize();
    
    @Override
    public abstract void pay() throws Exception;
}
