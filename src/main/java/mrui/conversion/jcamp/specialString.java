/*
 * Static helpers for JCAMP text. cleanLabel normalizes labels, and seekEqual reads a label up to
 * its '=' from a byte stream. checkType maps a cleaned label to the code that JcampLoader switches
 * on, while the other helpers split, join or pull numbers out of vectors of string fields.
 * brokeInComaSeparated and concatToNumber clear the caller's vector, refill it and return that
 * same vector.
 */
package mrui.conversion.jcamp;

import mrui.conversion.filerror;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Vector;

public class specialString {

    private String s = null;

    public specialString(String str) {
        this.s = str;

    }

    /**
     * Returns the first run of digits and dots, which ends at the next other character or at the
     * end of the string; "ab12.5Hz" gives "12.5", "x7" gives "7", and text without a digit or dot
     * gives null.
     */
    public static String extractFirstNumb(String s) {
        boolean can = false;
        String st = new String();

        for (int i = 0; i < s.length(); i++) {

            char c = s.charAt(i);
            if (Character.isDigit(c) | c == '.') {
                st += c;
                can = true;
            }
            if (can & (!Character.isDigit(c) & c != '.' | i == s.length() - 1)) {
                return st;
            }
        }
        return null;
    }

    /**
     * Treats all fields as one stream with nothing between them and splits that stream at commas,
     * cleaning each piece; ["A, b", "c,D"] becomes ["A", "BC", "D"].
     */
    public static Vector brokeInComaSeparated(Vector vec) throws filerror {
        if (vec == null) {
            return null;
        }

        Vector clo = new Vector(vec); //must cloning because modify the vector

        // Trailing empty fields are dropped so that the last field used below has characters; a
        // vector of only empty fields comes back empty.
        while (!clo.isEmpty() && ((String) clo.lastElement()).length() == 0) { //remove field with empty string
            clo.remove(clo.lastElement());
        }

        vec.clear();
        String str = new String();
        for (int i = 0; i < clo.size(); i++) {
            String s = (String) clo.elementAt(i);
            for (int j = 0; j < s.length(); j++) {

                if (s.charAt(j) == ',') {
                    vec.add(cleanLabel(str));
                    str = "";
                }
                // The last piece is added on the last character of the last field, since no comma
                // comes after it; a trailing comma has already ended it.
                if (i == clo.size() - 1) {
                    if (j == s.length() - 1 && s.charAt(j) != ',') {
                        vec.add(cleanLabel(str + s.charAt(j)));
                        str = "";
                    }
                }
                if (s.charAt(j) != ',') {
                    str += s.charAt(j);
                }
            }
        }

        return vec;
    }

    /**
     * Joins every field before the first one that holds a digit into a single element, then keeps
     * that field and all after it unchanged; ["(X++", "(Y..Y))", "0 12"] becomes ["(X++(Y..Y))",
     * "0 12"], and when the first field has a digit an empty string leads.
     */
    public static Vector concatToNumber(Vector vec) throws filerror {
        if (vec == null) {
            return null;
        }
        Vector clo = new Vector(vec); //must cloning because modify the vector
        vec.clear();
        String str = new String();
        boolean noNumber = true;
        int numbIndex = -1; //first number field

        for (int i = 0; i < clo.size(); i++) {
            String s = (String) clo.elementAt(i);

            for (int j = 0; j < s.length(); j++) {
                if (Character.isDigit(s.charAt(j))) {
                    //now all string is concat and one numbers has been found
                    noNumber = false;
                    numbIndex = i;
                    break;
                }
            }
            if (!noNumber) {
                vec.add(str);
                break;
            }

            str += s;

        }
        // The caller's vector was cleared above, so it is left empty when this is thrown.
        if (noNumber) {
            throw new filerror("no number in XYDATA field");
        }

        for (int i = numbIndex; i < clo.size(); i++) {
            vec.add((String) clo.elementAt(i));
        }

        return vec;
    }

    /**
     * currentTok must contain "##", and only those two characters are kept. Bytes from in are
     * appended until '=' is taken, a carriage return is met or nothing is available; a newline, or
     * no '=', throws filerror with line nol. The result is cleaned, so reading "Data Type=" yields
     * "##DATATYPE=".
     */
    public static String seekEqual(String currentTok, PushbackInputStream in, int nol) throws filerror, IOException {

        int pos = currentTok.indexOf("##");
        String tok = currentTok.substring(pos, pos + 2);
        int c;
        boolean founded = false;

       
        c = in.read();
        while (c != '\r' & in.available() != 0) {
            if ((c == '\n') | (c == '\r')) {
                throw new filerror("## without = on line : " + nol);
            }

            if (c == '=') {
                founded = true;
                tok += (char) c;
                break;
            }
            tok += (char) c;
            c = in.read();
        }

        if (in.available() == 0) {
            tok += (char) c;
            if (c == '=') {
                founded = true;
            }
        }

        if (!founded) {
            throw new filerror("## without = on line :" + nol);
        }
        tok = cleanLabel(tok);
        return tok;

    }

    /**
     * Labels are compared exactly, so they must already have been through cleanLabel.
     */
    public static int checkType(String tok) {
        // Return the type of the token
        if (tok.equals("##TITLE=")) {
            return 0;
        }
        if (tok.equals("##END=")) {
            return 1;
        }
        if (tok.equals("##PAGE=")) {
            return 2;
        }
        if (tok.equals("##ENDNTUPLES=")) {
            return 3;
        }
        //TODO: implement all type of simple and special label

        return -1;
    }

    public static String concat(Vector vec) {

        if (vec == null) {
            return null;
        }
        String str = new String();

        for (int i = 0; i < vec.size(); i++) {
            str += (String) vec.elementAt(i);
        }
        return str;
    }

    /**
     * Uppercases and removes tabs, spaces, hyphens, slashes, backslashes and underscores anywhere
     * in the text, so "##Data_Type =" becomes "##DATATYPE=".
     */
    public static String cleanLabel(String lab) {
        String str = new String();
        String s = lab;
        s = s.toUpperCase();
        s.trim();
        s.toUpperCase();
        
            for (int i = 0; i < s.length(); i++) {
               
                     if (s.charAt(i) != '\t' & s.charAt(i) != ' ' & 
                                s.charAt(i) != '-'  & s.charAt(i) != '/' & 
                                s.charAt(i) != '\\' & s.charAt(i) != '_') {
                        str += s.charAt(i);
                    }
                }
        
       
        return str;


    }
}
