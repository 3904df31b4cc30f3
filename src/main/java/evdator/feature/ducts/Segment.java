package evdator.feature.ducts;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.data.value.Schedule;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.geom.Geometry;
import evdator.util.Dependencies;

/**
 * A contiguous segment of duct in the duct network between two junctions, optionally routed
 * through waypoints.
 *
 * @see #VISIBILITY
 *
 */

public class Segment extends GeomComposite<SegmentWaypoint> implements Serializable, ISegmentObj, IDirectDependent<EvdatorData>, ICyclicSurrogate, IEventObserver
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Inherits every GeomComposite property except STORED_VISIBILITY; segment visibility is
	 * instead derived from PARENT_VISIBILITY and ENABLED. The reset lambda replaces both the
	 * stored and the transient property sets.
	 */
	public static final PropertyDefs<Segment> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(Segment.class, new PropertyDefsFramework.Storage<Segment>(
			obj -> obj.d_properties,
			obj -> obj.d_transientProps,
			obj ->{ 
				obj.d_properties = new PropertySet();
				obj.d_transientProps = new PropertySet();
			}
		),
		GeomComposite.PROP_TYPES,
		Filters.reject(GeomComposite.STORED_VISIBILITY));
	
	/** Composite members = segment waypoints.  */
	protected static final TypedProp<Set<IMerlinObj>> CHILDREN 		= GeomComposite.CHILDREN;

	/**
	 * Whether the segment is enabled. Changes fire a topology event.
	 */
	public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(EvdatorData.ENABLED).attrFireEvents((p, seg) -> 
		seg.changedEvt(p, EventChannel.EVT_GENERAL, EvdatorData.TOPOLOGY))
		.attrFinish();
	
	static final TypedProp<Boolean> STORED_VISIBILITY = GeomComposite.STORED_VISIBILITY;

	/**
	 * Defaults to true, so a new segment is visible until its parent hides it. This is the only
	 * value that setVisible writes.
	 */
	static final TypedProp<Boolean> PARENT_VISIBILITY = TypedProps.build("Segment.PARENT_VISIBILITY",true)
		.attrMarkers(EvdatorData.VISIBILITY_MARKER)	
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrSurrogateEquals(null)
		.attrFinish();
	
	/**
	 * Reading depends on PARENT_VISIBILITY and ENABLED, so a change to either refreshes this
	 * value. Writing only stores PARENT_VISIBILITY, so setting true on a disabled segment still
	 * reads back false. Undo restores PARENT_VISIBILITY rather than the derived value.
	 */
	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
		.attrGetter(Segment::isVisible, Stream.of(PARENT_VISIBILITY, ENABLED))
		.attrSetter(Segment::setVisible, null)
		.attrUndoPropRestore(false, PARENT_VISIBILITY)
		.attrSurrogateEquals(null)
		.attrFinish();

	/**
	 * One of two junctions between which this duct segment flows.
	 */
	public static final TypedProp<Junction> JUNCTION_A = TypedProps.build("Segment.JUNCTION_A", Junction.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, Junction.class, Predicates.alwaysTrue())).attrFinish();

	/**
	 * One of two junctions between which this duct segment flows.
	 *
	 */
	public static final TypedProp<Junction> JUNCTION_B = TypedProps.build("Segment.JUNCTION_B", Junction.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, Junction.class, Predicates.alwaysTrue())).attrFinish();

	/**
	 * Multiplier on flow rate, either a constant or a schedule.
	 */
	public static final DisplayProp<Schedule> MULTIPLIER = DisplayProps.build("Segment.MULTIPLIER", Schedule.class,
			Schedule.newConstant(new UnitDouble(1, Unit.ONE)),
			Intl.intl("Multiplier"), 
			Intl.intl("A constant or schedule multiplier applied to the flow."))
		.attrFormatValue(sch -> sch.format(10))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory().schedule(10))
		.attrFinish();

	/**
	 * Duct flow element defining the airflow properties of this segment.
	 */
	public static final DisplayProp<DuctFlowElement> ELEMENT = DisplayProps.build("Segment.ELEMENT", DuctFlowElement.class,
			null, Intl.intl("Element"), Intl.intl("Duct flow element defining the airflow properties of this duct segment."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, DuctFlowElement.class, Predicates.alwaysTrue()))
		.attrComparisonEditor(PropComparisons.factory().singleObj(PropComparisons.getFeatureSrc(DuctFlowElementData.GUID, Intl.intl("<none>"))))
		.attrFinish();

	/**
	 * The calculated 3d length of this duct segment
	 * @see #getCalculatedLength()
	 * @see #JUNCTION_A
	 * @see #JUNCTION_B
	 */
	public static final DisplayProp<UnitDouble> AUTO_LENGTH = DisplayProps.build("Segment.AUTO_LENGTH",
			new UnitDouble(0, SI.METER),
			Intl.intl("Length"),
			"",
			0)
		.attrStoreAsReadOnly(PROP_TYPES)
		.attrGetter(Segment::getCalculatedLength, Stream.of(JUNCTION_A, JUNCTION_B))
		.attrFinish();

	/**
	 * The length manually applied to this duct segment.
	 * @see #USE_MANUAL_LENGTH
	 */
	public static final DisplayProp<UnitDouble> MANUAL_LENGTH = DisplayProps.build("Segment.MANUAL_LENGTH",
			new UnitDouble(0, SI.METER),
			Intl.intl("Length"),
			"",
			0)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	/**
	 * Whether the manual segment length is used.
	 * @see #MANUAL_LENGTH
	 */
	public static final DisplayProp<Boolean> USE_MANUAL_LENGTH = DisplayProps.build("Segment.USE_MANUAL_LENGTH",
			false,
			"Uses length",
			"<html>"+Intl.intl("The length of this entire duct segment between junction points.<br>When checked, the length is defined with a manual value instead of calculated automatically."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	/**
	 * The effective length of the segment, either manual or calculated.
	 * @see #USE_MANUAL_LENGTH
	 * @see #getEffectiveLength()
	 */
	public static final DisplayProp<UnitDouble> SEARCH_LENGTH = DisplayProps.build("Segment.SEARCH_LENGTH",
			new UnitDouble(0, SI.METER),
			Intl.intl("Length"),
			"",
			0)
		.attrStoreAsReadOnly(PROP_TYPES)
		.attrGetter(Segment::getEffectiveLength, Stream.of(USE_MANUAL_LENGTH, AUTO_LENGTH, MANUAL_LENGTH))
		.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
		.attrFinish();

	/**
	 * Sum of loss coefficients of junctions and fittings along this segment. Applicable only for
	 * Darcy-Colebrook elements.
	 */
	public static final DisplayProp<Double> SUM_OF_LOSS_COEFFICIENTS = DisplayProps.build("Segment.SUM_OF_LOSS_COEFFICIENTS",
			0.0,
			Intl.intl("Sum of loss coefficients"),
			"<html>"+Intl.intl("Sum of all losses due to junctions and fittings along this segment.<BR>Only applicable to segments with Darcy-Colebrook duct flow elements."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory().dbl())
		.attrFinish();

	/**
	 * Whether the flow should be in the direction set from junction A to junction B.
	 * Defaults to true.
	 */
	public static final TypedProp<Boolean> DIRECTION_A_TO_B = TypedProps.build("Segment.DIRECTION", true)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** The higher floor of the two segment end junctions. */
	public static final DisplayProp<Floor> LEVEL = PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL)
		.attrGetter(Segment::getLevel, Stream.of(JUNCTION_A, JUNCTION_B))
		.attrFinish();
	
	/** Segment tags */
	public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);
	
	private PropertySet d_properties = new PropertySet();
	
	private transient PropertySet d_transientProps = new PropertySet(); 
	
	public Segment(String nm){ super(nm); }	
	
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException
	{
		is.defaultReadObject();
		d_transientProps = new PropertySet();
	}
	
	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet)
	{
		if(obj == this) return true;
		if(obj == null || !obj.getClass().equals(getClass())) return false;
		
		final var seg = (Segment) obj;
		// Waypoints are compared as ordered lists. Swapping two waypoints makes the segments
		// unequal even when the stored properties match. comparedSet is passed through so cyclic
		// references end.
		return super.cyclicEquals(obj, comparedSet)
				&& theUtil.surrogateListsEqual(getMembers(), seg.getMembers(), comparedSet);
	}
	
	@Override
	public PropertyDefs<Segment> getPropertyDefs()
	{
		return PROP_TYPES;
	}
		
	@Override
	public Segment clone()
	{
		final Segment seg = (Segment) super.clone();
		
		return seg;
	}

	/**
	 * Gets the total length of the segment depending on its definition.<br>
	 * If no waypoints define a path between both junctions, then the length is the 
	 * straight segment length between junctions.
	 * @see #JUNCTION_A
	 * @see #JUNCTION_B
	 */
	public UnitDouble getCalculatedLength()
	{
		// Both junctions must be set, since their locations are read without a null check.
		// Waypoints are visited in member iteration order. Example: A(0,0,0), waypoint (3,4,0),
		// B(3,4,12) gives 5 + 12 = 17. Without the waypoint the result is the straight distance,
		// 13.
		double dist = 0;
		
		if(getMembers(SegmentWaypoint.class).isEmpty())
			dist = get(JUNCTION_A).getLocation().distance(get(JUNCTION_B).getLocation());
		else
		{
			final ArrayList<Point3d> points = new ArrayList<>();
				points.add(get(JUNCTION_A).getLocation());		
	
			for(final SegmentWaypoint wp : getMembers(SegmentWaypoint.class)) points.add(wp.getLocation());
			
				points.add(get(JUNCTION_B).getLocation());
				
			for(int i = 1; i < points.size(); ++i) 
				dist += points.get(i-1).distance(points.get(i));
		}
		
		// The result is in Geometry.LENGTH_UNIT, not necessarily the meters used by the property
		// defaults.
		return new UnitDouble(dist, Geometry.LENGTH_UNIT);
	}
	
	/** The floor with the highest working Z value of the two junctions */
	@Override
	public Floor getLevel()
	{
		Floor level1, level2;
		
		// A missing junction yields a null floor instead of throwing, so a half-connected segment
		// still reports a level.
		level1 = Optional.ofNullable((Junction) get(JUNCTION_A)).map(Junction::getLevel).orElse(null);
		level2 = Optional.ofNullable((Junction) get(JUNCTION_B)).map(Junction::getLevel).orElse(null);
		
		if(level1 == null && level2 == null) return null;
		if(level2 == null) return level1;
		if(level1 == null) return level2;
		
		// When both floors have the same working Z, junction A's floor wins.
		return level1.getWorkingZ().compareTo(level2.getWorkingZ()) >= 0 ? level1 : level2;
	}
	
	/** The greater Z-location between each junction */
	@Override
	public double getLevelZ()
	{
		final Junction j1 = get(JUNCTION_A);
		final Junction j2 = get(JUNCTION_B);
		
		if(j1 != null && j2 != null)
			return Double.max(j1.get(Junction.LOCATION).z, j2.get(Junction.LOCATION).z);
		
		if(j1 != null) return j1.get(Junction.LOCATION).z;
		if(j2 != null) return j2.get(Junction.LOCATION).z;

		// NaN rather than 0 when neither junction is set, so callers can tell "no position" apart
		// from ground level.
		return Double.NaN;

	}
	
	/**
	 * The manual length if {@link #USE_MANUAL_LENGTH} is set, otherwise the calculated length.
	 */
	public UnitDouble getEffectiveLength()
	{
		if(get(USE_MANUAL_LENGTH)) return get(MANUAL_LENGTH);
		else return get(AUTO_LENGTH);
	}
	
	/**
	 * Normalized direction of the segment at the specified junction end, computed between the
	 * junction and its neighbouring point on the segment path.
	 * 
	 * @param j The junction on either side of the segment.
	 */
	public Vector3d getRelativeFlowDirection(Junction j)
	{
		// Every returned vector uses the same argument order: the neighbouring path point first,
		// then junction j.
		final List<SegmentWaypoint> waypoints = this.<SegmentWaypoint>getMembers(SegmentWaypoint.class).stream().toList();

		if(waypoints.isEmpty())
		{
			final Vector3d dir = Util3D.vectorN(get(JUNCTION_B).getLocation(), get(JUNCTION_A).getLocation());
			// Negating the A-end vector yields the B-end vector in that same order, without a
			// second normalisation.
			if(j == get(JUNCTION_B)) dir.negate();
			
			return dir;
		}
		else if(j == get(JUNCTION_A))
			return Util3D.vectorN(waypoints.getFirst().getLocation(), get(JUNCTION_A).getLocation());
		
		else if(j == get(JUNCTION_B)) 
			return Util3D.vectorN(waypoints.getLast().getLocation(), get(JUNCTION_B).getLocation());
		
		// Reached only when j is neither end junction. With assertions disabled this returns the
		// +Z unit vector.
		assert(false);
		return new Vector3d(0,0,1);
	}
	
	/**
	 * Visibility simply depends on the parent visibility and whether the segment is {@link #ENABLED}.
	 */
	@Override
	public boolean isVisible()
	{ return get(PARENT_VISIBILITY) && get(ENABLED); }
	
	/**
	 * Visibility simply sets the {@link #PARENT_VISIBILITY} property.
	 */
	@Override
	public void setVisible(boolean visible)
	{ set(PARENT_VISIBILITY, visible); }
		
	@Override
	protected void addToDomain(EvdatorData domain, IMerlinObj parent)
	{
		super.addToDomain(domain, parent);
		// These registrations are the only source of the junction, floor and element events that
		// update() tests.
		domain.getEvents().addObserverInDomain(this, Junction.class, false, false, 
				Junction.LOCATION, 
				Junction.LEVEL);
		
		domain.getEvents().addObserverInDomain(this, Floor.class, false, false, 
				Floor.WORKING_Z);		

	
		domain.getEvents().addObserverInDomain(this, DuctFlowElement.class, false, false,
				DuctFlowElement.COLOR);
	}
	
	@Override
	protected void removeFromDomain(EvdatorData domain, IMerlinObj parent)
	{
		// Removes every observer registered in addToDomain before the superclass detaches the
		// segment.
		domain.getEvents().removeObserverInDomain(this);
		super.removeFromDomain(domain, parent);
	}
	
	@Override
	public void update(Events events)
	{
		// A colour change on the current element is reported as an ELEMENT change, because the
		// display colour comes from the element.
		if(events.isChanged(get(ELEMENT), DuctFlowElement.COLOR))
			changedEvt(ELEMENT);
		
		/**
		 * The graph is changed if a junction location is changed.
		 */
		if(events.isChanged(this.<Junction>get(JUNCTION_A), Junction.LOCATION) ||
				events.isChanged(this.<Junction>get(JUNCTION_B), Junction.LOCATION))
			changedEvt();
		
		/**
		 * The level is changed if a junction's level or its floor's working Z is changed.
		 */
		else if(isLevelChanged(events, JUNCTION_A) || isLevelChanged(events, JUNCTION_B))
			changedEvt(LEVEL);
	}

	/** Checks the junction property and its floor for an event. */
	private boolean isLevelChanged(Events events, TypedProp<Junction> junctionProp)
	{
		final Junction junction = get(junctionProp);
		
		// An unset junction never reports a level change.
		if(junction == null) return false;
		
		// Check junction
		if(events.isChanged(junction, Junction.LEVEL)) return true;
		
		// Check floor
		return events.isChanged(junction.getLevel(), Floor.WORKING_Z);
	}
	
	@Override
	public String toString()
	{ return getName(); }
	

	@Override
	public void setGeom(IGeomNode geom)
	{ setGeom(geom.flatten().getLocalGeom()); }

	/** Accepts SegmentGeom for set operations. */
	public void setGeom(IGeom geom)
	{
		if(geom instanceof SegmentGeom)
		{
			final SegmentGeom seg = (SegmentGeom) geom;
			
			set(JUNCTION_A, seg.junctionA);
			set(JUNCTION_B, seg.junctionB);
			// The waypoints are replaced rather than merged, so the segment path matches the given
			// geometry exactly.
			removeChildren(getChildren());
			addChildren(seg.waypoints);
		}
	}
	
	/**
	 * Produces a node holding the segment geometry, which is empty if the junctions do not define a path.
	 */
	@Override
	public IGeomNode getGeom()
	{ return GeomNodeUtil.newNode(getSegmentGeom()); }

	public IGeom getSegmentGeom()
	{
		final Junction juncA = get(JUNCTION_A);
		final Junction juncB = get(JUNCTION_B);
		
		// Without junction A there is no start point, so nothing is drawn.
		if(juncA == null) return EmptyGeom.INSTANCE;
		
		// Without junction B a path is still drawn, but only up to the last waypoint. With no
		// waypoints either, there is nothing to draw. This also keeps generateGeoms from reading a
		// null B on its straight-line branch.
		if(getMembers(SegmentWaypoint.class).isEmpty() && juncB == null) return EmptyGeom.INSTANCE;

		return new SegmentGeom(juncA, juncB, getMembers(SegmentWaypoint.class));
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		final IGeomNode geom = getGeom();
		// An empty geometry gets DisplayGeom.EMPTY and no edge properties.
		if(geom == GeomNodeUtil.EMPTY_NODE) return DisplayGeom.EMPTY;
		
		final PropsBuilder pb = new PropsBuilder();
		
		// The edge takes the element's colour. Without an element it falls back to orange, with
		// the same width of 12 in both cases.
		if(get(ELEMENT) instanceof DuctFlowElement elem)
			pb.add(new IPrimProps.Edge(elem.get(DuctFlowElement.COLOR),
					12, IPrimProps.DEF_STIPPLE, 0));
		
		else pb.add(new IPrimProps.Edge(Color.ORANGE, 12, IPrimProps.DEF_STIPPLE, 0));
		
		return new DisplayGeom(geom, pb.finalizeProps());
	}
	
	/**
	 * Only objects accepted by {@link #getFilter()} are added as members.
	 */
	@Override
	public void add(IMerlinObj obj)
	{ if(!getFilter().test(obj)) return; 
		
		super.add(obj); 
	}
	
	@Override
	public void addAll(Collection<? extends IMerlinObj> objs)
	{ super.addAll(theUtil.filter(objs, SegmentWaypoint.class)); }
	
	/**
	 * Although the typical contents of this group is composed of waypoints, the junction 
	 * connections are points along the segment path and together define a line segment. Therefore,
	 * no connections will be made... 
	 */
	@Override
	public Collection<? extends ISchematicObj> getConnections()
	{ return List.of(); }

	/**
	 * Although the typical contents of this group is composed of waypoints, the junction 
	 * connections are points along the segment path and together define a line segment. Therefore,
	 * no connections will be made... 
	 */
	@Override
	public boolean hasOpenSpots(Class<? extends ISchematicObj> type)
	{ return false; }

	/**
	 * Although the typical contents of this group is composed of waypoints, the junction 
	 * connections are points along the segment path and together define a line segment. Therefore,
	 * no connections will be made... 
	 */
	@Override
	public void disconnectFrom(ISchematicObj conn)
	{}

	/**
	 * Although the typical contents of this group is composed of waypoints, the junction 
	 * connections are points along the segment path and together define a line segment. Therefore,
	 * no connections will be made... 
	 */
	@Override
	public void connectTo(ISchematicObj conn)
	{}
	
	/**
	 * Always returns <code>true</code>.
	 */
	@Override
	public boolean updateTopo()
	{ return true; }

	/**
	 * A Segment is the group and cannot have sub-groups.
	 */
	@Override
	public Composite<?> newGroup(String name)
	{ return null; }
	
	/** 
	 * Accepts only segment waypoints.
	 */
	@Override
	public Predicate<IMerlinObj> getFilter()
	{ return new TypeFilter(SegmentWaypoint.class); }

	/** Does nothing and always returns <code>false</code>. A segment is its own group and cannot have sub-groups. */
	@Override
	public boolean canAddGroup()
	{ return false; }
	
	public Collection<SegmentWaypoint> getNodes()
	{ return getMembers(SegmentWaypoint.class); }

	@Override
	protected Optional<AMerlinObj.NameInfo> getNameInfo()
	{ return findNameInfo(getName(), DuctObjectRoot.class, DuctObjectRoot::getSegmentNameGen); }
	
	/**
	 * Segment obj geometry.
	 */
	public static class SegmentGeom extends GeomGroup
	{
		private static final long serialVersionUID = -4010003154858195644L;
		
		private Junction junctionA, junctionB;
		private Collection<SegmentWaypoint> waypoints;

		public SegmentGeom(Junction juncA, Junction juncB, Collection<SegmentWaypoint> waypoints)
		{
			// Java requires the super call first, so the child geometries are built before the
			// fields below are assigned. setGeom later reads those fields back.
			super(generateGeoms(juncA, juncB, waypoints));
			junctionA = juncA;
			junctionB = juncB;
			// Keeps the given collection reference; it is not copied here.
			this.waypoints = waypoints;
		}
			
		private static List<IGeom> generateGeoms(Junction a, Junction b, Collection<SegmentWaypoint> waypoints)
		{
			final List<IGeom> geoms = new ArrayList<>();
			if(waypoints.isEmpty()) 
			{
				// This branch needs a non-null b. getSegmentGeom returns an empty geometry before
				// reaching here when B is missing and there are no waypoints.
				geoms.add(new LineSeg(a.getLocation(), b.getLocation()));
				return geoms;
			}

			final ArrayList<Point3d> points = new ArrayList<>();
				points.add(a.getLocation());
				
			for(final SegmentWaypoint wp : waypoints) points.add(wp.getLocation());
			
			// Junction B is optional once waypoints exist. The path then ends at the last
			// waypoint.
			if(b != null) points.add(b.getLocation());
			
			for(int i = 1; i < points.size(); ++i) 
				geoms.add(new LineSeg(points.get(i-1), points.get(i)));
			
			return geoms;
		}

	}
}
