/*
 * Finds how many pixel rows at the top of the rendered pages stay alike across each pair of
 * neighbouring pages. It turns that count into headerBottom, a coordinate measured up from the
 * bottom of the first page. filter then selects the bunches whose bottom edge lies above that
 * coordinate. fit(PdfRenderer) must run first, or headerBottom stays 0 or keeps its deserialized
 * value.
 */
package com.talsarix.pdf2data.selector.impl;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.rendering.PdfRenderer;
import com.talsarix.pdf2data.selector.base.AbstractSelector;
import com.talsarix.pdf2data.structure.ImageWrapper;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.util.StructTransformer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName("header")
public class HeaderSelector extends AbstractSelector {


    /**
     * After fit, this is the first page's height minus the matching rows; during fit it briefly
     * holds the row count from the top. It is Integer.MAX_VALUE when page widths differ.
     */
    @JsonProperty
    private int headerBottom;

    @Override
    public List<TPIGroup> filter(List<TPIGroup> objects) {
        List<TPIGroup> bunches = preprocess(objects);
        List<TPIGroup> toRemove=new ArrayList<>();
        for (TPIGroup x:bunches){
            // After a single-page fit headerBottom is height minus height, 0, so only bunches with
            // bottomY above 0 stay.
            if (x.getBbox().bottomY<=headerBottom){
                toRemove.add(x);
            }
        }
        bunches.removeAll(toRemove);
        return bunches;
    }

    @Override
    public List<TPIGroup> preprocess(List<TPIGroup> objects) {
        return StructTransformer.toBunches(objects);
    }

    @Override
    public void fit(List<TPIGroup> objects, Rectangle pageRect) throws TemplateRecognitionException {

    }

    @Override
    public String getHumanReadableName() {
        return "Header";
    }

    @Override
    public String getHumanReadableValue() {
        return "";
    }

    @Override
    public String getAnnotationString() {
        return "header";
    }

    public void fit(PdfRenderer pdfRenderer) {
        List<ImageWrapper> pageImages=new ArrayList<>();
        for (ImageWrapper image:pdfRenderer.getImages()){
            if (image!=null){
                pageImages.add(image);
            }
        }
        if (!pageImages.isEmpty()){
            headerBottom=pageImages.get(0).getHeight();
            for (int i=0;i<pageImages.size()-1;i++){
                ImageWrapper leftImage=pageImages.get(i);
                ImageWrapper rightImage=pageImages.get(i+1);
                if (leftImage.getWidth()!=rightImage.getWidth()){
                    // This return skips the conversion at the end of fit, so headerBottom is
                    // MAX_VALUE itself rather than a height minus rows.
                    headerBottom=Integer.MAX_VALUE;
                    return;
                }
                double THRESHOLD_CONSTANT=0.02;
                // Bands are 10 rows here, and y counts down from the top edge, so it indexes image
                // rows directly.
                int STEP_FOR_ALGORITHM=10;
                int SHRINK_CONSTANT=16;
                int localHeaderBottom=-STEP_FOR_ALGORITHM;
                boolean thresholdFlag=false;
                while(localHeaderBottom<headerBottom){
                    localHeaderBottom+=STEP_FOR_ALGORITHM;
                    double bad_pixels=0;
                    int pageHeight=Math.min(leftImage.getHeight(),rightImage.getHeight());
                    for (int x=0;x<leftImage.getWidth();x++){
                        // Rows at or past the shorter page's height are skipped, so an empty band
                        // counts no mismatches and passes.
                        for (int y=localHeaderBottom;y<Math.min(localHeaderBottom+STEP_FOR_ALGORITHM,pageHeight);y++){
                            int leftPixel=leftImage.getRGB(x,y);
                            int rightPixel=rightImage.getRGB(x,y);
                            int leftR=(leftPixel>>16)&255;
                            int rightR=(rightPixel>>16)&255;
                            int leftG=(leftPixel>>8)&255;
                            int rightG=(rightPixel>>8)&255;
                            int leftB=leftPixel&255;
                            int rightB=rightPixel&255;
                            if (leftR/SHRINK_CONSTANT!=rightR/SHRINK_CONSTANT||leftG/SHRINK_CONSTANT!=rightG/SHRINK_CONSTANT||leftB/SHRINK_CONSTANT!=rightB/SHRINK_CONSTANT){
                                bad_pixels++;
                            }
                        }
                    }
                    // The count is divided by a full 10-row band. At width 600 that is 6000
                    // pixels, so 119 mismatches pass and 120 (exactly 0.02) stop the scan.
                    thresholdFlag=(bad_pixels*1.0/STEP_FOR_ALGORITHM/leftImage.getWidth())<THRESHOLD_CONSTANT;
                    if (!thresholdFlag){
                        break;
                    }
                }
                // If every band matched, the value can overshoot the limit by up to 9 rows and is
                // clamped; after a break it names the first row of the failing band.
                if ((localHeaderBottom>=headerBottom)&&thresholdFlag){
                    localHeaderBottom=headerBottom;
                }
                headerBottom=localHeaderBottom;
            }
            // Converts rows from the top into a coordinate from the bottom using the first page's
            // height: height 1000 with 120 matching rows gives 880.
            headerBottom=pageImages.get(0).getHeight()-headerBottom;
        }
    }

    public int getHeaderBottom() {
        return headerBottom;
    }

    @Override
    public boolean needBorders() {
        return true;
    }
}
