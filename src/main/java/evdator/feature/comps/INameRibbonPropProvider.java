package evdator.feature.comps;

import java.util.Set;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.TypedProp;

import evdator.mv.gui.SelectionEditorPanel;

/**
 * A feature component adding rows to the name section of the selection ribbon (where the name and
 * visibility rows are, at sequence numbers 0 and 50).
 */
public interface INameRibbonPropProvider {

	/** Adds one row of the name section. */
	@FunctionalInterface
	interface INameRibbonPropAdder {
		/**
		 * @param panel the section
		 * @param gb the helper laying out the row
		 */
		void add(SelectionEditorPanel.EditorPanel panel, GridBagHelper gb);
	}

	/**
	 * @param shared the properties every selected object has
	 * @param unshared the properties some selected object has
	 */
	boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared);

	/** Adds {@link INameRibbonPropAdder}s to root. */
	void addPropAdders(GroupedSequence root);
}
