package mrui.utils;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser with one filter per extension. The accept-all filter stays at index 0 of
 * getChoosableFileFilters() and the extension filters follow in the given order.
 */
public class FilteredFileChooser extends JFileChooser {

	/**
	 * @param dialogType OPEN_DIALOG or SAVE_DIALOG
	 * @param dir starting directory
	 * @param multiSelection whether several files may be chosen
	 * @param ext extensions without the dot
	 * @param desc one description per extension
	 * @param title dialog title
	 * @param fileName preselected file name, "" for none
	 */
	public FilteredFileChooser(int dialogType, String dir, boolean multiSelection, String[] ext,
			String[] desc, String title, String fileName) {
		// With a null dir, JFileChooser starts in the user's default directory.
		super(dir);
		setDialogType(dialogType);
		setMultiSelectionEnabled(multiSelection);
		for (int i = 0; i < ext.length; i++)
			addChoosableFileFilter(new FileNameExtensionFilter(desc[i] + " (*." + ext[i] + ")", ext[i]));
		setDialogTitle(title);
		if (fileName != null && fileName.length() > 0)
			setSelectedFile(new File(dir, fileName));
	}
}
