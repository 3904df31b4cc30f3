package evdator.gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import thunderheadeng.gui.guiComboBox;

import evdator.data.Composite;
import evdator.util.MerlinUtil;

/** Combo box of the group nodes of a {@link NodeComboModel}, indented by depth. */
public class NodeComboBox<T extends Composite> extends guiComboBox<Object> {
	private static final long serialVersionUID = 1L;

	private final NodeComboModel<T> d_model;

	public NodeComboBox(NodeComboModel<T> model) {
		super();
		d_model = model;
		setModel(model);
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// separators and other components are shown as they are
				if (value instanceof Component comp)
					return comp;
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof Composite<?> node) {
					setText(MerlinUtil.getName(node));
					// the closed combo (index -1) shows the node without indent
					int indent = index >= 0 ? 12 * d_model.getDepth(node) : 0;
					setBorder(BorderFactory.createEmptyBorder(1, 2 + indent, 1, 2));
				} else if (value == null)
					setText(" ");
				return this;
			}
		});
		setModified(false);
	}

	public T getSelectedNode() {
		return d_model.getSelectedNode();
	}

	public void setSelectedNode(T node) {
		d_model.setSelectedNode(node);
	}
}
