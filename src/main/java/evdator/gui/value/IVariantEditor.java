package evdator.gui.value;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;

import evdator.data.value.IVariant;

/** Editor of a value that is constant or varies (e.g. over time), shown in a dialog. */
public interface IVariantEditor<ValType> {
	/** A new editor panel; timeUnits gives the unit times are shown in. */
	guiPanel getEditorPanel(IUnitSrc timeUnits);

	/** Shows val (null: a default) in a panel of {@link #getEditorPanel}. */
	void load(guiPanel panel, IVariant<ValType> val);

	/** The value the panel shows, or null if it is not valid. */
	IVariant<ValType> save(guiPanel panel);

	/** Short text describing val, e.g. for a button. */
	String describe(IVariant<ValType> val);
}
