/*
 * Dialog for the marker of a set of flow paths. It holds a check box for an own color, a button
 * that shows the color swatch and opens a color chooser, and a length field for the diameter. The
 * constructor loads the first path's values, or the property defaults when no path is given, and
 * update keeps the button in step. save writes the values back to every path as one undo step
 * under the write lock. The static getDescription builds the same kind of swatch text for a set of
 * objects and marks differing values as mixed.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.awt.Window;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

/**
 * Edits the marker of flow paths: its color (the flow element's, or one of its own) and its
 * diameter. The dialog starts from the first path; {@link #save} sets the values on all paths.
 */
public class FlowPathMarkerDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the FlowPath instances among the objects given; getPaths drops every other object.
	 */
	private final List<FlowPath> d_paths;
	private final guiCheckBox d_ownColor = new guiCheckBox(Intl.intl("Use own color"));
	private final JButton d_colorBtn = new JButton();
	private final MerlinUDF d_sizeFld = new MerlinUDF(UnitSystem.LENGTH);
	/**
	 * The color chosen so far. It is kept while the own-color box is off, and save applies it only
	 * when the box is on.
	 */
	private Color d_color;

	public FlowPathMarkerDlg(Window owner, Collection<? extends IMerlinObj> objs) {
		super(owner, Intl.intl("Flow Path Marker"), guiDialog.OK | guiDialog.CANCEL);
		d_paths = getPaths(objs);
		// With no paths the fields show the property defaults, and save then changes nothing.
		FlowPath first = d_paths.isEmpty() ? null : d_paths.get(0);
		d_ownColor.setSelected(first != null && first.get(FlowPath.OVERWRITE_COLOR));
		d_color = first != null ? first.get(FlowPath.COLOR) : FlowPath.COLOR.defVal;
		d_sizeFld.setValue(first != null ? first.get(FlowPath.SIZE) : FlowPath.SIZE.defVal);

		// Cancelling the chooser returns null and leaves the color unchanged.
		d_colorBtn.addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, Intl.intl("Marker Color"), d_color);
			if (c != null) {
				d_color = c;
				update();
			}
		});
		d_ownColor.addItemListener(e -> update());

		guiPanel pnl = new guiPanel(new MigLayout("insets 0", "[][grow]"));
		pnl.add(d_ownColor, "span 2, wrap");
		pnl.add(guiUtil.lblProp(FlowPath.COLOR));
		pnl.add(d_colorBtn, "growx, wrap");
		pnl.add(guiUtil.lblProp(FlowPath.SIZE));
		pnl.add(d_sizeFld, "growx, wrap");
		setDialogComponent(pnl);
		// Runs once before pack so the button has its text and enabled state when the dialog is
		// sized.
		update();
		pack();
		setLocationRelativeTo(owner);
	}

	private void update() {
		d_colorBtn.setEnabled(d_ownColor.isSelected());
		d_colorBtn.setText(swatch(d_color));
	}

	/** Sets the dialog's values on the paths, as one undoable step. */
	public void save() {
		// The values are read here, before the op runs, so the op works on a snapshot of the
		// dialog.
		final boolean ownColor = d_ownColor.isSelected();
		final Color color = d_color;
		final UnitDouble size = d_sizeFld.getValue();
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					Undo.begin(Intl.intl("Edit Flow Path Marker"));
					// The prior state of all paths is recorded before any set, so one undo
					// restores flag, color and size together.
					Undo.insertUndoEntry_restore(md, d_paths);
					for (FlowPath fp : d_paths) {
						fp.set(FlowPath.OVERWRITE_COLOR, ownColor);
						// Turning the box off clears only the flag; each path's stored color is
						// kept.
						if (ownColor)
							fp.set(FlowPath.COLOR, color);
						// When the field yields null, the paths keep their sizes.
						if (size != null)
							fp.set(FlowPath.SIZE, size);
					}
					Undo.end(md);
				}
			}
		};
		UIHook.run(this, "FlowPathMarkerDlg.save", op, 0);
	}

	/**
	 * The marker of the paths as the text of a button: a swatch of their color and their diameter,
	 * or "<mixed>" where they differ. Empty for no paths.
	 */
	public static String getDescription(Collection<? extends IMerlinObj> objs) {
		List<FlowPath> paths = getPaths(objs);
		if (paths.isEmpty())
			return "";
		Color color = paths.get(0).get(FlowPath.COLOR);
		UnitDouble size = paths.get(0).get(FlowPath.SIZE);
		// Values count as the same only when every path equals the first one; Objects.equals also
		// matches two nulls.
		boolean sameColor = paths.stream().allMatch(fp -> Objects.equals(fp.get(FlowPath.COLOR), color));
		boolean sameSize = paths.stream().allMatch(fp -> Objects.equals(fp.get(FlowPath.SIZE), size));
		String sizeText = Intl.intl("<mixed>");
		if (sameSize) {
			EvdatorData md = EvdatorApp.getAppData();
			// The size is shown in the model's length unit, or in its own stored unit when there
			// is no app data.
			Unit unit = md != null ? md.getUnitSystem().getLength() : size.getUnit();
			// %.3g gives three significant digits; for example, 0.15 m prints as 0.150 m.
			sizeText = String.format("%.3g %s", size.getValue(unit), unit);
		}
		// The translated mixed text contains angle brackets and is escaped, while the swatch is
		// raw HTML. &#8960; is the diameter sign.
		return "<html>" + (sameColor ? swatchHtml(color) : escape(Intl.intl("<mixed>"))) + " &#8960; " + escape(sizeText) + "</html>";
	}

	private static String swatch(Color c) {
		return "<html>" + swatchHtml(c) + "</html>";
	}

	private static String swatchHtml(Color c) {
		// Masking drops alpha. For example, the color 255,140,0 becomes #ff8c00, and three filled
		// squares are drawn in that color.
		return String.format("<font color=\"#%06x\">&#9632;&#9632;&#9632;</font>", c.getRGB() & 0xffffff);
	}

	private static String escape(String s) {
		// The ampersand is replaced first, so the entities added afterwards are not escaped a
		// second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static List<FlowPath> getPaths(Collection<? extends IMerlinObj> objs) {
		// A null collection gives an empty list; both branches return unmodifiable lists.
		return objs == null ? List.of() : objs.stream().filter(FlowPath.class::isInstance).map(FlowPath.class::cast).toList();
	}
}
