/*
 * Lets the user pick how block sizes for a problem are chosen (most generic, least generic, or a
 * specified canonical structure) and reports each choice and edit to registered ProblemListeners.
 * Three radio buttons drive setSizeType, which notifies listeners, fires a size or block-parameter
 * event for the active mode and flips a CardLayout between a parameter-entry card and a
 * block-structure card. Both cards read the expander, size parameters, setup document and setup
 * label stored by setExpander, so setExpander must run before either card is laid out. Text typed
 * into block rows is parsed into size lists, turned into occurrence counts by sizesToIndices and
 * stored in the shared BlockParameters before listeners are told.
 */
package se.melsanor.stratigraph.core.gui.newgraph;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.PlainDocument;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.EnumOption;
import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.gui.SGXDocumentPanel;
import se.melsanor.stratigraph.core.gui.components.ArrowButton;
import se.melsanor.stratigraph.core.sgx.SGXDocument;
import se.melsanor.stratigraph.core.sgx.SGXDocumentParser;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.SizeParameter;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextFieldFilter;

/**
 * A panel for specifying a Jordan structure.
 */
final class ProblemSizePanel extends JPanel {
	
	private static final long serialVersionUID = 3979268045032010297L;
	
	/**
	 * Taken from the expander each time the block-structure card is laid out; stays null until
	 * then, and block events are suppressed while it is null.
	 */
	private BlockParameters blockParameters = null;
	/**
	 * Card names used as CardLayout keys; cardv[i] is registered under cards[i], so only the first
	 * two names are shown by showCard.
	 */
	private String[] cards = {"MatrixSizePanel", "PairSizePanel", "PencilSizePanel", "OtherSizePanel"};
    /**
     * Index 0 holds the parameter-entry card and index 1 the block-structure card; showCard and
     * the layoutPanel calls rely on this order.
     */
    private SizePanel[] cardv = new SizePanel[2];
    private JRadioButton cbLeastGen;
	private JRadioButton cbMostGen;
	private JRadioButton cbOther;
	/**
	 * Every listener in this list receives type changes, size-parameter events and block-parameter
	 * events, in registration order.
	 */
	private ArrayList<ProblemListener> listeners = new ArrayList<ProblemListener>(3);
    /**
     * Setup document and label are only stored here; the parameter card renders the document and
     * the block card puts the label in its heading.
     */
    private SGXDocument setupDocument;
    private String setupLabel;
    private JPanel sizePanel;
	/**
	 * Cached from the expander in setExpander; shared by both cards and checked by
	 * triggerSizeParameterEvent before any size event is sent.
	 */
	private SizeParameters sizeParameters = null;
	/**
	 * Current mode; it selects which event triggerSizeEvent sends and which card is visible.
	 */
	private SizeType sizeType = SizeType.MOST;
	private Expander<?> expander;
    private MathStringPanel stringPanel;

    /**
     * Converts an unsorted sequence of block-sizes to an indexed set containing the number
     * of occurrences of each natural size.
     * 
     * @param sizes unsorted sizes.
     * @param offset set to 1, otherwise 0.
     * 
     * @return set of indexed block-sizes
     */
    private static int[] sizesToIndices(final int[] sizes, final int offset) {
        // Each size s marks positions 0 to s+offset-1, so indices[i] ends up counting how many
        // sizes exceed i-offset; an empty input gives an array of length offset filled with zeros.
        int max = 0;

        
        // With offset 0 every size must be at least 1; with offset 1 zero is also allowed.
        // Anything lower throws IllegalArgumentException before any counting.
        for (int k = 0; k < sizes.length; k++) {
            if (sizes[k] < 1 - offset)
                throw new IllegalArgumentException("Illegal Size: " + sizes[k]);
            if (sizes[k] > max) max = sizes[k];
        }

        // The result length is the largest size plus the offset, so the last slot counts only the
        // sizes equal to the maximum.
        int[] indices = new int[max + offset];

        // Example with offset 0: sizes {3,1,3} give max 3 and counts {3,2,2}; with offset 1, sizes
        // {0,2} give length 3 and counts {2,1,1}.
        for (int k = 0; k < sizes.length; k++) {
            for (int i = 0; i < sizes[k]+offset; i++) {
                indices[i]++;
            }
        }

        return indices;
    }

    /**
	 * Creates ProblemSizePanels.
     * 
     * @throws SGXException if an error occurred.
	 */
	ProblemSizePanel() throws SGXException {
        // The ButtonGroup keeps exactly one of the three modes selected at a time.
        ButtonGroup group = new ButtonGroup();
		GridBagConstraints c = new GridBagConstraints();
        JPanel optionPanel = new JPanel();
	
		// Initial selection mirrors the sizeType field, which starts as MOST.
		cbMostGen = new JRadioButton("Most generic ", sizeType == SizeType.MOST);
		cbLeastGen = new JRadioButton("Least generic", sizeType == SizeType.LEAST);
		cbOther = new JRadioButton("Specified structure", sizeType == SizeType.OTHER);
		group.add(cbMostGen);
		group.add(cbLeastGen);
		group.add(cbOther);
		
        GridBagLayout gblayout = new GridBagLayout();
        optionPanel.setLayout(gblayout);

        c.fill = GridBagConstraints.BOTH;
        c.ipadx = 0;
        c.ipady = 0;
        c.insets = new Insets(0,0,0,0);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;
        
        c.ipady = 10;
        c.insets = new Insets(2,2,2,2);

        c.gridx = 0; c.gridy = 0;
        gblayout.setConstraints(cbMostGen, c);
        optionPanel.add(cbMostGen);

        c.gridx = 0; c.gridy = 1;
        gblayout.setConstraints(cbLeastGen, c);
        optionPanel.add(cbLeastGen);

        // Giving the last radio button all the spare weight pushes the three buttons into the
        // top-left corner of the option column.
        c.gridx = 0; c.gridy = 2; c.weightx = 1; c.weighty = 1;
        gblayout.setConstraints(cbOther, c);
        optionPanel.add(cbOther);
      
        // Both cards are built up front, but their contents are filled only when layoutPanel runs
        // on them.
        sizePanel = new JPanel();
		ParameterSizePanel matrixSizePanel = new ParameterSizePanel();
        OtherSizePanel blockSizePanel = new OtherSizePanel();
		CardLayout cardLayout = new CardLayout();
        sizePanel.setLayout(cardLayout);
		// cardv positions line up with the card names added to the CardLayout just below.
		cardv[0] = matrixSizePanel;
        cardv[1] = blockSizePanel;
		sizePanel.add(matrixSizePanel, cards[0]);
		sizePanel.add(blockSizePanel, cards[1]);

        // The notation preference is read once here, so the panel title keeps the label it had
        // when the panel was created.
        EnumOption enumOption = new EnumOption<Notation>("font.Notation", Notation.CANONICAL);
        stringPanel = new MathStringPanel("Canonical structure (in "+
                ((Notation) enumOption.get()).getLabel()+")");
         stringPanel.setSize(new Dimension(550, 36));

        // Outer grid: options in column 0 with no horizontal weight, the card area in column 1
        // taking extra width, and the structure string spanning both columns underneath.
        GridBagLayout gb = new GridBagLayout();
        setLayout(gb);
        
        c.ipadx = 0;
        c.ipady = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(2,2,2,2);
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0; c.gridy = 0;
        c.gridwidth = 1; c.gridheight = 1;
        c.weightx = 0; c.weighty = 1;
        gb.setConstraints(optionPanel, c);
        add(optionPanel);

        c.fill = GridBagConstraints.BOTH;
        c.gridx = 1; c.gridy = 0;
        c.gridwidth = 1; c.gridheight = 1;
        c.weightx = 1; c.weighty = 1;
        gb.setConstraints(sizePanel, c);
        add(sizePanel);
        
        // The string row has vertical weight 0, so any extra height goes to the option and card
        // row.
        c.gridx = 0; c.gridy = 1;
        c.gridwidth = 2; c.gridheight = 1;
        c.weightx = 1; c.weighty = 0;
        gb.setConstraints(stringPanel, c);
        add(stringPanel);

		// Called before the item listeners are attached and while the listener list is empty, so
		// it only shows the first card; sizeParameters is still null, so no size event fires.
		setSizeType(sizeType);

		cbMostGen.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Each selection change also deselects another button; only SELECTED events act,
				// so one click changes the mode once.
				if (e.getStateChange() == ItemEvent.SELECTED)
					setSizeType(SizeType.MOST);
			}
		});

		cbLeastGen.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED)
					setSizeType(SizeType.LEAST);
			}
		});

		cbOther.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Rebuilding the block card first reloads blockParameters from the expander,
                    // so the block event sent by setSizeType carries the current structure; it
                    // requires setExpander to have been called.
                    cardv[1].layoutPanel(); //important: update layout
					setSizeType(SizeType.OTHER);
                }
			}
		});
	}

    /**
     * Registers a problem listener. The listener is notified each time the problem size is
     * changed.
     *
     * @param listener a problem listener
     */
	public void addProblemListener(final ProblemListener listener) {
		// The list accepts duplicates, so a listener added twice is notified twice for every
		// event.
		listeners.add(listener);
	}

    /**
     * Displays the canonical structure determined by the specified structure parameters.
     * 
     * @param text an expression of the canonical structure
     */
	public void displayStructure(final Text text) {
		// Only stores the text and repaints; nothing here is computed from the current parameters.
		stringPanel.setString(text);
	}

    /**
     * Sets the expander of a category <code>C<sub>R</sub></code> that corresponds to the
     * problem category.
     *
     * @param expander    an expander
     * @param setupDocument a DOM-document describing the problem setup category.
     * @param setupLabel  setup label.
     */
    public void setExpander(Expander<?> expander, SGXDocument setupDocument,
            String setupLabel)
    {
        // Only caches values; neither card is rebuilt here, which happens in updateLayout or when
        // the specified-structure option is chosen.
        this.expander = expander;
        this.sizeParameters = expander.getSizeParameters();
        this.setupDocument = setupDocument;
        this.setupLabel = setupLabel;
    }

    /**
     * Shows the panel for the specified size type.
     * 
     * @param sizeType a type of block sizes
     */
    public void setSizeType(final SizeType sizeType) {
        // Listeners hear about the new type before the matching size or block event, and the card
        // switch comes last.
        this.sizeType = sizeType;
        for (ProblemListener l : listeners)
            l.problemSizeTypeChanged(sizeType);
        triggerSizeEvent();
        showCard(sizeType == SizeType.OTHER ? 1 : 0);
    }

	private void showCard(final int index) {
		// Index 0 shows the parameter card and index 1 the block-structure card, matching cardv.
		CardLayout cl = (CardLayout) (sizePanel.getLayout());
		cl.show(sizePanel, cards[index]);
	}
    
    /**
     * Signals to all listeners that the block parameters have been updated.
     */
    private void triggerBlockParameterEvent() {
        // Skipped until the block card has been laid out with parameters from the expander.
        if (blockParameters == null)
            return;
        for (ProblemListener l : listeners)
            l.problemBlockParameterChanged(blockParameters);
    }

    /**
     * Called when updating block sizes.
     */
    private void triggerSizeEvent() {
        // Both generic modes report size parameters; the specified mode reports block parameters.
        // This method is also called from parameter text edits, so the same edit sends a different
        // event depending on the mode.
        switch (sizeType) {
        case LEAST:
        case MOST:
            triggerSizeParameterEvent();
            break;
        case OTHER:
            triggerBlockParameterEvent();
            break;
        }
    }

    /**
     * Signals to all listeners that updated parameter values are available.
     */
    private void triggerSizeParameterEvent() {
        // Listeners are told only once every size parameter has a value.
        if (sizeParameters == null || sizeParameters.anyEmpty())
            return;

		for (ProblemListener l : listeners)
			l.problemSizeParameterChanged();
    }

    /**
     * Resets the panel.
     */
    public void updateLayout() {
        // Rebuilds the parameter card from the current setup document and size parameters, then
        // returns to the most-generic mode.
        cardv[0].layoutPanel(); //important: update layout
        setSizeType(SizeType.MOST);
        // If another button was selected, this selection fires cbMostGen's item listener, which
        // runs setSizeType(MOST) a second time.
        cbMostGen.setSelected(true);
        cbMostGen.requestFocusInWindow();
        // Placeholder until a listener supplies an actual structure.
        displayStructure(new Text("empty"));
    }

    /**
     * A panel displaying the canonical structure as a math string.
     */
    private final class MathStringPanel extends JPanel {

        private static final long serialVersionUID = 3617016360027041849L;
        
        /**
         * Null until setString is called; paintComponent draws nothing but the background while it
         * is null.
         */
        Text text = null;
        /**
         * Fixed insets returned by getInsets, overriding those the titled border would report.
         */
        private final Insets inset = new Insets(14, 10, 22, 10);

        MathStringPanel(final String title) {
            super();
            this.setBorder(BorderFactory.createTitledBorder(title));
        }

        @Override
        public Insets getInsets() {
            return inset;
        }

        @Override
        public void paintComponent(Graphics g) {
            // Each paint clears a 20-pixel strip inside the border and then draws the whole text
            // as one string in the math font.
            super.paintComponent(g);
            Dimension d = getSize();

            PreferenceManager.setRenderingHints(g);
            g.setFont(PreferenceManager.getScreenPainter().getFont("font.Math"));
            g.setColor(getBackground());
            // The strip starts at 10,14, matching the left and top insets, so old text under the
            // title is wiped before redrawing.
            g.fillRect(10, 14, d.width-20, 20);

            g.setColor(PreferenceManager.color.text.get());
            if (text == null)
                return;

            FontMetrics fm = g.getFontMetrics();
            // The baseline sits at height minus half the spare height; for a 36-pixel panel and a
            // 16-pixel font height this is 36-(36-16)/2 = 26.
            g.drawString(text.toString(), 10, d.height - (d.height - fm.getHeight())/2);
        }

        /**
         * Replaces the displayed text and schedules a repaint; a null text clears the display.
         */
        public void setString(final Text text) {
            this.text = text;
            repaint();
        }
    }

    /**
     * A SizePanel for specifying the canonical block structure.
     */
    private final class OtherSizePanel extends JPanel implements SizePanel {
        
        private static final long serialVersionUID = 3833466223299081523L;
        /**
         * Slots 0 to 3 hold parsers for the R, L, Z and N blocks by their 1-based index; slots for
         * hidden blocks stay null.
         */
        Vector<SizeParser> sparsers = new Vector<SizeParser>(4);
        /**
         * One Jordan parser per visible Jordan row; scrolling re-indexes these parsers instead of
         * creating new ones.
         */
        Vector<JordanSizeParser> jparsers = new Vector<JordanSizeParser>(5);
        /**
         * Text typed for each Jordan position up to the maximum eigenvalue count, kept so it
         * survives scrolling; null means nothing is stored.
         */
        Vector<String> jstrings = new Vector<String>(PreferenceManager.graph.maxInputEigenvalues.get().intValue());
        /**
         * Stored text for the four R, L, Z and N rows, indexed like sparsers.
         */
        Vector<String> sstrings = new Vector<String>(4);

        private GridBagConstraints c;
    	private JButton btnClear = new JButton("Clear");
    	private ArrowButton btnDown = new ArrowButton(4);
        private GridBagLayout gblayout;
        private final SGXDocumentPanel panelInfo;
        private final JPanel panelInput;
        /**
         * jListPos is the 1-based Jordan position shown in the first visible row; jListRows is how
         * many Jordan rows are visible.
         */
        private int jListPos = 1, jListRows = 0;
    	private ArrowButton btnUp = new ArrowButton(2);

        /**
         * Parsing the bundled info document may throw SGXException, which propagates out of the
         * outer constructor.
         */
        OtherSizePanel() throws SGXException {
            super();

            SGXDocument document = SGXDocumentParser.parse("se/melsanor/stratigraph/lib/documents/info-othersize.xml");

            panelInfo = new SGXDocumentPanel();
            panelInfo.setBackground(PreferenceManager.color.window.get());
            panelInfo.setBorder(BorderFactory.createLineBorder(PreferenceManager.color.border.get()));
            panelInfo.setDocument(document);

        	panelInput = new JPanel();
            // A default GridLayout gives the input panel and the info panel equal widths side by
            // side.
            setLayout(new java.awt.GridLayout());

            c = new GridBagConstraints();
            gblayout = new GridBagLayout();
            panelInput.setLayout(gblayout);

        	btnUp.setSize(50, 11);
            btnUp.setInsets(new Insets(3, 5, 3, 5));
        	btnDown.setSize(50, 11);
            btnDown.setInsets(new Insets(3, 5, 3, 5));
            add(panelInput); add(panelInfo);


        	btnClear.addMouseListener(new MouseAdapter() {
        		public void mouseClicked(MouseEvent e) {
        			// Clearing empties every block, not just the visible rows.
        			clearCF();
        		}
        	});

        	btnUp.addMouseListener(new MouseAdapter() {
        		public void mouseClicked(MouseEvent e) {
        			// The enabled check keeps a click on a greyed-out arrow from moving the list.
        			if (btnUp.isEnabled())
        				setListPos(jListPos-1);
        		}
        	});

        	btnDown.addMouseListener(new MouseAdapter() {
        		public void mouseClicked(MouseEvent e) {
        			if (btnDown.isEnabled())
        				setListPos(jListPos+1);
        		}
        	});

            // The list starts at position 1, so only the down arrow can be used at first.
            btnUp.setEnabled(false);
            btnDown.setEnabled(true);
        }
        
        /**
         * Building the parser fills the field with the block's text and installs the parser as the
         * field's document filter; the target vector must already be sized, because set fails on a
         * missing slot.
         */
        private void addRow(final BlockType block, final int row, final int index) {
            JTextField tf = new JTextField();
            LabelFrame lbl = new LabelFrame();
            
            // R and L use the singular parser, Z and N the regular parser, and every other type
            // the Jordan parser.
            switch (block) {
            case R:
            case L:
                SingularSizeParser ssp = new SingularSizeParser(tf, lbl, block, index);
                sparsers.set(index-1, ssp);
                break;
            case Z:
            case N:
                RegularSizeParser rsp = new RegularSizeParser(tf, lbl, block, index);
                sparsers.set(index-1, rsp);
                break;
            default:
                JordanSizeParser jsp = new JordanSizeParser(tf, lbl, index);
                jparsers.set(index-1, jsp);
            }

            // Labels take column 0 with no horizontal weight; fields take column 1 and absorb the
            // extra width.
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(0,0,0,0);
            c.gridx = 0; c.gridy = row; c.weightx = 0.0;
            gblayout.setConstraints(lbl, c);
            panelInput.add(lbl);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0,1,0,10);
            c.gridx = 1; c.gridy = row; c.weightx = 1.0;
            gblayout.setConstraints(tf, c);
            panelInput.add(tf);
        }

        /**
         * Each parser clears its block, stored text and field; then all stored Jordan text is
         * dropped, including positions scrolled out of view.
         */
        private void clearCF() {
            for(SizeParser sp : sparsers)
                if (sp != null) sp.clear();
            for(JordanSizeParser jp : jparsers)
                if (jp != null) jp.clear();
            // Set to null instead of removed, so the vector keeps one slot per Jordan position.
            for (int i = 0; i < jstrings.size(); i++)
                jstrings.set(i, null);
            
            if (blockParameters != null)
                blockParameters.clearAll();
            // Scrolls back to the first Jordan position and refreshes the visible rows from the
            // now empty stored text.
            setListPos(1);

            // One block event after all blocks are cleared, not one per row.
            triggerBlockParameterEvent();
        }
        
        @Override
        public void layoutPanel() {
            // Rebuilds the whole input column from scratch, resetting scroll position and all
            // stored text.
            int row = 0;
            jListPos = 1; //start at the first J-block
            panelInput.removeAll();
            sparsers.clear();
            jparsers.clear();
            jstrings.clear();
            sstrings.clear();

            // Requires setExpander to have been called; a null result leaves only the Clear button
            // in the panel.
            blockParameters = expander.getBlockParameters();

            c.anchor = GridBagConstraints.WEST;
            c.ipadx = 0;
            c.ipady = 0;
            c.gridwidth = 1; c.gridheight = 1;
            c.weightx = 0.0d; c.weighty = 0.0d;

            //display sizeparameters if any
            if (blockParameters != null) {
                if (sizeParameters != null) {
                    JLabel label;

                    boolean firstParameter = true;
                    ParameterInputListener pil;

                    Iterator iterator = sizeParameters.parameters();
                    while (iterator.hasNext()) {
                        SizeParameter sp = (SizeParameter) iterator.next();

                        // Only required parameters get input rows here; the others are left to the
                        // parameter card.
                        if (sp.isRequired()) {
                            // The heading spans all columns and is added once, before the first
                            // required parameter.
                            if (firstParameter) {
                                label = new JLabel("Required size(s):");
                                c.fill = GridBagConstraints.NONE;
                                c.insets = new Insets(0,0,0,0);
                                c.gridx = 0; c.gridy = row++; c.gridwidth = GridBagConstraints.REMAINDER;
                                gblayout.setConstraints(label, c);
                                panelInput.add(label);
                                c.gridwidth = 1;
                                firstParameter = false;
                            }

                            //add parameter input row
                            pil = new ParameterInputListener(sp);
                            label = pil.getLabel();
                            JTextField tf = pil.getTextField();

                            c.anchor = GridBagConstraints.EAST;
                            c.fill = GridBagConstraints.BOTH;
                            c.insets = new Insets(0,0,0,3);
                            c.gridx = 0; c.gridy = row++; c.weightx = 0;
                            gblayout.setConstraints(label, c);
                            panelInput.add(label);
                            
                            c.anchor = GridBagConstraints.WEST;
                            c.fill = GridBagConstraints.VERTICAL;
                            c.insets = new Insets(0,1,0,0);
                            c.gridx = 1; c.weightx = 1;
                            gblayout.setConstraints(tf, c);
                            panelInput.add(tf);
                        }
                    }
                }
                
                //add block information
                JLabel label = new JLabel("<html>Canonical structure information of the"+
                        "<br>" +expander.getLabel()+ " " +setupLabel+ "</html>");

                // The heading row gets all the vertical weight, so extra height collects above the
                // block rows.
                c.anchor = GridBagConstraints.WEST;
                c.fill = GridBagConstraints.NONE; 
                c.insets = new Insets(2,0,0,0);
                c.gridx = 0; c.gridy = row++;
                c.gridwidth = GridBagConstraints.REMAINDER; c.gridheight = 1;
                c.weighty = 1.0;

                gblayout.setConstraints(label, c);
                panelInput.add(label);
                
                c.weighty = 0.0;
                c.gridwidth = 1;

                // Fits the Jordan list into eight grid rows, at most five of them. Example: two
                // required parameters plus their heading and the info label bring row to 4; with N
                // shown, 8-4-1 = 3 Jordan rows.
                jListRows = Math.min(5, 8-row-(blockParameters.show(BlockType.N) ? 1 : 0));
                
                //add block information
                sparsers.setSize(4);
                // setSize pads with nulls, giving addRow a slot for every index it will set.
                jparsers.setSize(jListRows);
                jstrings.setSize(PreferenceManager.graph.maxInputEigenvalues.get().intValue());
                sstrings.setSize(4);
                
                // Fixed indices 1 to 4 select the sparsers and sstrings slots, whichever blocks
                // are shown.
                if (blockParameters.show(BlockType.R))
                    addRow(BlockType.R, row++, 1);
                if (blockParameters.show(BlockType.L))
                    addRow(BlockType.L, row++, 2);
                if (blockParameters.show(BlockType.Z))
                    addRow(BlockType.Z, row++, 3);
                if (blockParameters.show(BlockType.N))
                    addRow(BlockType.N, row++, 4);
                
                // Jordan rows sit between the up and down arrows, which scroll through positions
                // beyond the visible rows.
                if (blockParameters.show(BlockType.J)) {
                    c.ipadx = 0;
                    c.ipady = 0;
                    c.gridwidth = 1; c.gridheight = 1;
                    c.insets = new Insets(5,0,0,0);
                    c.fill = GridBagConstraints.BOTH; 
                    c.gridx = 0; c.gridy = row++; c.weightx = 0.0;
                    gblayout.setConstraints(btnUp, c);
                    panelInput.add(btnUp);

                    // The first rows cover positions 1 to jListRows, matching jListPos reset to 1
                    // above.
                    for (int i = 1; i <= jListRows; i++)
                        addRow(BlockType.J, row++, i);
                    
                    c.insets = new Insets(0,0,5,0);
                    c.fill = GridBagConstraints.BOTH; 
                    c.weightx = 0.0;
                    c.gridx = 0; c.gridy = row++;
                    gblayout.setConstraints(btnDown, c);
                    panelInput.add(btnDown);
                }
            }

            // The Clear button spans both columns and takes the remaining vertical weight at the
            // bottom.
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.NONE; 
            c.insets = new Insets(5,0,0,0); c.ipadx = 0; c.ipady = 0;
            c.gridx = 0; c.gridy = row;
            c.gridwidth = 2; c.gridheight = 1;
            c.weightx = 0.5; c.weighty = 1.0;
            gblayout.setConstraints(btnClear, c);
            panelInput.add(btnClear);
            btnUp.setEnabled(false);
            // Down stays enabled while the last visible row is below the maximum; with a maximum
            // of 8 and 5 rows, positions 1 to 3 allow scrolling and position 4 shows rows 4 to 8.
            btnDown.setEnabled(jListPos <= PreferenceManager.graph.maxInputEigenvalues.get()-jListRows);

            validate();
            repaint();
        }
        
        private void setListPos(final int position) {

            // Positions outside 1 to the maximum eigenvalue count are ignored; the arrow states
            // keep clicks within the scrollable range.
            if (position < 1 || position > PreferenceManager.graph.maxInputEigenvalues.get())
                return;

            jListPos = position;
            int i = 0;
            
            // Visible rows get consecutive positions from jListPos and reload their label and
            // stored text.
            for (JordanSizeParser jsp : jparsers) {
                jsp.setIndex(jListPos + (i++));
                jsp.updateFields();
            }
            // Uses the same bound as layoutPanel, so the last visible row never passes the maximum
            // position.
            btnUp.setEnabled(jListPos > 1);
            btnDown.setEnabled(jListPos <= PreferenceManager.graph.maxInputEigenvalues.get()-jListRows);
        }
        
    	/**
    	 * Serves a scrollable row: its index is the Jordan position it currently shows, so every
    	 * block access follows the scroll position.
    	 */
    	class JordanSizeParser extends SizeParser {
            public JordanSizeParser(final JTextField tf, final LabelFrame label, final int index) {
                super(tf, label, BlockType.J, index);
            }

            @Override
            void buildBlockString(StringBuilder sb, Charset cs) {
                // Appends J, then cs.MU with the position as an integer subscript, in parentheses.
                sb.append('J');
                sb.append('(');
                sb.append(cs.MU);
                sb.append(cs.subInteger(this.index));
                sb.append(")");
            }

            @Override
            void buildDefaultString(StringBuilder sb, Charset cs) {
                // The label form uses cs.CALJ in place of J, with the same subscripted position.
                sb.append(cs.CALJ);
                sb.append('(');
                sb.append(cs.MU);
                sb.append(cs.subInteger(this.index));
                sb.append(")");
            }
            
            @Override
            void clearBlock() {
                // Clears only the block at the current position.
                blockParameters.clearJBlock(this.index);
            }
            
            @Override
            String getDefaultString() {
                return blockParameters.printJBlock(this.index);
            }

            @Override
            String getGlobalString() {
                // Reads stored text for the current position, so scrolling shows what was typed
                // there or an empty field.
                return jstrings.elementAt(index-1);
            }
            
            @Override
            void setGlobalString(final String string) {
                jstrings.set(index-1, string);
            }
        
            void setIndex(final int position) {
                // Only changes the position; updateFields must follow to refresh the row.
                index = position;
            }

            @Override
            void triggerSizeEvent(final int[] sizes) {
                // Offset 0 rejects zero sizes, so such input fails validation; the counts go to
                // the current position before listeners are told.
                blockParameters.setJBlock(ProblemSizePanel.sizesToIndices(sizes, 0), index);
                triggerBlockParameterEvent();
            }
        }

        /**
         * Used for the Z and N rows; the block type selects both the stored block and the shown
         * symbol.
         */
        final class RegularSizeParser extends SizeParser {
            public RegularSizeParser(final JTextField tf, final LabelFrame label, final BlockType blockType, final int index) {
                super(tf, label, blockType, index);
            }

            @Override
            void buildBlockString(StringBuilder sb, Charset cs) {
                // Any other block type appends nothing.
                switch(block) {
                case Z: sb.append('Z'); break;
                case N: sb.append('N'); break;
                default:
                }
            }

            @Override
            void buildDefaultString(StringBuilder sb, Charset cs) {
                switch(block) {
                case Z: sb.append(cs.CALZ); break;
                case N: sb.append(cs.CALN); break;
                default:
                }
            }
            
            @Override
            void clearBlock() {
                blockParameters.clearBlock(block);
            }

            @Override
            String getDefaultString() {
                return blockParameters.printBlock(block);
            }
            
            @Override
            String getGlobalString() {
                return sstrings.elementAt(index-1);
            }
            
            @Override
            void setGlobalString(final String string) {
                sstrings.set(index-1, string);
            }


            @Override
            void triggerSizeEvent(final int[] sizes) {
                // Offset 0, so sizes of zero make the parse fail and the edit is rejected.
                blockParameters.setBlock(block, ProblemSizePanel.sizesToIndices(sizes, 0));
                triggerBlockParameterEvent();
            }
        }

    	/**
    	 * Used for the R and L rows; unlike the other parsers it accepts sizes of zero.
    	 */
    	class SingularSizeParser extends SizeParser {
            public SingularSizeParser(final JTextField tf, final LabelFrame label, final BlockType blockType, final int index) {
                super(tf, label, blockType, index);
    		}

            @Override
            void buildBlockString(StringBuilder sb, Charset cs) {
                // Both blocks start with L; the L block adds cs.TRANSPOSE after it.
                sb.append('L');
                if (block.equals(BlockType.L))
                    sb.append(cs.TRANSPOSE);
            }

            @Override
            void buildDefaultString(StringBuilder sb, Charset cs) {
                switch (block) {
                case R: sb.append(cs.CALR); break;
                case L: sb.append(cs.CALL); break;
                default:
                }
            }
            
            @Override
            void clearBlock() {
                blockParameters.clearBlock(block);
            }

            @Override
            String getDefaultString() {
                return blockParameters.printBlock(block);
            }
            
            @Override
            String getGlobalString() {
                return sstrings.elementAt(index-1);
            }
            
            @Override
            void setGlobalString(final String string) {
                sstrings.set(index-1, string);
            }

            @Override
            void triggerSizeEvent(final int[] sizes) {
                // Offset 1 allows sizes of zero and adds one slot for them; sizes {0,2} are stored
                // as {2,1,1}.
                blockParameters.setBlock(block, ProblemSizePanel.sizesToIndices(sizes, 1));
                triggerBlockParameterEvent();
            }
        }

        /**
         * Each parser is its own field's document filter: edits pass through validateStr, and
         * accepted text updates the block, notifies listeners and is stored for later refreshes.
         */
        abstract class SizeParser extends TextFieldFilter {
            final BlockType block;
            final JTextField tf;
            final LabelFrame label;
            int index;

            SizeParser(final JTextField tf, final LabelFrame label,
                            final BlockType blockType, final int index) {
                super();
                // Indices are 1-based because subclasses store at index-1.
                assert index > 0;

                this.tf = tf;
                this.block = blockType;
                this.label = label;
                this.index = index;
                
                // The text is set and stored before the filter is installed, so the initial text
                // is not parsed into a block update.
                String string = getString();
                tf.setText(string);
                setGlobalString(string);
                updateFields();
                ((PlainDocument)this.tf.getDocument()).setDocumentFilter(this);
            }

            abstract void buildBlockString(StringBuilder sb, Charset cs);
            abstract void buildDefaultString(StringBuilder sb, Charset cs);

            /**
             * Clears the stored block first, then the stored text and the field.
             */
            void clear() {
                clearBlock();
                setGlobalString(null);
                tf.setText("");
            }

            abstract void clearBlock();
            abstract String getDefaultString();
            abstract String getGlobalString();

            /**
             * Prefers stored text, falls back to the block's printed form, and uses a fixed
             * message when neither exists.
             */
            private String getString() {
                String string = getGlobalString();
                if (string == null)
                    string = getDefaultString();
                return (string != null) ? string : "internal error";
            }

            /** {@inheritDoc } */
            @Override
            protected boolean validateStr(String str) {
                // Accepts only digits, '*', whitespace and commas; any thrown exception also
                // rejects the text. Example: "3*2, 1" becomes tokens 3,*,2,1 and then sizes
                // 2,2,2,1.
                Vector<Object> types = new Vector<Object>();
                StringBuffer buf = new StringBuffer();

                try {

                    //split string to vector of integers and '*' characters
                    for (int i = 0; i < str.length(); i++) {
                        // Digit runs build up in buf and become one number when a non-digit or the
                        // end is reached.
                        char c = str.charAt(i);
                        boolean isDigit = Character.isDigit(c);
                        boolean isMultiply = (c == '*');

                        if (isDigit)
                            buf.append(c);
                        else {
                            if (buf.length() > 0) {
                                // A digit run too long for an int throws here, which rejects the
                                // text.
                                types.addElement(new Integer(buf.toString()));
                                buf = new StringBuffer();
                            }

                            // Whitespace and commas only separate numbers; any other character
                            // rejects the text at once.
                            if (isMultiply)
                                types.addElement(new Character(c));
                            else if (!(Character.isWhitespace(c) || c == ','))
                                return false;
                        }
                    }

                    // Flushes a number that ends the string.
                    if (buf.length() > 0)
                        types.addElement(new Integer(buf.toString()));

                    //expand repetitions into a vector of sizes
                    int previous_times = 1;
                    // A number waits in previous_integer until the next number or the end, then is
                    // added previous_times times.
                    Integer previous_integer = null;
                    Vector<Integer> sizeVector = new Vector<Integer>();
                    boolean number = false;

                    for (int i = 0; i < types.size(); i++) {
                        Object obj = types.elementAt(i);
                        if (obj instanceof Character) {
                            // A '*' turns the waiting number into the repeat count for the next
                            // number; a leading '*' has no number and throws, rejecting the text.
                            previous_times = previous_integer.intValue();
                        } else { //Instanceof Integer
                            // Two numbers in a row mean the earlier one is complete, so it is
                            // added with its repeat count and the count resets to 1.
                            if (number) {
                                for (int j = 0; j < previous_times; j++)
                                    sizeVector.addElement(previous_integer);
                                previous_times = 1;
                            }
                            previous_integer = (Integer) obj;
                        }
                        number = !(obj instanceof Character);
                    }

                    // The last token is added only if it is a number; a trailing '*' adds nothing,
                    // and empty text yields no sizes.
                    for (int j = 0; j < previous_times && number; j++)
                        sizeVector.addElement(previous_integer);

                    // store vector
                    int[] jBlockSet = new int[sizeVector.size()];
                    for (int i = 0; i < sizeVector.size(); i++)
                        jBlockSet[i] = sizeVector.elementAt(i).intValue();

                    // The block and listeners are updated before the text is stored; a failure in
                    // the conversion throws and leaves the stored text unchanged.
                    triggerSizeEvent(jBlockSet);
                    setGlobalString(str);

                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            abstract void setGlobalString(final String string); 
            abstract void triggerSizeEvent(final int[] sizeVector);

            /**
             * The label shows the block's default form; the field shows stored text, which may be
             * null and then empties it.
             */
            void updateFields() {
                Text text = new Text(1);
                Charset cs = PreferenceManager.getScreenPainter().getCharset();

                StringBuilder sb = new StringBuilder();
                buildDefaultString(sb, cs);
                text.addWord(sb.toString());

                label.setLabel(text);
                tf.setText(getGlobalString());
            }
        }
    }

    /**
     * Listens for updates of SizeParameters.
     */
    private final class ParameterInputListener implements DocumentListener {
        /**
         * Each instance ties one size parameter to one new four-column text field.
         */
        private SizeParameter sp;
        private JTextField tf;

        ParameterInputListener(final SizeParameter sp) {
            this.sp = sp;
            this.tf = new JTextField(4);
            PlainDocument doc = (PlainDocument)tf.getDocument();
            // The parameter filters edits to its own field, and this listener sees every accepted
            // change.
            doc.setDocumentFilter(sp);
            doc.addDocumentListener(this);

            // The listener is already attached, so this prefill fires insertUpdate and a size
            // event during construction.
            if (sp.hasValue())
                tf.setText(String.valueOf(sp.getValue()));
        }

        public JLabel getLabel() {
            // Prefers the description over the name, right-aligned next to the field.
            if (sp.hasDescription())
                return new JLabel(sp.getDescription(), SwingConstants.RIGHT);
            else return new JLabel(sp.getName(), SwingConstants.RIGHT);
        }

        /**
         * Used by the parameter card as an index into its group panels; 0 selects the untitled
         * panel.
         */
        public byte getGroup() {
            return sp.getGroup();
        }

        JTextField getTextField() {
            return tf;
        }

        @Override
        public void insertUpdate (final DocumentEvent e) {
            // Only non-empty changes trigger an event, which goes to the outer dispatch for the
            // current mode.
            if (e.getLength() > 0)
                triggerSizeEvent();
    	}

    	@Override
    	public void removeUpdate(final DocumentEvent e) {
            if (e.getLength() > 0)
                triggerSizeEvent();
        }

        @Override
        public void changedUpdate(final DocumentEvent e) {
            if (e.getLength() > 0)
                triggerSizeEvent();
        }
    }

    /**
     * A SizePanel for specifying matrix sizes.
     */
	private final class ParameterSizePanel extends JPanel implements SizePanel {
        
        private static final long serialVersionUID = 3977019556738708536L;

        /**
         * Every child is removed and re-added with new constraints in layoutPanel.
         */
        GridBagLayout layout = new GridBagLayout();

        public ParameterSizePanel() {
            super();
            this.setLayout(layout);
        }

        @Override
        public void layoutPanel() {
            // Rebuilt from setupDocument and sizeParameters each time, so setExpander must run
            // first.
            this.removeAll();

            GridBagConstraints c = new GridBagConstraints();
            c.ipadx = 0;
            c.ipady = 0;
            c.insets = new Insets(2,0,0,0);
            c.anchor = GridBagConstraints.NORTH;
            c.fill = GridBagConstraints.BOTH; 

            // The setup description fills row 0 at full width with no vertical weight.
            SGXDocumentPanel setupPanel = new SGXDocumentPanel();
            setupPanel.setDocument(setupDocument);
            setupPanel.setMinimumSize(new Dimension(400,100));
            
            c.gridx = 0; c.gridy = 0; 
            c.gridwidth = 1; c.gridheight = 1;
            c.weightx = 1.0; c.weighty = 0.0;
            layout.setConstraints(setupPanel, c);
            add(setupPanel);

            JPanel parameterPanel = new JPanel();
            
            // The parameter grid sits centred below and takes all extra height.
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.CENTER;
            c.gridy = 1; c.weighty = 1;
            
            if (sizeParameters != null) {
                // A group size of 0 means no grouping: each visible parameter becomes a label and
                // field pair in a two-column grid.
                if (sizeParameters.getGroupSize() == 0) {
                    ParameterInputListener pil;
                    Iterator iterator = sizeParameters.parameters();
                    while (iterator.hasNext()) {
                        SizeParameter sp = (SizeParameter) iterator.next();
                        if (!sp.isHidden()) {
                            pil = new ParameterInputListener(sp);
                            // Layout and constraints are reapplied on each pass with the same
                            // values.
                            parameterPanel.setLayout(new GridLayout(0,2));
                            layout.setConstraints(parameterPanel, c);
                            parameterPanel.add(pil.getLabel());
                            parameterPanel.add(pil.getTextField());
                        }
                    }
                }  else {
                    // Grouped mode uses one grid column per group plus one for ungrouped
                    // parameters.
                    int size = sizeParameters.getGroupSize();
                    parameterPanel.setLayout(new GridLayout(0,size+1));
                    layout.setConstraints(parameterPanel, c);
                    
                    JPanel[] panels = new JPanel[size+1];
                    // panels[0] holds parameters in group 0 and has no titled border.
                    panels[0] = new JPanel();
                    panels[0].setLayout(new GridLayout(0,2));

                    // Groups are numbered 1 to size; a parameter whose group falls outside 0 to
                    // size would index past the array.
                    for (byte group = 1; group <= size; group++) {
                        panels[group] = new JPanel();
                        panels[group].setLayout(new GridLayout(0,2));
                        panels[group].setBorder(BorderFactory.createTitledBorder
                                (sizeParameters.getGroupDescription(group)));
                    }

                    ParameterInputListener pil;
                    Iterator iterator = sizeParameters.parameters();
                    while (iterator.hasNext()) {
                        SizeParameter sp = (SizeParameter) iterator.next();
                        if (!sp.isHidden()) {
                            pil = new ParameterInputListener(sp);
                            panels[pil.getGroup()].add(pil.getLabel());
                            panels[pil.getGroup()].add(pil.getTextField());
                            // Adding a child already in the container moves it to the end, so each
                            // group panel appears once and groups without visible parameters are
                            // never shown.
                            parameterPanel.add(panels[pil.getGroup()]);
                        }
                    }
                }
            }

            // The parameter panel is added even when empty, so the card layout stays the same.
            this.add(parameterPanel);
            this.validate();
            this.repaint();
        }
    }


	/**
	 * MOST and LEAST both send size-parameter events and show the parameter card; OTHER sends
	 * block-parameter events and shows the block card.
	 */
	enum SizeType {LEAST, MOST, OTHER};
}
