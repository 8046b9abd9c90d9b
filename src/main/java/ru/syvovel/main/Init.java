/*
 * Standalone entry point that builds a QIWIController without an applet and prints any startup
 * exception.
 */
package ru.syvovel.main;

import ru.syvovel.controllers.QIWIController;

public class Init {
    
    public static void main(String[] argv){
        try{
            new QIWIController();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
}
