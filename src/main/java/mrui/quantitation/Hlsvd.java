/*
 * Passes true, false as the last two Svd arguments, in each of the three constructors.
 */
package mrui.quantitation;

import mrui.Data;
import mrui.Mrui;

public class Hlsvd extends Svd {

	public Hlsvd(Mrui mrui) {
		super(mrui,true,false);
	}
	
	public Hlsvd(Mrui mrui,int nb,int ippp) {
		super(mrui,nb,ippp,true,false);
	}
	
	public Hlsvd(Mrui mrui, Data data,int nberror,int NBIO,int NB,boolean filter,boolean errMin) 
	{		
       super(mrui, data,nberror,NBIO,NB,filter,errMin,true,false);
    }
	
}
