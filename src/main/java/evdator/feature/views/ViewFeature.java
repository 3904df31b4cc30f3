/*
 * Builds the view feature: a composite data model keyed by GUID with a ViewRoot at its top, entry
 * points for the root, view groups, View, Viewpoint and SectionBox nodes, and a Feature that
 * bundles that model with paste, stream-load, scene, ribbon and operation handlers. The View entry
 * point's callbacks look up the ViewRoot stored under GUID in the data to find the active view, so
 * they rely on that root keeping it current. The grouping callbacks show a View's SectionBox and
 * Viewpoint as tree children, though each is held in a single View property rather than in a
 * member list.
 */
package evdator.feature.views;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

import javax.swing.Icon;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.gui.guiUtil;

public class ViewFeature {
    /**
     * Links the root type ViewRoot with the member type View; the entry points below and the
     * active-view lookups reach the root through it.
     */
    public static final CompositeFeatureGuid<ViewRoot,View> GUID = new CompositeFeatureGuid<>("View.data",ViewRoot.class,View.class);
    public static final int SEQ_IX = 13;
    public static final Icon ICON_CAMERAS = guiUtil.loadMerlinIcon("cameras16.png", 16);
    public static final Icon ICON_CAMERA = guiUtil.loadMerlinIcon("camera16.png", 16);
    
    public static Feature create(){
        // The ViewRoot::new supplier creates the root, and the ViewRoot constructor adds a
        // "Default" view and makes it active, so a fresh model starts with one active view.
        DefaultCompositeDataModel<ViewRoot,View> viewData = new DefaultCompositeDataModel<>(ViewRoot::new,GUID,SEQ_IX);
        viewData.addEntryPoint(EntryPointHelper.rootEP(ViewRoot.class, ICON_CAMERAS, Intl.intl("View Root")));
        
        viewData.addEntryPoint(EntryPointHelper.groupEP(
            GUID, 
            ViewRoot.ViewNode.class, 
            ViewRoot.ViewNode.PROP_TYPES, 
            ICON_CAMERAS, 
            Intl.intl("View Group")));
        
        // The returned entry point is kept so the delete, font and grouping callbacks can be
        // attached to it.
        var viewEp = viewData.addEntryPoint(
            EntryPointHelper.objectEP(
                GUID, 
                View.class, 
                View.PROP_TYPES, 
                null,
                Intl.intl("View")));
        
        // Returning an Exception refuses the deletion and returning null allows it; the test is by
        // identity, so only the exact active View instance is protected.
        viewEp.canDelete = (vd,v)->{
            if( v == vd.getComponentData(GUID).getActiveView() ){
                return new Exception(Intl.intl("Cannot delete Active View"));
            } else {
                return null;
            }
        };
        
        // The active view is drawn in bold, and every other view takes the font that the entry
        // point of View's superclass would give it.
        viewEp.getBaseFont = (vd,v)->{
            if( v == vd.getComponentData(GUID).getActiveView() ){
                return EntryPointFactory.getBoldFont();
            } else {
                return EntryPointFactory.get(View.class.getSuperclass()).tvEntryPoint.getFont(vd,v);
            }
        };
        
        // Maps tree-style child operations onto View's two single-object properties, SECTION_BOX
        // and VIEWPOINT.
        viewEp.grouping = new EntryPoint.IGrouping<View>(){

            @Override
            public void removeAll(EvdatorData md, View parent, Collection<? extends IMerlinObj> children) {
                // A slot is cleared only when the child is the very instance it holds, so removing
                // an object that has already been replaced leaves the newer one in place.
                children.forEach((child)->{
                    if( child == parent.get(View.SECTION_BOX) ){
                        parent.set(View.SECTION_BOX, null);
                    } else if( child == parent.get(View.VIEWPOINT) ){
                        parent.set(View.VIEWPOINT, null);
                    }
                });
            }

            @Override
            public void addAll(EvdatorData md, View parent, Collection<? extends IMerlinObj> children, OptionalInt where) {
                for( var child : children ){
                    // Each child overwrites its slot, so with two section boxes in the collection
                    // the last one wins, and the requested position in where is not used. Other
                    // types fail the assert only when assertions are enabled and are otherwise
                    // skipped.
                    switch( child ){
                        case SectionBox sb -> parent.set(View.SECTION_BOX,sb);
                        case Viewpoint vp -> parent.set(View.VIEWPOINT,vp);
                        default -> {assert false; }
                    }
                }
            }

            @Override
            public int indexOf(EvdatorData md, View parent, IMerlinObj child) {
                // Returns the child's position in a copy of getChildren(), or -1 when it is not
                // among them.
                return new ArrayList<>(parent.getChildren()).indexOf(child);
            }

            @Override
            public boolean isContainer(EvdatorData md, View obj, IMerlinObj child) {
                // The answer depends only on the child's type, not on what the View currently
                // holds.
                return switch(child){
                    case SectionBox sb -> true;
                    case Viewpoint vp -> true;
                    default -> false;
                };
            }

            @Override
            public boolean contains(EvdatorData md, View obj, IMerlinObj child) {
                return switch(child){
                    // Membership is by identity with the object currently in the matching slot.
                    case SectionBox sb -> obj.get(View.SECTION_BOX)==sb;
                    case Viewpoint vp -> obj.get(View.VIEWPOINT)==vp;
                    default -> false;
                };
            }
            
        };
        
        var viewpointEp = viewData.addEntryPoint(
            EntryPointHelper.objectEP(
                GUID, 
                Viewpoint.class, 
                Viewpoint.PROP_TYPES,
                ICON_CAMERA,
                Intl.intl("Viewpoint")));
        
        // A constant getter of true makes Viewpoint nodes always expand in the tree; section boxes
        // get the same setting below.
        viewpointEp.getForcedAutoexpand = new EntryPointFactory.ConstantGetter<>(true);
        
        var sectionBoxEp = viewData.addEntryPoint(
            EntryPointHelper.objectEP(
                GUID, 
                SectionBox.class, 
                SectionBox.PROP_TYPES,
                null,
                Intl.intl("Section Box")));
        
        sectionBoxEp.getForcedAutoexpand = new EntryPointFactory.ConstantGetter<>(true);
        
        // Each handler is created once here and handed to the Feature together with the data model
        // and the operations.
        var viewObjPasteHandler = new ViewPasteHandler();
        var viewOISHandler = new ViewOISHandler();
        var vpSceneItem = new ViewpointSceneItem();
        var sbSceneItem = new SectionBoxSceneItem();
        var sbRibbon = new SectionBoxRibbon();
        
        return new Feature(
            viewData,
            viewObjPasteHandler, viewOISHandler, vpSceneItem, sbSceneItem, sbRibbon,
            new NewViewOp(),
            new SetActiveViewOp(),
            new AddSectionBoxOp(),
            new SaveViewpoint(),
            new ShowViewpoint(),
            new DuplicateViewOp(),
            new ResetSectionBoxOp(),
            new CreateSectionOp(),
            new ShowSectionBoxesOp(),
            new EnableSectionBoxesOp());
    }
}
