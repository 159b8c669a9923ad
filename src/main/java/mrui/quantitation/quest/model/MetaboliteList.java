package mrui.quantitation.quest.model;

import mrui.Mrui;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * I hold the metabolites keyed by their name. I can write the
 * metabolites to a stream and read them back in.
 *
 */
public class MetaboliteList implements Serializable {
    /**
     * Keys are metabolite names and values are Metabolite objects. Every positional method below
     * relies on the order this table's key enumeration gives, which is not insertion order and may
     * change when entries are added or removed.
     */
    private Hashtable metaboliteList=new Hashtable();
   
    /**
     * I retrieve a metabolite by its name.
     *
     * @param cas_id name of the metabolite you're looking for
     * @return the metabolite stored under cas_id, or null if there is none
     */
    public Metabolite getMetabolite(String cas_id) {
        // Returns null when no metabolite is stored under this name.
        return (Metabolite) metaboliteList.get(cas_id);
    }
    
    /**
     * Getter for property size.
     * Reports the number of metabolites in my metaboliteList.
     * @return Value of property size.
     */
    public int getSize() {
        return metaboliteList.size();
    }
    
    /**
     * I add up all the peaks in all the metabolites.
     *
     * @return Number of peaks in all metabolites together.
     */
    public int getNbPeaks() {
    	// Sums getSize() over all metabolites. The array-sized methods below depend on this total
    	// matching what they copy.
    	int tot = 0;
    	Enumeration e = metaboliteList.keys();
    	
    	while (e.hasMoreElements()) {
    		String cas_id = (String)e.nextElement();
    		Metabolite curmet =(Metabolite) metaboliteList.get(cas_id);
    		tot = tot + curmet.getSize();
    	}
    	return tot;		
    	
    }
    
    /**
     * I iterate through the whole list and find the smallest
     * damping found in the list (not of the metabolites, the
     * different metabolites don't have a damping parameter), but
     * of the peaks within the metabolites within the list.
     *
     * @return the smallest damping parameter anywhere in the list.
     */
    public double getMinDamp() {
        // Stays Double.MAX_VALUE when the list is empty.
        double minD=Double.MAX_VALUE;
        double tmpD;
        Enumeration e=metaboliteList.keys();
        
        
        while(e.hasMoreElements()) {
            String cas_id=(String) e.nextElement();
            Metabolite curmet=(Metabolite) metaboliteList.get(cas_id);
            tmpD=curmet.getMinDampMet();
            if(tmpD<minD) minD=tmpD;
        }
        return minD;
    }

    
    /**
     * I tell how many peaks each metabolite has
     *
     * @return vector of numbers indicating how many peaks per metabolite
     */  
    
    public int[] getNbPerMet() {
    	
    	// Filled in key-enumeration order, so index i matches the i-th name from getNameList().
    	int[] tempo=new int[getSize()];
    	int i=0;
    	
    	Enumeration e=metaboliteList.keys();
    	
        
    	while(e.hasMoreElements()) {
            String cas_id=(String) e.nextElement();
            Metabolite curmet=(Metabolite) metaboliteList.get(cas_id);
            tempo[i]=curmet.getSize();
            i++;	
    	}
    	return tempo;
    }
    
    /**
     * I tell how many peaks each metabolite has, skipping the excluded ones.
     *
     * @param exin positions (zero-based) of the metabolites to exclude
     * @param exnum number of entries of exin to use
     * @return vector of numbers indicating how many peaks per metabolite
     */  
    
    public int[] getNbPerMet(int[] exin,int exnum) {
    	
    	// Assumes exin holds exnum distinct positions, each within range. A duplicate or
    	// out-of-range position leaves the array too long or overruns it.
    	int[] tempo=new int[getSize()-exnum];
    	int counti=0;
    	int nu=0;
    	int go1;
    	
    	Enumeration e=metaboliteList.keys();
    	
        
    	while(e.hasMoreElements()) {
    		go1=0;
            String cas_id=(String) e.nextElement();
            for(int j=0;j<exnum;j++) {
            	
            	// counti counts every key, excluded or not, so exin positions refer to the full
            	// enumeration order and not to the filtered result.
            	if(counti==exin[j]) go1=1;
            }	
            if(go1==0){
	            Metabolite curmet=(Metabolite) metaboliteList.get(cas_id);
	            tempo[nu]=curmet.getSize();
	            nu++;
            }
            counti++;	
    	}
    	return tempo;
    }
    
    
    public Enumeration keys() {return metaboliteList.keys();}
    public Enumeration elements() {return metaboliteList.elements();}
    public void clear() {metaboliteList.clear();}
    public void remove(String key) {metaboliteList.remove(key);}
    
    /**
     * An existing entry is never replaced. A second add under the same name is silently ignored.
     */
    public void add(String cas_id,Metabolite met0) {
    	
    	boolean cond=false;
    	 cond=metaboliteList.containsKey(cas_id);
    	 
    	 if(cond==false) metaboliteList.put(cas_id,met0);
    }
    
    /**
     * I list the names of the metabolites in my metaboliteList.
     *
     * @return Vector containing the names of all the metabolites in the metaboliteList
     */
    public Vector getNameList() {
        //Creates a Vector that contains the cas_ids of all the metabolites in the List
        Vector namelist=new Vector();
        Enumeration e=metaboliteList.keys();
        while(e.hasMoreElements()) {
            String cas_id=(String) e.nextElement();
            namelist.addElement(cas_id);
        }
        return namelist;
    }
    
     /**
     * I list the names of the metabolites specified in the passed list.
     *
     * @param conc List of the metabolites to be included.
     * @returns Vector containing the string form of every element of conc
     */
    public Vector getNameList(List conc) {
        //Creates a Vector that contains the names of all the metabolites specified in conc
        
        int j=conc.size();
        Vector namelist=new Vector();
        int i;
        // Only converts the elements of conc to strings. It never checks whether they are stored
        // here.
        for(i=0;i<j;i++) namelist.addElement(conc.get(i).toString());
        return namelist;
    }
    
    /**
     * I list the names of the metabolites
     * not specified in the passed list. I select all the metabolites that correspond to
     * the complementary of the metabolites specified in the passed list.
     *
     * @param exin positions (zero-based) of the metabolites to exclude
     * @param exnum number of entries of exin to use
     * @returns Vector containing the cas_ids of the metabolites not specified by the first two arguments
     */
    public Vector getNameList(int[] exin,int exnum) {
        //Creates a Vector that contains the names of all the metabolites
        Vector namelist=new Vector();
        Enumeration e=metaboliteList.keys();
        int counti=0;
        int i,go1;
        while(e.hasMoreElements()) {
        	go1=0;
        	String cas_id=(String) e.nextElement();
            for(i=0;i<exnum;i++) {
            	
            	// Uses the same positional convention as getNbPerMet(int[],int), so the two
            	// results line up entry for entry.
            	if(counti==exin[i]) {go1=1;}
            }	
            if(go1==0) namelist.addElement(cas_id);
        	
            
            counti++;
        }
        return namelist;
    }
    
    /**
     * I create a form list from the information stored
     * in the metabolites whose names are in netobj.
     *
     * @param netobj Vector containing the names of the presumed metabolite arrangement.
     * @param nb number of entries of netobj to use
     * @returns int array containing the form of each matching metabolite
     */
    public int[] getFormList(Vector netobj,int nb) {
        
        // Results follow this table's key order, not the order of netobj. If netobj repeats a
        // name, that name is counted twice and can overrun the nb slots.
        int[] forms=new int[nb];
        int i=0;
        Enumeration e=metaboliteList.keys();
        while(e.hasMoreElements()) {
            String cas_id=(String) e.nextElement(); //cas_id
            //I search the metabolite properties for specific cas_ids.
            
            int j;
            for (j=0;j<nb;j++) {
            	
                 if(cas_id.compareTo((String) netobj.elementAt(j))==0) {
                    forms[i]=((Metabolite) metaboliteList.get(cas_id)).getForm();
                    i++;
                }
            }
        }
        return forms;
    }
    
    /**
     * I create a form list from the information stored
     * in the metabolites named in the passed list, in the order of that list.
     */
    
    public int[] getFormList(List objsel,int objcnt) {
        
        // Unlike the Vector version, results follow objsel order. objcnt must be at least
        // objsel.size(), and a name that is not stored gives a NullPointerException.
        int[] forms=new int[objcnt];
        int j=objsel.size();
        for (int i=0;i<j;i++) {
            String cas_id=objsel.get(i).toString();
            forms[i]=((Metabolite) metaboliteList.get(cas_id)).getForm();
        }
        
        return forms;
    }
    
    /**
     * I create a form list from the information stored
     * in each metabolite
     *
     * @return form integer array of forms of all metabolites
     */
    public int[] getFormList() {
        
        // Peak form codes: -1 for the "sig#0" signal, 1 for Gaussian damping, 0 otherwise.
        int[] forms=new int[getSize()];
        int i=0;
        Enumeration e=metaboliteList.keys();
        while(e.hasMoreElements()) {
            String cas_id=(String) e.nextElement();
            forms[i]= ((Metabolite) metaboliteList.get(cas_id)).getForm();
            i++;
            }
        return forms;
    }
    
    
     /**
     * I tell the mean damping values for each metabolite
     *
     * @return Mean dampings for all the metabolites in all the metaboliteList
     */
    
    public double[] getMeanDamp() {
    	double[] mDamps = new double[getSize()];
    	int i=0;
    	Enumeration e=metaboliteList.keys();
        while(e.hasMoreElements()) {
            String cas_id=(String) e.nextElement();
            Metabolite currentmet=((Metabolite) metaboliteList.get(cas_id));
            mDamps[i]=currentmet.getMeanDamp();
            i++;
            }
     return mDamps;
    }
    
    
     /**
     * I tell the mean dampingslope values for each metabolite
     *
     * @return Mean dampingslopes for all the metabolites in all the metaboliteList
     */
    
    public double[] getMeanDampr() {
    	double[] mDampsr = new double[getSize()];
    	int i=0;
    	Enumeration e=metaboliteList.keys();
        while(e.hasMoreElements()) {
            String cas_id=(String) e.nextElement();
            Metabolite currentmet=((Metabolite) metaboliteList.get(cas_id));
            mDampsr[i]=currentmet.getMeanDampr();
            i++;
            }
     return mDampsr;
    }
 
    
    /**
     * I give the requested parameter for each peak of each metabolite (i starts from 0 with phase).
     *
     * @param int index defining which parameter family is wanted
     * @return the requested parameter for all the peaks in all the metaboliteList
     */
    public double[] getParams(int i) {
    	// Concatenates each metabolite's per-peak values in key order. For example, sizes 2 and 3
    	// give five values, with the second metabolite's values at indices 2 to 4.
    	int nb=getNbPeaks();
    	double[] dummy=new double[nb];
    	double[] tempo=new double[nb];
    	double[] res=dummy;
    	int nu=0;
    	
    	Enumeration e=metaboliteList.keys();
        while(e.hasMoreElements()) {
            String cas_id=(String) e.nextElement();
            Metabolite curmet=((Metabolite) metaboliteList.get(cas_id));
        	dummy=curmet.getParams(i);
        	int curnb=curmet.getSize();
        	
        	for (int j=0; j<curnb;j++) {
        		
        		tempo[nu+j]=dummy[j];
        				}
        	nu=nu+curnb;
        	
        	}
        
        	res=tempo;
        	
     return res;
    }
    
    
    /**
     * I give the requested parameter for each peak of each selected metabolite (i starts from 0 with phase).
     *
     * @param int index defining which parameter family is wanted
     * @return the requested parameter for all the peaks in the selected metabolites
     */
    public double[] getParams(int i,int[] exin,int exnum,int back) {
    	// back must equal the total peak count of the excluded metabolites, or the copy either
    	// overruns the array or leaves zeros at its end.
    	int nb=getNbPeaks()-back;
    	double[] dummy=new double[nb];
    	double[] tempo=new double[nb];
    	double[] res=dummy;
    	int nu=0;
    	int counti=0;
    	int go1;
    	
    	Enumeration e=metaboliteList.keys();
        while(e.hasMoreElements()) {
        	go1=0;
            String cas_id=(String) e.nextElement();
            for (int j=0; j<exnum;j++) {
            	
            	if(counti==exin[j]) go1=1;
            }	
            if(go1==0) {
            	Metabolite curmet=((Metabolite) metaboliteList.get(cas_id));
        		dummy=curmet.getParams(i);
        		int curnb=curmet.getSize();
        		for (int k=0; k<curnb;k++) {
        		
        			tempo[nu+k]=dummy[k];
        					}
        		nu=nu+curnb;
            }
        	counti++;
        	
        	}
        
        	res=tempo;
        	
     return res;
    }
    
    
    
    /**
     * I change the requested parameter for a specific metabolite (i starts from 0 with phase).
     *
     * @param int index defining which parameter family is wanted and new parameter values
     */
    
    public void changeParams(int i,String par, double[] value) {
    	int nb=getNbPeaks();
    	double[] dummy=new double[nb];
    	double[] tempo=new double[nb];
    	int nu=0;
    	
        Enumeration e=metaboliteList.keys();
        
        
        while(e.hasMoreElements()) {
            String cas_id=(String) e.nextElement();
            // Only the metabolite named par is changed. An unknown name changes nothing.
            if(cas_id.compareTo(par)==0) {
            	Metabolite curmet=((Metabolite) metaboliteList.get(cas_id));
            	curmet.setParams(i,value);
            }
        	
        	}
        	
    }
    
    
    /**
     * I give one parameter of the first peak for each metabolite (i starts from 0 with phase).
     *
     * @param int index defining which parameter family is wanted
     */
    
    public double[] getOnePeakPerMet(int i) {
    	double[] dummy=new double[getSize()];
    	
    	int nu=0;
    	int pu;
    	
        Enumeration e=metaboliteList.keys();
        
        
        while(e.hasMoreElements()) {
            String cas_id=(String) e.nextElement();
            Metabolite curmet=((Metabolite) metaboliteList.get(cas_id));
            
            double[] dum2=new double[curmet.getSize()];
            pu=0;
            // Reads only the first peak's value, so a metabolite with no values here throws.
            dummy[nu]=curmet.getParams(i)[pu];
            nu++;
        	}
        	
    return dummy;
    }
    
    
     /**
     * I give the desired signal back for each metabolite.
     *
     * @param max int corresponding to the total number of points
     * @param dwell_time double corresponding to the dwell time used to generate signal
     * @param phase double corresponding to the zero order phase added to the signal
     * @param shift double corresponding to the time shift added to the signal
     * @para AllMet List containing the names of all the metabolites in metaboliteList
     * @return time-domain signals for all the metabolites in AllMet
     */
    
    public double[][][] getSignals(int max,double dwell_time,double phase,double shift,List AllMet) {
    	
    	return getSignals(max,0,dwell_time,phase,shift,false,AllMet);
    	
    	
    }
     
    /**
     * I get signals back for each metabolite.
     *
     * @param max int corresponding to the total number of points
     * @param start int corresponding to the first point at which to start sampling
     * @param dwell_time double corresponding to the dwell time used to generate signal
     * @param phase double corresponding to the zero order phase added to the signal
     * @param shift double corresponding to the time shift added to the signal
     * @param check boolean indicating if double sided signal required
     * @para AllMet list containing the names of all the metabolites in metaboliteList
     * @return time-domain signals for all the metabolites in AllMet
     */
    
    public double[][][] getSignals(int max,int start,double dwell_time,double phase,double shift,boolean check,List AllMet) {
    	int tempo=0;
    	int i=0;
    	int j;
    	double tmpd;
        String cas_id;
        
        j=AllMet.size();
        
        // Rows follow the order of AllMet, not key order. AllMet must name only stored metabolites
        // and hold at most getSize() entries.
        double[][][] allsignal=new double[getSize()][2][max];
        for (i=0;i<j;i++) {
            cas_id=AllMet.get(i).toString();
            
            // the background model gets no time shift
            if(cas_id.compareTo("BackModel")==0) {tmpd=0.0;} else {tmpd=shift;}
            Metabolite curmet=((Metabolite) metaboliteList.get(cas_id));
            
            tempo=curmet.getSize();
            
            
            double[][] tmpsignal=new double[2][max];
            // A metabolite whose first peak is "sig#0" takes the mode-2 signal path, ignoring
            // check and start.
            if(curmet.getPeak(0).getName().equals("sig#0")) {tmpsignal=curmet.getSignal(max,dwell_time,phase,tmpd,2);} else 
            if(check) tmpsignal=curmet.getSignal(max,start,dwell_time,phase,tmpd,check);
         	else tmpsignal=curmet.getSignal(max,dwell_time,phase,tmpd);
        	for(int k=0;k<max;k++) {
           		
           		allsignal[i][0][k]=tmpsignal[0][k];
           		allsignal[i][1][k]=tmpsignal[1][k];
           		}
        	}
        	
        	
     return allsignal;
    }
    
    /**
     * I get the signals back for each selected metabolite.
     *
     * @param max int corresponding to the total number of points
     * @param start int corresponding to the first point at which to start sampling
     * @param dwell_time double corresponding to the dwell time used to generate signal
     * @param phase double corresponding to the zero order phase added to the signal
     * @param shift double corresponding to the time shift added to the signal
     * @param check boolean indicating if double sided signal required
     * @param exin positions (zero-based) of the metabolites to exclude
     * @param exnum number of entries of exin to use
     * @return time-domain signals for all the metabolites not excluded
     */
    
    public double[][][] getSignals(int max,int start,double dwell_time,double phase,double shift,boolean check,
    int[] exin,int exnum) {
    	double[][] cursignal=new double[2][max];
    	int tempo=0;
    	int i=0;
    	int go1;
    	int counti=0;
    	int j;
    	int nu=0;
    	
    	
    	
    	Enumeration e=metaboliteList.keys();
        String cas_id;
        
        
        // Rows are packed without gaps, so row nu is the nu-th metabolite that was not excluded.
        double[][][] allsignal=new double[getSize()-exnum][2][max];
        while(e.hasMoreElements()) {
        	go1=0;
            cas_id=(String) e.nextElement();
            for (j=0; j<exnum;j++) {
            	
            	if(counti==exin[j]) go1=1;
            }	
            if(go1==0) {
            	Metabolite curmet=((Metabolite) metaboliteList.get(cas_id));
            	tempo=curmet.getSize();
            	double[][] tmpsignal=new double[2][max];
            	if(check) tmpsignal=curmet.getSignal(max,start,dwell_time,phase,shift,check);
         		else tmpsignal=curmet.getSignal(max,dwell_time,phase,shift);
        		for(int k=0;k<max;k++) {
           		
           			allsignal[nu][0][k]=tmpsignal[0][k];
           			allsignal[nu][1][k]=tmpsignal[1][k];
           			}
            nu++;	
            }
            counti++;
        	}
        	
        	
     return allsignal;
    }
    
    /**
     * I tell what the concentrations are set to in each metabolite.
     *
     * @return vector containing the concentrations contained in each metabolite
     */
    public double[] getConcentrations() {
        int i=0;
        String cas_id;
        Enumeration e=metaboliteList.keys();
        double[] conclist=new double[getSize()];
        while(e.hasMoreElements()) {
            cas_id=(String) e.nextElement();
            Metabolite met=(Metabolite) metaboliteList.get(cas_id);
            String conc=met.getConcentration();
            // Drops the first six characters of the concentration string before parsing. A shorter
            // string or a non-numeric remainder throws.
            conclist[i]=new Double(conc.substring(6).toString()).doubleValue();
            i++;
            }
        return conclist;
    }
        
     /**
     * I give the time-domain signal of a selected metabolite
     *
     * @param max int corresponding to the total number of points
     * @param start int corresponding to the first point at which to start sampling
     * @param dwell_time double corresponding to the dwell time used to generate signal
     * @param phase double corresponding to the zero order phase added to the signal
     * @param shift double corresponding to the time shift added to the signal
     * @param check boolean indicating if double sided signal required
     * @para tochose integer corresponding to the metabolite we want to have the signal of
     * @return double[2][max] containing real and imaginary part of the signal
     */
    
    public double[][] getSignalSpec(int max,int start,double dwell_time,double phase,double shift,boolean check,
    int tochose) {
    	double[][] syn=new double[2][max];
    	
    	int j,i=0,go1;
    	String cas_id;
        Enumeration e=metaboliteList.keys();
        
        while(e.hasMoreElements()) {
        	go1=0;
            cas_id=(String) e.nextElement();
            // tochose is a zero-based position in key order. If it is out of range, the result
            // stays an all-zero array.
            if(i==tochose) go1=1;
            if(go1==1) {
            	Metabolite curmet=((Metabolite) metaboliteList.get(cas_id));
            	int tempo=curmet.getSize();
            	if(check) syn=curmet.getSignal(max,start,dwell_time,phase,shift,check);
         		else syn=curmet.getSignal(max,dwell_time,phase,shift);
        		
           		}
           	i++;
        	}
     return syn;
    } 
     
     
     
     /**
     * I give the double sided signals of the different metabolites back.
     *
     * @param max int corresponding to the total number of points
     * @param start int corresponding to the first point at which to start sampling
     * @param dwell_time double corresponding to the dwell time used to generate signal
     * @param phase double corresponding to the zero order phase added to the signal
     * @param shift double corresponding to the time shift added to the signal
     * @return Vector containing the signal of each metabolite
     */
    
    public Vector regenerateSignals(int max,int start,double dwell_time,double phase,double shift) {
    	Vector cursignal=new Vector();
    	
    	double[][] res=new double[2][max];
    	Metabolite curmet = new Metabolite();
        Enumeration e=metaboliteList.keys();
    	int i=0;
    	while(e.hasMoreElements()) {
    		String cas_id=(String) e.nextElement();
    		curmet=((Metabolite) metaboliteList.get(cas_id));
    		// Always asks for the double-sided signal (check=true) starting at start.
    		res=curmet.getSignal(max,start,dwell_time,phase,shift,true);
    		cursignal.add(res);
       		}
    		return cursignal;
    }
   
    public void print() {
    	Mrui.logger.info("*********** Printing the metabolite List ***********\n");
    	Enumeration e=metaboliteList.keys();
    	while(e.hasMoreElements()) {	
    		String cas_id=(String) e.nextElement();
    		Mrui.logger.info("Metabolite "+cas_id);
    		((Metabolite) metaboliteList.get(cas_id)).print();
    	}
    }
    
    public void writeObject(ObjectOutputStream oos) throws IOException {
    	Enumeration e=metaboliteList.keys();
    	// The stream format is the count, then for each metabolite a UTF name followed by that
    	// metabolite's own data. A metabolite with "sig#0" first is written in its extended form.
    	oos.writeInt(metaboliteList.size());
    	while(e.hasMoreElements()) {
    		String cas_id=(String) e.nextElement();
                oos.writeUTF(cas_id);
                if(((Metabolite) metaboliteList.get(cas_id)).getPeak(0).getName().equals("sig#0")) ((Metabolite) metaboliteList.get(cas_id)).writeObject(oos,true);
                else ((Metabolite) metaboliteList.get(cas_id)).writeObject(oos);
    	}
    }
    
    public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
    	String which="ok",dummy="";
        int nbLine;
        nbLine=ois.readInt();
        for(int i=0;i<nbLine;i++) {
        	// which carries state between iterations. After a non-"ok" result, later entries are
        	// read with the plain format.
        	if(which.compareTo("ok")==0) {
            	dummy=ois.readUTF();
                Mrui.logger.info(dummy);
            	Metabolite met=new Metabolite();
            	// The returned string decides how the following data are read.
            	which=met.readObject(ois,true);
            	metaboliteList.put(dummy,met);
                // a result other than "ok" is the name of the next metabolite
                if(which.compareTo("ok")!=0) {
                	dummy=which;
                	Metabolite met1=new Metabolite();
                	which=met1.readObject(ois,false);
                    Mrui.logger.info(dummy);
                	metaboliteList.put(dummy,met1);
                	// The extra read consumes one entry, so the loop counter is advanced to keep
                	// the total at nbLine.
                	i++;
                }  else which="ok";
            } else {
            	dummy=ois.readUTF();
                Mrui.logger.info(dummy);
            	Metabolite met=new Metabolite();
            	met.readObject(ois,false);
            	metaboliteList.put(dummy,met);
            }
        }
    }
}
