/*
 * Per-page access to extracted text pieces, both raw and grouped; getAllTPIBunches pairs
 * non-whitespace groups with whitespace groups.
 */
package com.talsarix.pdf2data.io.content;

import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.TextPieceInfo;
import com.talsarix.pdf2data.util.Pair;

import java.io.IOException;
import java.util.List;

public interface TPIExtractor {
    int getPageCount() throws IOException;

    Pair<List<TPIGroup>, List<TPIGroup>> getAllTPIBunches(int page) throws IOException;

    List<TextPieceInfo> getAllTPI(int page);
}
