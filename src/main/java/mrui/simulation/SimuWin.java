/*
 * Builds and runs the simulation window. It holds a column of simulation parameters (echo mode,
 * number of points, zero order phase, begin time, sampling interval, noise and annotation) next to
 * a Graph of the simulated signal, with File, View and Options menus. Each control and menu item
 * is wired to a GUISim listener that calls back into the protected methods here. Those methods
 * push the typed value into the shared Simulation object and then ask the graph to recompute from
 * mrui.data. Loading reads either an mru simulation through fileMru or a serialized Results object
 * whose components become compounds, and saving goes through FileManagementWrite after a file
 * chooser. The Monte Carlo save swaps mrui.data for a copy, appends noisy realizations to it,
 * writes it and then puts the original back.
 */
package mrui.simulation;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import mrui.Data;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.constantInterface;
import mrui.conversion.FileManagementWrite;
import mrui.conversion.fileMru;
import mrui.graph.Graph;
import mrui.utils.DecNumberField;
import mrui.utils.FilteredFileChooser;
import mrui.utils.Results;
import mrui.utils.WholeNumberField;

/** This class implements the simulation window.
 */
public class SimuWin extends JInternalFrame implements constantInterface {

    /**
     * Root panel of the frame: the parameter column is placed EAST, the annotation field SOUTH and
     * the graph CENTER.
     */
    JPanel contentPane;
    /**
     * Column of parameter panels under GridBagLayout, one panel per row, from gridy 0 (echoes)
     * down to gridy 5 (noise).
     */
    JPanel subPane;
    DecNumberField numberOfPointsNumberField;
    JCheckBox cbEchoes;
    DecNumberField tfTimeStep;
    DecNumberField tfZeroOrder;
    DecNumberField tfTimeBegin;
    /**
     * Noise as a percent of the maximum amplitude, from 0 to 100; the matching sliderNoise value
     * is this percent times 100.
     */
    public DecNumberField tfNoise;
    JTextField tfAnnotate;
    /**
     * The slider runs from 0 to 10000, so a slider value of 2500 carries the label 25 and means 25
     * percent.
     */
    JSlider sliderNoise;

    JMenuBar simMenuBar;
    JMenuItem mFileNew, mFileLoadPeaks, mFileSaveFID, mFileSavePeaks, mFileSaveMonteCarlo, mFileMode1D, mFileCramer, mFileInformation, mFileQuit;
    JCheckBoxMenuItem mViewXAxis, mViewYAxis;
    JRadioButtonMenuItem mViewFFT, mViewFID;
    JCheckBoxMenuItem mViewReal, mViewImag, mViewAbs;
    JRadioButtonMenuItem mOptionsUnitsHz, mOptionsUnitsKHz, mOptionsUnitsMs, mOptionsUnitsPpm, mOptionsUnitsPoints;
    JRadioButtonMenuItem mOptionsReverse, mOptionsNormal;
    JMenuItem mOptionsPrevious, mOptionsInitial;
    /**
     * Number of realizations typed in the Monte Carlo dialog; only the dialog's Monte Carlo button
     * listener writes it.
     */
    private int nbMontecarlo;
    /**
     * OK or CANCEL, as set by the dialog buttons; it is not reset before a new dialog opens, so it
     * keeps the earlier choice until a button is pressed.
     */
    private int userChoice;

    /** jMRUI reference. **/
    protected Mrui mrui;
    /**
     * Graph of the simulated signal; most parameter changes end by asking it to recompute through
     * calculatePreprocessing.
     */
    public Graph estimSpectrum;

    /** Simulation instance associated with the windows. **/
    protected Simulation simulation;

    /* Current visualisation mode */
    public JPanel displayPanel;

    /** Constructs a new simulation window.
     * @param m reference for jMRUI
     */
    public SimuWin(DesktopWin dW, Mrui m, Simulation simulation) {
        // The four flags make the internal frame resizable, closable, maximizable and iconifiable.
        super("Simulation", true, true, true, true);
        mrui = m;
        this.simulation = simulation;
        // The menu bar is built before the form; its items get GUISim listeners bound to this
        // window.
        setJMenuBar(getJInternalFrame1JMenuBar(m));
        GridBagConstraints gridBagConstrainte;

        // One constraints object is reused for every add; GridBagLayout copies the constraints
        // when a component is added, so later changes do not move components already placed.
        gridBagConstrainte = new GridBagConstraints();
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;

        // Window size and position come from the stored preferences.
        setBounds(m.preferences.simulationWinBounds);

        contentPane = new JPanel(new BorderLayout());
        subPane = new JPanel(new GridBagLayout());

        // Rajout du bouton d'echoes
        cbEchoes = new JCheckBox("Echoes");
        cbEchoes.setSelected(false);
        gridBagConstrainte.weightx = 1.0;
        gridBagConstrainte.weighty = 1.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 0;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        subPane.add(cbEchoes, gridBagConstrainte);

        // Number of Points
        JPanel numberOfPointsPanel = new JPanel(new GridBagLayout());
        numberOfPointsPanel.setBorder(BorderFactory.createTitledBorder("Number of Points"));
        // Starts from Simulation.INITIALNUMBEROFPOINTS; point() parses this text when Enter is
        // pressed.
        numberOfPointsNumberField = new DecNumberField(Simulation.INITIALNUMBEROFPOINTS, 1);
        gridBagConstrainte.weightx = 1.0;
        gridBagConstrainte.weighty = 1.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 0;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        numberOfPointsPanel.add(numberOfPointsNumberField, gridBagConstrainte);
        gridBagConstrainte.weightx = 1.0;
        gridBagConstrainte.weighty = 1.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 1;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        // gridy 1 puts this panel in the second row of subPane; the gridy 0 set just above only
        // applies inside the panel's own layout.
        subPane.add(numberOfPointsPanel, gridBagConstrainte);

        // Zero Order phase
        JPanel zeroOrderPanel = new JPanel(new GridBagLayout());
        zeroOrderPanel.setBorder(BorderFactory.createTitledBorder("Zero order phase (deg)"));
        tfZeroOrder = new DecNumberField(0.0, 1);
        gridBagConstrainte.weightx = 1.0;
        gridBagConstrainte.weighty = 1.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 0;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        zeroOrderPanel.add(tfZeroOrder, gridBagConstrainte);
        gridBagConstrainte.weightx = 1.0;
        gridBagConstrainte.weighty = 1.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 2;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        subPane.add(zeroOrderPanel, gridBagConstrainte);

        // Begin Time
        JPanel beginTimePanel = new JPanel(new GridBagLayout());
        beginTimePanel.setBorder(BorderFactory.createTitledBorder("Begin time (ms)"));
        tfTimeBegin = new DecNumberField(0.0, 1);
        gridBagConstrainte.weightx = 1.0;
        gridBagConstrainte.weighty = 1.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 0;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        beginTimePanel.add(tfTimeBegin, gridBagConstrainte);
        gridBagConstrainte.weightx = 1.0;
        gridBagConstrainte.weighty = 1.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 3;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        subPane.add(beginTimePanel, gridBagConstrainte);

        // Step sampling time
        JPanel timeStepPanel = new JPanel(new GridBagLayout());
        timeStepPanel.setBorder(BorderFactory.createTitledBorder("Sampling Interval (ms)"));
        // The initial sampling interval is the one already held in m.data.
        tfTimeStep = new DecNumberField(m.data.stepTime, 1);
        gridBagConstrainte.weightx = 1.0;
        gridBagConstrainte.weighty = 1.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 0;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        timeStepPanel.add(tfTimeStep, gridBagConstrainte);
        gridBagConstrainte.weightx = 1.0;
        gridBagConstrainte.weighty = 1.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 4;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        subPane.add(timeStepPanel, gridBagConstrainte);

        // Noise
        JPanel noisePanel = new JPanel(new GridLayout(2, 1));
        noisePanel.setBorder(BorderFactory.createTitledBorder("Noise (% of max ampl.)"));
        // slider with numerical field

        sliderNoise = new JSlider(JSlider.HORIZONTAL, 0, 10000, 0);
        // Keys are slider positions and labels are percents, so 7500 is shown as 75.
        Hashtable labelTable = new Hashtable();
        labelTable.put(new Integer(0), new JLabel("0"));
        labelTable.put(new Integer(2500), new JLabel("25"));
        labelTable.put(new Integer(5000), new JLabel("50"));
        labelTable.put(new Integer(7500), new JLabel("75"));
        labelTable.put(new Integer(10000), new JLabel("100"));
        sliderNoise.setLabelTable(labelTable);
        sliderNoise.setPaintLabels(true);
        sliderNoise.setMinorTickSpacing(2500);
        // Tick painting is off, so these spacings only take effect if setPaintTicks is switched
        // on.
        sliderNoise.setMajorTickSpacing(500);
        sliderNoise.setPaintTicks(false);
        noisePanel.add(sliderNoise);
        // editable field
        JPanel noiseNumericPanel = new JPanel(new GridBagLayout());
        tfNoise = new DecNumberField(0.0, 1);
        tfNoise.setEnabled(true);
        gridBagConstrainte.weightx = 1.0;
        gridBagConstrainte.weighty = 1.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 0;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        noiseNumericPanel.add(tfNoise, gridBagConstrainte);
        noisePanel.add(noiseNumericPanel);
        gridBagConstrainte.weightx = 1.0;
        // A weighty of 2.0 gives the noise row twice the spare vertical space of the rows above
        // it.
        gridBagConstrainte.weighty = 2.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 5;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        subPane.add(noisePanel, gridBagConstrainte);
        contentPane.add(subPane, BorderLayout.EAST);

        // Annotation
        JPanel annotatePanel = new JPanel(new GridBagLayout());
        annotatePanel.setBorder(BorderFactory.createTitledBorder("Annotation"));
        tfAnnotate = new JTextField();
        gridBagConstrainte.weightx = 1.0;
        gridBagConstrainte.weighty = 1.0;
        gridBagConstrainte.gridx = 0;
        gridBagConstrainte.gridy = 0;
        gridBagConstrainte.gridwidth = 1;
        gridBagConstrainte.gridheight = 1;
        gridBagConstrainte.fill = GridBagConstraints.HORIZONTAL;
        annotatePanel.add(tfAnnotate, gridBagConstrainte);
        contentPane.add(annotatePanel, BorderLayout.SOUTH);

        // Customising spectrum
        estimSpectrum = new Graph(m.data, m.preferences);
        estimSpectrum.setXScaleVisible(m.preferences.xAxisVisible);
        estimSpectrum.setYScaleVisible(m.preferences.yAxisVisible);
        // The x-axis label follows the view mode: frequency for the spectrum, time for the FID.
        if (m.preferences.spectrumVisible) estimSpectrum.setXAxisLabel("Frequency"); else estimSpectrum.setXAxisLabel("Time");
        estimSpectrum.setXAxisUnit(m.preferences.xAxisUnits);
        estimSpectrum.setYAxisLabel("Amplitude");
        estimSpectrum.setYAxisUnit(NONEUNIT);
        estimSpectrum.setReverse(m.preferences.reverse);
        estimSpectrum.setReal(m.preferences.realVisible);
        estimSpectrum.setImag(m.preferences.imagVisible);
        estimSpectrum.setAbs(m.preferences.absVisible);
        // Picks spectrum or time-domain display from the same preference that chose the axis
        // label.
        estimSpectrum.calculateSpectrum(m.preferences.spectrumVisible);
        contentPane.add(estimSpectrum, BorderLayout.CENTER);
        setContentPane(contentPane);
        // displayPanel starts out as the graph itself.
        displayPanel = estimSpectrum;


        // A text field fires its ActionListener when Enter is pressed; the GUISim code constant
        // picks which method of this window runs.
        tfZeroOrder.addActionListener(new GUISim(GUISim.ZEROORDER, this, m));
        tfTimeBegin.addActionListener(new GUISim(GUISim.BEGIN, this, m));
        tfTimeStep.addActionListener(new GUISim(GUISim.STEP, this, m));
        numberOfPointsNumberField.addActionListener(new GUISim(GUISim.POINT, this, m));
        cbEchoes.addActionListener(new GUISim(GUISim.ECHOES, this, m));
        // The slider reports through a ChangeListener, so it fires repeatedly while being dragged,
        // unlike the text fields.
        sliderNoise.addChangeListener(new GUISim(GUISim.NOISE, this, m));
        tfNoise.addActionListener(new GUISim(GUISim.NOISETEXTFIELD, this, m));
        tfAnnotate.addActionListener(new GUISim(GUISim.ANNOTATE, this, m));

        /* Events */
        addComponentListener(new GUISim(this, m));

        setVisible(true);
    }

    /** New simulation. **/
    protected void newSimulation() {
        // The simulation is reset first, then echo selection is allowed again.
        simulation.newSimulation();
        cbEchoes.setEnabled(true);
        // Only ever turns echoes on; an unselected box leaves mrui.data.areEchoes as it was.
        if (cbEchoes.isSelected()) mrui.data.areEchoes = true;
        // Recomputes the graph from the data after the reset.
        estimSpectrum.calculatePreprocessing(mrui.data);
    }

    /** Save fid. **/
    protected void savefid() {
        // selectionFile returns null when the user cancels, and nothing is written in that case.
        File file = selectionFile("Save signal", false);
        if (file != null) {
            try {
                // The flags (true, false) set this signal save apart from the spectrum save
                // (false, false) and the peaks save (false, true); any failure is only logged.
                FileManagementWrite.SaveMru(simulation, file, true, false);
            } catch (Exception e) {
                Mrui.logger.warning(e);
            }
        }
    }

    /** Save spectrum. **/
    protected void savespectrum() {
        File file = selectionFile("Save Spectrum", false);
        if (file != null) {
            try {
                FileManagementWrite.SaveMru(simulation, file, false, false);
            } catch (Exception e) {
                Mrui.logger.warning(e);
            }
        }
    }

    /** Save peaks. **/
    protected void savepeaks() {
        // isTable true limits the chooser to peaks and results files and appends ".peaks" when no
        // extension is typed.
        File file = selectionFile("Save Peaks", true);
        if (file != null) {
            try {
                FileManagementWrite.SaveMru(simulation, file, false, true);
            } catch (Exception e) {
                Mrui.logger.warning(e);
            }
        }
    }

    /** Load Peaks. **/
    protected void loadPEAKS() {

        /* Choose file */
        String[] extensions = new String[2];
        // Extensions and descriptions are paired by index.
        extensions[0] = "peaks";
        extensions[1] = "results";
        String[] descriptions = new String[2];
        descriptions[0] = "jMRUI simulation";
        descriptions[1] = "jMRUI results";
        FilteredFileChooser fileOpener = new FilteredFileChooser(JFileChooser.FILES_ONLY, mrui.options.getWorkingDirPath(), false, extensions, descriptions, "Name of file to open", "");
        // The chooser opens with the filter at index 1 active. Whichever filter is active when the
        // user approves decides how the file is read below, whatever the file's actual extension.
        fileOpener.setFileFilter(fileOpener.getChoosableFileFilters()[1]);
        int returnVal = fileOpener.showOpenDialog(Mrui.mainWindow);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileOpener.getSelectedFile();

            // Remembers the folder for the next chooser when the preference asks for it.
            if (mrui.preferences.useLastWork) mrui.preferences.lastWorkDirectory = file.getParent();

            /* Load an mru simulation or a results file */
            try {
                // Filter index 1 active: the file is read as an mru simulation.
                if (fileOpener.getFileFilter().equals(fileOpener.getChoosableFileFilters()[1])) {
                    try {
                        fileMru tempFile = new fileMru(file.getAbsolutePath());
                        try {
                            // loadMruSim returns the simulation to use from now on and replaces
                            // this window's reference; the fields are then refilled from it and
                            // from mrui.data.
                            simulation = tempFile.loadMruSim(simulation);
                            numberOfPointsNumberField.setText(mrui.data.getOriginalLength() + "");
                            tfZeroOrder.setText(simulation.zeroOrderPhaseSim + "");
                            tfTimeBegin.setText(simulation.beginTimeSim + "");
                            tfTimeStep.setText(mrui.data.stepTime + "");
                            // The ratio is scaled by 100 for the percent field and by 10000 for
                            // the slider, so 0.25 shows as 25 and 2500; the int cast truncates, so
                            // 0.257 shows as 25.
                            tfNoise.setText((int) (simulation.noise.getSignalToNoiseRatio() * 100.0) + "");
                            sliderNoise.setValue((int) (simulation.noise.getSignalToNoiseRatio() * 10000.0));
                            simulation.getFirst();// add first compound list in simulation class
                            estimSpectrum.calculatePreprocessing(mrui.data);
                            // Asks the peak window to update after the load.
                            Mrui.mainWindow.peakWin.update();

                        } catch (Exception e) {
                            Mrui.logger.warning(e);
                        }
                    } catch (Exception e) {
                        Mrui.logger.warning(e);
                    }
                } else {
                    try {
                        // Any other active filter: the file is read as a serialized Results
                        // object.
                        Results results = new Results();
                        String filename = file.getAbsolutePath();
                        // try-with-resources closes both streams even when readObject fails;
                        // openResultsStream limits which classes the stream may resolve.
                        try (FileInputStream in = new FileInputStream(filename);
                                ObjectInputStream en = openResultsStream(in)) {
                            // If the file holds some other object, the cast throws
                            // ClassCastException, which the handler below logs.
                            results = (Results) en.readObject();
                        }

                        double samplingInterval = results.getSamplingInterval();
                        Mrui.logger.info("" + samplingInterval);

                        /* Set the sampling interval */
                        tfTimeStep.setValue(samplingInterval);
                        // The interval is applied to the field and to the simulation before any
                        // compound is added, because the loop below uses it to scale frequency and
                        // damping.
                        simulation.setStepTime(samplingInterval);

                        /* List of compounds */
                        for (int i = 0; i < results.getLength(); i++) {
                            // Phase goes from radians to degrees. Frequency and damping are
                            // multiplied by 1000 / samplingInterval; with an interval of 0.5 ms
                            // the factor is 2000, so 0.01 becomes 20. The last argument is always
                            // 0.0.
                            simulation.addCompound(results.getFirstcompPhase(i) * 180.0 / Math.PI, results.getFirstcompAmplitude(i), results.getFirstcompFrequency(i) * 1000.0 / samplingInterval, results.getFirstcompDamping(i) * 1000.0 / samplingInterval, 0.0);
                        }

                        /* First compound of the list */
                        double[] input = simulation.getFirst();
                        if (input != null) {
                            // Array entries 0 to 4 fill the peak window's phi, alpha, amplitude,
                            // omega and beta fields, in that order.
                            Mrui.mainWindow.peakWin.tfPhi.setValue(input[0]);
                            Mrui.mainWindow.peakWin.tfAlpha.setValue(input[1]);
                            Mrui.mainWindow.peakWin.tfAmplitude.setValue(input[2]);
                            Mrui.mainWindow.peakWin.tfOmega.setValue(input[3]);
                            Mrui.mainWindow.peakWin.tfBeta.setValue(input[4]);
                            Mrui.mainWindow.peakWin.update();
                        }

                        // Uses the no-argument variant, unlike the mru branch, which passes
                        // mrui.data.
                        estimSpectrum.calculatePreprocessing();
                        Mrui.logger.info("Results loaded from " + filename);
                    } catch (Exception e) {
                        Mrui.logger.warning(e);
                    }
                }
            } catch (Exception e) {
                Mrui.logger.warning(e);
            }
            // This is logged after success and after failure alike, because errors above are only
            // logged.
            Mrui.logger.info("Loading: " + file + ".");
        } else {
            Mrui.logger.info("Load cancelled by user.");
        }
        // Runs after a cancel too. The Cramer-Rao item is enabled once the compound list is
        // non-empty and is never disabled here.
        if (simulation.listOfCompounds.size() != 0) Mrui.mainWindow.simWin.mFileCramer.setEnabled(true);
    }

    /** Saves a set of noisy Monte Carlo realizations of the simulated signal. **/
    protected void savemontecarlo() {
        // The option pane dialog is modal, so this call returns only after one of its buttons has
        // disposed it.
        dialog();
        // userChoice and nbMontecarlo are written by the dialog's button listeners. userChoice OK
        // means the Monte Carlo button was pressed with a valid whole number.
        if (userChoice == OK && nbMontecarlo > 0) {
            File file = selectionFile("Save signal", false);
            if (file != null) {
                // The original data is kept here and put back in finally, so the generated
                // realizations never stay in the shared mrui.data, even when saving fails.
                Data tempData = mrui.data;
                try {
                    mrui.data = tempData.getCopyDataObject();

                    Mrui.logger.info("Saving " + nbMontecarlo + " Monte Carlo signals in " + file.getName() + ".");

                    /* Set the noise */
                    double iNoise = tfNoise.getValue();
                    // Clamped to the 0 to 100 percent range; 150 becomes 100 and moves the slider
                    // to 10000.
                    if (iNoise < 0.0) iNoise = 0.0;
                    if (iNoise > 100.0) iNoise = 100.0;
                    sliderNoise.setValue((int) (iNoise * 100));
                    // changeNoise is called before the loop and again after each getSignal, so
                    // every signal taken follows a changeNoise call with the same level.
                    simulation.changeNoise(iNoise);

                    /* Generate signals */
                    for (int i = 1; i < nbMontecarlo; i++) {
                        Mrui.logger.info("Monte Carlo " + i + "/" + nbMontecarlo + "...\r");
                        mrui.data.addSignal(simulation.getSignal());
                        simulation.changeNoise(iNoise);
                    }
                    Mrui.logger.info("Finished Monte Carlo.\t\t\t\t\t");

                    /* Save */
                    FileManagementWrite.SaveMru(mrui, file);
                } catch (Exception e) {
                    Mrui.logger.warning(e);
                } finally {
                    mrui.data = tempData;
                }
            }
        }
    }

    /** Applies the sampling interval typed by the user. **/
    protected void step() {
        // checkField false means the text is not a number. The field is reset to 0.66 and the
        // simulation keeps its previous step.
        if (!tfTimeStep.checkField()) {
            new JOptionPane();
            JOptionPane.showMessageDialog(this, "Error occurs during capturing of the step time\n the step time is a number", "Error", JOptionPane.ERROR_MESSAGE);
            tfTimeStep.setValue(0.66);
            return;
        } else if (tfTimeStep.getValue() <= 0.0) {
            new JOptionPane();
            JOptionPane.showMessageDialog(this, "Error occurs during capturing of the step time\n the step time is positive", "Error", JOptionPane.ERROR_MESSAGE);
            tfTimeStep.setValue(0.66);
            return;
        } else {
            // Only a positive number reaches the simulation.
            simulation.setStepTime(tfTimeStep.getValue());
        }
    }

    /** Applies the number of points typed by the user. **/
    protected void point() {
        String nb = numberOfPointsNumberField.getText();
        // The text is parsed as a double and truncated, so "512.9" gives 512; text that is not a
        // number makes Double.valueOf throw NumberFormatException, which is not caught here.
        int nbPoint = Double.valueOf(nb).intValue();
        simulation.setNumberOfPoints(nbPoint);
        estimSpectrum.calculatePreprocessing(mrui.data);
    }

    /** Switches echo mode, only allowed while no peak is defined. **/
    protected void echoes() {
        // The mode can change only while the compound list is empty. Otherwise the box is forced
        // back to unselected and mrui.data.areEchoes is left as it was.
        if (simulation.getCompounds().size() == 0) {
            mrui.data.areEchoes = cbEchoes.isSelected();
            // The peak window display is rebuilt for the new mode before the graph recomputes.
            Mrui.mainWindow.peakWin.setNewDisplay();
            estimSpectrum.calculatePreprocessing(mrui.data);
        } else {
            new JOptionPane();
            JOptionPane.showMessageDialog(this, "Please start new simulation or erase all peaks before changing.", "Message", JOptionPane.ERROR_MESSAGE);
            cbEchoes.setSelected(false);
        }
    }

    /** Applies the begin time typed by the user. **/
    protected void begin() {
        Mrui.logger.info("set beginTime/zero order phase");
        // Text that is not a number resets the field to 0.0, and the simulation keeps its previous
        // begin time; any number, negative included, is accepted.
        if (!tfTimeBegin.checkField()) {
            new JOptionPane();
            JOptionPane.showMessageDialog(this, "Please fill out a correct begin time\n the begin time is a number", "Error", JOptionPane.ERROR_MESSAGE);
            tfTimeBegin.setValue(0.0);
            return;
        } else {
            simulation.setBegin(tfTimeBegin.getValue());
        }
    }

    /** Applies the zero order phase typed by the user. **/
    protected void zeroorder() {
        Mrui.logger.info("set beginTime/zero order phase");
        // Same check and same message text as begin(); invalid input resets the phase to 0.0
        // degrees.
        if (!tfZeroOrder.checkField()) {
            new JOptionPane();
            JOptionPane.showMessageDialog(this, "Please fill out a correct begin time\n the begin time is a number", "Error", JOptionPane.ERROR_MESSAGE);
            tfZeroOrder.setValue(0.0);
            return;
        } else {
            simulation.setZeroOrder(tfZeroOrder.getValue());
        }
    }

    /** Returns the simulation menu bar. **/
    private JMenuBar getJInternalFrame1JMenuBar(Mrui mrui) {

        simMenuBar = new JMenuBar();
        JMenu mFile, mView, mOptions;

        /* File menu */
        mFile = new JMenu("File");
        mFile.setMnemonic('F');
        mFileNew = new JMenuItem("New");
        // Each item gets its own GUISim that carries the command code telling the listener which
        // action to run.
        newItem(mFileNew, mFile, new GUISim(GUISim.NEW, this, mrui), KeyEvent.VK_N);
        mFileLoadPeaks = new JMenuItem("Load");
        newItem(mFileLoadPeaks, mFile, new GUISim(GUISim.LOADPEAKS, this, mrui), KeyEvent.VK_L);
        mFileSaveFID = new JMenuItem("Save signal");
        newItem(mFileSaveFID, mFile, new GUISim(GUISim.SAVEFID, this, mrui), KeyEvent.VK_F);
        mFileSavePeaks = new JMenuItem("Save peaks");
        newItem(mFileSavePeaks, mFile, new GUISim(GUISim.SAVEPEAKS, this, mrui), KeyEvent.VK_P);
        mFile.addSeparator();
        mFileSaveMonteCarlo = new JMenuItem("Monte Carlo");
        newItem(mFileSaveMonteCarlo, mFile, new GUISim(GUISim.SAVEMONTECARLO, this, mrui), KeyEvent.VK_M);
        mFileMode1D = new JMenuItem("Mode 1D");
        newItem(mFileMode1D, mFile, new GUISim(GUISim.MODE1D, this, mrui), 'o');
        mFileCramer = new JMenuItem("Cramer-Rao toolbox");
        newItem(mFileCramer, mFile, new GUISim(GUISim.CRAMERRAO, this, mrui), KeyEvent.VK_C);
        // Stays disabled until loadPEAKS finds at least one compound.
        mFileCramer.setEnabled(false);
        mFileInformation = new JMenuItem("Signal Information");
        newItem(mFileInformation, mFile, new GUISim(GUISim.INFORMATION, this, mrui), KeyEvent.VK_I);
        mFile.addSeparator();
        mFileQuit = new JMenuItem("Close");
        newItem(mFileQuit, mFile, new GUISim(GUISim.QUIT, this, mrui), KeyEvent.VK_C);
        simMenuBar.add(mFile);

        /* View menu */
        mView = new JMenu("View");
        mView.setMnemonic('V');
        mViewXAxis = new JCheckBoxMenuItem("x-axis");
        newItem(mViewXAxis, mView, new GUISim(GUISim.VIEWXAXIS, this, mrui), 'x');
        mViewXAxis.setSelected(mrui.preferences.xAxisVisible);
        mViewYAxis = new JCheckBoxMenuItem("y-axis");
        newItem(mViewYAxis, mView, new GUISim(GUISim.VIEWYAXIS, this, mrui), 'y');
        mViewYAxis.setSelected(mrui.preferences.yAxisVisible);
        mView.addSeparator();
        mViewFFT = new JRadioButtonMenuItem("Spectrum");
        newRadioItem(mViewFFT, mView, new GUISim(GUISim.VIEWFFT, this, mrui), KeyEvent.VK_S);
        mViewFFT.setSelected(mrui.preferences.spectrumVisible);
        mViewFID = new JRadioButtonMenuItem("FID");
        newRadioItem(mViewFID, mView, new GUISim(GUISim.VIEWFID, this, mrui), KeyEvent.VK_F);
        mViewFID.setSelected(!mrui.preferences.spectrumVisible);
        // The ButtonGroup makes Spectrum and FID exclusive, so selecting one deselects the other.
        ButtonGroup fftfidGroup = new ButtonGroup();
        fftfidGroup.add(mViewFFT);
        fftfidGroup.add(mViewFID);
        mView.addSeparator();
        mViewReal = new JCheckBoxMenuItem("Real");
        newItem(mViewReal, mView, new GUISim(GUISim.VIEWREAL, this, mrui), KeyEvent.VK_R);
        mViewReal.setSelected(mrui.preferences.realVisible);
        mViewImag = new JCheckBoxMenuItem("Imaginary");
        newItem(mViewImag, mView, new GUISim(GUISim.VIEWIMAG, this, mrui), KeyEvent.VK_I);
        mViewImag.setSelected(mrui.preferences.imagVisible);
        mViewAbs = new JCheckBoxMenuItem("Absolute");
        newItem(mViewAbs, mView, new GUISim(GUISim.VIEWABSOLUTE, this, mrui), KeyEvent.VK_A);
        mViewAbs.setSelected(mrui.preferences.absVisible);
        simMenuBar.add(mView);

        /* Option menu */
        mOptions = new JMenu("Options");
        mOptions.setMnemonic('O');
        mOptionsUnitsHz = new JRadioButtonMenuItem("Units in Hz");
        // Hz, kHz and ppm are enabled only in spectrum mode, ms only in FID mode, and Points
        // always; these states are set once, from the preferences.
        mOptionsUnitsHz.setEnabled(mrui.preferences.spectrumVisible);
        newRadioItem(mOptionsUnitsHz, mOptions, new GUISim(GUISim.UNITSHZ, this, mrui), KeyEvent.VK_H);
        // Only the item matching the stored unit is selected here; the ButtonGroup keeps later
        // selections exclusive.
        if (mrui.preferences.xAxisUnits == HZUNIT) mOptionsUnitsHz.setSelected(true);
        mOptionsUnitsKHz = new JRadioButtonMenuItem("Units in kHz");
        mOptionsUnitsKHz.setEnabled(mrui.preferences.spectrumVisible);
        newRadioItem(mOptionsUnitsKHz, mOptions, new GUISim(GUISim.UNITSKHZ, this, mrui), KeyEvent.VK_H);
        if (mrui.preferences.xAxisUnits == KHZUNIT) mOptionsUnitsKHz.setSelected(true);
        mOptionsUnitsPpm = new JRadioButtonMenuItem("Units in ppm");
        mOptionsUnitsPpm.setEnabled(mrui.preferences.spectrumVisible);
        newRadioItem(mOptionsUnitsPpm, mOptions, new GUISim(GUISim.UNITSPPM, this, mrui), 'p');
        if (mrui.preferences.xAxisUnits == PPMUNIT) mOptionsUnitsPpm.setSelected(true);
        mOptionsUnitsMs = new JRadioButtonMenuItem("Units in ms");
        mOptionsUnitsMs.setEnabled(!mrui.preferences.spectrumVisible);
        newRadioItem(mOptionsUnitsMs, mOptions, new GUISim(GUISim.UNITSMS, this, mrui), 'm');
        if (mrui.preferences.xAxisUnits == MILLISECUNIT) mOptionsUnitsMs.setSelected(true);
        mOptionsUnitsPoints = new JRadioButtonMenuItem("Units in Points");
        newRadioItem(mOptionsUnitsPoints, mOptions, new GUISim(GUISim.UNITSPOINTS, this, mrui), KeyEvent.VK_P);
        if (mrui.preferences.xAxisUnits == POINTSUNIT) mOptionsUnitsPoints.setSelected(true);
        ButtonGroup unitsGroup = new ButtonGroup();
        unitsGroup.add(mOptionsUnitsHz);
        unitsGroup.add(mOptionsUnitsKHz);
        unitsGroup.add(mOptionsUnitsPpm);
        unitsGroup.add(mOptionsUnitsMs);
        unitsGroup.add(mOptionsUnitsPoints);
        mOptions.addSeparator();
        mOptionsReverse = new JRadioButtonMenuItem("Reverse");
        newRadioItem(mOptionsReverse, mOptions, new GUISim(GUISim.REVERSE, this, mrui), KeyEvent.VK_R);
        mOptionsReverse.setSelected(mrui.preferences.reverse);
        // Reverse is enabled only in spectrum mode, while Normal is left enabled.
        mOptionsReverse.setEnabled(mrui.preferences.spectrumVisible);
        mOptionsNormal = new JRadioButtonMenuItem("Normal");
        mOptionsNormal.setSelected(!mrui.preferences.reverse);
        newRadioItem(mOptionsNormal, mOptions, new GUISim(GUISim.NORMAL, this, mrui), KeyEvent.VK_N);
        ButtonGroup reversenormalGroup = new ButtonGroup();
        reversenormalGroup.add(mOptionsReverse);
        reversenormalGroup.add(mOptionsNormal);
        mOptions.addSeparator();
        mOptionsPrevious = new JMenuItem("Previous view");
        newItem(mOptionsPrevious, mOptions, new GUISim(GUISim.PREVIOUS, this, mrui), 'r');
        mOptionsInitial = new JMenuItem("Normal");
        newItem(mOptionsInitial, mOptions, new GUISim(GUISim.INITIAL, this, mrui), KeyEvent.VK_I);
        simMenuBar.add(mOptions);
        return simMenuBar;
    }

    /** Adds a menu item. **/
    private void newItem(JMenuItem menuElem, JMenu menu, GUISim guiSim, int mnemo) {

        // Sets the mnemonic, appends the item to the menu and attaches the listener; newRadioItem
        // performs the same three steps.
        menuElem.setMnemonic(mnemo);
        menu.add(menuElem);
        menuElem.addActionListener(guiSim);
    }

    /** Adds a menu item. **/
    private void newRadioItem(JMenuItem menuElem, JMenu menu, GUISim guiSim, int mnemo) {

        menuElem.setMnemonic(mnemo);
        menu.add(menuElem);
        menuElem.addActionListener(guiSim);
    }

    /** Asks for a file to save to, adding the default extension when none is given. **/
    private File selectionFile(String title, boolean isTable) {

        // The chooser starts in the working directory taken from the options.
        String preferedFile = mrui.options.getWorkingDirPath();
        JFileChooser fc = new JFileChooser();
        File currentDirectory = new File(preferedFile);
        fc.setCurrentDirectory(currentDirectory);
        FileFilter[] Fil = fc.getChoosableFileFilters();
        // Removes every default filter, the accept-all one included, so only the single filter
        // added below is offered.
        for (int i = 0; i < Fil.length; i++) {
            fc.removeChoosableFileFilter(Fil[i]);
        }
        if (isTable) fc.addChoosableFileFilter(new ModelFilterTable()); else fc.addChoosableFileFilter(new ModelFilter());
        // The dialog is parented to the simulation window held by the main window.
        int returnVal = fc.showDialog(Mrui.mainWindow.simWin, title);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            if (mrui.preferences.useLastWork) mrui.preferences.lastWorkDirectory = file.getParent();

            Mrui.logger.info("File " + file.getName());
            boolean found = false;
            String s = file.getName();
            int k = s.lastIndexOf('.');
            // Only a name with no dot gets the default extension: "run1" becomes "run1.peaks" or
            // "run1.mrui", while "run1.txt" is returned unchanged.
            if (k == -1) {
                if (isTable) return new File(file.getParent() + File.separator + s + ".peaks"); else return new File(file.getParent() + File.separator + s + ".mrui");
            } else {
                return file;
            }
        } else {
            return null;
        }
    }

    /** ModelFilter is resposible for filtering out some file. **/
    private class ModelFilterTable extends FileFilter {

        /**
         * Returns the lowercased text after the last dot, or null when there is no dot, the dot is
         * first (".peaks") or the dot is last ("a.").
         */
        private String getExtension(File f) {
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            if (i > 0 && i < s.length() - 1) {
                ext = s.substring(i + 1).toLowerCase();
            }
            return ext;
        }

        /* File is accepted or not */
        public boolean accept(File f) {
            // Directories are accepted so the user can move through folders.
            if (f.isDirectory()) {
                return true;
            }
            String extension = getExtension(f);
            if (extension != null) {
                // Lowercasing in getExtension makes the match case-insensitive, so "A.PEAKS" is
                // accepted.
                if (extension.equals("peaks") || extension.equals("results")) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        /* Description */
        public String getDescription() {
            return "Simulation (Peaks)";
        }
    }

    /** ModelFilter is responsible for filtering out file. **/
    private class ModelFilter extends FileFilter {

        private String getExtension(File f) {

            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            if (i > 0 && i < s.length() - 1) ext = s.substring(i + 1).toLowerCase();
            return ext;
        }

        /* File is accepted or not */
        public boolean accept(File f) {

            if (f.isDirectory()) return (true);
            String extension = getExtension(f);
            if (extension != null) {
                // Only the "mrui" extension is accepted; a name with no usable extension is
                // rejected below.
                if (extension.equals("mrui")) return (true); else return (false);
            }
            return (false);
        }

        /* Description */
        public String getDescription() {

            return ("jMRUI format (mrui)");
        }
    }

    /** Opens a results stream that only resolves the program's own and core Java classes. **/
    private static ObjectInputStream openResultsStream(FileInputStream in) throws IOException {
        // The anonymous subclass overrides resolveClass, which ObjectInputStream calls for each
        // class descriptor in the stream before it builds objects of that class.
        return new ObjectInputStream(in) {

            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // The brackets of an array name lead the name, so lastIndexOf('[') + 1 counts
                // them: "[[Lmrui.X;" gives 2, and a plain class name gives 0.
                int dims = name.lastIndexOf('[') + 1;
                if (dims > 0) {
                    // Arrays of primitives such as "[D" carry no class name and are resolved
                    // directly.
                    if (name.charAt(dims) != 'L') return super.resolveClass(desc);
                    // Strips the leading 'L' and the trailing ';', so "[Ljava.lang.String;"
                    // becomes "java.lang.String".
                    name = name.substring(dims + 1, name.length() - 1);
                }
                // Only names under mrui., java.lang. or java.util. pass, including array element
                // types. Any other name makes readObject fail with InvalidClassException, which
                // loadPEAKS logs.
                if (!name.startsWith("mrui.") && !name.startsWith("java.lang.") && !name.startsWith("java.util.")) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in results file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /** Asks for the number of Monte Carlo realizations. **/
    private void dialog() {
        // The icon path is relative, so it is resolved against the process's working directory.
        ImageIcon icon = new ImageIcon("images/save.gif");

        /* Create the fields */
        JLabel label1 = new JLabel("number of realizations");
        // The field starts at 1 and is selected so typing replaces it.
        final WholeNumberField wholeField = new WholeNumberField(1, 1);
        wholeField.selectAll();
        Object[] array = { label1, wholeField };

        /* Create the buttons */
        final JButton bMontecarlo = new JButton("Monte Carlo");
        final JButton bCanc = new JButton("Cancel");
        final Object[] buttons = { bMontecarlo, bCanc };

        /* Parameters of dialog */
        JOptionPane optionPane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, icon, buttons, buttons[0]);
        final JDialog dMontecarlo = optionPane.createDialog(Mrui.mainWindow.simWin, "Monte Carlo");
        // The window's close button does nothing, so only the two buttons end the dialog.
        dMontecarlo.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        /* Monte Carlo button */
        bMontecarlo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // When the text is not a whole number, an error is shown and the dialog stays
                // open.
                if (wholeField.checkField()) {
                    // savemontecarlo still requires this value to be above zero before it saves
                    // anything.
                    nbMontecarlo = wholeField.getValue();
                    userChoice = OK;
                    dMontecarlo.dispose();
                } else {
                    new JOptionPane();
                    JOptionPane.showMessageDialog(dMontecarlo, "capture a whole number.", "Message", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        /* Cancel button */
        bCanc.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                userChoice = CANCEL;
                dMontecarlo.dispose();
            }
        });

        /* Show dialog box */
        dMontecarlo.show();
    }

    /** question active or not window **/
    public boolean isActive() {
        // Reports the internal frame's selection state.
        return isSelected();
    }

    /** Sets the sampling time. **/
    public void setSamplingTime(double timeSample) {
        // Goes through the same validation as typed input; if step() rejects the value, it resets
        // the field to 0.66 and the simulation keeps its old step.
        tfTimeStep.setValue(timeSample);
        step();
        // The graph is recomputed whether or not step() accepted the value.
        estimSpectrum.calculatePreprocessing();
    }
}
