package netscape.javascript;

import java.applet.Applet;

/**
 * Заглушка JSObject из Java Plug-in браузера.
 *
 * Окно страницы: каждый JavaScript, переданный в eval, печатается строкой
 * в стандартный вывод. Это консоль страницы и её jQuery события.
 */
public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String code) {
        System.out.println(code);
        return null;
    }
}
