/*
 * Wraps the web service behind QiwiControllerServiceStub. Each method builds a fresh stub, sends
 * the terminal id or JSON as one string parameter, and converts the reply. Failures are printed
 * with a stack trace and then rethrown unchanged, so callers still decide how to recover.
 */
package ru.syvovel.network;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import ru.syvovel.controllers.QIWIController;
import ru.syvovel.network.qiwicontrollerwsdl.QiwiControllerServiceStub;

public class SOAP {
    
    private QIWIController controller;
    
    public SOAP(QIWIController controller){
        this.controller = controller;
    }
    
    public int getLastID(long id_terminal) throws Exception{
        int last_id = 0;
        try{
            QiwiControllerServiceStub stub = new QiwiControllerServiceStub();

            QiwiControllerServiceStub.GetLastID gls = new QiwiControllerServiceStub.GetLastID();
            gls.setParam(Long.toString(id_terminal));

            QiwiControllerServiceStub.GetLastIDResponse resp = stub.getLastID(gls);
            // The reply text must be a plain integer; anything else throws NumberFormatException,
            // which the catch below prints and rethrows.
            last_id = Integer.parseInt(resp.get_return());
        }
        catch(Exception ex){
            System.out.println("[Qiwi][SoapError] " + ex.toString());
            ex.printStackTrace();
            throw ex;
        }

        return last_id;
    }
    
    public void sendPayments(String json) throws Exception{
        try{
            QiwiControllerServiceStub stub = new QiwiControllerServiceStub();

            QiwiControllerServiceStub.SendPayments send = new QiwiControllerServiceStub.SendPayments();
            send.setParam(json);

            // The return value is read but discarded, so only a thrown fault tells the caller that
            // the send failed.
            stub.sendPayments(send).get_return();

        }
        catch(Exception ex){
            System.out.println("[Qiwi][SoapError] " + ex.toString());
            ex.printStackTrace();
            throw ex;
        }
    }
    
    public ArrayList getUnpayedIDS(long id_terminal) throws Exception{
        ArrayList<Integer> ids = new ArrayList<>();
        try{
            QiwiControllerServiceStub stub = new QiwiControllerServiceStub();

            QiwiControllerServiceStub.GetDefferedPayments gdp = new QiwiControllerServiceStub.GetDefferedPayments();
            gdp.setParam(Long.toString(id_terminal));

            QiwiControllerServiceStub.GetDefferedPaymentsResponse resp = stub.getDefferedPayments(gdp);
            String json = resp.get_return();
            
            final JSONParser parser = new JSONParser();
            // The reply must be a JSON array of strings, e.g. ["12","15"] gives the list 12, 15.
            // An empty array yields an empty list, and a numeric element fails the String cast.
            JSONArray answer = (JSONArray)parser.parse(json);
            
            for(int i=0; i<answer.size(); i++){
                ids.add(Integer.parseInt((String)answer.get(i)));
            }
            
        }
        catch(Exception ex){
            System.out.println("[Qiwi][SoapError] " + ex.toString());
            ex.printStackTrace();
            throw ex;
        }
        return ids;
    }
}
