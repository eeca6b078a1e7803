package se.melsanor.stratigraph.core.gui.popup;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BoxLayout;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.border.LineBorder;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.graph.GraphContainer;
import se.melsanor.stratigraph.core.graph.cf.CFItem;

/**
 * Class that implements the popup window showing the structural information.
 * 
 */
public class InfoPopup extends JWindow {
    /** serialVersionUID = 3258133561386283832L */
	private static final long serialVersionUID = 3258133561386283832L;
	/** The main structure canvas */
    private final PopupCanvas struct;
    /** Mouse listener for all components */
    private final MouseListener adMouse = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            // A click anywhere on the window or on any of its canvases hides the popup.
            setVisible(false);
        }
    };

    /**
     * Create a new popup.
     * 
     * @param owner
     *            - the parent window
     * @param structure
     *            - the structure to show
     */
    public InfoPopup(Frame owner, CFItem structure) {
        // Construct
        super(owner);
        // The canvases go straight into the root pane, replacing its usual children, and are
        // stacked top to bottom.
        JRootPane pane = this.getRootPane();
        this.setRootPaneCheckingEnabled(true);
        pane.removeAll();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

        // Set attributes
        setAttributes();

        // Create canvas for this item
        struct = new PopupCanvas();
        // Each canvas receives its own clicks, so the listener is added to the window here and to
        // every canvas in addCanvas.
        this.addMouseListener(adMouse);

        // Set the structure
        this.setStructure(structure);
    }

    /**
     * Set the attributes for this window (background and border)
     */
    public void setAttributes() {
        JRootPane pane = this.getRootPane();
        pane.setBorder(new LineBorder(PreferenceManager.color.infoText.get()));
        pane.setBackground(PreferenceManager.color.info.get());

        // Every root pane child is cast to PopupCanvas, so nothing else may be added to the root
        // pane. When the constructor calls this, no canvas exists yet and the loop does nothing.
        for (int i = 0; i < this.getRootPane().getComponentCount(); i++) {
            PopupCanvas canvas = (PopupCanvas) this.getRootPane().getComponent(i);
            canvas.setAttributes();
        }
    }

    /**
     * Set a structure for this window.
     * 
     * @param item
     *            - the structure to set
     */
    private void setStructure(CFItem item) {
        // Set main structure
        struct.setGraphics(item.getGraphics());
        // The main structure is added first so it sits at the top, above its data containers.
        addCanvas(struct);

        // Go through all data and add them
        GraphContainer[] dataItems = item.getDataContainers();
        for (int i = 0; i < dataItems.length; i++) {
            PopupCanvas canvas = new PopupCanvas();
            canvas.setGraphics(dataItems[i].getGraphics());
            addCanvas(canvas);
        }
    }

    /**
     * Add a new canvas to this structure.
     * 
     * @param canvas
     *            - the canvas
     */
    private void addCanvas(PopupCanvas canvas) {
        canvas.addMouseListener(adMouse);
        this.getRootPane().add(canvas);
    }

    /**
     * Remove a structure canvas from this structure.
     * 
     * @param canvas
     *            - the canvas to remove.
     */
    public void removeStructureCanvas(PopupCanvas canvas) {
        // Remove and validate
        this.getRootPane().remove(canvas);
        canvas.removeMouseListener(adMouse);

        // This only invalidates the window. The window keeps its old size until it is packed or
        // validated again.
        this.invalidate();
    }
}
