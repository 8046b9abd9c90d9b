/*
 * Runs one fixed sale receipt on a fiscal printer through the COM component AddIn.DrvFR. It runs
 * on its own thread so the caller does not block. Each step sets driver properties and then
 * invokes the method that uses them, and progress and result codes go to the applet's log.
 */
package ru.syvovel.device;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import ru.syvovel.main.applet;

public class printer extends Thread{
    
    private applet app;
    private String password;
    
    public printer(applet app, String password){
        
        super();
        this.app = app;
        this.password = password;
        
    }
    
    @Override
    public void run(){
        try{    
            
            app.log("... Поток запущен ...");
                
            ActiveXComponent kkm = new ActiveXComponent("AddIn.DrvFR");

            kkm.setProperty("Password",password);
            kkm.invoke("Connect");
            
            app.log("... Модель принтера : " + Integer.toString(kkm.getPropertyAsInt("UModel")) + " ...");

            kkm.setProperty("CheckType",0);
            kkm.invoke("OpenCheck");

            kkm.setProperty("UseReceiptRibbon", new Variant(true));  // печатать на чековой ленте
            kkm.setProperty("UseJournalRibbon",new Variant(true)); // печатать на контрольной ленте

            kkm.setProperty("DocumentName","ПРОДАЖА");
            kkm.invoke("PrintDocumentTitle");
            
            // Runs four times (i = 1 to 4), each time selling one item at 10490.
            for (int i = 1; i < 5; i++) {
                kkm.setProperty("StringForPrinting","Сотовый телефон samsung i8160 Galaxy");
                kkm.setProperty("Quantity",Integer.toString(1));
                kkm.setProperty("Price",Integer.toString(10490));
                kkm.invoke("PrintString");
                
                kkm.setProperty("StringForPrinting","");
                // The printed text is cleared first, while the Quantity and Price set above stay
                // in effect for Sale.
                kkm.invoke("Sale");
                int status = kkm.getPropertyAsInt("ResultCode");
                
                app.log(Integer.toString(status));
                
                Thread.sleep(100);
            }
            
            // The payment total matches the four sales: 4 × 10490 = 41960.
            kkm.setProperty("Summ1", Integer.toString(41960));
            

            kkm.invoke("CloseCheck");
            kkm.invoke("CutCheck");
            kkm.invoke("Beep");
            kkm.invoke("Disconnect");

        }
        catch(Exception e){
            // Any failing step jumps here, so the steps after it do not run, Disconnect included.
            app.log(e.toString());    
        }
    }
    
}
