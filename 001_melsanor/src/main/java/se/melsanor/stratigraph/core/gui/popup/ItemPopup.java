/*
 * An undecorated window that shows popup information for one graph item as a vertical stack of
 * PopupCanvas panels, with a JSeparator line between panels. The constructor empties the root
 * pane, gives it a Y-axis BoxLayout, applies the preference colours and then fills it, first with
 * the item's own popup text and then with the text of each of its data containers. The window and
 * every added canvas share one mouse listener, so a click anywhere on the popup hides it. If every
 * text is empty, a fixed fallback text is shown instead.
 */
package se.melsanor.stratigraph.core.gui.popup;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BoxLayout;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JWindow;
import javax.swing.border.LineBorder;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.graph.GraphContainer;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextDrawer;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

public class ItemPopup extends JWindow {
	private static final long serialVersionUID = 3258133561386283832L;
	private final PopupCanvas popupBox;
	/**
	 * The same instance is added in addCanvas and removed in removeStructureCanvas, so removal
	 * matches what was added. A click only hides the window and does not dispose it.
	 */
	private final MouseListener adMouse = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			setVisible(false);
		}
	};
	
	public ItemPopup(Frame parent, CFItem graphItem) {
		super(parent);
		
		JRootPane root = getRootPane();
		setRootPaneCheckingEnabled(true);
		// The root pane's existing children are removed so that the canvases added later are laid
		// out directly by the BoxLayout set on the next line.
		root.removeAll();
		root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
		setAttributes();
		
		// The canvas is created after setAttributes has run, so that first setAttributes call
		// finds no PopupCanvas children to restyle.
		popupBox = new PopupCanvas();
		addMouseListener(adMouse);
		setContent(graphItem);
	}

	private void addCanvas(PopupCanvas canvas) {
		canvas.addMouseListener(adMouse);
		getRootPane().add(canvas);
	}
	
	public void removeStructureCanvas(PopupCanvas canvas) {
		getRootPane().remove(canvas);
		canvas.removeMouseListener(adMouse);
		invalidate();
	}
	
	public void setAttributes() {
		final JRootPane rootPane = getRootPane();
		rootPane.setBorder(new LineBorder(PreferenceManager.color.infoText.get()));
		rootPane.setBackground(PreferenceManager.color.info.get());
		
		// Only PopupCanvas children are restyled; the separators keep their default look.
		for(int i = 0; i < getRootPane().getComponentCount(); i++)
			if(getRootPane().getComponent(i) instanceof PopupCanvas)
				((PopupCanvas) getRootPane().getComponent(i)).setAttributes();
	}
	
	private void setContent(CFItem graphItem) {
		boolean emptyContent = true;

		TextFormatterDrawer text = graphItem.getPopupGraphics();
		if(!text.isEmpty()) {
			popupBox.setGraphics(text);
			addCanvas(popupBox);
			emptyContent = false;
		}

		for(GraphContainer info : graphItem.getDataContainers()) {
			final PopupCanvas infoBox = new PopupCanvas();
			text = info.getGraphics();
			// A separator goes in before every non-empty container text, even when no item text
			// was added above it.
			if(!text.isEmpty()) {
				getRootPane().add(new JSeparator());
				infoBox.setGraphics(text);
				addCanvas(infoBox);
				emptyContent = false;
			}
		}

		// Only reached when nothing was added, so popupBox is not yet in the root pane and can be
		// reused for the fallback.
		if(emptyContent) {
			popupBox.setGraphics(new TextDrawer(new Text("No info")));
			addCanvas(popupBox);
		}
	}
}
