/*
 * Applet that lets page JavaScript drive printer and POS controllers and receive their output. The
 * page calls setDOMObject, then activatePrinter or activatePOS with a trigger name. The
 * controllers answer through log, warn, error, info or event, which build JavaScript text and run
 * it with window.eval.
 */
package ru.syvovel.main;

import java.applet.Applet;
import java.security.AccessController;
import java.security.PrivilegedAction;

import netscape.javascript.JSObject;

import ru.syvovel.controllers.POSController;
import ru.syvovel.controllers.PrinterController;
import ru.syvovel.controllers.QIWIController;
import ru.syvovel.device.printer;

public class applet extends Applet{

    /**
     * Holds the applet so the anonymous PrivilegedAction in init can pass it, since this there
     * refers to the action.
     */
    private applet self;
    private String dom_object = "";
    private String trigger;
    private JSObject window;
    private PrinterController printer;
    private POSController pos;
    private QIWIController qiwi;

    @Override
    public void init(){
        self = this;
        window = JSObject.getWindow(this);
        printer = new PrinterController(this);
        pos = new POSController(this);
        
        // QIWIController is built inside doPrivileged so permission checks stop at the applet's
        // own code rather than the calling page.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            
            @Override
            public Void run(){
                qiwi = new QIWIController(self);
                return null;
            }
            
        });
    }
    
    public void setDOMObject(String object){
        dom_object = object;
        this.log("... Выбран " + dom_object + " ...");
    }
    
    public void activatePrinter(String type, String json, String trig){
        // Stored before the check, so the trigger is kept even when the call is rejected.
        trigger = trig;
        if(dom_object.isEmpty()){
           this.log("... Не указан объект. Нужно вызвать метод setDOMObject ...");
           return;
        }
        
        printer.execute(type, json);
    }
    
    public void testPrinter(){
        printer p = new printer(this, "30");
        p.start();
    }
    
    public void activatePOS(String type, String json, String trig){
        trigger = trig;
        pos.execute(type, json);
    }
    
    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJS(String value){
        if(value == null){
            return "null";
        }
        // Backslashes go first so the ones added by later replacements are not doubled, e.g. a'b
        // gives a\'b. U+2028 and U+2029 are escaped because they end a line inside a JavaScript
        // string literal.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
    
    public void log(String message){
        String code = "console.log('" + escapeJS(message) + "')";
        window.eval(code);
    }
    
    public void warn(String message){
        String code = "console.warn('" + escapeJS(message) + "')";
        window.eval(code);
    }
    
    public void error(String message){
        String code = "console.error('" + escapeJS(message) + "')";
        window.eval(code);
    }
    
    public void info(String message){
        String code = "console.info('" + escapeJS(message) + "')";
        window.eval(code);
    }

    public void event(String json){
        // Uses the trigger from the latest activatePrinter or activatePOS call; before any such
        // call it becomes the text null.
        String code = "$('" + escapeJS(dom_object) + "').trigger('" + escapeJS(trigger) + "', JSON.parse('" + escapeJS(json) + "'));";
        window.eval(code);
    }

    public void runQiwi(){
        try{
            ProcessBuilder pb = new ProcessBuilder(System.getenv("ProgramFiles") + "/QIWI Cashier/qiwicashier.exe");
            pb.start();
        }
        catch(Exception ex){
            this.error("[QIWI] Ошибка запуска кассира : "+ ex.toString());
        }
    }
}
