/*
 * Splits one string into a vector of string tokens with a StreamTokenizer. Letters, digits, '.',
 * '/', '#', '-', '\', '_', space and tab join into words. Other characters such as ',' or '=' each
 * become a one-character token, and control codes other than tab only separate tokens.
 */
package mrui.conversion.jcamp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Vector;

public class tokenize {
    private StreamTokenizer stok;
    private BufferedReader in;
    private StringReader strin;
    private String line;
    public Vector tokenVector;


    public tokenize(String str) throws IOException {
        line = "";
        stok = null;
        in = null;
        strin = null;

        strin = new StringReader(str);
        in = new BufferedReader(strin);
        stok = new StreamTokenizer(in);

        stok.resetSyntax();

        stok.wordChars('A', 'Z'); //alphabet MAJUSCULE
        stok.wordChars('a', 'z'); //alphabet minuscule
        stok.wordChars('.', '9'); //nombre
        stok.wordChars('\\', '\\'); //backslash
        stok.wordChars('_', '_');
        stok.wordChars(9, 9);  //empty char char 9 tab
        stok.wordChars(32, 32);  //empty char
        stok.wordChars('#', '#'); // for labels
        stok.wordChars('-', '-'); // minus sign

        stok.whitespaceChars(0, 8); //all non printable char are ignored
        stok.whitespaceChars(10, 31);

        tokenVector = new Vector();
        int ttype;
        try {
            while ((ttype = stok.nextToken()) != StreamTokenizer.TT_EOF) {
                switch (ttype) {
                    case StreamTokenizer.TT_WORD:
                        tokenVector.add(stok.sval);//word

                        break;

                    // Digits are word characters and parseNumbers is not called after resetSyntax,
                    // so numbers reach the vector as words such as "12.5".
                    case StreamTokenizer.TT_NUMBER:

                        tokenVector.add(String.valueOf(stok.nval)); //double

                        break;

                    // For "##TITLE= 1,2" the tokens are "##TITLE", "=", " 1", "," and "2".
                    default:
                        tokenVector.add(String.valueOf((char) stok.ttype)); //char

                        break;
                }
            }

        } catch (IOException e) {
        }
      
    }
}
