/*
 * Opens the help dialog on the event thread, checks its title and which page-list entry is
 * selected, both for an opening page number and after a page name is set, and then paints the page
 * view onto an off-screen image.
 */
package se.melsanor.stratigraph.core.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Tests of the help browser.
 */
public class HelpDialogTest {

	/**
	 * Returns the first JList found in depth-first order, looking into each child before its later
	 * siblings, or null when there is none.
	 */
	private static JList<?> list(final Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JList)
				return (JList<?>) child;
			if (child instanceof Container && list((Container) child) != null)
				return list((Container) child);
		}
		return null;
	}

	@Test
	public void opensOnTheGivenPage() throws Exception {
		// invokeAndWait keeps all Swing work on the event thread while the test waits; an
		// assertion error thrown inside reaches the test wrapped in an InvocationTargetException.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				final JFrame frame = new JFrame();
				final HelpDialog dialog = new HelpDialog(frame, 7);
				// The finally block disposes the dialog and frame even when an assertion fails.
				try {
					dialog.setVisible(true);
					assertEquals("StratiGraph Help", dialog.getTitle());
					final JList<?> pages = list(dialog.getContentPane());
					assertEquals("Graph settings", pages.getSelectedValue());
					dialog.setPage("filters");
					assertEquals("Filters", pages.getSelectedValue());
					// The page pane, as the help scroll pane shows it, draws its page.
					final Component page = ((JScrollPane) ((JSplitPane) SwingUtilities.getAncestorOfClass(
							JSplitPane.class, pages)).getRightComponent()).getViewport().getView();
					assertTrue(page.getPreferredSize().height > 40);
					page.paint(new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB).getGraphics());
				} finally {
					dialog.dispose();
					frame.dispose();
				}
			}
		});
	}
}
