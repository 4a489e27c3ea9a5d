/*
 * Stores one flag saying whether recognition should include coordinates in extracted data.
 */
package com.talsarix.pdf2data;

public class RecognitionProperties {
    /**
     * Starts false; each addExtractionCoordinates call overwrites it.
     */
    private boolean coordinates = false;

    public void addExtractionCoordinates(boolean needCoord)
    {
        coordinates = needCoord;
    }
    public boolean needCoordinates ()
    {
        return coordinates;
    }
}
