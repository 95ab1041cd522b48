/*
 * Supplies the fixed word that Main prints after the greeting.
 */
package demo.lib;

public class Names {
    public static String world() {
        return "world";
    }
}
