package evdator.mv.displays;

import java.util.function.Consumer;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

public interface IMerlinDisplay {

	boolean isVisible();

	void setVisible(boolean value);

	/**
	 * Update this display to reflect selection
	 * @param value New selection state
	 */
	void setSelected(boolean value);

	void update();

	/**
	 * Hands this display's objects for the given target to the consumer. A display may pass
	 * nothing for a target.
	 */
	void getDisplayObjs(RenderTarget target, Consumer<? super IDisplayable> displays);

}
