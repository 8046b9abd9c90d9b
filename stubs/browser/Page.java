package browser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

import ru.syvovel.main.applet;

/**
 * Заглушка страницы магазина в браузере с Java Plug-in.
 *
 * Создает аплет, вызывает init() и start(), как это делает plug-in, затем читает
 * стандартный ввод: каждая строка - имя метода аплета и его строковые аргументы
 * через табуляцию, как их вызывает скрипт страницы через LiveConnect.
 */
public class Page {

    public static void main(String[] argv) throws Exception {
        applet applet = new applet();
        applet.init();
        applet.start();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = input.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] words = line.split("\t");
            Class<?>[] types = new Class<?>[words.length - 1];
            Arrays.fill(types, String.class);
            try {
                Method method = applet.class.getMethod(words[0], types);
                method.invoke(applet, (Object[]) Arrays.copyOfRange(words, 1, words.length));
            } catch (Exception ex) {
                System.out.println("[Page] Ошибка вызова " + words[0] + ": " + ex.toString());
            }
        }
    }
}
