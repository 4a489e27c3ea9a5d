/*
 * Implements the preprocess subcommand: it takes an annotated template PDF and a license, accepts
 * or derives an output XML path, confirms overwriting an existing file through standard input, and
 * converts the PDF into a template written as XML. It runs the same stages as the parse
 * subcommand: option parsing, checks for required inputs, default naming, an overwrite prompt,
 * then license loading followed by template extraction and writing. License, parsing and
 * extraction failures are logged, while I/O errors reach the caller.
 */
package com.talsarix.pdf2data.cli.preprocessing;

import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.template.TemplateMaster;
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

public class PreprocessCLI {

    private static final Logger logger = LoggerFactory.getLogger(PreprocessCLI.class);

    public static void preprocess(String[] args) throws IOException {
        File pdfFile = null;
        File outXml = null;
        String licenseFile = null;

        Options options = new Options();

        Option license = new Option("l", "license", true, "license file for pdf2Data");
        license.setArgName("file");

        Option template = new Option("t", "template", true, "template PDF file with data field definitions");
        template.setArgName("file");

        Option xmlFile = new Option("x", "xml", true, "output XML file with template definition");
        xmlFile.setArgName("file");

        Option help = new Option("h", "help", false , "print this message");

        options.addOption(help).addOption(license).addOption(template).addOption(xmlFile);

        try {
            CommandLineParser parser = new BasicParser();

            // A ParseException thrown here leaves the template and license null, so the checks
            // after the try block report them and return without further work.
            CommandLine cmd = parser.parse(options, args);

            if(cmd.hasOption("l")) {
                licenseFile = cmd.getOptionValue("l");
            }

            if(cmd.hasOption("t")) {
                pdfFile = new File(cmd.getOptionValue("t"));
            }

            if(cmd.hasOption("x")) {
                outXml = new File(cmd.getOptionValue("x"));
            }

            // Help returns before validation, even when required options are absent.
            if(cmd.hasOption("h")) {
                printHelp(options);
                return;
            }

        } catch(ParseException exp) {
            System.err.println(exp.getMessage());
        }

        if (pdfFile == null) {
            System.out.println("Template file wasn't defined.");
        }

        if (licenseFile == null) {
            System.out.println("License file wasn't defined.");
        }

        // Only the template PDF and the license are required; a missing output XML path is derived
        // below.
        if (pdfFile == null || licenseFile == null) {
            return;
        }

        if (outXml == null) {
            // strip the file extension to build the default output name
            String[] src = pdfFile.getCanonicalPath().split("\\.\\w+$");
            // For a template at '/data/abacaba.pdf', the split leaves '/data/abacaba', so the
            // output becomes '/data/abacaba.xml' beside the input; a path with no extension gets
            // '.xml' appended whole.
            String sample = src[src.length - 1];
            outXml = new File(sample + ".xml");
            System.out.println("Default output XML file name: '" + outXml.getName()+ "'");
        }

        Scanner scanner = new Scanner(System.in);
        // Loops until the file is free, is a directory, or the user answers yes. An answer
        // starting with 'n' prompts for a new path that is checked again, and any other answer
        // repeats the question; answers are lowercased, so 'Y' and 'No' both count.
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
            LicenseKey.loadLicenseFile(licenseFile);
            // The template is extracted from the PDF first and then written to the chosen XML
            // path; the license has already been loaded, so a LicenseKeyException from that step
            // skips both.
            TemplateMaster.writeTemplateToXML(TemplateMaster.getTemplateFromPDF(pdfFile.getCanonicalPath()),
                    outXml.getCanonicalPath());
        } catch (TemplateParsingException e) {
            logger.error("Could not parsed your template.");
        } catch (LicenseKeyException e) {
            logger.error("License key is invalid.");
        } catch (DocumentExtractionDeniedException e) {
            logger.error(e.getMessage());
        }
    }

    private static void printHelp(Options options) {
        System.out.println("Write rules for recognition data regions to xml file.\n");
        HelpFormatter formatter = new HelpFormatter();
        // The formatter lists the registered options under the usage name 'preprocess', and the
        // paragraphs that follow explain default naming and the overwrite prompt.
        formatter.printHelp("preprocess", options);
        System.out.println("\nIf output xml file isn't specified its name will be the same as" +
                "\nname of template pdf file. F.e., template pdf file is 'abacaba.pdf' and output" +
                "\nxml file isn't specified. After recognizing data template in xml format will" +
                "\nbe in file with name 'abacaba.xml'.");
        System.out.println("\nIf output xml file already exists user will get request for overwriting this \nfile.");
    }

}
