/*
 * Builds the app's message by greeting "world" through Greeter.
 */
package app;

import greeter.Greeter;

public class App {
    public static String message() {
        return Greeter.greet("world");
    }
}
