package mrui.conversion.jcamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mrui.Data;
import mrui.Mrui;
import mrui.conversion.FileManagementRead;
import mrui.conversion.filerror;

/**
 * A JCAMP spectrum block opened as the program opens a .dx file.
 */
public class JcampBlockTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An 8-point spectrum from -1000 Hz up by 250 Hz; realLines are its real page's data lines. */
    private File spectrum(String realLines) throws Exception {
        // The .dx suffix is kept because loadFiles gets the file as the program would open it.
        File f = File.createTempFile("spec", ".dx", folder.getRoot());
        try (FileWriter w = new FileWriter(f)) {
            // 8 points from -1000 to 750 Hz, 250 Hz apart. Each data line holds an abscissa and
            // then the ordinates from that point on; the imaginary page is all zero.
            w.write("##TITLE= test spectrum\n##JCAMP-DX= 5.00\n##DATA TYPE= NMR SPECTRUM\n"
                + "##DATA CLASS= NTUPLES\n##.OBSERVE FREQUENCY= 63.86\n##.OBSERVE NUCLEUS= H\n"
                + "##NTUPLES= NMR SPECTRUM\n##VAR_NAME= FREQUENCY, SPECTRUM/REAL, SPECTRUM/IMAG\n"
                + "##SYMBOL= X, R, I\n##VAR_TYPE= INDEPENDENT, DEPENDENT, DEPENDENT\n"
                + "##VAR_FORM= AFFN, AFFN, AFFN\n##VAR_DIM= 8, 8, 8\n"
                + "##UNITS= HZ, ARBITRARY UNITS, ARBITRARY UNITS\n##FIRST= -1000, 0, 0\n##LAST= 750, 0, 0\n"
                + "##PAGE= N=1\n##DATA TABLE= (X++(R..R)), XYDATA\n" + realLines
                + "##PAGE= N=2\n##DATA TABLE= (X++(I..I)), XYDATA\n-1000 0 0 0 0\n0 0 0 0 0\n"
                + "##END NTUPLES= NMR SPECTRUM\n##END=\n");
        }
        return f;
    }

    @Test
    public void spectrumKeepsItsFrequencyAxis() throws Exception {
        // a sampling interval of 1000 / (8 * 250) = 0.5 ms
        Data d = FileManagementRead.loadFiles(new File[] {spectrum("-1000 0 0 0 0\n0 0 0 1 0\n")}, new Mrui());
        // The real and imaginary pages make one signal. The second real line starts at 0 Hz, point
        // 4, so its 1 is point 6: -1000 + 6 × 250 = +500 Hz.
        assertEquals(1, d.getSignalsNb());
        assertEquals(0.5, d.stepTime, 1e-12);
        // the peak stays at +500 Hz, point 6
        assertArrayEquals(new double[] {0, 0, 0, 0, 0, 0, 1, 0}, d.getFFT(0)[0], 1e-9);
    }

    /** The observed nucleus is read whatever its case, as for sodium. */
    @Test
    public void sodiumNucleus() throws Exception {
        File f = spectrum("-1000 0 0 0 0\n0 0 0 1 0\n");
        // Mixed case "Na" must be recognised like an upper-case name.
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath())).replace("NUCLEUS= H", "NUCLEUS= Na").getBytes());
        assertEquals(4, FileManagementRead.loadFiles(new File[] {f}, new Mrui()).nucleus, 0);
    }

    /** Lines of one abscissa and one ordinate, as many files write them. */
    @Test
    public void oneOrdinateALine() throws Exception {
        String lines = "";
        for (int k = 0; k < 8; k++)
            lines += (-1000 + 250 * k) + " " + (k == 6 ? 1 : 0) + "\n";
        Data d = FileManagementRead.loadFiles(new File[] {spectrum(lines)}, new Mrui());
        assertArrayEquals(new double[] {0, 0, 0, 0, 0, 0, 1, 0}, d.getFFT(0)[0], 1e-9);
    }

    /** A blank line after ##END=, as editors often leave one, belongs to no block. */
    @Test
    public void blankLineAfterTheEnd() throws Exception {
        File f = spectrum("-1000 0 0 0 0\n0 0 0 1 0\n");
        // The appended empty line must not open a second block.
        Files.write(f.toPath(), "\n".getBytes(), StandardOpenOption.APPEND);
        assertEquals(1, FileManagementRead.loadFiles(new File[] {f}, new Mrui()).getSignalsNb());
    }

    /** An XYDATA block gives its ordinates, times YFACTOR, as its signal. */
    @Test
    public void xyDataBlockHasASignal() throws Exception {
        File f = folder.newFile();
        try (FileWriter w = new FileWriter(f)) {
            w.write("##TITLE= xy\n##JCAMP-DX= 4.24\n##DATA TYPE= NMR SPECTRUM\n##DATA CLASS= XYDATA\n"
                + "##.OBSERVE FREQUENCY= 63.86\n##.OBSERVE NUCLEUS= H\n##XUNITS= HZ\n##YUNITS= ARBITRARY UNITS\n"
                + "##FIRSTX= 0\n##LASTX= 750\n##XFACTOR= 1\n##YFACTOR= 2\n##NPOINTS= 4\n"
                + "##XYDATA= (X++(Y..Y))\n0 1 2 3 4\n##END=\n");
        }
        // The loader is used directly so that the parsed block can be inspected.
        JcampLoader l = new JcampLoader(f.getPath());
        l.CheckBlock();
        // The leading 0 is the abscissa. The ordinates 1 to 4, times YFACTOR 2, give 2, 4, 6, 8.
        assertArrayEquals(new double[] {2, 4, 6, 8}, ((JcampBlock) l.vecOfBlock.elementAt(0)).getSignal()[0], 0);
    }

    /** A missing file and a label without '=' stop the loader with their own cause. */
    @Test
    public void loaderThrowsTheCause() throws Exception {
        try {
            // The missing file's own exception comes through, not a wrapped one.
            new JcampLoader(new File(folder.getRoot(), "none.dx").getPath());
            fail();
        } catch (FileNotFoundException e) {
        }
        File f = folder.newFile();
        try (FileWriter w = new FileWriter(f)) {
            // "##BROKEN LABEL" has no '=' and must fail while loading.
            w.write("##TITLE= t\n##JCAMP-DX= 5.00\n##BROKEN LABEL\n##END=\n");
        }
        try {
            new JcampLoader(f.getPath());
            fail();
        } catch (filerror e) {
        }
    }

    /** Empty fields give no piece, and a trailing comma no extra one. */
    @Test
    public void commaSeparatedPieces() throws Exception {
        // Two empty fields give an empty result.
        assertEquals(0, specialString.brokeInComaSeparated(new Vector(Arrays.asList("", ""))).size());
        // Pieces are trimmed and collected across all the given strings.
        assertEquals(Arrays.asList("X", "R", "I"), specialString.brokeInComaSeparated(new Vector(Arrays.asList("X, R,", "I,"))));
    }
}
