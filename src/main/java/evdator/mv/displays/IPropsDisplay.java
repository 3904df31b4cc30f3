package evdator.mv.displays;

import evdator.util.MerlinProps;

/** A display in the model view that draws a set of props (e.g. the object a tool is building). */
public interface IPropsDisplay<T extends MerlinProps> {
	/** Shows props from now on (null: nothing). */
	void setProps(T props);

	IMerlinDisplay getDisplay();
}
