/*
 * Checks that each listed template and extraction entry point throws LicenseKeyException and
 * writes no output file. It saves a one-page blank PDF into a JUnit temporary folder, passes its
 * path and a fresh Template to each call through refused, then checks that the output XML and PDF
 * paths still do not exist.
 */
package com.talsarix.pdf2data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.itextpdf.licensekey.LicenseKeyException;
import com.talsarix.pdf2data.io.Recognizer;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.template.TemplateMaster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 8: the licensed entry points stay behind the licence check, which the stand-in always
 * refuses, and write no output.
 */
public class LicenceCheckTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runnable cannot throw checked exceptions, so this interface lets the lambdas below throw
     * them.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * A normal return reaches fail, and any exception other than LicenseKeyException escapes and
     * fails the test.
     */
    private static void refused(Call call) throws Exception {
        try {
            call.run();
            fail("the licence check let the call through");
        } catch (LicenseKeyException expected) {
            // the check is in force
        }
    }

    @Test
    public void everyLicensedEntryPointIsRefusedAndWritesNothing() throws Exception {
        File pdf = folder.newFile("in.pdf");
        // The input is a real, saved PDF, so each call gets a path to a readable file.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        String in = pdf.getPath();
        // These paths are only built, never created, so if either file exists at the end, one of
        // the calls wrote it.
        File xml = new File(folder.getRoot(), "out.xml");
        File outPdf = new File(folder.getRoot(), "out.pdf");
        Template template = new Template();

        refused(() -> TemplateMaster.getTemplateFromPDF(in));
        refused(() -> TemplateMaster.getTemplateFromXML(in));
        refused(() -> TemplateMaster.writeTemplateToXML(template, xml.getPath()));
        refused(() -> TemplateMaster.writeTemplateToXML(template, new ByteArrayOutputStream()));
        refused(() -> Pdf2DataExtractor.parseTemplateFromPDF(in, xml.getPath()));
        refused(() -> Pdf2DataExtractor.parseTemplateFromXML(in));
        refused(() -> Pdf2DataExtractor.recognize(template, in, outPdf.getPath()));
        refused(() -> Pdf2DataExtractor.recognizeToXML(template, in, outPdf.getPath(), xml.getPath()));
        refused(() -> new Recognizer().recognize(template, in));

        assertFalse(xml.exists());
        assertFalse(outPdf.exists());
    }
}
