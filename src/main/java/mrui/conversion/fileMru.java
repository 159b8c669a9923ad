package mrui.conversion;

import mrui.Data;
import mrui.Mrui;
import mrui.constantInterface;
import mrui.simulation.Simulation;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reader for jMRUI (.mrui) files.
 */

public class fileMru extends FileManagementRead implements constantInterface
{

    /**Signal type read from the file header (0 to 3)
    */
    protected int type=0;

    /**
     * Opens the file and reads its type from the header.
     * Throws filerror if the type is not one of 0 to 3.
     */
    public fileMru(String myFile)throws IOException, filerror
    {
    // false keeps dataFilter at the file start, since every read here goes through it.
    super(myFile,false);
        // The double is truncated, so 1.7 counts as type 1.
        switch((int)ReadADouble())
    {
        case 0:
        type=0;
        break;
        case 1:
        type=1;
        break;
        case 2:
        type=2;
        break;
        case 3:
        type=3;
        break;
        default:
        throw new filerror("this method accept only FID, simulated FID or simulated spectrum");
    }
  }
  /**
   * Get type read from the file header
   */
  public int getType()
  {
    return type;
  }
  /**
     * Loads the header, the frames and the optional text information of the file
     * @return the loaded Data
     * @throws FileNotFoundException If the file is not found
     * @throws filerror If there is some problem in the loading, a read error included
     */
    public Data loadMru() throws FileNotFoundException,filerror
    {
        double nanalysis;
        Data proc=new Data();//Create the object we have to give back!
        try
        {
            nanalysis=ReadADouble();
            proc.stepTime=ReadADouble();//sample interval
            proc.beginTime=ReadADouble();
            proc.zeroOrderPhase=ReadADouble();//zero order phase
            proc.transmitterFreq=ReadADouble();// transmitter frequency
            proc.B0=ReadADouble();
            proc.nucleus=ReadADouble();
            proc.hzref=ReadADouble();
            proc.ppmref=ReadADouble();
            if (ReadADouble()!=0.0)proc.areEchoes=true;// has echoes
            proc.apodizeView=ReadADouble();
            proc.zeroFillingView=(int)ReadADouble();
            int nrvectors=(int)ReadADouble();
            // A frame count of 0 is read as one frame.
            if(nrvectors==0)nrvectors=1;
            proc.leftPointsEcho=(int)ReadADouble();
            int skipped=0;
            // With these 49 skipped doubles the header is 64 doubles (512 bytes), counting the
            // type read by the constructor.
            while(skipped<49){ReadADouble();skipped++;}
            // Each point is two doubles, 16 bytes, so 2048 points in 4 frames need 131072 bytes.
            // The long arithmetic keeps the product from overflowing.
            if((int)nanalysis*16L*nrvectors>dataFilter.available())
                throw new IOException("Header point and frame counts exceed the file length");
            int frame=0;
            while(frame<nrvectors)
            {
            	System.out.println("Loading frame "+(frame+1)+" of "+nrvectors+" from file.\r");
                double dataIntensity[][]=new double[2][(int)nanalysis];
                int point=0;
                while(point<(int)nanalysis)
                {
                    dataIntensity[0][point]=ReadADouble();
                    dataIntensity[1][point]=ReadADouble();
                    point++;
                }
                // Type 1 frames are stored as spectra; types 0, 2 and 3 are stored as signals.
                if(type==1) proc.addSpectrum(dataIntensity);
                else proc.addSignal(dataIntensity);
                frame++;
            }
            // 0 or 4 bytes left means no text block. Otherwise ten strings ending in a line feed
            // follow, and only the first four are kept.
            if(dataFilter.available()==4|dataFilter.available()==0)
            System.out.println("Data was loaded without problem");
            else
            {
                proc.nameOfPatient=ReadAString();
                proc.dateOfExperiment=ReadAString();
                proc.spectrometer=ReadAString();
                proc.additionalInformation=ReadAString();
                ReadAString();
                ReadAString();
                ReadAString();
                ReadAString();
                ReadAString();
                ReadAString();
            }
        }
        catch (IOException j){Mrui.logger.warning(j); throw new filerror(j.toString());}
        return(proc);
    }

    /**
    * Reads the peak table of the file: eight values per peak, the last the echo flag.
    *@return double[][] peaks
    */
   public double [][] loadPeaks()throws IOException, filerror
   {
    // Reads on from the current position, so this expects a reader on which only the constructor's
    // type double was read.
    double peaks[][];
    for(int i=0;i<8;i++)
      ReadADouble();
    int npeaks=(int)ReadADouble();
    // 54 header doubles (432 bytes) remain to skip, and each peak takes 8 doubles (64 bytes), so 3
    // peaks need 624 bytes.
    if(npeaks>0 && (long)npeaks*64L+432L>dataFilter.available())
      throw new IOException("Peak count exceeds the file length");
    peaks=new double[npeaks][8];
    for(int i=0;i<54;i++)
      ReadADouble();
    for(int i=0;i<peaks.length;i++)
      for(int j=0;j<8;j++)
        peaks[i][j]=ReadADouble();
    return peaks;
   }

   /**
    * Reads a peak table file (type 3) into the simulation.
    *@return the simulation
    */
   public Simulation loadMruSim(Simulation simulation) throws IOException, filerror
   {
    if(type!=3)
      throw new filerror("this method accepts only simulation peaks");
    // The peak rows come through a second reader of the same file; this one reads the header.
    fileMru rows=new fileMru(dataFile.getPath());
    double[][] peaks=rows.loadPeaks();
    rows.dataStream.close();
    Data data=simulation.mrui.data;
    int n=(int)ReadADouble();
    data.stepTime=ReadADouble();
    data.beginTime=ReadADouble();
    simulation.beginTimeSim=data.beginTime;// before setPeaks builds the peaks
    simulation.zeroOrderPhaseSim=ReadADouble()*360.0;
    data.transmitterFreq=ReadADouble();
    data.B0=ReadADouble();
    data.nucleus=ReadADouble();
    data.hzref=ReadADouble();
    ReadADouble();// the number of peaks, where other files hold ppmref
    data.areEchoes=ReadADouble()!=0.0;
    data.apodizeView=ReadADouble();
    data.zeroFillingView=(int)ReadADouble();
    ReadADouble();// frames
    data.leftPointsEcho=(int)ReadADouble();
    simulation.setNumberOfPoints(n);
    // setPeaks reads the echo flag of the first row
    if(peaks.length>0)
      simulation.setPeaks(peaks);
    return simulation;
   }

}
