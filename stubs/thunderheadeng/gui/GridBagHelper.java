/* Stand-in for the framework's row layout helper (thunderheadeng.gui): fills a GridBagLayout row by
 * row. Row items are components or strings (shown as labels); a number after a component sets its
 * column span (Integer, 0 = rest of the row) or its horizontal weight (Double, the component then
 * fills its cell), an Anchor its alignment. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JSeparator;

public class GridBagHelper
	{
	public static final int REMAINING = GridBagConstraints.REMAINDER;
	private static final int INDENT = 12;

	public enum Anchor
		{
		WEST (GridBagConstraints.WEST), CENTER (GridBagConstraints.CENTER), EAST (GridBagConstraints.EAST),
		NORTH (GridBagConstraints.NORTH), SOUTH (GridBagConstraints.SOUTH);

		final int value;
		Anchor (int value) { this.value = value; }
		}

	public int rowSpace = 3;
	public int colSpace = 6;
	private final Container d_panel;
	private final Deque<int[]> d_spacing = new ArrayDeque<>();
	private int d_row;
	private int d_col;
	private int d_indent;

	public GridBagHelper (Container panel)
		{
		this (panel, false);
		}

	/** @param border gives the panel an empty 6 pixel border */
	public GridBagHelper (Container panel, boolean border)
		{
		d_panel = panel;
		panel.setLayout (new GridBagLayout());
		if (border)
			addBorder (6, 6, 6, 6);
		}

	public Container getPanel ()
		{
		return d_panel;
		}

	public int getCurrentRow ()
		{
		return d_row;
		}

	public void addBorder (int top, int left, int bottom, int right)
		{
		if (d_panel instanceof JComponent jc)
			jc.setBorder (BorderFactory.createEmptyBorder (top, left, bottom, right));
		}

	public void indent ()
		{
		d_indent++;
		}

	public void unindent ()
		{
		if (d_indent > 0)
			d_indent--;
		}

	public void pushSpacing (int colSpace, int rowSpace)
		{
		d_spacing.push (new int[] { this.colSpace, this.rowSpace });
		this.colSpace = colSpace;
		this.rowSpace = rowSpace;
		}

	public void popSpacing ()
		{
		int[] s = d_spacing.pop();
		colSpace = s[0];
		rowSpace = s[1];
		}

	/** Adds items to the current row and ends it. */
	public void addRow (Object... items)
		{
		add (items);
		if (d_col > 0)
			{
			d_row++;
			d_col = 0;
			}
		}

	/** Adds items to the current row, which stays open. */
	public void add (Object... items)
		{
		Component comp = null;
		GridBagConstraints gc = null;
		for (Object item : items)
			{
			if (item instanceof Integer span && gc != null)
				gc.gridwidth = span;
			else if (item instanceof Double weight && gc != null)
				{
				gc.weightx = weight;
				gc.fill = weight > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
				}
			else if (item instanceof Anchor anchor && gc != null)
				gc.anchor = anchor.value;
			else if (item instanceof Component || item instanceof String)
				{
				place (comp, gc);
				comp = item instanceof String s ? new guiLabel (s) : (Component) item;
				gc = newConstraints();
				}
			}
		place (comp, gc);
		}

	private GridBagConstraints newConstraints ()
		{
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = d_col;
		gc.gridy = d_row;
		gc.anchor = GridBagConstraints.WEST;
		int left = d_col == 0 ? d_indent * INDENT : colSpace;
		gc.insets = new Insets (d_row > 0 ? rowSpace : 0, left, 0, 0);
		return gc;
		}

	private void place (Component comp, GridBagConstraints gc)
		{
		if (comp == null)
			return;
		d_panel.add (comp, gc);
		d_col += gc.gridwidth > 0 ? gc.gridwidth : 1;
		}

	/** A row holding one item across the whole width. */
	public void addFilledRow (Object item)
		{
		addRow (item, REMAINING, 1.0);
		}

	public void addIdentRow (Object... items)
		{
		indent();
		addRow (items);
		unindent();
		}

	public void addTitle (String title)
		{
		guiLabel lbl = new guiLabel (title);
		lbl.setFont (lbl.getFont().deriveFont (Font.BOLD));
		addRow (lbl, REMAINING);
		}

	public void addSeparator ()
		{
		addRow (new JSeparator(), REMAINING, 1.0);
		}

	/** Ends the layout with a filler that takes the spare room, keeping the rows at the top left. */
	public void finalizeRows ()
		{
		if (d_col > 0)
			addRow();
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = d_row;
		gc.gridwidth = REMAINING;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;
		d_panel.add (Box.createGlue(), gc);
		}
	}
