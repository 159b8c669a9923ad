/*
 * Holds a spin system in arrays and shows it in two tables, keeping the ppm and Hz views of each
 * shift in step. The arrays shiftsHz, coupling and multi are sized by numberOfSpins; buildTables
 * gives the models new rows of that size and fillTables copies the arrays into the cells. A cell
 * edit runs BchTableModel.setValueAt, which calls updateTables (cells and fields to arrays),
 * setSymetric and refreshTableShift (arrays back to cells). The spin-count combo resizes the
 * arrays through setSpinNumber, and save and load move the whole system as one serialized Object
 * array.
 */
package mrui.simBch;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import mrui.DesktopWin;
import mrui.Mrui;
import mrui.constantInterface;
import mrui.utils.DecNumberField;
import mrui.utils.FilteredFileChooser;

/**
 * Spin-system window of the NMR Scope simulation: number of spins, chemical shifts (ppm and Hz)
 * with their multiplicities, J couplings, nucleus, transmitter frequency, carrier and damping.
 * SeqWin reads the public fields when it launches a simulation.
 */
@SuppressWarnings("serial")
public class BchWin extends JInternalFrame implements constantInterface {
    /**
     * The spin-count combo offers 1 to MAXSPINS.
     */
    static final int MAXSPINS = 8;

    protected Mrui mrui;
    protected DesktopWin dW;

    /**
     * Length of shiftsHz and multi and both sizes of coupling; the coupling model also reads it
     * for its column count.
     */
    public int numberOfSpins = 1;
    /** Chemical shifts in Hz from 0 ppm. */
    public double[] shiftsHz;
    /** Carrier in Hz from 0 ppm. */
    public double carrierHz;
    /** J couplings in Hz; J[i][j] with i < j is entered, setSymetric mirrors it. */
    public double[][] coupling;
    /** Line width in Hz. */
    public double damping = 1.0;
    /** Multiplicity of each spin (weight of its signal). */
    public int[] multi;
    /** Item 0 is "Unknown": data.nucleus = index - 1. */
    public JComboBox nucleusCombo;
    /** In Hz. */
    private double transmitterFrequency;

    JComboBox spinsCombo;
    DecNumberField tfField;
    DecNumberField carrierField;
    DecNumberField dampingField;
    JTable tableShift;
    JTable tableCoupling;
    BchTableModel shiftModel;
    BchTableModel couplingModel;

    JMenuItem mFileNew, mFileLoad, mFileSave, mFileClose, mFileQuit;

    public BchWin(DesktopWin dW, Mrui mrui) {
        super("Description of the spin system", true, true, true, true);
        this.mrui = mrui;
        this.dW = dW;
        transmitterFrequency = mrui.preferences.defaultTransmitterFrequency;

        setJMenuBar(getMenu());
        setContentPane(getDisplay());
        // After getDisplay: buildTables fills the models created there.
        newShifts();

        setBounds(0, 90, 350, 500);
        show();
    }

    private JMenuBar getMenu() {
        JMenuBar menuBar = new JMenuBar();
        JMenu mFile = new JMenu("File");
        mFile.setMnemonic('F');
        mFileNew = new JMenuItem("New Spin System"); newItem(mFileNew, mFile, GUIBch.NEW, KeyEvent.VK_N);
        mFileLoad = new JMenuItem("Load Spin System"); newItem(mFileLoad, mFile, GUIBch.LOAD, KeyEvent.VK_L);
        mFileSave = new JMenuItem("Save Spin System"); newItem(mFileSave, mFile, GUIBch.SAVE, KeyEvent.VK_S);
        mFile.addSeparator();
        mFileClose = new JMenuItem("Close"); newItem(mFileClose, mFile, GUIBch.ERASE, KeyEvent.VK_C);
        mFileQuit = new JMenuItem("Quit"); newItem(mFileQuit, mFile, GUIBch.QUIT, KeyEvent.VK_Q);
        menuBar.add(mFile);
        return menuBar;
    }

    private void newItem(JMenuItem item, JMenu menu, int code, int mnemo) {
        item.setMnemonic(mnemo);
        item.addActionListener(new GUIBch(code, this, mrui));
        menu.add(item);
    }

    private JPanel getDisplay() {
        JPanel panel = new JPanel(new BorderLayout());

        JPanel panelSystem = new JPanel(new GridLayout(5, 2));
        panelSystem.setBorder(new TitledBorder("Spin system"));
        Integer[] spins = new Integer[MAXSPINS];
        for (int i = 0; i < MAXSPINS; i++)
            spins[i] = Integer.valueOf(i + 1);
        spinsCombo = new JComboBox(spins);
        spinsCombo.addActionListener(new GUIBch(GUIBch.SPINNB, this, mrui));
        panelSystem.add(new JLabel("Number of spins:"));
        panelSystem.add(spinsCombo);

        nucleusCombo = new JComboBox(NUCLEUS);
        nucleusCombo.setSelectedIndex(1);
        panelSystem.add(new JLabel("Nucleus:"));
        panelSystem.add(nucleusCombo);

        // One listener, from GUIBch's other constructor, serves the focus of all three fields and
        // the focus and mouse events of both tables.
        GUIBch focus = new GUIBch(this, mrui, dW);
        // Shown in MHz while transmitterFrequency is in Hz, e.g. 400e6 Hz as 400.
        tfField = new DecNumberField(transmitterFrequency / 1e6, 8, 6);
        tfField.addActionListener(new GUIBch(GUIBch.TFREQ, this, mrui));
        tfField.addFocusListener(focus);
        panelSystem.add(new JLabel("Frequency (MHz):"));
        panelSystem.add(tfField);

        // Starts at 0 ppm, matching carrierHz's default of 0.
        carrierField = new DecNumberField(0.0, 8);
        carrierField.addActionListener(new GUIBch(GUIBch.CARRIER, this, mrui));
        carrierField.addFocusListener(focus);
        panelSystem.add(new JLabel("Carrier (ppm):"));
        panelSystem.add(carrierField);

        dampingField = new DecNumberField(damping, 8);
        dampingField.addActionListener(new GUIBch(GUIBch.DAMP, this, mrui));
        dampingField.addFocusListener(focus);
        panelSystem.add(new JLabel("Damping (Hz):"));
        panelSystem.add(dampingField);
        panel.add(panelSystem, BorderLayout.NORTH);

        JPanel panelTables = new JPanel(new GridLayout(2, 1));
        shiftModel = new BchTableModel(false);
        tableShift = newTable(shiftModel, focus, "Chemical shifts", panelTables);
        couplingModel = new BchTableModel(true);
        tableCoupling = newTable(couplingModel, focus, "J couplings (Hz)", panelTables);
        panel.add(panelTables, BorderLayout.CENTER);
        return panel;
    }

    private JTable newTable(BchTableModel model, GUIBch listener, String title, JPanel parent) {
        JTable table = new JTable(model);
        // an edit in progress is committed when the user goes elsewhere, e.g. to launch
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.addFocusListener(listener);
        table.addMouseListener(listener);
        JPanel p = new JPanel(new GridLayout(1, 1));
        p.setBorder(new TitledBorder(title));
        p.add(new JScrollPane(table));
        parent.add(p);
        return table;
    }

    public double getTransmitterFrequency() {
        return transmitterFrequency;
    }

    public boolean isActive() {
        return isSelected();
    }

    /** Zero shifts and couplings, multiplicities 1, for the current number of spins. */
    public void newShifts() {
        // Carrier, damping and frequency are left as they are.
        shiftsHz = new double[numberOfSpins];
        coupling = new double[numberOfSpins][numberOfSpins];
        multi = new int[numberOfSpins];
        Arrays.fill(multi, 1);
        buildTables();
    }

    /** Number of spins from the combo; the values of the spins kept stay. */
    public void setSpinNumber() {
        // Example: from 3 to 2 spins kept is 2, so shifts 0 and 1 and the upper-left 2 by 2 block
        // of couplings survive; from 2 to 4, spins 3 and 4 get shift 0, multiplicity 1 and no
        // couplings. With n equal to the current count every value is copied.
        int n = ((Integer) spinsCombo.getSelectedItem()).intValue();
        int kept = Math.min(n, numberOfSpins);
        double[] s = new double[n];
        double[][] j = new double[n][n];
        int[] m = new int[n];
        Arrays.fill(m, 1);
        for (int i = 0; i < kept; i++) {
            s[i] = shiftsHz[i];
            m[i] = multi[i];
            for (int k = 0; k < kept; k++)
                j[i][k] = coupling[i][k];
        }
        shiftsHz = s;
        coupling = j;
        multi = m;
        numberOfSpins = n;
        buildTables();
    }

    /** New transmitter frequency (field in MHz): the shifts and the carrier keep their ppm. */
    public void setTransmitterFrequency() {
        double f = tfField.getValue() * 1e6;
        // A non-positive or unchanged frequency is ignored. Each shift is scaled by the ratio so
        // its ppm stays: 400 Hz at 400 MHz (1 ppm) becomes 500 Hz at 500 MHz. Couplings, in Hz,
        // are not scaled.
        if (f > 0 && f != transmitterFrequency) {
            for (int i = 0; i < numberOfSpins; i++)
                shiftsHz[i] *= f / transmitterFrequency;
            carrierHz *= f / transmitterFrequency;
            transmitterFrequency = f;
            refreshTableShift();
        }
    }

    public void setDamping() {
        damping = dampingField.getValue();
    }

    /** Carrier field in ppm. */
    public void setCarrier() {
        // ppm times MHz: 2 ppm at 400 MHz gives 800 Hz.
        carrierHz = carrierField.getValue() * transmitterFrequency / 1e6;
    }

    /**
     * Table cells and fields to the arrays. A shift is taken from its Hz cell when that changed,
     * else from its ppm cell.
     */
    public void updateTables() {
        // Both cells of a shift are compared with the array. fillTables wrote the ppm cell with
        // the same expression, shiftsHz[i] / (transmitterFrequency / 1e6), so an untouched ppm
        // cell compares equal. At 400 MHz with 800 Hz (2 ppm), typing 3 in the ppm cell leaves the
        // Hz cell equal, so the shift becomes 1200 Hz; a changed Hz cell wins over the ppm cell.
        double mhz = transmitterFrequency / 1e6;
        for (int i = 0; i < numberOfSpins; i++) {
            double ppm = ((Number) shiftModel.data[i][1]).doubleValue();
            double hz = ((Number) shiftModel.data[i][2]).doubleValue();
            if (hz != shiftsHz[i])
                shiftsHz[i] = hz;
            else if (ppm != shiftsHz[i] / mhz)
                shiftsHz[i] = ppm * mhz;
            multi[i] = ((Number) shiftModel.data[i][3]).intValue();
            // The whole row is read, lower triangle included; setValueAt then calls setSymetric,
            // which overwrites that triangle from the upper one.
            for (int j = 0; j < numberOfSpins; j++)
                coupling[i][j] = ((Number) couplingModel.data[i][j + 1]).doubleValue();
        }
        // The fields come after the cells: a new frequency rescales the shifts just read, and
        // setCarrier then recomputes carrierHz from the ppm field at that frequency, replacing the
        // value scaled by setTransmitterFrequency.
        setTransmitterFrequency();
        setCarrier();
        setDamping();
    }

    /** Arrays to the tables: shifts in ppm and Hz, multiplicities, couplings. */
    public void refreshTableShift() {
        fillTables();
        shiftModel.fireTableRowsUpdated(0, numberOfSpins - 1);
        couplingModel.fireTableRowsUpdated(0, numberOfSpins - 1);
    }

    /** J[i][j] (i < j) mirrored into J[j][i]. */
    public void setSymetric() {
        // The diagonal is zeroed and each entered J[i][j] copied below it: J[0][2] = 7 sets
        // J[2][0] = 7.
        for (int i = 0; i < numberOfSpins; i++) {
            coupling[i][i] = 0;
            for (int j = i + 1; j < numberOfSpins; j++)
                coupling[j][i] = coupling[i][j];
        }
    }

    private void fillTables() {
        for (int i = 0; i < numberOfSpins; i++) {
            shiftModel.data[i][0] = Integer.valueOf(i + 1);
            // Hz over MHz: 800 Hz at 400 MHz shows as 2 ppm.
            shiftModel.data[i][1] = Double.valueOf(shiftsHz[i] / (transmitterFrequency / 1e6));
            shiftModel.data[i][2] = Double.valueOf(shiftsHz[i]);
            shiftModel.data[i][3] = Integer.valueOf(multi[i]);
            couplingModel.data[i][0] = "Spin " + (i + 1);
            for (int j = 0; j < numberOfSpins; j++)
                couplingModel.data[i][j + 1] = Double.valueOf(coupling[i][j]);
        }
    }

    /** New rows and columns for the number of spins. */
    private void buildTables() {
        // New arrays for the current count; fireTableStructureChanged, rather than a row update,
        // makes the tables re-read the column count, which for couplings is numberOfSpins + 1.
        shiftModel.data = new Object[numberOfSpins][4];
        couplingModel.data = new Object[numberOfSpins][numberOfSpins + 1];
        fillTables();
        shiftModel.fireTableStructureChanged();
        couplingModel.fireTableStructureChanged();
    }

    public void saveShifts() {
        FilteredFileChooser fileSaver = newChooser(FilteredFileChooser.SAVE_DIALOG, "Name of the spin system file to save");
        if (fileSaver.showSaveDialog(mrui.mainWindow) == JFileChooser.APPROVE_OPTION) {
            File file = fileSaver.getSelectedFile();
            // "spins" is saved as "spins.bch"; a name already ending in .bch is kept.
            if (!file.getName().endsWith(".bch"))
                file = new File(file.getPath() + ".bch");
            if (mrui.preferences.useLastWork)
                mrui.preferences.lastWorkDirectory = file.getParent();
            // A failed write is only logged; no dialog is shown.
            try {
                writeShifts(file);
            } catch (Exception ex) {
                Mrui.logger.warning(ex);
            }
        } else
            Mrui.logger.info("Save command cancelled by user.");
    }

    public void loadShifts() {
        FilteredFileChooser fileLoader = newChooser(FilteredFileChooser.OPEN_DIALOG, "Select the spin system file to load");
        if (fileLoader.showOpenDialog(mrui.mainWindow) == JFileChooser.APPROVE_OPTION) {
            File file = fileLoader.getSelectedFile();
            if (mrui.preferences.useLastWork)
                mrui.preferences.lastWorkDirectory = file.getParent();
            try {
                readShifts(file);
            } catch (Exception ex) {
                Mrui.logger.warning(ex);
            }
        } else
            Mrui.logger.info("Load command cancelled by user.");
    }

    private FilteredFileChooser newChooser(int type, String title) {
        FilteredFileChooser chooser = new FilteredFileChooser(type, mrui.preferences.lastWorkDirectory, false,
                new String[] {"bch"}, new String[] {"Spin system"}, title, "");
        chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
        return chooser;
    }

    /** The spin system as one object array: spins, shifts, couplings, multiplicities, carrier, damping, frequency, nucleus. */
    void writeShifts(File file) throws IOException {
        // Takes the cells and fields into the arrays first, so the file holds what the window
        // shows.
        updateTables();
        try (ObjectOutputStream s = new ObjectOutputStream(new FileOutputStream(file))) {
            // The element order is the index order readShifts uses, o[0] to o[7]; the numbers are
            // boxed as Integer and Double, the only wrapper classes readShifts accepts and casts
            // to.
            s.writeObject(new Object[] {Integer.valueOf(numberOfSpins), shiftsHz, coupling, multi, Double.valueOf(carrierHz),
                Double.valueOf(damping), Double.valueOf(transmitterFrequency), Integer.valueOf(nucleusCombo.getSelectedIndex())});
        }
    }

    /** Reads what writeShifts wrote; only arrays, Integer and Double are accepted. */
    void readShifts(File file) throws IOException, ClassNotFoundException {
        Object[] o;
        try (ObjectInputStream s = new ObjectInputStream(new FileInputStream(file)) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Each class descriptor in the stream, superclasses included, passes through
                // resolveClass; java.lang.Number is listed because Integer and Double are
                // serialized with it as their superclass. Any other class stops the read with
                // InvalidClassException before it is loaded.
                if (!Arrays.asList("[Ljava.lang.Object;", "[D", "[[D", "[I", "java.lang.Integer", "java.lang.Double", "java.lang.Number").contains(name))
                    throw new InvalidClassException(name, "Unexpected class in spin system file");
                return super.resolveClass(desc);
            }
        }) {
            o = (Object[]) s.readObject();
        }
        // A stream of a different shape fails in these casts with ClassCastException, which
        // loadShifts catches and logs.
        int n = ((Integer) o[0]).intValue();
        double[] s = (double[]) o[1];
        double[][] j = (double[][]) o[2];
        int[] m = (int[]) o[3];
        numberOfSpins = n;
        shiftsHz = s;
        coupling = j;
        multi = m;
        carrierHz = ((Double) o[4]).doubleValue();
        damping = ((Double) o[5]).doubleValue();
        transmitterFrequency = ((Double) o[6]).doubleValue();
        nucleusCombo.setSelectedIndex(((Integer) o[7]).intValue());
        tfField.setValue(transmitterFrequency / 1e6);
        carrierField.setValue(carrierHz / (transmitterFrequency / 1e6));
        dampingField.setValue(damping);
        // fires setSpinNumber, which keeps the arrays of the same size and rebuilds the tables
        spinsCombo.setSelectedItem(Integer.valueOf(n));
        // Rebuilt here as well, so the tables follow the loaded arrays whether or not the combo's
        // listener ran.
        buildTables();
    }

    /**
     * Table model over a row array that BchWin fills. The shift table (Spin, ppm, Hz,
     * multiplicity) edits columns 1 to 3, the coupling table only J[i][j] with i < j; an edit
     * goes straight to the arrays.
     */
    class BchTableModel extends AbstractTableModel {
        /**
         * Empty until buildTables gives it numberOfSpins rows.
         */
        Object[][] data = new Object[0][0];
        final boolean isCoupling;

        BchTableModel(boolean isCoupling) {
            this.isCoupling = isCoupling;
        }

        public int getColumnCount() {
            // Read from the enclosing window on each call, so it changes as soon as numberOfSpins
            // does; buildTables then signals the structure change.
            return isCoupling ? numberOfSpins + 1 : 4;
        }

        public int getRowCount() {
            return data.length;
        }

        public String getColumnName(int col) {
            if (isCoupling)
                return col == 0 ? "J (Hz)" : "Spin " + col;
            return new String[] {"Spin", "Shift (ppm)", "Shift (Hz)", "Multiplicity"}[col];
        }

        public Class<?> getColumnClass(int col) {
            if (col == 0)
                return isCoupling ? String.class : Integer.class;
            // The number classes pick JTable's numeric editors, so edited cells hold Number
            // values, which updateTables casts to.
            return !isCoupling && col == 3 ? Integer.class : Double.class;
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        public boolean isCellEditable(int row, int col) {
            // Coupling cell (row, col) holds J[row][col - 1], editable only above the diagonal:
            // with 3 spins these are J[0][1], J[0][2] and J[1][2]. In the shift table only the
            // spin number is read-only.
            return isCoupling ? col - 1 > row : col > 0;
        }

        public void setValueAt(Object value, int row, int col) {
            // After storing the cell, the arrays are read back from all cells, the couplings
            // mirrored and every cell rewritten, so editing a ppm cell also updates its Hz cell
            // and the mirrored coupling.
            data[row][col] = value;
            updateTables();
            setSymetric();
            refreshTableShift();
        }
    }
}
