/*
 * Supplies the greeting prefix, ending in a space, that Main prints.
 */
package demo.app;

public class Greeting {
    public String text() {
        return "Hello, ";
    }
}
