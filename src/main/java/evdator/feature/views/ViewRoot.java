/*
 * Top of the view tree: a composite of views and ViewNode groups that also stores the active view,
 * a flag enabling section boxes, and a name generator for new views. The constructor and clear()
 * both add a "Default" view and make it active, and remove() moves the active view to the first
 * remaining view when the active one is removed. Setting ACTIVE_VIEW through its side-effecting
 * setter also applies the view's viewpoint to the app's model view. Serialization writes each
 * nested schematic object's topology after the default fields and reads it back in the same
 * deep-member order.
 */
package evdator.feature.views;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.function.BiConsumer;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.schematics.ISchematicObj;
import evdator.feature.props.PropertyDefs;
import evdator.util.Dependencies;

public class ViewRoot extends Composite<View> {
    static final long serialVersionUID = 1L;
    /**
     * Inherits Composite's property definitions and persists d_props only through serialization;
     * the second lambda gives a root a new empty PropertySet.
     */
    public static final PropertyDefs<ViewRoot> PROP_TYPES = 
        PropertyDefs.defsInheritPropsOnly(ViewRoot.class, 
            PropertyDefs.serializedOnly( obj->((ViewRoot)obj).d_props, obj->((ViewRoot)obj).d_props=new PropertySet() ), 
            Composite.PROP_TYPES);
    
    /**
     * Stored as plain data with a weak dependency on the View. There are two setters:
     * setActiveView fires a change event and moves the camera, while setActiveViewNoSideEffects
     * only stores the value.
     */
    public static final TypedProp<View> ACTIVE_VIEW = TypedProps.build("ViewRoot.ACTIVE_VIEW",View.class,null)
        .attrStoreAsPlainOldData(PROP_TYPES).attrDependency(
            prop->Dependencies.newDependencyAsValue(prop, DLink.WEAK, View.class, Predicates.alwaysFalse()))
        .attrSetter((BiConsumer<ViewRoot,View>)ViewRoot::setActiveView,(BiConsumer<ViewRoot,View>)ViewRoot::setActiveViewNoSideEffects)
        .attrFinish();
    
    /**
     * Defaults to true, and clear() sets it back to true.
     */
    public static final TypedProp<Boolean> SECTION_BOXES_ENABLED = TypedProps.build("ViewRoot.SECTION_BOXES_ENABLED",true)
        .attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

    private PropertySet d_props = new PropertySet();
    private NameGenerator d_nameGen = new NameGenerator(Intl.intl("View"));

    public ViewRoot(){
        super(Intl.intl("Views"));
        addDefault();
    }
    
    @Override
    public void clear() {
        // Members are cleared, names reset and the flag restored before the default view is added,
        // so a cleared root looks like a new one.
        super.clear();
        d_nameGen.reset();
        set(SECTION_BOXES_ENABLED, true);
        addDefault();
    }
    
    public void reset(){
        clear();
    }

    @Override
    public void restoreFrom(Object obj) {
        super.restoreFrom(obj);
        // The name generator is restored only when the source is a ViewRoot; other sources leave
        // it unchanged.
        if( obj instanceof ViewRoot root ){
            d_nameGen.restoreFrom(root.d_nameGen);
        }
    }
    
    private void addDefault(){
        // Updates are paused while the default view is added and made active, and resumed after
        // both steps.
        pauseUpdates();
        View defaultView = new View("Default");
        add(defaultView);
        set(ACTIVE_VIEW, defaultView);
        resumeUpdates();
    }

    public View getActiveView() { return get(ACTIVE_VIEW); } 
    
    private void setActiveView(View view) {
        // The value is stored first and the change event is fired next, before the camera is
        // applied.
        setToPropertySet(ACTIVE_VIEW, view);
        changedEvt(ACTIVE_VIEW);
        EvdatorApp app = EvdatorApp.getApp();
        // Without a running app or model view, only the property changes. A view with no viewpoint
        // also leaves the camera where it is.
        if( app != null && app.getModelView() != null ){
            view.getOptionalViewpoint().ifPresent( 
                vp->{ EvdatorApp.getApp().getModelView().applyCamera(vp.getViewpointState()); }
            );
        }
    }

    private void setActiveViewNoSideEffects(View view) {
        setToPropertySet(ACTIVE_VIEW, view);
    }
    
    @Override
    public boolean remove(IMerlinObj obj) {
        // The active view is replaced only when the removal succeeded and the removed object was
        // the active view. The first View among the remaining deep members takes its place; if
        // none remain, the property is left unchanged.
        if (super.remove(obj)) {
            if( obj == getActiveView() ){
                theUtil.filter(getDeepMembers(), View.class).stream().findFirst().ifPresent(v->set(ACTIVE_VIEW,v));
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
        return PROP_TYPES;
    }

    /**
     * Every generated name is registered with the generator before it is returned.
     */
    public String nextName() {
        String name = d_nameGen.generateName();
        d_nameGen.registerName(name);
        return name;
    }
    
    public NameGenerator getNameGen(){
        return d_nameGen;
    }

    @Override
    public Composite<?> newGroup(String name) {
        return new ViewNode(name);
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("View Group");
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Topology is read in deep-member order after the default fields, which must match the
        // order used by writeObject.
        for( var schem : getDeepMembers(ISchematicObj.class) ) {
            schem.readTopology(in);
        }
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        for( var schem : getDeepMembers(ISchematicObj.class) ) {
            schem.writeTopology(out);
        }
    }
    
    @Override
    public boolean isAutoExpandRoot(){
        return true;
    }
    
    /**
     * A nested view group whose newGroup also returns a ViewNode, so groups can nest to any depth.
     */
    static class ViewNode extends Composite<View> {
        private static final long serialVersionUID = 1L;

        public ViewNode(String name) {
            super(name);
        }

        @Override
        public Composite<View> newGroup(String name) {
            return new ViewNode(name);
        }

        @Override
        public String getNewGroupName() {
            return Intl.intl("View Group");
        }
        
        private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // Uses the same read order as writeObject below: the default fields, then each nested
            // schematic object's topology.
            for( var schem : getDeepMembers(ISchematicObj.class) ) {
                schem.readTopology(in);
            }
        }

        private void writeObject( ObjectOutputStream out ) throws IOException {
            out.defaultWriteObject();
            for( var schem : getDeepMembers(ISchematicObj.class) ) {
                schem.writeTopology(out);
            }
        }
    }
}
