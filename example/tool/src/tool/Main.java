/*
 * Prints the app's message, "Hello, World!", to standard output.
 */
package tool;

import app.App;

public class Main {
    public static void main(String[] args) {
        System.out.println(App.message());
    }
}
