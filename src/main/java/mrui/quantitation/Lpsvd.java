/*
 * Runs LPSVD quantitation on every signal of mrui.data through a native routine and stores
 * amplitudes, dampings, frequencies and phases in mrui.data.result. The two dialog constructors
 * show a modal form, and when it is accepted, background fits several signals on a new thread with
 * a progress bar, or one signal directly on the calling thread. run then shows the results on the
 * event thread. The parameter constructor skips the dialog and fits synchronously, without showing
 * results. The output arrays ampl, phase, damp and freq hold MAXM0 entries and are overwritten by
 * each signal's native call.
 */
package mrui.quantitation;

import mrui.Mrui;
import mrui.ProgressBar;
import mrui.constantInterface;
import mrui.utils.WholeNumberField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class Lpsvd implements constantInterface,Runnable
{
    protected Mrui mrui;
    /**
     * Written by the dialog's buttons; the constructor reads it only after the modal dialog has
     * closed.
     */
    private int reponse;
    static final int OK=0;
    static final int CANCEL=1;
    static final int MAXIO=1025;
    /**
     * Size of the native output arrays; the number of components must stay below it.
     */
    static final int MAXM0=100;
    int numberOfPointsOfFID,truncatedPoints;
    private int NB;
    int [] erreur;
    double [] ampl;
    double [] phase;
    double [] damp;
    double [] freq;
    ProgressBar progressBar;
    private boolean mrsi=false;
    /**
     * Loads the native library once, when the class is initialised, so that lpsvdQuantitation can
     * be called.
     */
    static
    {
    	System.loadLibrary("lpsvdQuantitation");
    }   
	
    public Lpsvd(Mrui mrui)
    {
    	this.mrui=mrui;
    	ampl=new double[MAXM0];
    	phase=new double[MAXM0];
    	damp=new double[MAXM0];
    	freq=new double[MAXM0];
        erreur=new int[1];
        dialog();
        if(reponse==OK)
        { 
        	background();
        } 
    }
    
    public Lpsvd(Mrui mrui,boolean mrsi)
    {
    	this.mrui=mrui;
    	this.mrsi=mrsi;
    	ampl=new double[MAXM0];
    	phase=new double[MAXM0];
    	damp=new double[MAXM0];
    	freq=new double[MAXM0];
        erreur=new int[1];
        dialog();
        if(reponse==OK)
        { 
        	background();
        } 
    }
           
    /**
     * Fits synchronously on the caller's thread, with no progress bar and no display of results.
     * NB must not exceed MAXM0, and numberOfPointsOfFID must not exceed the signal length, or the
     * copy and scan loops index out of bounds.
     */
    public Lpsvd(Mrui mrui,int numberOfPointsOfFID,int truncatedPoints,int NB,int poppe2)
    {
    	this.mrui=mrui; 
    	ampl=new double[MAXM0];
    	phase=new double[MAXM0];
    	damp=new double[MAXM0];
    	freq=new double[MAXM0];
        erreur=new int[1];
        this.numberOfPointsOfFID=numberOfPointsOfFID;
        this.truncatedPoints=truncatedPoints;
        this.NB=NB;  
        lpsvdCalls(false);
    }
        
   private void dialog()
    {
        // Stays CANCEL unless OK passes every check, so closing the window counts as cancelling.
        reponse=CANCEL;
        numberOfPointsOfFID=mrui.data.getOriginalLength();
        if (numberOfPointsOfFID>2048) numberOfPointsOfFID=2048;    
        // The default ends as min(length, 512): 1024 points give 512, while 300 stay 300.
        if (numberOfPointsOfFID>MAXIO/2) numberOfPointsOfFID=MAXIO/2;
        final JPanel pdialog=new JPanel(new BorderLayout());
        // Modal, so setVisible at the end blocks until a button disposes the dialog.
        final JDialog dLpsvd=new JDialog(Mrui.mainWindow,"LPSVD Quantitation",true);
        dLpsvd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dLpsvd.setResizable(false);

        //PANEL PRINCIPAL: COMPONENTS ET MAXIMUM ET BOUTON
        JPanel p1=new JPanel(new GridLayout(1,2));
   			JLabel l1=new JLabel("Number of components (<"+MAXM0+")");
   			WholeNumberField tk=new WholeNumberField(10,1);
   			tk.selectAll();
   			p1.add(l1);     			
   			p1.add(tk);   	
		pdialog.add(p1,BorderLayout.NORTH);

		//PANEL MOYEN: BOUTONS
		JPanel p2=new JPanel(new GridLayout(1,3));
			    
		    JButton bOk=new JButton("LPSVD");
		    JButton bCancel=new JButton("Cancel");
		    JButton bDetails=new JButton("Details>>>");
		    p2.add(bOk);
		    p2.add(bCancel);
		    p2.add(bDetails);			        
        pdialog.add(p2,BorderLayout.CENTER);     

       //PANEL CACHE, APPELE DETAILS, POUR LE NOMBRE DE POINTS ET POINTS NON UTILISES
       final JPanel p3=new JPanel(new GridLayout(4,1));  
       	p3.setBorder(new TitledBorder(new EtchedBorder(), "Details"));
       	JLabel l2=new JLabel("Number of data-points to be used (<"+numberOfPointsOfFID+")");   
        final WholeNumberField tippp=new WholeNumberField(numberOfPointsOfFID,1);   
       
		JLabel l3=new JLabel("Number of first points to be removed (<"+numberOfPointsOfFID+")");
		final WholeNumberField tdrop=new WholeNumberField(0,1);			
		p3.add(l2);
		p3.add(tippp); 
		p3.add(l3);
		p3.add(tdrop);		
        p3.setVisible(false);
        pdialog.add(p3,BorderLayout.SOUTH);
			
        // Shows or hides the details panel and repacks the dialog so its size follows.
        bDetails.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
               if(!p3.isVisible())
               {
                    p3.setVisible(true);
                    bDetails.setText("No details");
                    dLpsvd.pack();
               }
               else
               {
                    p3.setVisible(false);
                    bDetails.setText("Details>>>");
                    dLpsvd.pack();
               }
            }
        }
        );
                    
        bOk.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	//tester les valeurs de tippp, tdrop, et tk
                if(!tippp.checkField() || !tdrop.checkField() || !tk.checkField())
                    return;
                // Accepts 1 to 2047 points, no more than the signal holds, 1 to 99 components and
                // no negative drop count; anything else is ignored and reponse stays as it was.
                if(tippp.getValue()<=0 || tippp.getValue()>=2048 || tippp.getValue()>mrui.data.getOriginalLength()) return;
                if(tk.getValue()>=MAXM0 || tk.getValue()<=0) return;
                if(tippp.getValue()<=0) return;
                if(tdrop.getValue()<0) return;
                // Values are stored only after every check has passed, then dispose lets dialog()
                // return to the constructor.
                truncatedPoints=tdrop.getValue();
                numberOfPointsOfFID=tippp.getValue();
                NB=tk.getValue();
                reponse=OK;
                dLpsvd.dispose();
            }
        }
        );
        
        bCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                reponse=CANCEL;
                dLpsvd.dispose();
            }
        }
        );            
        dLpsvd.getContentPane().add(pdialog);
        // Pressing Enter triggers the same checks as the LPSVD button.
        dLpsvd.getRootPane().setDefaultButton(bOk);
        dLpsvd.pack();
        dLpsvd.setLocationRelativeTo(Mrui.mainWindow);
        dLpsvd.setVisible(true);
    }    
   
	/**
	 * Results are read back from amp, freq, damp and phase after the call, so these arrays must
	 * hold at least NB entries.
	 */
	private native void lpsvdQuantitation
	 (double[][] wfid,int NMS,int NOF,int ippp,int NB,double stepTime,double avgphase,
	  double[] amp,double[] freq,double[] damp,double[] phase,int[] erreur);
       
    /**
     * progressBar exists only when there are several signals, which matches the guards in
     * lpsvdCalls; it always returns true.
     */
    private boolean background()
    {
    	if(mrui.data.getSignalsNb()>1)
	    {
			progressBar=new ProgressBar("Lpsvd quantitation","2",0,mrui.data.getSignalsNb(),0);
			Thread thread=new Thread(this);
			thread.setPriority(Thread.NORM_PRIORITY+1);
	    	thread.start();
	    }
        else
        	run();
    	return true;
    }
    
    public void run()
    {
        lpsvdCalls(true);
        // Shown and saved once, after all signals have been fitted, on the event thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                Svd.showResults(mrui);
            }
        });
    }

    public void lpsvdCalls(boolean dialog)
    {
        double [][] wfid;
        double stepTime;
        double phase1;
        
        Date date1,date2;
           
        // The native call uses header element 0 as its step time, while addFID below uses
        // data.stepTime; an element that is not a Double throws ClassCastException.
        stepTime=((Double)(mrui.data.getHeader().elementAt(0))).doubleValue();
        mrui.data.findResult();
        mrui.data.result.nameOfAlgorithm="LPSVD";
        mrui.data.result.numberOfComponentsAsked=NB;
        mrui.data.result.numberOfPointsInQuantitation=numberOfPointsOfFID;

        for(int k=0;k<mrui.data.getSignalsNb();k++)
        {
        	// Progress is shown only when there are several signals and the fit runs through
        	// run(), the only case in which background created progressBar.
        	if(mrui.data.getSignalsNb() >1 && dialog)
           	{
           		progressBar.setMessage("Signal "+(k+1)+" of "+mrui.data.getSignalsNb()+" is being quantified.");
	     	   	progressBar.setValue(k);
	    	}        		
	        phase1=mrui.data.zeroOrderPhase;
	    	mrui.data.getFIDAt(k).truncatedPoints=truncatedPoints;
		   
	        double [][] signal=mrui.data.getSignal(k);
	        // Copies the first numberOfPointsOfFID points, so wfid[0].length and the ippp argument
	        // are equal in the call below.
	        wfid=new double[2][numberOfPointsOfFID];
           
	        for (int i=0;i<numberOfPointsOfFID;i++) 
	        {
	            wfid[0][i]=signal[0][i];
	            wfid[1][i]=signal[1][i];
	        }
       
			erreur[0] = 0;
			date1=new Date();
			long t1=date1.getTime();
			// The elapsed milliseconds measured around this call are stored with the signal's
			// result.
			lpsvdQuantitation(wfid,wfid[0].length,truncatedPoints,numberOfPointsOfFID,NB,stepTime,phase1,ampl,freq,damp,phase,erreur) ;
			date2=new Date();        
			long t2=date2.getTime();

			// Only the first NB entries are scanned: with NB=10 and nonzero amplitudes at 3 and 7,
			// nb=2, and those two become entries 0 and 1. A NaN amplitude is not equal to 0.0, so
			// it is counted too.
			int nb=0;
            for(int j=0;j<NB;j++) 
                if(ampl[j]!=0.0)
                	nb++;

            double[] Amplitude=new double[nb];
            double[] Frequency=new double[nb];
            double[] phase=new double[nb];
            double[] damp1=new double[nb];
                
    		// The inner sweep visits every nonzero entry once and fills all nb slots in a single
    		// pass, so the outer loop ends after it; with nb=0 it never runs.
    		for (int j=0;j<nb;) 
    		{
		        for(int k1=0;k1<NB;k1++)
		        {
		        	if(ampl[k1]!=0.0){
						Amplitude[j]=ampl[k1];
						// Frequency is scaled by stepTime and damping becomes -stepTime/damp:
						// stepTime 64 and damp 0.5 give -128, stored as 128 after the abs below.
						Frequency[j]=stepTime*freq[k1];
			    		damp1[j]=-stepTime/damp[k1];
						// The local array hides the field, hence this.phase. Degrees become
						// radians wrapped to [-π, π]: 270° gives 4.712, then -1.571.
						phase[j]=this.phase[k1]*Math.PI/180;	
						while(phase[j]<-Math.PI) phase[j]+=2*Math.PI;
						while(phase[j]>Math.PI) phase[j]-=2*Math.PI;
						j++;
		        	}
		        }
            }  			    		
        	// NaN values are replaced by 0 before storing, and dampings are made non-negative.
        	for(int j=0;j<Amplitude.length;j++)
            {
            	if(Double.isNaN(Amplitude[j])) 
		    	{
		    		Amplitude[j]=0;
		    	}
            	if(Double.isNaN(damp1[j])) 
		    	{
		    		damp1[j]=0;
		    	}
            	if(Double.isNaN(Frequency[j])) 
		    	{
		    		Frequency[j]=0;
		    	}
            	if(Double.isNaN(phase[j])) 
		    	{
		    		phase[j]=0;
		    	}
            	damp1[j]=Math.abs(damp1[j]);
            }
            // Adds one entry per signal, in loop order, then fills entry k with this signal's
            // components.
            mrui.data.result.addFID(t2-t1,mrui.data.stepTime);
            mrui.data.result.setResultAt(k,Amplitude,damp1,null,Frequency,phase);
           }
           // Error estimates are set once, after all signals are done, using a tenth of the signal
           // length: 1024 points give 102.
           mrui.data.result.setErrors(mrui.preferences.noiseFromResidue,mrui.data.getOriginalLength()/10);
           if(mrui.data.getSignalsNb() >1 && dialog) 
            	progressBar.dispose();
    }
}
