/*
 * Runs the command-line entry point in the same process and checks what it prints and which files
 * exist afterwards. Before each test System.out is swapped for an in-memory buffer. Tests that
 * must answer prompts also swap System.in for a prepared byte stream. Each run call clears the
 * buffer first, so its return value holds only that call's output. Every scenario that gets past
 * option checking stops at the invalid-key message, and no output file is created.
 */
package com.talsarix.pdf2data.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line program through {@link MainCLI#main}, as a user starts it. The licence-key
 * stand-in refuses every key, so parse and preprocess stop at the licence check.
 */
public class MainCLITest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the
     * file-existence checks cannot see files left by earlier tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream originalOut;
    private InputStream originalIn;

    @Before
    public void captureOutput() {
        originalOut = System.out;
        originalIn = System.in;
        // Autoflush pushes println output through to the buffer at once, so run can read it
        // straight after main returns.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreStreams() {
        System.setOut(originalOut);
        // Putting System.in back matters for the tests that feed prompt answers; otherwise a later
        // test would read an already drained stream.
        System.setIn(originalIn);
    }

    /**
     * MainCLI.main is called directly, so it has to return normally rather than end the JVM for
     * the test to carry on.
     */
    private String run(String... args) throws Exception {
        out.reset();
        MainCLI.main(args);
        return out.toString("UTF-8");
    }

    @Test
    public void helpTexts() throws Exception {
        // No arguments, "help", "-h" and "--help" all lead to the same general usage text.
        assertTrue(run().contains("Usage: parse|preprocess"));
        assertTrue(run("help").contains("Usage: parse|preprocess"));
        assertTrue(run("-h").contains("Usage: parse|preprocess"));
        assertTrue(run("--help").contains("Usage: parse|preprocess"));
        // Both "help parse" and "parse -h" reach the parse command's own help, so the help flag
        // also works after the command name.
        String parseHelp = run("help", "parse");
        assertTrue(parseHelp.contains("Recognize specified data from pdf file"));
        assertTrue(parseHelp.contains("--template"));
        assertTrue(run("help", "preprocess").contains("Write rules for recognition data regions to xml file."));
        assertTrue(run("parse", "-h").contains("Recognize specified data from pdf file"));
        // assertEquals with trim proves the unknown word produces only this one line, both as a
        // command and as a help topic.
        assertEquals("Unrecognized argument: nonsense", run("nonsense").trim());
        assertEquals("Unrecognized argument: nonsense", run("help", "nonsense").trim());
    }

    @Test
    public void parseReportsEveryMissingOption() throws Exception {
        // With no options at all, all three missing-option messages come out in one run instead of
        // stopping at the first.
        String output = run("parse");
        assertTrue(output.contains("Source pdf file wasn't defined."));
        assertTrue(output.contains("Xml file with template wasn't defined."));
        assertTrue(output.contains("License file wasn't defined."));

        // Giving -s and -t removes their messages while the licence message stays.
        output = run("parse", "-s", "in.pdf", "-t", "template.xml");
        assertFalse(output.contains("Source pdf file wasn't defined."));
        assertTrue(output.contains("License file wasn't defined."));
    }

    @Test
    public void parseStopsAtTheLicenceAndWritesNothing() throws Exception {
        File source = folder.newFile("in.pdf");
        File pdf = new File(folder.getRoot(), "out.pdf");
        File xml = new File(folder.getRoot(), "out.xml");
        // All five paths are given, yet the run ends at the licence check, so neither out.pdf nor
        // out.xml is created.
        String output = run("parse", "-l", "licence.xml", "-t", folder.newFile("template.xml").getPath(),
                "-s", source.getPath(), "-p", pdf.getPath(), "-x", xml.getPath());
        assertTrue(output.contains("License key is invalid."));
        assertFalse(pdf.exists());
        assertFalse(xml.exists());
    }

    @Test
    public void parseDerivesDefaultOutputNamesFromTheInput() throws Exception {
        File source = folder.newFile("abacaba.pdf");
        // With only -s given, both output names come from the source's base name plus "
        // [recognized]": abacaba.pdf gives 'abacaba [recognized].pdf' and 'abacaba
        // [recognized].xml'.
        String output = run("parse", "-l", "licence.xml", "-t", "template.xml", "-s", source.getPath());
        assertTrue(output.contains("Default output file names: 'abacaba [recognized].pdf', 'abacaba [recognized].xml'"));

        // With only -x given, the PDF name reuses the XML file's base name with the extension
        // swapped: result.xml gives result.pdf.
        output = run("parse", "-l", "licence.xml", "-t", "template.xml", "-s", source.getPath(),
                "-x", new File(folder.getRoot(), "result.xml").getPath());
        assertTrue(output.contains("Default output PDF file name: 'result.pdf'"));

        output = run("parse", "-l", "licence.xml", "-t", "template.xml", "-s", source.getPath(),
                "-p", new File(folder.getRoot(), "result.pdf").getPath());
        assertTrue(output.contains("Default output XML file name: 'result.xml'"));
        // A derived default name is announced but never written, because the licence check fails
        // before any output.
        assertFalse(new File(folder.getRoot(), "abacaba [recognized].xml").exists());
    }

    @Test
    public void parseAsksBeforeOverwritingAndTakesANewPath() throws Exception {
        File existing = folder.newFile("existing.pdf");
        Files.write(existing.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        File newPdf = new File(folder.getRoot(), "new.pdf");
        // The prepared input answers "n" to the overwrite question for existing.pdf, then supplies
        // a new PDF path on the next line.
        System.setIn(new ByteArrayInputStream(("n\n" + newPdf.getPath() + "\n").getBytes(StandardCharsets.UTF_8)));

        String output = run("parse", "-l", "licence.xml", "-t", "template.xml", "-s", folder.newFile("in.pdf").getPath(),
                "-p", existing.getPath(), "-x", new File(folder.getRoot(), "new.xml").getPath());

        assertTrue(output.contains("File 'existing.pdf' already exists. Do you want to overwrite this file (y/n)?"));
        assertTrue(output.contains("Enter a path for output PDF file:"));
        assertTrue(output.contains("License key is invalid."));
        // The old file still holds "kept" and the typed-in path was not created: declining the
        // overwrite leaves the file alone, and the licence failure comes before any write.
        assertEquals("kept", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
        assertFalse(newPdf.exists());
    }

    @Test
    public void overwriteAnswersArePipedOnStandardInput() throws Exception {
        File pdf = folder.newFile("out.pdf");
        File xml = folder.newFile("out.xml");
        // One "y" for each of the two existing output files, so both overwrite questions are
        // answered.
        System.setIn(new ByteArrayInputStream("y\ny\n".getBytes(StandardCharsets.UTF_8)));
        String output = run("parse", "-l", "licence.xml", "-t", "template.xml", "-s", folder.newFile("in.pdf").getPath(),
                "-p", pdf.getPath(), "-x", xml.getPath());
        assertTrue(output.contains("File 'out.xml' already exists."));
        assertTrue(output.contains("License key is invalid."));

        File second = folder.newFile("second.xml");
        // For preprocess, "n" declines overwriting out.xml and the next line names second.xml,
        // which also exists. The final "y" accepts it, so a typed-in path is checked again for
        // existence.
        System.setIn(new ByteArrayInputStream(("n\n" + second.getPath() + "\ny\n").getBytes(StandardCharsets.UTF_8)));
        output = run("preprocess", "-l", "licence.xml", "-t", folder.newFile("form.pdf").getPath(), "-x", xml.getPath());
        assertTrue(output.contains("File 'second.xml' already exists."));
        assertTrue(output.contains("License key is invalid."));
    }

    @Test
    public void preprocessChecksOptionsThenStopsAtTheLicence() throws Exception {
        // Bare preprocess reports both the missing template and the missing licence in one run.
        String output = run("preprocess");
        assertTrue(output.contains("Template file wasn't defined."));
        assertTrue(output.contains("License file wasn't defined."));

        File template = folder.newFile("form.pdf");
        output = run("preprocess", "-l", "licence.xml", "-t", template.getPath());
        // The XML name defaults to the template's base name with .xml, so form.pdf gives form.xml,
        // yet the file is not created.
        assertTrue(output.contains("Default output XML file name: 'form.xml'"));
        assertTrue(output.contains("License key is invalid."));
        assertFalse(new File(folder.getRoot(), "form.xml").exists());
    }
}
