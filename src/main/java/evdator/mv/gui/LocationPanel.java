package evdator.mv.gui;

import javax.swing.JTextField;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

import evdator.Intl;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.util.MerlinProps;

/**
 * Editor of a location: X, Y and Z fields in the current length unit. Edits go to the props through
 * {@link #updateToProps}, which subclasses give, as the props come back through
 * {@link #updateFromProps}.
 */
public class LocationPanel<T extends MerlinProps> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	private final MerlinUDF d_x = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
	private final MerlinUDF d_y = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
	private final MerlinUDF d_z = initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));

	public LocationPanel()
	{
		this(6);
	}

	/**
	 * @param gap space in pixels between the coordinates
	 * @param interestingChanges changes of the props that refresh the fields
	 */
	public LocationPanel(int gap, Object... interestingChanges)
	{
		super(interestingChanges);
		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		gb.colSpace = gap;
		gb.addRow(new guiLabel(Intl.intl("X:")), d_x, new guiLabel(Intl.intl("Y:")), d_y, new guiLabel(Intl.intl("Z:")), d_z);
		addSection(pnl);
	}

	/** The location typed in the fields (an empty field counts as 0). */
	public UnitPoint3D getValue()
	{
		return new UnitPoint3D(coord(d_x), coord(d_y), coord(d_z), Geometry.LENGTH_UNIT);
	}

	private static double coord(MerlinUDF fld)
	{
		UnitDouble v = fld.getValue();
		return v == null ? 0 : v.getValue(Geometry.LENGTH_UNIT);
	}

	public void setValue(UnitPoint3D p)
	{
		if (p == null)
			return;
		d_x.setValue(p.xu());
		d_y.setValue(p.yu());
		d_z.setValue(p.zu());
	}

	public JTextField getXFld()
	{
		return d_x;
	}
}
