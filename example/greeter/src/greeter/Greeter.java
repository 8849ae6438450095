/*
 * Wraps the name as "Hello, Name!", with the first letter capitalized through Strings.
 */
package greeter;

import util.Strings;

public class Greeter {
    public static String greet(String name) {
        return "Hello, " + Strings.capitalize(name) + "!";
    }
}
