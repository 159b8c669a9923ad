/*
 * Text field whose document keeps only digit characters, beeping once for each character it drops,
 * so typing, pasting and setText all end up as digits only; getValue parses the text as an int,
 * and checkField turns empty text into "0".
 */
package mrui.utils;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field that accepts digits only, like DecNumberField for whole numbers.
 */
public class WholeNumberField extends JTextField {

	private Toolkit toolkit;

	public WholeNumberField(int value, int columns) {
		super(columns);
		toolkit = Toolkit.getDefaultToolkit();
		setText(Integer.toString(value));
	}

	/**
	 * Empty or too large text returns 0 after a beep.
	 */
	public int getValue() {
		int retVal = 0;
		try {
			retVal = Integer.parseInt(getText());
		} catch (NumberFormatException e) {
			toolkit.beep();
		}
		return retVal;
	}

	public boolean checkField() {
		// Empty text becomes "0" and is accepted; other text is valid only if it fits an int, so
		// "3000000000" fails.
		if (getText().compareTo("") == 0) {
			setText("0");
			return true;
		}
		try {
			Integer.parseInt(getText());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	protected Document createDefaultModel() {
		return new WholeNumberDocument();
	}

	protected class WholeNumberDocument extends PlainDocument {

		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			char[] source = str.toCharArray();
			char[] result = new char[source.length];
			int j = 0;
			// Digits are packed to the front of result and j counts them: "1a2" gives "12" with j
			// = 2 and one beep.
			for (int i = 0; i < result.length; i++) {
				if (Character.isDigit(source[i]))
					result[j++] = source[i];
				else
					toolkit.beep();
			}
			super.insertString(offs, new String(result, 0, j), a);
		}
	}
}
