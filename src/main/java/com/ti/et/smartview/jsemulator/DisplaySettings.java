package com.ti.et.smartview.jsemulator;

import javafx.scene.paint.Color;

/**
 * Cette classe encapsule les paramètres d'affichage. (taille de l'écran,
 * nombre de rangées/colonnes, couleurs, etc.)
 * 
 */
public class DisplaySettings {

    private int rows;

    private int columns;

    private int pixelsPerProcessor;

    private int bitMode;

    private Color javaBgColor;

    private Color javaFgColor;

    /**
     * Constructeur.
     * 
     * @param rows               the number of rows.
     * @param cols               the number of columns.
     * @param pixelsPerProcessor the number of pixels per processor.
     * @param bgColor            the background color
     * @param fgColor            the foreground color.
     * @param bitMode            the bitmode.
     */
    public DisplaySettings(final int rows, final int cols, final int pixelsPerProcessor, final String bgColor, final String fgColor, final int bitMode) {
        this.rows = rows;
        columns = cols;
        this.pixelsPerProcessor = pixelsPerProcessor;
        // Color.web throws IllegalArgumentException for null or malformed colour strings, so
        // construction fails on bad input.
        javaBgColor = Color.web(bgColor);
        javaFgColor = Color.web(fgColor);
        this.bitMode = bitMode;
    }

    /**
     * @return the number of pixels per proc.
     */
    public int getPixelsPerProcessor() {
        return pixelsPerProcessor;
    }

    /**
     * @return the number of columns (number of processors).
     */
    public int getColumns() {
        return columns;
    }

    /**
     * @return the number of rows.
     */
    public int getRows() {
        return rows;
    }

    /**
     * @return the javaFgColor
     */
    public Color getJavaFgColor() {
        return javaFgColor;
    }

    /**
     * @return the javaBgColor
     */
    public Color getJavaBgColor() {
        return javaBgColor;
    }

    /**
     * @return the bitMode
     */
    public int getBitMode() {
        return bitMode;
    }

    /**
     * @return the number of pixels on the width of the screen
     */
    public int getPixelsWide() {
        if (bitMode == 1) {
            return getRows();
        } else if (bitMode == 3) {
            return (getPixelsPerProcessor() * getRows()) << 3;
        } else if (bitMode == 4) {
            return getPixelsPerProcessor() * getColumns();
        }
        return (getPixelsPerProcessor() * getColumns() * bitMode);
    }

    /**
     * @return the number of pixels on the height of the screen
     */
    public int getPixelsHeight() {

        if (bitMode == 1) {
            return getColumns();
        } else if (bitMode == 3) {
            return getPixelsPerProcessor() * getColumns();
        } else if (bitMode == 4) {
            return (getPixelsPerProcessor() * getRows()) << 3;
        }
        return (getPixelsPerProcessor() * getRows());
    }
}
