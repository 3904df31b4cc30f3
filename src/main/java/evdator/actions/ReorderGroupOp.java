package evdator.actions;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.gui.framework.UndoFramework;

import evdator.data.Composite;
import evdator.data.IMerlinObj;

/**
 * Changes the order of a group's members as an undo entry: {@link #perform()} applies the new order
 * and returns the entry that brings back the old one.
 */
public class ReorderGroupOp implements UndoFramework.UndoOp {
	private final Composite<IMerlinObj> d_group;
	private final List<IMerlinObj> d_oldOrder;
	private final List<IMerlinObj> d_newOrder;

	@SuppressWarnings("unchecked")
	public ReorderGroupOp(Composite<?> group, List<? extends IMerlinObj> oldOrder, List<? extends IMerlinObj> newOrder) {
		d_group = (Composite<IMerlinObj>) group;
		d_oldOrder = new ArrayList<>(oldOrder);
		d_newOrder = new ArrayList<>(newOrder);
	}

	@Override
	public UndoFramework.UndoOp perform() {
		d_group.reorder(d_newOrder);
		return new ReorderGroupOp(d_group, d_newOrder, d_oldOrder);
	}
}
