package evdator.feature.comps;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.mv.gui.SelectionEditorPanel;

/**
 * A feature component adding sections to the selection ribbon (the editor of the selected objects).
 */
public interface ISelectionRibbon {

	/**
	 * True if the sections apply to the selection.
	 *
	 * @param shared the properties every selected object has
	 * @param unshared the properties some selected object has
	 */
	boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared);

	/** The sections; the same panels on every call. */
	Collection<SelectionEditorPanel.EditorPanel> getSections();

	/**
	 * A ribbon for a selection of objects of one type only, with one section: a button running
	 * editHook (which edits the selected objects).
	 */
	static ISelectionRibbon newDefaultSelectionRibbon(Class<? extends IMerlinObj> type, UIHook editHook) {
		return new ISelectionRibbon() {
			private SelectionEditorPanel.EditorPanel d_section;

			@Override
			public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
				EvdatorData vd = EvdatorApp.getAppData();
				return vd != null && !vd.selection.isEmpty() && vd.selection.isExclusive(type);
			}

			@Override
			public Collection<SelectionEditorPanel.EditorPanel> getSections() {
				if (d_section == null) {
					d_section = new SelectionEditorPanel.EditorPanel(new MigLayout("insets 0, aligny center"));
					d_section.add(new JButton(editHook));
				}
				return List.of(d_section);
			}
		};
	}
}
