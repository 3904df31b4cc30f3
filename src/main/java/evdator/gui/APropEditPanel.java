package evdator.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

import evdator.util.MerlinProps;

/**
 * Base for property editor panels laid out in a single GridBag row, where each section or
 * separator takes the next column. Edits flow to the props through componentModified(), and
 * prop-model notifications come back through update().
 */
public abstract class APropEditPanel<PropType extends MerlinProps> extends guiPanel
implements Observer, evdator.feature.comps.IPropEditor<PropType> {
	
	private static final long serialVersionUID = 1L;
	
	private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<>(this);
	private int d_col = 0;
	/**
	 * Counts the sections added since the last removeAll(). When it is 0, the first section gets
	 * the wider left gap and addSeparator() adds nothing.
	 */
	int d_numSections = 0;	// default visibility
	private final Object[] d_interestingChanges;
	private final IPropEditCommand d_updateToCommand;
	
	
	@Override
	public void activate() {}
	
	/**
	 * @returns the component (searches recursively for type)
	 */
	public <T> Optional<T> getComponent(Class<? extends T> type) {
		// The panel itself counts as a match, so asking for its own type returns this.
		if (type.isInstance(this))
			return Optional.of(type.cast(this) );
		
		// The search is breadth-first, so a shallower child wins over a deeper one of the same
		// type.
		Deque<Container> open = new ArrayDeque<Container>();
		open.addLast(this);
		while (!open.isEmpty()) {
			Container cont = open.removeFirst();
			int ccount = cont.getComponentCount();
			for (int m = 0; m < ccount; m++) {
				Component child = cont.getComponent(m);
				if (type.isInstance(child))
					return Optional.of(type.cast(child) );
				if (child instanceof Container)
					open.addLast( (Container)child);
			}
		}
		return Optional.empty();
	}
	
	/**
	 * Updates prop. model with some/all properties from the components.
	 * 
	 * Invoked when a component is modified and its data is valid.
	 */
	protected void updateToProps(PropType props) { }
	
	/**
	 * Fills comps with some/all properties. Invoked for interesting change(s) to the prop model and when props are set.
	 */
	protected void updateFromProps(PropType props) { }
	
	/**
	 * (Observer predicate) Controlled updates from PropertiesModel
	 */
	@Override
	public void update(Observable o, Object arg) {
		// Soft edits pause the props with this panel as source, so their notifications come back
		// here and are dropped. Hard edits pass null as source, so this panel still refreshes from
		// the props.
		if (props() == null || props().wasSource(this) )	// prevents infinite recursion
			return;
		
		// Only changes to the attributes given to the constructor trigger a refresh.
		if (aPropChanged(d_interestingChanges) )
			load(props() );
	}
	
	/**
	 * (IPropEditor interface)
	 * @returns the IPropEditor component
	 */
	@Override
	public Component getComponent() { return this; }

	/**
	 * (IPropEditor interface)
	 */
	@Override
	public void commit() { }
	
	// --------------------------------------------------
	// Construction and Init
	
	/**
	 * @param interestingChanges Components respond to (hashable object) changes in the prop model
	 */
	public APropEditPanel(Object ... interestingChanges) {
		super(new GridBagLayout() );
		d_interestingChanges = interestingChanges;
		// One shared command routes every default listener to componentModified(), so overriding
		// that method changes them all.
		d_updateToCommand = new IPropEditCommand() {
			@Override
			public void updateProp(Component c, boolean hardValidate) {
				componentModified(c, hardValidate);
			}
		};
		this.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0) );
	}
	
	/**
	 * Override in derived class. Propagates change to props.
	 * Updates props from this component.
	 */
	protected void componentModified(Component c, boolean hardValidate) {
		// Keystrokes validate softly, while focus loss, Enter, buttons and combo selections
		// validate hard. Data that fails validation leaves the props untouched.
		if (d_loading || props() == null || !validateData(hardValidate, hardValidate) )
			return;	// hard but invalid (potential partial change to component)
		
		Object source = hardValidate ? null : this;
		
		// No callbacks for multiple properties. Using pause and resume, to do it all at once:
		props().pause(source);
		updateToProps(props() );
		props().resume();
	}
	
	/**
	 * Calls updateProp()
	 */
	protected IPropEditCommand getUpdateToCommand() { return d_updateToCommand; }
	
	// --------------------------------------------------
	// Props
	
	@Override
	public void setProps(PropType props) {
		// Children get the same props before this panel refreshes, and this happens for null too,
		// so nested panels also drop their props.
		d_props.set(props);
		setChildProps(this, props);

		if (props == null)
			return;

        load(props);
	}

	private boolean d_loading;

	/** Fills the comps from props; comps changed while loading are not written back to props. */
	private void load(PropType props) {
		d_loading = true;
		try { updateFromProps(props); }
		finally { d_loading = false; }
	}
	
	private static <T extends MerlinProps> void setChildProps(Container parent, T props) {
		int compCount = parent.getComponentCount();
		for (int m = 0; m < compCount; ++m) {
			Component child = parent.getComponent(m);
			// Recursion stops at a nested APropEditPanel, because that panel's own setProps()
			// covers its subtree.
			if (child instanceof APropEditPanel pep)
				pep.setProps(props);
			else if (child instanceof Container c)
				setChildProps(c, props);
		}
	}

	/**
	 * @returns the currently loaded props
	 */
	@Override
	public PropType props() { return d_props.val(); }
	
	/**
	 * @returns, if prop (attribute) in currently loaded props has changed
	 */
	protected boolean propChanged(Object prop) { return props().propChanged(prop); }
	
	/**
	 * @returns, if any of the props (attributes) in the list have changed
	 */
	protected boolean aPropChanged(Object ... props) { return props().aPropChanged(props); }
	
	// --------------------------------------------------
	// Sections and GUI elements
	
	/**
	 * Clear form sections (scrap all prior components)
	 */
	@Override
	public void removeAll() {
		// Resetting both counters makes the next addSection() start again at column 0, with the
		// strut and the wide first gap.
		super.removeAll();
		d_numSections = 0;
		d_col = 0;
	}

	// Stock param for gridBag.add(), sub-routine to avoid repeating it
	protected void add(guiPanel p, JComponent comp, int r, int c, int up, int left, int down, int right) {
		GridBagUtil.add(p, comp, r, c,
			1, 1, up, left, down, right,
			0, 0, 0, GridBagConstraints.WEST);
	}

	/**
	 * Shows or hides the separator line preceding cont
	 */
	public void setPriorSeparatorVisible(Component cont, boolean visible) {
		// Keeps the last separator seen before cont; components after cont are never examined.
		JSeparator prevSep = null;
		boolean found = false;
		// Holds the AWT tree lock so the child list can't change between getComponentCount() and
		// getComponent().
		synchronized (getTreeLock() ) {
			int ccount = getComponentCount();
			
			for (int m = 0; m < ccount; ++m) {
				Component comp = getComponent(m);
				if (comp == cont) { found = true; break; }
				if (comp instanceof JSeparator js)
					prevSep = js;
			}
		}
		// Does nothing if cont is not a direct child or no separator precedes it.
		if (prevSep != null && found)
			prevSep.setVisible(visible);
	}
	
	/**
	 * Add a container (major section) at col in grid. Increments col counter.
	 */
	protected void addSection(Component cont) {
		// Once sections exist, the panel drops its own 3px empty border. Sections get that border
		// instead, except nested APropEditPanels, which set it in their constructor.
		this.setBorder(null);
		
		if (!(cont instanceof APropEditPanel<?>) && cont instanceof JComponent)
			((JComponent)cont).setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0) );
		
		if (d_col == 0) {
			// 1px strut in the first column
			Component spacer = Box.createHorizontalStrut(1);
			GridBagUtil.add(this, spacer, d_col++, 0, 1, 1, 0, 0, 0, 0,
				0, 0, 0, GridBagConstraints.CENTER );
		}
		// The first section gets a 12px left inset; every later one gets 6px.
		int leftSep = d_numSections == 0 ? 12 : 6; 
		addComponent(cont, leftSep );	// different gap at start
		d_numSections++;
		
		// A hidden section also hides the separator before it, so no stray line shows. For this to
		// work the separator must be added before the section.
		if (!cont.isVisible() )
			setPriorSeparatorVisible(cont, false);
	}
	
	/**
	 * Add a vertical separator
	 *
	 */
	protected JSeparator addSeparator() {
		this.setBorder(null);
		
		// Returns null until a section exists, so a row never starts with a separator. Callers
		// must handle null.
		if (d_numSections > 0) {
			JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
			addComponent(sep, 6);
			return sep;
		}
		return null;
	}
	
	protected void addComponent(Component c, int leftSep) {
		GridBagUtil.add(this, c, d_col++, 0, 1, 1, 0, leftSep, 0, 0,
			3, 0, 1, GridBagConstraints.CENTER );
		GridBagUtil.addHorizontalGlue(this);
	}
	
	// --------------------------------------------------
	// Actions
	
	protected void addDefaultTFAction(JTextField ... fields) {
		addDefaultTFAction(true, fields);
	}
	
	protected void addDefaultTFAction(boolean respondToKeys, JTextField ... fields) {
		for (JTextField f : fields)
			addTFAction(f, respondToKeys, d_updateToCommand);
	}

	protected void addTFActions(JTextField field, boolean respondToKeys, IPropEditCommand ... actions) {
		for (IPropEditCommand action : actions)
			addTFAction(field, respondToKeys, action);
		// The default update command is always attached, so actions need not include it.
		addTFAction(field, respondToKeys, d_updateToCommand);
		
        // Enter commits with hard validation, then selects the text so the next typing replaces
        // it.
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        field.getInputMap().put(enter, "enter");
        field.getActionMap().put("enter", new AbstractAction() {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				d_updateToCommand.updateProp(field, true);
				field.selectAll();
        }} );
	}
	
	protected void addTFAction(JTextField field, boolean respondToKeys, IPropEditCommand action) {
		if (respondToKeys)
			field.addKeyListener( new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					// Key releases update with hardValidate false, so a partly typed value isn't
					// forced.
					action.updateProp(field, false);
				}
			} );
		field.addFocusListener( new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary() )	// don't catch partial updates
					action.updateProp(field, true);
			}
		} );
	}
	
	/**
	 * (Standard method becuase adding and action and the traget is mandatory)
	 * @param field Target value field
	 * @param actions Commands invoked if type or unfocused 
	 * @return The field
	 */
	protected<T extends JTextField> T initValueField(T field, IPropEditCommand ... actions) {
		return initValueField(field, true, actions);
	}
	
	/**
	 * (Standard method becuase adding and action and the traget is mandatory)
	 * @param field Target value field
	 * @param respondToKeys Listen to to keyboard events
	 * @param actions Commands invoked if type or unfocused 
	 * @return The field
	 */
	protected<T extends JTextField> T initValueField(T field, boolean respondToKeys, IPropEditCommand ... actions) {
		// The field is 2px shorter than its default height and 10 columns wide, so value fields
		// line up.
		Dimension ps = field.getPreferredSize();
		ps.height = ps.height-2;
		field.setPreferredSize(ps);	// align by widths
		field.setColumns(10);		// Standard 10 char fields
		addTFActions(field, respondToKeys, actions);
		return field;
	}

	protected void addDefaultListener(AbstractButton ... btns) {
		for (AbstractButton btn : btns)
			addActionListener(btn, d_updateToCommand);
	}
	
	protected void addActionListeners(AbstractButton btn, IPropEditCommand ... actions) {
		for (IPropEditCommand cmd : actions)
			addActionListener(btn, cmd);
		addActionListener(btn, d_updateToCommand);
	}
	
	protected void addActionListener(AbstractButton btn, final IPropEditCommand cmd) {
		btn.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cmd.updateProp(btn, true);
			}
		} );
	}
	
	protected void addDefaultListener(IValEditor<?>... editors) {
		for (IValEditor<?> editor : editors)
			editor.addValueListener(e -> d_updateToCommand.updateProp(editor.getComponent(), true) );
	}
	
	/**
	 * Standard method aligns y to adjacent fields
	 * NOTE: No other method should be needed to self-init a combo box.
	 * @param cb The combo box
	 * @return The cb
	 */
	protected<T extends JComboBox> T initComboBox(T cb) {
        Dimension ps = cb.getPreferredSize();
        ps.height = ps.height-2;
        cb.setPreferredSize(ps);	// align by widths
        
		cb.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A selection change fires DESELECTED for the old item and SELECTED for the new
				// one. Reacting only to SELECTED updates the props once per change.
				if (e.getStateChange() == ItemEvent.SELECTED)
					d_updateToCommand.updateProp(cb, true);
			}
        } );
		return cb;
	}
	
	// Set preferred size and add action listener(s)
	protected<T extends AbstractButton> T initButton(T btn, IPropEditCommand ... actions) {
		// Only JButtons lose 4px of height; check boxes and other buttons keep their size.
		if (btn instanceof JButton) {
	        Dimension ps = btn.getPreferredSize();
	        ps.height -= 4;
	        btn.setPreferredSize(ps);			// minimal visual size			
		}
		addActionListeners(btn, actions);	// adds default action
		return btn;
	}
}
