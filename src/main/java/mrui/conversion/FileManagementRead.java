package mrui.conversion;

import mrui.Data;
import mrui.Mrui;
import mrui.constantInterface;
import mrui.conversion.jcamp.JcampLoader;
import mrui.conversion.jcamp.specialString;
import mrui.conversion.jcamp.tokenize;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 * Base class for reading spectroscopy data files, with helpers for
 * big-endian, byte-reversed, VAX and line based reads.
 */

public class FileManagementRead implements constantInterface
{

    /*******************Different objects*************************/
    /**This is the file to open*/
    protected File dataFile;
    /**This is a stream to the file*/
    protected FileInputStream dataStream;
    /**This has all the methods required to read in a file*/
    protected DataInputStream dataFilter;
    /**The data read by `dataFilter` is placed in a byte array.*/
    protected ByteArrayInputStream arrayFromFile=null;
    /**Pushback stream over the in-memory copy of the file read by `dataFilter` */
    protected PushbackInputStream psb=null;
    /**Name of the manufacturer; ""=not known*/
    private static String manufacturerName="";

    /**
     * Opens the given file for reading.
     * @param myFile String file path of the chosen file
     * @throws IOException
     * @param loadIntoMemory boolean The file is loaded into the memory.
     */
    public FileManagementRead(String myFile, boolean loadIntoMemory) throws IOException
    {
        dataFile = new File(myFile);
	dataStream = new FileInputStream(dataFile);
	dataFilter = new DataInputStream(dataStream);
	// Copying the file into memory drains dataFilter, so the typed readers then hit end of file.
	// The line readers use psb, which stays null unless this flag is true.
	if (loadIntoMemory) {
        // available() serves as the file length here, since nothing has been read yet.
        byte dataTemp[] =  new byte[dataFilter.available()];
	dataFilter.read(dataTemp);
	arrayFromFile = new ByteArrayInputStream(dataTemp);
	psb    = new PushbackInputStream(arrayFromFile);
	}
    }

    /**
     *	Tells whether the given name is one of the known manufacturers
     */
    public static boolean validManufacturer(String manufacturer)
    {
	// Stops at the first exact, case-sensitive match; a null name matches nothing.
	int i = 0;
	boolean found=false;
	while (i < MANUFACTURER.length & !found) {
	    found=MANUFACTURER[i++].equals(manufacturer);
            }
	return found;
    }

    /**
     * Loads a file with the loader that matches the given format name
     * @param fileName String file path of the chosen file
     * @param manufacturer The format name, "jMRUI Format", "Text File" or "JCamp Format"
     * @return the loaded Data (empty if the format is not handled or loading failed)
     */
    private static Data dispatchLoadAs(String fileName, String manufacturer)
   {
        int win=0;
        Data proc=new Data();
        try
        {
            // Any other name, or any exception while loading, returns the empty Data and only logs
            // a warning.
            if(manufacturer.equals("jMRUI Format"))
                {proc=new fileMru(fileName).loadMru();win=1;}
            if(manufacturer.equals("Text File"))
                {proc=new fileTXT(fileName).loadTXT();win=1;}
            if(manufacturer.equals("JCamp Format"))
                {proc=new JcampLoader(fileName).getDat();win=1;}
            //Display message that index is not correct.
            if(win==0)
                Mrui.logger.warning("The index of LoadAs in FilaManagementRead.java is incorrect.");
        }
        catch(Exception e)
        {
            Mrui.logger.warning("Error in FileManagementRead.java: ", e);
        }
        return proc;
    }

    /**
     * Loads the given files, each in the format recogniseFile finds for it (or else the last
     * "open as" method of the preferences); the signals of the later files are added to the
     * Data of the first.
     * @param files the files to load
     * @param mrui gives the preferences
     * @return the loaded Data, named after the first file
     */
    public static Data loadFiles(File[] files, Mrui mrui)
    {
        return loadFiles(files, null, mrui);
    }

    /**
     * Like loadFiles(files, mrui), but every file is read in the given format when it is not null
     * ("open as").
     */
    public static Data loadFiles(File[] files, String format, Mrui mrui)
    {
        Data data = null;
        for (int i = 0; i < files.length; i++)
        {
            String fileName = files[i].getAbsolutePath();
            String manufacturer = (format != null) ? format : recogniseFile(fileName);
            if (manufacturer.equals("No suggestion"))
                manufacturer = mrui.preferences.lastOpenAsMethod;
            Data proc = dispatchLoadAs(fileName, manufacturer);
            int first = (data == null) ? 0 : data.getSignalsNb();
            if (data == null)
            {
                data = proc;
                data.nameOfFile = fileName;
                // Mrui.saveFile writes this name, in .mrui form, in the working directory.
                String saveName = files[i].getName();
                int index = saveName.lastIndexOf('.');
                if (index != -1) saveName = saveName.substring(0, index);
                data.saveNameOfFile = saveName + ".mrui";
            }
            else
            {
                for (int s = 0; s < proc.getSignalsNb(); s++)
                    data.addSignal(proc.getSignal(s));
            }
            // each signal is named after the file it came from
            for (int s = first; s < data.getSignalsNb(); s++)
                data.setNameOfSignal(s, files[i].getName());
        }
        if (data == null) data = new Data();
        return data;
    }

    /**
     * We try to recognise the file given
     * @param fileName FileName The chosen file
     * @return The name of the recognised format, otherwise "No suggestion"
     */
    public static String recogniseFile(String fileName)
   {
        String manufacturer="";
        int win=0;
        int digitP=0;
        int digitG1=0;
        int digitG2=0;
        int digitG3=0;
        // True when the path contains a ".fid" directory holding a file named "fid", joined by the
        // platform separator.
        boolean fidExtension=(fileName.lastIndexOf(".fid"+File.separatorChar+"fid")!=-1);
        // digitP is set when the last "P" in the whole path is followed by one or more digits that
        // end at the last ".", as in "P12345.7". Without a "." after the digits it stays 0.
        if (fileName.lastIndexOf("P")!=-1)
        {
            {
    	        int positionExt=0;
                positionExt=fileName.lastIndexOf("P")+1;
                while(positionExt<fileName.length()&&positionExt<fileName.lastIndexOf(".")&&Character.isDigit(fileName.charAt(positionExt)))
                    {positionExt++;}
                if ((positionExt==fileName.lastIndexOf(".")|positionExt==fileName.length()))
                    {
		            if (Character.isDigit(fileName.charAt(positionExt-1)))
                        digitP=1;
	        	}
            }
        }
        try
        {
            File f;
            FileInputStream fs;
            DataInputStream dfs;
            int counter=0;
            byte[] bytes=new byte[4]; //Array containing the first bytes of the file
            f=new File(fileName); //General Electrics-comparison
            fs=new FileInputStream(f);
            dfs=new DataInputStream(fs);
            // A file shorter than four bytes throws EOFException here. It is logged and the digitG
            // flags stay 0, so only the name tests decide.
            while(counter!=4)
            {
                bytes[counter]=dfs.readByte();
                counter++;
            }
            dfs.close();
            // Each flag needs a file length that leaves the given offset as a multiple of 2048,
            // plus matching leading bytes. The later tests combine these flags.
            digitG1=((f.length()-39940)%2048==0&bytes[0]==64&bytes[1]==-90&bytes[2]==102&bytes[3]==102)?1:0;
            digitG2=((f.length()-39984)%2048==0&bytes[0]==64&bytes[1]==-32&bytes[2]==0&bytes[3]==0)?1:0;
            digitG3=((f.length()-60464)%2048==0&bytes[0]==65)?1:0;
        }
        catch(Exception e1)
        {
            Mrui.logger.warning("Error in FileManageMentRead.java: ", e1);
        }
// a)extension only
       if (fileName.endsWith(".asc")|fileName.endsWith(".ASC"))
            {manufacturer="ASCII Format"; win=1;}
        if (fileName.endsWith("001")|fileName.endsWith("001"))
            {win=1; manufacturer="Bruker DisNMR";}
        if (fileName.endsWith("ser")|fileName.endsWith("SER"))
            {win=1; manufacturer="Bruker SER Format";}
// b)extension and other
        if (!fidExtension&fileName.endsWith("fid")&digitG1==0&digitG2==0|!fidExtension&fileName.endsWith("FID")&digitG1==0&digitG2==0)
            {
                if (!fidExtension&fileName.endsWith(".fid")&digitG1==0&digitG2==0|!fidExtension&fileName.endsWith(".FID")&digitG1==0&digitG2==0)
                { manufacturer="Bruker WINNMR Format";win=1; }
                else{manufacturer="Bruker UXNMR Format"; win=1;}
            }
        if (((!fileName.endsWith(".shf")|fileName.endsWith(".sdf"))&fileName.indexOf("ge4x")!=-1&(digitG1+digitG2)==0)|fileName.indexOf("GE4X")!=-1&(digitG1+digitG2)==0)
            { manufacturer="General Electrics 4X"; win=1;}
        if (((!fileName.endsWith(".shf")|fileName.endsWith(".sdf"))&digitP!=0&(digitG1+digitG2)==0))
            { manufacturer="General Electrics 5X";win=1;}
        if (((!fileName.endsWith(".shf")|fileName.endsWith(".sdf"))&digitG1==0&digitG2!=0))
            { manufacturer="General Electrics LX 8.0, 9.0";win=1;}
        if (((!fileName.endsWith(".shf")|fileName.endsWith(".sdf"))&digitG1==0&digitG3!=0))
            { manufacturer="General Electrics LX 9.1, 10.0, CNV4";win=1;}
        if (((!fileName.endsWith(".shf")|fileName.endsWith(".sdf"))&(fileName.indexOf("geP5")!=-1|digitG1!=0)&digitG2==0)|((fileName.indexOf("GEP5")!=-1|digitG1!=0)&digitG2==0))
            { manufacturer="General Electrics P5";win=1;}
        // A ".shf" or ".sdf" ending replaces every General Electrics result above.
        if ((fileName.endsWith(".shf")|fileName.endsWith(".sdf")))
            { manufacturer="General Electrics Sage";win=1;}
        if(fileName.endsWith(".dx")|fileName.endsWith(".jdx")|fileName.endsWith(".DX")|fileName.endsWith(".JDX"))
            { manufacturer="JCamp Format";win=1;}
        if(fileName.endsWith(".mrui")|fileName.endsWith(".MRUI"))
            { manufacturer="jMRUI Format";win=1;}
        if(fileName.endsWith(".mat")|fileName.endsWith(".MAT"))
            { manufacturer="Matlab Mrui (*.mat)";win=1;}
        // ".dat" names with a P-number before the extension are left to the "General Electrics 5X"
        // test above.
        if((fileName.endsWith(".dat")&digitP==0)|(fileName.endsWith(".DAT")&digitP==0))
            { manufacturer="Matlab Mrui 'RdB' (*.dat)";win=1;}
        if(fileName.endsWith(".sdat")|fileName.endsWith(".SDAT"))
            { manufacturer="Philips Format";win=1;}
        if(fileName.endsWith(".1")|fileName.endsWith(".raw"))
            { manufacturer="Siemens Format (NUM 3)";win=1;}
        // Siemens raw data format
        if (fileName.toLowerCase().endsWith(".rda"))
            { win=1; manufacturer = "Siemens Raw Data Format (NUM 4)"; }
        // SMIS format
        if (fileName.endsWith(".mrd") | fileName.endsWith(".MRD"))
        	{ manufacturer="SMIS Format" ; win=1;}
        if (fileName.endsWith(".txt") | fileName.endsWith(".TXT"))
        	{
        	manufacturer="Text File";
        	win=1;
        	}
// c)extension and different extension
        if((fidExtension&fileName.endsWith("fid")|fidExtension&fileName.endsWith("FID")))
            { manufacturer="Varian Format";win=1;}
        // win stays 0 only if no test matched. Otherwise each matching test above has overwritten
        // manufacturer, so the last match wins. For example, a name containing "ge4x" and ending
        // in ".txt", with no digitG flag set, ends as "Text File".
        if(win==0){manufacturer="No suggestion";}
        return(manufacturer);
    }

    /**
     * We must close the current open DataStream
     */
    private void setClose(){try{dataFilter.close(); dataStream.close();}
    catch(IOException ioexcep){Mrui.logger.warning(ioexcep);}}

    /**
     * Reads a short stored in reversed byte order.
     * @return short The value read
     * @throws IOException  When the file cannot be read
     */
    synchronized protected short ReadARShort() throws IOException
    {
        // The bytes are reversed before a big-endian read, so the value is little-endian: 0x34
        // 0x12 gives 0x1234.
        byte ndata[]=ReadARByte(2);
        ByteArrayInputStream bais=new ByteArrayInputStream(ndata);
        DataInputStream in=new DataInputStream(bais);
        return in.readShort();
    }

    synchronized protected short ReadAShort() throws IOException
    {
        return dataFilter.readShort();
    }

    /**
     * Returns exactly num bytes in reverse order, so {1,2,3,4} becomes {4,3,2,1}. End of file
     * first throws EOFException.
     */
    synchronized public byte[] ReadARByte(int num) throws IOException
   {
        int dataByte=num;
        byte[] ndataByte=new byte[dataByte];
        int n=0;
        while (n< dataByte)
        { ndataByte[n] = dataFilter.readByte(); n++; }
        int i=0;
        while (i<dataByte/2)
            {
                byte temp=ndataByte[i];
                ndataByte[i]=ndataByte[dataByte-(i+1)];
                ndataByte[dataByte-(i+1)]=temp;
                i++;
            }
        return ndataByte;
    }

    synchronized protected byte[] ReadAByte(int num) throws IOException
    {
        int dataByte=num;
        byte[]ndataByte=new byte[dataByte];
        int delta=0;
        while (delta<dataByte)
        { ndataByte[delta] = dataFilter.readByte(); delta++; }
        return ndataByte;
    }

    synchronized protected float ReadAFloat() throws IOException
   {
        return dataFilter.readFloat();
   }

   synchronized protected double ReadADouble() throws IOException
    {
        return dataFilter.readDouble();
    }

   /**
    * Reads up to a line feed (byte 10), which is consumed but not kept; a carriage return stays in
    * the string. End of file first throws EOFException.
    */
   synchronized protected String ReadAString() throws IOException
   {
        byte ndataByte=0;
        String ndataString="";
        while((ndataByte = dataFilter.readByte())!=10)
        {ndataString=ndataString+(char)ndataByte;}
        return(ndataString);
   }

   /**
    * Reversing all eight bytes lets the big-endian readDouble decode a little-endian double.
    */
   synchronized protected double ReadARDouble() throws IOException
   {
        byte[] bytes=new byte[8];
        dataFilter.read(bytes);
        int i=0;
        while (i<4)
        {
            byte temp=bytes[i];
            bytes[i]=bytes[7-i];
            bytes[7-i]=temp;
            i++;
        }
        ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
        DataInputStream in=new DataInputStream(bais);
        return in.readDouble();
   }

   /**
    * Bytes 0,1,2,3 are decoded in the order 3,2,1,0.
    */
   synchronized protected float ReadARFloat() throws IOException
   {
        byte[] bytes=new byte[4];
        dataFilter.read(bytes);
        int i=0;
        while (i<2)
        {
            byte temp=bytes[i];
            bytes[i]=bytes[3-i];
            bytes[3-i]=temp;
            i++;
        }
        ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
        DataInputStream in=new DataInputStream(bais);
        return in.readFloat();
    }

   /**
    * Little-endian int: 0x78 0x56 0x34 0x12 gives 0x12345678.
    */
   synchronized protected int ReadARInt() throws IOException
   {
        byte[] bytes=new byte[4];
        dataFilter.read(bytes);
        int i=0;
        while (i<2)
        {
            byte temp=bytes[i];
            bytes[i]=bytes[3-i];
            bytes[3-i]=temp;
            i++;
        }
        ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
        DataInputStream in=new DataInputStream(bais);
        return in.readInt();
    }

   //Reads a signed 24-bit big-endian integer
    synchronized protected int Read3Bytes() throws IOException
	{ 
        // A zero high byte is prepended before the big-endian readInt. Results above 8388606 are
        // shifted down by 2^24, so FF FF FE gives 16777214-16777216 = -2.
        byte[] bytes=new byte[3];
        byte[] padded=new byte[4];
        dataFilter.read(bytes);
        padded[0]=(byte)0;
        padded[1]=bytes[0];
        padded[2]=bytes[1];
        padded[3]=bytes[2];
        ByteArrayInputStream bais=new ByteArrayInputStream(padded);
        DataInputStream in=new DataInputStream(bais);
        int ndataInt=in.readInt();
        if (ndataInt>8388606) ndataInt=ndataInt-(16777216);
        return(ndataInt);
   }

   /**
    * The first value of each pair goes to row 0 and the second to row 1.
    */
   synchronized protected float[][] Read3Bytes(int nvect) throws IOException
    { 
       float[][] hr=new float[2][nvect];
       int i=0;
       while(i<nvect)
       {
           int ndataInt=Read3Bytes();
           hr[0][i]=ndataInt;
           ndataInt=Read3Bytes();
           hr[1][i]=ndataInt;
           i++;
       }
       return(hr);
   }

   synchronized protected double Read6Bytes() throws IOException
    { 
        byte[] bytes=new byte[6];
        double signBit;
        double exponent;
        double fraction;
        dataFilter.read(bytes);
        if((bytes[2]>>7)==0)signBit=1;else signBit=-1;
        exponent=((bytes[2]&127)<<8)|(bytes[1]&255);
        fraction=(1+bytes[0]*Math.pow(2,-9) + bytes[5]*Math.pow(2,-16))*bytes[4]*Math.pow(2,-24) + bytes[3]*Math.pow(2,-32);
        return(signBit*(fraction)*2*Math.pow(2,exponent-1023-25));
   }

   synchronized protected float ReadARVaxDouble() throws IOException
   {
        // Like ReadARVaxFloat, this reads four bytes and decodes the same single-precision layout.
        int vaxDouble=ReadARInt();
        int higher=(vaxDouble&65535)<<16;
        int lower=(vaxDouble&-65536)>>>16;
        vaxDouble=higher|lower;
        double signBit;
        double exponent;
        double fraction;
        if((vaxDouble>>31)==0)signBit=1;else signBit=-1;
        exponent=((vaxDouble>>23) &255)-128;
        fraction=vaxDouble&8388607;
        fraction=((int)fraction)|8388608;
        return((float)(signBit*fraction*2*Math.pow(2, exponent-25)));
    }

   synchronized protected int ReadAInt() throws IOException
   {
        return dataFilter.readInt();
    }

   synchronized protected float ReadARVaxFloat() throws IOException
   {
        // After ReadARInt the 16-bit halves are swapped, so the sign is bit 31 and the exponent is
        // bits 30 to 23 with bias 128. The 23-bit fraction gets the hidden bit 8388608.
        int vaxFloat=ReadARInt();
        int higher=(vaxFloat&65535)<<16;
        int lower=(vaxFloat&-65536)>>>16;
        vaxFloat=higher|lower;
        double signBit;
        double exponent;
        double fraction;
        if((vaxFloat>>31)==0)signBit=1;else signBit=-1;
        exponent=((vaxFloat>>23) &255)-128;
        fraction=vaxFloat&8388607;
        fraction=((int)fraction)|8388608;
        // The result is sign * fraction * 2^(exponent-24). For example, 0x40800000 after the swap
        // has exponent 129-128=1 and fraction 2^23, giving 1.0.
        return((float)(signBit*fraction*2*Math.pow(2, exponent-25)));
    }

   synchronized protected float[][] ReadARVaxFloat(int nvect) throws IOException
   {
        double signBit;
        double exponent;
        double fraction;
        int i=0;
        float[][] hr=new float[2][nvect];
        while(i<nvect)
        {
            // Same decoding as ReadARVaxFloat, applied to both values of each pair: the first goes
            // to row 0, the second to row 1.
            int vaxFloat=ReadARInt();
            int higher=(vaxFloat&65535)<<16;
            int lower=(vaxFloat&-65536)>>>16;
            vaxFloat=higher|lower;
            if((vaxFloat>>31)==0)signBit=1;else signBit=-1;
            exponent=((vaxFloat>>23) &255)-128;
            fraction=vaxFloat&8388607;
            fraction=((int)fraction)|8388608;
            hr[0][i]=(float)(signBit*fraction*2*Math.pow(2, exponent-25));
            vaxFloat=ReadARInt();
            higher=(vaxFloat&65535)<<16;
            lower=(vaxFloat&-65536)>>>16;
            vaxFloat=higher|lower;
            if((vaxFloat>>31)==0)signBit=1;else signBit=-1;
            exponent=((vaxFloat>>23) &255)-128;
            fraction=vaxFloat&8388607;
            fraction=((int)fraction)|8388608;
            hr[1][i]=(float)(signBit*fraction*2*Math.pow(2, exponent-25));
            i++;
        }
        return hr;
    }

   synchronized protected String ReadALine() throws IOException
    {
        int win=0;
        // Reads from psb, so the reader must have been built with loadIntoMemory true. A line ends
        // at CR, at LF, or when psb is drained; tabs are dropped. A drained psb throws EOFException.
        int byteInt=psb.read();
        if(byteInt==-1) throw new EOFException();
	    String stringLine="";
	    char byteChar='\0';
	    while( byteInt!=13 & psb.available()!=0 & byteInt!=10 )
	    	{
	    	// Once two "$" are adjacent, the line is cut before the "$$" and the rest up to the
	    	// terminator is skipped, so "A=1 $$ note" returns "A=1 ".
	    	if(win==0 & byteChar=='$')
	    		{
	    		if(byteInt=='$')
	    			{
	    			stringLine=(stringLine+((char)byteInt)).substring(0,(stringLine+((char)byteInt)).indexOf("$$"));
		    		win=1;
	    			}
	    		}
			if( win==0 & byteInt!='\t')
				{
				stringLine=stringLine+((char)byteInt);
				byteChar=(char)byteInt;
				}
	    	byteInt=psb.read();
	    	}
		// The loop stops on an empty psb without handling the byte just read, so it is appended
		// here unless it ends the line.
		if(psb.available() == 0 & win==0 & byteInt!=13 & byteInt!=10) stringLine=stringLine+((char)byteInt); //file without line terminator
		// CR LF counts as one terminator. Any other byte after a CR is pushed back for the next
		// call.
		if( byteInt==13 )
			{
			byteInt=psb.read();
			if(byteInt!=10 & byteInt!=-1) psb.unread(byteInt);
			}
	    return(stringLine);
    }

   synchronized public Vector ReadAJcampLine(int lineNumber) throws IOException, filerror
   {
        Vector tokenized = new Vector();
        int win=0;
        int byteInt=psb.read();
	    String stringLine="";
	    char byteChar='\0';
	    while( byteInt!=13 & psb.available()!=0 & byteInt!=10 )
	    	{
	    	if( win==0 & byteChar=='#')
	    		{
				// On "##" the text so far and psb go to specialString.seekEqual, ReadALine reads
				// the rest, and a two-element vector is returned. A plain line gives one element.
				if(byteInt=='#')
		    		{
			      	String labelRet=specialString.seekEqual(stringLine+((char)byteInt),psb,lineNumber);
			      	String laLine=(psb.available()!=0)?ReadALine():"";
			   			tokenized.add(labelRet);
				   		tokenized.add(laLine);
	        			return(tokenized);
	       			}
	    		}
	    	if(win==0 & byteChar=='$')
	    		{
	    		if(byteInt=='$')
	    			{
	    			stringLine=(stringLine+((char)byteInt)).substring(0,(stringLine+((char)byteInt)).indexOf("$$"));
		    		win=1;
	    			}
	    		}
			if( win==0 & byteInt!='\t')
				{
				stringLine=stringLine+((char)byteInt);
				byteChar=(char)byteInt;
				}
	    	byteInt=psb.read();
	    	}
		if(psb.available() == 0 & win==0 & byteInt!=13 & byteInt!=10) stringLine=stringLine+((char)byteInt); //file without line terminator
		if( byteInt==13 )
			{
			byteInt=psb.read();
			if(byteInt!=10 & byteInt!=-1) psb.unread(byteInt);
			}
        tokenized.add(new String(stringLine));
        return tokenized;
	}

   /**
    * Reads the whole file as a square 8-bit image whose pixels start at offset 1078
    * @return int[][] The pixel values, or null on error
    */
   public int[][] loadBMP()
   {
        try
        {
            // Reads whatever dataFilter still holds, so the reader must have been opened with
            // loadIntoMemory false.
            byte hr[] =  new byte[dataFilter.available()];
            dataFilter.read(hr);
            arrayFromFile = new ByteArrayInputStream(hr);
            psb    = new PushbackInputStream(arrayFromFile);

            Mrui.logger.info(new StringBuffer().append("Loading bmp: ").append(hr.length).append(" bytes long.").toString());
            // The image is taken as square: 1078+256*256 = 66614 bytes gives 256. Fewer than 1078
            // bytes gives NaN, which casts to 0 and yields an empty array.
            int numberOfPix=(int)(Math.sqrt(hr.length-1078)+.5);
            int [][]dataPix=new int[numberOfPix][numberOfPix];
            for(int i=0;i<numberOfPix;i++)
            	for(int j=0;j<numberOfPix;j++)
            		{
            		// The first index steps through consecutive bytes and the second through
            		// blocks of numberOfPix. Negative bytes are mapped to 128..255.
            		dataPix[i][j]=hr[1078+i+j*numberOfPix];
            		if(dataPix[i][j]<0)dataPix[i][j]=dataPix[i][j]+256;
            		}
            return dataPix;
        }
        catch(Exception e){Mrui.logger.warning(e);}
        return null;
    }

    /**
     * This method loads in a line of the ascii file ie. up to a carriagereturn character and then breaks up the
     * line into a series of strings, then these give as an resulting vector
     * @return Vector Vector with a number of strings with for the first the relevant tokens and then the string of the
     * value in the right position
     */
    protected Vector GiveToken()
    {
        try
        {
            // Returns null on any error, including end of file.
            String line=ReadALine();
            return((new tokenize(line)).tokenVector) ;
        }//Vector with different identifiers
        catch (java.io.EOFException k)
        { Mrui.logger.warning(k);	}// end of the file reached
        catch  (Exception e)
        { Mrui.logger.warning(e);	}	// some other error occurred
        return(null);
    }

/**
 * Number of bytes that can still be read from the file
 */
public int Available() throws IOException{return(dataFilter.available());}

/**
 * psb is null unless the constructor loaded the file into memory.
 */
public int AvailablePsb() throws IOException{return(psb.available());}

public String GetParent()throws IOException{return(dataFile.getParent());}

/**
 * Swaps the 16-bit halves of an int, so 0x12345678 becomes 0x56781234.
 */
protected static int convert(int valueInt){int higher=(valueInt&65535)<<16;int lower=(valueInt&-65536)>>>16;return(higher|lower);}


}
