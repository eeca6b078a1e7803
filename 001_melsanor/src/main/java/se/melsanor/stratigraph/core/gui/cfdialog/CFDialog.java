/*
 * Hosts a CFCanvas in a non-modal dialog inside a scroll pane that scrolls only vertically, and
 * keeps the canvas layout matched to the viewport. Resizing the dialog and any canvas ChangeEvent
 * both call viewportChange with the viewport's extent size, whether the vertical scrollbar shows,
 * and its width. Showing and hiding the dialog set the BooleanOption and call the canvas's shown
 * or hidden with this window's ID, and closing the window only hides it. Option listeners that
 * repaint the canvas are added when the dialog is shown and removed when it is hidden.
 */
package se.melsanor.stratigraph.core.gui.cfdialog;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.BooleanOption;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.util.ApplicationFrame;
import se.melsanor.stratigraph.core.util.WindowID;

abstract class CFDialog extends JDialog implements GraphRequestProducer {
	
	/* Constants */
	
	private static final long serialVersionUID = -4572859197338557245L;

	/* Fields */
	
	protected final CFCanvas cvsPane;
	/**
	 * Mirrors whether the dialog is showing; set by the component listener below.
	 */
	protected final BooleanOption opShowing;
	protected final WindowID winID;
	
	/**
	 * Registered only while the dialog is visible, through setVisible.
	 */
	private final OptionListener adOption = new OptionListener() {
		
		@Override
		public void optionChanged(OptionEvent oe) {
			cvsPane.repaint();
		}
	};
	private final JScrollPane pane;
	private final ChangeListener adChange = new ChangeListener() {
		
		@Override
		public void stateChanged(ChangeEvent ce) {
			// The canvas reformats from the current extent and scrollbar state whenever it reports
			// a change.
			cvsPane.viewportChange(pane.getViewport().getExtentSize(), 
					pane.getVerticalScrollBar().isShowing(), pane.getVerticalScrollBar().getWidth());
		}
		
	};

	/* Constructors */
	
	public CFDialog(CFCanvas canvas, ApplicationFrame parent, String title, 
			final BooleanOption opShowing) {
		// False makes the dialog non-modal.
		super(parent, title, false);
		this.getContentPane().setBackground(PreferenceManager.color.control.get());
		this.winID = parent.getId();

		this.opShowing = opShowing;
//CSOFF: AnonymousInnerLength
		this.getContentPane().setLayout(new BorderLayout());

		this.cvsPane = canvas;
		pane = new JScrollPane(this.cvsPane);
		pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// No horizontal scrolling is needed, because the canvas reformats to the viewport width.
		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		pane.getVerticalScrollBar().setUnitIncrement(15);
		pane.setBorder(BorderFactory.createLineBorder(PreferenceManager.color.border.get()));
		this.getContentPane().add(pane, BorderLayout.CENTER);
		// After this, option changes that make the canvas reformat also resize it to the viewport.
		this.cvsPane.addChangeListener(adChange);

		this.addComponentListener(new ComponentAdapter() { 
			
			@Override
            public void componentHidden(ComponentEvent ce)  {
				opShowing.set(false);
				cvsPane.hidden(winID);
            }

			@Override
			
	        public void componentResized(ComponentEvent ce) { 
				cvsPane.viewportChange(pane.getViewport().getExtentSize(), 
						pane.getVerticalScrollBar().isShowing(), pane.getVerticalScrollBar().getWidth());
	        }

			@Override
			
	        public void componentShown(ComponentEvent ce) { 
				opShowing.set(true);
				cvsPane.shown(winID);
	        }
		});

		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent we) {
				// Closing only hides the dialog, which in turn fires componentHidden.
				CFDialog.this.setVisible(false);
			}
		});
		
		
		// Packing sizes the dialog from the scroll pane and the canvas's preferred size.
		this.pack();
		this.validate();
//CSON: AnonymousInnerLength
	}
	
	/* Public methods */
	
	@Override
	public final void addGraphRequestListener(final GraphRequestListener listener) {
		this.cvsPane.addGraphRequestListener(listener);
	}
	
	@Override
	public final void removeGraphRequestListener(final GraphRequestListener listener) {
		this.cvsPane.removeGraphRequestListener(listener);
	}

	@Override
	public final void setVisible(boolean flag) {
		
		// The option listeners are added when the dialog is shown and removed when it is hidden.
		if(flag) {
			PreferenceManager.font.size.addOptionListener(adOption);
			PreferenceManager.local(winID).graph.notation.addOptionListener(adOption);
			PreferenceManager.local(winID).graph.paramNotation.addOptionListener(adOption);
		} else {
			PreferenceManager.font.size.removeOptionListener(adOption);
			PreferenceManager.local(winID).graph.notation.removeOptionListener(adOption);
			PreferenceManager.local(winID).graph.paramNotation.removeOptionListener(adOption);
		}
		
		// The superclass call comes after the listener changes, so the component listener's shown
		// or hidden handler runs with them already in place.
		super.setVisible(flag);
	}

}
