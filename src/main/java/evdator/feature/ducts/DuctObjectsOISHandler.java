/*
 * Upgrades duct object data read from an older stream. The handler gives out a Session whose
 * applyVersionUpdates is called with the update step being applied and the stream's version. The
 * 222 step installs a new DuctObjectRoot. The 225 step rewrites each junction and waypoint
 * location as the elevated point the pre-225 rules would have produced, then warns when a relative
 * height or automatic segment length moves by more than 0.001. The nested Pre225 helpers reproduce
 * those older rules: they read a legacy relative-elevation property straight from storage and pick
 * a level from a zone or from floor working Z values.
 */
package evdator.feature.ducts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.Geometry;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class DuctObjectsOISHandler implements IInputStreamFeatureHandler {
	@Override
	public ISession newSession() {
		// Each call returns a fresh Session, and the session holds no fields, so all state comes
		// through the arguments of applyVersionUpdates.
		return new Session();
	}
	
	private static class Session implements ISession {
		@Override
		public boolean applyVersionUpdates(
			int updateVersionNumber, int streamVersionNumber, EvdatorOIS.DecisionMaker responseHandler,
			EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd
		) {
			boolean modified = false;
			
			// Each step needs both conditions: it is the step being applied and the stream
			// predates it. For example, update 222 runs on a stream at 221 but not on one at 222.
			if ( updateVersionNumber == 222 && streamVersionNumber < 222 ) {
				vd.setComponentData( DuctObjectsData.GUID, new DuctObjectRoot() );
				modified = true;
			}
			// The 225 step never sets modified, so the returned flag reflects only the 222 step.
			if ( updateVersionNumber == 225 && streamVersionNumber < 225 ) {
				updateTo225(warns, vd);
			}
			return modified;
		}
		
		/** If elevations/locations for junctions or segment waypoints is modified,
		 * the relative height may be affected, and must be updated.
		 * In such cases, a warning is issued. */
		private static void updateTo225(WarningReport warns, EvdatorData vd) {
			// All 225 edits happen inside the connected model, and try-with-resources closes it
			// even if a junction or segment throws.
			try (EvdatorOIS.ConnectedModel connected = EvdatorOIS.beginConnectedModel( vd, Set.of() ) ) {
				EvdatorData model = connected.getModel();
				
				final int pointPrecision = 3;
				// With three digits the tolerance is 10^-3 = 0.001, the same precision formatDbl
				// prints. Differences too small to show in a message therefore raise no warning.
				final double pointTol = Math.pow( 10, -pointPrecision );
				
				/*
				Level affiliation of JUNCTION instances:
				For data using a Zone, the old level is the zone's level.
				Otherwise, it is determined by surrounding levels' working Z.
				
				The relative height is used to determine the actual height.
				
				It is possible that even though the level changes, the
				numerical value of its relative height remains the same.
				*/
				Unit lu = model.getUnitSystem().getLength();
				Function<UnitDouble, String> formatDbl = loc -> Global.format(loc, lu, pointPrecision);
				DuctObjectRoot ductObjs = model.getComponentData( DuctObjectsData.GUID );
				ductObjs.flatten(Junction.class).forEach( junction -> {
					// The old level, the old relative height and the elevated location must all be
					// read before LOCATION is overwritten on the next lines, because
					// Pre225.getLevel and getElevatedLocation use the stored base z.
					Floor oldLevel = Pre225.getLevel(vd, junction);
					Floor newLevel = junction.getLevel();
					UnitDouble oldRelHt = Pre225.getRelativeHeight(junction);
					
					//Store the elevated location computed the old way as the location
					Point3d elevLoc = Pre225.getElevatedLocation(vd, junction);
					junction.set( Junction.LOCATION, elevLoc );
					
					// A missing level trips an assertion. With assertions off, the junction keeps
					// its new location and no relative elevation is forced.
					if ( oldLevel == null || newLevel == null ) assert false;
					else {
						//New rel height has to take into account changes in level
						UnitDouble absZ = oldLevel.getWorkingZ().add(oldRelHt);
						// absZ is the unclamped height the old data meant, and it differs from
						// elevLoc.z only when Pre225 clamped it. Example: working Z 0, level
						// height 3, relative height 5 gives elevLoc.z 2.97 but absZ 5, so the new
						// relative height keeps the unclamped 5 measured from the new level.
						if ( !theUtil.eq( absZ.get(Geometry.LENGTH_UNIT), elevLoc.z, 0.000001 ) ) {
							UnitDouble newRelHt = absZ.sub( newLevel.getWorkingZ() );
							junction.set( Junction.FORCED_RELATIVE_ELEVATION, newRelHt );
							
							// The value is forced even for changes below 0.001; only the warning
							// is skipped.
							if ( !newRelHt.epsilonEquals(oldRelHt, pointTol) ) {
								EntryPoint<Junction> ep = EntryPointFactory.get( junction );
								String msg = String.format(
									Intl.intl( "Due to changes in Duct Junctions and their associated Level, the Rel. Height of %1$s has been updated from %2$s to %3$s."),
									ep.tvEntryPoint.getName( model, junction ),
									formatDbl.apply(oldRelHt),
									formatDbl.apply(newRelHt)
								);
								String fix = Intl.intl( "Check the Rel. Height and adjust if necessary." );
								warns.addWarning( new Warning( msg, fix ) );
							}
						}
					}
				});
				
				
				/*
				Waypoint locations are replaced by their elevated locations computed the old way.
				Changes in relative height or in the automatic length are reported.
				*/
				ductObjs.flatten(Segment.class).forEach( segment -> {
					final UnitDouble oldAutoLen;
					// Manual-length segments get null here, so the length check below is skipped
					// for them. Otherwise the old automatic length must be taken now, before the
					// waypoint loop moves the waypoints it is computed from.
					if ( segment.get( Segment.USE_MANUAL_LENGTH ) ) oldAutoLen = null;
					else oldAutoLen = Pre225.getAutoLength(vd, segment);
					
					for ( SegmentWaypoint waypoint : segment.flatten(SegmentWaypoint.class) ) {
						final UnitDouble oldRelHt = Pre225.getRelativeHeight(waypoint);
						// Read the legacy height and the elevated point before LOCATION is
						// replaced, since both depend on the stored location.
						final Point3d oldElevLoc = Pre225.getElevatedLocation(model, waypoint);
						waypoint.set( SegmentWaypoint.LOCATION, oldElevLoc );
						// The current code derives the relative elevation from the new stored
						// location. Comparing it with the legacy value shows whether the move
						// changed what the user sees.
						UnitDouble newRelHt = waypoint.getRelativeElevation();
						if ( !newRelHt.epsilonEquals(oldRelHt, pointTol) ) {
							String msg = String.format(
								Intl.intl("The Rel. Height of %1$s changed from %2$s to %3$s to match its physical location."),
								String.format(
									"%1$s->%2$s",
									EntryPointFactory.get(segment).tvEntryPoint.getName( model, segment ),
									EntryPointFactory.get(waypoint).tvEntryPoint.getName( model, waypoint )
								),
								formatDbl.apply(oldRelHt),
								formatDbl.apply(newRelHt)
							);
							String fix = Intl.intl( "This should not affect the simulation results, but check the Rel. Height and adjust if necessary." );
							warns.addWarning( new Warning( msg, fix ) );
						}
					}
					
					if ( oldAutoLen != null ) {
						// Every waypoint of this segment has been moved by now, so the
						// recalculated length reflects the new locations.
						final UnitDouble newAutoLen = segment.getCalculatedLength();
						if ( !oldAutoLen.epsilonEquals( newAutoLen, pointTol ) ) {
							String msg = String.format(
								Intl.intl("The Length of %1$s has changed from %2$s to %3$s."),
								EntryPointFactory.get(segment).tvEntryPoint.getName( model, segment ),
								formatDbl.apply(oldAutoLen),
								formatDbl.apply(newAutoLen)
							);
							String fix = Intl.intl( "Check the Length of the Segment and adjust the Waypoints if necessary." );
							warns.addWarning( new Warning( msg, fix ) );
						}
					}
				});
			}
		}
		
		/**
		 * Recreates the pre-225 rules for levels, relative heights, elevated locations and segment
		 * lengths. These rules are used only to convert data during the 225 update.
		 */
		private static class Pre225 {
			private static Point3d getBaseLocation(Junction junction) {
				return junction.get( Junction.LOCATION );
			}
			
			public static UnitDouble getRelativeHeight(Junction junction) {
				// The legacy property is built locally with the name "Junction.RELATIVE_ELEVATION"
				// and a default of 0 m, then read directly from Junction storage.
				final TypedProp<UnitDouble> RELATIVE_ELEVATION = TypedProps.build(
					"Junction.RELATIVE_ELEVATION",
					new UnitDouble( 0, SI.METER )
				).attrToProp();
				return (UnitDouble)Junction.PROP_TYPES.getStorage().retrieveValue( junction, RELATIVE_ELEVATION, true );
			}
			
			/**
			 * A zone's level wins when it has one. Otherwise the floor at or below the base z is
			 * used, falling back to the active floor when the point lies below the lowest floor.
			 */
			public static Floor getLevel(EvdatorData vd, Junction junction) {
				final ISchematicRoom zone = junction.get( Junction.ROOM );
				if ( zone != null && zone.getLevel() != null ) return zone.getLevel();
				else {
					final Floor[] floor = getSurroundingFloors(
						vd,
						new UnitDouble( getBaseLocation(junction).z, Geometry.LENGTH_UNIT )
					);
					if ( floor[0] == null ) return vd.floors.getActive();
					else return floor[0];
				}
			}
			
			public static Floor[] getSurroundingFloors(EvdatorData vd, UnitDouble loc) {
				return getSurroundingFloors(vd, loc, 0.000001); }
			
			public static Floor[] getSurroundingFloors(EvdatorData vd, UnitDouble loc, double tol) {
				List<Floor> floors = new ArrayList<>( vd.floors.getMembers(Floor.class) );
				assert !floors.isEmpty();
				// The binary search relies on getMembers listing floors in ascending working Z.
				// Floors within tol of loc count as equal.
				int ix = Collections.binarySearch( floors, loc, new Comparator<Object>() {
					@Override public int compare(Object o1, Object o2) {
						Floor floor = (Floor)o1;
						UnitDouble v = (UnitDouble)o2;
						double v1 = floor.getWorkingZ().getValue( Geometry.LENGTH_UNIT );
						double v2 = v.getValue( Geometry.LENGTH_UNIT );
						return theUtil.compare( v1, v2, tol );
					}
				} );
				// Example with floors at 0, 3 and 6: loc 4 gives insertion point 2, so
				// binarySearch returns -3 and ix becomes 1, yielding floors 3 and 6. loc -1 gives
				// -1, so ix becomes -1 (below the lowest floor). loc 7 gives -4, so ix becomes 2,
				// the topmost floor.
				if ( ix < 0 ) { ix = -ix - 2; } //java returns -(insertion point)-1 if not found
				if (ix < 0)                  return new Floor[] {  null ,floors.get( 0 ) }; //below the lowest floor
				else if (ix == floors.size() - 1) return new Floor[] { floors.get( ix ), null  }; //on or above the topmost floor
				else                         return new Floor[] { floors.get( ix ), floors.get( ix + 1 ) };
			}
			
			/** Gets the elevated location of the junction.
			 * That is, the 3D point of the junction's location, elevated so that
			 * its height matches the relative location. */
			public static Point3d getElevatedLocation(EvdatorData vd, Junction junction) {
				Point3d loc = getBaseLocation(junction);
				
				double juncRelHt = getRelativeHeight(junction).getValue( Geometry.LENGTH_UNIT ); //value could be negative
				
				final Floor level = getLevel( vd, junction );
				if ( level == null ) {
					assert false;
					// With no level, the relative height is added straight to the base z.
					return new Point3d( loc.x, loc.y, loc.z + juncRelHt );
				}
				else {
					final double levelZ = level.getWorkingZ().getValue( Geometry.LENGTH_UNIT );
					final double levelHt = level.getLegacyHeight().getValue( Geometry.LENGTH_UNIT );
					
					double clampedHt;
					// The height is kept strictly inside the level. With working Z 10 and level
					// height 3: relative height 4 gives 12.97, -1 or 0 gives 10.03, and 1.5 gives
					// 11.5.
					if ( juncRelHt >= levelHt ) clampedHt = levelZ + levelHt*0.99;
					else if ( juncRelHt <= 0 ) clampedHt = levelZ + levelHt*0.01;
					else clampedHt = levelZ + juncRelHt;
					
					return new Point3d( loc.x, loc.y, clampedHt );
				}
			}
			
			/**
			 * Waypoints have no zone, so their level comes only from their own z, using the same
			 * active-floor fallback.
			 */
			public static Floor getLevel(EvdatorData vd, SegmentWaypoint waypoint) {
				final Floor[] floor = getSurroundingFloors(
					vd,
					new UnitDouble( waypoint.get(SegmentWaypoint.LOCATION).z, Geometry.LENGTH_UNIT ) );
				if ( floor[0] == null ) return vd.floors.getActive();
				else return floor[0];
			}
			
			private static Point3d getBaseLocation(SegmentWaypoint waypoint) {
				return waypoint.get( SegmentWaypoint.LOCATION );
			}
			
			public static UnitDouble getRelativeHeight(SegmentWaypoint waypoint) {
				// The same property name and default are used as for junctions, but the value is
				// read from SegmentWaypoint storage.
				final TypedProp<UnitDouble> RELATIVE_ELEVATION = TypedProps.build(
					"Junction.RELATIVE_ELEVATION",
					new UnitDouble( 0, SI.METER )
				).attrToProp();
				return (UnitDouble)SegmentWaypoint.PROP_TYPES.getStorage()
					.retrieveValue( waypoint, RELATIVE_ELEVATION, true );
			}
			
			public static Point3d getElevatedLocation(EvdatorData vd, SegmentWaypoint waypoint) {
				Point3d loc = getBaseLocation(waypoint);
				
				final Floor level = getLevel( vd, waypoint );
				final UnitDouble relHt = getRelativeHeight(waypoint);
				if ( level == null ) {
					assert false;
					return new Point3d(
						loc.x, loc.y, loc.z + relHt.get( Geometry.LENGTH_UNIT )
					);
				}
				else {
					// There is no lower clamp for waypoints. The upper cap is measured from the
					// waypoint's base z, not from the level's working Z. Example: working Z 10,
					// base z 10, level height 3, relative height 5 gives 15, which is capped to
					// 12.97.
					double height = level.getWorkingZ().add( relHt ).getValue( Geometry.LENGTH_UNIT );
					
					final double levelHt = level.getLegacyHeight().getValue( Geometry.LENGTH_UNIT );
					height = Math.min( height, loc.z + levelHt*0.99 );
					
					return new Point3d( loc.x, loc.y, height );
				}
			}
			
			/** Returns the segment's length.
			 * If the segment is a straight line (no waypoints),
			 * then the length is just the Euclidean distance between both terminals.
			 * If there are waypoints, the length is calculated by summing the
			 * distances between terminals and waypoints sequentially. */
			public static UnitDouble getAutoLength(EvdatorData vd, Segment seg) {
				double dist = 0;
				// Junction ends use getLocation, while waypoints use their legacy elevated points.
				// Example: A at (0,0,0), a waypoint at (3,4,0) and B at (3,4,5) give 5 + 5 = 10.
				if ( seg.getMembers(SegmentWaypoint.class).isEmpty() ) {
					dist = seg.get(Segment.JUNCTION_A).getLocation().distance(
						seg.get(Segment.JUNCTION_B).getLocation()
					);
				}
				else {
					ArrayList<Point3d> points = new ArrayList<>();
					points.add( seg.get(Segment.JUNCTION_A).getLocation() );
					for ( SegmentWaypoint wp : seg.getMembers(SegmentWaypoint.class) ) {
						points.add( getElevatedLocation(vd,wp) );
					}
					points.add( seg.get(Segment.JUNCTION_B).getLocation() );
					for ( int i = 1; i < points.size(); ++i ) {
						dist += points.get(i-1).distance( points.get(i) );
					}
				}
				return new UnitDouble( dist, Geometry.LENGTH_UNIT );
			}
		}
	}
}
