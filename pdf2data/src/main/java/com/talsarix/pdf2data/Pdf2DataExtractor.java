package com.talsarix.pdf2data;

import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.io.OutputXmlMaster;
import com.talsarix.pdf2data.io.Recognizer;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.result.ParsingResult;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.template.TemplateMaster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Pdf2DataExtractor class provides methods to parse pdf template, recognize pdf form, and save results to pdf or xml format.
 *
 */
public class Pdf2DataExtractor {

    private final static Logger logger = LoggerFactory.getLogger(Pdf2DataExtractor.class);
    private Template template;

    /**
     * Every instance method recognises with this template. It is stored as given, without a null
     * check.
     */
    public Pdf2DataExtractor(Template template) {
        this.template = template;
    }

    /**
     * Parse file of pdf template to Template format
     *
     * @param templatePDF path to input template file in pdf format
     * @return parsed template ready to use
     * @throws IOException if file is absent or currupted
     */
    public static Template parseTemplateFromPDF(String templatePDF) throws IOException {
        // A TemplateParsingException is logged and rethrown as an IOException, so callers get an
        // exception when a template cannot be recognised. Only IOException propagates.
        Template template = null;
        try {
            template = TemplateMaster.getTemplateFromPDF(templatePDF);
        } catch (TemplateParsingException e) {
            logger.error("Could not recognized your template.");
            throw new IOException("Could not recognized your template.", e);
        }
        return template;
    }

    /**
     * Parse file of pdf template to Template format and save the returned Template object as XML file
     *
     * @param templatePDF path to input template file
     * @param outXML      path to output template file
     * @throws IOException if file is absent or currupted
     */
    public static void parseTemplateFromPDF(String templatePDF, String outXML) throws IOException {
        // If parsing fails, an IOException is thrown before the XML writer is called.
        TemplateMaster.writeTemplateToXML(parseTemplateFromPDF(templatePDF), outXML);
    }

    /**
     * Parse pdf template to Template format
     *
     * @param templateInputStream input stream of the template file
     * @return parsed template ready to use
     * @throws IOException if file is absent or currupted
     */
    public static Template parseTemplateFromPDF(InputStream templateInputStream) throws IOException {
        // Same contract as the path overload: IOException on TemplateParsingException, and
        // IOException passed through.
        Template template = null;
        try {
            template = TemplateMaster.getTemplateFromPDF(templateInputStream);
        } catch (TemplateParsingException e) {
            logger.error("Could not recognized your template.");
            throw new IOException("Could not recognized your template.", e);
        }
        return template;
    }

    /**
     * Parse pdf template to Template format
     *
     * @param templateInputStream input stream of the template file
     * @param xmlStream           stream of output xml file
     * @throws IOException if file is absent or currupted
     */
    public static void parseTemplateFromPDF(InputStream templateInputStream, OutputStream xmlStream) throws IOException {
        // If parsing the stream fails, an IOException is thrown before the writer is called.
        TemplateMaster.writeTemplateToXML(parseTemplateFromPDF(templateInputStream), xmlStream);
    }

    /**
     * Parse xml template to Template format
     *
     * @param templateXML path to input xml template file
     * @return parsed template ready to use
     * @throws IOException if file is absent or currupted
     */
    public static Template parseTemplateFromXML(String templateXML) throws IOException {
        // Unlike the PDF overloads, nothing is caught here, so every exception from TemplateMaster
        // reaches the caller.
        return TemplateMaster.getTemplateFromXML(templateXML);
    }

    /**
     * Parse xml template to Template format
     *
     * @param xmlInputStream input stream of the template file
     * @return parsed template ready to use
     * @throws IOException if file is absent or currupted
     */
    public static Template parseTemplateFromXML(InputStream xmlInputStream) throws IOException {
        return TemplateMaster.getTemplateFromXML(xmlInputStream);
    }

    /**
     * Process set of tests with parsed template
     *
     * @param template      template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(String templatePDF)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(String templateXML)}
     * @param targetPDF     path to input pdf test file
     * @return object consisted of test file and template with saved recognized information.
     * @throws IOException if file is absent or currupted
     */
    public static ParsingResult recognize(Template template, String targetPDF) throws IOException {

        // Passing null as outputPDF means recognition only, with no annotated PDF written.
        return recognize(template, targetPDF, null);
    }

    /**
     * Process test with parsed template
     * Save result as PDF file
     *
     * @param template  template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(String templatePDF)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(String templateXML)}
     * @param targetPDF path to input pdf test file
     * @param outputPDF path to output pdf test file (if <code>null</code> - results will not be saved as pdf file)
     * @return object consisted of test file and template with saved recognized information.
     * @throws IOException if file is absent or currupted
     */
    public static ParsingResult recognize(Template template, String targetPDF, String outputPDF) throws IOException {
        // Recognition finishes before any writing, so the PDF writer receives the complete
        // ParsingResult. If recognition throws, no output file is written.
        ParsingResult parsingResult = new ParsingResult(template
                , new Recognizer().recognize(template, targetPDF));
        if (outputPDF != null) {
            PdfLibFactory.getInstance().getPdfWriter().writeResultsToPDF(targetPDF, outputPDF, parsingResult);
        }
        return parsingResult;
    }

    /**
     * Process test with parsed template
     *
     * @param template         template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(InputStream templateInputStream)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(InputStream xmlInputStream)}
     * @param targetInputStream input stream of test pdf document
     * @return object consisted of test file and template with saved recognized information.
     * @throws IOException if file is absent or currupted
     */
    public static ParsingResult recognize(Template template, InputStream targetInputStream) throws IOException {
        return recognize(template, targetInputStream, null);
    }

    /**
     * Process test with parsed template
     * Result will be saved as pdf file
     *
     * @param template          template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(InputStream templateInputStream)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(InputStream xmlInputStream)}
     * @param targetInputStream input stream of test pdf document
     * @param pdfOutputStream   stream of output pdf file (if <code>null</code> - results will not be saved as pdf file)
     * @return object consisted of test file and template with saved recognized information.
     * @throws IOException if file is absent or currupted
     */
    public static ParsingResult recognize(Template template, InputStream targetInputStream, OutputStream pdfOutputStream) throws IOException {
        // A plain InputStream can be consumed only once, yet the document is needed twice: once
        // for recognition and once for the PDF writer. Both therefore take their stream from
        // docSource, never from targetInputStream directly.
        DocumentSource docSource = new DocumentSource(targetInputStream);
        ParsingResult parsingResult = new ParsingResult(template, new Recognizer().recognize(template, docSource.getStream()));
        if (pdfOutputStream != null) {
            PdfLibFactory.getInstance().getPdfWriter().writeResultsToPDF(docSource.getStream(), pdfOutputStream, parsingResult);
        }
        return parsingResult;
    }

    /**
     * Process set of tests with initiated parsed template
     *
     * @param targetPDF path to input pdf test file
     * @return object consisted of test file and template with saved recognized information.
     * @throws IOException if file is absent or currupted
     */
    public ParsingResult recognize(String targetPDF) throws IOException {
        // Same as the static path overload without an output PDF, but using the stored template.
        return new ParsingResult(template
                , new Recognizer().recognize(template, targetPDF));
    }

    /**
     * Process set of tests with initiated parsed template
     * Save result as PDF file
     *
     * @param targetPDF path to input pdf test file
     * @param outputPDF path to output pdf test file
     * @return object consisted of test file and template with saved recognized information.
     * @throws IOException if file is absent or currupted
     */
    public ParsingResult recognize(String targetPDF, String outputPDF) throws IOException {
        // Here the writer receives the raw result map, not a ParsingResult. The same map then
        // backs the returned ParsingResult, so recognition runs only once.
        Map<String, List<List<TPIGroup>>> results = new Recognizer().recognize(template, targetPDF);
        PdfLibFactory.getInstance().getPdfWriter().writeResultsToPDF(targetPDF, outputPDF, results);
        return new ParsingResult(template, results);
    }

    /**
     * Process set of tests with initiated parsed template
     *
     * @param targetInputStream input stream of test pdf document
     * @return object consisted of test file and template with saved recognized information.
     * @throws IOException if file is absent or currupted
     */
    public ParsingResult recognize(InputStream targetInputStream) throws IOException {
        // Delegates with a null output stream, so only recognition runs and nothing is written.
        return recognize(template, targetInputStream, null);
    }

    /**
     * Process set of tests with initiated parsed template
     * Save result as PDF file
     *
     * @param targetInputStream input stream of test pdf document
     * @param pdfOutputStream   stream of output pdf file
     * @return object consisted of test file and template with saved recognized information.
     * @throws IOException if file is absent or currupted
     */
    public ParsingResult recognize(InputStream targetInputStream, OutputStream pdfOutputStream) throws IOException {
        // As in the static overload, the input is read through docSource because both recognition
        // and the PDF writer need the document.
        DocumentSource docSource = new DocumentSource(targetInputStream);
        Map<String, List<List<TPIGroup>>> results = new Recognizer().recognize(template, docSource.getStream());
        PdfLibFactory.getInstance().getPdfWriter().writeResultsToPDF(docSource.getStream(), pdfOutputStream, results);
        return new ParsingResult(template, results);
    }

    /**
     * Process test with parsed template
     *
     * @param template  template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(String templatePDF)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(String templateXML)}
     * @param targetPDF path to input pdf test file
     * @param outputXML path to output xml file &mdash; results will be saved as xml file
     * @throws IOException if file is absent or currupted
     */
    public static void recognizeToXML(Template template, String targetPDF, String outputXML) throws IOException {

        // There is no withCoords call, so the OutputXmlMaster default for coordinates applies. The
        // overloads taking properties set it explicitly.
        Map<String, List<List<TPIGroup>>> results = new Recognizer().recognize(template, targetPDF);
        new OutputXmlMaster().writeXML(results, outputXML);

    }

    /**
     * Process test with parsed template
     *
     * @param template   template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(String templatePDF)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(String templateXML)}
     * @param targetPDF  path to input pdf test file
     * @param outputXML  path to output xml file &mdash; results will be saved as xml file
     * @param properties properties to fine-tune the result
     * @throws IOException if file is absent or currupted
     */
    public static void recognizeToXML(Template template, String targetPDF, String outputXML, RecognitionProperties properties) throws IOException {
        // A null properties object means defaults, so needCoordinates can be called below without
        // a further check.
        if (properties == null) {
            properties = new RecognitionProperties();
        }
        Map<String, List<List<TPIGroup>>> results = new Recognizer().recognize(template, targetPDF);
        new OutputXmlMaster().withCoords(properties.needCoordinates()).writeXML(results, outputXML);
    }

    /**
     * Process test with parsed template
     *
     * @param template   template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(String templatePDF)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(String templateXML)}
     * @param targetPDF  path to input pdf test file
     * @param outputPDF  path to output pdf test file
     * @param outputXML  path to output xml file &mdash; results will be saved as xml file
     * @throws IOException if file is absent or currupted
     */
    public static void recognizeToXML(Template template, String targetPDF, String outputPDF, String outputXML) throws IOException {
        // Null properties are replaced by a default RecognitionProperties in the delegate.
        recognizeToXML(template, targetPDF, outputPDF, outputXML , null);
    }

    /**
     * Process test with parsed template
     *
     * @param template   template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(String templatePDF)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(String templateXML)}
     * @param targetPDF  path to input pdf test file
     * @param outputPDF  path to output pdf test file
     * @param outputXML path to output xml file &mdash; results will be saved as xml file
     * @param properties properties to fine-tune the result
     * @throws IOException if file is absent or currupted
     */
    public static void recognizeToXML(Template template , String targetPDF , String outputPDF , String outputXML , RecognitionProperties properties) throws IOException{
        if (properties == null) {properties = new RecognitionProperties();}
        
        // The annotated PDF is written before the XML, so if PDF writing throws an IOException the
        // XML file is never created. Both outputs come from this one results map.
        Map<String, List<List<TPIGroup>>> results = new Recognizer().recognize(template, targetPDF);
        PdfLibFactory.getInstance().getPdfWriter().writeResultsToPDF(targetPDF, outputPDF, results);
        new OutputXmlMaster().withCoords(properties.needCoordinates()).writeXML(results, outputXML);
        
    }

    /**
     * Process test with parsed template
     *
     * @param template          template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(InputStream templateInputStream)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(InputStream xmlInputStream)}
     * @param targetInputStream input stream of test pdf document
     * @param xmlOutputStream   stream of output xml file &mdash; results will be saved as xml file
     * @throws IOException if file is absent or currupted
     */
    public static void recognizeToXML(Template template, InputStream targetInputStream, OutputStream xmlOutputStream) throws IOException {

        // With a null PDF stream and null properties, only XML is written, using default
        // properties.
        recognizeToXML(template, targetInputStream, null, xmlOutputStream , null);
    }

    /**
     * Process test with parsed template
     *
     * @param template          template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(InputStream templateInputStream)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(InputStream xmlInputStream)}
     * @param targetInputStream input stream of test pdf document
     * @param xmlOutputStream   stream of output xml file &mdash; results will be saved as xml file
     * @param properties properties to fine-tune the result
     * @throws IOException if file is absent or currupted
     */
    public static void recognizeToXML(Template template, InputStream targetInputStream, OutputStream xmlOutputStream , RecognitionProperties properties) throws IOException {

        // With a null PDF stream, only the XML is written.
        recognizeToXML(template, targetInputStream, null, xmlOutputStream , properties);
    }

    /**
     * Process test with parsed template
     *
     * @param template          template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(InputStream templateInputStream)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(InputStream xmlInputStream)}
     * @param targetInputStream input stream of test pdf document
     * @param pdfOutputStream   stream of output pdf file (if <code>null</code> - results will not be saved as pdf file)
     * @param xmlOutputStream   stream of output xml file &mdash; results will be saved as xml file
     * @throws IOException if file is absent or currupted
     */
    public static void recognizeToXML(Template template, InputStream targetInputStream, OutputStream pdfOutputStream, OutputStream xmlOutputStream) throws IOException {
        // Null properties are replaced by defaults in the delegate.
        recognizeToXML(template, targetInputStream, pdfOutputStream, xmlOutputStream ,null);
    }

    /**
     * Process test with parsed template
     *
     * @param template          template returned from {@link Pdf2DataExtractor#parseTemplateFromPDF(InputStream templateInputStream)} or from {@link Pdf2DataExtractor#parseTemplateFromXML(InputStream xmlInputStream)}
     * @param targetInputStream input stream of test pdf document
     * @param pdfOutputStream   stream of output pdf file (if <code>null</code> - results will not be saved as pdf file)
     * @param xmlOutputStream   stream of output xml file (if <code>null</code> - results will not be saved as xml file)
     * @param properties properties to fine-tune the result
     * @throws IOException if file is absent or currupted
     */
    public static void recognizeToXML(Template template, InputStream targetInputStream, OutputStream pdfOutputStream, OutputStream xmlOutputStream , RecognitionProperties properties) throws IOException{
        // All stream overloads end here. Either output may be null and is then skipped. With both
        // null, recognition still runs and its results are discarded.
        if (properties == null) {properties = new RecognitionProperties();}
        // docSource supplies the document separately to recognition and to the PDF writer, since
        // targetInputStream itself can be read only once.
        DocumentSource docSource = new DocumentSource(targetInputStream);
        Map<String, List<List<TPIGroup>>> results = new Recognizer().recognize(template, docSource.getStream());
        if (pdfOutputStream != null) {
            PdfLibFactory.getInstance().getPdfWriter().writeResultsToPDF(docSource.getStream(), pdfOutputStream, results);
        }
        if (xmlOutputStream != null) {
            new OutputXmlMaster().withCoords(properties.needCoordinates()).writeXML(results, xmlOutputStream);
        }
    }

    /**
     * Process set of tests with initiated parsed template
     *
     * @param targetPDF path to input pdf test file
     * @param outputPDF path to output pdf test file
     * @param outputXML path to output xml file &mdash; results will be saved as xml file
     * @throws IOException if file is absent or currupted
     */
    public void recognizeToXML(final String targetPDF, final String outputPDF, final String outputXML) throws IOException {
        // Delegates to the static overload with the stored template. Properties are then null and
        // become defaults.
        recognizeToXML(template, targetPDF, outputPDF, outputXML);
    }

    /**
     * Process set of tests with initiated parsed template
     *
     * @param targetPDF path to input pdf test file
     * @param outputPDF path to output pdf test file
     * @param outputXML path to output xml file &mdash; results will be saved as xml file
     * @param properties properties to fine-tune the result
     * @throws IOException if file is absent or currupted
     */
    public void recognizeToXML(final String targetPDF, final String outputPDF, final String outputXML , RecognitionProperties properties) throws IOException {
        recognizeToXML(template, targetPDF, outputPDF, outputXML , properties);
    }

    /**
     * Process set of tests with initiated parsed template
     *
     * @param targetInputStream input stream of test pdf document
     * @param pdfOutputStream   stream of output pdf file (if <code>null</code> - results will not be saved as pdf file)
     * @param xmlOutputStream   stream of output xml file &mdash; results will be saved as xml file
     * @throws IOException if file is absent or currupted
     */
    public void recognizeToXML(InputStream targetInputStream, OutputStream pdfOutputStream, OutputStream xmlOutputStream) throws IOException {
        // pdfOutputStream may be null. xmlOutputStream is passed on unchanged and may also be
        // null, since the final overload tests it.
        recognizeToXML(template, targetInputStream, pdfOutputStream, xmlOutputStream);
    }

    /**
     * Process set of tests with initiated parsed template
     *
     * @param targetInputStream input stream of test pdf document
     * @param pdfOutputStream   stream of output pdf file (if <code>null</code> - results will not be saved as pdf file)
     * @param xmlOutputStream   stream of output xml file (if <code>null</code> - results will not be saved as xml file)
     * @param properties properties to fine-tune the result
     * @throws IOException if file is absent or currupted
     */
    public void recognizeToXML(InputStream targetInputStream, OutputStream pdfOutputStream, OutputStream xmlOutputStream , RecognitionProperties properties) throws IOException {
        recognizeToXML(template, targetInputStream, pdfOutputStream, xmlOutputStream , properties );
    }

}
