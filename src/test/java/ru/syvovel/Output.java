/*
 * Copies everything written to standard output into an in-memory buffer while still passing it
 * through to the real console, so tests can search what the page, the register tape and the
 * service print. capture() must run first in each test: it empties the buffer and installs the
 * copying stream. text(), count() and await() then read the buffer, and await() polls it until
 * background threads have written enough.
 */
package ru.syvovel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import static org.junit.Assert.fail;

/**
 * Перехват стандартного вывода: туда пишут консоль страницы, лента ККМ и back-end сервис
 */
public class Output {

    /**
     * Taken once when the class loads, so every capture() call wraps the real console rather than
     * an earlier copying stream, and output is never written twice.
     */
    private static final PrintStream original = System.out;
    private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    public static void capture() throws Exception {
        // Reset, writes and reads all lock the buffer, so text() never sees a half-appended write
        // from another thread.
        synchronized (captured) {
            captured.reset();
        }
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array overload so both targets receive them.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // Autoflush is on and the stream encodes as UTF-8, which matches the decoding in
                // text().
                original.write(b, off, len);
                synchronized (captured) {
                    captured.write(b, off, len);
                }
            }
        }, true, "UTF-8"));
    }

    public static String text() {
        synchronized (captured) {
            return new String(captured.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static int count(String text) {
        // Pattern.quote makes characters such as $ and ( literal, and limit -1 keeps trailing
        // empty pieces, so a match at the very end still counts: "a;b;" split on ";" gives 3
        // pieces, hence 2 occurrences; matches do not overlap.
        return text().split(Pattern.quote(text), -1).length - 1;
    }

    /**
     * Ждем, пока текст появится в выводе нужное число раз
     */
    public static void await(String text, int times) throws Exception {
        // 300 polls of 100 ms give about 30 seconds before the test fails with the whole captured
        // output.
        for (int i = 0; i < 300; i++) {
            if (count(text) >= times) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Нет в выводе: " + text + "\n" + text());
    }
}
