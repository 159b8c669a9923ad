package mrui.design;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModelSelectionTest
{
	/** fireAll reaches the Listeners when no selection change is pending. */
	@Test
	public void fireAllNotifiesListeners()
	{
		// An array so the lambda can count, since a captured local must be effectively final.
		final int[] n = {0};
		ModelSelection s = new ModelSelection();
		s.addListener(() -> n[0]++);
		s.fireAll();
		assertEquals(1, n[0]);
	}
}
