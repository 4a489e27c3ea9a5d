/*
 * Abstract holder for extracted images: subclasses fill the protected list with one inner list of
 * groups per page, and getImages returns that same list.
 */
package com.talsarix.pdf2data.io.content;

import com.talsarix.pdf2data.structure.TPIGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class ImageExtractor {

    protected List<List<TPIGroup>> images = new ArrayList<>();
    
    public ImageExtractor() {
    }

    public List<List<TPIGroup>> getImages() {
        return images;
    }
}
