package evdator.feature.comps;

import java.util.Collection;
import java.util.Set;

import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.TypedProp;

import evdator.mv.gui.SelectionEditorPanel;

/**
 * A feature component that is a tab of the selection editor (e.g. a results table of the selected
 * objects).
 */
public interface ISelectionTab {

	/**
	 * True if the tab applies to the selection.
	 *
	 * @param shared the properties every selected object has
	 * @param unshared the properties some selected object has
	 */
	boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared);

	/** The sections shown in the tab. */
	Collection<SelectionEditorPanel.EditorPanel> getSections();

	/** Adds this tab (at its sequence number) to the tabs of the selection editor. */
	void addToTabbedPane(GroupedSequence root);
}
