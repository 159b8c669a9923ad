/*
 * Swing internal frame for building an NMR pulse sequence as a table of rows, saving or loading
 * that table as a serialized object array, and running a native simulation over it. Form fields
 * and two combo boxes describe one step; Add, Modify, Delete and Insert rebuild the shared
 * dataSequence array and hand it to the table model, which keeps the same reference. A launch goes
 * through background(), which starts a worker thread whose run() checks the sequence with
 * verifySequence and then calls launchSimulation. That method turns each row into numeric codes,
 * calls getSimulationSignal once per requested signal, stores the results in mrui.data and shows
 * them in a Graph, while cancelThread sets a flag that the loop checks between calls. The order of
 * the combo items matters, because setParameters, verifySequence and the code mapping all select
 * by index.
 */
package mrui.simBch;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import mrui.DesktopWin;
import mrui.Mrui;
import mrui.ProgressBar;
import mrui.cancelInterface;
import mrui.constantInterface;
import mrui.conversion.FileManagementWrite;
import mrui.graph.Graph;
import mrui.utils.DecNumberField;
import mrui.utils.FilteredFileChooser;

/**
 * Runnable lets background() hand this frame to a worker thread that executes run(). cancelThread,
 * which the implemented cancel interface declares, is the counterpart that stops that thread's
 * signal loop.
 */
@SuppressWarnings("serial")
public class SeqWin extends JInternalFrame implements constantInterface,cancelInterface,Runnable {
    protected Mrui mrui;
    protected BchWin bchWin;

    /**
     * Preview window for selective pulses. It stays null until loadSelectivePulses creates one,
     * and changeUnit forwards unit changes only when it is non-null.
     */
    protected FormWin formWin;
    protected DesktopWin dW;

    /**
     * Rows of six cells: Integer step number (1-based), String type, then Double duration, pulse
     * angle, phase and nu_rf. The table model holds this same array after each setData, so writes
     * to one show in the other.
     */
    Object[][] dataSequence = new Object[0][6];
    JPanel panel;
    JPanel panelVisualization;


    JScrollPane scrollpaneNumDescription;


    /**
     * Rebuilt from mrui.data after every simulation that is not cancelled, and swapped into
     * panelVisualization.
     */
    Graph simuGraph;


    ProgressBar progressBar;
    /**
     * Upper bound of the progress bar, computed in background() and reused as the final value on
     * both the finish and cancel paths.
     */
    int iMaxProgress = 0;
      

      
    /**
     * mrui has to be assigned before the menu and content are built, because getMenuBar reads
     * mrui.preferences and every GUISeq listener is given this reference.
     */
    public SeqWin(DesktopWin dW,Mrui mrui,BchWin bch) {
        super("Description of the sequence", true,true,true, true);
       
        this.mrui=mrui;
        this.bchWin = bch;
        this.dW = dW;

        JMenuBar menuBar = getMenuBar(this.mrui);

        setJMenuBar(menuBar);

        setContentPane(getDisplay());

        setBounds(350,90,750,500);
        show();
            
    }

    /**
     * Sizes the progress bar, then starts the simulation on a new thread, so the caller returns
     * while run() works. With more than one signal the bar spans the signal count (8 signals give
     * 0..8); otherwise it spans 0..100.
     */
    public void background(){
        if(nbSignalsNumberField.getValue()>1)
            iMaxProgress = (int)nbSignalsNumberField.getValue();
        else
            iMaxProgress = 100;

        progressBar = new ProgressBar(mrui.mainWindow,this,"NMR-SCOPE Simulation","Calculating...",0,iMaxProgress,0);

        // A fresh Thread is made on each launch. The thread field only holds the latest one.
        thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        progressBar.show();
        progressBar.repaint();
    }

    /**
     * Runs on the worker thread. isCanceled is cleared first, so a cancel from an earlier launch
     * does not stop this one. Any non-zero code from verifySequence (1 or 2) leads to the same
     * error dialog.
     */
    public void run(){
        isCanceled = false;
        int verifyResult=verifySequence();

        if (verifyResult==0)
            this.launchSimulation();
        else {
            // The bar is hidden before the modal error dialog opens, so the dialog is not covered
            // by it.
            progressBar.hide();
            JOptionPane optionPane = new JOptionPane();
            optionPane.showMessageDialog(mrui.mainWindow, "The sequence and/or Spin file  is/are  not coherent", "Error", JOptionPane.ERROR_MESSAGE);
        }
        // Reached on both the success and the error path, so the progress bar is always released
        // once run() ends normally.
        progressBar.dispose();
    }


    /**
     * Only sets a flag, once per launch (run clears it). The running loop reads it after each
     * native call, so the work is not interrupted mid-call.
     */
    public void cancelThread(){
        if(!isCanceled){
            isCanceled = true;
            Mrui.logger.info("SimBch canceled!");
            progressBar.disableCancel(true);
            progressBar.setMessageAndValue("Cancelling! Waiting for Fortran procedure to return....", iMaxProgress);
        }
    }




    private JPanel getDisplay(){
        GridBagConstraints constraints;

        panel = new JPanel(new GridBagLayout ());
        // One constraints object is reused for every add, which is why each block below sets every
        // field again instead of relying on earlier values.
        constraints = new GridBagConstraints();
        constraints.fill=GridBagConstraints.HORIZONTAL;

        setVisible(true);
        setResizable(true);
        setIconifiable(true);
        setTitle("Description of the sequence");


        JPanel panelMode = new JPanel(new GridBagLayout());
        panelMode.setBorder(new TitledBorder("Simulation mode"));

        // 1D starts selected. The 2D button, phase cycling and the t1 fields start disabled, so
        // only the t2 parameters are editable at first.
        radioButton1D = new JRadioButton("Mode 1D", true);
        radioButton1D.addActionListener(new GUISeq(GUISeq.MODE1D, this, mrui));
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panelMode.add(radioButton1D, constraints);

        radioButton2D = new JRadioButton("Mode 2D");
        radioButton2D.addActionListener(new GUISeq(GUISeq.MODE2D, this, mrui));
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.gridy = 0;
        constraints.gridx = 1;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        radioButton2D.setEnabled(false);
        panelMode.add(radioButton2D, constraints);

        // The ButtonGroup keeps the two mode buttons mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(radioButton1D);
        group.add(radioButton2D);

        checkBoxPhaseCycling = new JCheckBox("Phase Cycling", false);
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.gridy = 0;
        constraints.gridx = 2;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        checkBoxPhaseCycling.setEnabled(false);
        panelMode.add(checkBoxPhaseCycling, constraints);

        launchSimulButton = new JButton("Launch Simulation");
        launchSimulButton.addActionListener(new GUISeq(GUISeq.LAUNCH, this,mrui));
        constraints.weightx = 1.0; constraints.weighty =0.0; constraints.gridy = 0; constraints.gridx =3;constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.HORIZONTAL;
        panelMode.add(launchSimulButton, constraints);

        nbPointsLabel = new JLabel("Nb. of points (t2):");
        constraints.weightx = 1.0; constraints.weighty =0.0; constraints.gridy = 1; constraints.gridx =0;constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.HORIZONTAL;
        panelMode.add(nbPointsLabel, constraints);

        // 1024 points by default. This matches the 1024-entry result buffers that launchSimulation
        // allocates before calling the native code.
        nbPointsNumberField = new DecNumberField(1024.0, 8);
        constraints.weightx = 1.0; constraints.weighty =0.0; constraints.gridy = 1; constraints.gridx =1;constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.HORIZONTAL;
        panelMode.add(nbPointsNumberField, constraints);

        nbSignalsLabel = new JLabel("Nb. of points (t1):");
        constraints.weightx = 1.0; constraints.weighty =0.0; constraints.gridy = 2; constraints.gridx =0;constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.HORIZONTAL;
        panelMode.add(nbSignalsLabel, constraints);

        // Starts at 1 and disabled, so in this state the signal loop in launchSimulation runs
        // exactly once.
        nbSignalsNumberField = new DecNumberField(1.0, 8);
        constraints.weightx = 1.0; constraints.weighty =0.0; constraints.gridy = 2; constraints.gridx = 1;constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.HORIZONTAL;
        nbSignalsNumberField.setEnabled(false);
        panelMode.add(nbSignalsNumberField, constraints);

        stepXLabel = new JLabel("Sampling step in ms (t2):");
        constraints.weightx = 1.0; constraints.weighty =0.0; constraints.gridy = 1; constraints.gridx =2;constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.HORIZONTAL;
        panelMode.add(stepXLabel, constraints);

        stepXNumberField = new DecNumberField(1.0, 8);
        constraints.weightx = 1.0; constraints.weighty =0.0; constraints.gridy = 1; constraints.gridx =3;constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.HORIZONTAL;
        panelMode.add(stepXNumberField, constraints);

        stepYLabel = new JLabel("Sampling step in ms (t1):");
        constraints.weightx = 1.0; constraints.weighty =0.0; constraints.gridy = 2; constraints.gridx =2;constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.HORIZONTAL;
        panelMode.add(stepYLabel, constraints);

        stepYNumberField = new DecNumberField(1.0, 8);
        constraints.weightx = 1.0; constraints.weighty =0.0; constraints.gridy = 2; constraints.gridx =3;constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.HORIZONTAL;
        stepYNumberField.setEnabled(false);
        panelMode.add(stepYNumberField, constraints);

        constraints.gridy = 0; constraints.gridx = 0;constraints.weighty = 0.0; constraints.weightx =1.0; constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.BOTH;
        panel.add(panelMode, constraints);




        // The grid fills row by row. This gives [type combo | duration], [form combo | angle],
        // [blank | phase] and [buttons | nu_rf].
        JPanel panelPulse = new JPanel(new GridLayout(4, 2) );
        panelPulse.setBorder(new TitledBorder("Add to sequence"));

        // The index of each item is used as a key. setParameters switches on it, launchSimulation
        // encodes index+1 (1 to 7), and verifySequence compares against items 0, 1, 5 and 6.
        // Reordering or inserting items changes all three.
        String[] choices = {"Hard pulses with arbitrary phase", "Selective pulses", "Free precession (weak coupling)", "Spin echo sequence (weak coupling)", "Free precession (strong coupling)", "Detection period (weak coupling)", "Detection period (strong coupling)"};
        choiceComboBox = new JComboBox(choices);
        choiceComboBox.addActionListener(new GUISeq(GUISeq.COMBO, this, mrui));
        panelPulse.add(choiceComboBox);

  	JPanel temp = new JPanel(new GridLayout(1, 2));

        param1Label = new JLabel("Duration (ms):");
        param1Label.setHorizontalAlignment(SwingConstants.CENTER);
  	   temp.add(param1Label);

        param1Field = new DecNumberField(0.0, 5);
        temp.add(param1Field);
  	panelPulse.add(temp);


        // The form index k becomes simulation code 20+k, so Gaussian is 20 and Tabulated Function
        // is 23. loadSelectivePulses also compares against the "Tabulated Function" literal.
        String[] forms = {"Gaussian", "Rectangle", "Sinus cardinal", "Tabulated Function"};
        formComboBox = new JComboBox(forms);
        formComboBox.setEnabled(false);
        formComboBox.hidePopup();
        formComboBox.setPopupVisible(false);
        panelPulse.add(formComboBox);
        // The type combo carries two action listeners, the GUISeq COMBO action and this
        // ChoiceListener.
        choiceComboBox.addActionListener(new ChoiceListener(this));
    	formComboBox.addActionListener(new GUISeq(GUISeq.FORMCOMBO, this, mrui));



        temp = new JPanel(new GridLayout(1, 2));
        param2Label = new JLabel("Pulse angle:");
        param2Label.setHorizontalAlignment(SwingConstants.CENTER);
  	temp.add(param2Label);

        param2Field = new DecNumberField(0.0, 5);
        temp.add(param2Field);
  	panelPulse.add(temp);


        // Empty label that fills the left cell of the third grid row, so the phase field lines up
        // in the right column.
        JLabel label = new JLabel("");
  	panelPulse.add(label);

        temp = new JPanel(new GridLayout(1, 2));
        param3Label = new JLabel("Phase:");
        param3Label.setHorizontalAlignment(SwingConstants.CENTER);
  	temp.add(param3Label);

        param3Field = new DecNumberField(0.0, 5);
        temp.add(param3Field);
  	panelPulse.add(temp);

        temp = new JPanel(new GridLayout(1, 4));
        validateButton = new JButton("Add");
        validateButton.addActionListener(new GUISeq(GUISeq.ADD, this, mrui));
  	temp.add(validateButton);

        modifyButton = new JButton("Modify");
        modifyButton.addActionListener(new GUISeq(GUISeq.MODIFY, this, mrui));
  	temp.add(modifyButton);

        eraseButton = new JButton("Delete");
        eraseButton.addActionListener(new GUISeq(GUISeq.DELETE, this, mrui));
  	temp.add(eraseButton);

        insertButton = new JButton("Insert");
        insertButton.addActionListener(new GUISeq(GUISeq.INSERT, this, mrui));
  	temp.add(insertButton);
  	panelPulse.add(temp);

        temp = new JPanel(new GridLayout(1, 2));
        param4Label = new JLabel("nu_rf (Hz):");
        param4Label.setHorizontalAlignment(SwingConstants.CENTER);
  	temp.add(param4Label);

        param4Field = new DecNumberField(0.0, 5);
        temp.add(param4Field);
  	panelPulse.add(temp);

  	constraints.gridy = 1; constraints.gridx = 0;constraints.weighty = 0.0; constraints.weightx =1.0; constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.BOTH;
  	panel.add(panelPulse, constraints);

        // Puts the fields in the same state as setParameters case 0, which matches the initially
        // selected "Hard pulses" item.
        param1Field.setEnabled(false);   param1Field.setValue(0.0);
        param2Field.setEnabled(true);
        param3Field.setEnabled(true);
        param4Field.setEnabled(false);


        JPanel panelNumDescription = new JPanel(new GridLayout(1, 1) );
        panelNumDescription.setBorder(new TitledBorder("Sequence representation"));

        String[] columnNames = {"N\u00b0", "Type", "Duration", "Pulse angle", "Phase", "Nu_rf"};
        tableModelSequence = new MyTableModel(dataSequence, columnNames);
        tableSequence = new JTable(tableModelSequence);
        tableSequence.setCellSelectionEnabled(false);
        // Clicks on the table go to a GUISeq built with the main window instead of an action code.
        tableSequence.addMouseListener(new GUISeq(this,mrui,mrui.mainWindow));
        
        // Widths are set for columns 0 to 4 only, so column 5 (Nu_rf) keeps the default width.
        TableColumn column = tableSequence.getColumnModel().getColumn(0);        column.setMinWidth(15);        column.setPreferredWidth(20);
        column = tableSequence.getColumnModel().getColumn(1);                    column.setMinWidth(100);       column.setPreferredWidth(200);
        column = tableSequence.getColumnModel().getColumn(2);                    column.setMinWidth(20);        column.setPreferredWidth(50);
        column = tableSequence.getColumnModel().getColumn(3);                    column.setMinWidth(30);        column.setPreferredWidth(75);
        column = tableSequence.getColumnModel().getColumn(4);                    column.setMinWidth(20);        column.setPreferredWidth(50);

        scrollpaneNumDescription = new JScrollPane(tableSequence);
        panelNumDescription.add(scrollpaneNumDescription);

        // Of the extra vertical space, the table gets weight 5 and the visualization gets weight
        // 6. The two upper panels get none.
        constraints.gridy = 2; constraints.gridx = 0;constraints.weighty = 5.0; constraints.weightx =1.0; constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.BOTH;
        panel.add(panelNumDescription, constraints);



        // Empty until the first simulation completes, then holds a single Graph that each later
        // run replaces.
        panelVisualization = new JPanel(new GridLayout(1, 1) );
        panelVisualization.setBorder(new TitledBorder("Visualization"));


        constraints.gridy = 3; constraints.gridx =0;constraints.weighty = 6.0; constraints.weightx =1.0; constraints.gridheight = 1; constraints.gridwidth = 1; constraints.fill = GridBagConstraints.BOTH;
        panel.add(panelVisualization, constraints);


        return panel;
    }


    /**
     * Builds File, Actions and Display menus, each item wired to a GUISeq carrying its action
     * code. The resulting bar is also kept in seqMenuBar.
     */
    private JMenuBar getMenuBar(Mrui mrui)
    {
        seqMenuBar = new JMenuBar();

        JMenu mFile = new JMenu("File");
        mFile.setMnemonic( 'F' );
        mFileNew = new JMenuItem("New Sequence"); newItem(mFileNew, mFile, new GUISeq(GUISeq.NEW, this, mrui), KeyEvent.VK_N);
        mFileLoadSeq = new JMenuItem("Load Sequence"); newItem(mFileLoadSeq, mFile, new GUISeq(GUISeq.LOAD, this, mrui), KeyEvent.VK_L);
        mFileSaveSeq= new JMenuItem("Save Sequence"); newItem(mFileSaveSeq, mFile, new GUISeq(GUISeq.SAVE, this, mrui), KeyEvent.VK_S);
        mFileQuit = new JMenuItem("Quit"); newItem(mFileQuit, mFile, new GUISeq(GUISeq.QUIT, this, mrui), KeyEvent.VK_Q);
        seqMenuBar.add(mFile);


        JMenu mActions = new JMenu("Actions");
        mActions.setMnemonic( 'A' );
        mActionsLaunch = new JMenuItem("Launch Simulation"); newItem(mActionsLaunch, mActions, new GUISeq(GUISeq.LAUNCH, this, mrui), KeyEvent.VK_L);
        // Save Signal and Launch 1D stay disabled until launchSimulation finishes without
        // cancellation, since both work on mrui.data produced by a run.
        mActionsSaveSig = new JMenuItem("Save Signal"); mActionsSaveSig.setEnabled(false); newItem(mActionsSaveSig, mActions, new GUISeq(GUISeq.SAVESIGNAL, this, mrui), 'a');
        mActionsLaunch1D = new JMenuItem("Launch 1D"); mActionsLaunch1D.setEnabled(false); newItem(mActionsLaunch1D, mActions, new GUISeq(GUISeq.LAUNCH1D, this, mrui), KeyEvent.VK_1);
        seqMenuBar.add(mActions);


        JMenu mDisplay = new JMenu("Display");
        mDisplay.setMnemonic( 'D' );
        mDisplaySignal= new JCheckBoxMenuItem("Selective pulses Window"); newItem(mDisplaySignal, mDisplay, new GUISeq(GUISeq.DISPLAY, this, mrui), KeyEvent.VK_S);
        // Seeded from preferences. loadSelectivePulses writes the checkbox state back into
        // preferences.displaySelectivePulse before deciding whether to open a FormWin.
        mDisplaySignal.setSelected(mrui.preferences.displaySelectivePulse);
        mDisplay.addSeparator();

        // Hz and ms start checked. These checkbox items are not in a ButtonGroup, so changeUnit
        // clears the siblings by hand to keep one unit per group.
        mDisplayHZ = new JCheckBoxMenuItem("Units in Hz"); mDisplayHZ.setMnemonic( 'H' ); mDisplayHZ.setSelected(true); mDisplayHZ.addActionListener(new GUISeq(GUISeq.UNITHZ, this, mrui)); mDisplay.add(mDisplayHZ);
        mDisplayKHZ = new JCheckBoxMenuItem("Units in kHz"); mDisplayKHZ.setMnemonic( 'k' ); mDisplayKHZ.setSelected(false); mDisplayKHZ.addActionListener(new GUISeq(GUISeq.UNITKHZ, this, mrui)); mDisplay.add(mDisplayKHZ);
        mDisplayPPM = new JCheckBoxMenuItem("Units in ppm"); mDisplayPPM.setMnemonic( 'p' ); mDisplayPPM.setSelected(false); mDisplayPPM.addActionListener(new GUISeq(GUISeq.UNITPPM, this, mrui)); mDisplay.add(mDisplayPPM);
        mDisplay.addSeparator();
        mDisplayMS = new JCheckBoxMenuItem("Units in ms"); mDisplayMS.setMnemonic( 'm' ); mDisplayMS.setSelected(true); mDisplayMS.addActionListener(new GUISeq(GUISeq.UNITMS, this, mrui)); mDisplay.add(mDisplayMS);
        mDisplayPOINTS = new JCheckBoxMenuItem("Units in points"); mDisplayPOINTS.setMnemonic( 'p' ); mDisplayPOINTS.setSelected(false); mDisplayPOINTS.addActionListener(new GUISeq(GUISeq.UNITPOINTS, this, mrui)); mDisplay.add(mDisplayPOINTS);
        mDisplay.addSeparator();
        seqMenuBar.add(mDisplay);
        return seqMenuBar;
    }



    /**
     * The mnemonic is an int key code. The 'a' passed for Save Signal is taken as its char value.
     */
    private void newItem(JMenuItem menuElem, JMenu menu, GUISeq action, int mnemo)
    {
        menuElem.setMnemonic( mnemo );
        menu.add(menuElem);
        menuElem.addActionListener(action);
    }


    public FormWin getFormWin(){
    	return(formWin);
    }
    /**
     * The field value is truncated to int, so 1024.7 gives 1024.
     */
    public int getNbPoints(){
    return(((int)nbPointsNumberField.getValue()));
    }
    public double getNurf(){
    return(param4Field.getValue());
    }
    /**
     * Slot 0 holds the frequency unit (UNITSHZ, UNITSKHZ or UNITSPPM) and slot 1 the time unit
     * (UNITSMS or UNITSPOINTS). Later checks overwrite earlier ones, and a slot stays 0 if nothing
     * in its group is checked. With the defaults the result is {1, 4}.
     */
    public int[] getCurrentUnits(){
    int[] tab=new int[2];
    
     if (mDisplayHZ.getState()) tab[0]=UNITSHZ;
     if (mDisplayKHZ.getState())  tab[0]=UNITSKHZ;
     if (mDisplayPPM.getState()) tab[0]=UNITSPPM;
     if (mDisplayMS.getState()) tab[1]=UNITSMS;
     if (mDisplayPOINTS.getState())tab[1]=UNITSPOINTS;
    
    return(tab);
    }
    public double getDuration(){
    return(param1Field.getValue());
    }
    public String getForm(){
    return (String)(formComboBox.getSelectedItem());
    }
    /**
     * Enables only the fields that the selected step type uses: duration, angle, phase and nu_rf.
     * It zeroes most of the disabled ones, so rows added afterwards store 0 there. Case 1
     * (selective pulses) enables all four and keeps the current values. Cases 5 and 6 (detection)
     * leave only the phase editable.
     */
    public void setParameters(){
 		switch (choiceComboBox.getSelectedIndex()){
            case 0:
            	param1Field.setEnabled(false);		param1Field.setValue(0.0);
                param2Field.setEnabled(true);
                param3Field.setEnabled(true);
                param4Field.setEnabled(false);		param4Field.setValue(0.0);
                break;
            case 1:
                param1Field.setEnabled(true);
                param2Field.setEnabled(true);
                param3Field.setEnabled(true);
                param4Field.setEnabled(true);
                break;
            case 2:
                param1Field.setEnabled(true);
                param2Field.setEnabled(false);
                param3Field.setEnabled(false);
                param4Field.setEnabled(false);		param4Field.setValue(0.0);
                param2Field.setValue(0.0);		param3Field.setValue(0.0);
                break;
            case 3:
                param1Field.setEnabled(true);
                param2Field.setEnabled(true);
                param3Field.setEnabled(true);
                param4Field.setEnabled(false);		param4Field.setValue(0.0);
                break;
            case 4:
                param1Field.setEnabled(true);
                param2Field.setEnabled(false);
                param3Field.setEnabled(false);		param2Field.setValue(0.0);		param3Field.setValue(0.0);
                param4Field.setEnabled(false);		param4Field.setValue(0.0);
                break;
            case 5:
                param1Field.setEnabled(false);		param1Field.setValue(0.0);
                param2Field.setEnabled(false);
                param3Field.setEnabled(true);
                param4Field.setEnabled(false);		param2Field.setValue(0.0);		param4Field.setValue(0.0);
                break;
            case 6:
                param1Field.setEnabled(false);		param1Field.setValue(0.0);
                param2Field.setEnabled(false);
                param4Field.setEnabled(false);		param2Field.setValue(0.0);		param4Field.setValue(0.0);
                param3Field.setEnabled(true);
                break;
            }
     }
    /**
     * The chosen item is left checked and its siblings are cleared, keeping one unit per group.
     * An open FormWin follows the new unit.
     */
    public void changeUnit(int unit){


        switch (unit){
            case UNITSHZ:
                mDisplayKHZ.setSelected(false);
                mDisplayPPM.setSelected(false);
                break;

            case UNITSKHZ:
                mDisplayHZ.setSelected(false);
                mDisplayPPM.setSelected(false);
                break;

            case UNITSPPM:
                mDisplayHZ.setSelected(false);
                mDisplayKHZ.setSelected(false);
                break;

            case UNITSMS:
                mDisplayPOINTS.setSelected(false);
                break;

            case UNITSPOINTS:
                mDisplayMS.setSelected(false);
                break;
        }

        if (formWin != null)
            formWin.changeFormUnit(unit);
    }

    /**
     * Appends one row built from the current form by copying the table into an array one row
     * larger. Row order is the order in which the steps are simulated.
     */
    public void addToSequence() {
        // getRowCount() still reports the old size until setData is called below. So index
        // getRowCount() in the following lines is the new last row; with 3 rows the new row goes
        // to index 3 and is numbered 4.
        dataSequence = new Object[tableModelSequence.getRowCount()+1][tableModelSequence.getColumnCount()];

        for (int i=0;i<tableModelSequence.getRowCount();i++){
            for (int j=0;j<tableModelSequence.getColumnCount();j++){
                dataSequence[i][j]=tableModelSequence.getValueAt(i, j);
            }
        }

    dataSequence[tableModelSequence.getRowCount()][0] = new Integer(tableModelSequence.getRowCount()+1);
    dataSequence[tableModelSequence.getRowCount()][1] = choiceComboBox.getSelectedItem();

    // For selective pulses the form name is appended after a dash, giving for example "Selective
    // pulses-Gaussian". updateParameters and launchSimulation split on that dash and match on that
    // suffix.
    if (choiceComboBox.getSelectedIndex()==1)
        dataSequence[tableModelSequence.getRowCount()][1] += "-" + formComboBox.getSelectedItem();

    dataSequence[tableModelSequence.getRowCount()][2] = new Double(param1Field.getValue());
    dataSequence[tableModelSequence.getRowCount()][3] = new Double(param2Field.getValue());
    dataSequence[tableModelSequence.getRowCount()][4] = new Double(param3Field.getValue());
    dataSequence[tableModelSequence.getRowCount()][5] = new Double(param4Field.getValue());


    // The model is told about the new array, then the table and panel are re-laid out so the added
    // row appears.
    tableModelSequence.setData(dataSequence);
    tableModelSequence.fireTableDataChanged();
    tableSequence.revalidate();
    panel.validate();
    }


    /**
     * Overwrites the selected row in place with the current form values. This works because
     * dataSequence and the model share the array. With no selection the row index is -1, and the
     * exception it raises is swallowed, so nothing changes.
     */
    public void modifySequence() {
       try
       {
        int row=tableSequence.getSelectedRow();

        dataSequence[row][0] = new Integer(tableSequence.getSelectedRow()+1);

        if (choiceComboBox.getSelectedIndex()==1)
            dataSequence[row][1] = choiceComboBox.getSelectedItem() + "-" + formComboBox.getSelectedItem();
        else
            dataSequence[row][1] = choiceComboBox.getSelectedItem();
            
        dataSequence[row][2] = new Double(param1Field.getValue());
        dataSequence[row][3] = new Double(param2Field.getValue());
        dataSequence[row][4] = new Double(param3Field.getValue());
        dataSequence[row][5] = new Double(param4Field.getValue());

        tableModelSequence.setData(dataSequence);
        tableModelSequence.fireTableDataChanged();
        tableSequence.revalidate();
        panel.validate();
        
       } catch(Exception e){
       }
    }


    /**
     * Removes the selected row and shifts later rows up, renumbering them. Deleting the second of
     * rows 1,2,3 leaves rows 1,2, where the old row 3 is now numbered 2. Failures are logged, not
     * thrown.
     */
    public void deleteFromSequence() {
     try
     {
        int row=tableSequence.getSelectedRow();
        // With no selection the row is -1 and nothing is deleted.
        if (row==-1) return;
        dataSequence = new Object[tableModelSequence.getRowCount()-1][tableModelSequence.getColumnCount()];

        for (int i=0;i<row;i++)
            for (int j=0;j<tableModelSequence.getColumnCount();j++)
                dataSequence[i][j]=tableModelSequence.getValueAt(i,j);

        for (int i=row+1;i<tableModelSequence.getRowCount();i++){
            // The step number of each shifted row is decremented, so the numbering stays 1..n
            // without gaps.
            dataSequence[i-1][0] = new Integer ( ((Integer)tableModelSequence.getValueAt(i,0)).intValue()-1);
            for (int j=1;j<tableModelSequence.getColumnCount();j++)
                dataSequence[i-1][j]=tableModelSequence.getValueAt(i,j);
        }
        
        tableModelSequence.setData(dataSequence);
        tableModelSequence.fireTableDataChanged();
        tableSequence.revalidate();
        panel.validate();
    }
    catch (Exception ex){Mrui.logger.warning(ex);}
    }

    /**
     * Resets to zero rows while keeping six columns, the same shape the field starts with.
     */
    public void newSequence(){
        dataSequence = new Object[0][6] ;
        tableModelSequence.setData(dataSequence);
        tableModelSequence.fireTableDataChanged();
        tableSequence.revalidate();
        panel.validate();
    }

    /**
     * Copies the model's cells back into dataSequence, casting each one to its expected type. It
     * expects dataSequence to have at least as many rows as the model, and a cell of another type
     * throws ClassCastException.
     */
    public void updateTable() {
    	for (int i=0;i<tableModelSequence.getRowCount();i++)
         for (int j=0;j<tableModelSequence.getColumnCount();j++){
            // Column 0 holds the Integer row number, column 1 the String type and the others Doubles.
            if (j==0)
              dataSequence[i][j]=(Integer)tableModelSequence.getValueAt(i,j);
            else if (j==1)
              dataSequence[i][j]=(String)tableModelSequence.getValueAt(i,j);
            else
              dataSequence[i][j]=(Double)tableModelSequence.getValueAt(i,j);
         }
    }

    /**
     * Two steps. First the current form values are kept in choice, shape, duration, pulseAngle,
     * phase and nurf. Then the selected table row is loaded into the form. insertChoice later
     * inserts the kept values, not what the form shows at that moment. A row must be selected,
     * because getValueAt with -1 throws.
     */
    public void updateParameters(){
    String selSeq;
    int row,ind;
        choice=(String)choiceComboBox.getSelectedItem();
        // shape is kept only when the selected item is the "Selective pulses" literal; in every
        // other case it is set to "".
        if (choice=="Selective pulses"){
                shape=(String)formComboBox.getSelectedItem();
        } else {
                shape="";
        }
        duration=param1Field.getValue();
        pulseAngle=param2Field.getValue();
        phase=param3Field.getValue();
        nurf=param4Field.getValue();

        row=tableSequence.getSelectedRow();
        selSeq=(String)tableModelSequence.getValueAt(row,1);
        // A type without a dash is selected as it is. "Selective pulses-Sinus cardinal" selects
        // index 1 and the form "Sinus cardinal".
        ind=selSeq.indexOf("-");
        if (ind==-1) {
            choiceComboBox.setSelectedItem(tableModelSequence.getValueAt(row,1));
        } else {
            choiceComboBox.setSelectedIndex(1);
            formComboBox.setSelectedItem(selSeq.substring(ind+1,selSeq.length()));
        }

        param1Field.setValue(((Double)tableModelSequence.getValueAt(row,2)).doubleValue());
        param2Field.setValue(((Double)tableModelSequence.getValueAt(row,3)).doubleValue());
        param3Field.setValue(((Double)tableModelSequence.getValueAt(row,4)).doubleValue());
        param4Field.setValue(((Double)tableModelSequence.getValueAt(row,5)).doubleValue());
}


    /**
     * Reads a serialized Object[][] from a .seq file and replaces the table with it. Any failure
     * (missing file, wrong class, bad cast) is logged, and the table keeps its previous rows.
     */
    public void loadSequence() {

        int returnVal;
        File file;
        String path;

        String[] extensions = new String[1];
        extensions[0]="seq";
        String[] descriptions = new String[1];
        descriptions[0]="Index File";
        FilteredFileChooser fileLoader = new FilteredFileChooser(FilteredFileChooser.OPEN_DIALOG,
                                                                 mrui.preferences.lastWorkDirectory,
                                                                 false,extensions,
                                                                 descriptions,"Select the sequence file to load","");
        fileLoader.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        // Preselects the chooser's second filter. The index layout comes from FilteredFileChooser.
        fileLoader.setFileFilter(fileLoader.getChoosableFileFilters()[1]);

        returnVal = fileLoader.showOpenDialog(mrui.mainWindow);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fileLoader.getSelectedFile();
            if (mrui.preferences.useLastWork)
                mrui.preferences.lastWorkDirectory=file.getParent();
            try {
                // Adds ".seq" when the chosen name lacks it, so "pulse" is read from "pulse.seq".
                // The parent and the name are joined with "//".
                if (file.getName().endsWith(".seq"))
                    path=file.getParent() + "//" + file.getName();
                else
                    path=file.getParent() + "//" + file.getName() + ".seq";

                FileInputStream in=new FileInputStream(path);
                // Deserialization is limited to Object arrays, Integer, Double, their superclass
                // Number, and String, which are the types a sequence row holds. Any other class in
                // the stream raises InvalidClassException before it is loaded.
                ObjectInputStream s=new ObjectInputStream(in) {
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!name.equals("[[Ljava.lang.Object;")
                                && !name.equals("[Ljava.lang.Object;")
                                && !name.equals("java.lang.Integer")
                                && !name.equals("java.lang.Double")
                                && !name.equals("java.lang.Number")
                                && !name.equals("java.lang.String"))
                            throw new InvalidClassException(name, "Unexpected class in sequence file");
                        return super.resolveClass(desc);
                    }
                };
                // The row shape is not checked here. Later code expects six columns with the types
                // described at dataSequence.
                dataSequence = (Object[][]) s.readObject();
                Mrui.logger.info("lenght de dataseq"+dataSequence.length+" "+dataSequence[0].length);
                in.close();
                s.close();

                tableModelSequence.setData(dataSequence);
                tableModelSequence.fireTableDataChanged();
                tableSequence.revalidate();
                panel.validate();


            } catch (Exception ex) {Mrui.logger.warning(ex);
            }

        } else {
            Mrui.logger.info("Load command cancelled by user.");
        }
    }

    /**
     * Writes dataSequence with Java serialization to a .seq path built the same way loadSequence
     * reads it, so a saved file loads back with the same rows and cell types. Errors are logged
     * only.
     */
    public void saveSequence() {

        int returnVal;
        File file;
        String path;

    	String[] extensions = new String[1];
    	extensions[0]="seq";
    	String[] descriptions = new String[1];
    	descriptions[0]="Index File";
    	FilteredFileChooser fileSaver= new FilteredFileChooser(FilteredFileChooser.SAVE_DIALOG
                                                               , mrui.preferences.lastWorkDirectory
                                                               , false
                                                               , extensions
                                                               , descriptions
                                                               , "Select the sequence file to save","");
    	fileSaver.setFileFilter(fileSaver.getChoosableFileFilters()[1]);

        returnVal = fileSaver.showSaveDialog(mrui.mainWindow);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fileSaver.getSelectedFile();
            if (mrui.preferences.useLastWork)
                mrui.preferences.lastWorkDirectory=file.getParent();

            try {
                if ( file.getName().endsWith(".seq")  ){
                    path=file.getParent() + "//" + file.getName() ;}
                else
                    { path=file.getParent() + "//"  + file.getName()  + ".seq";}

                FileOutputStream out=new FileOutputStream(path);
                ObjectOutputStream s=new ObjectOutputStream(out);
                // This log line reads row 0, so with an empty sequence it throws before
                // writeObject, and the exception is logged.
                Mrui.logger.info("lenght de dataseq"+dataSequence.length+" "+dataSequence[0].length);
                s.writeObject(dataSequence);
             	s.flush();

               	out.close();
               	s.close();

            } catch (Exception ex) {
               Mrui.logger.warning(ex);
                }
        } else {
                Mrui.logger.info("Save command cancelled by user.");
        }
    }

    /**
     * Runs on the worker thread. It encodes the rows, clears mrui.data, and calls the native
     * simulator once per signal, appending each result as a signal. It then publishes a Graph
     * unless cancelled. bchWin must already hold numberOfSpins, shiftsHz, carrierHz, coupling,
     * damping and multi.
     */
    public void launchSimulation(){
    int nb;

        // Default result buffers. After the native call the loop below copies nbPoints entries out
        // of realData and imagData.
        realData=new double[1024];
        imagData=new double[1024];



        // Each encoded row is {type code, duration, pulse angle, phase}. Nu_rf is passed
        // separately as its own array.
        double[][] sequence = new double[dataSequence.length][4];

        for(int i=0;i<dataSequence.length ;i++ ){
            String datai=(String)dataSequence[i][1];
            // The type code is found by prefix match against the combo items: "Free precession
            // (weak coupling)" matches index 2 and gets code 3. The loop checks every item, and a
            // later match would overwrite an earlier one.
            for( int j=0 ; j<choiceComboBox.getItemCount(); j++ )
                if ( datai.startsWith((String)choiceComboBox.getItemAt(j)) ){

                    int code = j+1;
                    // selective pulses are coded 20 + index of the pulse form
                    if (j==1){
                        int k=0;
                        // This scans for the form whose name ends the type text. "Selective
                        // pulses-Rectangle" stops at k=1 and gets code 21.
                        while ( !datai.endsWith((String)formComboBox.getItemAt(k)) ) { k++ ;}
                        code=20+k;
                    }
                    sequence[i][0]=code;
                }

            // Copies cells 2 to 4 (duration, angle, phase) into slots 1 to 3. Cell 5 is left out
            // because Nu_rf is sent in its own array.
            for( int j=2 ; j<dataSequence[0].length-1 ; j++ )
                {sequence[i][j-1]=((Double)dataSequence[i][j]).doubleValue();
                 }

		}


        // 4 to the power of the spin count, so 3 spins give 64. It is passed in the slot that the
        // native declaration names multi.
        nb =(int)Math.pow(4,bchWin.numberOfSpins) ;

        // All existing signals are removed, so mrui.data holds only this run's results.
        while (mrui.data.getSignalsNb() > 0)
            mrui.data.removeSignalAt(0);


// The bound is the field's double value, so k runs while k is below it: 1.0 gives one pass, and
// 2.5 gives three.
for (int k=0; k<nbSignalsNumberField.getValue();k++){
		 String sProgressMessage = "Calculating "+(k+1)+"...";
                 int iProgressValue = 0;
                 // Both branches set 0, so only the message text changes from one pass to the
                 // next.
                 if(nbSignalsNumberField.getValue()>1)
                     iProgressValue = 0;
                
                 progressBar.setMessageAndValue(sProgressMessage, iProgressValue);

        Mrui.logger.info("te= "+stepXNumberField.getValue());
        // The field is in milliseconds and is divided by 1000 before the call, so 1 ms becomes
        // 0.001.
        double stepX=stepXNumberField.getValue()/1000.0 ;
        double stepY=stepYNumberField.getValue()/1000.0 ;
        // Each spin's shift is taken relative to the carrier: a 500 Hz shift with a 100 Hz carrier
        // gives 400.
        double[] shiftWithCarrier = new double[bchWin.numberOfSpins];
        for(int i=0 ; i<bchWin.numberOfSpins ; i++ )
        {  System.out.println("i : "+ i);
        
           System.out.println("shifthz : "+bchWin.shiftsHz[i]);
         	shiftWithCarrier[i]=bchWin.shiftsHz[i]-bchWin.carrierHz;

        }

		double[] Nu_rf = new double[dataSequence.length];


		for(int i=0 ; i< dataSequence.length ; i++ ){
    		Nu_rf[i] = ((Double)dataSequence[i][5]).doubleValue();
		}


                // Blocks until the native routine returns. cancelThread cannot interrupt it, which
                // is why the cancel check comes after the signal is stored.
                this.getSimulationSignal(bchWin.numberOfSpins,
                                         shiftWithCarrier,
                                         bchWin.coupling,
                                         (int)nbPointsNumberField.getValue(),
                                         stepX,
                                         sequence,
                                         nb,
                                         (int)nbSignalsNumberField.getValue(),
                                         dataSequence.length,
                                         bchWin.damping,
                                         Nu_rf,
                                         bchWin.multi);


                // Packs the first nbPoints real and imaginary samples into a 2-row array, the form
                // addSignal receives.
                double[][] temp = new double[2][(int)(nbPointsNumberField.getValue())];
                for (int i=0 ; i<(int)(nbPointsNumberField.getValue()) ;i++){
                    temp[0][i] = realData[i];
                    temp[1][i] = imagData[i];
                }
                mrui.data.addSignal(temp);
                mrui.data.setPhases(0.0,0.0);
                    // The header is set from the default transmitter frequency, then overridden
                    // just below with bchWin's value.
                    mrui.data.setHeader(1.0,0.0,mrui.preferences.defaultTransmitterFrequency,1.0,false,0.0,0.0);

                mrui.data.setTransmitterFrequency(bchWin.getTransmitterFrequency());
                mrui.data.stepTime = stepXNumberField.getValue();
                mrui.data.nucleus = bchWin.nucleusCombo.getSelectedIndex()-1;
                
                  // The check comes after the signal is added, so a cancelled run keeps the
                  // signals finished so far, including the current one.
                  if (isCanceled) {
                    break;
                  }



       	}

        // Only a run that is not cancelled enables the signal actions and replaces the graph.
        // After a cancel, the old graph stays while mrui.data already holds the new partial
        // signals.
        if (!isCanceled){
            progressBar.disableCancel(true);
            progressBar.setMessageAndValue("Finished.", iMaxProgress);        

            mActionsSaveSig.setEnabled(true);
            mActionsLaunch1D.setEnabled(true);
            simuGraph = new Graph(mrui.data,mrui.preferences);

            // The single previous graph is removed before the new one is added, so the one-cell
            // GridLayout shows only the latest result.
            if( panelVisualization.getComponentCount() > 0 ) {
                try{
                    panelVisualization.remove(panelVisualization.getComponent(0));
                    Mrui.logger.info("Component removed in panelVisualization");
                } catch (Exception ex) {
                    Mrui.logger.warning(ex);
                }
            }
            panelVisualization.add(simuGraph);
            panel.validate();
        }
    }


    /**
     * Returns 0 when the sequence can run, 1 when it is empty or the first row is neither a hard
     * pulse nor a selective pulse, and 2 when the last row is not one of the two detection
     * periods. It compares the hash codes of the stored type text and the combo items.
     */
    public int verifySequence(){

        if (dataSequence.length==0) return 1;
        // The first row's type hash is compared with item 0, and its text is checked for the
        // "Selective pulses" prefix, because selective rows carry a "-form" suffix that changes
        // the hash.
        if (dataSequence[0][1].hashCode() != choiceComboBox.getItemAt(0).hashCode() && !((String)dataSequence[0][1]).startsWith((String)choiceComboBox.getItemAt(1))) return 1;

    

        // The last row must hash like item 5 or item 6, the weak and strong coupling detection
        // periods.
        if (dataSequence[dataSequence.length-1][1].hashCode() != choiceComboBox.getItemAt(5).hashCode() && dataSequence[dataSequence.length-1][1].hashCode() != choiceComboBox.getItemAt(6).hashCode()) return 2;
        return 0;
    }


    /**
     * The simulation window is closed first, then the current mrui.data is opened in 1D mode.
     */
    public void launch1D(){
    	mrui.mainWindow.closeBCHSimWin();
    	mrui.Mode1D(mrui.data);
    }

    /**
     * Saves the simulated signal held in mrui.data, either in jMRUI format or as text depending on
     * the chosen filter. The starting directory comes from options, while a remembered directory
     * goes into preferences.
     */
    public void saveSignal() {

        int returnVal;
        File file;

        String[] extensions = new String[2];
        extensions[0] = "mrui";
        extensions[1] = "txt";
        String[] descriptions = new String[2];
        descriptions[0] = "jMRUI format";
        descriptions[1] = "Text format";
        FilteredFileChooser fileSaver = new FilteredFileChooser(FilteredFileChooser.SAVE_DIALOG,
        									mrui.options.getWorkingDirPath(),
                		                            false,
                		                            extensions,
                		                            descriptions,
                		                            "Name of file to save","");
        fileSaver.setFileFilter(fileSaver.getChoosableFileFilters()[1]);
        returnVal = fileSaver.showSaveDialog(mrui.mainWindow);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fileSaver.getSelectedFile();
            if (mrui.preferences.useLastWork)
        	mrui.preferences.lastWorkDirectory=file.getParent();

            try {
        	// The text writer is used only when the selected filter is the chooser's third one.
        	// Any other filter, including the preselected second one, writes the jMRUI format.
        	if (fileSaver.getFileFilter().equals(fileSaver.getChoosableFileFilters()[2])){
        	    FileManagementWrite.SaveMruiAsText(mrui,file);
        	    }
        	else {
                FileManagementWrite.SaveMru(mrui,file);
        	    }

            } catch (Exception e) {
                    Mrui.logger.warning(e);
            }
        } else {
                Mrui.logger.info("Save command cancelled by user.");
        }

    }

    /**
     * Inserts the values kept by the last updateParameters call before the selected row. Later
     * rows move down and are renumbered. With no selection nothing happens, and exceptions are
     * swallowed.
     */
    public void insertChoice() {
       try
       {
        int row=tableSequence.getSelectedRow();
        System.out.println(row);
        if (row!=-1){
            System.out.println(row);
            Object[][] newDataSequence = new Object[tableModelSequence.getRowCount()+1][tableModelSequence.getColumnCount()];

            for (int i=0;i<row;i++)
                for (int j=0;j<tableModelSequence.getColumnCount();j++)
                    newDataSequence[i][j]=tableModelSequence.getValueAt(i,j);

            // The inserted row takes the selected row's number. Inserting at index 1 into rows
            // 1,2,3 gives 1, new 2, then 3 and 4.
            newDataSequence[row][0] = new Integer(row+1);
            if (choice=="Selective pulses")
                newDataSequence[row][1] = choice + "-" + shape;
            else
                newDataSequence[row][1] = choice;
            newDataSequence[row][2] = new Double(duration);
            newDataSequence[row][3] = new Double(pulseAngle);
            newDataSequence[row][4] = new Double(phase);
            newDataSequence[row][5] = new Double(nurf);

            // following rows are shifted down and renumbered
            for (int i=row;i<tableModelSequence.getRowCount();i++)
                for (int j=0;j<tableModelSequence.getColumnCount();j++){
                    if (j==0)
                        newDataSequence[i+1][j] = new Integer ( ((Integer)tableModelSequence.getValueAt(i,j)).intValue()+1);
                    else
                        newDataSequence[i+1][j]=tableModelSequence.getValueAt(i,j);
                }

            dataSequence = newDataSequence;
            tableModelSequence.setData(dataSequence);
            tableModelSequence.fireTableDataChanged();
            tableSequence.revalidate();
            panel.validate();
        }
       } catch(Exception e){
       }
    }

    /**
     * Acts only when the duration is non-zero. For a tabulated form it first asks for a text file
     * and moves it to the working directory as selform.txt. It then discards any open FormWin and
     * opens a new one if the display preference is on.
     */
    public void loadSelectivePulses() {
        int choice=0;
        boolean loaded=false;
        File fileToProcess=null;
        FilteredFileChooser fileSelect=null;

        if (getDuration()!=0.0){
            if (formComboBox.getSelectedItem()=="Tabulated Function"){
                String message="You will have to choose the file you want to use.\n BE CAREFUL : the file will be renamed in selform.txt\n and moved to your working directory!";
                JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
                String[] extensions = new String[1];
                extensions[0]="txt";
                String[] descriptions = new String[1];
                descriptions[0]="jMRUI Txt format";
                fileSelect = new FilteredFileChooser(FilteredFileChooser.OPEN_DIALOG,
                                                     mrui.options.getWorkingDirPath(),
                                                     false,
                                                     extensions,
                                                     descriptions,
                                                     "Select the file to load","");
                fileSelect.setMultiSelectionEnabled(false);
                // The local choice hides the field of the same name. It stays 0 when no dialog is
                // shown, and 0 is also the chooser's approve value.
                choice = fileSelect.showDialog(mrui.mainWindow, "Load");
            }
            FilteredFileChooser chooser = fileSelect;
            // The file step runs only for a tabulated form whose dialog was approved. A cancel
            // leaves loaded false, so no FormWin opens for a tabulated form.
            if (choice==0 && formComboBox.getSelectedItem()=="Tabulated Function"){
                try {
                    fileToProcess = fileSelect.getSelectedFile();
                    File newFile = new File(mrui.options.getWorkingDirPath() + File.separator + "selform.txt");
                    // loaded is set right after this call; the boolean that renameTo returns is
                    // not checked.
                    fileToProcess.renameTo(newFile);
                    loaded=true;
                } catch (Exception e) {
                    System.out.println("Problem : check your file (format, existance...)!");
                }
            }

            // The menu checkbox state is saved to preferences before it is used, so the choice
            // persists.
            mrui.preferences.displaySelectivePulse = mDisplaySignal.getState();
            try {
                if (formWin!=null)
                    formWin.dispose();
                formWin=null;
            } catch (Exception e) {
                System.out.println("the window does not exist!!");
            }

            // A FormWin is rebuilt on each call and added to the desktop. It is shown only when
            // both of its graphs exist.
            if (mrui.preferences.displaySelectivePulse && (formComboBox.getSelectedItem()!="Tabulated Function" || loaded)){
                formWin = new FormWin(mrui, this, (String)formComboBox.getSelectedItem());
                dW.getDesktop().add(formWin, JDesktopPane.DEFAULT_LAYER);
                if (formWin.getGraphShape()!=null && formWin.getGraphResponse()!=null)
                    formWin.setVisible(true);
            }
        }
    }


    /**
     * Values kept by updateParameters, consumed by insertChoice. They are empty or zero until the
     * first updateParameters call.
     */
    private String choice;
    private String shape;
    private double duration;
    private double pulseAngle;
    private double phase;
    private double nurf;
    private JLabel labelNumberOfSpins;
    private JRadioButton radioButton1D;
    private JRadioButton radioButton2D;
    private JCheckBox checkBoxPhaseCycling;
    private JLabel nbPointsLabel;
    private DecNumberField nbPointsNumberField;
    private JLabel nbSignalsLabel;
    private DecNumberField nbSignalsNumberField;
    private JLabel stepXLabel;
    private DecNumberField stepXNumberField;
    private JLabel stepYLabel;
    private DecNumberField stepYNumberField;
    private JButton launchSimulButton;

    JComboBox choiceComboBox;
    JComboBox formComboBox;

    private JButton validateButton;
    private JButton modifyButton;
    private JButton eraseButton;
    private JButton insertButton;

    private JLabel param1Label;
    private DecNumberField param1Field;
    private JLabel param2Label;
    private DecNumberField param2Field;
    private JLabel param3Label;
    private DecNumberField param3Field;
    private JLabel param4Label;
    private DecNumberField param4Field;


    private JTable tableSequence;
    private MyTableModel tableModelSequence;

    private Thread thread;
    /**
     * Set by cancelThread and cleared at the start of run(). launchSimulation reads it from the
     * worker thread after each signal.
     */
    private boolean isCanceled;


JMenuBar seqMenuBar;

JMenuItem 		mFileNew;
JMenuItem		mFileLoadSeq;
JMenuItem		mFileSaveSeq;
JMenuItem      mFileQuit;

JMenuItem 		mActionsLaunch;
JMenuItem		mActionsSaveSig;
JMenuItem      mActionsLaunch1D;

JCheckBoxMenuItem    mDisplaySignal;
JCheckBoxMenuItem    mDisplayHZ;
JCheckBoxMenuItem    mDisplayKHZ;
JCheckBoxMenuItem    mDisplayPPM;
JCheckBoxMenuItem    mDisplayMS;
JCheckBoxMenuItem    mDisplayPOINTS;

/**
 * Unit codes. 1 to 3 fill the frequency slot of getCurrentUnits and 4 to 5 the time slot, and
 * changeUnit switches on them before passing them to FormWin.
 */
static final int UNITSHZ=1;
static final int UNITSKHZ=2;
static final int UNITSPPM=3;
static final int UNITSMS=4;
static final int UNITSPOINTS=5;

    



    /**
     * Read-only table model over an Object[][] held by reference. The column count comes from the
     * header names (six here), and the row count from the array.
     */
    class MyTableModel extends AbstractTableModel {

        String[] columnNames;
        Object[][] data;

        MyTableModel(Object[][] rows,String[] names) {
            columnNames = names;
            data = rows;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Stores the reference without copying, so later in-place writes to the same array show up
         * without another setData. Callers still fire fireTableDataChanged to repaint.
         */
        public void setData(Object[][] rows) {
            data=rows;
        }

        public int getRowCount() {
            return data.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        public void setValueAt(Object value, int row, int col) {
            data[row][col] = value;
        }

        /**
         * No cell is editable in the table itself. All changes go through the form and the Add,
         * Modify, Delete and Insert buttons.
         */
        public boolean isCellEditable(int row, int col) {
            return false;
        }

    }
    
    /**
     * Implemented in the bchSimulation native library. The arguments are positional, so the order
     * used in launchSimulation must match this declaration exactly.
     */
    public native  void  getSimulationSignal(int nbSpins
                                             , double shiftsWithCarrier[]
                                             , double coupling[][]
                                             , int    nbPoints
                                             , double stepX
                                             , double sequence[][]
                                             , int multi
                                             , int nbSignalsPerSimulation
                                             , int sequenceLength
                                             , double damping
                                             , double Nu_rf[]
                                             , int[]  Osamp);

    static {
        // Loaded when the class is initialised. If the library is not found, an
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("bchSimulation");
    }
    /**
     * Simulation output buffers read after each native call. Besides the 1024-entry allocation in
     * launchSimulation, the Java code replaces them only through setReal and setImag.
     */
    private double[] realData, imagData;
    
    protected void setReal(double[] r) { realData=r; }
    protected void setImag(double[] i) { imagData=i; }
   
    
    
}
