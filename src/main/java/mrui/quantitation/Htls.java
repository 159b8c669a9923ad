/*
 * Passes false, true as the last two Svd arguments in every constructor.
 */
package mrui.quantitation;

import mrui.Data;
import mrui.Mrui;

public class Htls extends Svd {

		public Htls(Mrui mrui) {
		super(mrui,false,true);
	}
	
	public Htls(Mrui mrui,int nb,int ippp) {
		super(mrui,nb,ippp,false,true);
	}
	
	public Htls(Mrui mrui, Data data,int nberror,int NBIO,int NB,boolean filter,boolean errMin) 
	{
		super(mrui,data,nberror,NBIO,NB,filter,errMin,false,true);
    }
		
}
