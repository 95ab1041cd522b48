/*
 * Prints the greeting followed by the library word as one line.
 */
package demo.app;

import demo.lib.Names;

public class Main {
    public static void main(String[] args) {
        System.out.println(new Greeting().text() + Names.world());
    }
}
