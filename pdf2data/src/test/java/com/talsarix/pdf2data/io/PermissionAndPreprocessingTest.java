/*
 * Builds small PDFs in memory with PDFBox and checks the library's permission processor and
 * preprocessor against them. The PDFs are plain, encrypted with chosen flags and passwords,
 * annotated and carrying images, or rotated. Permissions are read either as a Permission object or
 * through check calls that throw typed exceptions with fixed messages. Preprocessor calls change
 * the DocumentSource in place. Each test therefore reloads source.getBytes() and inspects the
 * result, either through its structure or by rendering page 0 and sampling pixels.
 */
package com.talsarix.pdf2data.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.DocumentAnnotationsDeniedException;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.io.pdf.PdfPreprocessor;
import com.talsarix.pdf2data.io.permission.Permission;
import com.talsarix.pdf2data.io.permission.PermissionProcessor;
import com.talsarix.pdf2data.lib.PdfLibFactory;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;

/**
 * Jobs 6 and 7: permissions and preprocessing through the factory, on PDFs made here with PDFBox.
 */
public class PermissionAndPreprocessingTest {

    /**
     * Expected when the PDF cannot be opened at all; a file with a user password and non-PDF bytes
     * both give this message.
     */
    private static final String DENIED_TO_READ = "Error during reading file. Either the file is not a valid PDF "
            + "document, custom encryption is used, or user password has been set.";

    /**
     * JUnit 4 makes a new test instance per test method, so the processors are fetched from the
     * factory again for each test.
     */
    private final PermissionProcessor permissions = PdfLibFactory.getInstance().getPermissionProcessor();
    private final PdfPreprocessor preprocessor = PdfLibFactory.getInstance().getPdfPreprocessor();

    private static byte[] save(PDDocument document) throws IOException {
        // Putting the passed document into try-with-resources closes it after saving, so callers
        // hand over a new document and get back only bytes.
        try (PDDocument doc = document; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static DocumentSource source(byte[] bytes) throws IOException {
        return new DocumentSource(new ByteArrayInputStream(bytes));
    }

    /**
     * The owner password is "owner". An empty user password lets the file open without one. Only
     * the extraction flag changes, and every other flag keeps AccessPermission's all-granting
     * default.
     */
    private static byte[] encrypted(boolean extraction, String userPassword) throws IOException {
        PDDocument document = new PDDocument();
        document.addPage(new PDPage(PDRectangle.LETTER));
        AccessPermission access = new AccessPermission();
        access.setCanExtractContent(extraction);
        StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, access);
        // A 128-bit key with AES turned off, so RC4 encryption is used.
        policy.setEncryptionKeyLength(128);
        policy.setPreferAES(false);
        document.protect(policy);
        return save(document);
    }

    private static byte[] plain() throws IOException {
        PDDocument document = new PDDocument();
        document.addPage(new PDPage(PDRectangle.LETTER));
        return save(document);
    }

    @Test
    public void permissionsOfAPlainPdf() throws IOException {
        DocumentSource source = source(plain());
        Permission permission = permissions.getPermission(source);
        // An unencrypted file allows both, and both check calls return without throwing.
        assertTrue(permission.extractive());
        assertTrue(permission.annotated());
        permissions.checkForExtraction(source);
        permissions.checkForAnnotations(source);
    }

    @Test
    public void encryptedPdfAllowsOnlyWhatItsFlagsAllow() throws IOException {
        DocumentSource allowing = source(encrypted(true, ""));
        Permission permission = permissions.getPermission(allowing);
        assertTrue(permission.extractive());
        // annotated() is false here although only the extraction flag differs from the
        // all-granting default.
        assertFalse(permission.annotated());
        permissions.checkForExtraction(allowing);
        try {
            permissions.checkForAnnotations(allowing);
            fail();
        } catch (DocumentAnnotationsDeniedException e) {
            assertEquals("Document is encrypted. Creating/modifying annotations is not permitted.", e.getMessage());
        }

        DocumentSource forbidding = source(encrypted(false, ""));
        // With extraction turned off, extractive() is false and the check throws with the
        // encrypted-document message.
        assertFalse(permissions.getPermission(forbidding).extractive());
        try {
            permissions.checkForExtraction(forbidding);
            fail();
        } catch (DocumentExtractionDeniedException e) {
            assertEquals("Document is encrypted. Text/graphics extraction is not permitted.", e.getMessage());
        }
    }

    @Test
    public void userPasswordAndNonPdfCannotBeEvaluated() throws IOException {
        // With user password "u" the file cannot be opened without it. getPermission returns null
        // and the check reports the read error rather than the encrypted message.
        DocumentSource withPassword = source(encrypted(true, "u"));
        assertNull(permissions.getPermission(withPassword));
        try {
            permissions.checkForExtraction(withPassword);
            fail();
        } catch (DocumentExtractionDeniedException e) {
            assertEquals(DENIED_TO_READ, e.getMessage());
        }

        // Plain text bytes behave the same way: no Permission, and the annotations check throws
        // the read message.
        DocumentSource notPdf = source("just some text, no PDF".getBytes(StandardCharsets.UTF_8));
        assertNull(permissions.getPermission(notPdf));
        try {
            permissions.checkForAnnotations(notPdf);
            fail();
        } catch (DocumentAnnotationsDeniedException e) {
            assertEquals(DENIED_TO_READ, e.getMessage());
        }
    }

    /**
     * Every pixel is set to black, so any sampled point inside the drawn image is dark.
     */
    private static BufferedImage black(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, Color.BLACK.getRGB());
            }
        }
        return image;
    }

    /** A page with a square annotation, a page-level image and an image inside a form XObject. */
    private static byte[] annotatedWithImages() throws IOException {
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.LETTER);
        document.addPage(page);
        // The same 20x20 image is drawn twice, once directly on the page and once inside the form,
        // each scaled to 50x50.
        PDImageXObject image = LosslessFactory.createFromImage(document, black(20));

        // The form's bounding box covers the whole letter page, and it gets its own empty
        // resources to hold the image.
        PDFormXObject form = new PDFormXObject(document);
        form.setBBox(new PDRectangle(0, 0, 612, 792));
        form.setResources(new PDResources());
        try (PDPageContentStream formContent = new PDPageContentStream(document, form, form.getContentStream().createOutputStream())) {
            // Drawn at 300..350, so the form's image has its centre at (325, 325).
            formContent.drawImage(image, 300, 300, 50, 50);
        }
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
            // Drawn at 100..150, so the page image has its centre at (125, 125).
            content.drawImage(image, 100, 100, 50, 50);
            content.drawForm(form);
        }
        PDAnnotationSquareCircle square = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
        square.setRectangle(new PDRectangle(400, 600, 100, 30));
        square.setContents("Field\nboundary");
        page.getAnnotations().add(square);
        return save(document);
    }

    private static boolean isDark(BufferedImage image, int x, int y) {
        // Only the lowest byte, blue, is compared: black gives 0 and counts as dark, white gives
        // 255 and does not.
        return (image.getRGB(x, y) & 0xFF) < 128;
    }

    private static BufferedImage render(byte[] bytes) throws IOException {
        try (PDDocument document = PDDocument.load(bytes)) {
            // renderImage at the default scale gives one pixel per PDF unit, so pixel row = 792 -
            // PDF y on this letter page.
            return new PDFRenderer(document).renderImage(0);
        }
    }

    @Test
    public void removeAnnotationsKeepsTheImages() throws IOException {
        DocumentSource source = source(annotatedWithImages());
        preprocessor.removeAnnotations(source);
        try (PDDocument document = PDDocument.load(source.getBytes())) {
            assertTrue(document.getPage(0).getAnnotations().isEmpty());
        }
        BufferedImage image = render(source.getBytes());
        // The page image's centre, 125, with y flipped because image rows run down from the top.
        assertTrue(isDark(image, 125, 792 - 125));
        // The centre of the image drawn inside the form; it is still dark, so removing annotations
        // leaves form images in place.
        assertTrue(isDark(image, 325, 792 - 325));
    }

    @Test
    public void removeAnnotationsAndImagesAlsoStripsImagesInsideForms() throws IOException {
        DocumentSource source = source(annotatedWithImages());
        // Here both image centres render light, so images inside the form XObject are removed as
        // well.
        preprocessor.removeAnnotationsAndImages(source);
        try (PDDocument document = PDDocument.load(source.getBytes())) {
            assertTrue(document.getPage(0).getAnnotations().isEmpty());
        }
        BufferedImage image = render(source.getBytes());
        assertFalse(isDark(image, 125, 792 - 125));
        assertFalse(isDark(image, 325, 792 - 325));
    }

    /** A 612x792 page shown turned by /Rotate 90, with a black bar and a square annotation. */
    private static byte[] rotatedPage(int rotation) throws IOException {
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.LETTER);
        // The rotation value is written to the page's /Rotate entry; the media box stays 612x792.
        page.setRotation(rotation);
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
            content.addRect(50, 50, 100, 20);
            content.fill();
        }
        PDAnnotationSquareCircle square = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
        // The annotation covers exactly the filled bar, so a turned annotation should still cover
        // the bar.
        square.setRectangle(new PDRectangle(50, 50, 100, 20));
        page.getAnnotations().add(square);
        return save(document);
    }

    @Test
    public void rotateTurnsThePageUprightAndKeepsItsLook() throws IOException {
        // The original bytes are kept so the page as shown before preprocessing can be rendered
        // for comparison.
        byte[] original = rotatedPage(90);
        DocumentSource source = source(original);
        preprocessor.rotate(source);

        try (PDDocument document = PDDocument.load(source.getBytes())) {
            PDPage page = document.getPage(0);
            // The rotation is cleared and the media box is swapped from 612x792 to 792x612, so the
            // upright page keeps the shape it was shown with.
            assertEquals(0, page.getRotation());
            assertEquals(792, page.getMediaBox().getWidth(), 0.01);
            assertEquals(612, page.getMediaBox().getHeight(), 0.01);
            // without rotateAnnotations the annotation stays where it was
            assertEquals(50, page.getAnnotations().get(0).getRectangle().getLowerLeftX(), 0.01);
        }
        BufferedImage before = render(original);
        BufferedImage after = render(source.getBytes());
        // A page with /Rotate 90 already renders 792 wide, so both renderings have the same size.
        assertEquals(before.getWidth(), after.getWidth());
        assertEquals(before.getHeight(), after.getHeight());
        // Samples every fifth pixel in each direction; matching darkness means the content was
        // turned exactly as the viewer showed it.
        for (int x = 0; x < before.getWidth(); x += 5) {
            for (int y = 0; y < before.getHeight(); y += 5) {
                assertEquals("pixel " + x + "," + y, isDark(before, x, y), isDark(after, x, y));
            }
        }
    }

    @Test
    public void rotateWithAnnotationsMovesThemWithTheContent() throws IOException {
        DocumentSource source = source(rotatedPage(90));
        preprocessor.rotate(source, true);
        try (PDDocument document = PDDocument.load(source.getBytes())) {
            // The corners (50, 50) and (150, 70) map to (50, 562) and (70, 462); taking the
            // minimum and maximum of each axis gives lower-left (50, 462) and upper-right (70,
            // 562).
            PDRectangle rect = document.getPage(0).getAnnotations().get(0).getRectangle();
            // (x, y) -> (y, 612 - x)
            assertEquals(50, rect.getLowerLeftX(), 0.01);
            assertEquals(462, rect.getLowerLeftY(), 0.01);
            assertEquals(70, rect.getUpperRightX(), 0.01);
            assertEquals(562, rect.getUpperRightY(), 0.01);
        }
        // At 180 and 270 degrees the annotation still lies on the rotated filled rectangle.
        for (int rotation : new int[]{180, 270}) {
            source = source(rotatedPage(rotation));
            preprocessor.rotate(source, true);
            BufferedImage image = render(source.getBytes());
            try (PDDocument document = PDDocument.load(source.getBytes())) {
                PDRectangle rect = document.getPage(0).getAnnotations().get(0).getRectangle();
                // The annotation's centre in page units, with y flipped into image rows. The
                // bounds test keeps the pixel read inside the image, and a dark pixel there means
                // the annotation lies on the bar.
                int x = (int) (rect.getLowerLeftX() + rect.getWidth() / 2);
                int y = image.getHeight() - (int) (rect.getLowerLeftY() + rect.getHeight() / 2);
                assertTrue("rotation " + rotation, x < image.getWidth() && y > 0 && isDark(image, x, y));
            }
        }
    }

    @Test
    public void anUprightDocumentKeepsItsBytes() throws IOException {
        byte[] original = plain();
        DocumentSource source = source(original);
        preprocessor.rotate(source);
        // The bytes are identical, not just equivalent, so an upright document is not rewritten.
        assertTrue(java.util.Arrays.equals(original, source.getBytes()));
    }
}
