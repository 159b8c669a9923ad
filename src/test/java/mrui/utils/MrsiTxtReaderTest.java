/*
 * Writes a 3 by 2 boolean voxel selection to a temporary file, reads it back, and checks the
 * result equals the original.
 */
package mrui.utils;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MRSI voxel selection file.
 */
public class MrsiTxtReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenSelectionReadsBackTheSame() throws Exception {
		// 3 columns of 2 rows
		boolean[][] m = { { true, false }, { false, false }, { false, true } };
		File f = tmp.newFile("mask.txt");
		MrsiTxtReader.write(m, f);
		// assertArrayEquals compares the nested arrays element by element, so both the outer and
		// inner lengths must match.
		assertArrayEquals(m, MrsiTxtReader.read(f));
	}
}
