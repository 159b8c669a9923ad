package mrui.mrsi;

/**
 * The voxels of the MRSI grid selected for quantitation; at first every voxel is selected.
 */
public class MrsiSelection
{
	private boolean[][] selection;
	private boolean[][] selectionBeforeQuantitation;

	public MrsiSelection(int width, int height) {
		selection = new boolean[width][height];
		for (int x = 0; x < width; x++)
			java.util.Arrays.fill(selection[x], true);
		// The snapshot is taken at once, so getSelectionBeforeQuantitation never returns null.
		copySelection();
	}

	public boolean isSelected(int x, int y) {
		return selection[x][y];
	}

	/* Selects a voxel left out, or leaves out a selected one */
	public void toggle(int x, int y) {
		selection[x][y] = !selection[x][y];
	}

	/* Keeps a snapshot of the selection, the one the quantitation and its results use */
	public void copySelection() {
		// Each column is cloned on its own; cloning only the outer array would share the columns,
		// and later toggles would change the snapshot.
		selectionBeforeQuantitation = new boolean[selection.length][];
		for (int x = 0; x < selection.length; x++)
			selectionBeforeQuantitation[x] = selection[x].clone();
	}

	/* The selection, [width][height], as copied before the quantitation */
	public boolean[][] getSelectionBeforeQuantitation() {
		// This is the snapshot array itself, not a copy; writes through it change the snapshot.
		return selectionBeforeQuantitation;
	}
}
