package mrui.mrsi;

/**
 * The voxels of the MRSI grid selected for quantitation.
 */
public class MrsiSelection
{
	private boolean[][] selection;

	public MrsiSelection(int width, int height) {
		selection = new boolean[width][height];
	}

	/* The selection, [width][height], as copied before the quantitation */
	public boolean[][] getSelectionBeforeQuantitation() {
		return selection;
	}
}
