package mrui.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The line and number readers of FileManagementRead.
 */
public class FileManagementReadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FileManagementRead reader(byte[] bytes, boolean inMemory) throws Exception
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), bytes);
		// The flag selects how the file is held: lines are tested with true, numbers with false.
		return new FileManagementRead(f.getPath(), inMemory);
	}

	/** The last line keeps no line feed, and a read past the end throws. */
	@Test
	public void lastLineAndEndOfFile() throws Exception
	{
		FileManagementRead r = reader("a\nb\n".getBytes(), true);
		// Line feeds are stripped from each line, the last included.
		assertEquals("a", r.ReadALine());
		assertEquals("b", r.ReadALine());
		try {
			// A read past the end throws EOFException; it does not return null.
			r.ReadALine();
			fail();
		} catch (EOFException e) {
		}
	}

	/** Exponent 0x03FF, then 0x0400 (third byte high, second byte low): the value doubles. */
	@Test
	public void sixByteExponent() throws Exception
	{
		FileManagementRead r = reader(new byte[] {0, (byte) 0xFF, 0x03, 0, 1, 0, 0, 0, 0x04, 0, 1, 0}, false);
		double a = r.Read6Bytes();
		// Compared exactly: a one-step exponent change must give exactly twice the first value.
		assertEquals(2 * a, r.Read6Bytes(), 0);
	}
}
