/*
 * Adds a new group node beneath a chosen composite. The context instance listens for selection
 * changes and is enabled only when exactly one composite is selected and that composite passes the
 * shared canAddGroup filter. run gathers the candidate parents and picks a default, then
 * addNewGroup shows a modal dialog. On OK it creates the group under the write lock as one undo
 * step, inserts it, makes it the working group if it lies on the active floor, and selects it.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.gui.NewGroupDlg;

/**
 * This class creates a new group as a child of another group.
 */
public class NewGroup extends AMerlinOp implements IEventObserver
{
    public static final Icon ICON = UIHook.loadIcon("evdator/icons/newcomposite16_2.gif"); 
    public static final UIHook MENU_HOOK = new UIHook(new NewGroup(false), 
        Intl.intl("New Group Node...,-,Add a new group node"), ICON);
    public static final UIHook CONTEXT_HOOK = new UIHook(new NewGroup(true),
        Intl.intl("New Group Node...,-,Add a new group node"));
    
    // True if operation is intended to be used as a context operation
    private final boolean d_context;
    
    public NewGroup(boolean context)
    {
        d_context = context;
        // Only the context instance observes selections; update(null) sets its enabled state
        // before any selection event arrives.
        if (d_context)
        {
            SelectionObserver.add(this, Composite.class);
            update(null);
        }
    }
    
    /**
     * The same predicate gates enabling, the candidate roots in run and the parents offered by the
     * dialog.
     */
    private static final Predicate<Composite> s_filter = c -> c.canAddGroup();
    
    @Override public void update(Events events)
    {
        if (d_context)
        {
            EvdatorData md = EvdatorApp.getApp().getData();
            setEnabled(md.selection.getSelectionCount() == 1 && md.selection.isExclusive(Composite.class)
                && s_filter.test(md.selection.getSelected(Composite.class).iterator().next()));
        }
    }
    
    @Override
    public void run(final EvdatorApp app, final EvdatorData md)
    {
        Composite<?> defRoot = null;
        // The context instance was enabled only with one selected composite, so this takes that
        // single composite.
        if (d_context) defRoot = md.selection.getSelected(Composite.class).iterator().next();
        
        List<Composite> roots = new ArrayList<>();
        // Roots list top-level children that pass the filter first, then every floor, so with no
        // selection the default is the first such child or else the first floor.
        roots.addAll(theUtil.filter(md.getChildren(), Composite.class, s_filter));
        roots.addAll(md.floors.getMembers(Floor.class));
        
        if (defRoot == null) defRoot = roots.iterator().next();
        
        addNewGroup(app, md, roots, defRoot);
    }
    
    public static void addNewGroup(final EvdatorApp app, final EvdatorData md, Collection<? extends Composite> roots,
        Composite<?> defRoot)
    {
        // Create composite dialog
        NewGroupDlg<Composite> dlg = new NewGroupDlg<>(app.getMainFrame(), md, roots, defRoot, Composite.class,
            s_filter, Intl.intl("Group Node"));
        // Any dialog result other than 1 returns before the lock or an undo step is opened.
        if (dlg.doModal() != 1) return;
        
        // Create the composite and add it
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Composite<IMerlinObj> parentGroup = dlg.getParentGroup();
            String newName = dlg.getNewGroupName();
            Composite<?> group = parentGroup.newGroup(newName);
            // This return comes before Undo.begin, so a null group leaves no undo step open.
            if (group==null) return;

            Undo.begin(Intl.intl("New Group Node"));
            
            // Add it to the object composite
            Undo.insertUndoEntry_deletePreserveIx(parentGroup, group, 0);
            // Index 0 places the new group first among the parent's children, matching the index
            // kept by the undo entry above.
            parentGroup.insert(Collections.singleton(group), 0);
            
            // If group was added to the active floor, then set it to be the working group
            if (md.hierarchy.isDescendent(md.activeFloor(), group))
            {
                SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), (GeomComposite)group);
            }
    
            // Select the new group
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(group);
            Undo.end(md);
        }
    }
}
