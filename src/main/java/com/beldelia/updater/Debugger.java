/*
 * Prints progress to standard output and errors to standard error; error always returns false for
 * callers.
 */
package com.beldelia.updater;

// Print message
public class Debugger
{
    public static void print(String message)
    {
        System.out.println(message);
    }

    public static boolean error(String message)
    {
        System.err.println(message);
        return false;
    }
}
