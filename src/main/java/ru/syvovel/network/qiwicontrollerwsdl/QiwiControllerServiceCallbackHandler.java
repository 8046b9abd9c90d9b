package ru.syvovel.network.qiwicontrollerwsdl;

/**
 *  QiwiControllerServiceCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class QiwiControllerServiceCallbackHandler{

    /**
     * Opaque to this class: stored as given and returned unchanged by getClientData. All receive
     * methods below have empty bodies, so results and errors are dropped unless a subclass
     * overrides them.
     */
    protected Object clientData;

    public QiwiControllerServiceCallbackHandler(Object clientData){
        this.clientData = clientData;
    }

    /**
     * The no-argument form leaves clientData null.
     */
    public QiwiControllerServiceCallbackHandler(){
        this.clientData = null;
    }

    public Object getClientData() {
        return clientData;
    }

    /**
     * call back method for getLastID method
     * override this method for handling normal response from getLastID operation
     */
    public void receiveResultgetLastID(
        QiwiControllerServiceStub.GetLastIDResponse result) {
    }

    /**
     * Error handler for getLastID operation
     */
    public void receiveErrorgetLastID(Exception e) {
    }

    /**
     * call back method for getDefferedPayments method
     * override this method for handling normal response from getDefferedPayments operation
     */
    public void receiveResultgetDefferedPayments(
        QiwiControllerServiceStub.GetDefferedPaymentsResponse result) {
    }

    /**
     * Error handler for getDefferedPayments operation
     */
    public void receiveErrorgetDefferedPayments(Exception e) {
    }

    /**
     * call back method for sendPayments method
     * override this method for handling normal response from sendPayments operation
     */
    public void receiveResultsendPayments(
        QiwiControllerServiceStub.SendPaymentsResponse result) {
    }

    /**
     * Error handler for sendPayments operation
     */
    public void receiveErrorsendPayments(Exception e) {
    }

    /**
     * call back method for sayHello method
     * override this method for handling normal response from sayHello operation
     */
    public void receiveResultsayHello(
        QiwiControllerServiceStub.SayHelloResponse result) {
    }

    /**
     * Error handler for sayHello operation
     */
    public void receiveErrorsayHello(Exception e) {
    }
}
