/*
 * Measures how many pixel rows at the bottom of the rendered pages stay alike across each pair of
 * neighbouring pages, stores that height in footerTop, and uses it to select bunches.
 * fit(PdfRenderer) must run before filter, or footerTop keeps the int default 0 or its
 * deserialized value.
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

@JsonTypeName("footer")
public class FooterSelector extends AbstractSelector {
    /**
     * Counted in rows up from the bottom of the page images: either a multiple of 5, a value
     * clamped to the first page's height, or 0 when two page widths differ.
     */
    @JsonProperty
    private int footerTop;

    @Override
    public List<TPIGroup> filter(List<TPIGroup> objects) {
        List<TPIGroup> bunches = preprocess(objects);
        List<TPIGroup> toRemove=new ArrayList<>();
        for (TPIGroup x:bunches){
            if (x.getBbox().topY>=footerTop){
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
        return "Footer";
    }

    @Override
    public String getHumanReadableValue() {
        return "";
    }

    @Override
    public String getAnnotationString() {
        return "footer";
    }

    public void fit(PdfRenderer pdfRenderer) {
        List<ImageWrapper> pageImages=new ArrayList<>();
        for (ImageWrapper image:pdfRenderer.getImages()){
            if (image!=null){
                pageImages.add(image);
            }
        }
        if (!pageImages.isEmpty()){
            // Starts at the first page's full height, and each pair scans only up to the current
            // value, so pairs narrow it in turn; a single image leaves it at that height.
            footerTop=pageImages.get(0).getHeight();
            for (int i=0;i<pageImages.size()-1;i++){
                ImageWrapper leftImage=pageImages.get(i);
                ImageWrapper rightImage=pageImages.get(i+1);
                // Pixel columns can't be matched across different widths, so footerTop becomes 0
                // and later pairs are skipped.
                if (leftImage.getWidth()!=rightImage.getWidth()){
                    footerTop=0;
                    return;
                }
                double THRESHOLD_CONSTANT=0.02;
                int STEP_FOR_ALGORITHM=5;
                int SHRINK_CONSTANT=16;
                int localFooterTop=-STEP_FOR_ALGORITHM;
                boolean thresholdFlag=false;
                while(localFooterTop<footerTop){
                    localFooterTop+=STEP_FOR_ALGORITHM;
                    double bad_pixels=0;
                    int pageHeight=Math.min(leftImage.getHeight(),rightImage.getHeight());
                    for (int x=0;x<leftImage.getWidth();x++){
                        for (int y=localFooterTop;y<Math.min(localFooterTop+STEP_FOR_ALGORITHM,pageHeight);y++){
                            // y counts up from the bottom edge; rows at or past the shorter page's
                            // height are skipped, so an empty band has no mismatches.
                            int leftPixel=leftImage.getRGB(x,leftImage.getHeight()-y-1);
                            int rightPixel=rightImage.getRGB(x,rightImage.getHeight()-y-1);
                            int leftR=(leftPixel>>16)&255;
                            int rightR=(rightPixel>>16)&255;
                            int leftG=(leftPixel>>8)&255;
                            int rightG=(rightPixel>>8)&255;
                            int leftB=leftPixel&255;
                            int rightB=rightPixel&255;
                            // Channels are compared in buckets of 16, so values 16 and 31 match
                            // while 31 and 32 do not.
                            if (leftR/SHRINK_CONSTANT!=rightR/SHRINK_CONSTANT||leftG/SHRINK_CONSTANT!=rightG/SHRINK_CONSTANT||leftB/SHRINK_CONSTANT!=rightB/SHRINK_CONSTANT){
                                bad_pixels++;
                            }
                        }
                    }
                    // The count is always divided by a full 5-row band. At width 600, 59
                    // mismatches of 3000 (about 0.0197) pass, while 60 (exactly 0.02) stop the
                    // scan.
                    thresholdFlag=(bad_pixels*1.0/STEP_FOR_ALGORITHM/leftImage.getWidth())<THRESHOLD_CONSTANT;
                    if (!thresholdFlag){
                        break;
                    }
                }
                // If every band matched, the value can overshoot the limit by up to 4 rows, so it
                // is clamped; after a break it names the first row of the failing band.
                if ((localFooterTop>=footerTop)&&thresholdFlag){
                    localFooterTop=footerTop;
                }
                footerTop=localFooterTop;
            }
        }
    }

    public int getFooterTop() {
        return footerTop;
    }

    @Override
    public boolean needBorders() {
        return true;
    }
}
