package evdator.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.gui.ADomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

import evdator.data.schematics.ISchematicObj;
import evdator.feature.props.PropertyDefs;
import evdator.geom.IMerlinGeomSrc;
import evdator.util.MerlinUtil;

/**
 * Base for domain objects whose properties are defined by PropertyDefs. Installing one in a domain
 * registers it in the hierarchy, geometry index, topology and name generator.
 */
public abstract class AMerlinObj extends ADomainObject<EvdatorData> implements IMerlinObj, Serializable
	{
	static final long serialVersionUID = 1L;
	
	//<editor-fold defaultstate="collapsed" desc="Meta-data">
		public static final Logger LOGGER = Logger.getLogger(AMerlinObj.class.getSimpleName());
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Hierarchy">
		@Override
		public boolean isComposite() {return false;}
		
		@Override
		public Collection<? extends IMerlinObj> getChildren() {
			return Collections.emptyList();
			}

		private void writeObject(ObjectOutputStream out) throws IOException {out.defaultWriteObject();}
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {in.defaultReadObject();}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Domain install/removal behavier">
		protected abstract Optional<NameInfo> getNameInfo();
	
		public static record NameInfo(NameGenerator gen, String name) {}
		
		/**
		 * Walks up the hierarchy to the first ancestor of rootType. Empty when there is no domain,
		 * no such ancestor, or the root has no generator.
		 */
		protected <RootT> Optional<NameInfo> findNameInfo(String name, Class<RootT> rootType, Function<RootT,NameGenerator> getNameGen) {
			EvdatorData domain = getDomain();
			if(domain == null)
				return(Optional.empty());
			
			//walk up the parent tree looking for the root item
				Object parent = domain.hierarchy.getParent(this);
				while(parent!=null && !rootType.isInstance(parent))
					parent = domain.hierarchy.getParent(parent);
				if(parent==null || !rootType.isInstance(parent))
					return(Optional.empty());
				RootT root = rootType.cast(parent);
			
			//get the name gen and return the nameinfo
			NameGenerator gen = getNameGen.apply(root);
			return(gen!=null ? Optional.of(new NameInfo(gen, name)) : Optional.empty());
			}
	
		/**
		 * Property values are copied through PropertyDefs after super.clone().
		 */
		@Override
		public AMerlinObj clone() {
			//go ahead and do the clone
			AMerlinObj clone = (AMerlinObj) super.clone();
			
			//then take a dep snapshot and install into the clone
			getPropertyDefs().cloneValues(this, clone);
			
			return clone;
			}
		
		/**
		 * Final, so subclasses cannot change equality. Comparing property values goes through
		 * surrogateEquals and cyclicEquals instead.
		 */
		@Override
		public final int hashCode() {return(super.hashCode());}
		@Override
		public final boolean equals(Object obj) {return(super.equals(obj));}
		
		/**
		 * Undoes addToDomain in reverse order. Must run while getDomain() is still the old domain,
		 * because the last step uses it.
		 */
		protected void removeFromDomain(final EvdatorData domain, IMerlinObj parent) {
			//remove from name generator
				getNameInfo().ifPresent(ni -> ni.gen().unregisterName(ni.name()));

			//deregister in topology
				if(this instanceof ISchematicObj)
					domain.topology.remove((ISchematicObj) this);
			
			//de-register as a geometry provider
				if(this instanceof IMerlinGeomSrc)
					domain.geomLocation.remove((IMerlinGeomSrc) this);

			//RECURSIVELY de-register children
				for(IMerlinObj child : getChildren())
					child.setDomain(null, this);

			//inform that we have been removed
				removedEvt(this);

			//remove from Hierarchy (lowest level to highest level)
				getDomain().hierarchy.removeFromHierarchy(this);
			}

		/**
		 * The hierarchy is added first because the name lookup in findNameInfo walks it. The name
		 * is registered last, once the object and its children are installed.
		 */
		protected void addToDomain(final EvdatorData domain, IMerlinObj parent) {
			//add to Hierarchy (highest level to lowest level)
				domain.hierarchy.addToHierarchy(parent, this);

			//inform that we have been added
				addedEvt(this);
			
			//install children
				for(IMerlinObj child : getChildren())
					child.setDomain(domain, this);
				
			//register as a geometry provider
				if(this instanceof IMerlinGeomSrc)
					domain.geomLocation.add((IMerlinGeomSrc) this);

			//add topology functionality
				if(this instanceof ISchematicObj)
					domain.topology.add((ISchematicObj) this);
				
			//register w/ name generator
				getNameInfo().ifPresent(ni -> ni.gen().registerName(ni.name()));
			}
		
		/**
		 * Returns early when the domain is unchanged, so a new parent alone does not reinstall the
		 * object. Removal runs before the domain field changes, and install runs after.
		 */
		@Override
		public void setDomain(EvdatorData domain, IMerlinObj parent) {
			if(getDomain() == domain)
				return; //don't install the same domain twice...
			
			//if we have domain, uninstall (do this prior to install)
			if(getDomain() != null)
				{pauseUpdates();
				removeFromDomain(getDomain(), parent);
				resumeUpdates();}
			
			//set my domain
			super.setDomain(domain);
			
			//if we are adding domain (do this AFTER removal)
			if(domain != null)
				{pauseUpdates();
				addToDomain(getDomain(), parent);
				resumeUpdates();}
			}

		//to avoid accidental use...
		@Deprecated @Override
		public void setDomain(EvdatorData owner) {
			// Changes only the domain field, skipping all registration done by the two-argument
			// form.
			super.setDomain(owner);
			}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Properties by PropertyDefs (global)">
		/* REQUIRED: */ public abstract PropertyDefs<? extends IMerlinObj> getPropertyDefs();
	
		/**
		 * Non-composites and LOCAL_ONLY use local definitions only. UNION and INTERSECTION merge
		 * the children's props with local ones. If either side is empty, the other is returned as
		 * is.
		 */
		@Override
		public Set<TypedProp<?>> getSupportedProps(final SupportMode mode) {
			if(!isComposite())
				return(getPropertyDefs().props());
			
			switch(mode)
				{
				case LOCAL_ONLY:
					return(getPropertyDefs().props());
				case UNION:
				case INTERSECTION:
					//full logic
					{
					final Set<TypedProp<?>> inherited = CompositePropertyUtil.getSupportedProps(mode, getChildren());
					final SequencedSet<TypedProp<?>> local = getPropertyDefs().props();

					//check for existence
					if(local.isEmpty() || inherited.isEmpty())
						{
						if(!local.isEmpty())
							return(local);
						if(!inherited.isEmpty())
							return(inherited);
						return(Collections.emptySet());
						}

					//add my stuff and call it okay
					LinkedHashSet<TypedProp<?>> result = new LinkedHashSet<>(inherited);
					result.addAll(local);
					return(result);
					}
				default:
					return(Collections.emptySet());
				}
			}

		/**
		 * On a composite, a property without a local definition is forwarded to every IMerlinObj
		 * child. This object then fires one change event for it.
		 */
		@Override
		public <T> void set(final TypedProp<T> prop, T val) {
			PropertyDefs props = getPropertyDefs();
			if(!isComposite() || props.has(prop))
				{
				//ok, we are not composite OR we have local property for this
				props.setValue(this, prop, val);
				}
			else
				{
				//composite with CompositePropertyUtil and trigger a change event
				pauseUpdates();
				CompositePropertyUtil.setValue(prop, val, theUtil.filter(getChildren(), IMerlinObj.class));
				changedEvt(prop);
				resumeUpdates();
				}
			}

		protected final <T> boolean setToPropertySet(final TypedProp<T> prop, T value) {
			PropertyDefs props = getPropertyDefs();
			return(props.compareAndSetDirect(this, prop, value));
			}

		/**
		 * Uses the same routing as set: local definition first, otherwise values combined from the
		 * children.
		 */
		@Override
		public <T> PropValue<T> getWithDetails(TypedProp<T> prop) {
			PropertyDefs props = getPropertyDefs();
			return
					isComposite() && !props.has(prop) ?
					CompositePropertyUtil.getValue(prop, getChildren()) :
					props.getValue(this, prop);
			}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="getRestoreObj(); restoreFrom(); getUndoOpPropRestore()">
		@Override
		public AMerlinObj getRestoreObj() {
			//create a restore object and push all the properties
			return(
					(AMerlinObj) getPropertyDefs()
					.getRestoreObj(this, (AMerlinObj) super.clone())
					);
			}

		/**
		 * Null is ignored. Any class other than this exact class is logged and leaves this object
		 * unchanged.
		 */
		@Override
		public void restoreFrom(Object obj) {
			if(obj==null)
				return;

			if(!getClass().equals(obj.getClass()))
				{
				LOGGER.log(Level.WARNING, ()->String.format("Restore failed. Trying to restore from the wrong type. Expected to restore from %s; found %s", getClass().getSimpleName(), obj.getClass().getSimpleName()));
				return;
				}
			AMerlinObj other = (AMerlinObj) obj;

			getPropertyDefs().restoreFrom(other, this);
			}

		@Override
		public Optional<UndoFramework.UndoOp> getUndoOpPropRestore(Collection<? extends TypedProp<?>> props) {
			if(getDomain() == null)
				return(Optional.of(UndoFramework.MINOR_EMPTY_OP));
			//return NO_OP (returns an optional containing UndoFramework.MINOR_EMPTY_OP which is of subclass UndoFramework.UndoOp)
			else
				return(getPropertyDefs().getUndoOpPropRestore(getDomain(), this, props));
			}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="equals()/surrogateEquals()">
		public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object,Object>> comparedSet)
			{
			//check if matching (pointer comp)
			if(this == comparable)
				return(true);

			//check parameter objject is the same subclass
			if(comparable == null || !this.getClass().equals(comparable.getClass()))
				return(false);
			AMerlinObj other = (AMerlinObj) comparable;

			//compare all properties
			return getPropertyDefs().surrogateEquals(this, other, comparedSet);
			}
		
		/**
		 * Accepts any instance of this object's class, subclasses included, while cyclicEquals
		 * needs the exact class. So a.surrogateEquals(b) can differ from b.surrogateEquals(a).
		 */
		public boolean surrogateEquals(Object comparable)
			{
			//check if matching
			if(this == comparable)
				return(true);
			
			//check parameter objject is the same subclass
			if(!getClass().isInstance(comparable))
				return(false);
			AMerlinObj other = (AMerlinObj) comparable;
			
			//compare all properties
			return getPropertyDefs().surrogateEquals(this, other, null);
			}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="takeDepSnapshot()">
		public void takeDepSnapshot(DepList<EvdatorData> deps) {
			getPropertyDefs().takeDepSnapshot(this, deps);
			}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Topology">
		public void writeTopology(ObjectOutputStream oos) throws IOException {
			//write out the properties as delays
			getPropertyDefs().delayWriteObj(oos, this);
			
			//write out the topology of all children
			for(ISchematicObj child : theUtil.filter(getChildren(), ISchematicObj.class))
				child.writeTopology(oos);
			}
		
		/**
		 * Must read in the same order writeTopology wrote: own properties, then children in
		 * getChildren() order.
		 */
		public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
			//read in the properties as delays
			getPropertyDefs().delayReadObj(ois, this);
			
			//read in the topology of all children
			for(ISchematicObj child : theUtil.filter(getChildren(), ISchematicObj.class))
				child.readTopology(ois);
			}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Add/Remove Children Methods">
		//NOTE: removeChild/Children does NOT write undo information. This is part of why they are protected visibility

		protected <T extends IMerlinObj> void addChild(final T child)
			{
			// The child takes this object's domain. If both are null, the child's setDomain
			// returns early, but the event still fires.
			child.setDomain(getDomain(), this);
			//TODO: do we supress when paused?
			changedEvt(EvdatorData.CHILD_ADDED);
			}
		protected <T extends IMerlinObj> void addChildren(T... children)
			{addChildren(Arrays.asList(children));}
		/**
		 * Updates are paused so per-child events are sent as one batch.
		 */
		protected <T extends IMerlinObj> void addChildren(Collection<T> children)
			{pauseUpdates();
			for(T child : children)
				addChild(child);
			resumeUpdates();}

		protected <T extends IMerlinObj> void removeChild(final T child)
			{
			// Passing null removes the child and, recursively, its children from the domain.
			child.setDomain(null, this); //does the same stuff as addChild() but reversed
			//TODO: do we supress when paused?
			changedEvt(EvdatorData.CHILD_REMOVED); //is this event correct?
			}
		protected <T extends IMerlinObj> void removeChildren(T... children)
			{removeChildren(Arrays.asList(children));}
		protected <T extends IMerlinObj> void removeChildren(Collection<T> children)
			{pauseUpdates();
			for(T child : children)
				removeChild(child);
			resumeUpdates();}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="changedEvt()">
		/**
		 * Tests whether every change in the list matches the given test.
		 * An empty list never matches.
		 */
		protected static boolean allChangesMatch(Object[] changeList, Predicate<Object> changeTest) {
			if(changeList.length == 0)
				return false;
			return Stream
					.of(changeList)
					.allMatch(changeTest);
			}
		
		/**
		 * Structural events are not forwarded to parents as is; parents get a bare changedEvt()
		 * instead.
		 */
		private static final Predicate<Object> s_isStructureChangeEvt = 
				Filters.accept(
					EvdatorData.CHILD_ADDED,
					EvdatorData.CHILD_REMOVED,
					EvdatorData.CHILDREN_CHANGED,
					EvdatorData.PARENT_CHANGED
					);
		
		@Override
		public boolean changedEvt(final Object... changes) {
			// Order: PropertyDefs, then parents unless every change is SELECTION_CHANGED, then the
			// geometry index, topology, and last super. With no arguments at all, allChangesMatch
			// returns false, so parents are notified and geometry is updated.
			pauseUpdates();
			
			//changedEvt in the PropertyDefs stack
			getPropertyDefs().changedEvt(this, changes);
			
			//check for generic changedEvt to parent operation
			//TODO: OVERRIDING changedEvt() any time SeletionChanged will break GUIs!!!
				if(!allChangesMatch(
						changes,
						Filters.accept(EvdatorData.SELECTION_CHANGED)
						))
					{
					//NOTE: merge the ACTUAL parent w/ proxy parents. This is necessary for propagating
					//changes upward from proxied evts (e.g., props changed in composition singleton
					//and later propagated then to actual model). This is to TEMPORARILY duplicate
					//functionality.
					final Set<Object> parents = new LinkedIdentityHashSet<>();
					// An identity set, so a parent that is also a proxy parent is notified only
					// once. A null parent is dropped by the instanceof check.
					parents.add(getParent());
					final Collection<Object> proxyParents = Proxy.getProxyParents(this, true);
					if(proxyParents!=null)
						parents.addAll(proxyParents);

					//NOTE: this will never break cyclic structures. However, we DO assume some sort of graph structure
					//	is present... why not just use a set of cycle-tracing in case someone is being mean?
					for(Object parent : parents)
						if(parent instanceof Composite)
							{
							Composite cparent = (Composite) parent;

							//TODO: this is to "lie" about change struture. Record ALL changes and then modify them
							//		in the proper wrapper-layers
							if(Stream.of(changes).noneMatch(s_isStructureChangeEvt))
								cparent.changedEvt(changes);
							else
								cparent.changedEvt();

							//TODO: this is to temporarily duplicate structure change garuntee
							cparent.markPropsCacheDirty();
							}
					}
			
			//changedEvt in the ADomainObject.HandlerWrapper (AKA super) stack
			if(getDomain() != null)
				{
				//check for move operation...
				if(this instanceof IMerlinGeomSrc)
					if(!allChangesMatch(
							changes,
							Filters.accept(EvdatorData.SELECTION_CHANGED, EvdatorData.CONNECTION)
							.or(MerlinUtil::isVisibilityEvent)
							))
						getDomain().geomLocation.update((IMerlinGeomSrc)this);
				
				//check for topology operation
				if(this instanceof ISchematicObj)
					if(theUtil.contains(EvdatorData.TOPOLOGY, changes))
						getDomain().topology.changed((ISchematicObj)this);
				}
			
			// Runs after parents, geometry and topology are updated, still inside the paused
			// block.
			boolean result = super.changedEvt(changes);
			resumeUpdates();
			return result;
			}
	//</editor-fold>
	}
