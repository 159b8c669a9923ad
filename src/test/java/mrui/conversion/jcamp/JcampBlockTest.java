package mrui.conversion.jcamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mrui.Data;
import mrui.Mrui;
import mrui.conversion.FileManagementRead;

/**
 * A JCAMP spectrum block opened as the program opens a .dx file.
 */
public class JcampBlockTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void spectrumKeepsItsFrequencyAxis() throws Exception {
        File f = folder.newFile("spec.dx");
        // 8 points from -1000 Hz up by 250 Hz: a sampling interval of 1000 / (8 * 250) = 0.5 ms
        try (FileWriter w = new FileWriter(f)) {
            w.write("##TITLE= test spectrum\n##JCAMP-DX= 5.00\n##DATA TYPE= NMR SPECTRUM\n"
                + "##DATA CLASS= NTUPLES\n##.OBSERVE FREQUENCY= 63.86\n##.OBSERVE NUCLEUS= H\n"
                + "##NTUPLES= NMR SPECTRUM\n##VAR_NAME= FREQUENCY, SPECTRUM/REAL, SPECTRUM/IMAG\n"
                + "##SYMBOL= X, R, I\n##VAR_TYPE= INDEPENDENT, DEPENDENT, DEPENDENT\n"
                + "##VAR_FORM= AFFN, AFFN, AFFN\n##VAR_DIM= 8, 8, 8\n"
                + "##UNITS= HZ, ARBITRARY UNITS, ARBITRARY UNITS\n##FIRST= -1000, 0, 0\n##LAST= 750, 0, 0\n"
                + "##PAGE= N=1\n##DATA TABLE= (X++(R..R)), XYDATA\n-1000 0 0 0 0\n0 0 0 1 0\n"
                + "##PAGE= N=2\n##DATA TABLE= (X++(I..I)), XYDATA\n-1000 0 0 0 0\n0 0 0 0 0\n"
                + "##END NTUPLES= NMR SPECTRUM\n##END=\n");
        }
        Data d = FileManagementRead.loadFiles(new File[] {f}, new Mrui());
        assertEquals(1, d.getSignalsNb());
        assertEquals(0.5, d.stepTime, 1e-12);
        // the peak stays at +500 Hz, point 6
        assertArrayEquals(new double[] {0, 0, 0, 0, 0, 0, 1, 0}, d.getFFT(0)[0], 1e-9);
    }
}
