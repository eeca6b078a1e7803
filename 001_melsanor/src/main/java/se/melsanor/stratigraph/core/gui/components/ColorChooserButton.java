/*
 * Provides a small swatch button that paints its current color and owns a modal color chooser
 * dialog for changing it. showDialog opens the dialog. OK calls actionPerformed, which copies the
 * chooser's color into currentColor and repaints. Cancel puts the chooser's selection back to
 * currentColor, so the two differ only while the dialog is open. The chooser keeps only its HSV
 * and RGB panels, and a preview pane follows the selection model to paint a sample notation string
 * on the candidate color.
 */
package se.melsanor.stratigraph.core.gui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.util.SGFontCharset;
import se.melsanor.stratigraph.plugin.setup.builtin.PencilStructure;

public class ColorChooserButton extends JButton implements
		ActionListener {
	
	private Color currentColor;
	/**
	 * Passed as the raised flag of fill3DRect, so true draws a raised square. The mouse listener
	 * sets it false while the button is held, which draws the square sunken.
	 */
	private boolean pressed = true;
	
	private final JColorChooser cc; //JColorChooser for the chooser button
	private final JDialog colorDialog; //The dialog containing the color chooser
	
	private final MyPreviewPane preview; //The preview panel for the color chooser
	
	private static final long serialVersionUID = 1L;
	
	public ColorChooserButton(Component parent, String title, Color initialColor) {
		super();
		this.currentColor = initialColor;
		this.setModel(new DefaultButtonModel());
		// Size, preferred, maximum and minimum are all pinned to 13x13 so that layouts cannot
		// stretch the swatch.
		this.setSize(13, 13);
		this.setPreferredSize(new Dimension(13, 13));
		this.setMaximumSize(new Dimension(13, 13));
		this.setMinimumSize(new Dimension(13, 13));
		
		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if(!ColorChooserButton.this.isEnabled())
					return;
				ColorChooserButton.this.pressed = false;
				ColorChooserButton.this.repaint();
			}
			public void mouseReleased(MouseEvent e) {
				if(!ColorChooserButton.this.isEnabled())
					return;
				ColorChooserButton.this.pressed = true;
				ColorChooserButton.this.repaint();
			}
		});
		
		cc = new JColorChooser(initialColor);
		
		//keep only the HSV and RGB chooser panels and hide their alpha channel controls
		for(AbstractColorChooserPanel p : cc.getChooserPanels()) {
			if(p.getDisplayName().contains("HSV") || p.getDisplayName().contains("RGB")) {
				try {
					// Reflection reads private fields of the chooser panel internals, and element
					// 3 of the spinners array is treated as the alpha row. Any missing field or
					// access failure drops into the catch blocks and leaves that panel unchanged.
					Field ap = p.getClass().getDeclaredField("panel");
						ap.setAccessible(true);
					Object hsv = ap.get(p);
					Field sa = hsv.getClass().getDeclaredField("spinners");
						sa.setAccessible(true);
					
					Object alphachannel = Array.get(sa.get(hsv), 3);
				
					Field cs = alphachannel.getClass().getDeclaredField("slider");
						cs.setAccessible(true);
					
					JSlider jsl = (JSlider) cs.get(alphachannel);
						jsl.setEnabled(false);
						jsl.setVisible(false);
					Field cp = alphachannel.getClass().getDeclaredField("spinner");
						cp.setAccessible(true);
					JSpinner jsp = (JSpinner) cp.get(alphachannel);
						jsp.setEnabled(false);
						jsp.setVisible(false);
					Field cl = alphachannel.getClass().getDeclaredField("label");
						cl.setAccessible(true);
					JLabel jl = (JLabel) cl.get(alphachannel);
						jl.setVisible(false);
						
				} catch (NoSuchFieldException nsfe) {
					//The chooser internals differ; leave the alpha controls as they are
				} catch (Exception e) {
					//Reflective access failed; leave the alpha controls as they are
				}
			} else {
				//Something other than RGB and HSV, remove it.
				cc.removeChooserPanel(p);
			}
		}
		
		// Replaces the chooser's default preview, so the candidate color is shown behind the
		// sample text.
		preview = new MyPreviewPane(cc);
		
		cc.setPreviewPanel(preview);
		
		//The JColorChooser dialog
		colorDialog = JColorChooser.createDialog(parent, title, true, cc, this,
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						cc.getSelectionModel().setSelectedColor(currentColor);
					}
				});
	}
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Dimension size = this.getSize();
		g.setColor(this.currentColor);
		// The minus one keeps the edge inside the component; a 13x13 button gets a 12x12 square.
		g.fill3DRect(0, 0, size.width-1, size.height-1, pressed);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Runs when the dialog's OK button is pressed and makes the chosen color the accepted one.
		currentColor = cc.getColor();
		this.repaint();
	}
	
	public void showDialog() {
		colorDialog.setVisible(true);
	}
	
	public Color getColor() {
		return currentColor;
	}
	
	/**
	 * Paints the sample text on the chooser's currently selected color and follows selection
	 * changes while the dialog is open.
	 */
	private class MyPreviewPane extends JPanel {

		private static final long serialVersionUID = 1L;
		private final String text; //text to be drawn
		private final Font sgFont = PreferenceManager.font.mathsf.deriveFont(12f);
		private Color curColor; //the current color chosen
		
		public MyPreviewPane(JColorChooser jcc) {
			super();
			this.setPreferredSize(new Dimension(145, 24));
			this.removeAll();
			
			//Set own color to the chooser's selected color
			this.curColor = jcc.getColor();
			
			//Add a change listener for the selection model
			jcc.getSelectionModel().addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					ColorSelectionModel csm = (ColorSelectionModel) e.getSource();
					// Only records the color; the pane shows it on its next paint.
					MyPreviewPane.this.curColor = csm.getSelectedColor();
				}
			});
			
			//Build a sample pencil structure to show as preview text
				RegularIndicesList rl = new RegularIndicesList();
					rl.add(new RegularIndices(new int[]{2, 1}));
					
			// The sample text is built once from a fixed structure and stays the same for the
			// pane's lifetime.
			this.text = new PencilStructure(new SingularIndices(BlockType.R, 4, 3), new SingularIndices(BlockType.L), rl)
							.toMathString(SGFontCharset.charset, Notation.CANONICAL).toString();
		}
		
		public void paint(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setFont(sgFont);
			
			//Render
			
			//backing rectangle
			int width = this.getWidth();
			int height = this.getHeight();
			g2d.setColor(curColor);
			// The fill comes first so that the black border drawn next stays on top of the color.
			g2d.fillRect(0, 0, width-1, height-1);
			//border
			g2d.setColor(Color.BLACK);
			g2d.drawRect(0, 0, width-1, height-1);
			//text
			g2d.drawString(text, 10, height/2 + 5);
		}
	}
}
