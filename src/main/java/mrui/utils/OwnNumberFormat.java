/*
 * Turns numbers into short display strings: magnitudes from 0.01 to 1000 get plain decimals,
 * others get scientific notation with two decimals, and integral values can be printed as bare
 * digits.
 */
package mrui.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class OwnNumberFormat {
	
	private NumberFormat nf1 = NumberFormat.getInstance();
	private NumberFormat nf2 = NumberFormat.getInstance();
	private DecimalFormat df = new DecimalFormat("0.00E0");
	private DecimalFormat dfInt = new DecimalFormat("0");
	String str;
	public OwnNumberFormat() {
		nf1.setMaximumFractionDigits(2);
		nf2.setMaximumFractionDigits(4);
		nf1.setMinimumFractionDigits(2);
		nf2.setMinimumFractionDigits(4);
	}
	
	
	/**
	 * Example in a dot-decimal locale: 0.5 takes the four-decimal branch and gives 0.5000; 12
	 * gives 12.00, and the trailing zeros are then cut to 12; 12345 gives 1.23E4. A null argument
	 * fails when it is unboxed.
	 */
	public String ownFormat(Double f){
		// scientific notation outside [0.01, 1000], plain digits inside
		if((Math.abs(f) < 0.01) || (Math.abs(f) > 1000)){
			// cut off very small values
			if (Math.abs(f) < 1e-10) return("0");
			str = df.format(f.doubleValue()) ;
		}else if(Math.abs(f) < 1){
			str = nf2.format(f);
		}else{
			str = nf1.format(f);
		}
		if(str.endsWith(",00") || str.endsWith(".00")){
			str = str.substring(0, str.length() - 3);
		}
		return str;
	}
	public String ownFormat(double f){
		// scientific notation outside [0.01, 1000], plain digits inside
		if((Math.abs(f) < 0.01) || (Math.abs(f) > 1000)){
			// cut off very small values
			if (Math.abs(f) < 1e-10) return("0");
			str = df.format(f) ;
		}else if(Math.abs(f) < 1){
			str = nf2.format(f);
		}else{
			str = nf1.format(f);
		}
		if(str.endsWith(",00") || str.endsWith(".00")){
			str = str.substring(0, str.length() - 3);
		}
		
		return str;
	}
	
	/**
	 * Returns digits only when the value equals its int cast, so 3.0 gives 3, while 3.5, NaN or a
	 * value past the int range gives an empty string.
	 */
	public String ownIntegerFormat(Double f){
		if(f.doubleValue() == (int)f.doubleValue()) return dfInt.format(f.doubleValue());
		else return "";	
	}

	public String ownIntegerFormat(double f){
		if(f == (int)f) return dfInt.format(f);
		else return "";	
	}

}
