package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;

/**
 * Decides where words end between text chunks. Obtained from PdfLibFactory.
 */
public interface ChunkSpaceUtil {

    void setSpaceCoeff(double coeff);

    boolean isChunkAtWordBoundary(TPIGroup first, TPIGroup second);

    boolean isExistSpaceBetweenBunches(PIBunch leftBunch, PIBunch rightBunch);
}
