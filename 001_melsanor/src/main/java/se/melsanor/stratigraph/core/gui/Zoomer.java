/*
 * Shows a zoom control made of a minus button, a slider track, a plus button and a percentage
 * label, and keeps an integer percentage in sync with the window's scale preference. The
 * percentage is clamped to 5..200 and stored as percentage/200, so 100% is a scale of 0.5. Only
 * setValue assigns it, whether the change comes from a button click, a slider drag or a scale
 * change event. The scale listener converts back, and setValue returns early when the number is
 * unchanged, so a write to the preference does not bounce back into another write.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.util.ImageFetcher;
import se.melsanor.stratigraph.core.util.WindowID;

public class Zoomer extends JPanel {
		private static final long serialVersionUID = 5666239521685518165L;
		/**
		 * Lower bound of the percentage, and also the step of each plus or minus click.
		 */
		private static final int VALUE_MIN = 5;
		private static final int VALUE_MAX = 200;
		
    public JLabel zoomLabel = new JLabel("000%");
    
    private final WindowID winID;
    
    /**
     * Current zoom percentage; it starts at 0 and the constructor's first setValue raises it into
     * 5..200.
     */
    private int value;
    
    public Zoomer(WindowID winID) {
	super();
		
	this.winID = winID;
  	// Runs before the child components exist and touches only zoomLabel, which a field initializer
  	// creates; if the stored scale rounds outside 5..200, the clamped value is written back.
  	setValue(Math.round(PreferenceManager.local(this.winID).scale.get()*VALUE_MAX));
   	
    	// set properties
    	setOpaque(true);
    	setBackground(PreferenceManager.color.control.get());
    	setForeground(PreferenceManager.color.text.get());
    	
    	// add components
    	GridBagConstraints c = new GridBagConstraints();
    	GridBagLayout l = new GridBagLayout();
    	
    	setLayout(l);
    	
    	Slider slider = new Slider(); 
    	
    	// One constraints object is reused for all four children, and only the fields set again
    	// below change, so weightx and weighty of 1.0 carry over to the buttons and label. Columns
    	// are 0 minus, 1 slider, 2 plus and 3 label.
    	c.fill = GridBagConstraints.BOTH;
    	c.gridx = 1;
    	c.gridy = 0;
    	c.gridwidth = 1;
    	c.gridheight = 1;
    	c.weightx = 1.0;
    	c.weighty = 1.0;
    	c.ipadx = 0;
    	c.ipady = 0;
    	c.insets = new Insets(3, 1, 1, 2);
    	c.anchor = GridBagConstraints.CENTER;
    	
    	l.setConstraints(slider, c);
    	
    	add(slider);
    	
    	Button plus = new Button(true);
    	Button minus = new Button(false);
    	
   	plus.addMouseListener(new MouseAdapter() {
    		@Override
    		public void mouseClicked(MouseEvent e) {
    			// Clicking at 200% computes 205, which setValue clamps back to 200 and then
    			// ignores as unchanged.
    			setValue(value + VALUE_MIN);
    		}
    	});
    	
    	minus.addMouseListener(new MouseAdapter() {
    		@Override
    		public void mouseClicked(MouseEvent e) {
    			setValue(value - VALUE_MIN);
    		}
    	});
    	
    	c.fill = GridBagConstraints.NONE;
    	c.gridx = 0;
    	c.gridy = 0;
    	c.insets = new Insets(3, 1, 1, 2);
    	c.anchor = GridBagConstraints.CENTER;
    	
    	l.setConstraints(minus, c);
    	add(minus);
    	
    	c.fill = GridBagConstraints.NONE;
    	c.gridx = 2;
    	c.gridy = 0;
    	c.insets = new Insets(3, 1, 1, 2);
    	c.anchor = GridBagConstraints.CENTER;
    	
    	l.setConstraints(plus, c);
    	add(plus);
    	
    	String strMax = "000%";
    	
    	this.zoomLabel.setFont(PreferenceManager.font.normal);
    	
    	// Width fits a three-digit percentage plus two pixels, so the label keeps its size as the
    	// number changes.
    	int labelWidth = SwingUtilities.computeStringWidth(zoomLabel.getFontMetrics(zoomLabel.getFont()), strMax) + 2;
    	Dimension dLabel = new Dimension(labelWidth, 15);
    	
    	this.zoomLabel.setText(this.value + "%");
    	this.zoomLabel.setMinimumSize(dLabel);
    	this.zoomLabel.setPreferredSize(dLabel);
    	this.zoomLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    	
    	c.fill = GridBagConstraints.HORIZONTAL;
    	c.gridx = 3;
    	c.gridy = 0;
    	c.insets = new Insets(3, 1, 1, 2);
    	c.anchor = GridBagConstraints.EAST;
    	
    	l.setConstraints(this.zoomLabel, c);
    	add(this.zoomLabel);
    	
    	// update component
    	PreferenceManager.local(winID).scale.addOptionListener(new OptionListener() {
			@Override
			public void optionChanged(OptionEvent e) {
				// A scale of 0.375 gives round(75.0) = 75; an event caused by setValue's own write
				// maps back to the current value and is skipped.
				int newValue = Math.round(PreferenceManager.local(Zoomer.this.winID).scale.get()*VALUE_MAX);
				
				if(newValue != value)
					setValue(newValue);
			}
		});
    }
    
    /**
     * Clamps first, then updates the label, the repaint and the preference in that order; a
     * clamped value equal to the current one stops before any of them.
     */
    private void setValue(int newValue) {
    	if(newValue < VALUE_MIN)
    		newValue = VALUE_MIN;
    	
    	if(newValue > VALUE_MAX)
    		newValue = VALUE_MAX;
    	
    	if(this.value == newValue)
    		return;
    	
    	value = newValue;
    	
    	zoomLabel.setText(value + "%");
    	
    	repaint();
    	
	// The value is stored as a float fraction of 200, for example 150 becomes 0.75.
	if(PreferenceManager.local(winID).scale.get() != newValue)
	    PreferenceManager.local(winID).scale.set(value/((float) VALUE_MAX));
    }
    
    /**
     * A 13x13 button with a raised bevel that draws a minus sign, or a plus sign when inc is true;
     * its clicks are handled by listeners added in Zoomer.
     */
    public class Button extends AbstractButton {
    	private static final long serialVersionUID = 8244957803865764312L;

    	final Border border = BorderFactory.createBevelBorder(BevelBorder.RAISED);

    	final boolean inc;
    	
    	public Button(boolean inc) {
    	    setModel(new DefaultButtonModel());
    	    
    		this.inc = inc;
    		
    	    Dimension d = new Dimension(13, 13);

    	    setMinimumSize(d);
    	    setMaximumSize(d);
    	    setPreferredSize(d);
    	    
    		setBorder(border);
    	}
    	
    	@Override
    	public void paintComponent(Graphics g) {
    		super.paintComponent(g);

            final int yOffset = getHeight()/2;
            final int xOffset = getWidth()/2;
            
    	    g.setColor(getForeground());
            // The horizontal stroke runs from x = 4 to 2*(width/2) - 4, which at 13 pixels is 4 to
            // 8 at y = 6; the plus adds the same span vertically at x = 6.
            g.drawLine(xOffset - xOffset + 4, yOffset, xOffset + xOffset - 4, yOffset);
            if(inc)
            	g.drawLine(xOffset, yOffset + yOffset - 4, xOffset, yOffset - yOffset + 4);
        }
    }
    
    /**
     * Track where percentages 5..100 fill the left three quarters and 100..200 the right quarter,
     * giving the low range finer pixel steps.
     */
    public class Slider extends JComponent {
    	private static final long serialVersionUID = -6719489631247924634L;
    	private static final int LINE_HEIGHT = 4;
    	private static final int LINE_OFFSET = 2;
    	/**
    	 * Margin in pixels on each side of the track; positions passed to xValue and toValue are
    	 * relative to the track start, and the track width is the component width minus 12.
    	 */
    	private static final int H_OFFSET = 6;

    	private final Image imgSlider;
    	
    	/**
    	 * Pixel positions, including H_OFFSET, of the 100% marker and the fit-scale marker; both
    	 * stay 0 until the first resize or fit-scale event.
    	 */
    	private int xNormalDiv = 0;
    	private int xFitDiv = 0;
    	
    	private Slider() {
    	    super();

    // resolve references
      imgSlider = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/system/ball.png");
      ImageFetcher.waitFor(0);
    	    
    	    // create objects
    	    Dimension d = new Dimension(80, 15);
    	    
    	    // set properties
    	    setOpaque(true);
    	    setBackground(PreferenceManager.color.control.get());
    	    setForeground(PreferenceManager.color.border.get());
    	    setMinimumSize(d);
    	    setPreferredSize(d);
    	    
    	 // manage input
    	    addComponentListener(new ComponentAdapter() {
    			public void componentResized(ComponentEvent e) {
    				// At the 80-pixel default width the track is 68 pixels, so 100% sits at 6 + 51
    				// = 57.
    				xNormalDiv = H_OFFSET + xValue(getWidth() - H_OFFSET*2, 100);
    				xFitDiv = H_OFFSET + xValue(getWidth() - H_OFFSET*2, Math.round(PreferenceManager.local(winID).fitScale.get()*VALUE_MAX));
    			}
    	    });
    	    addMouseMotionListener(new MouseMotionAdapter() {
    			public void mouseDragged(MouseEvent e) {
    				int width = getWidth() - H_OFFSET*2;
    				int x = e.getX();
    				
    				// A drag less than 2 pixels from a marker snaps onto it, and the fit marker
    				// wins when both are that close; a drag at 56 becomes 57, which toValue maps
    				// to exactly 100.
    				if(x > xFitDiv - LINE_OFFSET && x < xFitDiv + LINE_OFFSET)
    					x = xFitDiv;
    				else if(x > xNormalDiv - LINE_OFFSET && x < xNormalDiv + LINE_OFFSET)
    					x = xNormalDiv;
    				
    				x -= H_OFFSET;
    			
	    			// Drags beyond either end of the track are ignored rather than clamped, so
	    			// toValue's out-of-range branches are not reached from here.
	    			if(x >= 0 && x <= width)
						setValue(toValue(width, x));
    			}
    	    });
    	    
    	    // update component
    	    PreferenceManager.local(winID).fitScale.addOptionListener(new OptionListener() {
    			@Override
    			public void optionChanged(OptionEvent e) {
    				int fitValue = Math.round(PreferenceManager.local(winID).fitScale.get()*VALUE_MAX);
    				
    		    // The fit marker position is recomputed here, when fitScale changes, and on resize.
    		    xFitDiv = H_OFFSET + xValue(getWidth() - H_OFFSET*2, fitValue);
    				            
    	        repaint();
    			}
    		});
    	}
    	
    	@Override
    	public void paintComponent(Graphics g) {
    		super.paintComponent(g);

    		final int width = getWidth() - H_OFFSET*2;
        final int height = getHeight();
    		// At the 15-pixel height the centre is round(7.5) = 8; the sunken track then starts at
    		// y = 6 with height 4, and the markers reach 4 pixels above and below the centre.
    		final int yOffset = Math.round((float) height/2);
        
        g.setColor(getBackground());
        g.fillRect(0, 0, width + H_OFFSET*2, height);
        
        // markers
          
        g.setColor(getForeground());
  	    	// Markers are drawn before the track, so the track covers their middle.
  	    	g.drawLine(xNormalDiv, yOffset - LINE_HEIGHT, xNormalDiv, yOffset + LINE_HEIGHT);
  	    	g.drawLine(xFitDiv, yOffset - LINE_HEIGHT, xFitDiv, yOffset + LINE_HEIGHT);
        
        // slider line
        g.draw3DRect(H_OFFSET, yOffset - LINE_OFFSET, width, LINE_HEIGHT, false);
        
        // slider ball
        g.drawImage(imgSlider, H_OFFSET + xValue(width, value) - 5, yOffset - 5, this);
    	}
    	
    	/**
    	 * Inverse of xValue for a track-relative x. On a 68-pixel track, x = 24 gives
    	 * round(24*95/51 + 5) = 50, and x = 60 gives round(100*(60 - 51)/17 + 100) = 153.
    	 */
    	private int toValue(int width, int x) {
    		float xCalc = x;
    		float wCalc = width;
    		
    		int xNormal = xValue(width, 100);
    		
    		if(x < 0)
    			return 6;
    		
    		if(x > width)
    			return width;
    		
    		if(x < xNormal)
    			return Math.round(xCalc*95/(wCalc*0.75f) + VALUE_MIN);
    			
    		else if(x == xNormal)
    			return 100;
    		
    		else if(x > xNormal)
    			return Math.round(100*(xCalc - wCalc*0.75f)/(wCalc*0.25f) + 100);
    			
    		return 0;
    	}
    	
    	/**
    	 * Maps a percentage to a track-relative pixel offset using the same three-quarter split.
    	 * On a 68-pixel track, 5 gives 0, 50 gives round(45*51/95) = 24, 100 gives 51 and 200
    	 * gives 68.
    	 */
    	private int xValue(int width, int value) {
    		float vCalc = value;
    		
    		if(value < VALUE_MIN)
    			return 0;
    		
    		if(value > VALUE_MAX)
    			return width;
    		
    		if(value < 100)
    			return  Math.round((vCalc - VALUE_MIN)*width*0.75f/95);
    		
    		else if(value == 100)
    			return Math.round(width*0.75f);
    		
    		else if(value > 100)
    			return Math.round((vCalc - 100)*width*0.25f/100 + width*0.75f);

    		return 0;
    	}
    }    
}
