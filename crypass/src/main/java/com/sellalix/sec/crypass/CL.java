/*
 * Command-line tool that takes --encrypt or --decrypt plus an optional value, reads the value from
 * the console without echo when it is omitted, runs it through the default algorithm from
 * CryptoUtils and prints the result to standard output. A wrong argument count or flag prints
 * usage and exits with status 1.
 */
package com.sellalix.sec.crypass;

import java.io.Console;

/**
 * Command line
 */
public class CL {

    public static void main(String[] args) {
        if(args.length != 1 && args.length != 2)
            printHelpAndExit();
        else {
            boolean decrypt = parseArgIsDecrypt(args[0]);

            String value = args.length == 1 ? hiddenInput(decrypt) : args[1];

            CryptoAlgorithm alg = CryptoUtils.stdDevoAlgorithm();

            System.out.println(decrypt ? alg.decrypt(value) : alg.encrypt(value));
        }
    }

    private static boolean parseArgIsDecrypt(String arg) {
        if(arg.equals("--decrypt"))
            return true;
        else if(arg.equals("--encrypt"))
            return false;
        else {
            printHelpAndExit();
            // System.exit does not return, so this throw only satisfies the compiler's need for a
            // return value.
            throw new AssertionError("Unreachable");
        }
    }

    private static String hiddenInput(boolean decrypt) {
        Console console = System.console();
        if(console == null)
            throw new IllegalStateException("No console");
        char[] chars = console.readPassword("Value to "+(decrypt?"decrypt:":"encrypt:"));
        return new String(chars);
    }

    private static void printHelpAndExit() {
        System.err.println("Ussage: crypass --decrypt|--encrypt (value)");
        System.exit(1);
    }
}
