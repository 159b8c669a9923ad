package mrui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WholeNumberFieldTest
{
	/** Whole number fields keep only the digits typed. */
	@Test
	public void wholeNumberFieldDropsNonDigits()
	{
		WholeNumberField w = new WholeNumberField(7, 3);
		w.setText("1a-2.5");
		assertEquals(125, w.getValue());
		w.setText("");
		assertTrue(w.checkField());
		assertEquals(0, w.getValue());
	}
}
