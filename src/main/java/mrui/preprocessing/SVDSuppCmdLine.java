/*
 * Removes spectral components from .mrui files from the command line: each signal is fitted with
 * HLSVD, and every fitted component whose frequency lies inside a -b range is subtracted from that
 * signal. main parses the options and passes each remaining argument to launch. launch loads the
 * file, may read a voxel mask, runs processSVD and writes the output through saveResults. In the
 * FID branch, processSVD fills a new Data with the source header and with one signal per input
 * signal, in the same index order.
 */
package mrui.preprocessing;

import mrui.Data;
import mrui.conversion.FileManagementWrite;
import mrui.conversion.fileMru;
import mrui.quantitation.Svd;
import mrui.utils.MrsiTxtReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;

public class SVDSuppCmdLine 
{
    
    /**
     * Gathers every signal of data in index order and writes them, with data's header fields, to
     * outFile plus "_SVDSup"; an IOException is only printed, so the caller cannot tell whether
     * the write failed.
     */
    public void saveResults(Data data,String outFile)
    {
       double [][][] signals=new double[data.getSignalsNb()][][];
       for(int k=0;k<signals.length;k++)
           signals[k]=data.getSignal(k);
       try {
           FileManagementWrite.SaveMruFromRawSignalS(outFile+"_SVDSup",data.stepTime,data.B0,
                   data.transmitterFreq,
               data.nucleus,data.hzref,data.ppmref,data.zeroOrderPhase,data.beginTime,
               data.getOriginalLength(),signals);
       }catch (IOException e)
       {
           System.out.println("unable to save the new file");
       }
    }
    
    public void printUsage()
    {
        System.out.println("usage : waterSupp [-b bounds] [-m mrsi.txt] data1.mrui ..."); 
        System.out.println("-m mrsi.txt  : if specified, give the selection of voxels to quantitate");
        System.out.println("-k nbComponent : number of Component used in HLSVD");
        System.out.println("-b bounds1 bounds2 : frequency bounds of the water (in Hz) with bounds1<bounds2") ;       
        System.out.println("the data is a .mrui file");
        System.out.println("option must be given before data files.");
    }
    
    /**
     * Loading errors only skip this file, and the caller's loop goes on to the next one, but a
     * failure while reading the mask ends the whole process.
     */
    public void launch(String dataFile,String mrsiFile,int nbComponent,double [] bounds)
    {
        String outFile;
        Data data=null;
        try {
            System.out.println("datafile="+dataFile);
            
            // Drops the last five characters, the ".mrui" extension: "data1.mrui" gives "data1",
            // saved as "data1_SVDSup". A name of fewer than five characters makes substring throw,
            // which is caught below.
            outFile=dataFile.substring(0,dataFile.length()-5);
            System.out.println("outfile="+outFile);
        }
        catch (IndexOutOfBoundsException e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return;
        }
        try
        {
            fileMru file=new fileMru(dataFile);
            data=file.loadMru();
            
            // Each FID is renamed after the output base name plus a four-digit index: for
            // "/tmp/scan" and k=7 this gives "scan_0007.mrui", because getName strips the
            // directories.
            DecimalFormat format=new DecimalFormat("0000");
            for(int k=0;k<data.getSignalsNb();k++)
                data.getFIDAt(k).SetName(new File(outFile).getName()+"_"+format.format(k)+".mrui");
        }
        catch(FileNotFoundException e)
        {
            System.out.println("File "+dataFile+" not found");
            return;
        }
        catch(Exception e)
        {
            System.out.println("Error when loading file "+dataFile);
            System.out.println(e.getMessage());
            return;
        };
        
        boolean [][] mrsi=null;
        if(mrsiFile!=null)
        {
            try
            {
            	mrsi=MrsiTxtReader.read(new File(mrsiFile));
            	// The first array index is the width and the second the height; an empty mask
            	// makes mrsi[0] throw, which ends the process with status 1.
            	data.dataWidthForMrsi=mrsi.length;
            	data.dataHeightForMrsi=mrsi[0].length;
            }
            catch(Exception e)
            {
                System.out.println("Error while reading mrsi file");;
                System.out.println(e.getMessage());
                System.exit(1);
            }
        }    
        
        Data data2=processSVD(data,nbComponent,bounds,mrsi);
                
        saveResults(data2,outFile);
        
    }
    
    /**
     * Returns a new Data and never writes to the header of the Data passed in. Valid echo series
     * produce only a message, and the returned Data then has no header or signals set.
     */
    protected Data processSVD(Data data,int nbComponent,double [] bounds,boolean [][] mrsi)
    {
    	Data data2=new Data();
    	int beginOfRemove;
    	// Non-echo data get -1, which always fails the range test below and so takes the FID
    	// branch.
    	if(data.areEchoes)
    		beginOfRemove=data.getMaxIndexFromSerie();
    	else
    		beginOfRemove=-1;
    	// An echo maximum counts as valid only from 2 to length-3: with 1024 points, 2 to 1021 are
    	// valid echoes, and anything else is treated as FIDs.
    	if(beginOfRemove<2 || beginOfRemove>data.getOriginalLength()-3)
    	{
    		if(data.areEchoes)
    			System.out.println("Warning: Invalid Echoes... Quantifying as FIDs");
    		
    		// The header is copied once: setErfrequency adds, and also moves hzref.
    		data2.setStepTime(data.stepTime);
    		data2.B0=data.B0;
    		data2.setTransmitterFrequency(data.getTransmitterFrequency());
    		data2.nucleus=data.nucleus;
    		data2.setErfrequency(data.getErfrequency());
    		data2.hzref=data.hzref;
    		data2.ppmref=data.ppmref;
    		data2.zeroOrderPhase=data.zeroOrderPhase;
    		data2.beginTime=data.beginTime;
    		// data3 holds this one signal alone, so the fit reads its results at index 0, and the
    		// output keeps index numberSig.
    		for(int numberSig=0;numberSig<data.getSignalsNb();numberSig++)
    		{           
    			System.out.println("Signal "+(numberSig+1)+" out of "+data.getSignalsNb()+" is being processed") ;  
    			double [][] signal = data.getSignal(numberSig);
    			Data data3=new Data();
    			data3.setStepTime(data.stepTime);
    			data2.addSignal(signal);
    			data3.addSignal(signal);
    			data3.findResult();	 // l'idéal est de pu pas avoir se pb mais ...         
    			// Without a mask, mrsi==null short-circuits the test below, so these sizes are
    			// never used.
    			int dataWidth=1;
    			int dataHeight=1;
    			if (mrsi != null)
    			{
    				// Signals map onto the mask by rows of dataWidth: with a width of 16, signal
    				// 35 reads mrsi[3][2].
    				dataWidth=data.dataWidthForMrsi;
    				dataHeight=data.dataHeightForMrsi;
    			}

    			// voxels left out of the mrsi selection get an empty result
    			if(mrsi==null || mrsi[numberSig%dataWidth][numberSig/dataWidth])
    			{
    				// The Svd object is built only for its effect; the fit is then read back from
    				// data3.result, and the number of components comes from getNBPeakOfFIDAt(0).
    				new Svd(Svd.HLSVD,data3, data.getOriginalLength()/2, nbComponent,data.getOriginalLength(),true,false,null,0);
    				int []toDrop=new int[data3.result.getNBPeakOfFIDAt(0)];
    				int toDropNb=0;
    				double [] ampl=new double[data3.result.getNBPeakOfFIDAt(0)];
    				double [] damp=new double[data3.result.getNBPeakOfFIDAt(0)];
    				double [] damper=new double[data3.result.getNBPeakOfFIDAt(0)];
    				double [] freq=new double[data3.result.getNBPeakOfFIDAt(0)];
    				double [] phase=new double[data3.result.getNBPeakOfFIDAt(0)];
    				Vector frequency=data3.result.getFrequencyAt(0);
    				Vector amplitude=data3.result.getAmplitudeAt(0);
    				Vector phases=data3.result.getPhaseAt(0);
    				Vector dampings=data3.result.getDampingAt(0);
    				data3.result.getAmplitudeErrorAt(0);
    				data3.result.getDampingErrorAt(0);
    				data3.result.getFrequencyErrorAt(0);
    				data3.result.getPhaseErrorAt(0);

    				// Frequencies and dampings are scaled by 1000/stepTime so that they compare
    				// with the -b bounds, and phases go from radians to degrees; with stepTime
    				// 0.5, a frequency of 0.02 becomes 40.
    				for(int kk=0;kk<ampl.length;kk++)
    				{
    					ampl[kk]=((Double) amplitude.elementAt(kk)).doubleValue();
    					damp[kk]=((Double)dampings.elementAt(kk)).doubleValue()*1000/data.stepTime;
    					damper[kk]=0;
    					freq[kk]=((Double)frequency.elementAt(kk)).doubleValue()*1000/data.stepTime;
    					phase[kk]=((Double)phases.elementAt(kk)).doubleValue()*180/Math.PI;
    					toDrop[kk]=0;
    					// bounds holds pairs [low, high], both ends included: with {-50, 50}, a
    					// component at 40 is dropped and one at 60 is kept. toDropNb is only
    					// tested for being above zero, so overlapping ranges that count a
    					// component twice do no harm.
    					for(int j2=0;j2<bounds.length;j2+=2)
    					{
    						if(freq[kk]>=bounds[j2] && freq[kk]<=bounds[j2+1])
    						{
    							toDrop[kk]=1;
    							toDropNb++;
    						}
    					}
    				}
    				// When nothing is flagged, the output keeps the signal just as it was added to
    				// data2.
    				if(toDropNb>0)
    				{
    					for(int kk=0;kk<toDrop.length;kk++)
    					{
    						if(toDrop[kk]==1)
    						{
    							// Gives the kk-th fitted component as a [2][n] time signal; rows 0
    							// and 1 are subtracted point by point from the matching rows of
    							// the signal.
    							double [][] sig=data3.result.getSignalComponent(0)[kk];
    							for(int j=0;j<data3.getOriginalLength();j++)
    							{
    								signal[0][j]-=sig[0][j];
    								signal[1][j]-=sig[1][j];
    							}
    						}
    					}
    					// Stores the reduced signal at the same index in data2.
    					data2.setDataOfSignal(numberSig,signal);
    				}
    			}
    			else
    			{
    				// Voxels outside the selection get a zero-filled result of nbComponent entries; their
    				// signal reaches the output unmodified.
    				data3.result.addFID(0,data.stepTime);
    				data3.result.setResultAt(0,new double[nbComponent], new double[nbComponent], null,new double[nbComponent], new double[nbComponent]);
    				data3.result.setSingularValuesAt(0,new double[nbComponent]);
    			}
    		
    		}
    	}
    	else
    		System.out.println("The signal is considered as an echo; for th moment nothing is done in this case !!!");
    		
        return data2;
    }

     /**
      * Options may come in any order until the first argument that is not an option; that argument
      * and all after it are data files. A repeated -m or -k overrides the earlier value, -b may
      * repeat, and 25 components are used when -k is not given.
      */
     public static void main(String[] args)
    {  
        SVDSuppCmdLine cmdLine=new SVDSuppCmdLine();
        if(args.length==0)
        {
            cmdLine.printUsage();
            System.exit(1);
        }

        int i=0;
        boolean error=false;
        String mrsi=null;
        int nbcomp=25;
        Vector bounds2=new Vector();
        // An unknown argument stops the parsing and leaves i on it, so the file loop starts there.
        while(i<args.length && !error)
        {
            if(args[i].equals("-m"))
            {
                // Equals the argument count when -m is the last argument and has no value.
                if(i+1==args.length)
                {
                    System.out.println("mrsi file not given");
                    cmdLine.printUsage();
                    System.exit(1);
                }
                mrsi=args[i+1];
                i+=2;
            }
            else if(args[i].equals("-k"))
            {
                if(i+1==args.length)
                {
                    System.out.println("number of Components not given");
                    cmdLine.printUsage();
                    System.exit(1);
                }   
                // Text that is not an integer throws NumberFormatException, which nothing here
                // catches, so main stops.
                nbcomp=new Integer(args[i+1]).intValue();
                i+=2;
            }
            
            else if(args[i].equals("-b"))
            {
                // Both values are required: "-b 10" at the end gives i+2 equal to the argument
                // count and is rejected, while "-b 10 20" is accepted.
                if(i+2>=args.length)
                {
                    System.out.println("frequency bounds  not given");
                    cmdLine.printUsage();
                    System.exit(1);
                }
                double b1=new Double(args[i+1]).doubleValue();
                double b2=new Double(args[i+2]).doubleValue();
                bounds2.addElement(new Double(b1));
                bounds2.addElement(new Double(b2));
                // Equal bounds are rejected too, so every stored pair has low < high.
                if(b1>=b2)
                {
                    System.out.println("frequency bounds  not given in the good order b1<b2 or are equal");
                    cmdLine.printUsage();
                    System.exit(1);
                }
                i+=3;
            }
            else
                error=true;
        }
        
        // Flattens the pairs in order: "-b -50 50 -b 400 500" gives {-50, 50, 400, 500}. With no
        // -b the array is empty and no component is dropped.
        double [] bounds=new double[bounds2.size()];
        for(int k=0;k<bounds2.size();k+=2)
        {
            bounds[k]=((Double) bounds2.elementAt(k)).doubleValue();
            bounds[k+1]=((Double) bounds2.elementAt(k+1)).doubleValue();
            System.out.println("bounds "+bounds[k]+" "+bounds[k+1]);
        }
        
        for(;i<args.length;i++)
            cmdLine.launch(args[i],mrsi,nbcomp,bounds);
    }
}
