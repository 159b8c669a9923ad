/*
 * Turns precomputed Gabor time-frequency arrays (modulus, phase and ridge flags) into two colour
 * images and paints them, with the time signal in the top margin, the spectrum in the left margin,
 * tick marks, an optional colour legend, a crosshair cursor and a zoom rectangle. The constructor
 * stores the arrays, copies the colour-scale preference into gaborMain, computes the curve ranges
 * with getMinMax and builds the first images with calculateImages. calculateImages picks a palette
 * through setPalet and renders only the cells of the current view held by viewsManager; zoom,
 * previousView and initialView change that view and rebuild the images. paintComponent scales the
 * images onto the panel and uses the translate methods to convert between pixels, grid indices,
 * milliseconds and hertz. The shared view field is re-read from viewsManager in each method that
 * uses it, so all of them follow the latest zoom.
 */
package mrui.modeGabor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;

import mrui.constantInterface;
import mrui.utils.OwnNumberFormat;

/**
 * Swing panel that draws the Gabor display and receives mouse input through the GUIGaborMouse
 * listeners added in the constructor.
 */
public class GaborGraph extends JPanel implements constantInterface,
        ImageObserver {

    /**
     * Supplies the threshold, maximum, alfa, colour flags, scaling dialog and window menu items
     * that rendering and painting read.
     */
    Gabor gaborMain;
    /**
     * Both images hold one pixel per grid cell of the current view; drawImage stretches them to
     * the panel size.
     */
    private BufferedImage imageModulus, imagePhase; // image for display

    /**
     * Pixel margin on the top and left that holds the signal and spectrum curves and their tick
     * labels.
     */
    private final int border = 50; // border around the graphs

    /**
     * Width of the right-hand strip taken from the graph area when the legend is shown.
     */
    private final int legend = 60; // space for legend

    /**
     * The -1 start values fail the cursor test in paintComponent, so no crosshair is drawn until
     * setMousePoint is called.
     */
    private int mouseX = -1, mouseY = -1;

    /**
     * Grid indices under the cursor; they change only during a paint where the cursor lies inside
     * the graph area.
     */
    protected int mouseXindex, mouseYindex;

    /**
     * Indexed [time][frequency]; its two lengths set the size of the initial view and the range of
     * zoom clamping.
     */
    protected double[][] dataModulus = new double[1][1], // 2D gabor data for
                                                            // display
            dataPhase = new double[1][1]; // 2D gabor data for display

    /**
     * Cells marked true are brightened by alfa*255 in both images, even below the threshold.
     */
    protected boolean[][] dataRidge = new boolean[1][1]; // 2D gabor data for

    // display

    protected double maxModulus = 0.0;

    // fine Gabor data for display
    public int fineRidgeLength;

    /**
     * Row 0 holds time indices, row 1 frequencies as a fraction of the grid height offset by 0.5,
     * and row 2 a flag; only points whose flag is non-zero are drawn.
     */
    public double[][] fineRidge;

    /**
     * Row 0 holds real parts and row 1 imaginary parts; the absolute curve is computed from them
     * while painting.
     */
    protected double[][] data, fft; // data and fft

    /**
     * Filled by getMinMax and used to scale the curves into the 35-pixel margins.
     */
    protected double dataMin, dataMax, fftMin, fftMax; // display ranges

    public int currentPalet; // 0..8 gray, 1..256 gray, 2..8 color,

    // 3..256 color

    private Color[] colors, colorsPhase;

    /**
     * Exponent applied only to the modulus palette; the phase palette stays linear. With 8 grey
     * steps and 0.5, step 2 gives 255*sqrt(2/7), about 136 instead of 72.
     */
    public double gamma = 0.5; // used in display

    protected int mode = 0;

    /**
     * Pixel rectangle drawn in yellow while set; zoom() converts it to grid indices and then
     * clears it.
     */
    protected Rectangle zoomRec = null;

    // zooming
    private ViewsManager viewsManager; // zoom buffers

    // used for calculations of graph marks, cursors etc.

    private View view;

    /**
     * Drawn at the top-left corner on every paint.
     */
    protected String annotate = ""; // contains text info on cursor

    // position

    // constructor

    public GaborGraph(Gabor gm, double[][] mod, double[][] pha,
            boolean[][] rid, double max) {

        gaborMain = gm;
        // A single-cell grid layout makes any child component fill the panel.
        setLayout(new GridLayout(1, 1)); // just one rectangular component

        // color scale from the preferences
        switch (gaborMain.mrui.preferences.gaborColorScale) {
        // Preference codes differ from palette codes: 0 and 1 give colour, 2 and 3 give grey, with
        // 8 or 256 steps. calculateImages later maps colour 8 to palette 2. Any other code leaves
        // gaborMain's current settings unchanged.
        case 0:
            gaborMain.isColored = true;
            gaborMain.colorDepth = 8;
            break;
        case 1:
            gaborMain.isColored = true;
            gaborMain.colorDepth = 256;
            break;
        case 2:
            gaborMain.isColored = false;
            gaborMain.colorDepth = 8;
            break;
        case 3:
            gaborMain.isColored = false;
            gaborMain.colorDepth = 256;
            break;
        default:
        }

        // The arrays are held by reference, so later changes by the caller appear after the next
        // calculateImages.
        dataModulus = mod;
        dataPhase = pha;
        dataRidge = rid;
        maxModulus = max;

        // Only the first signal and its FFT are shown.
        data = gaborMain.mrui.data.getSignal(0);
        fft = gaborMain.mrui.data.getFFT(0);

        // get minimum and maximum values from the data for FIDs and FFTs
        getMinMax();

        // Placeholder images; calculateImages replaces them with images sized to the view.
        imageModulus = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        imagePhase = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        viewsManager = new ViewsManager();
        // The first view covers the whole grid: x over the time axis and y over the frequency
        // axis.
        viewsManager.init(0, 0, dataModulus.length, dataModulus[0].length);

        // The first palette is built with the preference gamma.
        gamma = gaborMain.mrui.preferences.gaborGamma;
        // Must run before the first paint, because paintComponent reads colors.length and colors
        // stays null until setPalet runs.
        calculateImages();
        repaint();

        addMouseListener(new GUIGaborMouse(gaborMain, this));
        addMouseMotionListener(new GUIGaborMouse(gaborMain, this));
    }

    /**
     * Only stores the pixel position; the caller has to repaint for the crosshair and cursor
     * indices to change.
     */
    protected void setMousePoint(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    // used to transform spectrogram data to image
    protected void calculateImages() {

        // The modulus is mapped linearly between this threshold and this maximum.
        double threshold = gaborMain.thresholdValue;
        double maximum = gaborMain.maxValue;
        boolean isColored = gaborMain.isColored;
        int colorDepth = gaborMain.colorDepth;

        // Any colour depth other than 8 selects a 256-step palette.
        if (isColored) {
            if (colorDepth == 8)
                setPalet(2);
            else
                setPalet(3);
        } else {
            if (colorDepth == 8)
                setPalet(0);
            else
                setPalet(1);
        }

        // View coordinates are grid indices, not pixels.
        view = (View) viewsManager.getCurrentView();
        int xstart = view.getX();
        int ystart = view.getY();
        int width = view.getWidth();
        int height = view.getHeight();

        imageModulus = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);
        imagePhase = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);

        int maxColor = colors.length;
        int colorRed, colorGreen, colorBlue;
        double alfa = gaborMain.alfa;
        int color;
        // i runs over time and j over frequency; pixel (i-xstart, j-ystart) puts the view's first
        // frequency row at the top of the image.
        for (int i = xstart; i < xstart + width; i++)
            for (int j = ystart; j < ystart + height; j++) {

                // ridge signal on modulus
                double ridge;
                // Palette colours are scaled by 1-alfa before this ridge term is added, so for
                // alfa between 0 and 1 each channel stays within 255. With alfa 0.3 a red of 200
                // becomes 140+76 = 216.
                if (dataRidge[i][j])
                    ridge = alfa * 255;
                else
                    ridge = 0;

                // modulus
                double value = maxColor * (dataModulus[i][j] - threshold)
                        / (maximum - threshold);

                // With 256 colours, threshold 0.1, maximum 1.1 and modulus 0.6, value =
                // 256*0.5/1.0 = 128, so colors[128] is used.
                boolean aboveMaximum = false;
                // Values above the last palette index are drawn white. With 8 colours, 7.2 is
                // white while 7.0 still uses colors[7].
                if (value > maxColor - 1)
                    aboveMaximum = true;

                boolean belowThreshold = false;
                // Cells below the threshold show only the ridge brightness, which is black when
                // there is no ridge.
                if (value < 0)
                    belowThreshold = true;

                if (belowThreshold) {
                    colorRed = (int) ridge;
                    colorGreen = (int) ridge;
                    colorBlue = (int) ridge;
                } else if (aboveMaximum) {
                    colorRed = 255;
                    colorGreen = 255;
                    colorBlue = 255;
                } else {
                    colorRed = (int) (colors[(int) value].getRed() * (1 - alfa) + ridge);
                    colorGreen = (int) (colors[(int) value].getGreen()
                            * (1 - alfa) + ridge);
                    colorBlue = (int) (colors[(int) value].getBlue()
                            * (1 - alfa) + ridge);
                }
                // Packs the channels as 0xRRGGBB, the layout TYPE_INT_RGB expects.
                color = (colorRed << 16) + (colorGreen << 8) + colorBlue;
                imageModulus.setRGB(i - xstart, j - ystart, color);

                // phase
                value = maxColor * dataPhase[i][j];
                // The phase is treated as a fraction from 0 to 1 of the palette; a value of 1.0
                // with 8 colours gives 8 and is clamped to index 7.
                if (value > maxColor - 1)
                    value = maxColor - 1;

                // The modulus threshold flag also blanks the phase, so both images hide the same
                // low-modulus cells.
                if (belowThreshold) {
                    colorRed = (int) ridge;
                    colorGreen = (int) ridge;
                    colorBlue = (int) ridge;
                } else {
                    colorRed = (int) (colorsPhase[(int) value].getRed()
                            * (1 - alfa) + ridge);
                    colorGreen = (int) (colorsPhase[(int) value].getGreen()
                            * (1 - alfa) + ridge);
                    colorBlue = (int) (colorsPhase[(int) value].getBlue()
                            * (1 - alfa) + ridge);
                }
                color = (colorRed << 16) + (colorGreen << 8) + colorBlue;
                imagePhase.setRGB(i - xstart, j - ystart, color);

            } // j

        // add fine Gabor data to the graph
        if (fineRidge != null) {
            double modMax = 0.0;
            int xImage, yImage;
            // Drawn after the grid pass, so these yellow pixels overwrite the palette colours.
            for (int i = 0; i < fineRidge[0].length; i++) {
                // Adding 0.5 before the int cast rounds the time index to the nearest cell.
                xImage = (int) (fineRidge[0][i] + 0.5) - xstart;
                // With 256 frequency rows, a value of 0.1 gives (int)(256*0.6+0.5) = 154, before
                // ystart is subtracted.
                yImage = (int) (dataModulus[0].length
                        * (fineRidge[1][i] + 0.5) + 0.5)
                        - ystart;
                // Points outside the current view are skipped, so setRGB never receives
                // coordinates outside the image.
                if (fineRidge[2][i] != 0.0
                        && xImage >= 0
                        && xImage < width
                        && yImage >= 0
                        && yImage < height) {
                    color = 0xFFFF00; // yellow
                    imageModulus.setRGB(xImage, yImage, color);
                    imagePhase.setRGB(xImage, yImage, color);
                }
            }
        }
        repaint();
    }

    // get minimum and maximum values from the data for FIDs and FFTs
    protected void getMinMax() {

        // The six results are used in pairs: minimum and maximum of the real, imaginary and
        // absolute parts. The 1E100 sentinels let the first enabled component set the range; if
        // none is enabled, the sentinels stay in place.
        double[] minmax = gaborMain.mrui.data.getMinMaxFIDAt(0);
        dataMin = 1E100;
        dataMax = -1E100;

        if (gaborMain.mrui.preferences.gaborSignalReal) {
            if (minmax[0] < dataMin)
                dataMin = minmax[0];
            if (minmax[1] > dataMax)
                dataMax = minmax[1];
        }

        if (gaborMain.mrui.preferences.gaborSignalImag) {
            if (minmax[2] < dataMin)
                dataMin = minmax[2];
            if (minmax[3] > dataMax)
                dataMax = minmax[3];
        }

        if (gaborMain.mrui.preferences.gaborSignalAbs) {
            if (minmax[4] < dataMin)
                dataMin = minmax[4];
            if (minmax[5] > dataMax)
                dataMax = minmax[5];
        }

        // Same pairing for the spectrum range, controlled by the FFT preferences.
        minmax = gaborMain.mrui.data.getMinMaxAt(0);
        fftMin = 1E100;
        fftMax = -1E100;

        if (gaborMain.mrui.preferences.gaborFFTReal) {
            if (minmax[0] < fftMin)
                fftMin = minmax[0];
            if (minmax[1] > fftMax)
                fftMax = minmax[1];
        }

        if (gaborMain.mrui.preferences.gaborFFTImag) {
            if (minmax[2] < fftMin)
                fftMin = minmax[2];
            if (minmax[3] > fftMax)
                fftMax = minmax[3];
        }

        if (gaborMain.mrui.preferences.gaborFFTAbs) {
            if (minmax[4] < fftMin)
                fftMin = minmax[4];
            if (minmax[5] > fftMax)
                fftMax = minmax[5];
        }

    }

    // gets the index boundaries of zoomRec area and zoom
    protected void zoom() {

        // Needs zoomRec to be set. The rectangle's corners are converted to grid indices, and the
        // width and height are the differences between the converted corners.
        int xIndex = translateXtoIndex(zoomRec.x);
        int yIndex = translateYtoIndex(zoomRec.y);
        int width = translateXtoIndex(zoomRec.x + zoomRec.width) - xIndex;
        int height = translateYtoIndex(zoomRec.y + zoomRec.height) - yIndex;

        // Clamping the start does not change width, so a rectangle that starts left of the graph
        // keeps its index span.
        if (xIndex < 0)
            xIndex = 0;
        if (yIndex < 0)
            yIndex = 0;
        // Keeps the end below the last index. With 512 time cells, a start of 500 and a width of
        // 30, the width becomes 11.
        if (xIndex + width >= dataModulus.length)
            width = dataModulus.length - xIndex - 1;
        if (yIndex + height >= dataModulus[0].length)
            height = dataModulus[0].length - yIndex - 1;

        // BufferedImage rejects zero or negative sizes, so at least one cell is kept.
        if (width <= 0)
            width = 1;
        if (height <= 0)
            height = 1;

        // Pushes the new view onto the view stack, rebuilds the images for it and clears the
        // rectangle so it is no longer drawn.
        viewsManager.addView(xIndex, yIndex, width, height);
        calculateImages();
        zoomRec = null;
    }

    /**
     * Drops the newest view and rebuilds the images for the one that becomes current.
     */
    protected void previousView() {
        viewsManager.deleteLastView();
        calculateImages();
    }

    /**
     * Clears all zoom views and rebuilds the images for the view that becomes current.
     */
    protected void initialView() {
        viewsManager.deleteAllViews();
        calculateImages();
    }

    // translateXtoIndex
    protected int translateXtoIndex(int x) {

        // Integer division truncates toward zero. With panel width 650 and the legend on, width =
        // 540; for view x 0, view width 270 and pixel 320, the index is 270*270/540 = 135.
        view = (View) viewsManager.getCurrentView();
        int width = getWidth() - border;
        if (gaborMain.gaborWin.mViewLegend.isSelected())
            width = width - legend;
        return view.getX() + ((x - border) * view.getWidth()) / width;
    }

    // translateYtoIndex
    protected int translateYtoIndex(int y) {

        // When modulus and phase are stacked, the lower half is folded onto the upper one, so a
        // point in the phase image maps to the same frequency index as in the modulus image.
        view = (View) viewsManager.getCurrentView();
        int height = getHeight() - border;
        y = y - border;

        boolean modulus = gaborMain.mrui.preferences.gaborViewModulus;
        boolean phase = gaborMain.mrui.preferences.gaborViewPhase;
        if (modulus && phase) {
            height = height / 2;
            // With panel height 600, each half is 275 pixels; pixel 400 becomes 350 after the
            // border and then 75.
            if (y > height)
                y = y - height;
        }

        return view.getY() + (y * view.getHeight()) / height;
    }

    // routines for display using view data

    // translateMsToX
    protected int translateMsToX(double x) {

        // x divided by stepTime gives a sample index. With stepTime 0.5 and x 10, the index is 20;
        // it is then offset by the view start and scaled to pixels.
        view = (View) viewsManager.getCurrentView();
        int width = getWidth() - border;
        if (gaborMain.gaborWin.mViewLegend.isSelected())
            width = width - legend;
        return (int) (border + width
                * (x / gaborMain.mrui.data.stepTime - view.getX())
                / view.getWidth());
    }

    // translateHzToY
    protected int translateHzToY(double y) {

        // The /1000 treats stepTime as milliseconds, so y*stepTime/1000 is the frequency as a
        // fraction of the sampling rate. The added 0.5 moves minus half the rate to row 0.
        view = (View) viewsManager.getCurrentView();
        int height = getHeight() - border;

        boolean modulus = gaborMain.mrui.preferences.gaborViewModulus;
        boolean phase = gaborMain.mrui.preferences.gaborViewPhase;
        if (modulus && phase)
            height = height / 2;

        // With stepTime 0.5 and 500 Hz, the fraction is 0.25+0.5 = 0.75; with 256 rows that is row
        // 192 before the view offset.
        double value = y * gaborMain.mrui.data.stepTime / 1000.0 + 0.5;
        value = value * dataModulus[0].length - view.getY();
        value = value / view.getHeight();

        return (int) (border + height * value);
    }

    // paintComponent
    @Override
    public void paintComponent(Graphics gr) {

        OwnNumberFormat onf = new OwnNumberFormat();

        Graphics2D g = (Graphics2D) gr;

        boolean modulus = gaborMain.mrui.preferences.gaborViewModulus;
        boolean phase = gaborMain.mrui.preferences.gaborViewPhase;

        int thisWidth = getWidth();
        int width = thisWidth - border;
        int height = getHeight() - border;
        // Only the top and left margins are filled; the images cover the rest of the graph area.
        g.setColor(gaborMain.mrui.preferences.colorGraphBackground);
        g.fill(new Rectangle(0, 0, getWidth(), border));
        g.fill(new Rectangle(0, 0, border, getHeight()));
        // The legend strip is taken out of the width used for the images and the signal curve.
        if (gaborMain.mrui.preferences.gaborViewLegend) {
            g.fill(new Rectangle(getWidth() - legend, 0, legend, getHeight()));
            width -= legend;
        }

        int maxColor = colors.length;

        // Both images share the graph height, modulus on top and phase below.
        if (modulus && phase) {

            height = height / 2;

            g.drawImage(imageModulus, border, border, width, height, this);
            g.drawImage(imagePhase, border, border + height, width, height,
                    this);

            if (gaborMain.mrui.preferences.gaborViewLegend) {

                // Each bar row samples the palette proportionally, with index 0 at the bottom.
                // With a bar of 225 rows and 256 colours, row 112 uses colors[127].
                for (int i = 0; i < height - border; i++) {
                    g.setColor(colors[i * maxColor / (height - border)]);
                    g.drawLine(thisWidth - legend + 10, height + 25 - i,
                            thisWidth - legend + 20, height + 25 - i);
                    g.setColor(colorsPhase[i * maxColor / (height - border)]);
                    g.drawLine(thisWidth - legend + 10, 2 * height + 25 - i,
                            thisWidth - legend + 20, 2 * height + 25 - i);
                }

                g.setColor(Color.black);
                g
                        .drawString(" Mod", thisWidth - legend + 25, height / 2
                                + border + 4);
                g.drawString(" Ph.", thisWidth - legend + 25, height * 3 / 2
                        + border + 4);
                Font font = g.getFont();
                g.setFont(new Font("Times New Roman", Font.PLAIN, 10));

                // The labels come from the scaling dialog's values, while the images are rendered
                // from gaborMain.thresholdValue and maxValue.
                g.drawString(onf
                        .ownFormat(gaborMain.gaborScalingOptDialog.thresholdValue),
                        thisWidth - legend + 25, height + 25 + 4);
                g.drawString(onf
                        .ownFormat(gaborMain.gaborScalingOptDialog.maxValue),
                        thisWidth - legend + 25, border + 29);

                // The phase bar runs from -180 at the bottom to 180 at the top.
                g.drawString("-180", thisWidth - legend + 25, 2 * height + 25
                        + 4);
                g.drawString(" 180", thisWidth - legend + 25, height + border
                        + 25 + 4);
                g.setFont(font);
            }

        } else {
            // A single image fills the whole graph height.
            if (modulus) {
                g.drawImage(imageModulus, border, border, width, height, this);
                if (gaborMain.mrui.preferences.gaborViewLegend) {
                    for (int i = 0; i < height - border; i++) {
                        g.setColor(colors[i * maxColor / (height - border)]);
                        g.drawLine(thisWidth - legend + 10, height + 25 - i,
                                thisWidth - legend + 20, height + 25 - i);
                    }
                    g.setColor(gaborMain.mrui.preferences.colorGraphAxes);
                    g
                            .drawString(" Mod", thisWidth - legend + 25, height
                                    / 2 + border + 4);
                    Font font = g.getFont();
                    g.setFont(new Font("Times New Roman", Font.PLAIN, 10));

                    g.drawString(onf
                            .ownFormat(gaborMain.gaborScalingOptDialog.thresholdValue),
                            thisWidth - legend + 25, height + 25 + 4);
                    g
                            .drawString(onf
                                    .ownFormat(gaborMain.gaborScalingOptDialog.maxValue),
                                    thisWidth - legend + 25, border + 29);
                    g.setFont(font);
                }
            }

            // When both preference flags are false, no image or legend is drawn.
            if (phase) {
                g.drawImage(imagePhase, border, border, width, height, this);
                if (gaborMain.mrui.preferences.gaborViewLegend) {
                    for (int i = 0; i < height - border; i++) {
                        g
                                .setColor(colorsPhase[i * maxColor
                                        / (height - border)]);
                        g.drawLine(thisWidth - legend + 10, height + 25 - i,
                                thisWidth - legend + 20, height + 25 - i);
                    }
                    g.setColor(gaborMain.mrui.preferences.colorGraphAxes);

                    g
                            .drawString(" Ph.", thisWidth - legend + 25, height
                                    / 2 + border + 4);
                    Font font = g.getFont();
                    g.setFont(new Font("Times New Roman", Font.PLAIN, 10));

                    g.drawString(" 180", thisWidth - legend + 25, border + 29);
                    g.drawString("-180", thisWidth - legend + 25, height + 25
                            + 4);
                    g.setFont(font);
                }
            }

        }

        double[] ticks;

        // <<< display signal data
        view = (View) viewsManager.getCurrentView();
        int lengthFID;
        // lengthPoly is the number of signal samples under the view. With 1024 samples, 512 time
        // cells and a view 256 cells wide, 512 points are drawn.
        int lengthData = data[0].length;
        int lengthOriginal = dataModulus.length;
        lengthFID = view.getWidth();
        int lengthPoly = lengthFID * lengthData / lengthOriginal; // compress
        int beginFID = view.getX();
        // getTicks takes a start and a span in ms; the loop below reads its result as count, step
        // and first value.
        ticks = view.getTicks(beginFID * gaborMain.mrui.data.stepTime,
                lengthFID * gaborMain.mrui.data.stepTime);

        int[] xDisplay = new int[lengthPoly];
        int[][] yDisplay = new int[3][lengthPoly];
        // according to choice: real, imaginary, absolute

        for (int i = 0; i < lengthPoly; i++) {
            // Each sample is placed at the centre of its pixel slot across the graph width.
            xDisplay[i] = border + (int) (width * (i + 0.5) / lengthPoly);
            int index = i + beginFID * lengthData / lengthOriginal;
            // Maps the range onto the 35-pixel top band with larger values higher. With range -1
            // to 1, a value of 0 gives 35-17 = 18.
            yDisplay[0][i] = 35 - (int) (35.0 * (data[0][index] - dataMin) / (dataMax - dataMin));
            yDisplay[1][i] = 35 - (int) (35.0 * (data[1][index] - dataMin) / (dataMax - dataMin));
            yDisplay[2][i] = 35 - (int) (35
                    * (Math.sqrt(data[0][index] * data[0][index]
                            + data[1][index] * data[1][index]) - dataMin) / (dataMax - dataMin));
        }

        // Each curve is drawn only when its menu item in the Gabor window is selected.
        g.setColor(gaborMain.mrui.preferences.colorGraphReal);
        if (gaborMain.gaborWin.mViewSignalReal.isSelected())
            g.drawPolyline(xDisplay, yDisplay[0], lengthPoly);
        g.setColor(gaborMain.mrui.preferences.colorGraphImag);
        if (gaborMain.gaborWin.mViewSignalImag.isSelected())
            g.drawPolyline(xDisplay, yDisplay[1], lengthPoly);
        g.setColor(gaborMain.mrui.preferences.colorGraphAbs);
        if (gaborMain.gaborWin.mViewSignalAbs.isSelected())
            g.drawPolyline(xDisplay, yDisplay[2], lengthPoly);

        // display optional Graph marks in time
        for (int i = 0; i < ticks[0]; i++) {
            g.drawLine(translateMsToX(ticks[2] + ticks[1] * i), border,
                    translateMsToX(ticks[2] + ticks[1] * i), border - 3);
            Font font = g.getFont();
            g.setFont(new Font("Times New Roman", Font.PLAIN, 10));
            g.drawString(onf.ownFormat(ticks[2] + ticks[1] * i),
                    translateMsToX(ticks[2] + ticks[1] * i) - 5, border - 6);
            g.setFont(font);
        }
        // display signal data >>>

        // <<< display spectral data
        lengthOriginal = dataModulus[0].length;
        // lengthOriginal now counts frequency rows, so lengthPoly is the number of spectrum points
        // under the view.
        int lengthFFT = view.getHeight();
        lengthPoly = lengthFFT * lengthData / lengthOriginal; // compress

        int beginFFT = view.getY();
        xDisplay = new int[lengthPoly];
        yDisplay = new int[3][lengthPoly];

        for (int i = 0; i < lengthPoly; i++) {
            // These values are vertical positions; drawPolyline is called with its arguments
            // swapped, so the spectrum runs down the left margin with larger values to the right.
            xDisplay[i] = border + (int) (height * (i + 0.5) / lengthPoly);
            int index = i + beginFFT * lengthData / lengthOriginal;
            yDisplay[0][i] = (int) (2.0 + 35.0 * (fft[0][index] - fftMin) / (fftMax - fftMin));
            yDisplay[1][i] = (int) (2.0 + 35.0 * (fft[1][index] - fftMin) / (fftMax - fftMin));
            yDisplay[2][i] = (int) (2.0 + 35.0
                    * (Math.sqrt(fft[0][index] * fft[0][index] + fft[1][index]
                            * fft[1][index]) - fftMin) / (fftMax - fftMin));
        }

        g.setColor(gaborMain.mrui.preferences.colorGraphReal);
        if (gaborMain.gaborWin.mViewFFTReal.isSelected())
            g.drawPolyline(yDisplay[0], xDisplay, lengthPoly);
        g.setColor(gaborMain.mrui.preferences.colorGraphImag);
        if (gaborMain.gaborWin.mViewFFTImag.isSelected())
            g.drawPolyline(yDisplay[1], xDisplay, lengthPoly);
        g.setColor(gaborMain.mrui.preferences.colorGraphAbs);
        if (gaborMain.gaborWin.mViewFFTAbs.isSelected())
            g.drawPolyline(yDisplay[2], xDisplay, lengthPoly);

        // display optional Graph marks in frequency
        ticks = view.getTicks(
                ((double) beginFFT / lengthOriginal - 0.5) * 1000
                        / gaborMain.mrui.data.stepTime, lengthFFT * 1000.0
                        / (lengthOriginal * gaborMain.mrui.data.stepTime));

        // The ticks start at (beginFFT/rows - 0.5)*1000/stepTime Hz. For row 0 and stepTime 0.5
        // that is -1000 Hz, over a span of 2000 Hz for the full grid.
        for (int i = 0; i < ticks[0]; i++) {
            g.drawLine(border - 3, translateHzToY(ticks[2] + ticks[1] * i),
                    border, translateHzToY(ticks[2] + ticks[1] * i));
            Font font = g.getFont();
            g.setFont(new Font("Times New Roman", Font.PLAIN, 10));
            g.drawString(onf.ownFormat(ticks[2] + ticks[1] * i), 28,
                    translateHzToY(ticks[2] + ticks[1] * i) + 3);
            g.setFont(font);
        }
        // display spectral data >>>

        // display spectral data again (if modulus and phase are both displayed)
        if (modulus && phase) {
            // Shifts the same points by one half-height so the spectrum repeats beside the phase
            // image; xDisplay is changed in place after its first use.
            for (int i = 0; i < lengthPoly; i++)
                xDisplay[i] += height;
            g.setColor(gaborMain.mrui.preferences.colorGraphReal);
            if (gaborMain.gaborWin.mViewFFTReal.isSelected())
                g.drawPolyline(yDisplay[0], xDisplay, lengthPoly);
            g.setColor(gaborMain.mrui.preferences.colorGraphImag);
            if (gaborMain.gaborWin.mViewFFTImag.isSelected())
                g.drawPolyline(yDisplay[1], xDisplay, lengthPoly);
            g.setColor(gaborMain.mrui.preferences.colorGraphAbs);
            if (gaborMain.gaborWin.mViewFFTAbs.isSelected())
                g.drawPolyline(yDisplay[2], xDisplay, lengthPoly);

            for (int i = 0; i < ticks[0]; i++) {
                g.drawLine(border - 3, height
                        + translateHzToY(ticks[2] + ticks[1] * i), border,
                        height + translateHzToY(ticks[2] + ticks[1] * i));
                Font font = g.getFont();
                g.setFont(new Font("Times New Roman", Font.PLAIN, 10));
                g.drawString(onf.ownFormat(ticks[2] + ticks[1] * i), 25,
                        height + translateHzToY(ticks[2] + ticks[1] * i));
                g.setFont(font);
            }

        }

        // draw cursors
        if ((mouseX > border) && (mouseX < border + width) && (mouseY > border)) {
            // The test bounds only the left, right and top sides; the crosshair can still appear
            // over the lower margin.
            g.setColor(Color.red);
            if (modulus && phase) {
                // A second horizontal line marks the same frequency in the other half of the
                // stacked display.
                g.drawLine(mouseX, 0, mouseX, 2 * height + border);
                g.drawLine(0, mouseY, width + border, mouseY);
                if (mouseY < border + height)
                    g.drawLine(0, mouseY + height, width + border, mouseY
                            + height);
                else
                    g.drawLine(0, mouseY - height, width + border, mouseY
                            - height);
            } else {
                g.drawLine(mouseX, 0, mouseX, height + border);
                g.drawLine(0, mouseY, width + border, mouseY);
            }

            // The cursor indices are recorded during painting, so they follow the last painted
            // mouse position.
            mouseXindex = translateXtoIndex(mouseX);
            mouseYindex = translateYtoIndex(mouseY);
        }

        // display zoomRec
        if (zoomRec != null) {
            // The selection rectangle is drawn in pixel coordinates, on top of the images and
            // curves.
            g.setColor(Color.yellow);
            g.drawRect(zoomRec.x, zoomRec.y, zoomRec.width, zoomRec.height);
        }

        // display annotation

        g.setColor(Color.black);
        // Frames the panel, then draws the annotation text last so nothing paints over it.
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        g.drawString(annotate, 3, 17);
    }

    // setPalet
    private void setPalet(int s) {
        // Records the palette code and rebuilds both arrays; any code other than 0 to 3 leaves the
        // arrays unchanged.
        currentPalet = s;

        double value;
        switch (s) {
        case 0: // gray scale with 8 steps
            colors = new Color[8];
            colorsPhase = new Color[8];
            for (int i = 0; i < 8; i++) {
                value = 255.0 * Math.pow(i / (8.0 - 1), gamma);
                colors[i] = new Color((int) value, (int) value, (int) value);
                // The phase grey steps are linear: step 2 of 8 is 255*2/7, about 72.
                value = 255 * i / (8.0 - 1);
                colorsPhase[i] = new Color((int) value, (int) value,
                        (int) value);
            }
            break;
        case 1: // gray scale with 256 steps
            colors = new Color[256];
            colorsPhase = new Color[256];
            for (int i = 0; i < 256; i++) {
                value = 255.0 * Math.pow(i / (256.0 - 1), gamma);
                colors[i] = new Color((int) value, (int) value, (int) value);
                value = 255 * i / (256.0 - 1);
                colorsPhase[i] = new Color((int) value, (int) value,
                        (int) value);
            }
            break;
        case 2: // color scale with 8 steps
            colors = new Color[8];
            colorsPhase = new Color[8];
            for (int i = 0; i < 8; i++) {
                // The angle runs from 0 to pi. The first half fades from blue (0,0,255) to green,
                // and the second half fades from green to red, reaching (255,0,0) at pi. Gamma
                // bends the steps before the angle is taken.
                value = Math.PI * Math.pow(i / (8.0 - 1), gamma);
                if (value < Math.PI / 2)
                    colors[i] = new Color(0, (int) (255 * Math.sin(value)),
                            (int) (255 * Math.cos(value)));
                else
                    colors[i] = new Color(
                            (int) (-255 * Math.cos(value)),
                            (int) (255 * Math.sin(value)), 0);
                // The phase colours use the same blue-green-red path without gamma, so equal phase
                // steps get equal angle steps.
                value = Math.PI * i / (8.0 - 1);
                if (value < Math.PI / 2)
                    colorsPhase[i] = new Color(0, (int) (255 * Math.sin(value)),
                            (int) (255 * Math.cos(value)));
                else
                    colorsPhase[i] = new Color((int) (-255 * Math.cos(value)),
                            (int) (255 * Math.sin(value)), 0);
            }
            break;
        case 3: // color scale with 256 steps
            colors = new Color[256];
            colorsPhase = new Color[256];
            for (int i = 0; i < 256; i++) {
                value = Math.PI * Math.pow(i / (256.0 - 1), gamma);
                if (value < Math.PI / 2)
                    colors[i] = new Color(0, (int) (255 * Math.sin(value)),
                            (int) (255 * Math.cos(value)));
                else
                    colors[i] = new Color(
                            (int) (-255 * Math.cos(value)),
                            (int) (255 * Math.sin(value)), 0);
                value = Math.PI * i / (256.0 - 1);
                if (value < Math.PI / 2)
                    colorsPhase[i] = new Color(0, (int) (255 * Math.sin(value)),
                            (int) (255 * Math.cos(value)));
                else
                    colorsPhase[i] = new Color((int) (-255 * Math.cos(value)),
                            (int) (255 * Math.sin(value)), 0);
            }
            break;
        default:
        }

    }

} // GaborGraph class
