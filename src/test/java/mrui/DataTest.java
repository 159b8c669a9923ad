package mrui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataTest
{
	/** The sum runs over the raw points even when zero filling makes the spectrum longer. */
	@Test
	public void maxIndexFromSerieWithZeroFilling()
	{
		Data d = new Data();
		for (int f = 0; f < 2; f++)
		{
			double[][] s = new double[2][16];
			s[0][5] = 1;
			s[1][9] = 1 + f;
			d.addSignal(s);
		}
		d.setZeroFillingView(16);
		assertEquals(32, d.getLength());
		assertEquals(9, d.getMaxIndexFromSerie());
	}
}
