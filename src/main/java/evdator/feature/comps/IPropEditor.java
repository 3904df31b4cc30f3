package evdator.feature.comps;

import java.awt.Component;

/**
 * An editor of the properties of a builder (the data of a drawing tool).
 *
 * @param <PropType> type of the properties edited
 */
public interface IPropEditor<PropType> {

	/** Called when the editor's tool becomes the active one. */
	void activate();

	Component getComponent();

	/** Writes pending edits to the properties. */
	void commit();

	void setProps(PropType props);

	PropType props();
}
