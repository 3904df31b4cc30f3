package evdator.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;

import thunderheadeng.gui.SelectableAction;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * An on/off operation shown as a check item or toggle button. Choosing it runs
 * {@link #work(EvdatorData, boolean)} with the new state through {@link UIHook#run}.
 */
public abstract class AMerlinBoolAction extends SelectableAction implements MerlinOp {
	private static final long serialVersionUID = 1L;

	protected AMerlinBoolAction(String name, boolean selected) {
		this(name, selected, null);
	}

	protected AMerlinBoolAction(String name, boolean selected, Icon icon) {
		super(name, icon);
		setSelected(selected);
	}

	/** Applies the state to the model. */
	protected abstract void work(EvdatorData md, boolean selected);

	public String getName() { return (String) getValue(NAME); }

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		work(md, isSelected());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof AbstractButton btn)
			setSelected(btn.isSelected());
		UIHook.run(UIHook.getComponent(e), getName(), this, 0);
	}
}
