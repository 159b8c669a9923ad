package mrui;

import static org.junit.Assert.assertArrayEquals;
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
			// Summed over both signals, point 5 gives 1 + 1 = 2 and point 9 gives 1 + 2 = 3, so
			// the maximum is at 9.
			s[0][5] = 1;
			s[1][9] = 1 + f;
			d.addSignal(s);
		}
		// 16 raw points plus 16 zeros give the length of 32, but the index must still come from
		// the raw points.
		d.setZeroFillingView(16);
		assertEquals(32, d.getLength());
		assertEquals(9, d.getMaxIndexFromSerie());
	}

	/** The magnitude spectrum is kept, and a copy keeps the zero-filled spectrum whole. */
	@Test
	public void fidSpectrumAndCopyWithZeroFilling()
	{
		FID f = new FID(new double[][] {{1, 0.5, 0.25, 0.125}, {0, 0, 0, 0}});
		// The 4 points with 4 zeros give the 8 spectrum points asserted below.
		f.constructSpectrum(0, 0, 0, 4, false);
		assertEquals(8, f.GetMaxFFTAbs().length);
		// The comparison is exact because the maximum magnitude is the value stored at its index.
		assertEquals(f.GetMaxAbs(), f.GetMaxFFTAbs()[f.GetMaxIndexSpec()], 0);
		FID c = (FID) f.getCopyFIDObject();
		assertEquals(8, c.getFftLength());
		assertArrayEquals(f.getFft()[1], c.getFft()[1], 0);
	}

	/** One result of two peaks at -0.2057 and 0 (per point), 64 points of 0.1 ms, 121 MHz. */
	private static Data twoPeakResult()
	{
		Data d = new Data();
		d.stepTime = 0.1;
		d.transmitterFreq = 121e6;
		d.addSignal(new double[2][64]);
		d.findResult();
		d.result.addFID(0, 0.1);
		d.result.setResultAt(0, new double[] {1, 2}, new double[] {0.01, 0.02}, null, new double[] {-0.2057, 0},
				new double[2]);
		d.result.setResultErrorAt(0, new double[] {0.1, 0.1}, new double[2], new double[2], new double[] {0.001, 0.002},
				new double[2]);
		d.result.getFIDAt(0).setPeakName(new String[] {"A", "B"});
		return d;
	}

	/** A peak removed from a copy of the results stays in the original. */
	@Test
	public void resultCopyIsIndependent() throws Exception
	{
		DataResult r = twoPeakResult().result;
		((DataResult) r.clone()).getFIDAt(0).removeComponentAt(0);
		assertEquals(2, r.getFIDAt(0).Name.size());
		assertEquals(2, r.getFIDAt(0).modelType.size());
	}

	/** Echo data: rebuilding the result's spectrum gives the same signal again. */
	@Test
	public void echoResultRebuildsTheSameSignal()
	{
		Data d = twoPeakResult();
		d.areEchoes = true;
		d.setApodizeView(0);
		// Cloned so that a second call which refills the same array cannot make the comparison
		// pass by itself.
		double[] first = d.result.getFIDAt(0).getSignalResult()[0].clone();
		d.setApodizeView(0);
		assertArrayEquals(first, d.result.getFIDAt(0).getSignalResult()[0], 0);
	}

	/** The reference frequency moves both peaks, so [Mg++] and its error stay. */
	@Test
	public void mgErrorDoesNotDependOnTheReference()
	{
		DataResult r = twoPeakResult().result;
		r.setMg(0, 1);
		// Expected 0.0099 within 1e-4, both before and after the reference moves to 20 and setMg
		// runs again.
		assertEquals(0.0099, r.getMgErrorAt(0), 1e-4);
		r.referenceFrequency = 20;
		r.setMg(0, 1);
		assertEquals(0.0099, r.getMgErrorAt(0), 1e-4);
	}
}
