/*
 * Answers a GET with a pretty-printed JSON catalog of selectors for the user-mode editor, holding
 * one default-configured instance of each selector kind. The request itself is not read. Instances
 * are added to a Selectors holder in a fixed sequence: font, grouping, regular-expression, table
 * and geometric selectors, then picker, page, image and barcode. That sequence, including the
 * order inside each group, becomes the order of the JSON array. Every call builds fresh instances,
 * so nothing is shared between requests.
 */
package com.talsarix.pdf2data.webapp.servlet.template;

import com.talsarix.pdf2data.selector.impl.BarcodeSelector;
import com.talsarix.pdf2data.selector.impl.BoundarySelector;
import com.talsarix.pdf2data.selector.impl.ImageSelector;
import com.talsarix.pdf2data.selector.impl.PageSelector;
import com.talsarix.pdf2data.selector.impl.Picker;
import com.talsarix.pdf2data.selector.impl.RelativeBoundarySelector;
import com.talsarix.pdf2data.selector.impl.group.LineGrouper;
import com.talsarix.pdf2data.selector.impl.group.ParagraphGrouper;
import com.talsarix.pdf2data.selector.impl.table.ClusterTableSelector;
import com.talsarix.pdf2data.selector.impl.table.FrequencyTableSelector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.selector.impl.text.AlignSelector;
import com.talsarix.pdf2data.selector.impl.text.FontNameSelector;
import com.talsarix.pdf2data.selector.impl.text.FontSelector;
import com.talsarix.pdf2data.selector.impl.text.FontSizeSelector;
import com.talsarix.pdf2data.selector.impl.text.FontStyleSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.RegExpSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.SimpleRESelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.DateSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.IBANSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.IntegerSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.PriceSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.TimeSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.VATSelector;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SelectorsForUserMode extends HttpServlet {

    protected void doGet(HttpServletRequest req, final HttpServletResponse resp)
            throws IOException {
        Selectors jsonSelectors = new Selectors();
        addFontSelectors(jsonSelectors);
        addGrouperSelectors(jsonSelectors);
        addRegExpSelectors(jsonSelectors);
        addTableSelectors(jsonSelectors);
        addGeomSelectors(jsonSelectors);
        jsonSelectors.add(new Picker());
        jsonSelectors.add(new PageSelector());
        jsonSelectors.add(new ImageSelector());
        jsonSelectors.add(new BarcodeSelector());
        // A new ObjectMapper is created per request, and the whole holder is serialized in one
        // call with the default pretty printer.
        ObjectMapper mapper = new ObjectMapper();
        resp.setContentType("application/json");
        PrintWriter out = resp.getWriter();
        out.print(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonSelectors));
        out.close();
    }

    private void addFontSelectors(final Selectors jsonSelectors) {
        jsonSelectors.add(new FontNameSelector());
        jsonSelectors.add(new FontSizeSelector());
        jsonSelectors.add(new FontStyleSelector());
        jsonSelectors.add(new FontSelector());
    }

    private void addGrouperSelectors(final Selectors jsonSelectors) {
        jsonSelectors.add(new ParagraphGrouper());
        jsonSelectors.add(new LineGrouper());
    }

    private void addGeomSelectors(final Selectors jsonSelectors) {
        // Boundary selector built around a default Rectangle with all() applied, so the catalog
        // shows its settings in that state.
        jsonSelectors.add(new BoundarySelector.Builder(new Rectangle()).all().build());
        jsonSelectors.add(new RelativeBoundarySelector());
        jsonSelectors.add(new AlignSelector());
    }

    private void addRegExpSelectors(final Selectors jsonSelectors) {
        jsonSelectors.add(new RegExpSelector());
        jsonSelectors.add(new DateSelector());
        jsonSelectors.add(new PriceSelector());
        jsonSelectors.add(new IBANSelector());
        jsonSelectors.add(new VATSelector());
        jsonSelectors.add(new IntegerSelector());
        jsonSelectors.add(new TimeSelector());
        jsonSelectors.add(new SimpleRESelector());
    }

    private void addTableSelectors(final Selectors jsonSelectors) {
        // The plain table selector is marked as fitted and given a second default-built table
        // selector as its original, so its catalog entry carries both. The casts assume
        // Builder.build returns a TableSelector.
        TableSelector ts = (TableSelector) new TableSelector.Builder().build();
        ts.setFitted(true);
        ts.setOriginalSelector((TableSelector) new TableSelector.Builder().build());
        jsonSelectors.add(ts);
        // The frequency table selector is built with a rectangle whose four values are all zero.
        jsonSelectors.add(new FrequencyTableSelector.Builder(new Rectangle(0.0, 0.0, 0.0, 0.0)).build());
        jsonSelectors.add(new ClusterTableSelector.Builder().build());
    }
}
