package evdator.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.tools.transform.ITransformMgr;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.TransformAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.util.MerlinProps;
import evdator.util.MerlinUtil;

/**
 * Intermediary between the global and transform display managers. It tracks
 * the selection and transform state while a transform is being made and
 * manages the transform preview; it is not itself a display manager.
 */
public abstract class ATransformManip extends MerlinProps implements ITransformMgr {

    /**
     * Property-change keys passed to firePropChanged by this manipulator.
     */
    public static final Object SEL_CHANGED = "ATransformManip.SEL_CHANGED",
            OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED",
            CANCELLED = "ATransformManip.CANCELLED",
            TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED",
            COPY_MODE_CHANGED = "ATransformManip.COPY_MODE_CHANGED",
            RANDOMIZE_AGENT_COPIES = "RANDOMIZE_AGENT_COPIES",
            INPUT_CHANGED = "ATransformManip.INPUT_CHANGED";

    private final ModelView d_mv;
    /**
     * The global display manager that stores permanent displays.
     */
    private final GlobalDisplayMgr d_dispMgr;

    /**
     * The transform display manager that stores non-persistent displays only
     * while the transform tool is in use.
     */
    private final GlobalDisplayMgr d_xformDispMgr;

    /**
     * The currently tracked, direct selection (set by {@link #setSelection(Collection)
     * }).
     */
    private Collection<? extends IMerlinObj> d_selection = Collections.emptySet();

    /**
     * The flattened selection.
     */
    private Set<IMerlinGeomSrc> d_flattenedSel = Collections.emptySet();

    /**
     * If true, objects should be transformed into copies instead of having their
     * position adjusted.
     */
    private boolean d_copyModeEnabled = false;

    /**
     * The number of copies the user wishes to make. Invariant: if copyModeEnabled,
     * should be at least 1.
     */
    private int d_copies = 1;
    
    /**
     * If true, copies of agents should be randomized.
     */
    private boolean d_randomizeAgentCopies = true;
    
    /**
     * The cached DOF of the flattened selection.
     */
    private final CachedValue<IDOF> d_dof = new CachedValue<>();
    
    /**
     * The final transformation to apply to the input set. Default is the
     * identity matrix.
     */
    private IntFunction<ITransform> d_getXform = ind -> TransformUtil.IDENTITY;
    
    /**
     * Cached value of {@link #isTransforming()}.
     */
    private final CachedValue<Boolean> d_isTransforming = new CachedValue<>();
    
    /**
     * Cached value of {@link #isTransformValid()}.
     */
    private final CachedValue<Boolean> d_canTransform = new CachedValue<>();
    
    /**
     * The active transformation preview, or null if none is shown.
     */
    private ITransformPreview d_xformPreview;
    
    /**
     * Initialize the manipulator for modal transformations in the view space.
     *
     * @param mv the model view that houses the primary global display manager for
     * permanent transformation objects.
     * @param dispMgr the primary global display manager.
     * @param xformDispMgr the global display manager that stores temporary
     * transform displays.
     */
    public ATransformManip(ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr) {
        d_dispMgr = dispMgr;
        d_mv = mv;
        d_xformDispMgr = xformDispMgr;
    }

    /**
     * Called from localReset before the preview is ended; subclasses clear their own transform
     * state here.
     */
    protected abstract void reset();

    /**
     * Get the name of the modal transformation action as seen in the undo/redo
     * box.
     *
     * @return the name of the modal transformation manipulator.
     */
    protected abstract String getActionName();

    /**
     * Every activation begins with copy mode off, one copy, and the objects TransformAction
     * currently reports as valid. The changes are made between pause() and resume().
     */
    public void activate() {
        pause();   
        // copy must be turned on manually. default state will be off, with numCopies== 1
        setCopyMode(false);
        setNumCopies(1);
        EvdatorData md = EvdatorApp.getApp().getData();
        Collection<? extends IMerlinObj> sel = TransformAction.getValidObjs(md);
        setSelection(sel);
        resume();
    }

    /**
     * Clearing the selection also ends any open preview.
     */
    public void deactivate() {
        setSelection(Collections.emptyList());
    }

    /**
     * Set the selection in response to user input.
     *
     * @param objs the objects to select.
     */
    public void setSelection(Collection<? extends IMerlinObj> objs) {
        // Every path past a successful lock must reach release(). If the lock is not obtained, the
        // new selection is dropped without any event.
        if(!lock())
            return;
        
        d_selection = objs;
        d_flattenedSel = new IdentityHashSet<>(TransformAction.getGeom(EvdatorApp.getAppData(), objs));
        // These caches depend on the selection, so they are dropped. d_canTransform is kept
        // because it depends only on the transform.
        d_isTransforming.clear();
        d_dof.clear();
        // A preview built for the old selection is ended here; tryBegin only starts a new one on
        // the next modify.
        endPreview();
        firePropChanged(SEL_CHANGED);
        release();
    }

    /**
     * Get the current direct selection. Does not include
     * intermediate objects.
     *
     * @return the current objects that are selected.
     */
    public Collection<? extends IMerlinObj> getSelection() {
        return d_selection;
    }

    /**
     * Set the number of copies the user has requested.
     *
     * @param numCopies the number of copies that are to be committed by the
     * {@link TransformAction} when copy-mode is enabled; must be at least 1.
     */
    public void setNumCopies(int numCopies) {
        // When the value is unchanged, nothing is fired. The assert only runs with assertions
        // enabled.
        if(d_copies == numCopies || !lock())
            return;
        assert numCopies >= 1;
        d_copies = numCopies;

        firePropChanged(COPY_MODE_CHANGED);
        release();
    }
    
    public int getNumCopies() {
        return d_copies;
    }

    /**
     * Tell whether copy-mode is enabled.
     * @return true if copy-mode is enabled.
     */
    public boolean getCopyMode() {
        return d_copyModeEnabled;
    }

    /**
     * Enable or disable copy-mode. The manipulator does not enforce consistency
     * between the transform's copy-mode and the {@link #setNumCopies(int) }
     * request, so the user must ensure that both are in agreement.
     * @param copyMode true to enable copy-mode.
     */
    public void setCopyMode(boolean copyMode) {
        if(copyMode == d_copyModeEnabled || !lock())
            return;
        
        d_copyModeEnabled = copyMode;
        // Keeps the invariant that copy mode always has at least one copy.
        if(d_copyModeEnabled && d_copies < 1)
            d_copies = 1;

        // Keeps an open preview consistent with the new mode.
        if(d_xformPreview != null)
            d_xformPreview.setCopyMode(copyMode);
        
        firePropChanged(COPY_MODE_CHANGED);
        release();
    }
    
    /**
     * Set whether copies of Agents should be randomized.
     * @param random whether to randomize copies of Agents.
     */
    public void setRandomizeAgentCopies(boolean random) {
        if(d_randomizeAgentCopies == random || !lock())
            return;
        
        d_randomizeAgentCopies = random;
        firePropChanged(RANDOMIZE_AGENT_COPIES);
        release();
    }
    
    /**
     * Tell whether copies of Agents should be randomized.
     * @see #setRandomizeAgentCopies(boolean) 
     * @return true if copies of Agents are randomized.
     */
    public boolean getRandomizeAgentCopies() {
        return d_randomizeAgentCopies;
    }

    /**
     * Cancel any work and discard transformation settings.
     */
    public void cancel() {
        localReset();

        firePropChanged(CANCELLED);
    }

    /**
     * Restores the identity transform and clears the caches; the selection is kept.
     */
    private void localReset() {
        d_dof.clear();
        d_getXform = ind -> TransformUtil.IDENTITY;
        d_canTransform.clear();
        d_isTransforming.clear();
        reset();
        endPreview();
    }
    
    /**
     * Clears temporary displays and scene transforms even when no preview exists. Handles are
     * shown again only if a preview had hidden them.
     */
    private void endPreview() {
        for(IMerlinDispMgr dm : d_xformDispMgr.getManagers()) {
            dm.removeAll();
        }
        applyToScenes(s -> s.setTransform(null));
        if(d_xformPreview != null) {
            d_mv.setVisible(HandleMgr.FILTER_TYPE, true);
            d_xformPreview.end();
            d_xformPreview = null;
        }
    }
    
    /**
     * Convenience for {@link #transform(java.awt.Component, java.lang.Runnable)}
     * using the application's active frame.
     *
     * @param postOp should contain any operations that must occur after the
     * transformation is committed to data - selection must not be made
     * inconsistent.
     * @see #transform(java.awt.Component, java.lang.Runnable)
     */
    public void commit(Runnable postOp) {
        Component context = Application.getApp().getActiveFrame();
        transform(context, postOp);
    }

    /**
     * Execute the transform and, if in copy mode, create copies. The work is
     * run through {@link UIHook} so that it is recorded in the undo/redo queue.
     *
     * @param context the component used for the operation.
     * @param postOp the operation that is executed after the transform is
     * committed to the undo history queue.
     */
    public void transform(Component context, final Runnable postOp) {
        // With nothing selected there is nothing to record, but state is still reset and postOp
        // still runs. OBJS_TRANSFORMED is not fired.
        if(d_selection.isEmpty()) {
            localReset();
            postOp.run();
            return;
        }
        // 0 means move in place. Copy mode with 3 copies gives three transforms, from indices 0, 1
        // and 2. Without copy mode there is one transform, from index 0.
        final int numCopies = getCopyMode() ? getNumCopies() : 0;

        final TransformInfo[] xforms = new TransformInfo[numCopies > 0 ? numCopies : 1];
        for(int m = 0; m < xforms.length; m++)
            xforms[m] = d_getXform.apply(m).getInfo();
        final String actionName = this.getActionName();
        // The selection and transforms are captured now, so changes made before the queued op runs
        // do not alter it.
        final List<IMerlinObj> objs = new ArrayList<>(d_selection);

        AMerlinOp op = new AMerlinOp() {

            @Override
            public void run(EvdatorApp app, EvdatorData data) {
                try (EvdatorData.WriteLock lock = data.lockWrite()) {
                    final String name;
                    // For copies the undo entry is named "Copy/" followed by the action name.
                    if (numCopies > 0)
                        name = Intl.intl("Copy") + "/" + actionName;
                    else
                        name = actionName;

                    Undo.begin(name);

                    // The selection-restore entry is recorded first in the undo group.
                    Undo.insertUndoEntry_restoreSelection(data);

                    List<SchematicRoom> newRooms = new ArrayList<>();
                    List<IMerlinObj> toPostUpdate = new ArrayList<>();

                    TransformAction.transform(EvdatorApp.getApp(), data, newRooms::add, toPostUpdate::add,
                            objs, numCopies, xforms);

                    // Topology is updated after all objects are transformed and before the new
                    // rooms are cleaned up.
                    data.updateTopology();

                    SchematicRoom.cleanup(data.getDomain(), newRooms);

                    Undo.end(data);
                }

                // These steps run after the write lock has been released.
                ATransformManip.this.localReset();
                postOp.run();
                ATransformManip.this.firePropChanged(OBJS_TRANSFORMED);
            }
        };
        UIHook.run(context, "ATransformManip.transform", op, 4);
    }
    
    /**
     * Starts a preview at most once, and only for a transform that is neither the identity nor
     * non-invertible.
     */
    private void tryBegin() {
        if(d_xformPreview != null || !isTransforming() || !isTransformValid())
            return;
        
        // Only mutable geometry within the flattened selection is previewed, in selection order.
        final Collection<IMutableGeomSrc> previewObjs = new LinkedIdentityHashSet<>(MerlinUtil.flatten(
                d_flattenedSel, IMutableGeomSrc.class));
        
        // hide handles while the preview is shown
        d_mv.setVisible(HandleMgr.FILTER_TYPE, false);
        d_xformPreview = d_dispMgr.getTransformPreview(d_xformDispMgr, previewObjs, d_copyModeEnabled);
    }
    
    /**
     * Returns true if the user is likely in the midst of transforming one or
     * more objects in the view space
     * @return true if the current transform is not the identity.
     */
    public boolean isTransforming() {
        // Only the transform for copy index 0 is considered.
        return d_isTransforming.get(() -> {
            if(d_selection.isEmpty())
                return false;
            final ITransform xform = d_getXform.apply(0);

            // an exact identity is not a transformation
            return !xform.isIdentity();
        });
    }
    
    /**
     * Returns true if the user is likely in the midst of transforming the
     * specified object in the view space, i.e. the object is part of the
     * flattened selection.
     *
     * If copy mode is turned on, this method always returns false, since the
     * original objects stay in place while copies are made.
     *
     * @param obj the object to identify, if it is being transformed.
     * @return true if the specified object is transforming.
     */
    public boolean isTransforming(Object obj) {
        // if copy mode, nothing is really transforming - it's just being copied.
        return isTransforming() && !getCopyMode() && d_flattenedSel.contains(obj);
    }

    /**
     * Retrieve the proxy source object for the specified object.
     * @param obj the object, possibly a handle.
     * @return the handle manager's current source object if {@code obj} is one
     * of its current handles, otherwise {@code obj}.
     */
    public Object getProxySource(Object obj) {
        if(obj instanceof IHandle) {
            final HandleMgr handleMgr = d_mv.getHandleMgr();
            if(handleMgr.getCurrentHandles().contains(obj))
                return handleMgr.getCurrentSourceObj();
        }
        
        return obj;
    }
    
    public IDOF getDOF() {
        // The cache is cleared on selection change and on localReset.
        return d_dof.get(() -> {
            return getDOF(d_flattenedSel);
        });
    }
    
    /**
     * Duplicate DOFs collapse into one entry while first-seen order is kept. An empty collection
     * groups an empty set.
     */
    private static IDOF getDOF(Collection<? extends IMutableGeomSrc> geoms) {
        Set<IDOF> dofs = new LinkedHashSet<>();

        for (IMutableGeomSrc src : geoms) {
            dofs.add(src.getGeom().getDOF());
        }
        
        return IDOF.group(dofs);
    }
    
    /**
     * Apply the transform to the scene through the display manager preview
     * mechanism.
     * @param xform the transform for each copy index.
     */
    public void modify(IntFunction<ITransform> xform) {
        // Both cached answers depend on the transform, so they are dropped before tryBegin reads
        // them.
        d_getXform = xform;
        d_isTransforming.clear();
        d_canTransform.clear();
        
        tryBegin();
        
        if(d_xformPreview != null) {
            // An invalid transform is previewed as the identity while the preview stays open.
            ITransform xform0 = isTransformValid() ? d_getXform.apply(0) : TransformUtil.IDENTITY;
            Matrix4d mat = xform0.toMatrix(false);
            d_xformPreview.setTransform(mat);
            applyToScenes(s -> s.setTransform(mat));
        }
        
        firePropChanged(TRANSFORM_CHANGED);
    }
    
    /**
     * Drops the transform-dependent caches without touching the preview.
     */
    public void inputChanged() {
        d_isTransforming.clear();
        d_canTransform.clear();
        firePropChanged(INPUT_CHANGED);
    }
    
    private void applyToScenes(Consumer<ModelScene> function) {
        for(IMerlinDispMgr dm : d_xformDispMgr.getManagers()) {
            dm.getScenes(function);
        }
    }
    
    /**
     * Only copy index 0 is checked. The identity counts as invalid.
     */
    public boolean isTransformValid() {
        return d_canTransform.get(() -> {
            ITransform xform = d_getXform.apply(0);
            return !xform.isIdentity() && xform.isInvertible();
        });
    }
}
