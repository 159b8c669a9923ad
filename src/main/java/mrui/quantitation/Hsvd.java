/*
 * Passes false, false as the last two Svd arguments in every constructor.
 */
package mrui.quantitation;

import mrui.Data;
import mrui.Mrui;

public class Hsvd extends Svd {

		public Hsvd(Mrui mrui) {
		super(mrui,false,false);
	}
	
	public Hsvd(Mrui mrui,int nb,int ippp) {
		super(mrui,nb,ippp,false,false);
	}
	
	public Hsvd(Mrui mrui, Data data,int nberror,int NBIO,int NB,boolean filter,boolean errMin) 
	{
		super(mrui,data,nberror,NBIO,NB,filter,errMin,false,false);
    }
		
}
