/*
 * Implements the Delete command, which is enabled whenever the selection is non-empty and is bound
 * to the Delete and Backspace keys. The entry points uiDelete, startUiDelete and both
 * headlessDelete variants each build a fresh Deletion around a new AppCallback. AppCallback
 * answers the framework's questions about hierarchy, names, categories and undoability by looking
 * up each object's EntryPoint. In one undo step its performDelete clears the selection, redirects
 * surviving references to their replacements and removes the deleted objects through
 * taskRemoveAll.
 */
package evdator.actions;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.KeyStroke;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.DependencyCallback;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.builders.NewCompUtil;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.gui.MerlinComboBox;
import evdator.gui.EvdatorObjsList;
import evdator.util.MerlinUtil;

/**
 * Deletes the selected objects through the generic Deletion framework. AppCallback adapts that
 * framework to EvdatorData.
 */
public class Delete extends AMerlinOp implements IEventObserver {
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Delete16.gif");
	
	public static final UIHook UI_HOOK = new UIHook(
		new Delete(),
		Intl.intl("&Delete...,D,Delete selected objects"),
		ICON);
	
	static {
		// Two accelerator entries are set, so either the Delete key or the Backspace key triggers
		// the action.
		UI_HOOK.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		UI_HOOK.putValue("AcceleratorKey1", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
	}
	
	public Delete() {
		SelectionObserver.add(this, Object.class);
		update(null);
	}
	
	/**
	 * Enablement only checks that something is selected; run later takes only the IMerlinObj part
	 * of the selection.
	 */
	private boolean canDelete(EvdatorData md) {
		return ! md.selection.isEmpty();
	}
	
	@Override public void update(Events events) {
		EvdatorData md = EvdatorApp.getApp().getData();
		setEnabled(canDelete(md));
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// Uses getSelected rather than getDeepSelected, so only the objects the user explicitly
		// picked are passed on.
		Set<IMerlinObj> explicitSelObjs = md.selection.getSelected(IMerlinObj.class);
		uiDelete(
			app, md,
			explicitSelObjs,
			true);
	}
	
	public static Deletion.DelStatus uiDelete(
		EvdatorApp app,
		EvdatorData md,
		Collection<? extends IMerlinObj> explicitSelObjs,
		boolean confirmDel)
	{
		// startUiDelete returns a status together with the work to do; the Runnable runs only on
		// SUCCESS, and any other status is returned without deleting anything.
		Pair<Deletion.DelStatus, Runnable> result = startUiDelete(app, md, explicitSelObjs, confirmDel);
		if ( result.v1 != Deletion.DelStatus.SUCCESS )
			return result.v1;
		result.v2.run();
		return result.v1;
	}
	
	public static Pair<Deletion.DelStatus, Runnable> startUiDelete(
		EvdatorApp app,
		EvdatorData md,
		Collection<? extends IMerlinObj> explicitSelObjs,
		boolean confirmDel)
	{
		return helper(md)
			.startUiDelete(app, explicitSelObjs, confirmDel);
	}
	
	/**
	 * A new Deletion and AppCallback are built on every call, so no state is carried from one
	 * deletion to the next.
	 */
	private static Deletion<EvdatorData, IMerlinObj> helper(EvdatorData md) {
		return new Deletion<>(new AppCallback(md));
	}
	
	public static Deletion.DelStatus headlessDelete(
		EvdatorData md,
		Collection<? extends IMerlinObj> explicitSelObjs,
		boolean removeContainedObjs)
	{
		return helper(md)
			.headlessDelete(md, explicitSelObjs, removeContainedObjs);
	}
	
	public static Deletion.DelStatus headlessDelete(
		EvdatorData md,
		Collection<? extends IMerlinObj> explicitSelObjs,
		boolean removeContainedObjs,
		Consumer<? super IMerlinObj> failedDeletions)
	{
		return helper(md)
			.headlessDelete(md, explicitSelObjs, removeContainedObjs, failedDeletions);
	}
	
	static class AppCallback implements Deletion.IAppCallback<EvdatorData, IMerlinObj> {
		private final EvdatorData md;
		
		private AppCallback(EvdatorData data) {
			this.md = data;
		}
		
		public Predicate<? super IMerlinObj> getUiDependentObjFilter() {
			// Decides per object, through its entry point, whether it may appear in the lists of
			// referencing objects shown to the user.
			return obj -> EntryPointFactory.get(obj).canShowInReferencingLists(md, obj);
		}
		
		@Override public EvdatorData getDomain() {
			return md;
		}
		
		public Class<IMerlinObj> getObjType() {
			return IMerlinObj.class;
		}
		
		public DepSnapshot<EvdatorData> takeDependencySnapshot() {
			return md.takeFullDependencySnapshot();
		}
		
		@Override public Composite<? extends IMerlinObj> getRoot(IMerlinObj obj) {
			EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
			return ep.getRootComposite(md);
		}
		
		@Override public IMerlinObj getParent(Object obj) {
			// Assumes every parent in the hierarchy is an IMerlinObj; any other parent type would
			// fail this cast.
			return (IMerlinObj) md.hierarchy.getParent(obj);
		}
		
		@Override public Collection<? extends IMerlinObj> getChildren(IMerlinObj cur) {
			// Children that are not IMerlinObj are dropped, so the framework never sees them.
			return theUtil.filter(md.hierarchy.getChildren(cur), IMerlinObj.class);
		}
		
		@Override public String getDisplayName(IMerlinObj obj) {
			return MerlinUtil.getName(obj);
		}
		
		@Override public String getCategoryName(IMerlinObj obj) {
			return EntryPointFactory.get(obj).getCategoryName(md, obj);
		}
		
		public boolean isGroup(Object obj) {
			// Any Composite counts as a group, whatever it contains.
			return obj instanceof Composite;
		}
		
		@Override public boolean isAutoDeleteGroup(IMerlinObj obj) {
			return EntryPointFactory.get(obj).isAutoDeleteGroup(md, obj);
		}
		
		public int getNumChildren(Object obj) {
			return md.hierarchy.getNumChildren(obj);
		}
		
		public Collection<? extends IMerlinObj> flatten(Collection<?> objs) {
			return MerlinUtil.flatten(objs, IMerlinObj.class);
		}
		
		public <T> Collection<? extends T> flatten(Collection<?> objs, Class<T> type) {
			return MerlinUtil.flatten(objs, type);
		}
		
		@Override public boolean isDeletionUndoable(IMerlinObj obj) {
			return EntryPointFactory.get(obj).isDeleteUndoable(md, obj);
		}
		
		public Exception getDeletionError(Object obj) {
			@SuppressWarnings("unchecked")
			EntryPoint<Object> ep = (EntryPoint<Object>) EntryPointFactory.get(obj);
			return ep.getDeletionErr(md, obj);
		}
		
		public <T> Class<? super T> getDomainRequiredType(T obj) {
			@SuppressWarnings("unchecked")
			EntryPoint<T> ep = (EntryPoint<T>) EntryPointFactory.get(obj);
			@SuppressWarnings("unchecked")
			Class<? super T> result = (Class<? super T>) ep.getDomainRequiredType(md, obj);
			return result;
		}
		
		public void showObjects(Window parent, String title, Collection<? extends IMerlinObj> objs) {
			ShowObjectsDialog<IMerlinObj> showObjs = new ShowObjectsDialog<>(
				parent, title, new EvdatorObjsList(md, "", false, true, objs));
			showObjs.doModal();
		}
		
		public <T extends IMerlinObj> guiComboBox<IMerlinObj> newComboBox(List<T> objs, String nullName) {
			ObjSource<IMerlinObj> objSrc = new ObjSource<>(
				IMerlinObj.class,
				(given0, given1) -> given0 == null ? nullName : MerlinUtil.getName(md, given0, given1),
				val -> 0,
				() -> objs.stream(),
				true);
			
			MerlinComboBox<IMerlinObj> result = new MerlinComboBox<>(md, objSrc);
			// The combo box is detached from the data's events, so it keeps showing the fixed list
			// it was given.
			md.getEvents().removeObserver(result);
			return result;
		}
		
		public <T extends IMerlinObj> Comparator<T> getSorter(Collection<? extends T> objs) {
			return MerlinUtil.getSorter(md, objs);
		}
		
		public Collection<? extends IMerlinObj> gatherAddObjs(
			Deletion.DelInfo<EvdatorData, IMerlinObj> delInfo)
			throws CancelledException
		{
			// No extra objects are supplied, so performDelete gets an empty addObjs unless the
			// framework provides others.
			return Collections.<IMerlinObj>emptyList();
		}
		
		public void performDelete(
			Collection<? extends IMerlinObj> restoreSel,
			Deletion.DelInfo<EvdatorData, IMerlinObj> delInfo,
			Collection<? extends IMerlinObj> addObjs,
			boolean undoable)
		{
			// Everything runs under the write lock as a single undo step. For a deletion that
			// cannot be undone, a chain-break entry is inserted first. The selection entry is
			// recorded before anything is removed.
			try ( EvdatorData.WriteLock lock = md.lockWrite() ) {
				Undo.begin(Intl.intl("Delete"));
				
				if ( ! undoable ) {
					Undo.insertEntry_breakChain(md);
				}
				
				restoreSelection(restoreSel);
				delete(delInfo);
				IFilteredCollection<ISchematicComp> addComps = theUtil.filter(addObjs, ISchematicComp.class);
				assert addComps.isExclusive();
				NewCompUtil.addSchematicComps(md, true, addComps);
				Undo.end(md);
			}
		}
		
		/**
		 * Works in two passes over the replacements: the first records undo entries for every
		 * reference that will be redirected, and the second redirects them. All undo entries are
		 * therefore captured before any reference changes. Objects are removed only after both
		 * passes.
		 */
		public void delete(Deletion.DelInfo<EvdatorData, IMerlinObj> delInfo) {
			if ( delInfo.delObjs().isEmpty() )
				return;
			
			// an object counts as deleted if it or any of its ancestors is being deleted
			final Predicate<Object> isMarkedForDeletion = obj -> {
				// Walks up the parent chain, so if a floor is in delObjs, a room under it counts
				// as deleted too.
				for ( Object o=obj; o != null; o=md.hierarchy.getParent(o) ) {
					if ( delInfo.delObjs().contains(o) )
						return true;
				}
				
				return false;
			};
			
			record RestoreInfo(Object src, DependencyCallback<? super EvdatorData, ? extends IDirectDependent<? super EvdatorData>, ? super IMerlinObj > callback, IMerlinObj ref) {}
			// RestoreInfo is a record with value equality, so a repeated (source, callback,
			// reference) combination is recorded only once.
			Set<RestoreInfo> toRestore = new LinkedHashSet<>();
			
			for ( Map.Entry<IMerlinObj, IMerlinObj> entry : delInfo.replacements().entrySet() ) {
				IMerlinObj refObj = entry.getKey();
				
				Set<Dependency<EvdatorData, ? extends IDirectDependent<EvdatorData>, ? super Object, ? super IMerlinObj>>
						dependents = delInfo.deps().getDependents(refObj);
				
				for ( Dependency<EvdatorData, ? extends IDirectDependent<EvdatorData>, ? super Object, ? super IMerlinObj> dep : dependents ) {
					// References without a callback are left alone, and references held by objects
					// being deleted are skipped because their holders are removed anyway.
					if ( dep.callback == null )
						continue;
					
					if ( isMarkedForDeletion.test(dep.source) )
						continue;
					
					if ( dep.supportsReplacement() ) {
						toRestore.add(new RestoreInfo(dep.source, dep.callback, refObj));
					}
				}
			}
			
			toRestore.forEach(info ->
				info.callback.replDep().insertUndoEntry(md, info.src, info.ref));
			
			for ( Map.Entry<IMerlinObj, IMerlinObj> entry : delInfo.replacements().entrySet() ) {
				Set<Dependency<EvdatorData, ? extends IDirectDependent<EvdatorData>, ? super Object, ? super IMerlinObj>>
						dependents = delInfo.deps().getDependents(entry.getKey());
				
				for ( Dependency<EvdatorData, ? extends IDirectDependent<EvdatorData>, ? super Object, ? super IMerlinObj> dep : dependents ) {
					if ( dep.callback == null )
						continue;
					
					if ( isMarkedForDeletion.test(dep.source) )
						continue;
					
					// Every reference that survives the filters is expected either to support
					// replacement or to be a containment link; containment links are not
					// redirected.
					assert dep.supportsReplacement() || dep.link() == DLink.CONTAINED_BY;
					if ( dep.supportsReplacement() ) {
						dep.replaceDependency(md, entry.getKey(), entry.getValue());
					}
				}
			}
			
			Delete.taskRemoveAll(md, delInfo.delObjs());
		}
		
		private void restoreSelection(Collection<? extends IMerlinObj> objs) {
			Undo.insertUndoEntry_restoreSelection(md);
			// for now, just deselect everything and skip restoring the previous selection
			md.selection.clear();
		}
	}
	
	/**
	 * Null entries and objects no longer attached to a parent are skipped. The kind of undo entry
	 * depends on whether the entry point reports the object as indexed, and it is recorded before
	 * the parent's entry point removes that single object.
	 */
	public static void taskRemoveAll(EvdatorData md, Collection<? extends IMerlinObj> objs) {
		for ( IMerlinObj obj : objs ) {
			if ( obj == null )
				continue;
			
			Object parentObj = md.hierarchy.getParent(obj);
			if ( parentObj == null )
				continue; // skip objects that are no longer in the hierarchy
			
			if ( EntryPointFactory.get(obj).isIndexed(md, obj) ) {
				Undo.insertUndoEntry_insert(md, obj);
			} else {
				Undo.insertUndoEntry_add(md, obj);
			}
			
			@SuppressWarnings({ "rawtypes", "unchecked" })
			EntryPoint<Object> parentEntryPoint = EntryPointFactory.get(parentObj);
			parentEntryPoint.removeAll(md, parentObj, List.of(obj));
		}
	}
}
