/*
 * Prints debug messages to standard output while globalDebug equals 1.
 */
package de.talveren.oya;

public class NS {
    private static final int globalDebug = 1;
    public static void Log(String str) {
        if (globalDebug == 1) {
            System.out.println(str);
        }
    }
}
