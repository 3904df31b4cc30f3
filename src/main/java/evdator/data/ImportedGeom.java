/*
 * Holds one piece of imported geometry with its display properties, visibility, option bits, a BIM
 * classification and a property set, and exposes each through typed property descriptors
 * registered in PROP_TYPES. The setters first compare against the current value, then store it and
 * raise a change event keyed by the matching property, so writing an unchanged value sends
 * nothing. The import type used for model generation is a stored property, while
 * getImportedTypeFromBIMType derives a suggested one from the BIM type and related stored
 * properties. Material, color and opacity are defined over the geometry and display-props
 * accessors, with undo operations that restore the underlying properties. Deserialization fills
 * fields that older saved data may lack.
 */
package evdator.data;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.vecmath.Vector3d;

import thunderheadeng.cad.bim.BIMCoveringType;
import thunderheadeng.cad.bim.BIMTransportType;
import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.actions.Undo;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.geom.GeomUtil;
import evdator.geom.IMerlinGeomSrc;

/**
 * Imported geometry that has been loaded into the program for some particular use
 */
public class ImportedGeom extends NamedMerlinObj implements IMerlinGeomSrc, IDirectDependent<EvdatorData> {
	static final long serialVersionUID = 0x01L;
	/**
	 * Definitions for this class, chained to NamedMerlinObj.PROP_TYPES; the two lambdas read
	 * d_props and replace it with a fresh PropertySet, and every descriptor below built with
	 * attrStoreAsPlainOldData(PROP_TYPES) is registered here.
	 */
	public static final PropertyDefs<ImportedGeom> PROP_TYPES =
		PropertyDefs.defsInheritPropsOnly(ImportedGeom.class, PropertyDefs.serializedOnly(o->o.d_props, o->o.d_props = new PropertySet()), NamedMerlinObj.PROP_TYPES);

	/**
	 * Reuses the shared EvdatorData.VISIBILITY key but routes reads and writes through d_visible,
	 * so setVisible raises that same key.
	 */
	public static final TypedProp<Boolean> PROP_VISIBILITY = PROP_TYPES.storeAsPlainOldData(EvdatorData.VISIBILITY)
		.attrGetter(ImportedGeom::isVisible, Stream.empty())
		.attrSetter(ImportedGeom::setVisible, null)
		.attrFinish();

	/**
	 * The getter and setter are private, so outside code changes the mask through this descriptor
	 * or through setOptionsState.
	 */
	public static final TypedProp<Integer> PROP_OPTIONS =TypedProps.build("OPTIONS", 0)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ImportedGeom::getOptions, Stream.empty())
		.attrSetter(ImportedGeom::setOptions, null)
		.attrFinish();

	public static final TypedProp<IPropsSrc> PROP_DISPLAY_PROPS = TypedProps.build("DISPLAY_PROPS", IPropsSrc.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ImportedGeom::getDisplayProps, Stream.empty())
		.attrSetter(ImportedGeom::setDisplayProps, null)
		.attrFinish();

	public static final TypedProp<IGeomNode> PROP_GEOM = TypedProps.build("GEOM", IGeomNode.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ImportedGeom::getGeom, Stream.empty())
		.attrSetter(ImportedGeom::setGeom, null)
		.attrFinish();

	public static final TypedProp<BIMType> PROP_BIM_TYPE = TypedProps.build("BIM_TYPE", BIMType.class, BIMType.UNKNOWN)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ImportedGeom::getBIMType, Stream.empty())
		.attrSetter(ImportedGeom::setBIMType, null)
		.attrFinish();

	/**
	 * This and the import type have no getter or setter lambdas, so their values live only in the
	 * property storage and are read and written through get and set.
	 */
	public static final DisplayProp<String> PROP_OBJECT_TYPE = DisplayProps
		.build("OBJECT_TYPE", "", Intl.intl("Object Type"), "<html>"+Intl.intl("The object type used when generating model elements.<br>This is determined automatically if imported from an IFC file."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory().string())
		.attrFinish();

	public static final DisplayProp<ImportType> PROP_IMPORTED_TYPE = DisplayProps
		.build("IMPORTED_TYPE", ImportType.class, ImportType.OBSTRUCTION, Intl.intl("Import Type"), Intl.intl("Import type of the object"))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory().options(ImportType.values()))
		.attrFinish();

	/**
	 * The door, covering, transport, space and building descriptors also have no accessors;
	 * covering and transport default to UNKNOWN and are read by getImportedTypeFromBIMType.
	 */
	public static final TypedProp<UnitDouble> PROP_DOOR_WIDTH = TypedProps.build("DOOR_WIDTH", UnitDouble.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<UnitDouble> PROP_DOOR_HEIGHT = TypedProps.build("DOOR_HEIGHT", UnitDouble.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<IGeomNode> PROP_DOOR_VOID = TypedProps.build("DOOR_VOID", IGeomNode.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<Vector3d> PROP_DOOR_DIR = TypedProps.build("DOOR_DIR", Vector3d.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<Boolean> PROP_DOOR_IS_ACCESSIBLE = TypedProps.build("DOOR_IS_ACCESSIBLE", Boolean.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<UnitDouble> PROP_DOOR_FLOWRATE = TypedProps.build("DOOR_FLOWRATE", UnitDouble.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<BIMCoveringType> PROP_COVERING_TYPE = TypedProps.build("PROP_COVERING_TYPE", BIMCoveringType.class, BIMCoveringType.UNKNOWN)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<BIMTransportType> PROP_TRANSPORT_TYPE = TypedProps.build("PROP_TRANSPORT_TYPE", BIMTransportType.class, BIMTransportType.UNKNOWN)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<Integer> PROP_SPACE_OCCUPANCY_NUMBER = TypedProps.build("SPACE_OCCUPANCY_NUMBER", Integer.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<UnitDouble> PROP_SPACE_AREA_PER_OCCUPANT = TypedProps.build("SPACE_AREA_PER_OCCUPANT", UnitDouble.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<Integer> PROP_SPACE_OCCUPANCY_NUMBER_PEAK = TypedProps.build("SPACE_OCCUPANCY_NUMBER_PEAK", Integer.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<String> PROP_BUILDING_PRE_EVACUATION_TIME = TypedProps.build("BUILDING_PRE_EVACUATION_TIME", String.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	public static final TypedProp<String> PROP_BUILDING_OCC_PROFILES_LIST = TypedProps.build("BUILDING_OCC_PROFILES_LIST", String.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	/**
	 * Applying a material goes through setDisplayGeom, and its undo operation restores both
	 * PROP_GEOM and PROP_DISPLAY_PROPS, whereas color and opacity below restore only
	 * PROP_DISPLAY_PROPS.
	 */
	public static final DisplayProp<IMaterial[]> PROP_MATERIAL = GeomUtil.defineMaterialProp(PROP_TYPES,
		ImportedGeom::getGeom, ImportedGeom::getDisplayProps, (obj,geom,props)->((ImportedGeom)obj).setDisplayGeom(geom, props),
		(EvdatorData md, ImportedGeom ig, DisplayProp matsProp)->Optional.of(Undo.getRestorePropOp(ig, List.of(PROP_GEOM, PROP_DISPLAY_PROPS)))
	);

	public static final DisplayProp<Color> PROP_COLOR = GeomUtil.defineColorProp(PROP_TYPES,
		ImportedGeom::getGeom, ImportedGeom::getDisplayProps, (obj,geom,props)->((ImportedGeom)obj).setDisplayGeom(geom, props),
		(EvdatorData md, ImportedGeom ig, DisplayProp colorProp)->Optional.of(Undo.getRestorePropOp(ig, PROP_DISPLAY_PROPS))
	);

	public static final DisplayProp<IOpacity> PROP_OPACITY = GeomUtil.defineOpacityProp(PROP_TYPES,
			ImportedGeom::getGeom, ImportedGeom::getDisplayProps, (obj,geom,props)->((ImportedGeom)obj).setDisplayGeom(geom, props),
			(EvdatorData md, ImportedGeom ig, DisplayProp opacProp)->Optional.of(Undo.getRestorePropOp(ig, PROP_DISPLAY_PROPS))
		);

	/**
	 * These two fields are always handed out together as a new DisplayGeom rather than as a stored
	 * pair.
	 */
	@SkipDep private IGeomNode d_geom;
	@SkipDep private IPropsSrc d_propsSrc;
	private int d_options;
	private boolean d_visible;
	private BIMType d_bimType;
	/**
	 * Backing storage for the serialized-only properties declared through PROP_TYPES.
	 */
	private PropertySet d_props;


	public ImportedGeom(String name) {
		// Starts from DisplayGeom.EMPTY, whose node is the value getImportedTypeFromBIMType
		// compares against to treat a Space as having no geometry.
		this(name, DisplayGeom.EMPTY);
	}
	/** Create a new object given a geometry and its properties */
	public ImportedGeom(String name, DisplayGeom dg) {
		this(name, dg.node, dg.props);
	}
	/** Create a new object given a geometry and its properties */
	public ImportedGeom(String name, IGeomNode geom, IPropsSrc propsSrc) {
		super(name);
		d_geom = geom;
		d_propsSrc = propsSrc;
		d_visible = true;
		d_options = 0;
		d_bimType = BIMType.UNKNOWN;
		// Defaults: visible, no option bits, BIM type UNKNOWN and an empty property set.
		d_props = new PropertySet();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Restores the serialized fields before the null checks below can patch them.
		in.defaultReadObject();
		
		// fix up fields that may be missing from older saved data
		if( d_bimType == null ) d_bimType = BIMType.UNKNOWN;
		if( d_props == null ) d_props = new PropertySet();
	}

	/**
	 * Derives a suggested import type without storing it; getImportedType still returns the
	 * separately stored PROP_IMPORTED_TYPE until someone sets it.
	 */
	public ImportType getImportedTypeFromBIMType() {
		switch( d_bimType ) {
			case Ramp:  // fall through
			case RampFlight:
				return ImportType.RAMP;
			case Slab:
				return ImportType.FLOOR;
			case Covering:
				// A Covering whose covering type is FLOORING becomes FLOOR; any other covering
				// type, including the UNKNOWN default, becomes OBSTRUCTION.
				return get(PROP_COVERING_TYPE)==BIMCoveringType.FLOORING ? ImportType.FLOOR : ImportType.OBSTRUCTION;
			case Stair: // fall through
			case StairFlight:
				return ImportType.STAIR;
			case Door:
				return ImportType.DOOR;
			case TransportElement:
				// Only ESCALATOR and MOVINGWALKWAY get their own types; every other transport kind
				// falls back to OBSTRUCTION.
				switch( get(PROP_TRANSPORT_TYPE) ) {
					case ESCALATOR:
						return ImportType.ESCALATOR;
					case MOVINGWALKWAY:
						return ImportType.MOVING_WALKWAY;
					default:
						return ImportType.OBSTRUCTION;
				}
			case Space:
				// Identity comparison: a Space built with the one-argument constructor is IGNORED,
				// while a Space holding any other node becomes ROOM.
				return getDisplayGeom().node == DisplayGeom.EMPTY.node ?  ImportType.IGNORED : ImportType.ROOM;
			case Building:
				return ImportType.BUILDING;
			default:
				// Remaining types become OBSTRUCTION when Element or UNKNOWN is an ancestor of the
				// BIM type, and IGNORED otherwise.
				return isA( BIMType.Element ) || isA( BIMType.UNKNOWN ) ? ImportType.OBSTRUCTION : ImportType.IGNORED;
		}
	}

	/** Set the type used to generate model elements */
	public void setBIMType( BIMType type ) {
		// Identity comparison, which for enum constants is the same as equality, so repeating the
		// current type raises no event.
		if( d_bimType == type ) return;

		d_bimType = type;
		changedEvt(PROP_BIM_TYPE);
	}

	/** @return the type used to generate model elements */
	public BIMType getBIMType() {
		return d_bimType;
	}

	/** @return the type of this imported feature (Obstruction, room etc.) */
	public ImportType getImportedType() {
		// Read from the stored property, default OBSTRUCTION, and independent of the current BIM
		// type.
		return get(PROP_IMPORTED_TYPE);
	}

	/** @param type the type of this imported feature (Obstruction, room etc.) */
	public void setImportedType(ImportType type) {
		set(PROP_IMPORTED_TYPE, type);
	}

	/** @return true if the given type is an ancestor of this object's BIM type */
	public boolean isA( BIMType type ) {
		// The argument is the possible ancestor and this object's type the descendant, so
		// isA(BIMType.Element) asks whether this object is some kind of element.
		return type.isAncestorOf(getBIMType());
	}

	/** @return true if the object has the given import type */
	public boolean isA( ImportType type ) {
		return getImportedType()==type;
	}

	/** @return true if the object is marked as ignored from model generation */
	public boolean isIgnoredInModelGeneration() {
		return getImportedType()==ImportType.IGNORED;
	}

	private int getOptions() {
		return d_options;
	}

	/**
	 * Replaces the whole bit mask at once, unlike setOptionsState, which touches only the given
	 * bits.
	 */
	private void setOptions(int options) {
		if( options == d_options ) return;

		d_options = options;
		changedEvt(PROP_OPTIONS);
	}

	/** Set the state of the specified option bits */
	public void setOptionsState( boolean state, int options ) {
		// Example: with d_options 0b0101, state true and options 0b0010 give 0b0111; state false
		// and options 0b0100 give 0b0001.
		final int newOpts = state ? d_options | options : d_options & ~options;
		if( newOpts==d_options ) return;

		d_options = newOpts;
		changedEvt(PROP_OPTIONS);
	}

	/** @return true if the specified options are present */
	public boolean getOptionsWithOptions(int options) {
		// True only when every requested bit is set: with d_options 0b0101, options 0b0100 gives
		// true but 0b0110 gives false, and options 0 always gives true.
		return (d_options & options)==options;
	}

	@Override
	public PropertyDefs<ImportedGeom> getPropertyDefs() {
		return PROP_TYPES;
	}

	@Override
	public ImportedGeom clone() {
		return (ImportedGeom) super.clone();
	}

	/** @return the geometry together with its display properties */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// The props argument is not used; each call wraps the current geometry and props source in
		// a new DisplayGeom, so the result does not follow later changes.
		return new DisplayGeom(d_geom, d_propsSrc);
	}
	/** @return the geometry together with its display properties */
	public DisplayGeom getDisplayGeom() {
		return getDisplayGeom(null);
	}

	/** Set the geometry and its display properties */
	public void setDisplayGeom(DisplayGeom dg) {
		setDisplayGeom(dg.node, dg.props);
	}

	/** Set the geometry and its display properties */
	public void setDisplayGeom(IGeomNode geom, IPropsSrc props) {
		// Both setters may raise a change event, so the pair is bracketed by pauseUpdates and
		// resumeUpdates; the resume call must run after both.
		pauseUpdates();
		setGeom(geom);
		setDisplayProps(props);
		resumeUpdates();
	}

	/** @return the geometry used for picking */
	@Override
	public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) {
		// Unlike getDisplayGeom, this dereferences dispProps and the geometry, so both must be
		// non-null; the wireframe flag chooses which pickable form the node returns.
		final IGeomNode pickable = getGeom().getPickable(validateProgress, dispProps.isWireframe(this));
		return new DisplayGeom(pickable, d_propsSrc);
	}

	/** @return the geometry */
	@Override
	public IGeomNode getGeom() {
		return d_geom;
	}

	/** Set the geometry */
	@Override
	public void setGeom(IGeomNode geom) {
		// Identity comparison: a distinct but equal node still replaces the field and raises
		// PROP_GEOM.
		if( d_geom == geom ) return;

		d_geom = geom;
		changedEvt(PROP_GEOM);
	}

	/** Set the display properties */
	public void setDisplayProps(IPropsSrc props) {
		if( d_propsSrc == props ) return;

		d_propsSrc = props;
		changedEvt(PROP_DISPLAY_PROPS);
	}

	/** @return the display properties */
	public IPropsSrc getDisplayProps() {
		return d_propsSrc;
	}

	/** @return true if the object is visible */
	@Override
	public boolean isVisible() {
		return d_visible;
	}

	/** Set whether the object is visible */
	@Override
	public void setVisible(boolean visible) {
		if( visible == d_visible ) return;

		d_visible = visible;
		// Raises the shared visibility key, which is the same key PROP_VISIBILITY was built from.
		changedEvt(EvdatorData.VISIBILITY);
	}

	@Override
	protected Optional<NameInfo> getNameInfo() {
		// Returns no name info for imported geometry.
		return Optional.empty();
	}

}
