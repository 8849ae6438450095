/*
 * Uppercases the first character of text; empty text makes charAt throw.
 */
package util;

public class Strings {
    public static String capitalize(String text) {
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
