/*
 * Builds the tree of results nodes for imported simulation runs: a root holding per-simulation
 * containers, raw text logs, merged data tables and vis roots that pair model objects (flow paths,
 * zones, duct junctions and segments) with leaves holding time series. Each leaf stores whole
 * arrays per quantity plus transient current values that setAnimationData overwrites and that
 * getters wrap as UnitDouble with the stored unit, firing change events so displays refresh. An
 * AVisRoot keeps a bidirectional map between model objects and its leaves, and a leaf finds that
 * root, and its SimulationRoot, by walking up its parents. After deserialization, each leaf's
 * readObject resets the transient current values from the first array element.
 */
package evdator.feature.results;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.ducts.DuctFlowElement;
import evdator.feature.ducts.Junction;
import evdator.feature.ducts.Segment;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.props.PropertyDefs;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.io.contamx.PrjData;

/**
 * Marker type for every node that may sit in the results tree; it adds no methods beyond
 * IMerlinObj, serves as the element type of the Composite containers below and hosts the shared
 * velocity helper at the end.
 */
public interface DataNode extends IMerlinObj {
	/**
	 * A leaf node that maintains information about the 'staleness' of the results relative to the scene, i.e.
	 * if geometry elements are modified, the node that stores results are out of date.
	 */
	public interface StaleLeaf extends IMerlinObj {
		/**
		 * Implementations read this from their IS_STALE property, which their constructors set to
		 * false.
		 */
		public abstract boolean isStale();
		
		/**
		 * Implementations store the flag in their IS_STALE property, so the change goes through
		 * the property system like any other edit.
		 */
		public abstract void setStale(boolean stale);
	}
	
	/**
	 * Base implementation of a leaf that can be associated with an object in the system, and may have
	 * geometry into the edit space, with that geometry derived from the connected object.
	 *
	 */
	public abstract static class ObjectLeaf extends NamedMerlinObj implements IMerlinGeomSrc, IEventObserver {
		private static final long serialVersionUID = -483732148098637463L;

		/**
		 * Package-private, so only classes in this package can extend ObjectLeaf.
		 */
		ObjectLeaf(String name) {
			super(name);
		}

		/**
		 * Subclasses resolve this by a reverse lookup in the map of the nearest vis root above
		 * them, so it is null while the leaf is detached or unmapped.
		 */
		public abstract Object getCorrespondingObject();
		
		/**
		 * The type whose LEVEL changes addToDomain subscribes to; it should match the kind of
		 * object getCorrespondingObject returns.
		 */
		protected abstract Class<? extends IMerlinObj> getCorrespondingObjType();
		
		public abstract String getSimulationName();

		/**
		 * Time stamps that line up index for index with the leaf's value arrays.
		 */
		public abstract double[] getTimes();
		
		/**
		 * Height used to place the leaf on a floor; leaves without a location return NaN.
		 */
		public abstract double getLevelLoc();
		
		/**
		 * Gates the LEVEL observer registration in addToDomain; leaves returning false never
		 * receive update calls from it.
		 */
		protected abstract boolean isLevelSupported();
		
		/**
		 * Ignored: leaf geometry is derived from stored results, never assigned.
		 */
		@Override
		public void setGeom(IGeomNode geom) {
		}

		@Override
		public IGeomNode getGeom() {
			// Default for leaves that draw nothing; VisLeaf and JunctionVisLeaf build segments
			// instead.
			return GeomNodeUtil.EMPTY_NODE;
		}

		@Override
		public DisplayGeom getDisplayGeom(IDisplayProps props) {
			// Default empty display; subclasses that draw override it alongside getGeom.
			return DisplayGeom.EMPTY;
		}

		@Override
		public boolean isVisible() {
			// Default for leaves without a visibility property; the concrete leaves override this
			// and setVisible with IS_VISIBLE.
			return false;
		}

		@Override
		public void setVisible(boolean visible) {
			// Set to NO-OP
		}
		
		@Override
		protected Optional<AMerlinObj.NameInfo> getNameInfo()
		{
			return Optional.empty();
		}
		
		@Override
		protected void addToDomain(EvdatorData domain, IMerlinObj parent) {
			// The base registration runs first, then the leaf subscribes to LEVEL changes on every
			// object of its corresponding type in the domain.
			super.addToDomain(domain, parent);
			
			if (this.isLevelSupported()) {
				domain.getEvents().addObserverInDomain(this, this.getCorrespondingObjType(), true, true, EvdatorData.LEVEL);
			}
		}
		
		@Override
		protected void removeFromDomain(EvdatorData domain, IMerlinObj parent) {
			// Deregistration is unconditional, which also covers leaves that never registered
			// because they lack level support.
			domain.getEvents().removeObserverInDomain(this);
			super.removeFromDomain(domain, parent);
		}
		
		@Override
		public void update(Events events) {
			// The observer hears about every object of the subscribed type, so the leaf narrows
			// the event to its own corresponding object.
			final Object baseObj = this.getCorrespondingObject();
			// A detached or unmapped leaf has nothing to relay.
			if (baseObj == null) { return; }
			
			// A LEVEL change on the object, or its removal, is re-announced as a LEVEL change on
			// this leaf, so anything watching the leaf's computed LEVEL property re-reads it;
			// after removal the lookup falls back to the location.
			if (events.isChanged(baseObj, EvdatorData.LEVEL) || events.isRemoved(baseObj)) {
				this.changedEvt(EvdatorData.LEVEL);
			}
		}
		
		/**
		 * Prefers the level stored on the corresponding object when it supports LEVEL locally;
		 * otherwise finds the floor holding backupLoc's height, e.g. a location with z = 3.0 is
		 * looked up as findFloor(3.0).
		 */
		protected Floor getLevelFromRootObj(Point3d backupLoc) {
			final Object obj = this.getCorrespondingObject();
			if (obj instanceof IMerlinObj && ((IMerlinObj)obj).isSupportedLocally(EvdatorData.LEVEL)) {
				return ((IMerlinObj)obj).get(EvdatorData.LEVEL);
			}
			
			final EvdatorData vd = this.getDomain();
			// Null when the leaf has no domain or the caller passed no fallback location, as
			// SegmentVisLeaf does.
			return (vd != null && backupLoc != null) ? vd.floors.findFloor(backupLoc.z) : null;
		}
	}
	
	/**
	 * Root node of results in the Merlin object model.  Contains {@link SimulationRoot}s
	 * and the overall {@link #nodeZoneFlows merged flow data} and the collected {@link #linkPathData}
	 * for all simulations.
	 * 
	 *
	 */
	public static class ResultsRoot extends Composite<DataNode> implements DataNode {
		private static final long serialVersionUID = 1L;
		
		/** Collected data nodes and zone data on vector flow, if available */
		public final DataNode.MergedData nodeZoneFlows;
		/** Collected data for link/path flows, if available */
		public final DataNode.MergedData linkPathData;
		
		public ResultsRoot() {
			super(Intl.intl("Results"));
			
			// Both merged nodes are created once and kept in final fields, so outside references
			// to them stay valid across clear.
			this.nodeZoneFlows = new MergedData(Intl.intl("Node-Zone Data"));
			this.linkPathData = new MergedData(Intl.intl("Link-Path Flows"));
			
			// Added as ordinary children so they show up in the results tree next to the
			// simulations.
			this.addAll(nodeZoneFlows, linkPathData);
		}
		
		@Override
		public void clear() {
			// super.clear removes every child, including the two merged nodes; they are emptied
			// and re-added afterwards, and re-adding before clearing would lose them again.
			super.clear();
			this.nodeZoneFlows.reset();
			this.linkPathData.reset();
			
			this.addAll(nodeZoneFlows, linkPathData);
		}
		
		@Override
		public Composite<DataNode> newGroup(String name) {
			// Returning null means no new groups are created under the root by this route; the
			// other containers below do the same.
			return null;
		}	

		/**
		 * Collects at most one leaf per vis root anywhere in the subtree, so one model object may
		 * yield one leaf per loaded simulation; null input and unmapped objects give an empty set.
		 */
		public Collection<NamedMerlinObj> getLeavesForObject(Object flowpath) {
			if (flowpath == null) { return Collections.emptySet(); }
			
			return this.flatten(AVisRoot.class).stream()
					.map(visRoot -> visRoot.findCorrespondingLeaf(flowpath))
					.filter(obj -> obj != null)
					.collect(Collectors.toSet());
		}
		
		/**
		 * Reverse of getLeavesForObject: returns the model object of the first vis root whose
		 * subtree holds the leaf, or null if none does.
		 */
		public Object getObjectForVisLeaf(NamedMerlinObj visleaf) {
			if (visleaf == null) { return null; }
			
			for (AVisRoot visRoot : this.flatten(AVisRoot.class)) {
				// The first root that contains the leaf answers even when its map has no entry, in
				// which case null is returned without asking later roots.
				if (visRoot.containsDeep(visleaf)) { return visRoot.findCorrespondingObject(visleaf); }
			}
			
			return null;
		}
	}
	
	/**
	 * Top-level container for data imported from a single ContamX/Prj model.
	 *
	 */
	public static class SimulationRoot extends Composite<DataNode> implements DataNode {
		private static final long serialVersionUID = 1L;
		
		public static final PropertyDefs<SimulationRoot> PROP_TYPES;
		static {
			// Property values of this node live in d_props, with a lambda that installs a fresh
			// empty set; Composite's definitions are inherited.
			final PropertyDefs<SimulationRoot> theTypes = PropertyDefs.defsInheritPropsOnly(
					SimulationRoot.class,
					PropertyDefs.serializedOnly(
							x -> x.d_props,
							x -> x.d_props = new PropertySet()),
					Composite.PROP_TYPES);
			PROP_TYPES = theTypes;
		}
		
		public static final TypedProp<String> STR_PATH;
		static {
			// Plain stored values under the shared NodeProps keys, written once by the
			// constructor.
			final TypedProp<String> theTypedProp = PROP_TYPES.storeAsPlainOldData(NodeProps.STR_PATH).attrFinish();
			STR_PATH = theTypedProp;
		}
		
		public static final TypedProp<PrjData> PRJDATA;
		static {
			final TypedProp<PrjData> theTypedProp = PROP_TYPES.storeAsPlainOldData(NodeProps.PRJDATA).attrFinish();
			PRJDATA = theTypedProp;
		}
		
		/**
		 * Field initialisers run after super(name) returns and before the constructor's set calls,
		 * so this store exists when STR_PATH and PRJDATA are written.
		 */
		private IPropertySet d_props = new PropertySet();
		
		public SimulationRoot(final String name, final String prjFilePath, PrjData prjInputData) {
			super(name);
			
			this.set(STR_PATH, prjFilePath);
			this.set(PRJDATA, prjInputData);
		}
		
		@Override
		public Composite<DataNode> newGroup(String name) {
			return null;
		}
		
		@Override
		public String toString() {
			// Displays the node by its name only.
			return this.getName();
		}
		
		@Override
		public PropertyDefs<SimulationRoot> getPropertyDefs() {
			return PROP_TYPES;
		}
		
		@Override
		public SimulationRoot clone() {
			// Narrows the type returned by the base clone; the copy is whatever super.clone
			// produces.
			return (SimulationRoot)super.clone();
		}
	}
	
	/**
	 * Stores raw textual data imported from a simulation analysis run
	 *
	 */
	public static class TextData extends NamedMerlinObj implements DataNode {
		private static final long serialVersionUID = 1L;
		
		public static final PropertyDefs<TextData> PROP_TYPES;
		static {
			final PropertyDefs<TextData> theTypes = PropertyDefs.defsInheritPropsOnly(
					TextData.class,
					PropertyDefs.serializedOnly(
							x -> x.d_props,
							x -> x.d_props = new PropertySet()),
					NamedMerlinObj.PROP_TYPES);
			PROP_TYPES = theTypes;
		}
		
		public static final DisplayProp<String> STR_PATH;
		static {
			final DisplayProp<String> theTypedProp = (DisplayProp)PROP_TYPES.storeAsPlainOldData(NodeProps.STR_PATH).attrFinish();
			STR_PATH = theTypedProp;
		}
		public static final DisplayProp<String> STR_CONTENT;
		static {
			final DisplayProp<String> theTypedProp = (DisplayProp)PROP_TYPES.storeAsPlainOldData(NodeProps.STR_CONTENT).attrFinish();
			STR_CONTENT = theTypedProp;
		}
		
		/**
		 * Protected so XLogData's property definitions reach this same store; XLogData declares no
		 * store of its own.
		 */
		protected IPropertySet d_props = new PropertySet();
		
		public TextData(final String name, final String fullPath, final String content) {
			super(name);
			
			// Path and full text are stored as plain property values, so they are serialized with
			// d_props.
			this.set(STR_PATH, fullPath);
			this.set(STR_CONTENT, content);
		}
		
		@Override
		public PropertyDefs<? extends TextData> getPropertyDefs() {
			return PROP_TYPES;
		}
		
		@Override
		public TextData clone() {
			return (TextData)super.clone();
		}
		
		@Override
		protected Optional<AMerlinObj.NameInfo> getNameInfo()
		{
			return Optional.empty();
		}
	}
	
	/**
	 * Text output from the ContamX simulation
	 * 
	 *
	 */
	public static class XLogData extends TextData {
		private static final long serialVersionUID = 6961783786712149071L;
		
		public static final PropertyDefs<XLogData> PROP_TYPES;
		static {
			final PropertyDefs<XLogData> theTypes = PropertyDefs.defsInheritPropsOnly(
					XLogData.class,
					PropertyDefs.serializedOnly(
							x -> x.d_props,
							x -> x.d_props = new PropertySet()),
					TextData.PROP_TYPES);
			PROP_TYPES = theTypes;
		}
		
		public static final TypedProp<Boolean> HAS_ERROR;
		static {
			// Read-only and computed from d_hasErrors on each read, so it cannot be set through
			// the property system.
			final TypedProp<Boolean> theTypedProp = PROP_TYPES.storeAsReadOnly(NodeProps.HAS_ERROR)
					.attrGetter(XLogData::hasErrors, Stream.of())
					.attrFinish();
			HAS_ERROR = theTypedProp;
		}
		
		/**
		 * Kept as a final field, not in d_props, so it is serialized with the object itself.
		 */
		private final boolean d_hasErrors;
		
		public XLogData(final String name, final String fullPath, final String content, final int code)
		{
			super(name, fullPath, content);
			
			// Any nonzero code counts as an error: code 0 gives false, while 2 or -1 give true.
			d_hasErrors = (code != 0);
		}
		
		public boolean hasErrors() { return d_hasErrors; }
		
		@Override
		public PropertyDefs<XLogData> getPropertyDefs() {
			return PROP_TYPES;
		}
		
		@Override
		public XLogData clone() {
			return (XLogData)super.clone();
		}
	}
	
	/**
	 * Stores merged data from a number of data leaf nodes.  The data contained in each of these nodes may have been loaded
	 * independently from files, but has been combined here for convenience.  The merged data may have been loaded from a
	 * single file.
	 *
	 */
	public static class MergedData extends NamedMerlinObj implements DataNode {
		private static final long serialVersionUID = 1L;
		
		public static final PropertyDefs<MergedData> PROP_TYPES;
		static {
			// No serialized property store: the table is held in d_table and exposed only through
			// the read-only DATA_TABLE getter.
			final PropertyDefs<MergedData> theTypes = PropertyDefs.defsInheritPropsOnly(
					MergedData.class,
					PropertyDefs.none(),
					NamedMerlinObj.PROP_TYPES);
			PROP_TYPES = theTypes;
		}
		
		public static final TypedProp<DataTable> DATA_TABLE;
		static {
			final TypedProp<DataTable> theTypedProp = PROP_TYPES.storeAsReadOnly(NodeProps.DATA_TABLE)
					.attrGetter(MergedData::getData, Stream.of())
					.attrFinish();
			DATA_TABLE = theTypedProp;
		}
		
		/**
		 * Replaced, never edited here: reset sets it to DataTable.EMPTY and appendData stores
		 * whatever append returns.
		 */
		private DataTable d_table;
		
		public MergedData(final String name) {
			super(name);
			
			// Starting from the empty table means appendData never sees a null table.
			reset();
		}
		
		public void reset() {
			// Firing DATA_TABLE here lets views of the table refresh after ResultsRoot.clear
			// empties it.
			d_table = DataTable.EMPTY;
			this.changedEvt(DATA_TABLE);
		}
		
		public void appendData(final DataTable dt) {
			// Each call combines the current table with dt and keeps the result, so data from
			// several runs accumulates in call order until the next reset.
			d_table = d_table.append(dt);
			this.changedEvt(DATA_TABLE);
		}
		
		public DataTable getData() { return d_table; }
		
		@Override
		public PropertyDefs<MergedData> getPropertyDefs() {
			return PROP_TYPES;
		}
		
		@Override
		public MergedData clone() {
			return (MergedData)super.clone();
		}
		
		@Override
		protected Optional<AMerlinObj.NameInfo> getNameInfo()
		{
			return Optional.empty();
		}
	}

	/** Base container that maps simulation objects to the result leaves it holds. */
	public abstract static class AVisRoot extends Composite<DataNode> implements DataNode {
		private static final long serialVersionUID = 1L;
		
		public AVisRoot(String name) {
			super(name);
		}
		
		/**
		 * Each subclass owns its own final map field; the bidirectional map gives lookups both
		 * from object to leaf and from leaf to object.
		 */
		protected abstract BidiMap<Object, ObjectLeaf> getVisLeafMap();
		
		public void addLeaf(Object path, ObjectLeaf leaf) {
			// A BidiMap keeps the mapping one to one, so putting an existing key or an existing
			// leaf drops its earlier pairing; the leaf dropped that way is not removed from the
			// children here.
			this.getVisLeafMap().put(path, leaf);
			// Adding the leaf as a child is what lets it later find this root by walking up its
			// parents.
			this.add(leaf);
		}
		
		public NamedMerlinObj findCorrespondingLeaf(Object obj) {
			// Null when the object has no leaf in this root.
			return this.getVisLeafMap().get(obj);
		}
		
		public Object findCorrespondingObject(NamedMerlinObj leaf) {
			// Null when the leaf was never registered here through addLeaf.
			return this.getVisLeafMap().getKey(leaf);
		}
		
		@Override
		public Composite<DataNode> newGroup(String name) {
			return null;
		}
	}
	
	/** Merlin object that stores and manages information pertaining to link/path flow element data */
	public static class VisRoot extends AVisRoot {
		private static final long serialVersionUID = 1L;

		/** An internal map by which FlowPath objects can be matched to link/path-type data nodes */
		private final BidiMap<Object, ObjectLeaf> d_visLeafMap = new DualHashBidiMap<>();
		
		public VisRoot(String name) {
			super(name);
		}
		
		@Override
		protected BidiMap<Object, ObjectLeaf> getVisLeafMap() {
			return d_visLeafMap;
		}
		
		/**
		 * After default reading, a missing map is replaced by an empty one written into the final
		 * field through theUtil, and any failure there surfaces as an IOException.
		 */
		private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
			ois.defaultReadObject();
			
			if (d_visLeafMap == null) {
				try {
					theUtil.assignFinalField(this, VisRoot.class, "d_visLeafMap", new DualHashBidiMap<>());
				} catch (Throwable t) {
					throw new IOException(t);
				}
			}
			
			// A node whose name equals the localized "Vector Data" is renamed to the localized
			// "Path Data" after loading; the comparison uses the current locale's strings.
			if (this.getName().equals(Intl.intl("Vector Data"))) {
				this.setName(Intl.intl("Path Data"));
			}
		}
	}
	
	/**
	 * Object leaf that stores data and of link/path elements such as windows, doors, fans, etc.
	 */
	public static class VisLeaf extends ObjectLeaf implements DataNode, StaleLeaf {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Colours for the three arrows, in the order dp, primary flow, secondary flow.
		 */
		private static final Color COLOR_DP = Color.MAGENTA;
		private static final Color COLOR_FLOW0 = Color.GREEN;
		private static final Color COLOR_FLOW1 = new Color(99, 130, 85);
		
		public static final PropertyDefs<VisLeaf> PROP_TYPES;
		static {
			final PropertyDefs<VisLeaf> theTypes = PropertyDefs.defsInheritPropsOnly(
					VisLeaf.class,
					PropertyDefs.serializedOnly(
							x -> x.d_props,
							x -> x.d_props = new PropertySet()),
					NamedMerlinObj.PROP_TYPES);
			PROP_TYPES = theTypes;
		}
		
		public static final TypedProp<Boolean> IS_VISIBLE;
		static {
			final TypedProp<Boolean> theTypedProp = PROP_TYPES.storeAsPlainOldData(NodeProps.IS_VISIBLE).attrFinish();
			IS_VISIBLE = theTypedProp;
		}
		
		public static final DisplayProp<Boolean> VISIBILITY;
		static {
			// Wraps isVisible and setVisible under the shared VISIBILITY key, with the stored
			// state kept in IS_VISIBLE.
			final DisplayProp<Boolean> theTypedProp = (DisplayProp<Boolean>)PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
					.attrGetter(VisLeaf::isVisible, IS_VISIBLE)
					.attrSetter(VisLeaf::setVisible, null)
					.attrUndoPropRestore(false, IS_VISIBLE)
					.attrFinish();
			VISIBILITY = theTypedProp;	
		}
		
		public static final DisplayProp<Boolean> IS_STALE;
		static {
			final DisplayProp<Boolean> theTypedProp = (DisplayProp<Boolean>)PROP_TYPES.storeAsPlainOldData(NodeProps.IS_STALE).attrFinish();
			IS_STALE = theTypedProp;
		}
		
		public static final DisplayProp<String> SIMULATION_NAME;
		static {
			final DisplayProp<String> theTypedProp = (DisplayProp<String>)PROP_TYPES.storeAsReadOnly(NodeProps.SIMULATION_NAME)
					.attrGetter(VisLeaf::getSimulationName, Stream.of())
					.attrFinish();
			SIMULATION_NAME = theTypedProp;
		}
		
		public static final DisplayProp<UnitDouble> DP;
		static {
			// Read-only; each read wraps the current transient dp value with its unit, so it
			// follows setAnimationData.
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.DP)
					.attrGetter(VisLeaf::getDifferentialPressure, Stream.of())
					.attrFinish();
			DP = theTypedProp;
		}
		
		public static final TypedProp<Point3d> DP_ROOT;
		static {
			// Read straight from the field, not from d_props, so it is serialized as part of the
			// object.
			final TypedProp<Point3d> theTypedProp = PROP_TYPES.storeAsReadOnly(NodeProps.DP_ROOT)
					.attrGetter(leaf -> leaf.d_dpRoot, Stream.of())
					.attrFinish();
			DP_ROOT = theTypedProp;
		}
		
		public static final TypedProp<Vector3d> DP_DIR;
		static {
			final TypedProp<Vector3d> theTypedProp = PROP_TYPES.storeAsReadOnly(NodeProps.DP_DIR)
					.attrGetter(leaf -> leaf.d_dpDir, Stream.of())
					.attrFinish();
			DP_DIR = theTypedProp;
		}
		
		public static final DisplayProp<UnitDouble> FLOW0;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.FLOW0)
					.attrGetter(VisLeaf::getPrimaryFlow, Stream.of())
					.attrFinish();
			FLOW0 = theTypedProp;
		}
		
		public static final TypedProp<Point3d> FLOW0_ROOT;
		static {
			final TypedProp<Point3d> theTypedProp = PROP_TYPES.storeAsReadOnly(NodeProps.FLOW0_ROOT)
					.attrGetter(leaf -> leaf.d_flow0Root, Stream.of())
					.attrFinish();
			FLOW0_ROOT = theTypedProp;
		}
		
		public static final TypedProp<Vector3d> FLOW0_DIR;
		static {
			final TypedProp<Vector3d> theTypedProp = PROP_TYPES.storeAsReadOnly(NodeProps.FLOW0_DIR)
					.attrGetter(leaf -> leaf.d_flow0Dir, Stream.of())
					.attrFinish();
			FLOW0_DIR = theTypedProp;
		}
		
		public static final DisplayProp<UnitDouble> FLOW1;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.FLOW1)
					.attrGetter(VisLeaf::getSecondaryFlow, Stream.of())
					.attrFinish();
			FLOW1 = theTypedProp;
		}
		
		public static final TypedProp<Floor> LEVEL;
		static {
			// Computed through getLevel on each read; the stream lists the two root properties
			// alongside the getter.
			final TypedProp<Floor> theTypedProp = PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL)
					.attrGetter(VisLeaf::getLevel, Stream.of(FLOW0_ROOT, DP_ROOT))
					.attrFinish();
			LEVEL = theTypedProp;
		}
		
		/**
		 * Times and value arrays are stored by reference and indexed together; entry i of each
		 * array belongs to time d_times[i].
		 */
		private final double[] d_times;
		private final double[] d_dps, d_flow0s, d_flow1s;
		
		private final Unit d_dpUnit;
		/**
		 * Transient current values: the plain one feeds the DP property and the interpolated one
		 * scales the arrow in getGeom; readObject resets both to the first sample.
		 */
		private transient double d_dp, d_dpInterp;
		private Point3d d_dpRoot;
		/**
		 * Direction per unit of dp: getGeom multiplies it by 2.5 and by d_dpInterp to get the
		 * arrow vector.
		 */
		private Vector3d d_dpDir;
		
		private final Unit d_flow0Unit;
		private transient double d_flow0, d_flow0Interp;
		private Point3d d_flow0Root;
		private Vector3d d_flow0Dir;
		
		/**
		 * The secondary flow has no root, direction or unit of its own; getGeom and
		 * getSecondaryFlow reuse the primary flow's.
		 */
		private transient double d_flow1, d_flow1Interp;
		
		private IPropertySet d_props = new PropertySet();
		
		/**
		 * Every value array must have at least one element, since index 0 is read here; an empty
		 * array throws ArrayIndexOutOfBoundsException.
		 */
		public VisLeaf(final String name,
				final double[] times, final double[] dps, final double[] flow0s, final double[] flow1s,
				final Unit dpUnit, final Point3d dpRoot, final Vector3d dpDir,
				final Unit flow0Unit, final Point3d flow0Root, final Vector3d flow0Dir) {
			super(name);
			// New leaves start hidden and not stale, which also keeps isVisible and isStale from
			// unboxing null.
			this.set(IS_VISIBLE, false);
			this.set(IS_STALE, false);
			
			d_times = times;
			d_dps = dps;
			d_flow0s = flow0s;
			d_flow1s = flow1s;
			
			// Until setAnimationData is called, the current and interpolated values show the first
			// sample.
			d_dp = dps[0];
			d_dpInterp = d_dp;
			d_dpUnit = dpUnit;
			d_dpRoot = dpRoot;
			d_dpDir = dpDir;
			
			d_flow0 = flow0s[0];
			d_flow0Interp = d_flow0;
			d_flow0Unit = flow0Unit;
			d_flow0Root = flow0Root;
			d_flow0Dir = flow0Dir;
			
			d_flow1 = flow1s[0];
			d_flow1Interp = d_flow1;
		}
		
		/**
		 * Midpoint of the two roots, e.g. flow root (0,0,1) and dp root (2,0,3) give (1,0,2).
		 */
		public Point3d getRootLoc() { return Util3D.getMidPoint(d_flow0Root, d_dpRoot); }
		
		@Override
		public double getLevelLoc() {
			return this.getRootLoc().z;
		}
		
		public Floor getLevel() {
			// The midpoint serves as the fallback location when the flow path supplies no level of
			// its own.
			return this.getLevelFromRootObj(this.getRootLoc());
		}
		
		private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			// When the stream carries no d_times, the leaf is rebuilt as a single sample from the
			// values stored in d_props, and those entries are removed so only the fields hold them
			// afterwards.
			if (d_times == null) {
				try {
				final UnitDouble dp = (UnitDouble)d_props.get(NodeProps.DP);
				final Point3d dpRoot = (Point3d)d_props.get(NodeProps.DP_ROOT);
				final Vector3d dpDir = (Vector3d)d_props.get(NodeProps.DP_DIR);
				final UnitDouble flow0 = (UnitDouble)d_props.get(NodeProps.FLOW0);
				final Point3d flow0Root = (Point3d)d_props.get(NodeProps.FLOW0_ROOT);
				final Vector3d flow0Dir = (Vector3d)d_props.get(NodeProps.FLOW0_DIR);
				final UnitDouble flow1 = (UnitDouble)d_props.get(NodeProps.FLOW1);
				
				d_props.remove(NodeProps.DP);
				d_props.remove(NodeProps.DP_ROOT);
				d_props.remove(NodeProps.DP_DIR);
				d_props.remove(NodeProps.FLOW0);
				d_props.remove(NodeProps.FLOW0_ROOT);
				d_props.remove(NodeProps.FLOW0_DIR);
				d_props.remove(NodeProps.FLOW1);
				
				// Units come from the stored UnitDouble values, written into the final fields
				// through theUtil.
				theUtil.assignFinalField(this, VisLeaf.class, "d_dpUnit", dp.getUnit());
				d_dpRoot = dpRoot;
				// Converts the stored direction to a direction per unit of dp, e.g. (0,4,0) with
				// dp 2 becomes (0,2,0), which getGeom scales by 2 again; a zero value leaves the
				// direction as read, avoiding division by zero.
				d_dpDir = dp.getRawValue() != 0 ? Util3D.scale(dpDir, 1/dp.getRawValue()) : dpDir;
				
				theUtil.assignFinalField(this, VisLeaf.class, "d_flow0Unit", flow0.getUnit());
				d_flow0Root = flow0Root;
				d_flow0Dir = flow0.getRawValue() != 0 ? Util3D.scale(flow0Dir, 1/flow0.getRawValue()) : flow0Dir;
				
				// A single time of 0 with one-element arrays lets the rest of the class treat the
				// leaf as a one-sample series.
				theUtil.assignFinalField(this, VisLeaf.class, "d_times", new double[]{ 0 });
				theUtil.assignFinalField(this, VisLeaf.class, "d_dps", new double[]{ dp.getRawValue() });
				theUtil.assignFinalField(this, VisLeaf.class, "d_flow0s", new double[]{ flow0.getRawValue() });
				theUtil.assignFinalField(this, VisLeaf.class, "d_flow1s", new double[]{ flow1.getRawValue() });
				
				} catch (final NoSuchFieldException | IllegalAccessException e) {
					throw new IOException(e.getCause());
				}
			}
			
			// With no secondary flows in the stream, a zero-filled array as long as d_flow0s is
			// installed so index 0 and per-sample access stay valid.
			if (d_flow1s == null) {
				final UnitDouble flow1 = (UnitDouble)d_props.get(NodeProps.FLOW1);
				try {
					
				final double[] emptyF1s = new double[d_flow0s.length];
				theUtil.assignFinalField(this, VisLeaf.class, "d_flow1s", emptyF1s);
				} catch (final NoSuchFieldException | IllegalAccessException e) {
					throw new IOException(e.getCause());
				}
			}
			
			// Runs for every load, so current values always restart at the first sample regardless
			// of what was shown when saved.
			d_dp = d_dps[0];
			d_dpInterp = d_dp;
			
			d_flow0 = d_flow0s[0];
			d_flow0Interp = d_flow0;
			
			d_flow1 = d_flow1s[0];
			d_flow1Interp = d_flow1;
		}
		
		@Override
		public DisplayGeom getDisplayGeom(final IDisplayProps props) {
			// The props argument is not read; the three edge styles are added in the same order as
			// getGeom groups the segments dp, flow0, flow1.
			PropsBuilder pb = new PropsBuilder();
			pb.add(new IPrimProps.Edge(COLOR_DP, 6.0, IPrimProps.DEF_STIPPLE,0), 1);
			
			pb.add(new IPrimProps.Edge(COLOR_FLOW0, 6.0, IPrimProps.DEF_STIPPLE,0), 1);
			
			pb.add(new IPrimProps.Edge(COLOR_FLOW1, 6.0, IPrimProps.DEF_STIPPLE,0), 1);
			
			return new DisplayGeom(this.getGeom(), pb);
		}
		
		public UnitDouble getPrimaryFlow() {
			// Wraps the current value; each call builds a new UnitDouble.
			return new UnitDouble(d_flow0, d_flow0Unit);
		}
		
		public UnitDouble getSecondaryFlow() {
			// Uses the primary flow unit, as no separate unit is stored for the secondary flow.
			return new UnitDouble(d_flow1, d_flow0Unit);
		}
		
		public UnitDouble getDifferentialPressure() {
			return new UnitDouble(d_dp, d_dpUnit);
		}
		
		@Override
		public double[] getTimes() {
			// Returns the internal array itself, so writes by a caller change the leaf's data.
			return d_times;
		}
		
		public double[] getDifferentialPressures() {
			return d_dps;
		}
		
		public double[] getPrimaryFlows() {
			return d_flow0s;
		}
		
		public double[] getSecondaryFlows() {
			return d_flow1s;
		}
		
		public UnitDouble getElevation() {
			// Height of the dp root read through the DP_ROOT property, expressed in
			// Geometry.LENGTH_UNIT.
			return new UnitDouble(this.get(DP_ROOT).z, Geometry.LENGTH_UNIT);
		}
		
		@Override
		public boolean isStale() {
			// Unboxes the stored Boolean, which the constructor initialises to false.
			return this.get(IS_STALE);
		}
		
		@Override
		public void setStale(boolean stale) {
			this.set(IS_STALE, stale);
		}
		
		@Override
		public boolean isVisible() {
			return this.get(IS_VISIBLE);
		}
		
		@Override
		public void setVisible(boolean visible) {
			this.set(IS_VISIBLE, visible);
		}
		
		@Override
		public void setGeom(IGeomNode geom) {
		}
		
		@Override
		public IGeomNode getGeom() {
			// The sideways shift of 0.05 is passed as meters to offset; lengthMult stretches each
			// arrow to 2.5 times its value.
			final double offset = 0.05;
			final double lengthMult = 2.5;
			
			// Copies are made so the stored root and direction stay untouched; e.g. direction
			// (1,0,0) with d_dpInterp 2 gives the vector (5,0,0), and the end point is taken at
			// parameter 1 along it.
			Point3d a = new Point3d(d_dpRoot);
			Vector3d dir = new Vector3d(d_dpDir);
			dir.scale(lengthMult);
			dir.scale(d_dpInterp);
			Point3d b = Util3D.linePoint(a, dir, 1.);
			// Shifts the dp segment sideways along the +90° normal of its own direction, so the
			// arrows for one element do not lie on top of each other.
			offset(Math.PI/2, offset, a, b);
			LineSeg dp = new LineSeg(a, b);
			
			a = new Point3d(d_flow0Root);
			dir = new Vector3d(d_flow0Dir);
			dir.scale(lengthMult);
			dir.scale(d_flow0Interp);
			b = Util3D.linePoint(a, dir, 1.);
			// Primary flow is shifted along the -90° normal by +0.05 and secondary flow below by
			// -0.05, putting the two flow arrows on opposite sides of their shared axis.
			offset(-Math.PI/2, offset, a, b);
			LineSeg flow0 = new LineSeg(a, b);
			
			a = new Point3d(d_flow0Root);
			dir = new Vector3d(d_flow0Dir);
			dir.scale(lengthMult);
			dir.scale(d_flow1Interp);
			b = Util3D.linePoint(a, dir, 1.);
			offset(-Math.PI/2, -offset, a, b);
			LineSeg flow1 = new LineSeg(a, b);
			
			// Group order dp, flow0, flow1 matches the order of edge styles added in
			// getDisplayGeom.
			IGeom geom = GeomUtil.group(dp, flow0, flow1);
			
			return GeomNodeUtil.newNode(geom);
		}

		/**
		 * Moves a and b in place by distMeters along v rotated by angle about +z; since v runs
		 * from a to b, a negative value that reverses the arrow also flips the side.
		 */
		private void offset(double angle, double distMeters, Point3d a, Point3d b) {
			final Vector3d v = Util3D.vector(a, b);
			double len = Util3D.safeNormalize(v, 0.);
			// A zero-length segment, as for a value of 0, has no direction and is left unshifted.
			if (len == 0.) { return; }
			
			Vector3d offsetV = Util3D.rotate(v, Util3D.VEC3D_ZPOS, angle);
			offsetV.scale(distMeters);
			
			a.add(offsetV);
			b.add(offsetV);
		}
		
		@Override
		public PropertyDefs<VisLeaf> getPropertyDefs() {
			return PROP_TYPES;
		}
		
		@Override
		public VisLeaf clone() {
			return (VisLeaf)super.clone();
		}
		
		@Override
		public String getSimulationName() {
			// Falls back to the localized "unknown" when no SimulationRoot lies above the leaf.
			return this.getParentObject(SimulationRoot.class).map(simRoot -> simRoot.getName()).orElse(Intl.intl("unknown"));
		}

		@Override
		public Object getCorrespondingObject() {
			// Uses the nearest VisRoot ancestor's map; null when the leaf is not under one or is
			// not mapped there.
			return this.getParentObject(VisRoot.class).map(visRoot -> visRoot.findCorrespondingObject(this)).orElse(null);
		}

		@Override
		protected Class<? extends IMerlinObj> getCorrespondingObjType() {
			// Subscribes this leaf to LEVEL changes on flow paths.
			return FlowPath.class;
		}
		
		@Override
		protected boolean isLevelSupported() {
			return true;
		}
		
		/**
		 * Climbs parents until one is an instance of parentClass; stops with empty at the top of
		 * the tree or at a parent that is not an IMerlinObj. The cast holds because the loop only
		 * ends on a match or null.
		 */
		private <T extends IMerlinObj> Optional<T> getParentObject(Class<T> parentClass) {
			Object nextParent = this.getParent();
			while (nextParent != null && !parentClass.isAssignableFrom(nextParent.getClass())) {
				if (!(nextParent instanceof IMerlinObj)) { return Optional.empty(); }
				nextParent = ((IMerlinObj)nextParent).getParent();
			}
			return Optional.ofNullable((T)nextParent);
		}
		
		/**
		 * Plain values feed the displayed properties and interpolated values scale the arrows, so
		 * callers can show a sample while drawing between samples.
		 */
		public void setAnimationData(
				final double dp, final double dpInterp,
				final double flow0, final double flow0Interp,
				final double flow1, final double flow1Interp)
		{
			d_dp = dp;
			d_dpInterp = dpInterp;
			
			d_flow0 = flow0;
			d_flow0Interp = flow0Interp;
			
			d_flow1 = flow1;
			d_flow1Interp = flow1Interp;
			
			// Fires on every call, even when the values are unchanged, unlike ZoneVisLeaf.
			this.changedEvt(NodeProps.DP, NodeProps.FLOW0, NodeProps.FLOW1);
		}
	}
	
	public static class ZoneVisRoot extends AVisRoot {
		private static final long serialVersionUID = 1L;

		/** An internal map by which zone objects can be matched to zone-type data nodes */
		private final BidiMap<Object, ObjectLeaf> d_visLeafMap = new DualHashBidiMap<>();
		
		public ZoneVisRoot(String name) {
			super(name);
		}
		
		@Override
		protected BidiMap<Object, ObjectLeaf> getVisLeafMap() {
			return d_visLeafMap;
		}
		
		/**
		 * Same recovery as VisRoot.readObject, but without the rename.
		 */
		private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
			ois.defaultReadObject();
			
			if (this.getVisLeafMap() == null) {
				try {
					
				theUtil.assignFinalField(this, ZoneVisRoot.class, "d_visLeafMap", new DualHashBidiMap<>());
				
				} catch (Throwable t) {
					throw new IOException(t);
				}
			}
		}
	}

	public static class ZoneVisLeaf extends ObjectLeaf implements DataNode, StaleLeaf {
		private static final long serialVersionUID = 1L;
		
		public static final PropertyDefs<ZoneVisLeaf> PROP_TYPES;
		static {
			final PropertyDefs<ZoneVisLeaf> theTypes = PropertyDefs.defsInheritPropsOnly(
					ZoneVisLeaf.class,
					PropertyDefs.serializedOnly(
							x -> x.d_props,
							x -> x.d_props = new PropertySet()),
					NamedMerlinObj.PROP_TYPES);
			PROP_TYPES = theTypes;
		}
		
		public static final TypedProp<Boolean> IS_VISIBLE;
		static {
			final TypedProp<Boolean> theTypedProp = PROP_TYPES.storeAsPlainOldData(NodeProps.IS_VISIBLE).attrFinish();
			IS_VISIBLE = theTypedProp;
		}
		
		public static final DisplayProp<Boolean> VISIBILITY;
		static {
			final DisplayProp<Boolean> theTypedProp = (DisplayProp<Boolean>)PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
					.attrGetter(ZoneVisLeaf::isVisible, IS_VISIBLE)
					.attrSetter(ZoneVisLeaf::setVisible, null)
					.attrUndoPropRestore(false, IS_VISIBLE)
					.attrFinish();
			VISIBILITY = theTypedProp;	
		}
		
		public static final DisplayProp<Boolean> IS_STALE;
		static {
			final DisplayProp<Boolean> theTypedProp = (DisplayProp<Boolean>)PROP_TYPES.storeAsPlainOldData(NodeProps.IS_STALE).attrFinish();
			IS_STALE = theTypedProp;
		}
		
		public static final DisplayProp<String> SIMULATION_NAME;
		static {
			final DisplayProp<String> theTypedProp = (DisplayProp<String>)PROP_TYPES.storeAsReadOnly(NodeProps.SIMULATION_NAME)
					.attrGetter(ZoneVisLeaf::getSimulationName, Stream.of())
					.attrFinish();
			SIMULATION_NAME = theTypedProp;
		}
		
		public static final DisplayProp<UnitDouble> TEMPERATURE;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.TEMPERATURE)
					.attrGetter(ZoneVisLeaf::getTemperature, Stream.of())
					.attrFinish();
			TEMPERATURE = theTypedProp;
		}
		
		public static final DisplayProp<UnitDouble> PRESSURE;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.PRESSURE)
					.attrGetter(ZoneVisLeaf::getPressure, Stream.of())
					.attrFinish();
			PRESSURE = theTypedProp;
		}
		
		public static final DisplayProp<UnitDouble> DENSITY;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.DENSITY)
					.attrGetter(ZoneVisLeaf::getDensity, Stream.of())
					.attrFinish();
			DENSITY = theTypedProp;
		}
		
		public static final TypedProp<Map<String, Double>> CONCENTRATIONS;
		static {
			// Returns the transient map of current values by key, not the full series.
			final TypedProp<Map<String, Double>> theTypedProp = PROP_TYPES.storeAsReadOnly(NodeProps.CONCENTRATIONS)
					.attrGetter(zone -> zone.d_concentration, Stream.of())
					.attrFinish();
			CONCENTRATIONS = theTypedProp;
		}
		
		private final double[] d_times;
		private final double[] d_temperatures, d_pressures, d_densities;
		/**
		 * One series per concentration key, each indexed like d_times.
		 */
		private final Map<String, double[]> d_concentrations;
		
		private final Unit d_temperatureUnit, d_pressureUnit, d_densityUnit;
		
		private IPropertySet d_props = new PropertySet();
		
		private transient double d_temperature, d_pressure, d_density;
		/**
		 * Current value per key, rebuilt from the first elements whenever the leaf is constructed
		 * or read.
		 */
		private transient Map<String, Double> d_concentration;
		
		public ZoneVisLeaf(final String name,
				final double[] times, final Unit temperatureUnit, final double[] temperatures,
				final Unit pressureUnit, final double[] pressures,
				final Unit densityUnit, final double[] densities,
				final Map<String, double[]> concentrations)
		{
			super(name);
			this.set(IS_VISIBLE, false);
			this.set(IS_STALE, false);
			
			d_times = times;
			d_temperatures = temperatures;
			d_pressures = pressures;
			d_densities = densities;
			d_concentrations = concentrations;
			
			d_temperatureUnit = temperatureUnit;
			d_pressureUnit = pressureUnit;
			d_densityUnit = densityUnit;
			
			// Every series, including each concentration array, must be non-empty, since element 0
			// is read.
			d_temperature = d_temperatures[0];
			d_pressure = d_pressures[0];
			d_density = d_densities[0];
			
			// Each key's current value starts at its first sample; setAnimationData does not
			// update this map.
			d_concentration = new HashMap<>();
			for (Map.Entry<String, double[]> concentration : d_concentrations.entrySet()) {
				d_concentration.put(concentration.getKey(), concentration.getValue()[0]);
			}
		}
		
		private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			
			// Transient current values are not in the stream, so they restart at the first sample.
			d_temperature = d_temperatures[0];
			d_pressure = d_pressures[0];
			d_density = d_densities[0];
			
			d_concentration = new HashMap<>();
			for (Map.Entry<String, double[]> concentration : d_concentrations.entrySet()) {
				d_concentration.put(concentration.getKey(), concentration.getValue()[0]);
			}
			
			// A Celsius unit read from the stream is replaced by Kelvin through theUtil; only the
			// unit field is changed, the temperature arrays are kept as read.
			if (d_temperatureUnit.equals(SI.CELSIUS)) {
				try {
					theUtil.assignFinalField(this, ZoneVisLeaf.class, "d_temperatureUnit", SI.KELVIN);
				} catch (NoSuchFieldException | IllegalAccessException e) {
					throw new IOException(e.getCause());
				}
			}
		}
		
		@Override
		public boolean isStale() {
			return this.get(IS_STALE);
		}
		
		@Override
		public void setStale(boolean stale) {
			this.set(IS_STALE, stale);
		}
		
		@Override
		public boolean isVisible() {
			return this.get(IS_VISIBLE);
		}
		
		@Override
		public void setVisible(boolean visible) {
			this.set(IS_VISIBLE, visible);
		}
		
		@Override
		public PropertyDefs<ZoneVisLeaf> getPropertyDefs() {
			return PROP_TYPES;
		}
		
		@Override
		public ZoneVisLeaf clone() {
			return (ZoneVisLeaf)super.clone();
		}

		@Override
		public double[] getTimes() {
			return d_times;
		}
		
		public double[] getTemperatures() {
			return d_temperatures;
		}
		
		public double[] getPressures() {
			return d_pressures;
		}
		
		public double[] getDensities() {
			return d_densities;
		}
		
		public Set<String> getConcentrationKeys() {
			// Key view of the series map; a caller removing keys changes the leaf.
			return d_concentrations.keySet();
		}
		
		public double[] getConcentrations(String key) {
			// Null for a key that has no series.
			return d_concentrations.get(key);
		}
		
		public UnitDouble getTemperature() {
			return new UnitDouble(d_temperature, d_temperatureUnit);
		}
		
		public UnitDouble getPressure() {
			return new UnitDouble(d_pressure, d_pressureUnit);
		}
		
		public UnitDouble getDensity() {
			return new UnitDouble(d_density, d_densityUnit);
		}

		@Override
		public String getSimulationName() {
			return this.getParentObject(SimulationRoot.class).map(simRoot -> simRoot.getName()).orElse(Intl.intl("unknown"));
		}

		@Override
		public Object getCorrespondingObject() {
			return this.getParentObject(ZoneVisRoot.class).map(visRoot -> visRoot.findCorrespondingObject(this)).orElse(null);
		}

		@Override
		protected Class<? extends IMerlinObj> getCorrespondingObjType() {
			// Subscribes to schematic rooms, though isLevelSupported prevents that subscription
			// for zones.
			return ISchematicRoom.class;
		}
		
		@Override
		protected boolean isLevelSupported() {
			// Zones never register for LEVEL changes and have no location, matching the NaN from
			// getLevelLoc.
			return false;
		}
		
		@Override
		public double getLevelLoc() {
			return Double.NaN;
		}
		
		private <T extends IMerlinObj> Optional<T> getParentObject(Class<T> parentClass) {
			Object nextParent = this.getParent();
			while (nextParent != null && !parentClass.isAssignableFrom(nextParent.getClass())) {
				if (!(nextParent instanceof IMerlinObj)) { return Optional.empty(); }
				nextParent = ((IMerlinObj)nextParent).getParent();
			}
			return Optional.ofNullable((T)nextParent);
		}

		public void setAnimationData(
				final double temperature,
				final double pressure,
				final double density)
		{
			// Skips the change event when nothing moved; since NaN never equals itself, a NaN in
			// any argument always fires the event.
			if (d_temperature == temperature && d_pressure == pressure && d_density == density) { return; }
			
			d_temperature = temperature;
			d_pressure = pressure;
			d_density = density;
			
			// Concentrations are not part of this update, so no event covers them.
			this.changedEvt(NodeProps.TEMPERATURE, NodeProps.PRESSURE, NodeProps.DENSITY);
		}
	}
	
	public static class DuctVisRoot extends AVisRoot {
		private static final long serialVersionUID = 1L;

		/** An internal map by which duct objects can be matched to duct-type data nodes */
		private final BidiMap<Object, ObjectLeaf> d_visLeafMap = new DualHashBidiMap<>();
		
		public DuctVisRoot(String name) {
			super(name);
		}
		
		@Override
		protected BidiMap<Object, ObjectLeaf> getVisLeafMap() {
			return d_visLeafMap;
		}
		
		/**
		 * Same recovery as VisRoot.readObject, but without the rename.
		 */
		private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
			ois.defaultReadObject();
			
			if (this.getVisLeafMap() == null) {
				try {
					theUtil.assignFinalField(this, DuctVisRoot.class, "d_visLeafMap", new DualHashBidiMap<>());
				} catch (Throwable t) {
					throw new IOException(t);
				}
			}
		}
	}
	
	public static class JunctionVisLeaf extends ObjectLeaf implements DataNode, StaleLeaf {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Single colour for the one flow arrow drawn by getGeom.
		 */
		private static final Color COLOR_FLOW = Color.GREEN;
		
		public static final PropertyDefs<JunctionVisLeaf> PROP_TYPES;
		static {
			final PropertyDefs<JunctionVisLeaf> theTypes = PropertyDefs.defsInheritPropsOnly(
					JunctionVisLeaf.class,
					PropertyDefs.serializedOnly(
							x -> x.d_props,
							x -> x.d_props = new PropertySet()),
					NamedMerlinObj.PROP_TYPES);
			PROP_TYPES = theTypes;
		}
		
		public static final TypedProp<Boolean> IS_VISIBLE;
		static {
			final TypedProp<Boolean> theTypedProp = PROP_TYPES.storeAsPlainOldData(NodeProps.IS_VISIBLE).attrFinish();
			IS_VISIBLE = theTypedProp;
		}
		
		public static final DisplayProp<Boolean> VISIBILITY;
		static {
			final DisplayProp<Boolean> theTypedProp = (DisplayProp<Boolean>)PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
					.attrGetter(JunctionVisLeaf::isVisible, IS_VISIBLE)
					.attrSetter(JunctionVisLeaf::setVisible, null)
					.attrUndoPropRestore(false, IS_VISIBLE)
					.attrFinish();
			VISIBILITY = theTypedProp;	
		}
		
		public static final DisplayProp<Boolean> IS_STALE;
		static {
			final DisplayProp<Boolean> theTypedProp = (DisplayProp<Boolean>)PROP_TYPES.storeAsPlainOldData(NodeProps.IS_STALE).attrFinish();
			IS_STALE = theTypedProp;
		}
		
		public static final DisplayProp<String> SIMULATION_NAME;
		static {
			final DisplayProp<String> theTypedProp = (DisplayProp<String>)PROP_TYPES.storeAsReadOnly(NodeProps.SIMULATION_NAME)
					.attrGetter(JunctionVisLeaf::getSimulationName, Stream.of())
					.attrFinish();
			SIMULATION_NAME = theTypedProp;
		}
		
		public static final DisplayProp<UnitDouble> FLOW;
		static {
			// Registered under the shared FLOW0 key, the same key setAnimationData fires.
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.FLOW0)
					.attrGetter(JunctionVisLeaf::getFlow, Stream.of())
					.attrFinish();
			FLOW = theTypedProp;
		}
		
		public static final TypedProp<Point3d> FLOW_ROOT;
		static {
			final TypedProp<Point3d> theTypedProp = PROP_TYPES.storeAsReadOnly(NodeProps.FLOW0_ROOT)
					.attrGetter(leaf -> leaf.d_flowRoot, Stream.of())
					.attrFinish();
			FLOW_ROOT = theTypedProp;
		}
		
		public static final TypedProp<Vector3d> FLOW_DIR;
		static {
			final TypedProp<Vector3d> theTypedProp = PROP_TYPES.storeAsReadOnly(NodeProps.FLOW0_DIR)
					.attrGetter(leaf -> leaf.d_flowDir, Stream.of())
					.attrFinish();
			FLOW_DIR = theTypedProp;
		}
		
		public static final DisplayProp<UnitDouble> TEMPERATURE;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.TEMPERATURE)
					.attrGetter(JunctionVisLeaf::getTemperature, Stream.of())
					.attrFinish();
			TEMPERATURE = theTypedProp;	
		}
		
		public static final DisplayProp<UnitDouble> PRESSURE;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.PRESSURE)
					.attrGetter(JunctionVisLeaf::getPressure, Stream.of())
					.attrFinish();
			PRESSURE = theTypedProp;	
		}
		
		public static final DisplayProp<UnitDouble> DENSITY;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.DENSITY)
					.attrGetter(JunctionVisLeaf::getDensity, Stream.of())
					.attrFinish();
			DENSITY = theTypedProp;
		}
		
		public static final DisplayProp<UnitDouble> VELOCITY;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.VELOCITY)
					.attrGetter(JunctionVisLeaf::getVelocity, Stream.of())
					.attrFinish();
			VELOCITY = theTypedProp;
		}
		
		/**
		 * Built through TypedProps with its own key rather than a NodeProps key, and computed from
		 * the corresponding junction on each read.
		 */
		public static final TypedProp<Boolean> IS_TERMINAL = TypedProps.build("output.isTerminal", false)
				.attrStoreAsReadOnly(PROP_TYPES)
				.attrGetter(JunctionVisLeaf::isTerminal, Stream.of())
				.attrFinish();
		
		public static final TypedProp<Floor> LEVEL;
		static {
			final TypedProp<Floor> theTypedProp = PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL)
					.attrGetter(JunctionVisLeaf::getLevel, Stream.of(FLOW_ROOT))
					.attrFinish();
			LEVEL = theTypedProp;
		}
		
		private final double[] d_times;
		private final double[] d_flows;
		
		private final double[] d_temperatures;
		private final double[] d_pressures;
		private final double[] d_densities;
		
		private final Unit d_flowUnit;
		private final Unit d_velocityUnit;
		
		private final Unit d_temperatureUnit;
		private final Unit d_pressureUnit;
		private final Unit d_densityUnit;
		
		/**
		 * Transient current flow and interpolated flow; the interpolated one scales the arrow in
		 * getGeom.
		 */
		private transient double d_flow, d_flowInterp;
		private Point3d d_flowRoot;
		private Vector3d d_flowDir;
		
		private transient double d_temperature;
		private transient double d_pressure;
		private transient double d_density;
		
		private IPropertySet d_props = new PropertySet();
		
		/**
		 * Flows, temperatures, pressures and densities must each have at least one element, since
		 * index 0 is read.
		 */
		public JunctionVisLeaf(final String name,
				final double[] times, final double[] flows, final double[] temperatures,
				final double[] pressures, final double[] densities, final Unit flowUnit,
				final Unit velocityUnit, final Unit tempUnit, final Unit presUnit,
				final Unit densUnit, final Point3d flowRoot, final Vector3d flowDir)
		{
			super(name);
			this.set(IS_VISIBLE, false);
			this.set(IS_STALE, false);
			
			d_times = times;
			d_flows = flows;
			d_temperatures = temperatures;
			d_pressures = pressures;
			d_densities = densities;
			
			d_flowUnit = flowUnit;
			d_velocityUnit = velocityUnit;
			d_temperatureUnit = tempUnit;
			d_pressureUnit = presUnit;
			d_densityUnit = densUnit;
			
			d_flowRoot = flowRoot;
			d_flowDir = flowDir;
			
			d_flow = flows[0];
			d_flowInterp = d_flow;
			
			d_temperature = d_temperatures[0];
			d_pressure = d_pressures[0];
			d_density = d_densities[0];
		}
		
		private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			
			// Transient values are not in the stream, so they restart at the first sample.
			d_flow = d_flows[0];
			d_flowInterp = d_flow;
			
			d_temperature = d_temperatures[0];
			d_pressure = d_pressures[0];
			d_density = d_densities[0];
		}
		
		@Override
		public double[] getTimes() {
			return d_times;
		}
		
		public double[] getFlows() {
			return d_flows;
		}
		
		public double[] getTemperatures() {
			return d_temperatures;
		}
		
		public double[] getPressures() {
			return d_pressures;
		}
		
		public double[] getDensities() {
			return d_densities;
		}
		
		public UnitDouble getFlow() {
			return new UnitDouble(d_flow, d_flowUnit);
		}
		
		public UnitDouble getTemperature() {
			return new UnitDouble(d_temperature, d_temperatureUnit);
		}
		
		public UnitDouble getPressure() {
			return new UnitDouble(d_pressure, d_pressureUnit);
		}
		
		public UnitDouble getDensity() {
			return new UnitDouble(d_density, d_densityUnit);
		}
		
		/**
		 * Volume flow from mass flow over density, divided by the junction's free face area; the
		 * assert only runs with assertions enabled, and a detached leaf makes get fail on a null
		 * junction.
		 */
		public UnitDouble getVelocity() {
			final Object junc = this.getCorrespondingObject();
			assert junc instanceof Junction;
			
			return DataNode.calculateAirflowVelocity(getFlow(), getDensity(), ((Junction)junc).get(Junction.FREE_FACE_AREA));
		}
		
		public boolean isTerminal() {
			final Object junc = this.getCorrespondingObject();
			assert junc instanceof Junction;
			
			// Any junction type other than JUNCTION counts as terminal.
			return ((Junction)junc).getJunctionType() != Junction.JunctionType.JUNCTION;
		}
		
		@Override
		public String getSimulationName() {
			return this.getParentObject(SimulationRoot.class).map(simRoot -> simRoot.getName()).orElse(Intl.intl("unknown"));
		}
		
		public UnitDouble getElevation() {
			// Height of the flow root read through FLOW_ROOT, in Geometry.LENGTH_UNIT.
			return new UnitDouble(this.get(FLOW_ROOT).z, Geometry.LENGTH_UNIT);
		}
		
		@Override
		public boolean isStale() {
			return this.get(IS_STALE);
		}
		
		@Override
		public void setStale(boolean stale) {
			this.set(IS_STALE, stale);
		}
		
		@Override
		public boolean isVisible() {
			return this.get(IS_VISIBLE);
		}
		
		@Override
		public void setVisible(boolean visible) {
			this.set(IS_VISIBLE, visible);
		}
		
		@Override
		public DisplayGeom getDisplayGeom(final IDisplayProps props) {
			// The props argument is not read; one edge style matches the single segment from
			// getGeom.
			PropsBuilder pb = new PropsBuilder();
			pb.add(new IPrimProps.Edge(COLOR_FLOW, 6.0, IPrimProps.DEF_STIPPLE,0), 1);
			
			return new DisplayGeom(this.getGeom(), pb);
		}
		
		@Override
		public PropertyDefs<JunctionVisLeaf> getPropertyDefs() {
			return PROP_TYPES;
		}
		
		@Override
		public JunctionVisLeaf clone() {
			return (JunctionVisLeaf)super.clone();
		}
		
		@Override
		public void setGeom(IGeomNode geom) {}
		
		/**
		 * Returns the stored point itself, so changes by a caller move the leaf's root.
		 */
		public Point3d getRootLoc() {
			return d_flowRoot;
		}
		
		@Override
		public double getLevelLoc() {
			// NaN when no root was given, which getLevelFromRootObj's fallback path can't use
			// either.
			return d_flowRoot != null ? d_flowRoot.z : Double.NaN;
		}
		
		public Floor getLevel() {
			return this.getLevelFromRootObj(d_flowRoot);
		}
		
		@Override
		protected boolean isLevelSupported() {
			return true;
		}
		
		@Override
		public IGeomNode getGeom() {
			// Negative flows start 0.07 above the root: with d_flowInterp -0.4 the start is raised
			// by 0.07 and the vector is the direction times 2.5 × -0.4 = -1.0.
			final double offset = d_flowInterp < 0 ? 0.07 : 0.0;
			final double lengthMult = 2.5;
			
			// A new point leaves d_flowRoot unchanged; this line needs a non-null root, unlike
			// getLevelLoc.
			Point3d a = new Point3d(d_flowRoot.x, d_flowRoot.y, d_flowRoot.z + offset);
			Vector3d dir = new Vector3d(d_flowDir);
			dir.scale(lengthMult);
			dir.scale(d_flowInterp);
			Point3d b = Util3D.linePoint(a, dir, 1.);
			LineSeg flow = new LineSeg(a, b);
			
			IGeom geom = GeomUtil.group(flow);
			
			return GeomNodeUtil.newNode(geom);
		}
		
		@Override
		public Object getCorrespondingObject() {
			// Looks the leaf up in the nearest DuctVisRoot, which is shared with segment leaves.
			return this.getParentObject(DuctVisRoot.class).map(visRoot -> visRoot.findCorrespondingObject(this)).orElse(null);
		}
		
		@Override
		protected Class<? extends IMerlinObj> getCorrespondingObjType() {
			return Junction.class;
		}
		
		private <T extends IMerlinObj> Optional<T> getParentObject(Class<T> parentClass) {
			Object nextParent = this.getParent();
			while (nextParent != null && !parentClass.isAssignableFrom(nextParent.getClass())) {
				if (!(nextParent instanceof IMerlinObj)) { return Optional.empty(); }
				nextParent = ((IMerlinObj)nextParent).getParent();
			}
			return Optional.ofNullable((T)nextParent);
		}
		
		public void setAnimationData(
				final double flow, final double flowInterp,
				final double temperature,
				final double pressure,
				final double density)
		{
			d_flow = flow;
			d_flowInterp = flowInterp;
			
			d_temperature = temperature;
			d_pressure = pressure;
			d_density = density;
			
			// Fires on every call, even when values are unchanged; VELOCITY is not among the
			// announced keys.
			this.changedEvt(NodeProps.FLOW0, NodeProps.TEMPERATURE, NodeProps.PRESSURE, NodeProps.DENSITY);
		}
	}
	
	public static class SegmentVisLeaf extends ObjectLeaf implements DataNode, StaleLeaf {
		private static final long serialVersionUID = 1L;
		
		private static final Color COLOR_DP = Color.MAGENTA;
		private static final Color COLOR_FLOW0 = Color.GREEN;
		
		public static final PropertyDefs<SegmentVisLeaf> PROP_TYPES;
		static {
			final PropertyDefs<SegmentVisLeaf> theTypes = PropertyDefs.defsInheritPropsOnly(
					SegmentVisLeaf.class,
					PropertyDefs.serializedOnly(
							x -> x.d_props,
							x -> x.d_props = new PropertySet()),
					NamedMerlinObj.PROP_TYPES);
			PROP_TYPES = theTypes;
		}
		
		public static final TypedProp<Boolean> IS_VISIBLE;
		static {
			final TypedProp<Boolean> theTypedProp = PROP_TYPES.storeAsPlainOldData(NodeProps.IS_VISIBLE).attrFinish();
			IS_VISIBLE = theTypedProp;
		}
		
		public static final DisplayProp<Boolean> VISIBILITY;
		static {
			final DisplayProp<Boolean> theTypedProp = (DisplayProp<Boolean>)PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
					.attrGetter(SegmentVisLeaf::isVisible, IS_VISIBLE)
					.attrSetter(SegmentVisLeaf::setVisible, null)
					.attrUndoPropRestore(false, IS_VISIBLE)
					.attrFinish();
			VISIBILITY = theTypedProp;	
		}
		
		public static final DisplayProp<Boolean> IS_STALE;
		static {
			final DisplayProp<Boolean> theTypedProp = (DisplayProp<Boolean>)PROP_TYPES.storeAsPlainOldData(NodeProps.IS_STALE).attrFinish();
			IS_STALE = theTypedProp;
		}
		
		public static final DisplayProp<String> SIMULATION_NAME;
		static {
			final DisplayProp<String> theTypedProp = (DisplayProp<String>)PROP_TYPES.storeAsReadOnly(NodeProps.SIMULATION_NAME)
					.attrGetter(SegmentVisLeaf::getSimulationName, Stream.of())
					.attrFinish();
			SIMULATION_NAME = theTypedProp;
		}
		
		/**
		 * The DP key is served by getPressure, which wraps the current differential pressure
		 * sample.
		 */
		public static final DisplayProp<UnitDouble> DP;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.DP)
					.attrGetter(SegmentVisLeaf::getPressure, Stream.of())
					.attrFinish();
			DP = theTypedProp;
		}
		
		public static final DisplayProp<UnitDouble> FLOW0;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.FLOW0)
					.attrGetter(SegmentVisLeaf::getFlow, Stream.of())
					.attrFinish();
			FLOW0 = theTypedProp;	
		}
		
		public static final DisplayProp<UnitDouble> DENSITY;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.DENSITY)
					.attrGetter(SegmentVisLeaf::getFlowDensity, Stream.of())
					.attrFinish();
			DENSITY = theTypedProp;
		}
		
		/**
		 * Computed on each read from current flow, density and the duct element's area.
		 */
		public static final DisplayProp<UnitDouble> VELOCITY;
		static {
			final DisplayProp<UnitDouble> theTypedProp = (DisplayProp<UnitDouble>)PROP_TYPES.storeAsReadOnly(NodeProps.VELOCITY)
					.attrGetter(SegmentVisLeaf::getVelocity, Stream.of())
					.attrFinish();
			VELOCITY = theTypedProp;
		}
		
		private final double[] d_times;
		/**
		 * Differential pressures, mass flows and densities, each indexed like d_times.
		 */
		private final double[] d_dps, d_flows, d_flowDensities;
		
		private final Unit d_dpUnit;
		private transient double d_dp, d_dpInterp;
		
		private final Unit d_flowUnit;
		private transient double d_flow, d_flowInterp;
		
		private final Unit d_densityUnit;
		private transient double d_flowDensity;
		
		/**
		 * Computed by getLevel, which relies only on the segment's own LEVEL because no fallback
		 * location is passed.
		 */
		public static final TypedProp<Floor> LEVEL;
		static {
			final TypedProp<Floor> theTypedProp = PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL)
					.attrGetter(SegmentVisLeaf::getLevel, Stream.of())
					.attrFinish();
			LEVEL = theTypedProp;
		}
		
		private IPropertySet d_props = new PropertySet();
		
		public SegmentVisLeaf(final String name,
				final double[] times, final double[] dps, final double[] flows,
				final double[] flowDensities, final Unit dpUnit, final Unit flowUnit,
				final Unit densityUnit)
		{
			// Segments draw nothing: they inherit ObjectLeaf's empty geometry and display.
			super(name);
			this.set(IS_VISIBLE, false);
			this.set(IS_STALE, false);
			
			d_times = times;
			d_dps = dps;
			d_dpUnit = dpUnit;
			d_flows = flows;
			d_flowUnit = flowUnit;
			d_flowDensities = flowDensities;
			d_densityUnit = densityUnit;
			
			// Each array must have at least one element, since index 0 is read.
			d_dp = dps[0];
			d_dpInterp = d_dp;
			
			d_flow = flows[0];
			d_flowInterp = d_flow;
			
			d_flowDensity = flowDensities[0];
		}
		
		private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			
			// Transient values are not in the stream, so they restart at the first sample.
			d_dp = d_dps[0];
			d_dpInterp = d_dp;
			
			d_flow = d_flows[0];
			d_flowInterp = d_flow;
			
			d_flowDensity = d_flowDensities[0];
		}
		
		public UnitDouble getFlow() {
			return new UnitDouble(d_flow, d_flowUnit);
		}
		
		public UnitDouble getPressure() {
			return new UnitDouble(d_dp, d_dpUnit);
		}
		
		public UnitDouble getFlowDensity() {
			return new UnitDouble(d_flowDensity, d_densityUnit);
		}
		
		@Override
		public double[] getTimes() {
			return d_times;
		}
		
		public double[] getFlows() {
			return d_flows;
		}
		
		public double[] getPressures() {
			return d_dps;
		}
		
		public double[] getFlowDensities() {
			return d_flowDensities;
		}
		
		public UnitDouble getVelocity() {
			final Object seg = this.getCorrespondingObject();
			assert seg instanceof Segment;
			
			// The area comes from the duct element stored under the segment's ELEMENT property; a
			// detached leaf makes this fail on a null segment.
			final UnitDouble area = ((DuctFlowElement)((Segment)seg).get(Segment.ELEMENT)).getDuctGeomArea();
			
			return DataNode.calculateAirflowVelocity(getFlow(), getFlowDensity(), area);
		}
		
		/**
		 * Applies the same calculation to every sample using the segment's current area, so flows
		 * and densities must be at least as long as d_times.
		 */
		public double[] getVelocities() {
			final Object seg = this.getCorrespondingObject();
			assert seg instanceof Segment;
			
			final UnitDouble area = ((DuctFlowElement)((Segment)seg).get(Segment.ELEMENT)).getDuctGeomArea();
			
			double[] velocities = new double[d_times.length];
			for (int i = 0; i < d_times.length; ++i) {
				// Each sample is wrapped with the stored units, divided, then reduced to its raw
				// number, in whatever unit the division yields.
				velocities[i] = DataNode.calculateAirflowVelocity(
						new UnitDouble(d_flows[i], d_flowUnit),
						new UnitDouble(d_flowDensities[i], d_densityUnit),
						area).getRawValue();
			}
			
			return velocities;
		}
		
		@Override
		public boolean isStale() {
			return this.get(IS_STALE);
		}
		
		@Override
		public double getLevelLoc() {
			// Segments have no location of their own, so no height is reported.
			return Double.NaN;
		}
		
		public Floor getLevel() {
			// Passing null means a segment without its own LEVEL gets no floor.
			return this.getLevelFromRootObj(null);
		}
		
		@Override
		protected boolean isLevelSupported() {
			return true;
		}
		
		@Override
		public void setStale(boolean stale) {
			this.set(IS_STALE, stale);
		}
		
		@Override
		public boolean isVisible() {
			return this.get(IS_VISIBLE);
		}
		
		@Override
		public void setVisible(boolean visible) {
			this.set(IS_VISIBLE, visible);
		}
		
		@Override
		public PropertyDefs<SegmentVisLeaf> getPropertyDefs() {
			return PROP_TYPES;
		}
		
		@Override
		public SegmentVisLeaf clone() {
			return (SegmentVisLeaf)super.clone();
		}
		
		@Override
		public String getSimulationName() {
			return this.getParentObject(SimulationRoot.class).map(simRoot -> simRoot.getName()).orElse(Intl.intl("unknown"));
		}
	
		@Override
		public Object getCorrespondingObject() {
			return this.getParentObject(DuctVisRoot.class).map(visRoot -> visRoot.findCorrespondingObject(this)).orElse(null);
		}
	
		@Override
		protected Class<? extends IMerlinObj> getCorrespondingObjType() {
			return Segment.class;
		}
		
		private <T extends IMerlinObj> Optional<T> getParentObject(Class<T> parentClass) {
			Object nextParent = this.getParent();
			while (nextParent != null && !parentClass.isAssignableFrom(nextParent.getClass())) {
				if (!(nextParent instanceof IMerlinObj)) { return Optional.empty(); }
				nextParent = ((IMerlinObj)nextParent).getParent();
			}
			return Optional.ofNullable((T)nextParent);
		}
		
		public void setAnimationData(
				final double flow, final double flowInterp,
				final double dp, final double dpInterp,
				final double flowDensity)
		{
			d_flow = flow;
			d_flowInterp = flowInterp;
			
			d_dp = dp;
			d_dpInterp = dpInterp;
			
			// A change event fires on every call, as in the other leaves.
			d_flowDensity = flowDensity;
			
			// VELOCITY is announced too because it derives from the flow and density that just
			// changed.
			this.changedEvt(NodeProps.DP, NodeProps.FLOW0, NodeProps.DENSITY, NodeProps.VELOCITY);
		}
	}
	
	/** Calculate the airflow velocity from the given values for mass flow, density, and area */
	static UnitDouble calculateAirflowVelocity(
			final UnitDouble massFlow,
			final UnitDouble density,
			final UnitDouble area)
	{
		// Mass flow over density gives volume flow, which over area gives velocity: 1.2 kg/s at
		// 1.2 kg/m³ is 1 m³/s, and through 0.5 m² that is 2 m/s.
		final UnitDouble volumeFlow = massFlow.divide(density);
		return volumeFlow.divide(area);
	}
}
