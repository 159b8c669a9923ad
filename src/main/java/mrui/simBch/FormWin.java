package mrui.simBch;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import mrui.Data;
import mrui.Mrui;
import mrui.conversion.FileManagementRead;
import mrui.graph.Graph;
import mrui.graph.model.DefaultMediateur;
import mrui.graph.model.Mediateur;

/**
 * Internal frame showing one selective pulse shape and its frequency response, built from the
 * point count, duration and units held by SeqWin.
 */
public class  FormWin extends JInternalFrame  {

	protected Mrui mrui;
	protected SeqWin seqWin;
	
	private JPanel panel;
	private String title;
	private Graph graphShape;
	private double[][] signal;
	private Graph graphResponse;
	private int nbPoints;
	
	//data will be used to display the consequences of any action
	public Data dataDisplay = new Data();
		
	//units constants
	static final int UNITSHZ = 1;
	static final int UNITSKHZ = 2;
	static final int UNITSPPM = 3;
	static final int UNITSMS = 4;
	static final int UNITSPOINTS = 5;

	public FormWin(Mrui mrui, SeqWin seqWin, String title) {
		// The frame can be resized, closed and iconified but not maximized.
		super(title + " Selective Pulse", true, true, false, true);

		this.title = title;
		this.mrui = mrui;
		this.seqWin = seqWin;
		
		// initForm must fill dataDisplay before getDisplay builds both graphs on it.
		initForm (title);
		setContentPane(getDisplay());
		if (graphShape != null && graphResponse != null){
			setBounds(530, 80, 450, 550);}
		else {
			System.out.println("Something wrong happened : please check your data!!");
			return;}
		
		double []view = graphResponse.getView();
			
		// Sinc and rectangle zoom the response graph to start at 6/13 of the points with width
		// 1/13, keeping view entries 1 and 3; for 1024 points that is about 472 and 78.
		if (title == "Sinus cardinal"){
			graphResponse.getViewManager().addView(seqWin.getNbPoints()*6/13, view[1], seqWin.getNbPoints()*1/13, view[3]);}
			
		if (title == "Rectangle"){
			graphResponse.getViewManager().addView(seqWin.getNbPoints()*6/13, view[1], seqWin.getNbPoints()*1/13, view[3]);}
					
		// Gaussian zooms the shape graph instead, starting at 4/9 with width 1/9, about 455 and
		// 113 for 1024 points.
		if (title == "Gaussian"){
			view = graphShape.getView();
			graphShape.getViewManager().addView(seqWin.getNbPoints()*4/9, view[1], seqWin.getNbPoints()*1/9, view[3]);}
		}
		
	public Mrui getMrui() {
		return mrui;
	}
	
	public SeqWin getSeqWin () {
		return seqWin;
	}
	
	public Graph getGraphShape(){
		return graphShape;
	}
	
	public Graph getGraphResponse(){
		return graphResponse;
	}
	
	/**
	 * The shape graph goes in grid row 0 and the response in row 1; each has its own Mediateur,
	 * but both listen to dataDisplay. If anything throws, the rest is skipped and a graph may stay
	 * null.
	 */
	private JPanel getDisplay() {	
				
		panel = new JPanel(new GridBagLayout() );
		GridBagConstraints constraints = new GridBagConstraints();

		// First Graph : The shape
		JPanel panel1 = new JPanel(new BorderLayout());
		panel1.setBorder(BorderFactory.createTitledBorder("Selective Pulse Shape"));
		panel1.setPreferredSize(new Dimension(400, 250));
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.NORTH;
		
		try{
			Mediateur mediateur = new DefaultMediateur(dataDisplay);
			graphShape = new Graph(mediateur, mrui.preferences);
			//register the graph on the mediateur events of the same spectrum
			mediateur.getMap().addListener(graphShape);
			//register the graph on the mediateur events of the Data
			dataDisplay.addListener(graphShape);
			graphShape.setXScaleVisible(mrui.preferences.xAxisVisible);
			graphShape.setXAxisLabel("Time");
			graphShape.setYScaleVisible(true);
			graphShape.setYAxisLabel("Amplitude");
			//add the unit
			// Element 0 holds the frequency unit and element 1 the time unit; a unit of the wrong
			// kind falls back to ms or Hz.
			int[]units = seqWin.getCurrentUnits();
			if (units[1]==UNITSMS || units[1]==UNITSPOINTS)
				graphShape.setXAxisUnit(units[1]);
			else
				graphShape.setXAxisUnit(UNITSMS);	
			// The shape stays in time; only the response graph gets calculateSpectrum(true) and a
			// reversed axis.
			graphShape.calculateSpectrum(false);
			graphShape.setReverse(false);
			panel1.add(graphShape, BorderLayout.CENTER);
			panel1.validate();
			panel.add(panel1, constraints);

			//Second Graph : the frequency response
			JPanel panel2 = new JPanel(new BorderLayout());
			panel2.setBorder(BorderFactory.createTitledBorder("Frequency Response"));
			panel2.setPreferredSize(new Dimension(400, 250));
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.fill = GridBagConstraints.NORTH;
			Mediateur mediateur2 = new DefaultMediateur(dataDisplay);
			graphResponse = new Graph(mediateur2, mrui.preferences);
			//register the graph on the mediateur events of the same spectrum
			mediateur2.getMap().addListener(graphResponse);
			//register the graph on the mediateur events of the Data
			dataDisplay.addListener(graphResponse);
			graphResponse.setXScaleVisible(mrui.preferences.xAxisVisible);
			graphResponse.setYScaleVisible(true);
			graphResponse.setXAxisLabel("Frequency");
			
			if (units[0]==UNITSHZ || units[0]==UNITSKHZ || units[0]==UNITSPPM)
				graphResponse.setXAxisUnit(units[0]);
			else
				graphResponse.setXAxisUnit(UNITSHZ);
			// The rectangle's response is shown as its real part, the other shapes as magnitude.
			if(title != "Rectangle"){
				graphResponse.setReal(false);
				graphResponse.setImag(false);
				graphResponse.setAbs(true);}
			else {
				graphResponse.setReal(true);
				graphResponse.setImag(false);
				graphResponse.setAbs(false);
				}
			graphResponse.setReverse(true);
			graphResponse.calculateSpectrum(true);
			panel2.add(graphResponse, BorderLayout.CENTER);
			panel2.validate();
			panel.add(panel2, constraints);
			
		}
		catch (Exception e){System.out.println("Panel1 not created! Please check your data");}
		
		return panel;
	}
	
	/*
	 * ------------------------------
	 	Others useful methods
	 --------------------------------
	 */
	
	public void changeFormUnit(int unit){
		
		// Codes 1-3 are frequency units for the response graph and 4-5 time units for the shape
		// graph; any other code changes nothing, but the frame is still shown.
		switch (unit){
		case UNITSHZ:
		case UNITSKHZ:
		case UNITSPPM:
			graphResponse.setXAxisUnit(unit);
			try{graphResponse.repaint();}
			catch(Exception e){System.out.println("the window does not exist!!");}
			break;
		case UNITSMS:
		case UNITSPOINTS:
			graphShape.setXAxisUnit(unit);
			try{graphShape.repaint();}
			catch(Exception e){System.out.println("the window does not exist!!");}
			break;
		default:break;
		}
		
		try{this.show();}
		catch(Exception e){System.out.println("the window does not exist!!");}
		
	}
	
	
	//builds the pulse shape signal for the given shape type
	private void initForm (String shapeType) {
		double duration = seqWin.getDuration();//in ms
		
		// With no point count from SeqWin, 1024 points are used.
		this.nbPoints = seqWin.getNbPoints();
		if (this.nbPoints==0)
			this.nbPoints = 1024;
		// Row 0 holds the real part and row 1 the imaginary part. The step time set below spreads
		// the duration over half the points, so 10 ms and 1024 points give 10/512 ≈ 0.0195 ms.
		signal = new double[2][this.nbPoints];
		
		//this initialisation is needed to translate between the points and the ms units
		if (duration!=0)
			dataDisplay.setStepTime(duration / (this.nbPoints/2));
		
		//enter the reference frequency in order to enable Hz units on the graphs
		dataDisplay.setHzRef(seqWin.getNurf());
		
		
	
		/************ 
			The following signals are normalised with the amplitude of the Shape equal to one  
		**************************/
		
		// Rectangular signal
		if (shapeType == "Rectangle"){
			
			//correct the step time
			if(duration!=0)
				dataDisplay.setStepTime(duration / (this.nbPoints/4));
			
			// Ones run from index nbPoints/4 through 3*(nbPoints/4) inclusive; with 1024 points
			// that is indices 256 to 768, 513 samples. Here the step time is
			// duration/(nbPoints/4).
			for (int i=0; i<this.nbPoints;i++){
				if ( (i>=this.nbPoints/4) && (i<=3*(this.nbPoints/4)) )
					signal[0][i] = 1;
				else 
					signal[0][i] = 0;
				signal[1][i] = 0;	
			}
			dataDisplay.addSignal(signal);
			
		}

		//Sinc signal
		if (shapeType == "Sinus cardinal"){
			//dampening frequency
			double frequenceZero = 2.5/duration;
			
			// The centre sample sits at nbPoints/2-1 and gets the limit 2*f0 directly, since the
			// loop's formula is 0/0 at i=0.
			signal[0][this.nbPoints/2-1] = 2 * frequenceZero;
			signal[1][this.nbPoints/2-1] = 0;
			// Values are mirrored around the centre down to index 0 and up to nbPoints-2, so the
			// last sample keeps Java's default 0 (index 1023 for 1024 points). The spacing is the
			// step time, duration/(nbPoints/2).
			for (int i=1; i<this.nbPoints/2 ;i++){
				double valeur = (Math.sin(2*Math.PI*frequenceZero* i * (duration/(this.nbPoints/2)) ) / (2*Math.PI*frequenceZero* i * (duration/(this.nbPoints/2)) ) ) * (2 * frequenceZero);
				signal[0][this.nbPoints/2-1+i] = valeur;
				signal[0][this.nbPoints/2-1-i] = valeur;
				signal[1][this.nbPoints/2-1+i] = 0;
				signal[1][this.nbPoints/2-1-i] = 0;
			}
			dataDisplay.addSignal(signal);
		}
		
		//Gaussian shape
		if (shapeType == "Gaussian"){
			// The standard deviation is 0.15, and 0.3989422804 is 1/sqrt(2π), so the peak is about
			// 2.66.
			double invs = 6.666666667; //inverse of the standard deviation
			double invsqrt2pi = 0.3989422804;
			signal[0][this.nbPoints/2-1] = invs*invsqrt2pi;
			signal[1][this.nbPoints/2-1] = 0;
			// Starting at i=0 rewrites the centre with the same peak, since exp(0)=1; the
			// mirroring and the step time match the sinc.
			for (int i=0; i<this.nbPoints/2;i++){
				double valeur = invs*invsqrt2pi* Math.exp ( -0.5 * invs*invs * i * (duration/(this.nbPoints/2)) * i * (duration/(this.nbPoints/2)) );
				signal[0][this.nbPoints/2-1+i] = valeur;
				signal[0][this.nbPoints/2-1-i] = valeur;
				signal[1][this.nbPoints/2-1+i] = 0;
				signal[1][this.nbPoints/2-1-i] = 0;
			}
			dataDisplay.addSignal(signal);
		}

		//Tabulated Function
		if (shapeType == "Tabulated Function"){
			
			// The file is read from the working directory; any failure prints a message and leaves
			// dataDisplay without a signal.
			try{File newFile = new File(mrui.options.getWorkingDirPath()+File.separator+"selform.txt");
				File []file = new File[1];
				file[0] = newFile;
				Data data =FileManagementRead.loadFiles(file,mrui);
			
				double [][] temp = data.getSignal(0);
				//clear the imaginary part
				for (int i=0; i<temp[1].length ; i++){
					// Only indices that also exist in the real row are cleared.
					if(i<temp[0].length)
						temp[1][i] = 0;
					}
				dataDisplay.addSignal(temp);
			}
			catch(Exception e){System.out.println("Wrong file!");}
		}
				
		
	}
	
	
}
