package ru.syvovel.device;

import ru.syvovel.main.applet;

/**
 *
 * @desc Считыватель карт
 * @project plugin
 * @name card_reader
 *
 */
public class card_reader extends Thread {

    private applet applet;

    /**
     * Stores the given applet. No other state is set.
     */
    public card_reader(applet app) {
        applet = app;
    }

    @Override
    public void run() {
    }
}
