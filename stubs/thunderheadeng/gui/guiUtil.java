/* Stand-in for the framework's Swing helper functions (thunderheadeng.gui): labels, icons, cursors,
 * combo boxes, button groups, error messages; also the package's shared modified/validate logic. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.util.Pair;

public class guiUtil
	{
	private static final Map<String,Cursor> s_cursors = new HashMap<>();

	// ---- labels

	public static guiLabel lbl (String text, String tooltip)
		{
		guiLabel lbl = new guiLabel (text);
		lbl.setToolTipText (toHtml (tooltip));
		return lbl;
		}

	public static guiLabel lblHtml (String text, String tooltip)
		{
		return lbl (toHtml (text), tooltip);
		}

	public static guiLabel lblProp (IDisplayProp<?> prop)
		{
		return lblPropHtml (prop.getDisplayName(), prop.getDisplayDesc());
		}

	public static guiLabel lblProp (String name, String desc)
		{
		return lblPropHtml (name, desc);
		}

	public static guiLabel lblPropHtml (String name, String desc)
		{
		return lbl (name.endsWith (":") ? name : name + ":", desc);
		}

	private static String toHtml (String text)
		{
		if (text == null || text.isEmpty() || text.startsWith ("<html>"))
			return text;
		return "<html>" + text.replace ("\n", "<br>") + "</html>";
		}

	public static String escapeHTML (String s)
		{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder (s.length());
		for (char c : s.toCharArray())
			{
			switch (c)
				{
				case '&' -> sb.append ("&amp;");
				case '<' -> sb.append ("&lt;");
				case '>' -> sb.append ("&gt;");
				case '"' -> sb.append ("&quot;");
				case '\'' -> sb.append ("&#39;");
				default -> sb.append (c);
				}
			}
		return sb.toString();
		}

	// ---- icons and cursors

	private static URL findResource (String path)
		{
		URL url = guiUtil.class.getClassLoader().getResource (path);
		if (url == null && Application.getApp() != null)
			{
			for (File dir : Application.getApp().getResourcePaths().getDirs())
				{
				File f = new File (dir, path);
				try
					{
					if (f.isFile())
						return f.toURI().toURL();
					}
				catch (java.net.MalformedURLException e)
					{
					// not a usable file name
					}
				}
			}
		return url;
		}

	/** Loads an image from the class path or the application's resource folders; null if missing. */
	public static ImageIcon loadIcon (String path, int maxDimension)
		{
		URL url = findResource (path);
		return url == null ? null : scale (new ImageIcon (url), maxDimension);
		}

	public static ImageIcon loadTeciIcon (String name)
		{
		return loadIcon ("thunderheadeng/gui/graphics/" + name, -1);
		}

	/** Loads an icon at the given size. Formats javax.imageio cannot decode give null. */
	public static ImageIcon loadIconSvg (URL url, int size)
		{
		if (url == null)
			return null;
		try
			{
			BufferedImage img = ImageIO.read (url);
			return img == null ? null : scale (new ImageIcon (img), size);
			}
		catch (java.io.IOException e)
			{
			return null;
			}
		}

	/** Loads an icon at the given size, its opaque pixels tinted with color. */
	public static ImageIcon loadIconSvg (URL url, Color color, int size)
		{
		ImageIcon icon = loadIconSvg (url, size);
		if (icon == null)
			return null;
		BufferedImage img = new BufferedImage (icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.drawImage (icon.getImage(), 0, 0, null);
		g.setComposite (java.awt.AlphaComposite.SrcAtop);
		g.setColor (color);
		g.fillRect (0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		return new ImageIcon (img);
		}

	private static ImageIcon scale (ImageIcon icon, int maxDimension)
		{
		int w = icon.getIconWidth(), h = icon.getIconHeight();
		if (maxDimension <= 0 || w <= 0 || h <= 0 || (w <= maxDimension && h <= maxDimension))
			return icon;
		double f = (double) maxDimension / Math.max (w, h);
		return new ImageIcon (icon.getImage().getScaledInstance ((int) Math.round (w * f), (int) Math.round (h * f), Image.SCALE_SMOOTH));
		}

	public static Cursor createCursor (String key, String path, int hotspotx, int hotspoty)
		{
		synchronized (s_cursors)
			{
			Cursor c = s_cursors.get (key);
			if (c == null)
				{
				ImageIcon icon = loadIcon (path, -1);
				c = icon == null ? Cursor.getDefaultCursor()
					: Toolkit.getDefaultToolkit().createCustomCursor (icon.getImage(), new Point (hotspotx, hotspoty), key);
				s_cursors.put (key, c);
				}
			return c;
			}
		}

	/** A small downward arrow, used by drop-down buttons. */
	static Icon arrowIcon ()
		{
		return new Icon()
			{
			@Override
			public void paintIcon (Component c, Graphics g, int x, int y)
				{
				g.setColor (c.isEnabled() ? c.getForeground() : java.awt.Color.GRAY);
				g.fillPolygon (new int[] { x, x + 7, x + 3 }, new int[] { y + 2, y + 2, y + 6 }, 3);
				}

			@Override
			public int getIconWidth () { return 8; }

			@Override
			public int getIconHeight () { return 8; }
			};
		}

	// ---- buttons, menus, combos

	public static ButtonGroup group (AbstractButton... buttons)
		{
		return new guiButtonGroup (buttons);
		}

	public static JMenuItem initMenuItem (JMenuItem item, Action action, ButtonGroup group)
		{
		if (item.getAction() != action)
			item.setAction (action);
		if (action instanceof SelectableAction sa)
			{
			item.setSelected (sa.isSelected());
			item.addItemListener (sa);
			}
		if (group != null)
			group.add (item);
		return item;
		}

	/** Mutually exclusive tool bar toggle buttons, one per action. */
	public static List<JToggleButton> createMEToolbarItems (SelectableAction... actions)
		{
		List<JToggleButton> items = new ArrayList<>();
		ButtonGroup group = new ButtonGroup();
		for (SelectableAction a : actions)
			{
			JToggleButton b = new JToggleButton (a);
			b.setHideActionText (a.getValue (Action.SMALL_ICON) != null);
			b.setFocusable (false);
			b.addItemListener (a);
			group.add (b);
			items.add (b);
			}
		return items;
		}

	public static ColorButton newColorButton ()
		{
		return new ColorButton();
		}

	public static <T> guiComboBox<T> newCombo (Function<? super T, ? extends Pair<String,String>> labels, Collection<? extends T> items)
		{
		guiComboBox<T> cb = new guiComboBox<> (items);
		cb.setRenderer (pairRenderer (labels));
		return cb;
		}

	/** A combo box showing each item by the label of its (label, description) pair; the description is the tool tip. */
	@SafeVarargs
	public static <T> guiComboBox<T> newCombo (Function<? super T, ? extends Pair<String,String>> labels, T... items)
		{
		guiComboBox<T> cb = new guiComboBox<> (items);
		cb.setRenderer (pairRenderer (labels));
		return cb;
		}

	private static <T> DefaultListCellRenderer pairRenderer (Function<? super T, ? extends Pair<String,String>> labels)
		{
		return new DefaultListCellRenderer()
			{
			private static final long serialVersionUID = 1L;

			@Override
			@SuppressWarnings ("unchecked")
			public Component getListCellRendererComponent (JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
				super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
				Pair<String,String> p = labels.apply ((T) value);
				setText (p == null || p.v1 == null ? " " : p.v1);
				setToolTipText (p == null ? null : toHtml (p.v2));
				return this;
				}
			};
		}

	public static void link (AbstractButton src, Component... targets)
		{
		LinkStatus.link (src, targets);
		}

	/** Takes the item and action listeners off a combo box or button until restore() is called. */
	public static IListenerStripper stripListeners (JComponent comp)
		{
		ItemListener[] items;
		ActionListener[] actions;
		if (comp instanceof JComboBox<?> cb)
			{
			items = cb.getItemListeners();
			actions = cb.getActionListeners();
			for (ItemListener l : items)
				cb.removeItemListener (l);
			for (ActionListener l : actions)
				cb.removeActionListener (l);
			return () ->
				{
				for (ItemListener l : items)
					cb.addItemListener (l);
				for (ActionListener l : actions)
					cb.addActionListener (l);
				};
			}
		if (comp instanceof AbstractButton b)
			{
			items = b.getItemListeners();
			actions = b.getActionListeners();
			for (ItemListener l : items)
				b.removeItemListener (l);
			for (ActionListener l : actions)
				b.removeActionListener (l);
			return () ->
				{
				for (ItemListener l : items)
					b.addItemListener (l);
				for (ActionListener l : actions)
					b.addActionListener (l);
				};
			}
		return () -> {};
		}

	// ---- messages

	public static void showError (Component parent, String title, String msg, Throwable t)
		{
		StringWriter sw = new StringWriter();
		if (t != null)
			t.printStackTrace (new PrintWriter (sw));
		JTextArea details = new JTextArea (sw.toString(), 12, 60);
		details.setEditable (false);
		Object content = t == null ? msg : new Object[] { msg, String.valueOf (t.getLocalizedMessage()), new JScrollPane (details) };
		JOptionPane.showMessageDialog (parent, content, title, JOptionPane.ERROR_MESSAGE);
		}

	public static void showError (Application app, String title, String msg, Throwable t)
		{
		showError (app != null ? app.getActiveFrame() : null, title, msg, t);
		}

	static void showMessage (Component c, String msg)
		{
		Window w = c == null ? null : SwingUtilities.getWindowAncestor (c);
		JOptionPane.showMessageDialog (w != null ? w : c, msg, w instanceof java.awt.Dialog d ? d.getTitle() : null, JOptionPane.WARNING_MESSAGE);
		}

	static void requestFocusLater (Component c)
		{
		SwingUtilities.invokeLater (c::requestFocusInWindow);
		}

	// ---- modified / validate support of the package's widgets

	/** Runs edited on each edit of c's text, except those of setTextQuietly. */
	static void onTextEdit (JTextComponent c, Runnable edited)
		{
		c.getDocument().addDocumentListener (new DocumentListener()
			{
			@Override public void insertUpdate (DocumentEvent e) { changed(); }
			@Override public void removeUpdate (DocumentEvent e) { changed(); }
			@Override public void changedUpdate (DocumentEvent e) {}

			private void changed ()
				{
				if (c.getClientProperty (QUIET_EDIT) == null)
					edited.run();
				}
			});
		}

	private static final String QUIET_EDIT = "guiUtil.quietEdit";

	/** Sets c's text without counting it as an edit. */
	static void setTextQuietly (JTextComponent c, String text)
		{
		c.putClientProperty (QUIET_EDIT, Boolean.TRUE);
		try
			{
			c.setText (text);
			}
		finally
			{
			c.putClientProperty (QUIET_EDIT, null);
			}
		}

	/** Marks c modified and tells the panels and dialogs around it that the user edited it. */
	static <C extends Component & Modifiable> void markModified (C c)
		{
		c.setModified (true);
		for (Container p = c.getParent(); p != null; p = p.getParent())
			if (p instanceof guiPanel gp)
				gp.childModified (c);
		}

	static boolean isModifiedTree (Container c)
		{
		for (Component comp : c.getComponents())
			{
			if (comp instanceof Modifiable m)
				{
				if (m.isModified())
					return true;
				}
			else if (comp instanceof Container cc && isModifiedTree (cc))
				return true;
			}
		return false;
		}

	static void setModifiedTree (Container c, boolean modified)
		{
		for (Component comp : c.getComponents())
			{
			if (comp instanceof Modifiable m)
				m.setModified (modified);
			else if (comp instanceof Container cc)
				setModifiedTree (cc, modified);
			}
		}

	/** Validates the enabled controls inside c; stops at the first one that fails. */
	static boolean validateTree (Container c, boolean showWarn, boolean allowModify)
		{
		for (Component comp : c.getComponents())
			{
			if (!comp.isVisible())
				continue;
			if (comp instanceof IValidated v)
				{
				if (comp.isEnabled() && !v.validateData (showWarn, allowModify))
					return false;
				}
			else if (comp instanceof Container cc && !validateTree (cc, showWarn, allowModify))
				return false;
			}
		return true;
		}
	}
