/*
 * Shows one material on a button and lets the user replace it through a modal materials dialog. A
 * choice is stored in d_material, marks the button modified and calls every registered observer
 * with the new material. setMultiple clears the material to stand for a mixed state, so a later
 * choice is always taken as a change. Observers may be held strongly or through weak references,
 * and entries whose referent is gone are dropped when observers are called.
 */
package evdator.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.material.Material;

/**
 * Button showing a material (name and diffuse colour); pressing it opens the materials dialog to
 * choose another, which marks the button modified and tells its observers. With includeNull, "no
 * material" can be chosen too. It can also show that several materials are in use.
 */
public class MaterialBtn extends JButton implements Modifiable, IObservable {
	private static final long serialVersionUID = 1L;

	private final boolean d_includeNull;
	/**
	 * Each entry is either an IObserver or a WeakReference to one, so fire must unwrap every entry
	 * before calling it.
	 */
	private final List<Object> d_observers = new ArrayList<>();
	private Material d_material;
	private boolean d_multiple;
	private boolean d_modified;

	public MaterialBtn(boolean includeNull) {
		d_includeNull = includeNull;
		setIcon(new Swatch());
		addActionListener(e -> choose());
		updateText();
	}

	private void choose() {
		EvdatorApp app = EvdatorApp.getApp();
		// Without an application there are no materials to offer, so pressing the button does
		// nothing.
		if (app == null)
			return;
		// The dialog is owned by the button's own window when that is a JFrame, otherwise by the
		// main frame.
		JFrame parent = SwingUtilities.getWindowAncestor(this) instanceof JFrame f ? f : app.getMainFrame();
		MaterialDlg dlg = new MaterialDlg(parent, app.getData().materials, d_material, d_includeNull);
		if (dlg.doModal() != MaterialDlg.OK)
			return;
		Material mat = dlg.getChoice();
		// In the mixed state d_material is already null, so picking "none" there still counts: mat
		// null equals d_material null, but d_multiple lets it through.
		if (!d_multiple && mat == d_material)
			return;
		setMaterial(mat);
		// Only a user's choice sets the flag; setMaterial alone leaves the button unmodified, so
		// loading a value does not look like an edit.
		d_modified = true;
		fire();
	}

	public Material getMaterial() {
		return d_material;
	}

	public void setMaterial(Material mat) {
		d_material = mat;
		d_multiple = false;
		updateText();
	}

	/** Shows that the objects use different materials. */
	public void setMultiple() {
		d_material = null;
		d_multiple = true;
		updateText();
	}

	private void updateText() {
		if (d_multiple)
			setText(Intl.intl("<multiple>"));
		else
			setText(d_material != null ? d_material.getName() : Intl.intl("<none>"));
		guiUtil.initButton(this, d_material);
		// Swatch reads d_material when it paints, so a repaint is enough to show the new colour.
		repaint();
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}

	@Override
	public void addObserver(IObserver obs, boolean weak) {
		d_observers.add(weak ? new WeakReference<>(obs) : obs);
	}

	@SuppressWarnings("unchecked")
	private void fire() {
		// Iterating over a copy lets dead entries be removed from d_observers inside the loop.
		for (Object o : new ArrayList<>(d_observers)) {
			IObserver obs = o instanceof WeakReference<?> ref ? ((WeakReference<IObserver>) ref).get() : (IObserver) o;
			if (obs == null)
				d_observers.remove(o);
			else
				obs.update(this, d_material);
		}
	}

	/** Square of the material's diffuse colour (crossed out for none or several). */
	private class Swatch implements Icon {
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Color col = null;
			if (d_material != null && d_material.getAttributes() != null)
				col = d_material.getAttributes().getColor(MatChannel.DIFFUSE);
			g.setColor(col != null ? col : c.getBackground());
			g.fillRect(x, y, getIconWidth(), getIconHeight());
			g.setColor(c.getForeground());
			// One less than the size keeps the outline inside the 14 by 14 square.
			g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
			// The diagonal runs from the bottom-left corner to the top-right corner.
			if (col == null)
				g.drawLine(x, y + getIconHeight() - 1, x + getIconWidth() - 1, y);
		}

		@Override
		public int getIconWidth() {
			return 14;
		}

		@Override
		public int getIconHeight() {
			return 14;
		}
	}
}
