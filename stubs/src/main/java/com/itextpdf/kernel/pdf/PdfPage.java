/*
 * Stand-in for the iText 7 API, written over Apache PDFBox.
 */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.PdfException;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.annot.PdfAnnotation;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** A page of a PdfDocument. */
public class PdfPage {

    private final PDPage page;
    private final PdfDocument document;

    PdfPage(PDPage page, PdfDocument document) {
        this.page = page;
        this.document = document;
    }

    /** Bridge: the underlying PDFBox page. */
    public PDPage getPDPage() {
        return page;
    }

    /** Bridge: the document of this page. */
    public PdfDocument getDocument() {
        return document;
    }

    /** The live page dictionary (own entries only, nothing inherited). */
    public PdfDictionary getPdfObject() {
        return new PdfDictionary(page.getCOSObject());
    }

    public PdfPage put(PdfName key, PdfObject value) {
        getPdfObject().put(key, value);
        return this;
    }

    /** All content streams, decoded and joined with a newline. */
    public byte[] getContentBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (COSStream stream : contentStreams()) {
            try (InputStream in = stream.createInputStream()) {
                in.transferTo(out);
            } catch (IOException e) {
                throw new PdfException("Cannot read the page content.", e);
            }
            out.write('\n');
        }
        return out.toByteArray();
    }

    private List<COSStream> contentStreams() {
        List<COSStream> streams = new ArrayList<>();
        COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        if (contents instanceof COSStream) {
            streams.add((COSStream) contents);
        } else if (contents instanceof COSArray) {
            COSArray array = (COSArray) contents;
            for (int i = 0; i < array.size(); i++) {
                COSBase item = array.getObject(i);
                if (item instanceof COSStream) {
                    streams.add((COSStream) item);
                }
            }
        }
        return streams;
    }

    /** The page's (inherited) resources; empty ones if there are none. */
    public PdfResources getResources() {
        PDResources resources = page.getResources();
        if (resources == null) {
            resources = new PDResources();
            page.setResources(resources);
        }
        return new PdfResources(resources);
    }

    /** A fresh rectangle of the (inherited) MediaBox. */
    public Rectangle getMediaBox() {
        // A page with no MediaBox gets the PDFBox default (US Letter) in this stub, whereas
        // iText's getMediaBox throws PdfException when none can be found.
        return toRectangle(fresh().getMediaBox());
    }

    public Rectangle getCropBox() {
        return toRectangle(fresh().getCropBox());
    }

    public Rectangle getBleedBox() {
        return toRectangle(fresh().getBleedBox());
    }

    public Rectangle getTrimBox() {
        return toRectangle(fresh().getTrimBox());
    }

    public Rectangle getArtBox() {
        return toRectangle(fresh().getArtBox());
    }

    /** The MediaBox size, width and height swapped for /Rotate 90 or 270. */
    public Rectangle getPageSizeWithRotation() {
        Rectangle box = getMediaBox();
        int rotation = getRotation();
        return rotation == 90 || rotation == 270 ? new Rectangle(box.getY(), box.getX(), box.getHeight(), box.getWidth()) : box;
    }

    public Rectangle getPageSize() {
        return getMediaBox();
    }

    /** A new PDFBox view of the page: PDPage caches its boxes, but they must follow edits. */
    private PDPage fresh() {
        return new PDPage(page.getCOSObject());
    }

    private static Rectangle toRectangle(PDRectangle r) {
        return new Rectangle(r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight());
    }

    /** The (inherited) /Rotate normalized to 0, 90, 180 or 270. */
    public int getRotation() {
        int rotation = fresh().getRotation() % 360;
        rotation = rotation < 0 ? rotation + 360 : rotation;
        return rotation - rotation % 90;
    }

    public PdfPage setRotation(int degAngle) {
        page.setRotation(degAngle);
        return this;
    }

    /** A new empty stream put first in /Contents (not wrapped in q/Q). */
    public PdfStream newContentStreamBefore() {
        return newContentStream(true);
    }

    /** A new empty stream put last in /Contents. */
    public PdfStream newContentStreamAfter() {
        return newContentStream(false);
    }

    private PdfStream newContentStream(boolean before) {
        COSStream stream = document.getPDDocument().getDocument().createCOSStream();
        COSDictionary dictionary = page.getCOSObject();
        COSBase item = dictionary.getItem(COSName.CONTENTS);
        COSBase contents = item instanceof COSObject ? ((COSObject) item).getObject() : item;
        if (contents instanceof COSArray) {
            COSArray array = (COSArray) contents;
            if (before) {
                array.add(0, stream);
            } else {
                array.add(stream);
            }
        } else if (contents instanceof COSStream) {
            COSArray array = new COSArray();
            array.add(before ? stream : item);
            array.add(before ? item : stream);
            dictionary.setItem(COSName.CONTENTS, array);
        } else {
            dictionary.setItem(COSName.CONTENTS, stream);
        }
        return new PdfStream(stream);
    }

    /**
     * A snapshot of the annotations, typed by /Subtype. A broken /Annots raises PdfException.
     */
    public List<PdfAnnotation> getAnnotations() {
        List<PdfAnnotation> result = new ArrayList<>();
        COSBase annots = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
        if (annots == null) {
            return result;
        }
        if (!(annots instanceof COSArray)) {
            // A /Annots that is not an array throws here, unlike iText, which reads it with
            // getAsArray, gets null and returns an empty list.
            throw new PdfException("/Annots is not an array.");
        }
        COSArray array = (COSArray) annots;
        for (int i = 0; i < array.size(); i++) {
            PdfObject item = PdfObject.wrap(array.get(i));
            if (item instanceof PdfDictionary) {
                result.add(PdfAnnotation.makeAnnotation(item));
            }
        }
        return result;
    }

    /** Appends the annotation to /Annots and sets its /P. */
    public PdfPage addAnnotation(PdfAnnotation annotation) {
        COSDictionary dictionary = page.getCOSObject();
        COSBase annots = dictionary.getDictionaryObject(COSName.ANNOTS);
        COSArray array;
        if (annots instanceof COSArray) {
            array = (COSArray) annots;
        } else {
            array = new COSArray();
            dictionary.setItem(COSName.ANNOTS, array);
        }
        PdfDictionary annotationDictionary = annotation.getPdfObject();
        annotationDictionary.getCOSObject().setItem(COSName.P, dictionary);
        array.add(PdfObject.stored(annotationDictionary));
        return this;
    }

    /** Removes the annotation, matched by identity of its dictionary. */
    public PdfPage removeAnnotation(PdfAnnotation annotation) {
        COSBase annots = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
        if (annots instanceof COSArray) {
            COSArray array = (COSArray) annots;
            COSBase target = annotation.getPdfObject().getCOSObject();
            for (int i = array.size() - 1; i >= 0; i--) {
                if (array.getObject(i) == target) {
                    array.remove(i);
                }
            }
        }
        return this;
    }
}
