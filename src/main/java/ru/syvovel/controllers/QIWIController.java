package ru.syvovel.controllers;

import org.json.simple.JSONObject;

import ru.syvovel.database.QiwiPayments;
import ru.syvovel.main.applet;
import ru.syvovel.network.SOAP;

/**
 * Класс контроллер QiWi
 * 
 * Данный класс управляет работой с БД qiwi и обменом данными с сервером
 * 
 */
public class QIWIController extends Thread {
	
	/**
	 * Последний ID, полученный с сервера
	 */
	private int id = 0;
	
	/**
	 * ID терминала в qiwi БД
	 */
	private long id_terminal = 0;
	
	/**
	 * Класс работы с сервером
	 */
	private SOAP Soap;
	
	/**
	 * Ссылка на класс аплета
	 */
	public applet applet;
	
	/**
	 * Класс для получения данных из БД Qiwi
	 */
	private QiwiPayments Payments = new QiwiPayments(this);
	
	/**
	 * Конструктор класса
	 * 
	 * Создаем класс для работы с сервером
	 * @param applet ссылка на класс аплета
	 */
	public QIWIController(applet applet) {
		// Soap and applet are assigned before start(), because the new thread may use them at
		// once. Payments is built by its field initializer, which runs before this body.
		this.Soap = new SOAP(this);
		this.applet = applet;
		this.start();
	}

	/**
	 * Конструктор класса
	 */
	public QIWIController() {
		// applet stays null with this constructor, so log() and anything else that reaches applet
		// throws NullPointerException.
		this.Soap = new SOAP(this);
		this.start();
	}
	
    /**
     * Через контроллер вносим записи в log пользователю.
     * @param message сообщение
     */
    public void log(String message) {
        applet.log(message);
    }
    
	/**
	 * Основной метод для нашего потока
	 * 
	 * Запускаем loop
	 */
	@Override
	public void run() {
		loop();
	}
	
	/**
	 * Бесконечный цикл для запуска всей работы
	 */
	private void loop() {
		// getTerminalID() returns 0 until it succeeds. After 16 reads about 100 ms apart (roughly
		// 1.6 s) the thread ends without doing any exchange.
		int attempts = 0;
		while(this.id_terminal == 0) {
			try {
				// ID терминала так и не получен - завершаем работу
				if(attempts > 15) {
					return;
				}
				sleep(100);
				id_terminal = Payments.getTerminalID();
				attempts++;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		System.out.println("[Qiwi] Terminal ID == " + Long.toString(id_terminal));
		JSONObject payments;
		while(true) {
			try {
				System.out.println("[QIWI] Getting last ID from local DB");
				// The server's last ID is the high-water mark. For example, if it reports 41, only
				// rows with transactionNumber 42 and up are read and sent.
				id = Soap.getLastID(id_terminal);
				System.out.println("[QIWI] Getting all transactions from " + Integer.toString(id+1));
				payments = Payments.getRecordsFromID(id);
				System.out.println("[QIWI] Sending data to server");
				Soap.sendPayments(payments.toJSONString());
				
				System.out.println("[QIWI] Getting all unconfirmed payments");
				// The second pass resends rows the server still lists as unpaid, whatever their
				// number.
				payments = Payments.getRecordsFromIDS(Soap.getUnpayedIDS(id_terminal));
				System.out.println("[QIWI] Sending data to server");
				Soap.sendPayments(payments.toJSONString());
				// One full exchange a minute. Once the terminal ID is known, this loop never
				// exits.
				sleep(60000);
			} catch (Exception ex) {
				ex.printStackTrace();
				// обмен не удался - повторяем его через минуту
				try {
					sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
