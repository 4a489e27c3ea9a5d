/*
 * Implements the parse subcommand: it reads a license, a template XML file, a source PDF and
 * optional output paths from the arguments, fills in missing output names, confirms overwrites on
 * standard input, and then runs recognition. Control moves through fixed stages: option parsing,
 * checks for required inputs, default naming, overwrite prompts, and finally license loading
 * followed by template parsing and recognition. Failures from the license check and from denied
 * extraction or annotation are logged rather than rethrown, while I/O errors propagate to the
 * caller.
 */
package com.talsarix.pdf2data.cli.parsing;

import com.talsarix.pdf2data.Pdf2DataExtractor;
import com.talsarix.pdf2data.exception.DocumentAnnotationsDeniedException;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.template.Template;
import com.itextpdf.licensekey.LicenseKey;
import com.itextpdf.licensekey.LicenseKeyException;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseCLI {

    private static final Logger logger = LoggerFactory.getLogger(ParseCLI.class);

    /**
     * Returns without doing any work when help is requested or when the source, template or
     * license is missing; the output paths are optional and get derived names.
     */
    public static void parse(String[] args) throws IOException {
        File sourcePdf = null;
        File xmlTemplate = null;
        File outPdf = null;
        File outXml = null;
        String licenseFile = null;

        Options options = new Options();

        Option license = new Option("l", "license", true, "license file for pdf2Data");
        license.setArgName("file");

        Option templateOption = new Option("t", "template", true, "template file with data field definitions");
        templateOption.setArgName(".xml file");

        Option source = new Option("s", "source", true, "input PDF file to be parsed");
        source.setArgName("file");

        Option recPdf = new Option("p", "pdf",
                true, "output PDF file with recognized data added as annotations");
        recPdf.setArgName("file");

        Option recXml = new Option("x", "xml", true, "otput XML file with recognized data");
        recXml.setArgName("file");

        Option help = new Option("h", "help", false , "print this message");

        options.addOption(help).addOption(license).addOption(templateOption).addOption(source).addOption(recPdf)
                .addOption(recXml);

        try {
            CommandLineParser parser = new BasicParser();

            // A ParseException thrown here skips every assignment below, so all inputs stay null
            // and the checks after the try block report them as undefined and return.
            CommandLine cmd = parser.parse(options, args);

            if(cmd.hasOption("l")) {
                licenseFile = cmd.getOptionValue("l");
            }

            if(cmd.hasOption("t")) {
                xmlTemplate = new File(cmd.getOptionValue("t"));
            }

            if(cmd.hasOption("s")) {
                sourcePdf = new File(cmd.getOptionValue("s"));
            }

            if(cmd.hasOption("p")) {
                outPdf = new File(cmd.getOptionValue("p"));
            }

            if(cmd.hasOption("x")) {
                outXml = new File(cmd.getOptionValue("x"));
            }

            // Checked after the values are read but before any validation, so help wins even when
            // required options are missing.
            if(cmd.hasOption("h")) {
                printHelp(options);
                return;
            }

        } catch(ParseException exp) {
            System.err.println(exp.getMessage());
        }

        if (sourcePdf == null) {
            System.out.println("Source pdf file wasn't defined.");
        }

        if (xmlTemplate == null) {
            System.out.println("Xml file with template wasn't defined.");
        }

        if (licenseFile == null) {
            System.out.println("License file wasn't defined.");
        }

        // Each missing input has already been reported above, so the user sees every problem
        // before the method returns.
        if (sourcePdf == null || xmlTemplate == null || licenseFile == null) {
            return;
        }

        if (outPdf == null && outXml == null) {
            // strip the file extension to build default output names
            String[] src = sourcePdf.getCanonicalPath().split("\\.\\w+$");
            // The split removes a trailing extension: for a source of '/data/abacaba.pdf', sample
            // is '/data/abacaba', which gives '/data/abacaba [recognized].pdf' and '/data/abacaba
            // [recognized].xml'. A name with no extension is used whole.
            String sample = src[src.length - 1];
            outPdf = new File(sample + " [recognized].pdf");
            outXml = new File(sample + " [recognized].xml");
            System.out.println("Default output file names: '" +
                    outPdf.getName() + "', '" + outXml.getName()+"'");
        }

        // Can only be null here when just the XML output was given, because the block above fills
        // both. For an XML output whose canonical path is '/out/r.xml', the PDF becomes
        // '/out/r.pdf'.
        if (outPdf == null) {
            String[] src = outXml.getCanonicalPath().split("\\.\\w+$");
            String sample = src[src.length - 1];
            outPdf = new File(sample + ".pdf");
            System.out.println("Default output PDF file name: '" + outPdf.getName()+ "'");
        }

        // The mirror case: when only the PDF output was given, the XML takes its name, so
        // '/out/r.pdf' yields '/out/r.xml'.
        if (outXml == null){
            String[] src = outPdf.getCanonicalPath().split("\\.\\w+$");
            String sample = src[src.length - 1];
            outXml = new File(sample + ".xml");
            System.out.println("Default output XML file name: '" + outXml.getName()+ "'");
        }

        // A single Scanner on standard input serves both prompt loops that follow.
        Scanner scanner = new Scanner(System.in);
        // Repeats until the file is free or the user answers yes. An answer starting with 'n' asks
        // for a new path and checks that one again, and an answer starting with neither letter
        // asks the same question again. An existing directory ends the loop, and because answers
        // are lowercased, 'Y' counts as yes.
        while(outPdf.exists() && !outPdf.isDirectory()) {
            System.out.println("File '"
                    + outPdf.getName() + "' already exists. Do you want to overwrite this file (y/n)?");
            String answer = scanner.nextLine().toLowerCase();
            if (answer.startsWith("n")) {
                System.out.println("Enter a path for output PDF file: ");
                outPdf = new File(scanner.nextLine());
                continue;
            } else if (answer.startsWith("y")) {
                break;
            }
        }

        while(outXml.exists() && !outXml.isDirectory()) {
            System.out.println("File '"
                    + outXml.getName() + "' already exists. Do you want to overwrite this file (y/n)?");
            String answer = scanner.nextLine().toLowerCase();
            if (answer.startsWith("n")) {
                System.out.println("Enter a path for output XML file: ");
                outXml = new File(scanner.nextLine());
                continue;
            } else if (answer.startsWith("y")) {
                break;
            }
        }

        try {
            // The license is loaded first, so a LicenseKeyException from it skips template parsing
            // and recognition.
            LicenseKey.loadLicenseFile(licenseFile);
            Template template = Pdf2DataExtractor.parseTemplateFromXML(xmlTemplate.getCanonicalPath());
            // Receives the parsed template and the canonical paths of the source and of both
            // output files settled above.
            Pdf2DataExtractor.recognizeToXML(template,sourcePdf.getCanonicalPath(),
                    outPdf.getCanonicalPath(), outXml.getCanonicalPath());
        } catch (LicenseKeyException e) {
            logger.error("License key is invalid.");
        } catch (DocumentExtractionDeniedException |
                DocumentAnnotationsDeniedException e) {
            logger.error(e.getMessage());
        }
    }

    private static void printHelp(Options options) {
        System.out.println("Recognize specified data from pdf file and write it to xml and pdf files.\n");
        HelpFormatter formatter = new HelpFormatter();
        // The formatter lists the registered options under the usage name 'parse'; the paragraphs
        // that follow describe output naming and overwrite prompts.
        formatter.printHelp("parse", options);
        System.out.println("\nIf both of the output files aren't specified their name will be the same as" +
                "\nname of input xml file with suffix ' [recognized]'. F.e., input pdf file is" +
                "\n'abacaba.pdf' and output files isn't specified. After recognizing data about" +
                "\nrecognized regions will be in file with name 'abacaba [recognized].xml' and pdf" +
                "\nfile with recognized areas and annotations will be 'abacaba [recognized].pdf'.");
        System.out.println("\nIf only one of the output files isn't specified its name will be the same as" +
                "\nname of another output file. F.e., output pdf file is 'abacaba.pdf' and output" +
                "\nxml file isn't specified. After recognition data about recognized regions will" +
                "\nbe in file with name 'abacaba.xml'.");
        System.out.println("\nIf one of output files already exists user will get request for overwriting" +
                "\nthis file.");
    }
}
