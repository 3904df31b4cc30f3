/*
 * Dialog for creating a group node of type T under a chosen parent node. The constructor builds a
 * combo box of candidate parents from the caller's roots and filter and preselects one. It keeps
 * the name field in step with the selected parent's getNewGroupName suggestion. validateData
 * refuses an empty name, and the caller then reads getParentGroup and getNewGroupName.
 */
package evdator.gui;

import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.JFrame;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;

public class NewGroupDlg<T extends Composite> extends guiDialog
{
    private static final long serialVersionUID = 8366577330919384316L;
    private final EvdatorData d_mediator;
    private final NodeComboBox<T> d_group;
    private final guiTextField d_newGroupFld;

    public NewGroupDlg(final JFrame owner,
                       final EvdatorData md,
                       final Collection<? extends T> roots,
                       final T initial,
                       final Class<T> type,
                       final Predicate<? super T> filter,
                       final String defGroupName)
    {
        super(owner, Intl.intl("Create Group Node"), 9);

        d_mediator = md;
        d_newGroupFld = new guiTextField(defGroupName);

        // Preselection order: the initial argument, else the first node of type T in the model
        // selection (children included), else nothing.
        T autoSelected = initial;
        if (autoSelected == null)
        {
            final Collection<? extends T> selected = md.selection.getSelectedWithChildren(type);
            if (!selected.isEmpty())
            {
                autoSelected = selected.iterator().next();
            }
        }

        // Set up the default group list.
        //
        final NodeComboModel<T> model = new NodeComboModel<>(
                d_mediator,
                type,
                new NodeComboModel.RootFinder<T>()
                {
                    // The RootFinder ignores the model passed to it and always serves the
                    // constructor's roots and filter, with the roots themselves listed as choices.
                    @Override
                    public Collection<? extends T> getRoots(final EvdatorData m)
                    {
                        return roots;
                    }

                    @Override
                    public boolean includeRoot()
                    {
                        return true;
                    }

                    @Override
                    public Predicate<? super T> getFilter(final EvdatorData m)
                    {
                        return filter;
                    }
                });
        d_group = new NodeComboBox<>(model);
        // Each change of parent replaces the name field with that parent's suggestion, which
        // discards any typed name; a null selection leaves the text alone.
        d_group.addActionListener(e ->
        {
            final T selected = d_group.getSelectedNode();
            if (selected != null)
            {
                d_newGroupFld.setText(selected.getNewGroupName());
            }
        });
        // The name is set explicitly after selecting, so the field holds the suggestion whether or
        // not setSelectedNode fires the listener.
        if (autoSelected != null)
        {
            d_group.setSelectedNode(autoSelected);
            d_newGroupFld.setText(autoSelected.getNewGroupName());
        }

        // Using GridBagUtil for these controls.
        //
        final guiPanel p = this.getDialogPane();
        p.setLayout(new GridBagLayout());

        // Parent Node
        int row = 0;
        // Labels sit in column 0 and controls in column 1; row++ on the combo box moves the name
        // pair to the next row.
        GridBagUtil.add(p, new guiLabel(Intl.intl("Parent Group Node") + ":"), 0, row, 1, 1,
                0, 0, 0, 0, 0, 0.0, 0.0, 17);
        GridBagUtil.add(p, d_group, 1, row++, 1, 1,
                0, 6, 0, 0, 1, 1.0, 1.0, 17);

        // New Node Name
        GridBagUtil.add(p, new guiLabel(Intl.intl("Group Node Name") + ":"), 0, row, 1, 1,
                6, 0, 0, 0, 0, 0.0, 0.0, 17);
        GridBagUtil.add(p, d_newGroupFld, 1, row, 1, 1,
                6, 6, 0, 0, 1, 1.0, 1.0, 17);
    }

    public T getParentGroup()
    {
        // Can return null; the listener above guards against that case.
        return d_group.getSelectedNode();
    }

    public String getNewGroupName()
    {
        return d_newGroupFld.getText();
    }

    @Override
    public boolean validateData(final boolean showWarn, final boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
        {
            return false;
        }

        // Only the exact empty string is rejected; a name made of spaces passes.
        if (getNewGroupName().equals(""))
        {
            final String msg = Intl.intl("Error: Please enter a name for the group node.");
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }
        return true;
    }
}
