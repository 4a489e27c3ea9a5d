/*
 * Routes the first command-line word to one of two subcommands, parse or preprocess, and hands
 * them the remaining arguments; otherwise it prints usage. Logging is configured once, from a
 * classpath properties file, when the class loads and before main runs. Help for a subcommand is
 * shown by calling that subcommand with a lone --help flag. Unknown words print a message and end
 * the run without an error status.
 */
package com.talsarix.pdf2data.cli;

import com.talsarix.pdf2data.cli.parsing.ParseCLI;
import com.talsarix.pdf2data.cli.preprocessing.PreprocessCLI;

import java.io.IOException;
import java.net.URL;

import org.apache.log4j.PropertyConfigurator;

public class MainCLI {

    /**
     * Looked up through the class loader, so log.properties is resolved on the classpath rather
     * than relative to the working directory.
     */
    private static final URL CONFIG_FILENAME =
            MainCLI.class.getClassLoader().getResource("log.properties");

    static {
        PropertyConfigurator.configure(CONFIG_FILENAME);
    }

    public static void main(String[] args) throws IOException {

        if (args.length == 0) {
            printHelp();
        } else {
            switch (args[0]) {
                case "help":
                    if (args.length == 1) {
                        printHelp();
                    } else {
                        // Only the second word is examined; any words after it are ignored.
                        switch (args[1]) {
                            case "parse":
                                ParseCLI.parse(new String[] {"--help"});
                                break;
                            case "preprocess":
                                PreprocessCLI.preprocess(new String[] {"--help"});
                                break;
                            default:
                                System.out.println("Unrecognized argument: " + args[1]);
                                break;
                        }
                    }
                    break;
                case "-h":
                case "--help":
                    printHelp();
                    break;
                case "parse":
                    // Drops the subcommand name, so 'parse -s a.pdf' passes '-s', 'a.pdf' to the
                    // subcommand, and a lone 'parse' passes an empty array.
                    String[] newArgs = new String[args.length - 1];
                    System.arraycopy(args, 1, newArgs, 0, newArgs.length);
                    ParseCLI.parse(newArgs);
                    break;
                case "preprocess":
                    newArgs = new String[args.length - 1];
                    System.arraycopy(args, 1, newArgs, 0, newArgs.length);
                    PreprocessCLI.preprocess(newArgs);
                    break;
                default:
                    System.out.println("Unrecognized argument: " + args[0]);
                    break;
            }
        }
    }

    private static void printHelp() {
        // Two left-aligned columns of 35 and 44 characters; rows with an empty first column
        // continue the description on the row above.
        String format = "%-35s%-44s\n";
        System.out.println("pdf2Data command line application.");
        System.out.println("Usage: parse|preprocess\n");
        System.out.format(format, "-h, --help", "print help information");
        System.out.format(format, "parse", "recognize sample file using predefined");
        System.out.format(format, "", "template");
        System.out.format(format, "preprocess", "create template from annotated pdf file and");
        System.out.format(format, "", "save it in xml format");
        System.out.println("\nUse help parse|preprocess for more information about specific use cases.");
    }
}
