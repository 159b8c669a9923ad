/*
 * Passes true, true as the last two Svd arguments, in each of the three constructors.
 */
package mrui.quantitation;

import mrui.Data;
import mrui.Mrui;

public class Hltls extends Svd {

	public Hltls(Mrui mrui) {
		super(mrui,true,true);
	}
	
	public Hltls(Mrui mrui,int nb,int ippp) {
		super(mrui,nb,ippp,true,true);
	}
	
	public Hltls(Mrui mrui, Data data,int nberror,int NBIO,int NB,boolean filter,boolean errMin) 
	{		
       super(mrui, data,nberror,NBIO,NB,filter,errMin,true,true);
    }

	
}
