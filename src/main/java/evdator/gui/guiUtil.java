/*
 * Static Swing helpers for the editor. Icons and cursors are loaded from the evdator/icons
 * resource folder. Selectable actions become menu items and toolbar buttons, which can be joined
 * into groups where only one is selected. List and combo cells get a font, an enabled state,
 * error-marked icons and HTML tooltips from the value's tree-view entry point:
 * decorateComboRenderer calls decorateCellRenderer, which calls decorateIcons and chooseErrorIcons
 * and builds the tooltip with formatErrors. Unit-aware formatting, text shortening and HTML label
 * helpers round it out, and the base guiUtil supplies loadIcon, createCursor, initMenuItem and
 * group.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.schematics.SimError;
import evdator.treeview.TVEntryPoint;
import evdator.treeview.Util;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

public class guiUtil extends thunderheadeng.gui.guiUtil
{
	public static final int ICON_HEIGHT = 16;

	public static String getFileNameNoExt(String filename)
	{
		// Only the last dot is cut, so "a.b.txt" gives "a.b", and a name with no dot comes back
		// unchanged.
		int extix = filename.lastIndexOf('.');
		if(extix<0)
			return filename;
		return filename.substring(0,extix);
	}

	public static ImageIcon loadMerlinIcon(String name)
	{
		return loadMerlinIcon(name, -1);
	}

	public static ImageIcon loadMerlinIcon(String name, int maxDimension)
	{
		// Names are resolved under the icon folder, so "warn16.gif" becomes
		// "evdator/icons/warn16.gif".
		return loadIcon("evdator/icons/"+name, maxDimension);
	}

	public static Cursor createMerlinCursor(String key, String filename, int hotspotx, int hotspoty)
	{
		return createCursor(key, "evdator/icons/"+filename, hotspotx, hotspoty);
	}

	public static JCheckBoxMenuItem createSelectableMenuItem(SelectableAction action)
	{
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		// The constructor only binds the action, so the action is also added as an item listener
		// to hear each change of the check state.
		item.addItemListener(action);
		return item;
	}

	public static JRadioButtonMenuItem[]	createRbMenuItemMutexGroup(SelectableAction... actions)
	{
		JRadioButtonMenuItem[] items = new JRadioButtonMenuItem[actions.length];
		// One ButtonGroup is shared by every item, so selecting one item deselects the others; the
		// base initMenuItem joins each item to it.
		ButtonGroup group = new ButtonGroup();
		for(int i=0; i<actions.length; ++i)
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(actions[i]);
			items[i] = (JRadioButtonMenuItem) initMenuItem(item, actions[i], group);
		}
		return items;
	}

	public static JRadioButtonMenuItem[]	createRbMenuItemMutexGroup(Collection<? extends SelectableAction> actions)
	{
		// Items are created in the collection's iteration order.
		return createRbMenuItemMutexGroup(actions.toArray(new SelectableAction[actions.size()]));
	}

	public static JToggleButton createToolbarToggleButton(SelectableAction action)
	{
		JToggleButton button = new JToggleButton(action);
		initToolbarBtn(action, button);
		button.addItemListener(action);
		return button;
	}

	public static JButton createToolbarButton(Action action)
	{
		JButton btn = new JButton(action);
		initToolbarBtn(action, btn);
		return btn;
	}

	private static void initToolbarBtn(Action action, AbstractButton btn) {
		// With an icon the button shows the icon only, so its text is cleared. If the short
		// description is null or blank, the action's name becomes the tooltip, so the icon-only
		// button still has a hover label.
		Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
		if(icon!=null)
        {
        	btn.setText("");
        	String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
        	if(tooltip==null || tooltip.trim().equals(""))
        		btn.setToolTipText((String) action.getValue(Action.NAME));
        }
	}

	public static void addMEMenuItems(JMenu menu, SelectableAction... actions)
	{
		// These items go straight into the menu with only the item listener added; they are not
		// passed through initMenuItem as in createRbMenuItemMutexGroup.
		ButtonGroup group = new ButtonGroup();
        for(int m=0; m<actions.length; ++m)
        {
        	SelectableAction action = actions[m];
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
            item.addItemListener(action);
            menu.add(item);
            group.add(item);
        }
	}

	public static void addMEToolbarItems(JToolBar tb, SelectableAction... actions)
	{
		// Each button gets the icon-only setup and listener from createToolbarToggleButton before
		// it joins the shared group.
		ButtonGroup group = new ButtonGroup();
        for(int m=0; m<actions.length; ++m)
        {
            JToggleButton item = createToolbarToggleButton(actions[m]);
            tb.add(item);
            group.add(item);
        }
	}

	public static Icon createDisabledIcon(Icon i, Component c) {
		if (i == null) {
			return null;
		}
		// An ImageIcon's image is grayed directly. Any other icon is first painted at 0,0 into an
		// ARGB buffer of its own size, using c as the paint target. An icon reporting zero width
		// or height makes the BufferedImage constructor throw.
		if (i instanceof ImageIcon) {
			return new ImageIcon(GrayFilter
					.createDisabledImage(((ImageIcon) i).getImage()));
		} else {
			BufferedImage bi = new BufferedImage(i.getIconWidth(), i
					.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.getGraphics();
			i.paintIcon(c, g, 0, 0);
			g.dispose();
			return new ImageIcon(GrayFilter.createDisabledImage(bi));
		}
	}

	/**
	 * Each set pairs a full icon, shown when a value has no icon of its own, with a small marker
	 * that is overlaid on an existing icon.
	 */
	public static final ErrorIconSet s_warningIcon = new ErrorIconSet("warn16.gif", "warn8.gif"),
			s_errorIcon = new ErrorIconSet("error16.gif", "error8.gif");

	public static class ErrorIconSet
	{
		public final Icon icon, decorator;

		public ErrorIconSet(String iconName16, String iconName8)
		{
			icon = loadMerlinIcon(iconName16);
			decorator = loadMerlinIcon(iconName8);
		}
	}

	/** Returns the normal and disabled icons, decorated with an error marker if there are errors. */
	public static Icon[] decorateIcons(EvdatorData md, TVEntryPoint<Object> tvep, Runnable redecorate, Component comp, IMerlinObj obj, Collection<? extends SimError> errors)
	{
		// The entry point returns the normal icon at index 0 and the disabled icon at index 1, and
		// it is also given the redecorate callback.
		Icon[] baseIcons = tvep.getIcons(md, comp, obj, redecorate);
		if(errors.isEmpty())
			return baseIcons;
		else
		{
			ErrorIconSet icons = chooseErrorIcons(errors);
			// Each slot is handled on its own: a present base icon gets the marker overlaid, and a
			// missing one is replaced by the full warning or error icon.
			return new Icon[] {
					baseIcons[0] != null ? new DecoratedIcon(baseIcons[0], icons.decorator, 3) : icons.icon,
					baseIcons[1] != null ? new DecoratedIcon(baseIcons[1], icons.decorator, 3) : icons.icon
			};
		}
	}

	private static ErrorIconSet chooseErrorIcons(Collection<? extends SimError> errors)
	{
			// The search starts at MODERATE, so only an error whose level has a higher severity
			// picks the error set. Errors at MODERATE or lower severity leave the warning set in
			// place.
			SimError.Level maxLevel = SimError.Level.MODERATE;
			for(SimError se : errors)
				if(se.level.severity > maxLevel.severity)
					maxLevel = se.level;
			return (maxLevel == SimError.Level.MODERATE) ? s_warningIcon : s_errorIcon; 
	}

	public static <T> boolean decorateComboRenderer(EvdatorData data, JComboBox<? extends T> cb, JList<?> list, T value, JLabel c, boolean isSelected, boolean cellHasFocus)
	{
		return decorateComboRenderer(data, cb, list, MerlinUtil::getName, value, c, isSelected, cellHasFocus);
	}

	public static <T> boolean decorateComboRenderer(EvdatorData data, JComboBox<? extends T> cb, JList<?> list, Function<? super T,String> formatObj, T value, JLabel c, boolean isSelected, boolean cellHasFocus)
	{
	  	// The callback repaints both the closed combo box and its popup list, so a changed icon
	  	// shows in both places.
	  	Runnable redecorate = () ->
  		{
  			cb.repaint();
  			list.repaint();
  		};
  		return decorateCellRenderer(data, redecorate, formatObj, value, c, isSelected, cellHasFocus);
	}

	public static boolean decorateCellRenderer(EvdatorData data, Runnable redecorate, Object value, JLabel c, boolean isSelected, boolean cellHasFocus)
	{
		return decorateCellRenderer(data, redecorate, MerlinUtil::getName, value, c, isSelected, cellHasFocus);
	}

	public static <T> boolean decorateCellRenderer(EvdatorData data, Runnable redecorate, Function<? super T,String> formatObj, T value, JLabel c, boolean isSelected, boolean cellHasFocus)
	{
		// True means the label was handled. A null value only gets the formatter's text for null.
		// A value that is not an IMerlinObj returns false with the label untouched, so the caller
		// can render it another way.
		if(value==null)
		{
			c.setText(formatObj.apply(null));
			return true;
		}
		else if(value instanceof IMerlinObj)
		{
			IMerlinObj mobj = (IMerlinObj) value;
  			// The entry point found for the value supplies the font, the enabled state (taken from
  			// visibility) and the error list.
  			TVEntryPoint<Object> ep = Util.getEP(value);
  			c.setText(formatObj.apply((T) value));
  			c.setFont(ep.getFont(data, value));
  			c.setEnabled(ep.isVisible(data, value));

  			Collection<? extends SimError> errors = ep.getErrors(data, value);
  			Icon[] decorators = decorateIcons(data, ep, redecorate, c, mobj, errors);
  			c.setIcon(decorators[0]);
	  		c.setDisabledIcon(decorators[1]);
  			// formatErrors gives null when there is nothing to say, which removes any tooltip the
  			// label already had.
  			c.setToolTipText(formatErrors(errors));

  			// Adds one pixel of empty space above and below the cell text, and none at the sides.
  			c.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
			return true;
		}
		return false;
	}

	private static String formatErrors(Collection<? extends SimError> errors)
	{
		if(errors.isEmpty())
			return null;

		// Errors with an empty cause are skipped, and entries are joined with <br>. A CRITICAL
		// error "x" followed by another error "y" gives "<html><b>Error: x</b><br>Warning:
		// y</html>", with the prefixes localized.
		String msg = "";
		for(SimError error : errors)
			if(!error.cause.isEmpty())
			{
				if(!msg.isEmpty())
					msg += "<br>";

				if(error.level == SimError.Level.CRITICAL)
					msg += String.format("<b>%s %s</b>", Intl.intl("Error:"), error.cause);
				else
					msg += String.format("%s %s", Intl.intl("Warning:"), error.cause);
			}
		// If every cause was empty, the result is null even though the collection was not empty.
		if(msg.isEmpty())
			return null;
		else
			return "<html>" + msg + "</html>";
	}

	public static String format(UnitDouble ud)
	{
		int type = UnitSystem.getType(ud.getUnit());
		return format(ud, type);
	}

	public static String format(UnitDouble ud, int unitType)
	{
		// -1 asks for the type to be found from the value's own unit. If it is still -1, the value
		// is formatted in its stored unit; otherwise it is converted to the unit that the
		// application's current unit system uses for that type.
		if(unitType==-1)
			unitType = UnitSystem.getType(ud.getUnit());
		if(unitType==-1)
			return Global.format(ud);

		UnitSystem us = EvdatorApp.getApp().getUnitSystem();
		Unit unit = us.getUnit(unitType);
		return Global.format(ud.convert(unit));
	}

	public static void setLongTooltip(JComponent component, String text)
	{
		// text must be non-null. Newlines become <br> inside an html wrapper so the tooltip shows
		// several lines.
		text = text.replace("\n", "<br>");
		text = "<html>" + text + "</html>";
		component.setToolTipText(text);
	}

	public static int getWrappedLines(JTextComponent component)
	{
		// Sums the line views of every paragraph view in the root view
		int lines = 0;
		// Counts lines as laid out after wrapping, not newline characters: the root's first child
		// holds the paragraph views, and each paragraph's child views are its lines.
		View view = component.getUI().getRootView(component).getView(0);
		int paragraphs = view.getViewCount();
		for (int i = 0; i < paragraphs; i++)
			lines += view.getView(i).getViewCount();
		return lines;
	}

	public static String shorten(String str, int maxPixelWidth, FontMetrics fm)
	{
		// Prefixes grow one character at a time with "..." added, and the last one that still fits
		// is kept. If "abc..." fits but "abcd..." does not, "abc..." is returned. If even one
		// character plus "..." is too wide, the result is "".
		if(fm.stringWidth(str) <= maxPixelWidth)
			return str;
		else
		{
			String prevBestStr = "";
			for(int m=1; m<str.length(); ++m)
			{
				String testStr = str.substring(0, m) + "...";
				int width = fm.stringWidth(testStr);
				if(width > maxPixelWidth)
					return prevBestStr;
				else
					prevBestStr = testStr;
			}
			return prevBestStr;
		}
	}

	public static JEditorPane newHTMLLabel() {
		JEditorPane editor = new JEditorPane("text/html", "");
		Font font = UIManager.getFont("Label.font");
		// The body rule copies the family and point size of Label.font, so the HTML text matches
		// ordinary labels.
		String bodyRule = String.format("body { font-family: %s; font-size: %dpt; }", font.getFamily(), font.getSize());
		((HTMLDocument)editor.getDocument()).getStyleSheet().addRule(bodyRule);
		// Not opaque, not editable and not focusable, so the pane acts like a static label.
		editor.setOpaque(false);
		editor.setEditable(false);
		editor.setFocusable(false);
		return editor;
	}

	public static void initButton(AbstractButton btn, Material mat)
	{
		// A null material clears the tooltip.
		if(mat != null)
			btn.setToolTipText(mat.getName());
		else
			btn.setToolTipText(null);
	}

	public static String encodeToHtmlLabel(String str) {
		// Null or empty strings come back unchanged. Otherwise "<html>" is prefixed with no
		// closing tag and newlines become <br>, so "a\nb" gives "<html>a<br>b".
		if(str == null || str.isEmpty())
			return str;
		else
			return "<html>" + str.replace("\n", "<br>");
	}

	public static Pair<String,String> encodeToHtmlLabel(String v1, String v2)
	{
		// Gives the same result as encodeToHtmlLabels.
		return new Pair<String,String>(encodeToHtmlLabel(v1), encodeToHtmlLabel(v2));
	}

	public static Pair<String,String> encodeToHtmlLabels(String str1, String str2) {
		return new Pair<String,String>(encodeToHtmlLabel(str1), encodeToHtmlLabel(str2));
	}

	public static <T extends ILabeled> guiComboBox<T> newCombo(T... items)
	{
		// Passes the base-class newCombo a function that turns each item into an HTML-encoded pair
		// of name and description.
		return newCombo(v -> encodeToHtmlLabels(v.getName(), v.getDescription()), items);
	}

	public static <T> guiComboBox<T> newCombo(T item1, String label1, Object... args)
	{
		// args must alternate item and label, so newCombo(a,"A",b,"B") lists a then b. The
		// even-count check runs only when assertions are enabled.
		assert args.length % 2 == 0;
		List<T> items = new ArrayList<>();
		// If an item is repeated, it appears twice in the list, but the map keeps only its last
		// label.
		Map<T, String> labels = new HashMap<>();
		BiConsumer<T,String> add = (item,label) ->
        {
    		items.add(item);
    		labels.put(item,label);
        };

        add.accept((T) item1, label1);
        for(int m=0; m<args.length; )
        {
            T item = (T) args[m++];
            String label = (String) args[m++];
            add.accept(item, label);
        }

		guiComboBox<T> result = new guiComboBox<T>(items);
		result.setRenderer(new DefaultListCellRenderer()	{
			private static final long serialVersionUID = 1L;
			@Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Shows the mapped label instead of the value's toString. A value that is not in
                // the map, such as null, gets null text.
                setText(labels.get((T) value));
                return this;
            }
		});
		return result;
	}

	public static Pair<guiRadioButton,guiRadioButton> createPlacementButtons()
	{
		guiRadioButton
			d_uniformRB = new guiRadioButton(Intl.intl("Uniform (hex grid)"), false),
			d_randomRB = new guiRadioButton(Intl.intl("Random"), true);
		d_uniformRB.setToolTipText(Intl.intl("Places occupants uniformly in a hexagonal grid pattern."));
		d_randomRB.setToolTipText(Intl.intl("Places occupants randomly in the space."));
		// The base-class group joins the two buttons, and the pair holds them in the order
		// uniform, then random.
		group(d_uniformRB, d_randomRB);
		return new Pair<>(d_uniformRB,d_randomRB);
	}

	public static void add(Object container, Object item)
	{
		// Branch order decides the outcome: JMenu and JToolBar are JComponents, so a JComponent
		// item always takes the first branch, and the later branches apply only to Action items.
		// Any other combination throws.
		if(container instanceof JComponent && item instanceof JComponent)
			((JComponent)container).add((JComponent)item);
		else if(container instanceof JMenu && item instanceof Action)
			((JMenu)container).add((Action)item);
		else if(container instanceof JToolBar && item instanceof Action)
			((JToolBar)container).add((Action)item);
		else if(container instanceof DropDownButton && item instanceof Action)
		{
			DropDownButton dropDownButton = (DropDownButton) container;
			Action action = (Action) item;
			dropDownButton.addAction(action);
		}
		else
		{
			String msg = String.format("Unable to match types: container=%s, item=%s", container.getClass().getName(), item.getClass().getName());
			throw new IllegalArgumentException(msg);
		}
	}
	
	public static guiLabel lblProp(IDisplayProp<?> prop) {
		// The call is qualified because an unqualified lblProp(prop) here would call this same
		// method again.
		return thunderheadeng.gui.guiUtil.lblProp(prop);
	}
	
	public static guiLabel lblPropHtml(IDisplayProp<?> prop) {
		// Only the display name and description go to the base helper.
		return thunderheadeng.gui.guiUtil.lblPropHtml(prop.getDisplayName(), prop.getDisplayDesc());
	}
}
