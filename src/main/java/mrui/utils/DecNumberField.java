/*
 * A Swing text field for decimal numbers whose document drops every typed character except digits,
 * '.', ',' and '-', turning commas into periods so that Double can read the text. Values are
 * written through a locale NumberFormat without grouping and read back with Double. Losing focus
 * with text that cannot be parsed shows a warning and takes the focus back.
 */
package mrui.utils;

import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class DecNumberField extends JTextField implements FocusListener {
		
	char DECIMAL_SEPARATOR = '.';
	
	private Toolkit toolkit;
	
	private NumberFormat decFormatter;
	
	public DecNumberField(double value, int columns) {
		super(columns);
		addFocusListener(this);
		toolkit = Toolkit.getDefaultToolkit();
		decFormatter = NumberFormat.getInstance();
		decFormatter.setParseIntegerOnly(false);
		decFormatter.setGroupingUsed(false);
		setValue(value);		
	}
	
	public DecNumberField(double value, int columns, int numOfDecimal) {
		super(columns);
		addFocusListener(this);
		toolkit = Toolkit.getDefaultToolkit();
		decFormatter = NumberFormat.getInstance();
		// For example, 2 shows 3.0 as "3.00".
		decFormatter.setMinimumFractionDigits(numOfDecimal);
		decFormatter.setParseIntegerOnly(false);
		decFormatter.setGroupingUsed(false);
		setValue(value);		
	}
	
    public double getValue() {
    	// Returns 0.0, after a beep, when the text is empty or not a valid double, such as "1.2.3"
    	// or "--1".
    	double retVal = 0.0;
    	try {
    		retVal = new Double(getText()).doubleValue();
    	} catch (Exception e) {
    		// Display Error
    		toolkit.beep();
    	}
    	return retVal;  
    }
    
    public void setValue(double value) {
    	// setText passes through DecNumberDocument.insertString, so a comma written by a
    	// comma-decimal locale, as in "1,5", is stored as "1.5".
    	setText( decFormatter.format(value) );
    }

	protected Document createDefaultModel() {
		return new DecNumberDocument();
	}

	protected class DecNumberDocument extends PlainDocument {		
		
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			
			char[] source = str.toCharArray();
			char[] result = new char[source.length];
			int j = 0;
			
			for (int i = 0; i < result.length; i++) {
				if (Character.isDigit(source[i]) || source[i] == '.' || source[i] == ',' || source[i] == '-')
				{
					if (source[i] == ',') // accept a comma as decimal separator
						source[i] = '.';
					result[j++] = source[i];
				}
				else {
					// Rejected characters are dropped with one beep each, so pasting "1a2" inserts
					// "12".
					toolkit.beep();
				}	
			}
			super.insertString(offs, new String( result, 0, j ), a);
		}		
		
	}

	public void focusGained(FocusEvent e) {
	}

	public boolean checkField() {
		boolean value = false;
		// Empty text counts as valid and is replaced by 0; otherwise the text is valid only if
		// Double accepts all of it.
		if (getText().compareTo("") == 0) {
			setText("0");
			value = true;
		} else {
    		try {
    			new Double(getText()).doubleValue();
    			value = true;
    		} catch (Exception e) {
    		}
		}
		return value;
	}
	
	public void focusLost(FocusEvent e) {
		try {
			// NumberFormat.parse fails only when no number starts the text, such as when the text
			// is empty, so trailing characters pass this check.
			decFormatter.parse(getText());
		} catch (ParseException pe) {
			// Display Error
			toolkit.beep();
			JOptionPane.showMessageDialog(this,"All the input fields must be filled.","Warning",JOptionPane.ERROR_MESSAGE);
			grabFocus();
		}
	}
    
}
