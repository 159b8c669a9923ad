package mrui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.junit.Test;

public class FilteredFileChooserTest
{
	/** Callers pick the filter of extension i at index i + 1. */
	@Test
	public void acceptAllFirstThenOneFilterPerExtension()
	{
		FilteredFileChooser c = new FilteredFileChooser(FilteredFileChooser.SAVE_DIALOG, ".", false,
				new String[] {"mrui", "txt"}, new String[] {"Data", "Text"}, "Save", "");
		FileFilter[] f = c.getChoosableFileFilters();
		assertEquals(3, f.length);
		assertEquals(c.getAcceptAllFileFilter(), f[0]);
		assertTrue(f[1].accept(new File("a.mrui")));
		assertFalse(f[1].accept(new File("a.txt")));
		assertTrue(f[2].accept(new File("a.txt")));
	}
}
