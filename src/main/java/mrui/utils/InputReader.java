/*
 * Reads "key = value" lines from a reader and passes each value to a Callback registered under its
 * key. Each value is first checked by the callback's ok, which parses it into fields that the
 * subclasses keep, and only then passed to callback, so an implementation can use the parsed
 * arrays there. The words help, run and quit are reserved: help lists the keys, run ends reading
 * successfully and quit abandons it. A malformed line stops reading with false unless retry mode
 * is on.
 */
package mrui.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class InputReader {
	private Hashtable table;
	public InputReader() {
		table = new Hashtable();
	}
	public void addKey(String key,Callback callback) throws Exception {
		// Rejects keys that read would misparse: '=' would be split off, a leading '#' marks a
		// comment, and reserved words are matched before lookup; an empty key throws from charAt.
		if(key.indexOf('=')!=-1) throw new Exception("The key ("+key+") must not contains '='.");
		if(key.charAt(0)=='#') throw new Exception("The key ("+key+") must not begin with '#'.");
		if(key.equals(help) || key.equals(run) || key.equals(quit))
			throw new Exception("The key must be different from "+help+", "+quit+" and "+run+".");
		if(table.containsKey(key)) throw new Exception("The key "+key+" is already in the table.");
		table.put(key,callback);
	}
	public void clear() {
		table.clear();
	}
	
	public void setRetryIfFail(boolean t) {
		retryIfFail = t;
	}
	boolean retryIfFail = false;
	public boolean read(BufferedReader in) throws IOException {
		String line;
		Callback callback;
		String[] split;
		mainloop:
		while(true) {
			line = in.readLine();
			// Only an empty line or one whose first character is '#' is skipped; a line of spaces
			// reaches the format check below as an empty key.
			if(line!=null && (line.length()==0 || line.charAt(0)=='#'))
				continue;
			// End of input acts like run, so read returns true.
			if(line==null) break mainloop;
			// The limit of 2 keeps any further '=' in the value, so "a = b=c" gives key "a" and
			// value " b=c".
			split  = line.split("=",2);
			String key = split[0].trim();
			
			if(key.equals(run)) break mainloop;
			else if(key.equals(quit)) return false;
			else if(key.equals(help)) {
				System.out.println(" allowed keys are :");
				// Keys print in the table's enumeration order, which need not match the order they
				// were added.
				Enumeration en = table.keys();
				while(en.hasMoreElements())
					System.out.println("  * "+en.nextElement());
				continue mainloop;
			}
			if(split.length==1) {
				System.out.println("wrong format : '=' is missing for key "+key);
				printUsage();
				if(!retryIfFail) return false;
				else continue mainloop;
			}
			callback = (Callback)table.get(key);
			if(callback==null) {
				System.out.println("unknown key : "+key);
				printUsage();
				if(!retryIfFail) return false;
				else continue mainloop;
			} else {
				if(!callback.ok(split[1])) {
					System.out.println(callback.getMessage());
					if(!retryIfFail) return false;
					else continue mainloop;
				} else {
					// A failing callback ends reading in strict mode; in retry mode the loop just
					// reads the next line.
					if(!callback.callback(split[1])) {
						if(!retryIfFail) return false;
					}
				}
			}
		}
		return true;
	}
	private void printUsage() {
		System.out.println("type \""+help+"\" for the list of the keys,");
		System.out.println("type \""+run+"\" to begin the program");
		System.out.println("type \""+quit+"\" to abandon");
		System.out.println("type \"key = value\" to give a value");
		System.out.println("line beginning by \"#\" are comment");
	}
	private static String help = "help";
	private static String run = "run";
	private static String quit = "quit";
	
	
	public abstract static class Callback {
		public abstract boolean callback(String input);
		protected String message = "";
		protected Callback(int nbElementRequired) {
			this.nbEltReq = nbElementRequired;
		}
		protected Callback() {}
		protected int nbEltReq = -1;
		protected String[] strValues;
		public String getMessage() {
			return message;
		}
		public boolean ok(String input) {
			// Splitting the trimmed value on runs of whitespace makes "1  2 3" three fields, while
			// an empty value still gives one empty field.
			strValues  = input.trim().split("\\s+");
			// A count of -1 from the no-argument constructor, or a count of 0, turns off the
			// field-count check.
			if(nbEltReq>0 && strValues.length!=nbEltReq) {
				message = "the value must have "+nbEltReq+" fields";
				return false;
			}
			return true;
		}
	}
	
	public abstract static class CallbackDouble extends Callback {
		protected CallbackDouble(int nbElt) {
			super(nbElt);
		}
		protected double[] doubleValues;
		public boolean ok(String input) {
			if(super.ok(input)) {
				try {
					doubleValues  = new double[strValues.length];
					// Double.valueOf also accepts forms such as "1e3" or "NaN".
					for(int i=0;i<doubleValues.length;i++)
						doubleValues[i] = Double.valueOf(strValues[i]).doubleValue();
				} catch (NumberFormatException e) {
					message = input+" must contains only doubles";
					return false;
				}
				return true;
			} else return false;
		}
	}
	
	public abstract static class CallbackInteger extends Callback {
		protected CallbackInteger(int nbElt) {
			super(nbElt);
		}
		protected int[] intValues;
		public boolean ok(String input) {
			if(super.ok(input)) {
				try {
					intValues  = new int[strValues.length];
					for(int i=0;i<intValues.length;i++)
						intValues[i] = Integer.valueOf(strValues[i]).intValue();
				} catch (NumberFormatException e) {
					message = input+" must contains only integer";
					return false;
				}
				return true;
			} else return false;
		}
	}
	
	public abstract static class CallbackBool extends Callback {
		protected CallbackBool(int nbElt) {
			super(nbElt);
		}
		protected boolean[] boolValues;
		public boolean ok(String input) {
			if(super.ok(input)) {
				try {
					boolValues  = new boolean[strValues.length];
					for(int i=0;i<boolValues.length;i++) {
						boolValues[i] = Boolean.parseBoolean(strValues[i]);
						// parseBoolean gives false for any word other than "true"
						if(!boolValues[i] && !strValues[i].equalsIgnoreCase("false"))
							throw new NumberFormatException();
					}
				} catch (NumberFormatException e) {
					message = input+" must contains only boolean";
					return false;
				}
				return true;
			} else return false;
		}
	}
	
	public abstract static class CallbackEnum extends Callback {
		protected String[] enumNames;
		protected CallbackEnum(int nbElt, String[] enumNames) {
			super(nbElt);
			this.enumNames = enumNames;
		}
		protected int[] enumValues;
		public boolean ok(String input) {
			if(super.ok(input)) {
				enumValues  = new int[strValues.length];
				for(int i=0;i<enumValues.length;i++) {
					enumValues[i] = -1;
					for(int j=0;j<enumNames.length;j++) {
						// Matching is exact and case-sensitive; the index of the first matching
						// name becomes the value.
						if(strValues[i].equals(enumNames[j])) {
							enumValues[i] = j;
							break;
						}
					}
					if(enumValues[i]==-1) {
						// The message lists every allowed name, each followed by " , ".
						message = "illegal value : "+strValues[i]+" must be one of ";
						for(int j=0;j<enumNames.length;j++)
							message+=enumNames[j]+" , ";
						return false;
					}
				}
			} else return false;
			return true;
		}
	}
}
