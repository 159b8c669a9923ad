/*
 * Holds one JCAMP-DX block as a map from each label to the vector of its value strings, and links
 * blocks into a tree through a static active block that the constructor pushes and
 * closeActiveBlock pops. A reader fills the map, while loadNtuples gathers the groups of labels
 * after an NTUPLES label into separate maps. checkLabelPresent then validates the block: general
 * labels first, then link or data rules, then the data class. For XYDATA and NTUPLES data this
 * validation also decodes the numeric table into Signal and derives timing and spectrometer
 * values, so those getters are meaningful only after it succeeds. getBru separately gathers a
 * fixed list of $-prefixed labels into a vector.
 */
package mrui.conversion.jcamp;

import mrui.Mrui;
import mrui.constantInterface;
import mrui.conversion.FileManagementRead;
import mrui.conversion.filerror;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class JcampBlock implements  constantInterface{
	/**
	 * Label keys are compared exactly as written, with the leading ## and trailing =, against the
	 * key set of LabelMap; Gen applies to every block, Lin to link blocks, Dat to data blocks.
	 */
	public static Vector   RequiredLabelGen = null;
	public static Vector   RequiredLabelLin = null;
	public static Vector   RequiredLabelDat = null;
	public static Vector   RequiredLabelXYDATA  = null;
	public static Vector   RequiredLabelNTUPLES = null;

	/**
	 * A link block must not carry ##DATACLASS= and a data block must not carry ##BLOCK=; either
	 * one raises filerror during validation.
	 */
	public static Vector   ForbidenLabelLin = null;
	public static Vector   ForbidenLabelDat = null;

	/**
	 * Shared by every instance: the block currently being filled, set by the constructor and moved
	 * back to the parent when that block is closed.
	 */
	private static   JcampBlock   activeBlock  = null;

	private JcampBlock  parent 	  = null;
	private Vector      childBlock  = null;
	/**
	 * Cleaned label key mapped to the Vector of its value strings, as stored by AddLabel.
	 */
	private HashMap     LabelMap     = null;

	private String        Title       = null;
	private String        DataType    = null;
	private String        DataClass   = null;
	private int           numberOfPoint = 0;

	/**
	 * XYDATA grid from getXYDATA: row 0 holds abscissas, row 1 ordinates.
	 */
	private double[][]    values = null;

	/**
	 * One HashMap per group of labels collected by loadNtuples; handleNTUPLES reads these, so for
	 * NTUPLES blocks loadNtuples must have run before validation.
	 */
	private Vector        vecOfHash = null;

	/**
	 * Two rows of numberOfPoint values; XYDATA fills only row 0 (real) or row 1 (imaginary),
	 * NTUPLES fills row i from page i.
	 */
	private double[][]    Signal = null;
	private double   StepTime;
	private double   BeginTime = 0.;
	private double   Ph0       = 0.;
	private double   B0;
	private String   Nucleus;
	private double   TransmitterFreq;

	private boolean   valid 	 = false;
	private boolean   close 	 = false;
	private boolean   isData    = false;
	private boolean   isNtuples = false;

	private String    invalidCause = null;
	static{
		RequiredLabelGen = new Vector();
		RequiredLabelGen.add("##TITLE=");
		RequiredLabelGen.add("##JCAMPDX=");
		RequiredLabelGen.add("##DATATYPE=");
		RequiredLabelGen.add("##END=");

		RequiredLabelLin = new Vector();
		RequiredLabelLin.add("##BLOCK=");

		ForbidenLabelLin = new Vector();
		ForbidenLabelLin.add("##DATACLASS=");

		RequiredLabelDat = new Vector();
		RequiredLabelDat.add("##.OBSERVEFREQUENCY=");
		RequiredLabelDat.add("##.OBSERVENUCLEUS=");
		RequiredLabelDat.add("##DATACLASS=");

		RequiredLabelXYDATA = new Vector();
		RequiredLabelXYDATA.add("##YUNITS=");
		RequiredLabelXYDATA.add("##XUNITS=");
		RequiredLabelXYDATA.add("##FIRSTX=");
		RequiredLabelXYDATA.add("##LASTX=");
		RequiredLabelXYDATA.add("##XFACTOR=");
		RequiredLabelXYDATA.add("##YFACTOR=");
		RequiredLabelXYDATA.add("##NPOINTS=");

		RequiredLabelNTUPLES = new Vector();
		RequiredLabelNTUPLES.add("##NTUPLES=");
		RequiredLabelNTUPLES.add("##VARNAME=");
		RequiredLabelNTUPLES.add("##SYMBOL=");
		RequiredLabelNTUPLES.add("##VARTYPE=");
		RequiredLabelNTUPLES.add("##VARFORM=");
		RequiredLabelNTUPLES.add("##VARDIM=");
		RequiredLabelNTUPLES.add("##UNITS=");
		RequiredLabelNTUPLES.add("##FIRST=");

		ForbidenLabelDat = new Vector();
		ForbidenLabelDat.add("##BLOCK=");


		activeBlock = null;
	}
	/**
	 * The new block becomes the active one at once; it joins the parent's children only when it is
	 * closed, not here.
	 */
	public  JcampBlock(JcampBlock parent){
		this.parent = parent;
		LabelMap = new HashMap();
		activeBlock = this;
		childBlock  = new Vector();
	}
	/**
	 * Closing the outermost block leaves activeBlock null, so a further call with no open block
	 * throws NullPointerException.
	 */
	public static	void    closeActiveBlock(){
		activeBlock.close = true;
		if (activeBlock.parent != null){
			activeBlock.parent.childBlock.add(activeBlock);
		}
		activeBlock = activeBlock.parent;
	}
	public static	JcampBlock    getActiveBlock(){
		return activeBlock;
	}
	/**
	 * Joins all value strings stored under key into one string through specialString.concat.
	 */
	private static  String   getValue(String key, HashMap map){
		return specialString.concat((Vector)map.get(key));
	}
	/**
	 * Copies the first length entries in reverse order, e.g. {1,2,3} with length 3 gives {3,2,1}.
	 */
	private static  double[]   reverseArray(double[] array, int length){
		double[] out = new double[length];
		for(int i=0; i< length; i++){
			out[i] = array[length-1-i];
		}
		return out;
	}
	public	String   getInvalidcause(){
		return invalidCause;
	}
	public	Vector    getChild(){
		return childBlock;
	}

	public	double    getStepTime(){
		return StepTime;
	}
	public	double    getPh0(){
		return Ph0;
	}
	public	double    getB0(){
		return B0;
	}
	/**
	 * Maps the nucleus symbol to a code: H 0, P 1, C 2, F 3, NA 4, anything else -1; Nucleus is
	 * set only by handleNTUPLES.
	 */
	public  double    getNucleus(){
		if(Nucleus.compareTo("F") == 0){
			return 3.;
		}
		if(Nucleus.compareTo("P") == 0){
			return 1.;
		}
		if(Nucleus.compareTo("H") == 0){
			return 0.;
		}
		if(Nucleus.compareTo("NA") == 0){
			return 4.;
		}
		if(Nucleus.compareTo("C") == 0){
			return 2.;
		}
		return -1.;
	}
	public	double    getTransmitterFreq(){
		return TransmitterFreq;
	}
	/**
	 * Fixed reference values, independent of the block's labels.
	 */
	public	double    getHzRef(){
		return 357.3;
	}
	public	double    getPpmRef(){
		return 0.;
	}

	public	JcampBlock   getParent(){
		return parent;
	}
	public	HashMap   getMap(){
		return LabelMap;
	}
	public	String    getDataType(){
		return DataType;
	}
	public	String    getDataClass(){
		return DataClass;
	}
	public	boolean    getClosed(){
		return close;
	}
	public	double[][]    getSignal(){
		return Signal;
	}
	public	double    getBeginTime(){
		return BeginTime;
	}
	/**
	 * Element 0 of vec is the raw label; removing it leaves only the values, and vec itself is
	 * stored as the map entry. A label already present is replaced, not merged.
	 */
	public	void   AddLabel(Vector vec, HashMap map ){
		String key = (String)vec.elementAt(0);
		vec.remove(key);
		map.put(specialString.cleanLabel(key), vec);
	}
    /**
     * The key must already be in the map: a missing key yields null and addAll then throws
     * NullPointerException.
     */
    public	void   AddSimple(String key, Vector vec, HashMap map ){
		Vector vtmp = (Vector)map.get(key);
		vtmp.addAll(vec);
		map.put(key, vtmp);

	}


	/**
	 * Reads lines after the label in vecValue into maps, pushing the current map onto vecOfHash at
	 * each new page label and at the end-of-ntuples label, and returns the number of the line
	 * after the last one read.
	 */
	public	int  loadNtuples(int line_number, Vector vecValue, FileManagementRead virtualFile)
	throws filerror, IOException{
		isNtuples = true;
		boolean  endPage  = false;
		vecOfHash = new Vector();
		HashMap map =  new HashMap();
		String   key_buf = "##PAGE=";
		AddLabel(vecValue, map);
		for(;;){
			// If input runs out before the end-of-ntuples label, the map being filled is not added
			// to vecOfHash.
			if(virtualFile.AvailablePsb() == 0){
				break;
			}
			int flag = 0;
			int j = 0;
			// Post-increment: the current line is read, so error messages below report the number
			// of the following line.
			vecValue = virtualFile.ReadAJcampLine(line_number++);
			// A vector of one element carries no label, so it continues the values of the last
			// label named by key_buf.
			if(vecValue.size() != 1){
				int type = specialString.checkType((String)vecValue.elementAt(0));
				// 0: title label, 1: end label, 2: new page, 3: end of the ntuples
				switch(type){
					case 0 : {
						throw new filerror("title label unexpected on line : "+ line_number);

					}
					case 1 : {
						throw new filerror("end label unexpected on line : "+ line_number);

					}
					// A new page closes the previous map; the page label opens the next one.
					case 2 : {
						vecOfHash.add(map);
						map =  new HashMap();
						AddLabel(vecValue, map);
						key_buf = "##PAGE=";
						break;
					}
					// The closing label is stored in the current map before that map is kept and
					// the loop ends.
					case 3 : {
						AddLabel(vecValue, map);
						vecOfHash.add(map);
						endPage = true;
						break;
					}
					default : {
						key_buf  =  (String)vecValue.elementAt(0);
						AddLabel(vecValue, map);
						break;
					}
				}

			}
			else {
				// continuation line of the last label
				AddSimple(key_buf, vecValue, map);
			}
			if (endPage == true){
				break;
			}
		}
		return line_number;
	}

	/**
	 * Accepts LINK or one of four NMR data types; any other value records invalidCause and raises
	 * filerror.
	 */
	public	void  setType()
	throws filerror{
		String type = specialString.concat((Vector)LabelMap.get("##DATATYPE="));
		type = specialString.cleanLabel(type);
		if(type.equalsIgnoreCase("LINK")){
			isData = false;
			DataType = "LINK";
			return;
		}
		// The data type is stored upper-cased, which lets handleNTUPLES compare it with
		// "NMRSPECTRUM" using case-sensitive equals.
		if(type.equalsIgnoreCase("NMRFID")| type.equalsIgnoreCase("NMRPEAKTABLEASSIGNEMENTS")|
				type.equalsIgnoreCase("NMRPEAKTABLE")| type.equalsIgnoreCase("NMRSPECTRUM")){
			isData = true;
			DataType = type.toUpperCase();
			return;
		}
		invalidCause = "not NMR data or link block";
		throw new filerror("not NMR data or link block");
	}
	/**
	 * Checks run in a fixed order: general labels, title, data type, then link-block or data-block
	 * rules; the first failure throws and sets invalidCause where a cause is recorded.
	 */
	public	void   checkLabelPresent()
	throws filerror{
		Set   set = LabelMap.keySet();
		Enumeration iTerator = RequiredLabelGen.elements();
		while(iTerator.hasMoreElements()){
			String   key  = (String)iTerator.nextElement();
			if(!set.contains(key)){
				Mrui.logger.info("\na required label si absent"+ key);
				invalidCause = "label : "+ key + " is absent";
				throw new filerror("label : "+ key + " is absent");
			}
		}
		Title = specialString.concat((Vector)LabelMap.get("##TITLE="));

		//checkData type
		setType();
		if(DataType.equalsIgnoreCase("LINK")){
			checkLinkBlock(set);
		}
		else{
			checkDataBlock(set);
		}
	}
	/**
	 * Besides its label rules, a link block must have exactly as many closed children as ##BLOCK=
	 * announces, so its children must all be closed before this check.
	 */
	private	void   checkLinkBlock(Set set) throws filerror{
		Enumeration iTerator = RequiredLabelLin.elements();
		while(iTerator.hasMoreElements()){
			String   key  = (String)iTerator.nextElement();
			if(!set.contains(key)){
				Mrui.logger.info("\na required label si absent"+ key);
				invalidCause = "label : "+ key + " is absent";
				throw new filerror("label : "+  key + " is absent");
			}
		}
		iTerator = ForbidenLabelLin.elements();
		while(iTerator.hasMoreElements()){
			String   key  = (String)iTerator.nextElement();
			if(set.contains(key)){
				Mrui.logger.info("\na forbiden label is present"+ key);
				invalidCause = "label : "+ key + " is present";
				throw new filerror("label : "+  key + " is present");
			}
		}

		String  obj = specialString.concat((Vector)LabelMap.get("##BLOCK="));
		// The value is parsed without cleaning, so any text around the number makes valueOf throw
		// NumberFormatException.
		int  nb = Integer.valueOf(obj).intValue();
		if(childBlock.size() != nb){
			Mrui.logger.info("\nthe number of child is not good : "+ nb);
			throw new filerror("the number of child is not good : "+ nb);
		}



	}
	/**
	 * A data block nested in a link block (parent not null) must also carry ##BLOCKID=; a
	 * top-level data block need not.
	 */
	private	void   checkDataBlock(Set set) throws filerror{
		Enumeration iTerator = RequiredLabelDat.elements();
		while(iTerator.hasMoreElements()){
			String   key  = (String)iTerator.nextElement();
			if(!set.contains(key)){
				Mrui.logger.info("\na required label si absent"+ key);
				invalidCause = "label : "+ key + " is absent";
				throw new filerror("label : "+  key + " is absent");
			}
		}

		iTerator = ForbidenLabelDat.elements();
		while(iTerator.hasMoreElements()){
			String   key  = (String)iTerator.nextElement();
			if(set.contains(key)){
				Mrui.logger.info("\na forbiden label is present"+ key);
				invalidCause = "label : "+ key + " is present";
				throw new filerror("label : "+  key + " is present");
			}

		}
		if(parent != null){
			if(!set.contains("##BLOCKID=")){
				Mrui.logger.info("\nthis block has no Block id label");
				throw new filerror("this block has no Block id label");
			}
		}
		checkDataClass(set);
	}
	/**
	 * Returns the cleaned data class; XYDATA and NTUPLES are also decoded, while the other
	 * accepted classes are only recorded and leave Signal null.
	 */
	private	String   checkDataClass(Set set) throws filerror{
		String  obj = specialString.concat((Vector)LabelMap.get("##DATACLASS="));
		String  tmp = specialString.cleanLabel(obj);
		if(tmp.equalsIgnoreCase("XYDATA")){
			DataClass = tmp;
			Enumeration iTerator = RequiredLabelXYDATA.elements();
			while(iTerator.hasMoreElements()){
				String   key  = (String)iTerator.nextElement();
				if(!set.contains(key)){
					Mrui.logger.info("\na required label si absent"+ key);
					invalidCause = "label : "+ key + " is absent";
					throw new filerror("label : "+  key + " is absent");
				}
			}
			obj = getValue("##NPOINTS=", LabelMap);
			obj = specialString.cleanLabel(obj);
			// Zero points passes this check; only a negative count is rejected.
			numberOfPoint = Integer.parseInt(obj);
			if(numberOfPoint < 0){
				invalidCause = "invalid number of points : "+ numberOfPoint;
				throw new filerror("invalid number of points : "+ numberOfPoint);
			}
			this.handleXYDATA();
			return tmp;

		}
		if(tmp.equalsIgnoreCase("XYPOINTS")){
			DataClass = tmp;
			return tmp;
		}
		if(tmp.equalsIgnoreCase("PEAK TABLE")){
			DataClass = tmp;
			return tmp;
		}
		if(tmp.equalsIgnoreCase("PEAK ASSIGNEMENTS")){
			DataClass = tmp;
			return tmp;
		}
		if(tmp.equalsIgnoreCase("NTUPLES")){
			Enumeration iTerator = RequiredLabelNTUPLES.elements();
			while(iTerator.hasMoreElements()){
				String   key  = (String)iTerator.nextElement();
				if(!set.contains(key)){
					Mrui.logger.info("\na required label si absent"+ key);
					invalidCause = "label : "+ key + " is absent";
					throw new filerror("label : "+  key + " is absent");
				}
			}
			DataClass = tmp;
			this.handleNTUPLES();
			return tmp;
		}
		Mrui.logger.info("invalid label caption : "+ tmp);
		throw new filerror("data class invalid : "+ tmp);
	}
	/**
	 * Decodes ##XYDATA= into values and Signal, scaling abscissas by XFACTOR and ordinates by
	 * YFACTOR.
	 */
	private	void  handleXYDATA()
	throws filerror{
		Vector  vec = (Vector)LabelMap.get("##XYDATA=");
		vec = specialString.concatToNumber(vec);

		double last  = Double.parseDouble(specialString.cleanLabel(getValue("##LASTX=", LabelMap)));
		double first = Double.parseDouble(specialString.cleanLabel(getValue("##FIRSTX=", LabelMap)));
		double xfact = Double.parseDouble(specialString.cleanLabel(getValue("##XFACTOR=", LabelMap)));
		double yfact = Double.parseDouble(specialString.cleanLabel(getValue("##YFACTOR=", LabelMap)));
		// Spacing between points, e.g. FIRSTX 0, LASTX 9.9 and 100 points give 9.9 / 99 = 0.1.
		double inc  = Math.abs((last - first)/(numberOfPoint-1.));
		String caption = (String)vec.elementAt(0);
		caption = specialString.cleanLabel(caption);

		if(caption.equalsIgnoreCase("(X++(Y..Y))") | caption.equalsIgnoreCase("(X++(R..R))") | caption.equalsIgnoreCase("(X++(I..I))")){
			// The class gains the caption on a second line, e.g. "XYDATA\n(X++(Y..Y))".
			DataClass = DataClass+'\n'+caption;
			values = getXYDATA(first, last, xfact, yfact, inc, numberOfPoint, vec);
			// the ordinates are the real part, or the imaginary part for (X++(I..I))
			Signal = new double[2][numberOfPoint];
			// Y..Y and R..R both fill row 0; only I..I fills row 1, and the other row stays all
			// zeros.
			Signal[caption.equalsIgnoreCase("(X++(I..I))") ? 1 : 0] = values[1];
		}
		else{
			invalidCause = "The caption of ##XYDATA is invalid : "+ caption;
			throw new filerror("The caption of ##XYDATA is invalid : "+ caption);
		}
	}
	/**
	 * Decodes the pages gathered by loadNtuples into Signal rows and reads phase, field, nucleus,
	 * frequency and delay labels.
	 */
	private	void   handleNTUPLES()
	throws filerror{
		String tmp = specialString.concat((Vector)LabelMap.get("##NTUPLES="));
		tmp = specialString.cleanLabel(tmp);
		// A caption differing from the data type is only logged, not rejected.
		if(!tmp.equalsIgnoreCase(DataType)){
			Mrui.logger.info("the ntuples caption is not the same as the dataclass caption");
		}
		boolean   isSpectrum = false;
		if(DataType.equals("NMRSPECTRUM")){
			isSpectrum = true;
		}

		Vector vecTmp = (Vector)LabelMap.get("##SYMBOL=");
		Vector  sybol = specialString.brokeInComaSeparated(vecTmp);
		vecTmp = (Vector)LabelMap.get("##VARDIM=");
		Vector  vardim = specialString.brokeInComaSeparated(vecTmp);
		vecTmp = (Vector)LabelMap.get("##VARFORM=");
		Vector  varform = specialString.brokeInComaSeparated(vecTmp);
		// the x range is read before brokeInComaSeparated cleans the values, which drops a '-'
		double l_first_x = Double.parseDouble(getValue("##FIRST=", LabelMap).split(",")[0].trim());
		double l_last_x = Double.parseDouble(getValue("##LAST=", LabelMap).split(",")[0].trim());
		vecTmp = (Vector)LabelMap.get("##FIRST=");
		Vector  first = specialString.brokeInComaSeparated(vecTmp);
		vecTmp = (Vector)LabelMap.get("##LAST=");
		Vector  last = specialString.brokeInComaSeparated(vecTmp);
		vecTmp = (Vector)LabelMap.get("##FACTOR=");
		Vector  factor = null;
		if(vecTmp != null){
			factor = specialString.brokeInComaSeparated(vecTmp);
		}
		else{
			// Without ##FACTOR= every variable gets factor 1.0; the four entries cover the
			// abscissa and up to three pages.
			factor = new Vector();
			factor.add("1.0");factor.add("1.0");factor.add("1.0");factor.add("1.0");
		}
		//end parse
		double first_fact = Double.parseDouble((String)factor.elementAt(0));
		// The point count is the second ##VARDIM= entry.
		numberOfPoint = Integer.parseInt((String)vardim.elementAt(1));
		if(numberOfPoint < 0){
			invalidCause = "invalid number of points : "+ numberOfPoint;
			throw new filerror("invalid number of points : "+ numberOfPoint);
		}
		// E.g. x from 0 to 0.511 with 512 points gives an increment of 0.511 / 511 = 0.001.
		double inc  = Math.abs((l_last_x - l_first_x)/(numberOfPoint-1.));
		if(isSpectrum == false){
			// An increment of 0.001 gives a StepTime of 1000 × 0.001 = 1.0.
			StepTime = 1000.* inc;
		}
		else{
			// x in Hz: the sampling interval (ms) of the signal of this spectrum
			StepTime = 1000. / (inc * numberOfPoint);
		}

		Signal  = new double[2][numberOfPoint];
		// decreasing abscissa: the values are reversed
		boolean change = false;
		// Only the ordinates are reversed below; the abscissa row of each page result is left as
		// read.
		if ((l_first_x - l_last_x ) > 0.){
			change = true;
		}
		//Get phasage
		String  get = getValue("##.PHASE0=", LabelMap);
		if(get != null){
			Ph0 = Double.parseDouble(get);
		}
		//Get H0
		get = getValue("##.FIELD=", LabelMap);
		if(get != null){
			B0 = Double.parseDouble(get);
		}
		//Get Nucleus
		get = getValue("##.OBSERVENUCLEUS=", LabelMap);
		if(get != null){
			Nucleus = specialString.cleanLabel(get);
		}
		//Get Frequency Transmit
		get = getValue("##.OBSERVEFREQUENCY=", LabelMap);
		if(get != null){
			// The frequency value is scaled by one million, e.g. 400.13 becomes 400130000.0.
			TransmitterFreq = Double.parseDouble(get) * 1000000.;
		}
		//Get delay
		get = getValue("##.DELAY=", LabelMap);
		if(get != null){
			get = specialString.extractFirstNumb(get);
			// Only the first number in the value is kept, then multiplied by 1000, e.g. 0.002
			// becomes 2.0.
			BeginTime = Double.parseDouble(get)*1000.;
		}
		// Page i must carry ##DATATABLE= and is matched with symbol 1+i; error messages count
		// pages from 1.
		for(int i=0; i < vecOfHash.size(); i++ ){
			HashMap map  = (HashMap)vecOfHash.elementAt(i);
			Object obj   = map.get("##DATATABLE=");
			if(obj == null){
				throw new filerror("no label DATA TABLE found in the page : " +(1+i));
			}
			Vector vecDat  =  (Vector)obj;
			vecDat = specialString.concatToNumber(vecDat);
			String caption = (String)vecDat.elementAt(0);
			caption = specialString.cleanLabel(caption);
			String symbol1 = (String)sybol.elementAt(0);
			String symbol2 = (String)sybol.elementAt(1+i);
			// With symbols X, R, I, page 0 must contain "(X++(R..R))" and page 1 "(X++(I..I))".
			int   indCompare = caption.indexOf("("+symbol1+"++("+symbol2+".."+symbol2+"))");
			if(indCompare == -1){
				invalidCause = "The caption of ##XYDATA is invalid : "+ caption;
				throw new filerror("The caption of ##XYDATA is invalid : "+ caption);
			}

			double present_fact = Double.parseDouble((String)factor.elementAt(1+i));
			double[][] rs = getXYDATA(l_first_x, l_last_x, first_fact, present_fact, inc, numberOfPoint, vecDat);
			if(change == true){
				rs[1] = reverseArray(rs[1], numberOfPoint);
			}
			// Signal has two rows, so a third page raises filerror, though only after that page
			// has been parsed.
			if(i >= Signal.length){
				invalidCause = "too many pages in NTUPLES";
				throw new filerror("too many pages in NTUPLES");
			}
			Signal[i] = rs[1];
		}
	}
	/**
	 * Parses the table lines after the caption at index 0 into abscissas (row 0) and scaled
	 * ordinates (row 1). The first number of a line is an abscissa scaled by first_fact; each
	 * later number is an ordinate whose abscissa is the previous one plus inc. For "100 5 6 7"
	 * with factors 1 this stores points (100,5), (100+inc,6) and (100+2·inc,7).
	 */
	private	double[][]  getXYDATA(double l_first_x, double l_last_x, double first_fact, double present_fact, double inc, int numberOfPoint, Vector vecDat)
	throws filerror{
		double[][] val = new double[2][numberOfPoint];
		int index_numb = 0;
		String tmpString = new String();
		for(int i = 1; i< vecDat.size(); i++){
			tmpString = (String)vecDat.elementAt(i);
			char tmpchar;
			int prest = 0;
			String value = new String("");
			for(int j=0; j < tmpString.length(); j++){
				tmpchar = tmpString.charAt(j);

				// Signs and dots do not split a token, so a number ends only at whitespace or at
				// the end of the line.
				if (Character.isDigit(tmpchar) | ((tmpchar == '+')| (tmpchar == '-') | (tmpchar == '.'))){
					 value = value + tmpchar;

					// At the end of a line prest tells the role: 1 means this is the line's first
					// ordinate, whose abscissa is already set; any other value derives the
					// abscissa from the previous point, so a lone number on the first line fails
					// the index check at -1.
					if( j == tmpString.length()-1){
						checkPointIndex(index_numb, numberOfPoint);
						// the first ordinate keeps the abscissa read before it
						if(prest != 1){
							checkPointIndex(index_numb - 1, numberOfPoint);
							val[0][index_numb] = val[0][index_numb-1] + inc;
						}
						val[1][index_numb] = Double.parseDouble(value)*present_fact;
						index_numb++;
						prest++;
						value = new String("");
					}
				}
				else {
					if(Character.isWhitespace(tmpchar) & !value.equals("")){
						// first number is the abscissa, the following ones are ordinates
						switch(prest){
							case 0 : {
								checkPointIndex(index_numb, numberOfPoint);
								val[0][index_numb] = Double.parseDouble(value)*first_fact;
								prest++;
								value = new String("");
								break;
							}
							case 1 : {
								checkPointIndex(index_numb, numberOfPoint);
								val[1][index_numb] = Double.parseDouble(value)*present_fact;
								prest++;
								value = new String("");
								index_numb++;
								break;
							}
							default : {
								checkPointIndex(index_numb - 1, numberOfPoint);
								checkPointIndex(index_numb, numberOfPoint);
								val[0][index_numb] = val[0][index_numb-1] + inc;
								val[1][index_numb] = Double.parseDouble(value)*present_fact;
								index_numb++;
								prest++;
								value = new String("");
								break;
							}

						}
					}
					// Any other character, including an exponent letter, raises filerror.
					if(!Character.isWhitespace(tmpchar) ){
						invalidCause = "non digit value in XYDATA ";
						throw new filerror("non digit value in XYDATA ");
					}
				}
			}
		}
		// Too few points is only logged; the unfilled entries keep their default value of zero.
		if(index_numb != numberOfPoint){
			Mrui.logger.info("found less points than expexted");
		}
		return   val;
	}
	/**
	 * Rejects indexes outside 0 to numberOfPoint-1, which covers both surplus points and the -1
	 * looked up for a missing previous point.
	 */
	private	void  checkPointIndex(int index, int numberOfPoint)
	throws filerror{
		if(index < 0 || index >= numberOfPoint){
			invalidCause = "more points than expected in XYDATA";
			throw new filerror("more points than expected in XYDATA");
		}
	}
    /**
     * Builds, in order, an optional title marker, AQMOD as Double, NUCLEUS as raw text, TD as
     * Integer, SFO1 scaled by one million, SWH and DE, so positions shift by one when a marker is
     * present.
     */
    public	Vector  getBru(){
    	Vector   vec = new Vector();
		String  key = "##TITLE=";
		String   value = getValue(key ,LabelMap);
		// Once the first marker is found, value becomes exactly that marker, so the second test
		// cannot also match and at most one marker is added.
		if(value.indexOf("UXNMR") != -1){
			value = "UXNMR";
			vec.add(value);
		}
		if(value.indexOf("WINNMR") != -1){
			vec.add("WINNMR");
		}

		key = "##$AQMOD=";
		String obj = getValue(key, LabelMap);
		double aqmod = Double.parseDouble(obj);
		vec.add(new Double(aqmod));

		key = "##$NUCLEUS=";
		obj = getValue(key, LabelMap);
		vec.add(obj);

		key = "##$TD=";
		obj = getValue(key, LabelMap);
		int td = Integer.parseInt(specialString.cleanLabel(obj));
		vec.add(new Integer(td));

		key = "##$SFO1=";
		obj = getValue(key, LabelMap);
		double tr = Double.parseDouble(obj)*1000000.;
		vec.add(new Double(tr));

		key = "##$SWH=";
		obj = getValue(key, LabelMap);
		double swh = Double.parseDouble(obj);
		vec.add(new Double(swh));

		key = "##$DE=";
		obj = getValue(key, LabelMap);
		double de = Double.parseDouble(obj);
		vec.add(new Double(de));
		return vec;
	}
}
