/*
 * Builds HTML reports of the application's current views and a plain-text quantitation summary,
 * reading every value from the shared Mrui object's data, preferences and window widgets. Each
 * page comes from a getHTML method that returns the whole page as a string. The publish methods
 * first call changeNames to pick random temporary names in the working directory. They then write
 * the page and, for views with a graph, a GIF capture of the panel, hand both to a Publish dialog
 * and delete them. The export methods ask the user for a file name and write the page, its GIF and
 * a copy of export.css side by side. All disk output goes through writeToDisk, savePanelToImage
 * and copyFile.
 */
package mrui.utils;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;

import mrui.Mrui;
import mrui.Options;
import mrui.simulation.Simulation;

/**
 * Keeps no model of its own: pages reflect whatever the Mrui windows show at call time, and the
 * publish methods pass temporary names through static fields shared by every instance.
 */
public class Export
{
  Mrui mrui;
  Publish publishDialog;
  /**
   * Pads day and month to two digits, so day 5 prints as "05" and day 12 stays "12".
   */
  private DecimalFormat dateNumberFormat = new DecimalFormat ("00");

  /**
   * Set by the publish methods to one of the EXPORT_ constants, naming the kind of page last
   * published; the export methods leave it unchanged.
   */
  public int export_state;

  /**
   * Temporary names set by changeNames and read by the publish methods; being static, a second
   * Export instance calling changeNames replaces them for both.
   */
  public static String htmlFilename,htmlGifFilename,htmlCssFilename;

  /**
   * Values for export_state, one per kind of page.
   */
  public static final int EXPORT_1D        = 1;
  public static final int EXPORT_1D_RESULT = 2;
  public static final int EXPORT_ERRORS    = 3;
  public static final int EXPORT_SIMULATION = 4;
  public static final int EXPORT_GABOR      = 5;
  public static final int EXPORT_2D         = 6;
  public static final int EXPORT_MRSI       = 7;
  public static final int EXPORT_PARAMEVOLUTION       = 8;
  public static final int EXPORT_ALL_RESULT = 9;

  public Options options;
    
  public Export(Mrui mrui)
      {
	this.mrui = mrui;
        options = new Options (this.mrui);
      }
  
  
  
  // This method returns an image with the contents of the given component.
  public static Image component2Image (JComponent tSource)
      {
	// Create image with the right size.
	Image tImage = tSource.createImage (tSource.getWidth(), tSource.getHeight());
	// createImage returns null for a component that is not displayable, so tSource must belong to
	// a shown window before it can be captured.
	Graphics tGraphic = tImage.getGraphics();
	// Force the target component into the image's graphics context.
	tGraphic.setClip (new Rectangle (tSource.getSize()));
	// paint draws the component and its children into the off-screen image instead of the screen,
	// at the size set by the clip above.
	tSource.paint (tGraphic);
	return tImage;
      }
  
  //------------------------------
  // HTML GABOR GENERATION METHODS
  //------------------------------

  public void publishGabor()
      {	
	// Sequence shared by the publish methods: record the page kind, pick fresh temp names, write
	// the HTML, capture the graph as GIF, show Publish, then delete both files.
	export_state = EXPORT_GABOR;
	changeNames();
	String htmlCode = getHTMLCodeGabor(htmlGifFilename);
	writeToDisk(htmlCode, new File(htmlFilename));
	savePanelToImage(mrui.gabor.gaborWin.gaborGraph,htmlGifFilename);
	publishDialog = new Publish(mrui,true,htmlFilename,htmlGifFilename);
	// Deletion runs as soon as the Publish constructor returns, so Publish must be finished with
	// both files by then.
	new File(htmlGifFilename).delete();	
	new File(htmlFilename).delete();
      }
  
  /**
   * Builds a standalone page with the image named gifName, then a two-column table pairing
   * acquisition values from mrui.data with Gabor display settings from preferences and the Gabor
   * window widgets.
   */
  public String getHTMLCodeGabor(String gifName)
      {
	  // In the table, gaborTransparency is printed as a percentage and its complement as the ridge
	  // share, 0.3 giving 30.0 and 70.0. The sampling interval is truncated to three decimals,
	  // 0.83349 giving 0.833. Bandwidth is 1000 divided by stepTime and cut to an int, so 0.5
	  // gives 2000.
	  String htmlCode = "";
	
	  // HEADER
	  htmlCode += "<html>"
	      + "<head>"
	      + "<link rel=\"stylesheet\" type=\"text/css\" href=\"export.css\">"
	      + "<title>jMRUI Gabor</title>"
	      + "</head>"
	      + "<body>"	
	      + "<h1>jMRUI Gabor</h1>"
	      + "<hr>"
	      + "<img src=\""+ gifName + "\">"
	      + "<br>"
              + "<hr>"
              + "<table border=\"0\" width=\"100%\" >"
              + "<tr>"
              + "<td>Points in signal : " + mrui.data.getOriginalLength() + "</td>"
              + "<td>Gabor in Image : " + mrui.preferences.gaborTransparency*100. + "</td>"
              + "</tr>"
              + "<tr>"
              + "<td>Sampling interval : " + (int)(mrui.data.stepTime*1000)/1000. + " ms </td>"
              + "<td>Ridge in Image : " + (1.-mrui.preferences.gaborTransparency)*100. + "</td>"
              + "</tr>"
              + "<tr>"
              + "<td>Bandwidth : " + (int)(1000/mrui.data.stepTime) + " (Hz)</td>"
              + "<td>Gamma : " + mrui.preferences.gaborGamma + "</td>"
              + "</tr>"
              + "<tr>"
              + "<td>Nucleus : " + mrui.data.nucleus + "</td>"
              + "<td>Window type : " + mrui.mainWindow.gaborWin.infoTextFieldW.getText() + "</td>"         
	      + "</tr>"
              + "<tr>"
              + "<td>Field : " + mrui.data.B0 + "</td>"
              + "<td>Window length : " + mrui.mainWindow.gaborWin.infoTextFieldWL.getText() + "</td>"
              + "</tr>"
              + "<tr>"
              +"<td>Transm. frequency : " + mrui.data.transmitterFreq + " Hz</td>"
              + "<td>Color Scale : " + (String)mrui.gabor.gaborScalingOptDialog.comboColor.getSelectedItem() + "</td>"
              + "</tr>"
              + "<tr>"
              + "<td>Ref. frequency :" + (int)mrui.data.hzref + " Hz</td>"
              + "<td>Scale : " + (String)mrui.gabor.gaborScalingOptDialog.comboScale.getSelectedItem() + "</td>"
              + "</tr>"
              + "<hr>"	
	      + "</body>"
	      + "</html>";
	  return htmlCode;
      }

  /**
   * Opens a file chooser in the configured output directory; on approval writes the page, its GIF
   * and export.css into the chosen folder, and on cancel does nothing.
   */
  public void exportGabor()
      {
	File fileToProcess;
        JFileChooser fileSelect = new JFileChooser(mrui.options.getOutputDirPath());
        int choice = fileSelect.showDialog(publishDialog, "Save as HTML");
        if (choice == JFileChooser.APPROVE_OPTION)
	  {
	    fileToProcess = fileSelect.getSelectedFile();
	    // The chosen folder becomes the next starting directory only when the preference asks for
	    // it.
	    if (mrui.preferences.useLastOutput) mrui.preferences.lastOutputDirectory = fileToProcess.getParent();
	    String strHtml = ""+fileToProcess;
	    // Names ending in .htm or .html are kept and anything else gets .html appended, so "scan"
	    // becomes "scan.html" and "scan.txt" becomes "scan.txt.html".
	    if (!strHtml.endsWith(".htm") && !strHtml.endsWith(".html")) strHtml += ".html";
	    // Since the name now ends in .htm or .html, the last dot is that suffix's dot, and cutting
	    // there gives the GIF the same base name: "scan.html" yields "scan.gif".
	    int i = strHtml.lastIndexOf('.');
	    String strGif = strHtml.substring(0,i) + ".gif";
	    // The stylesheet goes into the page's own folder to match the relative export.css link in
	    // the HTML.
	    String strCss = fileToProcess.getParent() + System.getProperty("file.separator") + "export.css";
	    try 
	    {
	      // Only the bare file name goes into the img tag, so the link holds as long as page and
	      // GIF stay in the same folder.
	      String htmlCode = getHTMLCodeGabor((new File(strGif)).getName());
	      writeToDisk(htmlCode,new File(strHtml));
	      savePanelToImage(mrui.gabor.gaborWin.gaborGraph,strGif);
	      // The stylesheet source path is relative to the process's working directory. An
	      // exception in any of these steps ends the sequence there and is caught below, and files
	      // already written stay on disk.
	      copyFile("./images/css/export.css",strCss);
	    } catch (Exception ioe) { }
	  }
      }
  
  
  //--------------------------------
  // HTML QUANTIFICATION ERROR TABLE
  //--------------------------------
  
  public void publishErrors()
      {	
	// Same publish sequence without an image: Publish gets an empty GIF name and only the HTML
	// temp file is deleted.
	export_state = EXPORT_ERRORS;
	changeNames();
	String htmlCode = getHTMLCodeErrors();
	writeToDisk(htmlCode, new File(htmlFilename));
	publishDialog = new Publish(mrui,true,htmlFilename,"");
	new File(htmlFilename).delete();
      }
  
  /**
   * Copies the errors window's peak table into HTML for the signal selected in the results
   * window's list; headers come from columns 1 to 8 of that table.
   */
  public String getHTMLCodeErrors()
      {
	  String htmlCode = "";

	// The selected signal supplies both the page title and the number of peak rows read below.
	int index = mrui.mainWindow.resultsWin.listFID.getSelectedIndex();
	
	String _freq = mrui.mainWindow.errorWin.tPeak.getColumnName(1);
	String _freqSd = mrui.mainWindow.errorWin.tPeak.getColumnName(2);

	String _linew = mrui.mainWindow.errorWin.tPeak.getColumnName(3);
	String _linewSd = mrui.mainWindow.errorWin.tPeak.getColumnName(4);

	String _amp = mrui.mainWindow.errorWin.tPeak.getColumnName(5);
	String _ampSd = mrui.mainWindow.errorWin.tPeak.getColumnName(6);

	String _phase = mrui.mainWindow.errorWin.tPeak.getColumnName(7);
	String _phaseSd = mrui.mainWindow.errorWin.tPeak.getColumnName(8);

	// HEADER
	
	htmlCode += "<html>"
	    + "<head>"
	    + "<link rel=\"stylesheet\" type=\"text/css\" href=\"export.css\">"
	    + "<title>Quantification results of " + mrui.data.getFIDAt(index).GetName() + "</title>"
	    + "</head>"
	    + "<h1>Quantification results of<br>" + mrui.data.getFIDAt(index).GetName() + "<hr>"
	    + "<table border=\"0\" width=\"100%\" >"
	    + "<tr>"
	    + "<th>Number</th>"
	    + "<th>" + _freq + "</th>"
	    + "<th>" + _freqSd + "</th>"
	    + "<th>" + _linew + "</th>"
	    + "<th>" + _linewSd + "</th>"
	    + "<th>" + _amp + "</th>"
	    + "<th>" + _ampSd + "</th>"
	    + "<th>" + _phase + "</th>"
	    + "<th>" + _phaseSd + "</th>"
	    + "</tr>";
	
	// Peaks are numbered from 1 on the page while table rows start at 0, so peak 1 reads row 0.
	// The count comes from the result object, so the table needs at least that many rows, and each
	// cell must hold a String for the casts to succeed.
	for (int i=1 ; i<=mrui.data.result.getNBPeakOfFIDAt(index) ; i++)
	  {
	    _freq = (String)mrui.mainWindow.errorWin.tPeak.getValueAt(i-1, 1);
	    _freqSd = (String)mrui.mainWindow.errorWin.tPeak.getValueAt(i-1, 2);
	    
	    _linew = (String)mrui.mainWindow.errorWin.tPeak.getValueAt(i-1, 3);
	    _linewSd = (String)mrui.mainWindow.errorWin.tPeak.getValueAt(i-1, 4);

	    _amp = (String)mrui.mainWindow.errorWin.tPeak.getValueAt(i-1, 5);
	    _ampSd = (String)mrui.mainWindow.errorWin.tPeak.getValueAt(i-1, 6);

	    _phase = (String)mrui.mainWindow.errorWin.tPeak.getValueAt(i-1, 7);
	    _phaseSd = (String)mrui.mainWindow.errorWin.tPeak.getValueAt(i-1, 8);
	    
	    htmlCode += "<tr>"
		+ "<td>" + i + "</td>"
		+ "<td>" + _freq + "</td>"
		+ "<td>" + _freqSd + "</td>"
		+ "<td>" + _linew + "</td>"
		+ "<td>" + _linewSd + "</td>"
		+ "<td>" + _amp + "</td>"
		+ "<td>" + _ampSd + "</td>"
		+ "<td>" + _phase + "</td>"
		+ "<td>" + _phaseSd + "</td>"
		+ "</tr>";
	  }
	
	htmlCode += "</table>"
	    + "<hr>"	
	    + "</body>"
	    + "</html>";
	  return htmlCode;
      }
  
  /**
   * Same flow as exportGabor but writes only the HTML and the stylesheet, since this page has no
   * image.
   */
  public void exportErrors()
      {
	File fileToProcess;
        JFileChooser fileSelect = new JFileChooser(mrui.options.getOutputDirPath());
        int choice = fileSelect.showDialog(publishDialog, "Save as HTML");
        if (choice == JFileChooser.APPROVE_OPTION)
	  {
	    fileToProcess = fileSelect.getSelectedFile();
	    if (mrui.preferences.useLastOutput) mrui.preferences.lastOutputDirectory = fileToProcess.getParent();
	    String strHtml = ""+fileToProcess;
	    String strCss = fileToProcess.getParent() + System.getProperty("file.separator") + "export.css";
	    if (!strHtml.endsWith(".htm") && !strHtml.endsWith(".html")) strHtml += ".html";
	    strHtml.lastIndexOf('.');
	    try 
	    {
	      String htmlCode = getHTMLCodeErrors();
	      writeToDisk(htmlCode,new File(strHtml));
	      copyFile("./images/css/export.css",strCss);
	    } catch (Exception ioe) { }
	  }
      }
  
  //--------------------
  // HTML SIMULATION
  //--------------------
  
  public void publishSimulation()
      {
	// Publish sequence for the simulation, capturing the simulation window's display panel.
	export_state = EXPORT_SIMULATION;
	changeNames();
	String htmlCode = getHTMLCodeSimulation(htmlGifFilename);
	writeToDisk(htmlCode, new File(htmlFilename));
	savePanelToImage(mrui.mainWindow.simWin.displayPanel,htmlGifFilename);
	publishDialog = new Publish(mrui, true, htmlFilename, htmlGifFilename);
	new File(htmlGifFilename).delete();
	new File(htmlFilename).delete();
      }
  
  /**
   * Lays out a two-cell table: simulation settings and a per-compound peak table on the left, the
   * simulation plot on the right.
   */
  public String getHTMLCodeSimulation(String gifName)
      {
	  String htmlCode = "";
	  Simulation simuData = mrui.mainWindow.simulation;
	  OwnNumberFormat onf = new OwnNumberFormat();
	
	  // Each row of peakTable is one compound; the page shows index 2 as frequency, 3 as damping,
	  // 1 as amplitude and 0 as phase, so the printed column order differs from the stored order.
	  double[][] peakTable = simuData.getPeaks();
	  
	  // nop and numberOfCompounds are doubles, so counts print with a decimal part: 1024 points
	  // appear as "1024.0" and 4 compounds as "4.0".
	  double nop = simuData.getNumberOfPoints();
	  double stepTime = mrui.data.stepTime;
	  double noise = simuData.getSignalToNoiseRatio();
	  double numberOfCompounds = peakTable.length;
	  double ph0 = simuData.zeroOrderPhaseSim;
	  double beginTime = simuData.beginTimeSim;
	  
	  // HEADER
	  htmlCode += "<html>"
	      + "<head>"
	      + "<link rel=\"stylesheet\" type=\"text/css\" href=\"export.css\">"
	      + "<title>MRUI Simulation</title>"
	      + "</head>"
	      + "<h1>MRUI Simulation</h1>"
	      + "<hr>"
	      + "<table border=\"0\" width=\"100%\" >"
	      + "<tr>"
	      + "<td>"
	      + "Simulation parameters <br>"
	      + "Number of Points : " + nop + "<br>" 
	      + "Step time : " + (int)(stepTime*1000)/1000. + " ms<br>" 
	      + "Zero Phase: " + ph0 + " degrees<br>" 
	      + "Begin time : " + beginTime + " ms<br>" 
	      + "Noise St.D.: " + noise + "<br>"
	      + "Number of compounds : " + numberOfCompounds + "<br>" 
	      + "<table border=\"0\" width=\"100%\" >"
	      + "<tr>"
	      + "<th>No. </th>"
	      + "<th>Freq. </th>"
	      + "<th>Damp. </th>"
	      + "<th>Ampl. </th>"
	      + "<th>Phase </th>"
	      + "</tr>";
	  
	  for (int i=0; i<numberOfCompounds; i++)
	    {
	      htmlCode += "<tr>" +
		"<td>" + (i+1) + "</td>" +
		"<td>" + onf.ownFormat(peakTable[i][2]) + "</td>" +
		"<td>" + onf.ownFormat(peakTable[i][3]) + "</td>" +
		"<td>" + onf.ownFormat(peakTable[i][1]) + "</td>" +
		"<td>" + onf.ownFormat(peakTable[i][0]) + "</td>" +
		"</tr>";
	    }
	  
	  htmlCode += "</table></td>"
	      + "<td>"
	      + "<img src=\"" + gifName + "\">"
	      + "</td></tr>"
	      + "</table>"
	      + "<hr>"	
	      + "</body>"
	      + "</html>";
	  return htmlCode;
      }

  /**
   * Same flow as exportGabor, capturing the simulation display panel into the GIF.
   */
  public void exportSimulation()
      {
	File fileToProcess;
        JFileChooser fileSelect = new JFileChooser(this.mrui.options.getOutputDirPath());
        int choice = fileSelect.showDialog(publishDialog, "Save as HTML");
        if (choice == JFileChooser.APPROVE_OPTION)
	  {
	    fileToProcess = fileSelect.getSelectedFile();
	    if (mrui.preferences.useLastOutput) mrui.preferences.lastOutputDirectory = fileToProcess.getParent();
	    String strHtml = ""+fileToProcess;
	    if (!strHtml.endsWith(".htm") && !strHtml.endsWith(".html")) strHtml += ".html";
	    int i = strHtml.lastIndexOf('.');
	    String strGif = strHtml.substring(0,i) + ".gif";
	    String strCss = fileToProcess.getParent() + System.getProperty("file.separator") + "export.css";
	    try 
	    {
	      String htmlCode = getHTMLCodeSimulation((new File(strGif)).getName());
	      writeToDisk(htmlCode,new File(strHtml));
	      savePanelToImage(mrui.mainWindow.simWin.displayPanel,strGif);
	      copyFile("./images/css/export.css",strCss);
	    } catch (Exception ioe) { }
	  }
      }
  
    
  //------------------
  //  HTML 1D DATA 
  //------------------
  
  public void publish1D()
      {
	// Publish sequence for the 1D spectrum, capturing the 1D window's graph.
	export_state = EXPORT_1D;
	changeNames();
	String htmlCode = getHTMLCode1D(htmlGifFilename);
	writeToDisk(htmlCode, new File(htmlFilename));
	savePanelToImage(mrui.mainWindow.mode1DWin.graph,htmlGifFilename);
	publishDialog = new Publish(mrui,true,htmlFilename,htmlGifFilename);
	new File(htmlGifFilename).delete();
	new File(htmlFilename).delete();	
      }
  
  /**
   * Page with the 1D graph and an acquisition summary. The reference frequency is truncated to one
   * decimal: 123.47 times 10 gives 1234, then 123.4.
   */
  public String getHTMLCode1D(String gifName)
      {
	  String htmlCode = "";
	
	  // HEADER
	  htmlCode += "<html>"	
	      + "<head>"
	      + "<link rel=\"stylesheet\" type=\"text/css\" href=\"export.css\">"
	      + "<title>MRUI 1D Spectroscopy</title>"
	      + "</head>"
	      + "<body>"	
	      + "<h1>MRUI 1D Spectroscopy" + "</h1>"
	      + "<br><hr>"
	      + "<img"
	      + " src=\""+ gifName + "\"> <br>"
	      + "<hr>"
	      + "Name of file: " + mrui.data.getNameOfFile() + "<br>"
	      + "Number of Points in Signal : "
	      + mrui.data.getOriginalLength()
	      + "<br>"
	      + "Sampling Interval : "
	      + ((int)(mrui.data.stepTime*1000))/1000.
	      + " ms"
	      + " <br>"
	      + "Transmitter Frequency : " 
	      + mrui.data.transmitterFreq
	      + " Hz <br>"
	      + "Reference Frequency :"
	      + ((int)(mrui.data.hzref*10)/10.)
	      + " Hz "
	      + "<br>"
	      + "<hr>"	
	      + "</body>"
	      + "</html>";
	  return htmlCode;
      }
  
  /**
   * Same flow as exportGabor, capturing the 1D graph into the GIF.
   */
  public void export1D()
      {
	File fileToProcess;
	JFileChooser fileSelect = new JFileChooser(this.mrui.options.getOutputDirPath());
	int choice = fileSelect.showDialog(publishDialog, "Save as HTML");
	if (choice == JFileChooser.APPROVE_OPTION)
	  {
	    fileToProcess = fileSelect.getSelectedFile();
	    if (mrui.preferences.useLastOutput) mrui.preferences.lastOutputDirectory = fileToProcess.getParent();
	    String strHtml = ""+fileToProcess;
	    if (!strHtml.endsWith(".htm") && !strHtml.endsWith(".html")) strHtml += ".html";
	    int i = strHtml.lastIndexOf('.');
	    String strGif = strHtml.substring(0,i) + ".gif";
	    String strCss = fileToProcess.getParent() + System.getProperty("file.separator") + "export.css";
	    try 
	    {
	      String htmlCode = getHTMLCode1D((new File(strGif)).getName());
	      writeToDisk(htmlCode,new File(strHtml));
	      savePanelToImage(mrui.mainWindow.mode1DWin.graph,strGif);
	      copyFile("./images/css/export.css",strCss);
	    } catch (Exception ioe) { }
	  }
      }
  
  
  //-----------------------
  // HTML MRSI DATA 
  //-----------------------
  
  public void publishMrsi()
      {
	// Publish sequence for the MRSI table, with no image, so Publish gets an empty GIF name.
	export_state = EXPORT_MRSI;
	changeNames();
	String htmlCode = getHTMLMrsi();
	writeToDisk(htmlCode, new File(htmlFilename));
	publishDialog = new Publish(mrui,true,htmlFilename,"");
	new File(htmlFilename).delete();
      }
  
  /**
   * Builds the MRSI result table first, then wraps it in a page carrying the same acquisition
   * summary as the 1D page.
   */
  public String getHTMLMrsi()
      {
	String results = "";
	JTable mrsiTable = mrui.mainWindow.mrsi.mrsiResultTable.getTable();
	int nbRow = mrsiTable.getRowCount();
	int nbCol = mrsiTable.getColumnCount();
	results += "<table border=2>" + "<tr>";
	for (int c = 0  ; c < nbCol ; c++)
	  {
	    results += "<th>" + mrsiTable.getColumnName(c) + "</th>";
	  }
	results += "</tr>";
	for (int r = 0  ; r < nbRow ; r++)
	  {
	    results += "<tr>";
	    // The last two rows are written with th cells so they render header-styled: with 5 rows,
	    // rows 0 to 2 use td and rows 3 and 4 use th. With fewer than 2 rows every row takes the
	    // th branch.
	    if (r < nbRow - 2)
	      {
		for (int c = 0 ; c < nbCol ; c++)
		  {
		    // getValueAt returns an Object that string concatenation prints, so a null cell shows
		    // as "null".
		    results += "<td>" + mrsiTable.getValueAt(r, c) + "</td>";
		  }
	      }
	    else
	      {
		for (int c = 0 ; c < nbCol ; c++)
		  {
		    results += "<th>" + mrsiTable.getValueAt(r, c) + "</th>";
		  }
	      }
	    results += "</tr>";
	  }
	results += "</table>";
	
	String htmlCode = "";
	
	// HEADER
	htmlCode += "<html>"	
	    + "<head>"
	    + "<link rel=\"stylesheet\" type=\"text/css\" href=\"export.css\">"
	    + "<title>MRSI detailed results</title>"
	    + "</head>"
	    + "<body>"	
	    + "<h1>MRSI detailed results</h1>"
	    + "<br><hr>"
	    + "Name of file: " + mrui.data.getNameOfFile() + "<br>"
	    + "Number of Points in Signal : "
	    + mrui.data.getOriginalLength()
	    + "<br>"
	    + "Sampling Interval : "
	    + ((int)(mrui.data.stepTime*1000))/1000.
	    + " ms"
	    + " <br>"
	    + "Transmitter Frequency : " 
	    + mrui.data.transmitterFreq
	    + " Hz <br>"
	    + "Reference Frequency :"
	    + ((int)(mrui.data.hzref*10)/10.)
	    + " Hz "
	    + "<br>"
	    + "<hr>"	
	    + results
	    + "</body>"
	    + "</html>";
	return htmlCode;
      }
  
  /**
   * Same flow as exportErrors, writing the MRSI page and the stylesheet only.
   */
  public void exportMrsi()
      {
	File fileToProcess;
	JFileChooser fileSelect = new JFileChooser(mrui.options.getOutputDirPath());
	int choice = fileSelect.showDialog(publishDialog, "Save as HTML");
	if (choice == JFileChooser.APPROVE_OPTION)
	  {
	    fileToProcess = fileSelect.getSelectedFile();
	    if (mrui.preferences.useLastOutput) mrui.preferences.lastOutputDirectory = fileToProcess.getParent();
	    String strHtml = ""+fileToProcess;
	    String strCss = fileToProcess.getParent() + System.getProperty("file.separator") + "export.css";
	    if (!strHtml.endsWith(".htm") && !strHtml.endsWith(".html")) strHtml += ".html";
	    strHtml.lastIndexOf('.');
	    try 
	    {
	      String htmlCode = getHTMLMrsi();
	      writeToDisk(htmlCode,new File(strHtml));
	      copyFile("./images/css/export.css",strCss);
	    } catch (Exception ioe) { }
	  }
      }
  
  //------------------------
  //  HTML RESULTS 
  //------------------------
  
  public void publishQResults()
      {	
	// getHTMLCodeResults leaves body and html open so sections can be chained, and a single-signal
	// page closes them here.
	export_state = EXPORT_1D_RESULT;
	changeNames();
	String htmlCode = getHTMLCodeResults(htmlGifFilename);
	htmlCode = htmlCode + "</body></html>";
	writeToDisk(htmlCode, new File(htmlFilename));
	savePanelToImage(mrui.mainWindow.resultsWin.displayPanel,htmlGifFilename);
	publishDialog = new Publish(mrui,true,htmlFilename,htmlGifFilename);
	new File(htmlGifFilename).delete();
	new File(htmlFilename).delete();
      }

  /**
   * Builds one section per signal by selecting each signal in the results list in turn, because
   * getHTMLCodeResults and the captured panel both follow that selection.
   */
  public void publishAllResults()
      {	
	export_state = EXPORT_ALL_RESULT;
	String htmlCode = "";
	Vector htmlFiles = new Vector();
	Vector gifFiles = new Vector();
	for (int i=0;i<mrui.data.getSignalsNb();i++)
	  {
	    // Fresh temp names on each pass keep every signal's GIF on disk until the final cleanup,
	    // and both names are recorded for deletion.
	    changeNames();
	    htmlFiles.add(htmlFilename);	
	    gifFiles.add(htmlGifFilename);
	    mrui.mainWindow.resultsWin.listFID.setSelectedIndex(i);
	    // htmlCode grows on every pass and goes to this pass's new file, so the file for the third
	    // signal holds sections one to three and links all three GIFs.
	    htmlCode += getHTMLCodeResults(htmlGifFilename);
	    writeToDisk(htmlCode, new File(htmlFilename));
	    savePanelToImage(mrui.mainWindow.resultsWin.displayPanel,htmlGifFilename);
	    
	  }	
	// The last file, which Publish shows, is written again with the closing text.
	htmlCode = htmlCode + "</body></html>";
	writeToDisk(htmlCode, new File(htmlFilename));
	// Publish gets the last HTML file, which holds every section, together with the last GIF name.
	publishDialog = new Publish(mrui,true,htmlFilename,htmlGifFilename);
        // Removes every recorded HTML and GIF temp file, one pair per signal.
        for (int i=0;i<htmlFiles.size();i++)
        {
            new File((String)htmlFiles.elementAt(i)).delete();	
            new File((String)gifFiles.elementAt(i)).delete();
        }
      }
  
  /**
   * Returns one page section for the signal selected in the results list. It holds experiment and
   * algorithm details taken from the results window's text fields, a peak table taken from its
   * tPeak table, and the panel image sized to the panel's current width and height.
   */
  public String getHTMLCodeResults(String gifName)
      {
	  String htmlCode = "";	
	int index = mrui.mainWindow.resultsWin.listFID.getSelectedIndex();

	// These are the dimensions of the same panel the callers capture, so the img tag shows the GIF
	// at its captured size.
	int widthGraph = mrui.mainWindow.resultsWin.displayPanel.getWidth();
	int heightGraph = mrui.mainWindow.resultsWin.displayPanel.getHeight();		

		
	String _filename = mrui.data.getFIDAt(index).GetName();
		
	// DATE
	Calendar rightNow = Calendar.getInstance();
	// Calendar.MONTH counts from 0, hence the +1: a March date gives 2 + 1 = 3, printed "03". The
	// year is printed unpadded.
	String _date = dateNumberFormat.format(rightNow.get(Calendar.DAY_OF_MONTH)) + "/" + dateNumberFormat.format(rightNow.get(Calendar.MONTH)+ 1) + "/" + rightNow.get(Calendar.YEAR);
	// Left empty, so the Directory row shows a blank cell.
	String _dir = "";

	String _calctime = mrui.mainWindow.resultsWin.tTime.getText();
	String _algo = mrui.mainWindow.resultsWin.tNameOfAlgorithm.getText();
	String _iterations = mrui.mainWindow.resultsWin.tNbIterations.getText();	
	String _nbPointsInFid = mrui.mainWindow.resultsWin.tNb.getText();
	String _step = mrui.mainWindow.resultsWin.tStep.getText();
	String _ph0 = mrui.mainWindow.resultsWin.tphi0.getText();
	String _begin = mrui.mainWindow.resultsWin.tBegin.getText();
	String _trunc = mrui.mainWindow.resultsWin.tNbTruncated.getText();
	String _compAsked = mrui.mainWindow.resultsWin.tNbComponentA.getText();
	String _noise = mrui.mainWindow.resultsWin.tNbNoiseLevel.getText();

	// TABLE TITLES
	String _freq = mrui.mainWindow.resultsWin.tPeak.getColumnName(1);
	String _linew = mrui.mainWindow.resultsWin.tPeak.getColumnName(2);
	String _amp = mrui.mainWindow.resultsWin.tPeak.getColumnName(3);
	String _ampSd = mrui.mainWindow.resultsWin.tPeak.getColumnName(4);
	String _phase = mrui.mainWindow.resultsWin.tPeak.getColumnName(5);
		
	// HEADER
	
	htmlCode += "<html><head>"
	    + "<link rel=\"stylesheet\" type=\"text/css\" href=\"export.css\">"
	    + "<title>MRUI Quantitation Results" + "</title>"
	    + "</head><body>"
	    + "<h1>MRUI Quantitation Results</h1>"
	    + "<hr>"
	    + "<table border=\"0\" width=\"100%\" >"
	    + "<tr>"
	    + "<td>"
	    + "<table border=\"0\" width=\"100%\" >"
	    + "<tr>"
	    + "<th>Experiment</th>"
	    + "<th>Algorithm parameters</th>"
	    + "</tr>"
	    + "<tr align=left valign=top>"
	    + "<td>"
	    + "<table border=\"0\" width=\"100%\" >"
	    + "<tr>"
	    + "<th>Date</th>"
	    + "<td>"
	    + _date
	    + "</td>"
	    + "</tr>"
	    + "<tr>"
	    + "<th>Directory</th>"
	    + "<td>"
	    + _dir
	    + "</td>"
	    + "</tr>"
	    + "<tr>"
	    + "<th>Current file</th>"
	    + "<td>"
	    + _filename
	    + "</td>"
	    + "</tr>"
	    + "<tr>"
	    + "<th>Calc. time (ms)</th>"
	    + "<td>"
	    + _calctime
	    + "</td>"
	    + "</tr>"
	    + "<tr>"
	    + "<th>Sampling Int. (ms)</th>"
	    + "<td>"
	    + _step	
	    + "</td>"
	    + "</tr>"
	    + "<tr>"
	    + "<th>Zero Order (deg)</th>"
	    + "<td>"
	    + _ph0
	    + "</td>"
	    + "</tr>"
	    + "<tr>"
	    + "<th>Begin Time (ms)</th>"
	    + "<td>"
	    + _begin
	    + "</td>"
	    + "</tr>"
	    + "</table>"
	    + "</td>"
	    + "<td>"
	    + "<table border=\"0\" width=\"100%\" >"
	    + "<tr>"
	    + "<th>Algorithm used</th>"
	    + "<td>"
	    + _algo
	    + "</td>"
	    + "</tr>"
	    + "<tr>"
	    + "<th>Iterations</th>"
	    + "<td>"
	    + _iterations
	    + "</td>"
	    + "</tr>"
	    + "<tr>"
	    + "<th>Points Signal/Quant.</th>"
	    + "<td>"
	    + _nbPointsInFid
	    + "</td>"
	    + "</tr>"
	    + "<tr>"
	    + "<th>Truncated Points</th>"
	    + "<td>"
	    + _trunc
	    + "</td>"
	    + "</tr>"
	    + "<tr>"
	    + "<th>Asked/found</th>"
	    + "<td>"
	    + _compAsked
	    + "</td>"
	    + "</tr>"
	    + "<tr>"
	    + "<th>Noise St.D.</th>"
	    + "<td>"
	    + _noise
	    + "</td>"
	    + "</tr>"
	    + "</table>"
	    + "</td>"
	    + "</tr>"
	    + "</table>"
	    + "<table border=\"0\" width=\"100%\" >"
	    + "<tr>"
	    + "<th>Name</th>"
	    + "<th>" + _freq + "</th>"
	    + "<th>" + _linew + "</th>"
	    + "<th>" + _amp + "</th>"
	    + "<th>" + _ampSd + "</th>"
	    + "<th>" + _phase + "</th>"
	    + "</tr>";
	
	String _peakName;
		
	// Reads rows 0 up to the result's peak count minus one from tPeak, so the table must hold at
	// least that many rows.
	for (int i=0 ; i<mrui.data.result.getNBPeakOfFIDAt(index) ; i++)
	  {
	    // Only AMARES and QUEST results get tagged names; for any other algorithm the name is just
	    // the peak number from 1.
	    if ((mrui.data.result.nameOfAlgorithm.equals("AMARES")) || (mrui.data.result.nameOfAlgorithm.equals("QUEST")))
	      {
		// type 0 is labelled L and any other value G.
		int type = mrui.data.result.getTypeAt(index,i);
		String currentPeak = new String();
		try
		  {
		    // A null name becomes the "peak #" placeholder so the checks below treat it as
		    // unnamed. If getNameAt throws, currentPeak stays empty; regionMatches on an empty
		    // string is false, so it takes the named branch with an empty name, which yields the
		    // same text as the unnamed case.
		    currentPeak= mrui.data.result.getNameAt(i);
		    if (currentPeak == null) currentPeak= "peak #";
		  }
		catch (Exception exc) {}
		if (type==0)
		{
            // With i = 0, type 0 and name "NAA" the label is "1 - L  NAA"; a name starting with
            // "peak #" gives just "1 - L  ".
            if (!currentPeak.regionMatches(0,"peak #",0,6))
            {
		      _peakName = (i+1) + " - L  " + currentPeak;
            }
            else
            {
		      _peakName = (i+1) + " - L  ";
            }
		}
		else
		{
            if (!currentPeak.regionMatches(0,"peak #",0,6))
            {
		      // Named G peaks put the name between number and tag, as in "2 - NAA - G".
		      _peakName = (i+1) + " - " + currentPeak + " - G";
            }
            else
            {
		      _peakName = (i+1) + " - G";
            }
		}
	      }
	    else _peakName = ""+(i+1);			

	    _freq = (String)mrui.mainWindow.resultsWin.tPeak.getValueAt(i, 1);
	    _linew = (String)mrui.mainWindow.resultsWin.tPeak.getValueAt(i, 2);
	    _amp = (String)mrui.mainWindow.resultsWin.tPeak.getValueAt(i, 3);
	    _ampSd = (String)mrui.mainWindow.resultsWin.tPeak.getValueAt(i, 4);
	    _phase = (String)mrui.mainWindow.resultsWin.tPeak.getValueAt(i, 5);

	    htmlCode += "<tr>"
		+ "<td>" + _peakName + "</td>"
		+ "<td>" + _freq + "</td>"
		+ "<td>" + _linew + "</td>"
		+ "<td>" + _amp + "</td>"
		+ "<td>" + _ampSd + "</td>"
		+ "<td>" + _phase + "</td>"
		+ "</tr>";
	  }

	// The image cell closes the outer layout table while body and html stay open for the caller.
	htmlCode +=  "</table></td>"
	    + "<td>"
	    + "<img src=\"" + gifName + "\" border=\"0\" height=" + heightGraph + " width=" + widthGraph + ">"
	    + "</td>"
	    + "</tr>"
	    + "</table>"
	    + "<hr>";
	return htmlCode;
      }

  
  /**
   * Same flow as exportGabor for the selected signal's results, adding the closing tags that
   * getHTMLCodeResults leaves out.
   */
  public void exportQResults()
      {
	File fileToProcess;
        JFileChooser fileSelect = new JFileChooser(this.mrui.options.getOutputDirPath());
        int choice = fileSelect.showDialog(publishDialog, "Save as HTML");
        if (choice == JFileChooser.APPROVE_OPTION)
	  {
	    fileToProcess = fileSelect.getSelectedFile();
	    if (mrui.preferences.useLastOutput) mrui.preferences.lastOutputDirectory = fileToProcess.getParent();
	    String strHtml = ""+fileToProcess;
	    if (!strHtml.endsWith(".htm") && !strHtml.endsWith(".html")) strHtml += ".html";
	    int i = strHtml.lastIndexOf('.');
	    String strGif = strHtml.substring(0,i) + ".gif";
	    String strCss = fileToProcess.getParent() + System.getProperty("file.separator") + "export.css";
	    try 
	    {
	      String htmlCode = getHTMLCodeResults((new File(strGif)).getName());
	      htmlCode = htmlCode + "</body></html>";
	      writeToDisk(htmlCode,new File(strHtml));
	      savePanelToImage(mrui.mainWindow.resultsWin.displayPanel,strGif);
	      copyFile("./images/css/export.css",strCss);
	    } catch (Exception ioe) { }
	  }
      }

  /**
   * Exports every signal's results into one HTML file with one GIF per signal, plus the
   * stylesheet.
   */
  public void exportAllResults()
      {
	File fileToProcess;
        JFileChooser fileSelect = new JFileChooser(this.mrui.options.getOutputDirPath());
        int choice = fileSelect.showDialog(publishDialog, "Save as HTML");
        if (choice == JFileChooser.APPROVE_OPTION)
	  {
	    fileToProcess = fileSelect.getSelectedFile();
	    if (mrui.preferences.useLastOutput) mrui.preferences.lastOutputDirectory = fileToProcess.getParent();
	    String strHtml = ""+fileToProcess;
	    if (!strHtml.endsWith(".htm") && !strHtml.endsWith(".html")) strHtml += ".html";
	    int i = strHtml.lastIndexOf('.');
        String strGif="";
        // Page name without its .htm or .html suffix, used as the stem of the numbered GIF names.
        String strBase = strHtml.substring(0,i);
	    String strCss = fileToProcess.getParent() + System.getProperty("file.separator") + "export.css";
	    try 
	    {
          String htmlCode="";
          // Each signal gets its own GIF, numbered from 1. For example, "out.html" gives
          // "out_1.gif" and "out_2.gif". The HTML written on each pass holds every section built
          // so far.
          for (int j=0;j<mrui.data.getSignalsNb();j++)
          {
              strGif = strBase + "_" + (j+1) + ".gif";
              // Selecting signal j drives both the section text and what the display panel shows
              // when captured.
              mrui.mainWindow.resultsWin.listFID.setSelectedIndex(j);
              htmlCode += getHTMLCodeResults((new File(strGif)).getName());
              writeToDisk(htmlCode,new File(strHtml));
              savePanelToImage(mrui.mainWindow.resultsWin.displayPanel,strGif);
          }	
	      // The stylesheet is copied once, after all signals.
	      copyFile("./images/css/export.css",strCss);
	      // The page is written once more with the closing text.
	      htmlCode = htmlCode + "</body></html>";
	      writeToDisk(htmlCode,new File(strHtml));
	    } catch (Exception ioe) { }
	  }
      }
  
  
  /**
   * Captures the panel via component2Image and encodes it with GIFEncoder into gifFileName. Any
   * exception, such as a null image from a panel that is not displayable, is caught here, so
   * callers carry on whether or not the GIF was written.
   */
  public void savePanelToImage(JPanel panel, String gifFileName)
      {
	try
	  {
	    // revalidate marks the panel for a fresh layout before it is painted into the image.
	    panel.revalidate();
	    Image panelImage = component2Image(panel);
	    GIFEncoder encode = new GIFEncoder(panelImage);
	    File gifFile = new File(gifFileName);
	    FileOutputStream fos = new FileOutputStream(gifFile);
	    OutputStream output = new BufferedOutputStream(fos);
	    encode.Write(output);
	    // Closing the buffered stream flushes it into fos and closes fos as well, so the following
	    // fos.close() has no further effect.
	    output.close();
	    fos.close();
	  }
	catch(Exception e)
	  {
	  }
      }

  /**
   * Replaces the file's contents with htmlCode plus a line separator, using FileWriter's default
   * character encoding. An IOException while opening is caught and nothing is written, and
   * PrintWriter records later write errors instead of throwing.
   */
  private void writeToDisk(String htmlCode, File file)
      {
	try 
	{
	  PrintWriter out = new PrintWriter(new FileWriter(file));
	  out.println(htmlCode);
	  out.close();
	} catch (IOException ioex) {}
      }

  /**
   * Plain-text, tab-separated quantitation report for the signal selected in the results list,
   * used by writeResTextFile. Header values come from mrui.data and the result object, and the
   * peak rows come from the results window's tPeak table as strings.
   */
  public String getQResultAsText()
      {
	int index = mrui.mainWindow.resultsWin.listFID.getSelectedIndex();
	
	Vector phase = mrui.data.result.getPhaseAt(index);
	Vector header = mrui.data.getHeader();
	long _calctime = mrui.data.result.getCalculationTime(index);
	
	// DATE
	Calendar rightNow = Calendar.getInstance();
	String _date = dateNumberFormat.format(rightNow.get(Calendar.DAY_OF_MONTH)) + "/" + dateNumberFormat.format(rightNow.get(Calendar.MONTH)+ 1) + "/" + rightNow.get(Calendar.YEAR);
	String _dir = "none";

	String _filename = mrui.data.getFIDAt(index).name;
	String _algo = mrui.data.result.nameOfAlgorithm;
	int _nbdatapoints = mrui.data.getOriginalLength();
	double _ph0;
	_ph0 = Math.floor(((Double)header.elementAt(0)).doubleValue()*1000)/1000;
	double _step;
	// Math.floor keeps three decimals by rounding down: 1.23456 becomes 1234.56, floor 1234, so
	// 1.234, while -1.2345 becomes -1234.5, floor -1235, so -1.235.
	_step = Math.floor(((Double)header.elementAt(0)).doubleValue()*1000)/1000;
	// Element 1 of the phase vector is printed as the begin time, and the cast needs a Double
	// there.
	String _begin = ((Double)phase.elementAt(1)).toString();

	int _nbPeak = mrui.data.result.getNBPeakOfFIDAt(index);
	
	// TABLE TITLES
	String _freq = mrui.mainWindow.resultsWin.tPeak.getColumnName(1);
	String _linew = mrui.mainWindow.resultsWin.tPeak.getColumnName(2);
	String _amp = mrui.mainWindow.resultsWin.tPeak.getColumnName(3);
	String _ampSd = mrui.mainWindow.resultsWin.tPeak.getColumnName(4);
	String _phase = mrui.mainWindow.resultsWin.tPeak.getColumnName(5);
		
	// QUANTITATION RESULTS
	String resultString = "MRUI Quantitation Results \n\n"
	    +"Date :\t" + _date + "\n"
	    +"File name :\t" + _filename + "\n"
	    +"Algorithm :\t" + _algo + "\n"
	    +"Calculation time :\t" + _calctime + "\n"
	    +"Nb of points :\t" + _nbdatapoints + "\n"
	    +"Step time :\t" + _step + "\n"
	    +"Begin time :\t" + _begin + "\n"
	    +"Comments :\t" + "\n"
	    +"Number of exponentials found : " + _nbPeak + "\n"
	    +"\n"
	    +"Quantitation results\n"
	    +"\n"
	    +"No\t"
	    +_freq +"\t"
	    +_linew +"\t"
	    +_amp +"\t"
	    +_ampSd +"\t"
	    +_phase +"\n";
		
	// Lines are numbered from 1 while row i-1 of the table is read, with two tabs after each
	// value.
	for (int i=1 ; i<=_nbPeak ; i++)
	  {
	    _freq = (String)mrui.mainWindow.resultsWin.tPeak.getValueAt(i-1, 1);
	    _linew = (String)mrui.mainWindow.resultsWin.tPeak.getValueAt(i-1, 2);
	    _amp = (String)mrui.mainWindow.resultsWin.tPeak.getValueAt(i-1, 3);
	    _ampSd = (String)mrui.mainWindow.resultsWin.tPeak.getValueAt(i-1, 4);
	    _phase = (String)mrui.mainWindow.resultsWin.tPeak.getValueAt(i-1, 5);
	    
	    resultString += "" + i +"\t"
		+_freq + "\t\t"
		+_linew + "\t\t"
		+_amp + "\t\t"
		+_ampSd + "\t\t"
		+_phase + "\n";
	  }

	return resultString;
      }
  

  //-------------------------
  // HTML PARAMETER EVOLUTION
  //-------------------------

  public void publishParamEvolution()
      {	
	// Publish sequence for the parameter evolution view, capturing its display panel.
	export_state = EXPORT_PARAMEVOLUTION;
	changeNames();
	String htmlCode = getHTMLCodeParamEvolution(htmlGifFilename);
	writeToDisk(htmlCode, new File(htmlFilename));
	savePanelToImage(mrui.mainWindow.paramEvolutionWin.displayPanel,htmlGifFilename);
	publishDialog = new Publish(mrui, true, htmlFilename, htmlGifFilename);
	new File(htmlGifFilename).delete();
	new File(htmlFilename).delete();
      }

  /**
   * Summary of the whole data set, with name, signal count, points, step time, zero-order phase
   * and begin time, placed next to the parameter-evolution plot.
   */
  public String getHTMLCodeParamEvolution(String gifName)
      {
	String htmlCode = "";
        String name = mrui.data.getNameOfFile();		
	int numberOfPoints = mrui.data.getOriginalLength();
	int numberOfSignals = mrui.data.getSignalsNb();
	double stepTime = (int)(mrui.data.stepTime*1000)/1000.;
	// Multiplying by 3600 and dividing by 10 scales by 360 and keeps one decimal by truncation:
	// 0.25 gives 900, so 90.0; 0.12345 gives 444.42, cut to 444, so 44.4.
	double ph0 = ((int)(mrui.data.zeroOrderPhase*3600.))/10.;
	// Begin time is truncated to three decimals, as the step time is above.
	double beginTime = (int)(mrui.data.beginTime*1000)/1000.;
	// HEADER
	htmlCode += "<html>"
	+ "<head>"
	+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"export.css\">"
	+ "<title>MRUI Parameter Evolution</title>"
        + "</head>"
	+ "<h1>MRUI Parameter Evolution</h1>"
	+ name
	+ "<hr>"
	+ "<table border=\"0\" width=\"100%\">"
	+ "<tr>"
	+ "<th>Parameters: <br>"
	+ "Number of Signals : " + numberOfSignals + "<br>"
	+ "Number of Points : " + numberOfPoints + "<br>"
	+ "Step time : " + stepTime + " ms<br>"
	+ "Zero phase: " + ph0 + " degrees<br>"
	+ "Begin time : " + beginTime + " ms<br>"
	+ "";
	htmlCode +=   "</th>"
	+ "<td>"
	+ "<img src=\"" + gifName + "\">"
	+ "</td></tr>"
	+ "</table>"
	
	+ "<hr>"	
	+ "</body>"
	+ "</html>";
	  return htmlCode;
      }
  
  /**
   * Same flow as exportGabor, capturing the parameter evolution panel into the GIF.
   */
  public void exportParamEvolution()
      {
	File fileToProcess;
        JFileChooser fileSelect = new JFileChooser(this.mrui.options.getOutputDirPath());
        int choice = fileSelect.showDialog(publishDialog, "Save as HTML");
        if (choice == JFileChooser.APPROVE_OPTION)
	  {
	    fileToProcess = fileSelect.getSelectedFile();
	    if (mrui.preferences.useLastOutput) mrui.preferences.lastOutputDirectory = fileToProcess.getParent();
	    String strHtml = ""+fileToProcess;
	    if (!strHtml.endsWith(".htm") && !strHtml.endsWith(".html")) strHtml += ".html";
	    int i = strHtml.lastIndexOf('.');
	    String strGif = strHtml.substring(0,i) + ".gif";
	    String strCss = fileToProcess.getParent() + System.getProperty("file.separator") + "export.css";
	    try 
	    {
	      File gifFile = new File (strGif);
	      String htmlCode = getHTMLCodeParamEvolution(gifFile.getName());
	      writeToDisk(htmlCode,new File(strHtml));
	      savePanelToImage(mrui.mainWindow.paramEvolutionWin.displayPanel,strGif);
	      copyFile("./images/css/export.css",strCss);
	    } catch (Exception ioe) { }
	  }
      }
  
  /**
   * Always appends .txt to the chosen path, so "res" becomes "res.txt" and "res.txt" becomes
   * "res.txt.txt". An existing file of that name is replaced, and exceptions are caught here.
   */
  public void writeResTextFile()
      {
        JFileChooser fileSaver = new JFileChooser(this.mrui.options.getOutputDirPath());
        fileSaver.setDialogTitle("Save Quantitation results as text");
        int returnValDialog = fileSaver.showSaveDialog (mrui.mainWindow);
        if (returnValDialog == JFileChooser.APPROVE_OPTION)
        {
            File outputFile = fileSaver.getSelectedFile();
            if (mrui.preferences.useLastOutput) mrui.preferences.lastOutputDirectory = outputFile.getParent();
            String strResultFileName = outputFile.getAbsolutePath() + ".txt";
	      try
		  {
		    FileOutputStream out = new FileOutputStream(strResultFileName);
		    PrintStream printer = new PrintStream(out);
		    printer.print(getQResultAsText());
		    printer.close();
		  }
	      catch (Exception e) {}
            
        }
      }

  public void changeNames()
      {
	// Math.random() is below 1, so rand runs from 0 to 99999, and the page and GIF share it, as in
	// tempExport42.html and tempGifExport42.gif. The names are relative, so the files land in the
	// working directory.
	int rand = (int)(Math.random()*100000);
	htmlFilename = "tempExport" + rand + ".html";
	htmlGifFilename = "tempGifExport" + rand + ".gif";
      }

    /**
     * Copies sourceFile byte for byte into targetFile, replacing any existing content. Exceptions
     * propagate to the caller, which for the export methods is their catch block.
     */
    public static void copyFile(String sourceFile, String targetFile) throws Exception {
        FileInputStream in = null;
        FileOutputStream out = null;
        byte[] buffer = new byte[4092];
        int bytes_read;

        in = new FileInputStream(sourceFile);
        out = new FileOutputStream(targetFile);

        // read returns -1 at end of file, and only bytes_read bytes are written per pass, so the
        // final short chunk carries no leftover buffer bytes.
        while((bytes_read = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytes_read);
        }

        if(null != in) {
            in.close();
        }
        if(null != out) {
            out.close();
        }
    }

}
