/*
 * Runs the Quest quantitation window inside the jMRUI desktop. The user builds a chosen list of
 * metabolites, either from default names or from .peaks, .results and .mrui files, sets components
 * and overall phases on two tabs, and starts a fit on a worker thread. Three structures describe
 * that list: the Quest model's MetaboliteList, the name vector outMetaboliteList, and
 * outConcentrationList, which must stay aligned with the names by index; inMetaboliteList holds
 * default names not yet chosen. A run goes background() → run() → launch() → initQuest() →
 * quest.estimateParam(), and cancelThread() stops Quest through a shared progress bar. The later
 * methods write error and correlation matrices to files in the process working directory, and
 * closing the window gives the main graph back its earlier mediateur.
 */
package mrui.quantitation.quest.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import mrui.Data;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.ProgressBar;
import mrui.cancelInterface;
import mrui.constantInterface;
import mrui.conversion.fileMru;
import mrui.graph.Graph;
import mrui.graph.model.Mediateur;
import mrui.mode1dTS.Mode1DWin;
import mrui.quantitation.quest.controler.GUIComponents;
import mrui.quantitation.quest.controler.GUIPhase;
import mrui.quantitation.quest.controler.GUIWindow;
import mrui.quantitation.quest.model.Metabolite;
import mrui.quantitation.quest.model.MetaboliteList;
import mrui.quantitation.quest.model.Peak;
import mrui.utils.DecNumberField;
import mrui.utils.FilteredFileChooser;
import mrui.utils.Results;

/**
 * Implements Runnable so run() can carry launch() on a worker thread, and cancelInterface so
 * cancelThread() acts as the cancel hook of that run.
 */
public 
class Quasar
extends JInternalFrame
implements Serializable, constantInterface, cancelInterface, Runnable
{
	/**
	 * Nucleus codes passed to init(); the chosen code is kept in metaboliteType so removeAllMet()
	 * can restore the matching default names.
	 */
	public static final int PROTON		= 0;
	public static final int PHOSPHOR	= 1;
	public static final int CHARBON		= 2;
	
	public Mrui mrui;
	private Mode1DWin mode1DWin;
	Quest quest;
	public Graph graph;
	/**
	 * Mediateur of the shared jMRUI graph at construction time; doDefaultCloseAction() puts it
	 * back when the window closes.
	 */
	private Mediateur previousMediateur;
	public Data graphData = new Data();
	/**
	 * Signal shown in this window's spectrum Graph; drawSignalMetabolite() replaces it with the
	 * selected metabolite's model signal.
	 */
	public double[][] graphSignal;
	public Graph spectrum;
	
	/**
	 * 0 while the Components tab is active, 1 for Overall Phases; compMode() and opMode() act only
	 * when the mode actually changes.
	 */
	private int mode = 0;
	
	public MetaboliteList metaboliteList;
	public Metabolite metaboliteSpecial;
	public String currentMetaboliteName = "";
	private int metaboliteType;
	
	/**
	 * Default names for the current nucleus that are not yet chosen; loading moves a name out of
	 * this vector and removeMet() moves it back.
	 */
	public Vector inMetaboliteList = new Vector();
	/**
	 * Names of chosen metabolites; outConcentrationList holds their concentration strings at the
	 * same index, so every change here is paired with a change there.
	 */
	public Vector outMetaboliteList = new Vector();
	public Vector outConcentrationList = new Vector();
	
	public GridBagLayout gridBag;
	public GridBagConstraints constraints;
	public ComponentsWin componentsWin;
	public OverallPhasesWin overallPhasesWin;
	
	public JPanel graphPanel;
	public JTabbedPane tabbedPane;
	public JPanel buttonPanel;
	
	ProgressBar progressBar; 	// pop up window for background task 
	/**
	 * Top value of the progress bar, also used to show it full when a run finishes or is
	 * cancelled.
	 */
	int iMaxProgress = 0; // max bar value for progress bar	
	/**
	 * Set by cancelThread() and checked at the end of launch() so that results are not published
	 * after a cancel.
	 */
	private boolean isCanceled = false; 	// true if background task canceled
	public GUIComponents guiComponents;
	public GUIPhase guiPhase;
	
	private int iComponents = 10;
	private int iHankelRows;
	private int iPoints;
	private int iOldLength = 0;
	private boolean isLanczos = true;
	private boolean isTotalLS = false;
	Data residuTrunc;
	int iNumberOfRegions;
	double[] daLower;
	double[] daUpper;
	double dMaxAmpl = 0;
	double dMaxDamp = 0;
	
	public 
	Quasar(Mrui mr, Mode1DWin m)
	{
		// The four flags make the internal frame resizable, closable, maximizable and iconifiable;
		// the title is set below.
		super("", true, true, true, true);
		
		mrui = mr;
		mode1DWin = m;
		// Captured before this window's controllers attach, so the main graph can be restored to
		// this mediateur on close.
		previousMediateur = mode1DWin.graph.getMediateur();
		graph = mode1DWin.graph;
		
		// metaboliteList is the list object Quest itself fills, so every load or removal done
		// through quest is visible here without copying.
		quest = new Quest(mrui.data);
		metaboliteList = quest.getMetaboliteList();
		System.out.println("--------- metaboliteList ----------  "+metaboliteList);
		
		setTitle("Quest Quantitation");
		
		// The tab views and their controllers take this frame, so they must exist before
		// setTabPanel() embeds them.
		componentsWin = new ComponentsWin(this);
		overallPhasesWin = new OverallPhasesWin(this);
		guiComponents = new GUIComponents(this);
		guiPhase = new GUIPhase(this);
		
		// A two-row, one-column signal of 0 and 1 gives the spectrum Graph data to build with
		// before any metabolite is drawn.
		graphSignal = new double[2][1];
		graphSignal[0][0] = 0;
		graphSignal[1][0] = 1;
		graphData.addSignal(graphSignal);
		spectrum = new Graph(graphData, mrui.preferences);
		
		gridBag				= new GridBagLayout();
		constraints			= new GridBagConstraints();
		// Placement in the content pane comes from the BorderLayout region passed to each add; the
		// GridBag constraints set by the panel builders are only recorded on gridBag.
		getContentPane().setLayout(new BorderLayout());
		getContentPane().setBackground(Color.lightGray);
			
 		// Order matters: setGraphPanel() needs spectrum, and setTabPanel() needs componentsWin and
 		// overallPhasesWin, all created above.
 		setJMenuBar(getMenu()); 
 		setGraphPanel();
 		setTabPanel(); 
 		setButtonPanel();
 		
 		Mrui.logger.info("nucleus:"+mrui.data.nucleus);
 		// The proton default names are loaded whatever nucleus was just logged.
 		init(PROTON);
 		// Because mode starts at 0, this call leaves the frame as built, with the first tab
 		// already selected.
 		compMode();
 		
 		setBounds(mrui.preferences.quasarWinBounds);	
 		
		addComponentListener(new GUIWindow(this, mrui));
		// The frame starts inactive, at the bounds stored in the preferences.
		DesktopWin.manager.deactivateFrame(this);
	}

public void background() 
{
   isCanceled = false; // a cancel of an earlier run does not carry over
   // With several signals, for example in MRSI mode, the bar gets one step per signal, so 64
   // signals give a maximum of 64; a single signal gets a range of 2.
   if (mrui.data.getSignalsNb() > 1) 
     iMaxProgress = mrui.data.getSignalsNb();
   else 
     iMaxProgress = 2;
  // The bar is created before the worker starts because initQuest() hands it to Quest and launch()
  // hides it on errors.
  progressBar = new ProgressBar(Mrui.mainWindow, this, 
                 "Quest quantitation", "Starting...", 0, iMaxProgress, 0);
	Thread t = new Thread(this);
	// The worker runs launch() through run(), at one priority level above normal.
	t.setPriority(Thread.NORM_PRIORITY + 1); 
	t.start();
  progressBar.show();
  progressBar.repaint();
}	

/**
 * Worker entry point; the progress bar is disposed after launch() returns by any path, including
 * its early error returns.
 */
public void run()
{
	launch();
	progressBar.dispose();
}	

/**
 * Sets only grid position, span and weights; the single constraints object is reused, so fill and
 * the other fields keep whatever a caller set last.
 */
public void buildConstraints(GridBagConstraints gbc, int gx, int gy, int gw, 
																											 int gh, int wx, int wy) 
{
  gbc.gridx = gx;
  gbc.gridy = gy;
  gbc.gridwidth = gw;
  gbc.gridheight = gh;
  gbc.weightx = wx;
  gbc.weighty = wy;
}

public int getMode()
{
	return mode;
}

/* Switch to component settings mode
*/
public void compMode()
{	
	if (mode != 0)
	{
		mode = 0;
		// Index 0 is the Components tab, added first in setTabPanel().
		tabbedPane.setSelectedIndex(0);
		setTitle("Choose components");
		setVisible(true);
		graphPanel.setVisible(true);
	}	
}

/* Switch to overall phases settings mode
*/
public void opMode()
{
	if (mode != 1)
	{	
		mode = 1;
		// Index 1 is the Overall Phases tab; the spectrum panel is hidden in this mode and shown
		// again by compMode().
		tabbedPane.setSelectedIndex(1);
		setTitle("Choose overall phases");
		setVisible(true);
		graphPanel.setVisible(false);
	}
}

/* Restores the previous mediateur, re-enables the FID view 
* and closes the window.
*/
public 
void 
doDefaultCloseAction() 
{
	// The graph is restored before the repaint so it redraws under its own mediateur; then the FID
	// view is re-enabled and the main window is told this window closed.
	graph.setMediateur(previousMediateur);
	mode1DWin.fidEnable(true);
	graph.repaint();
	Mrui.mainWindow.closeQuasarWin(false);
	super.doDefaultCloseAction();
}			

/**
 * Builds the DataBase menu; every item dispatches to a GUIWindow listener that carries an action
 * code, so the actions themselves run in GUIWindow.
 */
private JMenuBar getMenu() 
{
	JMenuBar menuBar;
	JMenu fileMenu, newMenu;
	JMenuItem newMenuProton, newMenuPhos, newMenuC;
	JMenuItem loadMenu, saveMenu, saveAsMenu, saveAsDefaultMenu, changeDatabaseMenu, closeMenu;
	menuBar = new JMenuBar();
	
	fileMenu				= new JMenu("DataBase");
	newMenu					= new JMenu("New List");
	newMenuProton		= new JMenuItem("Proton");
	newMenuPhos			= new JMenuItem("Phosphorus");
	newMenuC				= new JMenuItem("C13");
	loadMenu				= new JMenuItem("Load/Add");
	saveMenu				= new JMenuItem("Save");
	saveAsMenu			= new JMenuItem("Save as");
	saveAsDefaultMenu	= new JMenuItem("Save as default");
	changeDatabaseMenu = new JMenuItem("Change dir");
	closeMenu				= new JMenuItem("Close");

	// The New List items pass the chosen nucleus code to GUIWindow.
	newMenuProton.addActionListener(new GUIWindow(GUIWindow.PROTON, this));
	newMenuPhos.addActionListener(new GUIWindow(GUIWindow.PHOSPHOR, this));
	newMenuC.addActionListener(new GUIWindow(GUIWindow.CHARBON, this));
	loadMenu.addActionListener(new GUIWindow(GUIWindow.LOAD, this));
	saveMenu.addActionListener(new GUIWindow(GUIWindow.SAVE, this));
	saveAsMenu.addActionListener(new GUIWindow(GUIWindow.SAVEAS, this));
	saveAsDefaultMenu.addActionListener(new GUIWindow(GUIWindow.SAVEASDEFAULT, this));
	changeDatabaseMenu.addActionListener(new GUIWindow(GUIWindow.CHANGEDATABASE, this));
	// Close uses the same CANCEL code as the Cancel button.
	closeMenu.addActionListener(new GUIWindow(GUIWindow.CANCEL, this));
	
	menuBar.add(fileMenu); 
	newMenu.add(newMenuProton);
	newMenu.add(newMenuPhos);
	newMenu.add(newMenuC);
	fileMenu.add(newMenu);
	fileMenu.add(loadMenu);
	fileMenu.add(saveMenu);
	fileMenu.add(saveAsMenu);
	fileMenu.add(saveAsDefaultMenu);
	fileMenu.addSeparator();
	fileMenu.add(changeDatabaseMenu);
	fileMenu.addSeparator();
	fileMenu.add(closeMenu);
	menuBar.add(fileMenu); 
	return menuBar;
}

/* Sets the panel containing the classical jmrui Graph.
* We must use the same graph as jmrui for default settings
* of scales, complex signal ...
*/
public void setGraphPanel() 
{
	graphPanel = new JPanel();
	
	// Every display setting is copied from the shared preferences so this spectrum matches the
	// main jMRUI graph.
	spectrum.setXScaleVisible(mrui.preferences.xAxisVisible);
	// When spectrum view is on, the x axis is frequency; otherwise the signal is shown over time.
	if (mrui.preferences.spectrumVisible)
		spectrum.setXAxisLabel("Frequency");
	else
		spectrum.setXAxisLabel("Time");
	spectrum.setXAxisUnit(mrui.preferences.xAxisUnits);
	spectrum.setYAxisLabel("Amplitude");
	spectrum.setYAxisUnit(0);
	spectrum.setReverse(mrui.preferences.reverse);
	spectrum.setReal(mrui.preferences.realVisible);
	spectrum.setImag(mrui.preferences.imagVisible);
	spectrum.setAbs(mrui.preferences.absVisible);
	// Computes the displayed form, spectrum or time signal, from graphData.
	spectrum.calculateSpectrum(mrui.preferences.spectrumVisible);
	spectrum.setPreferredSize(new Dimension(800,100));
	
	buildConstraints(constraints, 0, 0, 1, 1, 100, 100);
	graphPanel.add("Center", spectrum);
	constraints.fill = GridBagConstraints.BOTH;
	gridBag.setConstraints(graphPanel, constraints);
	// redrawGraph() calls this method again after building a new spectrum, so each call makes a
	// fresh panel for the Center region.
	getContentPane().add(graphPanel, "Center");
	validate();
	// Fires the main jMRUI graph, not this window's spectrum.
	graph.fire();
	getBounds();
}

/* Builds the tabbed pane containing componentsWin and overallPhasesWin
* Note that componentsWin appear per default
*/
public void setTabPanel() 
{
	tabbedPane = new JTabbedPane();
	// Tab order fixes the indices used by compMode() (0) and opMode() (1).
	tabbedPane.addTab("Components", componentsWin.getComponentsWin());
	tabbedPane.addTab("Overall Phases", overallPhasesWin.getPhasesWin());

	// Tab switches are handled by GUIWindow.
	tabbedPane.addChangeListener(new GUIWindow(this));
	
	buildConstraints(constraints, 0, 1, 1, 1, 100, 30);
	constraints.fill = GridBagConstraints.BOTH;
	gridBag.setConstraints(tabbedPane, constraints);
	getContentPane().add(tabbedPane, BorderLayout.NORTH);
}

/* Builds the panel containing the buttons of Quasar window
*/
private void setButtonPanel() 
{
	// Each of the three grid cells holds its own JPanel with the default FlowLayout, so each
	// button keeps its preferred size instead of stretching to fill its cell.
	buttonPanel = new JPanel(new GridLayout(1,3));
  
	JButton defaultButton = new JButton("Default");
	defaultButton.addActionListener(new GUIWindow(GUIWindow.DEFAULT, this));
    
	JButton quantifyButton = new JButton("Quantify");
	// Quantify starts a run through the LAUNCH code; Default and Cancel use their own codes.
	quantifyButton.addActionListener(new GUIWindow(GUIWindow.LAUNCH, this));
    
	JButton cancelButton = new JButton("Cancel");
	cancelButton.addActionListener(new GUIWindow(GUIWindow.CANCEL, this));
    
  JPanel panel = new JPanel();
    panel.add(defaultButton);
    buttonPanel.add(panel);
  panel = new JPanel();
    panel.add(quantifyButton);
    buttonPanel.add(panel);
  panel = new JPanel();
    panel.add(cancelButton);
    buttonPanel.add(panel);
     
  buildConstraints(constraints, 0, 2, 1, 1, 100, 10);
  constraints.fill = GridBagConstraints.BOTH;
	gridBag.setConstraints(buttonPanel, constraints);
	getContentPane().add(buttonPanel, BorderLayout.SOUTH);
}

/* This methods loads the standard metabolite names depending on the nucleus choice
*/
public void init(int type)
{
	// The model and all three name vectors are cleared first, so switching nucleus drops every
	// chosen metabolite.
	quest.removeAllMet();
	inMetaboliteList.clear();
	outMetaboliteList.clear();
	outConcentrationList.clear();
	
	// A type other than the three codes leaves the lists empty and metaboliteType unchanged.
	switch(type)
	{
		case PROTON:
			metaboliteType = PROTON;
			inMetaboliteList.addElement("Acetate (Ace)");
			inMetaboliteList.addElement("N-Acetyl Aspartate (NAA)");
			inMetaboliteList.addElement("N-Acetylaspartylglutamate (NAAG)");
			inMetaboliteList.addElement("Adenosine triphosphate (ATP)");
			inMetaboliteList.addElement("Alanine (Ala)");
			inMetaboliteList.addElement("Gamma-Aminobutyric acid (GABA)");
			inMetaboliteList.addElement("Aspartate (Asp)");
			inMetaboliteList.addElement("Choline (Cho)");
			inMetaboliteList.addElement("Creatine (Cr)");
	      inMetaboliteList.addElement("Ethanolamine & Phosphorylethanolamine (PE)");
			inMetaboliteList.addElement("D-Glucose (Glc)");
			inMetaboliteList.addElement("Glutamate (Glu)");
			inMetaboliteList.addElement("Glutamine (Gln)");
			inMetaboliteList.addElement("Glutathione (GSH )");
			inMetaboliteList.addElement("Glycerol (?)");
			inMetaboliteList.addElement("Glycine (Gly)");
			inMetaboliteList.addElement("Histamine (?)");
			inMetaboliteList.addElement("Histidine (His)");
			inMetaboliteList.addElement("Homocarnosine (?)");
			inMetaboliteList.addElement("Myo-inositol (m-Ins)");
			inMetaboliteList.addElement("Scyllo-inositol (s-Ins)");
			inMetaboliteList.addElement("Lactate (Lac)");
			inMetaboliteList.addElement("Phenylalanine (Phe)");
			inMetaboliteList.addElement("Pyruvate (?)");
			inMetaboliteList.addElement("Serine (Ser)");
			inMetaboliteList.addElement("Succinate (Suc)");
			inMetaboliteList.addElement("Taurine (Tau)");
			inMetaboliteList.addElement("Threonine (Thr)");
			inMetaboliteList.addElement("Tryptophan (Trp)");
			inMetaboliteList.addElement("Tyrosine (Tyr)");
			inMetaboliteList.addElement("Valine (Val)");
			break;
		case PHOSPHOR:
			metaboliteType = PHOSPHOR;
			inMetaboliteList.addElement("PME");
			inMetaboliteList.addElement("Pi");
			inMetaboliteList.addElement("PDE");
			inMetaboliteList.addElement("ATP");
			inMetaboliteList.addElement("NAD");
			break;
		case CHARBON:
			metaboliteType = CHARBON;
			inMetaboliteList.addElement("Glycogen");
			break;
	}
}


/**
 * Loads one file for the currently selected default name, then moves that name from
 * inMetaboliteList to the chosen vectors along with a concentration string.
 */
public void loadMet() 
{
	Metabolite met = new Metabolite();
	String[] extensions = new String[3];
	String[] descriptions = new String[3];
	extensions[0] = "peaks"; descriptions[0] = "jMRUI simulation";
	extensions[1] = "results"; descriptions[1] = "jMRUI results";
	extensions[2] = "mrui"; descriptions[2] = "jMRUI mrui";
	// A single-selection chooser over the working directory with three filters; the filter at
	// index 1 of the chooser's list is preselected.
	FilteredFileChooser fileOpener = new FilteredFileChooser(0, mrui.options.getWorkingDirPath(), false, extensions, descriptions, "Name of file to open","");
	fileOpener.setFileFilter(fileOpener.getChoosableFileFilters()[1]);
	int returnVal = fileOpener.showOpenDialog(Mrui.mainWindow);
	if (returnVal == fileOpener.APPROVE_OPTION) 
	{
		File file = fileOpener.getSelectedFile();
		// The folder is remembered only when the preference asks for it.
		if (mrui.preferences.useLastWork) mrui.preferences.lastWorkDirectory = file.getParent();
		try 
		{
			// Load failures are only logged; the list moves below run after the catch in either
			// case.
			quest.loadMet(file, currentMetaboliteName, 1.);
		}
		catch(Exception e) 
		{
			Mrui.logger.warning(e);
		}			
		
		Mrui.logger.info("Loading: "+file+".");
    // Removing and then adding keeps the name in exactly one vector; the concentration is appended
    // so it lines up with the new last name.
    inMetaboliteList.removeElement(currentMetaboliteName);
    outMetaboliteList.addElement(currentMetaboliteName);
    outConcentrationList.addElement(new String(met.getConcentration()));
	}
	else
		Mrui.logger.info("Load cancelled by user.");
}    

/**
 * Reads a serialized Results object and returns its length; if reading fails, the empty Results
 * created first supplies the count.
 */
private int nbPeakResults(File file)
{
	Results results = new Results();
	String filename;
	try 
	{
		filename = file.getAbsolutePath();
		FileInputStream in = new FileInputStream(filename);
		// The file must hold a Java-serialized Results object as its first object.
		ObjectInputStream en = new ObjectInputStream(in);
		results = (Results)en.readObject();
		in.close();
		en.close();
	}
	catch(Exception e) 
	{
	  Mrui.logger.warning(e);
	}
	int nbPeakRes = results.getLength();
	Mrui.logger.info("nbPeakRes= "+nbPeakRes);
	return nbPeakRes;
}
	
/**
 * Converts component number place of a serialized Results file into a Peak named "peak#<place>"
 * and appends it to met.
 */
private void loadResults(File file, Metabolite met, int place) 
{
	try 
	{
		Results results = new Results();
		FileInputStream in;
		ObjectInputStream en;
		String filename;
		
		filename = file.getAbsolutePath();
		in = new FileInputStream(filename);
		en = new ObjectInputStream(in);
		results = (Results)en.readObject();
		in.close();
		en.close();
		
		double samplingInterval = results.getSamplingInterval();
		Mrui.logger.info("sampling interval"+samplingInterval);
		double step = mrui.data.stepTime;
		String peakName = "";
		Peak tempPeak = new Peak();
		int i = place;
		double[] peakValue = new double[7];
		// Phase goes from radians to degrees, so π/2 becomes 90.
		double phase = results.getFirstcompPhase(i)*180./Math.PI;
		double ampli = results.getFirstcompAmplitude(i);
		// Frequency and damping are scaled by 1000 and divided by the sampling interval; for
		// example, 0.05 with an interval of 0.5 gives 100.
		double freq	= results.getFirstcompFrequency(i)*1000./samplingInterval;
		int type = results.getFirstmodelType(i);
		double damp, dampr, beta, betar;
		// Model type 0 puts the damping in slots 3 and 5; any other type puts it in slots 4 and 6
		// and zeroes 3 and 5.
		if (type == 0) 
		{
			damp = results.getFirstcompDamping(i)*1000./samplingInterval;
			dampr		= results.getFirstcompDamping(i)*1000./samplingInterval;
			beta = 0;
			betar = 0;
		}	
		else 
		{
			damp = 0;
			dampr= 0;
			beta = results.getFirstcompDamping(i)*1000./samplingInterval;
			betar		= results.getFirstcompDamping(i)*1000./samplingInterval;
		}				
		// Peak parameter layout: 0 phase, 1 amplitude, 2 frequency, 3 and 5 Lorentzian damping, 4
		// and 6 beta damping. dialogSetDampMet() edits the same slots by form.
		peakValue[0] = phase;
		peakValue[1] = ampli;
		peakValue[2] = freq;
		peakValue[3] = damp;
		peakValue[4] = beta;
		peakValue[5] = dampr;
		peakValue[6] = betar;
		tempPeak.setName("peak#"+i);
		tempPeak.setParams(peakValue);
		met.add(tempPeak);
		Mrui.logger.info("Results loaded from "+filename);
	}
	catch(Exception e) 
	{
	  Mrui.logger.warning(e);
	}
}


/**
 * Reverses a load: the selected chosen metabolite leaves Quest and both chosen vectors, and its
 * name returns to the default list.
 */
public void removeMet() 
{
	quest.removeMet(currentMetaboliteName);
	inMetaboliteList.addElement(currentMetaboliteName);
	// The concentration index is looked up while the name is still in outMetaboliteList; swapping
	// these two lines would make indexOf return -1 and removeElementAt throw.
	outConcentrationList.removeElementAt(outMetaboliteList.indexOf(currentMetaboliteName));
	outMetaboliteList.removeElement(currentMetaboliteName);
	
	// A first peak named "sig#0" marks a metabolite loaded from a .mrui file; the scan over every
	// remaining metabolite decides whether any such metabolite is left.
	int iter = metaboliteList.getSize();
	boolean isStillMrui = false;
	Vector nameList = metaboliteList.getNameList();
	for (int i = 0; i < iter; i++) 
	{
		String cName = (String) nameList.elementAt(i);
		Metabolite met = metaboliteList.getMetabolite(cName);
		// Every remaining metabolite must have a peak 0 for this test.
		if (met.getPeak(0).getName().equals("sig#0"))
		{
			isStillMrui = true;
		}	
	}
	
	// Only when the last .mrui-based metabolite is gone does the flag clear and the user learn
	// that t0 can be estimated again.
	if ( (isStillMrui == false) && (quest.getIsMruiMetabolite() == true) ) 
	{	
		quest.setIsMruiMetabolite(false);
		JOptionPane.showMessageDialog
       (this, 
       "t0 can now be estimated: all metabolites in the list come from .results or .peaks files",
					 "Information",
					 JOptionPane.INFORMATION_MESSAGE);
	}
}

/* Loads metabolites either from peaks files, or results files, or from mrui files
* The metabolite name is not given. So we generate a name for each 
* depending on the number of metabolites already loaded.
*/
public void loadAllMet() 
{
	String[] extensions = new String[3];
	extensions[0] = "peaks";
	extensions[1] = "results";
	extensions[2] = "mrui";
	String[] descriptions = new String[3];
	descriptions[0] = "jMRUI simulation";
	descriptions[1] = "jMRUI results";
	descriptions[2] = "jMRUI file";
	FilteredFileChooser fileOpener = 
	new FilteredFileChooser
	(0,
	mrui.options.getWorkingDirPath(),
	true, extensions, descriptions,
	"Name of file to open","") ;
	  
	// The filter at index 1 of the chooser's list is preselected, as in loadMet().
	fileOpener.setFileFilter(fileOpener.getChoosableFileFilters()[1]);
	
	final int returnVal = fileOpener.showOpenDialog(Mrui.mainWindow);

	if (returnVal == fileOpener.APPROVE_OPTION) 
	{
	  // Multi-selection returns all chosen files; only the first file's folder is stored as the
	  // last work directory.
	  final File[] filesToProcess = fileOpener.getSelectedFiles();
		if (mrui.preferences.useLastWork)
		{	
			mrui.preferences.lastWorkDirectory = filesToProcess[0].getParent();
		}
		for (int j = 0; j < filesToProcess.length; j++) 
		{	
			// Each file gets a fresh Metabolite and so becomes its own list entry.
			final Metabolite met = new Metabolite();
			try
			{
				// The first file's extension picks the loader for every file, so a mixed selection
				// is read with a single loader.
				if (filesToProcess[0].getName().endsWith(".peaks")) 
				{
		   		try
		   		{
		   			fileMru tempFile = new fileMru(filesToProcess[j].getAbsolutePath());
						Mrui.logger.info("loading metabolite from peaks : "+tempFile);
						quest.loadPeaks(tempFile, met);
		   		}
		   		catch(Exception e)
		   		{
		   			Mrui.logger.warning(e);
		   		}	
				}
				else if (filesToProcess[0].getName().endsWith(".results")) 
				{
					Mrui.logger.info("loading all metabolites from results...");
	   			quest.loadResults(filesToProcess[j], met);
	   		}
	   		else if (filesToProcess[0].getName().endsWith(".mrui")) 
	   		{
	   			boolean canAdd = true;
					try 
					{
						Mrui.logger.info("loading metabolite from mrui File");
						fileMru tempFile = new fileMru(filesToProcess[j].getAbsolutePath());
						// loadMru reports whether the file can be used; a refusal returns at once,
						// and files added earlier in this loop stay in the list.
						canAdd = quest.loadMru(tempFile, met);
						if (canAdd == false)
						{
							JOptionPane.showMessageDialog
       					(this, 
       					"You can not use this Mrui File",
					 			"Error",
					 			JOptionPane.ERROR_MESSAGE);
							return;
						}
						// The first .mrui load sets the flag and shows the t0 notice; later loads
						// find the flag already set and stay silent.
						if (quest.getIsMruiMetabolite() == false)
						{	
							quest.setIsMruiMetabolite(true);
							JOptionPane.showMessageDialog
       						(this, 
       						"By using a Mrui File in your List of Metabolite you will not be able to estimate t0\nIt is only .results and .peaks Files that enable you to do it",
					 				"Information",
					 				JOptionPane.INFORMATION_MESSAGE);
						}	
					}
					catch(Exception e) 
					{
						Mrui.logger.warning(e);
					}
				}
	  	}	
	  	catch(Exception e) 
	 		{
	 			Mrui.logger.warning(e);
	 		}
				
				// These steps run even after a caught load failure, so every selected file
				// produces a list entry.
				Mrui.logger.info("Loading: "+filesToProcess[j]+".");
				// generate a name not yet used in the list
				int num = metaboliteList.getSize() + 1;
				String nameToAdd = "Metabolite#"+num;
				// With Metabolite#1 and Metabolite#3 in a list of size 2, the first try is #3,
				// which is taken, so the loop settles on Metabolite#4.
				while (metaboliteList.getNameList().contains(nameToAdd))
				{
					num++;
					nameToAdd = "Metabolite#"+num;
				}
		 		// Every loaded metabolite starts at "conc= 1.0", which is also the string the
		 		// concentration vector records.
		 		met.setConcentration("conc= 1.0");
				quest.loadMet(nameToAdd, met);
	  		outMetaboliteList.addElement(nameToAdd);
		  	outConcentrationList.addElement(new String(met.getConcentration()));
		}
	}
	else 
	{
		Mrui.logger.info("Load cancelled by user.");
	}
}    

/* Removes all metabolites from the list and restores the default 
* metabolite names for the current nucleus.
*/
public void removeAllMet()
{
	// The flag is reset because no .mrui metabolite remains; init() then clears the vectors and
	// refills the defaults for the nucleus held in metaboliteType.
	quest.removeAllMet();
	quest.setIsMruiMetabolite(false);
	init(metaboliteType);
}

/* Changes the name of the chosen metabolite in the chosen metabolite list.
*/
public void changeMetName() 
{
	// The list is keyed by name, so a rename removes the metabolite and adds it back under the new
	// name.
	Metabolite selectedMet = new Metabolite();
	if (outMetaboliteList.contains(currentMetaboliteName)) 
	{
		// The concentration is removed by index before the name, for the same lookup reason as in
		// removeMet().
		outConcentrationList.remove(outMetaboliteList.indexOf(currentMetaboliteName));
		outMetaboliteList.remove(currentMetaboliteName);
		// The Metabolite object is fetched before quest.removeMet so it can be added back under
		// the new name.
		selectedMet	= metaboliteList.getMetabolite(currentMetaboliteName);
		quest.removeMet(currentMetaboliteName);
		// The modal dialog blocks until closed and changes currentMetaboliteName only on OK; after
		// Cancel the metabolite is added back under its old name.
		dialogChangeMetName();
		quest.loadMet(currentMetaboliteName, selectedMet);
		// Entries added back go to the end of both vectors, so a renamed metabolite moves to the
		// last position.
		outMetaboliteList.add(currentMetaboliteName);
		outConcentrationList.add(new String(selectedMet.getConcentration()));
  }
	else
	{
		JOptionPane.showMessageDialog(this, "You must first choose a metabolite in the Chosen Metabolite List.", "Message", JOptionPane.ERROR_MESSAGE);
  }
}

/**
 * Modal name prompt whose only output is currentMetaboliteName; the caller reads that field once
 * show() returns.
 */
public void dialogChangeMetName() 
{
	final JDialog dialog = new JDialog();
	dialog.setTitle("Enter the new name of the metabolite.");
	dialog.setModal(true);
	dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	dialog.setResizable(true);
	JPanel dialogPanel = new JPanel(new GridLayout(2,2));
	
	JLabel textLabel = new JLabel("New name:");
	final TextField nameField = new TextField();
	
	dialogPanel.add(textLabel);
	dialogPanel.add(nameField);
	dialogPanel.add(new JLabel());
	
	JPanel buttonPanel = new JPanel(new FlowLayout());
	JButton bOk		= new JButton("  Ok  ");
	JButton bCanc		= new JButton("Cancel");
	buttonPanel.add(bOk);
	buttonPanel.add(bCanc);
	dialogPanel.add(buttonPanel);
	
	dialog.getContentPane().add(dialogPanel);
	dialog.setBounds(100, 50, 250, 100);
	dialog.pack();
	
	// Action
	bOk.addActionListener(new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			// Rejects empty names, names whose first four characters are exactly "Back"
			// (case-sensitive), and names already chosen; a name shorter than four characters
			// always passes the prefix test.
			if ( (nameField.getText().length() == 0)||
			 (nameField.getText().regionMatches(0, "Back!Model", 0, 4)) || (outMetaboliteList.contains(nameField.getText())))
			{
				// A duplicate gets its own message; the other rejected names share "Invalid name".
				if (outMetaboliteList.contains(nameField.getText())) 
				{
					JOptionPane.showMessageDialog(dialog, "This Name already exists", "Error", JOptionPane.ERROR_MESSAGE);
				}	
				else 
				{	
					JOptionPane.showMessageDialog(dialog, "Invalid name", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}	
			else
			{
   			currentMetaboliteName = nameField.getText();
				dialog.dispose();
			}	
		}
	});
	bCanc.addActionListener(new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			dialog.dispose();
		}
	});
	
	dialog.show();
}
    
/**
 * Prints only when the chosen list is non-empty and holds no .mrui metabolite, since those are
 * signals rather than sets of peaks.
 */
public void printMetList() 
{	
	if (outMetaboliteList.isEmpty() == true) 
	{
		new JOptionPane();
		JOptionPane.showMessageDialog(this, "Sorry, your Chosen Metabolite List is empty.", "Message", JOptionPane.ERROR_MESSAGE);
	}
	else 
	{	
		if (quest.getIsMruiMetabolite() == true) 
		{
			new JOptionPane();
			JOptionPane.showMessageDialog(this, "Sorry, Your Chosen Metabolite List contains files \n where Metabolites are not defined as some of peaks but as a signal ", "Message", JOptionPane.ERROR_MESSAGE);
		}
		else 
		{	
			metaboliteList.print();
		}	
	}	
}

/**
 * The damping dialog opens only when the selected name is in the chosen list.
 */
public void setDampMet() 
{
	Metabolite tempMet = new Metabolite();
	if (outMetaboliteList.contains(currentMetaboliteName)) 
	{
		dialogSetDampMet();
  }
	else 
	{
		JOptionPane.showMessageDialog(this, "You must first choose a metabolite in the Chosen Metabolite List.", "Message", JOptionPane.ERROR_MESSAGE);
  }
}  

/**
 * Modal dialog that adds a damping value in Hz either to every metabolite in the list or to the
 * selected one.
 */
public void dialogSetDampMet() 
{
	final JDialog dialog = new JDialog();
	dialog.setTitle("Enter the damping  to add to each peak in Hz");
	dialog.setModal(true);
	dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	dialog.setResizable(false);
	JPanel dialogPanel = new JPanel(new GridLayout(2,2));
	
	JLabel textLabel = new JLabel("New damping:");
	final DecNumberField newDamp = new DecNumberField(10., 0);
	
	dialogPanel.add(textLabel);
	dialogPanel.add(newDamp);
	dialogPanel.add(new JLabel());
	
	JPanel buttonPanel = new JPanel(new FlowLayout());
	JButton bAll		= new JButton("Apply to All\n the metabolite of the List ");
	JButton bThis		= new JButton("Apply to This");
	JButton bCanc		= new JButton(" Cancel ");
	buttonPanel.add(bAll);
	buttonPanel.add(bThis);
	buttonPanel.add(bCanc);
	dialogPanel.add(buttonPanel);
	
	dialog.getContentPane().add(dialogPanel);
	dialog.setBounds(100, 50, 250, 100);
	dialog.pack();
	
	// Action
	bAll.addActionListener(new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			// checkField validates the entry; an invalid entry shows "Invalid value" and keeps the
			// dialog open.
			if (newDamp.checkField() == true) 
			{
				Metabolite tempMet = new Metabolite();
				boolean voigt = false;
				double newDamping = newDamp.getValue();
				int k = 0;
				for (Enumeration keyList = metaboliteList.keys(), temp = metaboliteList.elements(); keyList.hasMoreElements()==true;) 
				{
					String name = (String)(keyList.nextElement());
					tempMet = (Metabolite)metaboliteList.getMetabolite(name);
					// A metabolite changes only if its smallest damping plus the added value stays
					// positive; a minimum of 2 Hz with −3 Hz gives −1, so that metabolite is
					// skipped and the error shown.
					double min = tempMet.getMinDampMet();
					if (newDamping+min > 0.) 
					{
						int form = 0;
						double value = 0.;
						// Lorentzian form
						if (tempMet.getForm() == 0) 
						{
							// Lorentzian form: slot 3 always gets the offset, while slot 5 gets it
							// only when non-zero, so an unset value stays zero.
							double[] oldParamR = new double[tempMet.getSize()];
							double[] oldParamL = new double[tempMet.getSize()];
							oldParamR = tempMet.getParams(3);
							oldParamL = tempMet.getParams(5); 
							for (int i = 0; i < tempMet.getSize(); i++) 
							{
								value = oldParamR[i]+newDamping;
								Mrui.logger.info("value="+value);
								tempMet.getPeak(i).setParams(3, value);
								if (oldParamL[i] != 0) 
								{
									value = oldParamL[i]+newDamping;
									tempMet.getPeak(i).setParams(5, value);
								}	
							}	
										
						}
												
						// Gaussian form
						if (tempMet.getForm() == 1) 
						{
							// Gaussian form follows the same rule on slots 4 and 6.
							double[] oldParamR = new double[tempMet.getSize()];
							double[] oldParamL = new double[tempMet.getSize()];
							oldParamR = tempMet.getParams(4);
							oldParamL = tempMet.getParams(6);
							for (int i = 0; i < tempMet.getSize(); i++) 
							{
								value = oldParamR[i]+newDamping;
								tempMet.getPeak(i).setParams(4, value);
								if (oldParamL[i] != 0) 
								{
									value = oldParamL[i]+newDamping;
									tempMet.getPeak(i).setParams(6, value);
								}	
							}	
						}	
							
						// Voigt form
						if (tempMet.getForm() == 3) 
						{
							// Voigt metabolites are left unchanged; a single message after the
							// loop reports them.
							voigt = true;
						}
					}
					else // if damping < 0
					{	
						// k makes the negative-damping error appear once per click, even when
						// several metabolites fail.
						if (k == 0) 
						{
							JOptionPane.showMessageDialog(dialog, "Invalid value: the whole damping is negative", "Error", JOptionPane.ERROR_MESSAGE);
							k = 1;
						}
					}
				}
				if (quest.getIsMruiMetabolite() == true) 
				{
					JOptionPane.showMessageDialog(dialog, "Sorry, Dampings of Metabolite loaded from a .mrui File can not been changed\n Apodize iet in a preprocessing step", "Information", JOptionPane.INFORMATION_MESSAGE);
				}
				if (voigt) 
				{
					JOptionPane.showMessageDialog(dialog, "Sorry, Dampings of Voigt Signal can not been changed", "Information", JOptionPane.INFORMATION_MESSAGE);
				}
				// The dialog closes after the loop even when some metabolites were skipped.
				dialog.dispose();
			}
			else 
				JOptionPane.showMessageDialog(dialog, "Invalid value", "Error", JOptionPane.ERROR_MESSAGE);
		}
	});
	
	bThis.addActionListener(new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			if (newDamp.checkField() == true) 
			{
				double newDamping = newDamp.getValue();
				try 
				{
					// Quest applies the value to the selected metabolite and throws on rejection;
					// the message is shown and the dialog stays open. An invalid field does
					// nothing on this button.
					quest.setDamping(newDamping, metaboliteList.getMetabolite(currentMetaboliteName));
					dialog.dispose();
				}
				catch(Exception exc) 
				{
					JOptionPane.showMessageDialog(dialog, exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}			
			}
		}
	});
	bCanc.addActionListener(new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			dialog.dispose();
		}
	});
	
	dialog.show();
}

/**
 * Only the metabolite list is serialised; readObject() rebuilds the name and concentration vectors
 * from it.
 */
public void writeObject(ObjectOutputStream out) throws IOException 
{
	metaboliteList.writeObject(out);
}

public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
{
	// Reads into a separate list, then adds each metabolite through quest, so it joins any
	// metabolites already in metaboliteList.
	MetaboliteList newMetList = new MetaboliteList();
	newMetList.readObject(in);
	for (Enumeration keyList = newMetList.keys(), temp = newMetList.elements(); keyList.hasMoreElements()==true;) 
	{
		String name = (String)(keyList.nextElement());
		Metabolite tempMet = newMetList.getMetabolite(name);
		quest.loadMet(name, tempMet);
	}
	outMetaboliteList.clear();
	// outMetaboliteList becomes the name vector returned by metaboliteList, and the concentrations
	// are regenerated in that order to keep the indices aligned.
	outMetaboliteList = metaboliteList.getNameList();
	outConcentrationList.clear();
	for (int i = 0; i < outMetaboliteList.size(); i++) 
	{
		outConcentrationList.add(new String(metaboliteList.getMetabolite((String)outMetaboliteList.get(i)).getConcentration()));
  	String temp = (String)outMetaboliteList.elementAt(i);
  	// Names that are now chosen leave the default list, so no name is in both lists.
  	if (inMetaboliteList.contains(temp))
    	{
	  		inMetaboliteList.removeElement(temp); 
	   } 	
	}
	// Refreshes the Components tab so it shows the rebuilt lists.
	componentsWin.update();
} 
   
/**
 * Draws the selected chosen metabolite's model signal with the point count from the Overall Phases
 * tab; nothing is drawn if the selected name is not chosen.
 */
public void drawSignalMetabolite() 
{
	double step = mrui.data.stepTime; 
	double zeroOrder = mrui.data.zeroOrderPhase; 
	int iter = metaboliteList.getSize();
	// Throws NumberFormatException if the field does not hold an integer.
	int nbPoints = new Integer(overallPhasesWin.nbPoints.getText()).intValue();
	Metabolite selectedMet = new Metabolite();
  if (outMetaboliteList.contains(currentMetaboliteName)) 
  {
    selectedMet = metaboliteList.getMetabolite(currentMetaboliteName);
  	if (selectedMet.getPeak(0) != null)
  	{	
    	// Metabolites whose first peak is named "sig#..." (from .mrui files) use the five-argument
    	// getSignal ending in 2; peak-based ones are drawn with both phases at 0.
    	if (selectedMet.getPeak(0).getName().regionMatches(0, "sig#", 0, 4))
    		graphSignal = selectedMet.getSignal(nbPoints, step, 0., 0., 2);
    	else
    		graphSignal = selectedMet.getSignal(nbPoints, step, 0., 0.);
    }
    else
    {
    	// With no peak 0, the data's zero-order phase is passed instead of 0.
    	graphSignal = selectedMet.getSignal(nbPoints, step, zeroOrder, 0.);
    } 	
    // A new Data and Graph are built on each call; redrawGraph() swaps in a panel holding the new
    // spectrum.
    graphData = new Data();
    graphData.stepTime = step;
    graphData.addSignal(graphSignal);
    spectrum = new Graph(graphData, mrui.preferences);
    redrawGraph();
	}
}

public void redrawGraph()
{
	// The old panel must leave the content pane before setGraphPanel() adds a new one to the
	// Center region.
	getContentPane().remove(graphPanel);
	validate();
	setGraphPanel();
	// The size is set after the rebuild because setGraphPanel() creates a new panel on each call.
	graphPanel.setPreferredSize(new Dimension(700,200));
}


/**
 * Parses the field text; non-numeric text throws NumberFormatException, which propagates out of
 * initQuest().
 */
private static 
double 
dble(DecNumberField dnf) 
{
	return new Double(dnf.getText()).doubleValue();
}

private static 
int 
integ(DecNumberField dnf) 
{
	return new Integer(dnf.getText()).intValue();
}

/**
 * Copies the Overall Phases settings into quest before a fit; launch() calls it after its input
 * checks and before estimateParam().
 */
private 
void 
initQuest()
{
	OverallPhasesWin opw = overallPhasesWin;
  
  quest.setT0(dble(opw.tval));
  quest.setT0Bounds(dble(opw.tlow), dble(opw.tupp));
  quest.setOpt0_i(opw.ct.getSelectedIndex());
  quest.setPhi0(dble(opw.phival));
  quest.setPhi0Bounds(dble(opw.philow), dble(opw.phiupp));
  quest.setPhi0_i(opw.cphi.getSelectedIndex());
  // The first fitted point follows the truncated ones, so truncating 5 points makes point 6 the
  // first used.
  quest.setFirstPoint(integ(opw.nbTrunc)+1);
  quest.setLastPoint(integ(opw.nbPoints));
  quest.setIWBounds(integ(opw.iwbeg), integ(opw.iwend));
  quest.setSel(opw.csel.getSelectedIndex());
  quest.setBacksel(opw.backsel.getSelectedIndex());
  quest.setChoiceDamping(opw.choiceDamping.isSelected());
  // These five settings are fixed at 0 here rather than read from the view.
  quest.setNbPointLeft(0);
  quest.setBackgroundSVD_Mode(0);
  quest.setBackgroundThres_Mode(0);
  quest.setOpMinMaxDamping(0);
  quest.setOpMinMaxFreq(0);
	// Quest reports progress on the same bar that background() created.
	quest.progressBar = progressBar;
}

/* This method initializes quest with all parameters obtained from the two views
* and runs the quantitation. In MRSI mode only the selected signals are quantified.
*/
public 
void 
launch() 
{
	// Runs on the worker thread; an empty chosen list hides the bar and stops before anything
	// reaches Quest.
	if (metaboliteList.getSize() == 0)	
	{
		progressBar.hide();
		JOptionPane.showMessageDialog(this,"The number of components to be estimated in the signal is zero.\nWill not proceed with quantitation.", "Error", JOptionPane.ERROR_MESSAGE);
		return;
	}
	// Background choices 1 and 2 need at least one truncated point; for example, choice 2 with a
	// truncation of 0 stops here.
	int test = new Integer(overallPhasesWin.nbTrunc.getText()).intValue();
	if (((overallPhasesWin.backsel.getSelectedIndex() == 2) || 
			(overallPhasesWin.backsel.getSelectedIndex()  == 1)) 
			&& (test == 0))
	{
		progressBar.hide();
		String sMessage = 
			"You have to specify the number of point to be truncated before";
	     JOptionPane.showMessageDialog
	     	(this, sMessage, "Error",
			      JOptionPane.ERROR_MESSAGE);
		return;
	}
	initQuest(); //always initialize quest	
	// A null selection lets Quest fit every signal; in MRSI mode the current selection is copied
	// and passed on so only the selected signals are fitted.
	boolean[][] mrsiSelectionArray = null;
  if (mrui.mrsiMode) 
  {
    Mrui.logger.info("In MRSI mode: will only quantify selected signals.");
    Mrui.mainWindow.mrsi.copySelection();
    mrsiSelectionArray = Mrui.mainWindow.mrsi.mrsiSelection.getSelectionBeforeQuantitation();
  }
	try
	{	
		// Any exception from the fit hides the bar, prints the trace and shows its message, and no
		// results window opens.
		quest.estimateParam(mrsiSelectionArray);
	}
	catch (Exception e)
	{
		progressBar.hide();
    e.printStackTrace();     
		JOptionPane.showMessageDialog
			(this, e.getMessage(),
		   "Error",JOptionPane.ERROR_MESSAGE); 
		return;
	}
	// After a cancel nothing is published; otherwise the bar shows full, phase-view preprocessing
	// runs, a results window opens, results are saved if the preference says so, and the main
	// graph recalculates while keeping its view.
	if (!isCanceled) 
	{	
    progressBar.disableCancel(true);
    progressBar.setMessageAndValue
      ("Finished.", iMaxProgress);	
		Mrui.logger.info("quantitation finished");
    Mrui.mainWindow.phaseView.prepro(); // run prepro of phaseview
    Mrui.mainWindow.newResultsWin(mrui); 
    if (mrui.preferences.automaticallySaveResults == true) mrui.saveResults();
    graph.calculatePreprocessingButKeepView(true);
	}
}

public 
void 
cancelThread()
{
	// The flag makes a second cancel in the same run do nothing; background() clears it before the
	// next run.
	if (!isCanceled) 
	{
		isCanceled = true;
		// Asks Quest to stop, then fills the bar and disables its cancel while the worker waits
		// for estimateParam() to return.
		quest.stop();
		Mrui.logger.info("Quest canceled!");
		progressBar.disableCancel(true);
    progressBar.setMessageAndValue("Cancelling! Waiting for Fortran procedure to return....",
        iMaxProgress);
	}
}

/* this function writes the additional error of each metabolite
 * to a file named "Monte<i>.err".
 */
public 
void 
writematD(double[][] matD, int nbMet, int nbMetSpec, double[] addError, int i)
{
	// Writes one line per chosen metabolite to "Monte<i>.err": the name padded with spaces to 32
	// characters, a tab, addError[k] in "0.00000E0" format and a newline; for example, 0.000123 is
	// written as 1.23000E-4.
	DecimalFormat formDouble = null; //get the format of how variances are stocked
	formDouble = new DecimalFormat("0.00000E0");
	String inter;
	int counter,tempInt,l,k;
	Vector nameList = new Vector();
	// Names come from outMetaboliteList, so addError is read in chosen-list order and nbMet must
	// not exceed the list size.
	nameList = outMetaboliteList; 
 	// Both branches write this same layout to a file named after i.
 	if (i == 0)
 	{
		try 
	 	{
		   String filename = "Monte"+i+".err";
		 	FileOutputStream fileOut;
		   DataOutputStream out;
	    	
		 	fileOut = new FileOutputStream(new File(filename));
		 	out = new DataOutputStream(fileOut);
		 	for (k=0; k < nbMet; k++)
		 	{
		 		inter = formDouble.format(addError[k]);
		 		String name = (String)nameList.elementAt(k);
		 		out.writeBytes(name);
				// A name of 32 or more characters gets no padding, so its value column shifts
				// right.
				for (l=0; l<32-name.length(); l++)
					out.writeBytes(" ");
				out.writeByte('\t');
			 	// Each character of the formatted number is written as one byte (its low byte).
			 	for (counter=0; counter < inter.length(); counter++)
			   	{
			   		tempInt=(int)inter.charAt(counter);
			   		out.writeByte(tempInt);
			 	}
		 		out.writeByte('\n');
		 		inter ="";
		 	}
			out.flush();
		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	else
	{
		try 
	 	{
	 		String filename = "Monte"+i+".err";
		 	FileOutputStream fileOut;
		  DataOutputStream out;
	    	
	 		fileOut = new FileOutputStream(new File(filename));
		 	out = new DataOutputStream(fileOut);
		  for (k=0; k < nbMet; k++)
		 	{
		 		inter = formDouble.format(addError[k]);
		 		String name = (String)nameList.elementAt(k);
		 		out.writeBytes(name);
				for (l=0; l<32-name.length(); l++)
					out.writeBytes(" ");
				out.writeByte('\t');
			 	for (counter=0; counter < inter.length(); counter++)
			   	{
			   		tempInt=(int)inter.charAt(counter);
			   		out.writeByte(tempInt);
			 	}
		 		out.writeByte('\n');
		 		inter ="";
		 	}
			out.flush();
		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
}

/* this function writes matD to a file named "matD.var".
 */
public 
void 
writematD(double[][] matD, int nbMet, int nbMetSpec)
{
	// Writes three blocks to "matD.var": rows 0 to nbMet−1 under the da/ headers, nbMet to
	// 2·nbMet−1 under dd/, and 2·nbMet to 3·nbMet−1 under df/. Each row holds 4·nbMetSpec
	// tab-separated values, so matD needs at least 3·nbMet rows of that width.
	DecimalFormat formDouble = null; //get the format of how variances are stocked
	formDouble = new DecimalFormat("0.00000E0");
	String inter;
	int counter,tempInt,l,j;
	Vector nameList = new Vector();
	nameList = outMetaboliteList; 
 	try 
 	{
 		FileOutputStream fileOut = new FileOutputStream(new File("matD.var"));
	  DataOutputStream out = new DataOutputStream(fileOut);
	  
	  // The row label heading is padded like the names, followed by four column labels per group.
	  out.writeBytes("Metabolite                      ");
	  for (j=0; j < nbMetSpec; j++)
	  {
	  	out.writeByte('\t');
	  	out.writeBytes("da/df    ");
	  	out.writeByte('\t');
	  	out.writeBytes("da/dphi  ");
	  	out.writeByte('\t');
	  	out.writeBytes("da/dampl ");
	  	out.writeByte('\t');
	  	out.writeBytes("da/ddamp ");
	  }	
	  out.writeByte('\n');
	  for (int i=0; i < nbMet; i++)
	  {
	  	String name = (String)nameList.elementAt(i);
	  	out.writeBytes(name);
	  	for (l=0; l<32-name.length(); l++)
				out.writeBytes(" ");
			out.writeByte('\t');				
	  	for (j=0; j < 4*nbMetSpec; j++)
	  	{
	  		inter = formDouble.format(matD[i][j]);
	  	 	for (counter=0; counter < inter.length(); counter++)
		   	{
		   		tempInt=(int)inter.charAt(counter);
		   		out.writeByte(tempInt);
		 		}	
		 		inter ="";
	 			out.writeByte('\t');
	  	}
	  	out.writeByte('\n');
	  }
	  
	  out.writeBytes("Metabolite                      ");
	  for (j=0; j < nbMetSpec; j++)
	  {
	  	out.writeByte('\t');
	  	out.writeBytes("dd/df      ");
	  	out.writeByte('\t');
	  	out.writeBytes("dd/dphi    ");
	  	out.writeByte('\t');
	  	out.writeBytes("dd/dampl   ");
	  	out.writeByte('\t');
	  	out.writeBytes("dd/ddamp   ");
	  }	
	  out.writeByte('\n');
	  // k restarts at 0 so each block labels its rows with the same names in order; with nbMet of
	  // 3, row 4 gets name 1.
	  int k = 0;
	  for (int i=nbMet; i < 2*nbMet; i++)
	  {
	  	String name = (String)nameList.elementAt(k);
	  	out.writeBytes(name);
	  	for (l=0; l<32-name.length(); l++)
				out.writeBytes(" ");
			out.writeByte('\t');	
			k++;				
	  	for (j=0; j < 4*nbMetSpec; j++)
	  	{
	  		inter = formDouble.format(matD[i][j]);
	  	 	for (counter=0; counter < inter.length(); counter++)
		   	{
		   		tempInt=(int)inter.charAt(counter);
		   		out.writeByte(tempInt);
		 		}	
		 		inter ="";
	 			out.writeByte('\t');
	  	}
	  	out.writeByte('\n');
	  }
	  out.writeBytes("Metabolite                      ");
	  for (j=0; j < nbMetSpec; j++)
	  {
	  	out.writeByte('\t');
	  	out.writeBytes("df/df      ");
	  	out.writeByte('\t');
	  	out.writeBytes("df/dphi    ");
	  	out.writeByte('\t');
	  	out.writeBytes("df/dampl   ");
	  	out.writeByte('\t');
	  	out.writeBytes("df/ddamp   ");
	  }	
	  out.writeByte('\n');
	  k = 0;
	  for (int i=2*nbMet; i < 3*nbMet; i++)
	  {
	  	String name = (String)nameList.elementAt(k);
	  	out.writeBytes(name);
	  	for (l=0; l<32-name.length(); l++)
				out.writeBytes(" ");
				out.writeByte('\t');	
				k++;				
		  for (j=0; j < 4*nbMetSpec; j++)
		  {
		  	inter = formDouble.format(matD[i][j]);
		  	for (counter=0; counter < inter.length(); counter++)
		   	{
		   		tempInt=(int)inter.charAt(counter);
		   		out.writeByte(tempInt);
		 		}	
		 		inter ="";
		 		out.writeByte('\t');
		  }
		  out.writeByte('\n');
	  }
	  out.flush();
	}	
	catch(Exception e)
	{
		Mrui.logger.warning(e);
	}			
}

/* Writes the correlation coefficients between metabolites to "Cov.var".
 */
public 
void 
writeCovariance(double[]errors, int nbMet)
{
	// errors is the flattened (4·nbMet)-square matrix, row by row. For each pair i, j the file
	// gets the entry at row 4i+2, column 4j+2 divided by the square root of the diagonal entries
	// for 4i+2 and 4j+2, the correlation of each metabolite's third parameter.
	DecimalFormat formDouble = null; //get the format of how variances are stocked
	formDouble = new DecimalFormat("0.00000E0");
	String inter;
	int counter, tempInt, l, k, inc, sqrti, sqrtj;
	double val;
	Vector nameList = new Vector();
	nameList = outMetaboliteList; 
 	try 
 	{
 		FileOutputStream fileOut = new FileOutputStream(new File("Cov.var"));
	  DataOutputStream out = new DataOutputStream(fileOut);
	  
	  // The header row lists the names with a tab on each side of every name.
	  out.writeBytes("Metabolites                      ");
	  for (int j=0; j < nbMet; j++)
	  {
	  	String name = (String)nameList.elementAt(j);
	  	out.writeByte('\t');
	  	out.writeBytes(name);
	  	out.writeByte('\t');
	  }	
	  out.writeByte('\n');
	  
	  k=0;
	  inc=0;
	  sqrti=0; sqrtj=0;
	  val=0.;
	  for (int i=0; i < nbMet; i++)
	  {
	  	String name = (String)nameList.elementAt(i);
	  	out.writeBytes(name);
	  	// With nbMet of 2, rows hold 8 values: for i=0, k is 18 (row 2, column 2) and inc starts
	  	// at 18; for j=1, sqrtj is 54 (row 6, column 6) and inc is 22 (row 2, column 6).
	  	k= (i*4+2)*nbMet*4+4*i+2;
	  	inc = (i*4+2)*nbMet*4+2;
	  	for (l=0; l<32-name.length(); l++)
				out.writeBytes(" ");
			out.writeByte('\t');
	  	for (int j=0; j < nbMet; j++)
	  	{
	  		sqrti = k;
	  		sqrtj = (j*4+2)*nbMet*4+4*j+2;
	  		val = errors[inc]/Math.sqrt(errors[sqrtj]*errors[sqrti]);
	  		inter = formDouble.format(val);
	  	 	for (counter=0; counter < inter.length(); counter++)
		   	{
		   		tempInt=(int)inter.charAt(counter);
		   		out.writeByte(tempInt);
		 		}	
	 			// Adding 4 to inc moves one metabolite to the right along the same row.
	 			inc+=4;
	 			out.writeByte('\t');
		  }
		  out.writeByte('\n');  	
	  }
	  out.flush();
	}	
	catch(Exception e)
	{
		Mrui.logger.warning(e);
	}			
}

/* The error matrix is saved as raw doubles in the temporary file "temp.var".
 */
public 
void 
saveCompleteErrors(double[] errors)
{
	// errors must have at least one element, since errors[0] is logged before any writing.
	Mrui.logger.info("Finished cramer");
	Mrui.logger.info("error="+errors[0]);
	String[] extensions = new String[1];
	String tempName ="";
	extensions[0] = "var";
	String[] descriptions = new String[1];
	descriptions[0] = "Covariance Matrix";
	
	try 
 	{
    tempName = "temp.var";
	 	FileOutputStream fileOut;
	  DataOutputStream out;
    	
		fileOut = new FileOutputStream(new File(tempName));
	 	out = new DataOutputStream(fileOut);
	 	// Each value is written as 8 big-endian bytes by DataOutputStream.writeDouble, so
	 	// "temp.var" holds 8·errors.length bytes with no header.
	 	for (int i=0; i < errors.length; i++)
	    {
			out.writeDouble(errors[i]);
		}	
		out.flush();
	}
	catch(Exception e) 
	{
		e.printStackTrace(); 
	}		
}

private 
double[][] 
loadVar(double[] errors, int nbMet)
{
	// Unflattens errors into a (4·nbMet)-square matrix row by row; nbMet of 2 gives 8×8, with
	// errors[9] landing at [1][1]. A short array throws inside the try, the trace is printed, and
	// the cells not yet filled stay 0.
	double[][] varB = new double[4*nbMet][4*nbMet];
	try
	{
		int k=0;
		for (int i=0; i < 4*nbMet; i++)
	   	{
	   		for (int j=0; j < 4*nbMet; j++)
	   		{		
	   			varB[i][j] = errors[k];
	   			k++;
	 			}	
	 		}	
	}	
	catch(Exception e)
	{
		e.printStackTrace();
	}	
	return varB;
}

}
