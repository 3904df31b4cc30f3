/*
 * A snap constraint that prefers hits on schematic rooms. Each snap query holds a read lock on the
 * data for its duration, searches for intersections with rooms accepted by the room filter and the
 * snap filter, and falls back to the optional backup constraint when none are found.
 * mapSnapsToLocs turns room snaps into Location values, which RoomLocFunc passes to its tool
 * callback. Transforms leave the constraint unchanged.
 */
package evdator.mv.tools;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;

public class RoomSnapConstraint implements ISnapConstraint {
	public final EvdatorData md;
	public final ISnapConstraint backupConstraint;
	public final Predicate<IsectInfo> snapFilter;
	public final BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> roomFilter;
	
	/**
	 * A null room marks a location not on any room (isValid is false). The component is present
	 * only when the snap carried one.
	 */
	public static class Location {
		public final ISchematicRoom room;
		public final Vector3d normal;
		public final Point3d loc;
		public final Optional<ISchematicRoom.IComponent> component;
		public Location(ISchematicRoom room, Vector3d normal, Point3d loc, Optional<ISchematicRoom.IComponent> component) {
			this.room = room;
			this.normal = normal;
			this.loc = loc;
			this.component = component;
		}
		public Location(Point3d loc) {
			this(null, GeomConstants.VEC3D_ZPOS, loc, Optional.empty());
		}
		public boolean isValid() {
			return room != null;
		}
		public boolean isOnWall() {
			// True only when a room exists and the component is a wall component.
			return room != null && theUtil.cast(component, ISchematicRoom.IWallComponent.class).isPresent();
		}
	}
	
	public RoomSnapConstraint(
			EvdatorData md, 
			ISnapConstraint backupConstraint, 
			BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> roomFilter) {
		// The default snap filter accepts only face hits whose normal supplier exists and yields a
		// vector of nonzero length.
		this(md, backupConstraint, roomFilter, isect -> 
			isect.searchType.fromFace && 
			isect.getFaceNormal != null && 
			isect.getFaceNormal.get().lengthSquared() > 0.0);
	}
	
	public RoomSnapConstraint(
			EvdatorData md, 
			ISnapConstraint backupConstraint, 
			BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> roomFilter, 
			Predicate<IsectInfo> snapFilter) {
		this.md = md;
		this.backupConstraint = backupConstraint;
		this.snapFilter = snapFilter;
		this.roomFilter = roomFilter;
	}
	
	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir, Point3d rayBegin, Vector3d rayDir) {
		// The lock is released in finally, so it is freed even when the search throws.
		final var shared = md.lockRead();
		try {
			final var iis = findRoomIsects(validateProgress, rayBegin, rayDir);
			// With no room hits, the backup constraint answers; without a backup, the result is
			// null.
			if(iis.isEmpty()) {
				return backupConstraint != null ? backupConstraint.snapRay(validateProgress, viewDir, rayBegin, rayDir) : null;
			}
			// The first intersection in the collection's order becomes the snapped point.
			final var rayPoint = iis.iterator().next().isectPoint;
			final var res = new Pair<>(rayPoint, iis);
			return res;
		} finally {
			shared.close();
		}
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
		final var shared = md.lockRead();
		try {
			// A point snap searches straight down, along -Z, from p.
			final var isects = findRoomIsects(validateProgress, p, GeomConstants.VEC3D_ZNEG);
			if(!isects.isEmpty()) {
				return isects;
			}
			// Unlike snapRay, this returns an empty list rather than null when there is no backup.
			return backupConstraint != null ? backupConstraint.snapPoint(validateProgress, p) : Collections.emptyList();
		} finally {
			shared.close();
		}
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir) {
		final var shared = md.lockRead();
		try {
			if(snaps.isEmpty()) {
				return snaps;
			}
			
			// Each kept snap must be as near as the first, or one of the pair must lack proximity.
			// Nearness means z-distance within 1e-6 of the first's: with the first at 2.0, a snap
			// at 2.0000005 passes and one at 2.1 is dropped. The snap must also be a room accepted
			// by both filters. validateProgress runs once per snap.
			final var first = snaps.iterator().next();
			final var roomSnaps = theUtil.preFilter(snaps, IsectInfo.class,
					snap -> {
						validateProgress.run();
						return 
								(first.prox == null || 
								 snap.prox == null || 
								 theUtil.le(snap.prox.getZDist(), first.prox.getZDist(), 1.0e-6)) &&
								snap.obj instanceof ISchematicRoom &&
								roomFilter.test((ISchematicRoom)snap.obj, (ISchematicRoom.IComponent)snap.elements.getElement(ISchematicRoom.COMPONENT_ELEMENT).orElse(null)) && 
								snapFilter.test(snap);
					});
			if(!roomSnaps.isEmpty()) {
				return roomSnaps;
			} else {
				// If no given snap is usable, the search is repeated from the first snap's point
				// along projectionDir, or along -Z when that is null.
				final var searchDir = projectionDir != null ? projectionDir : GeomConstants.VEC3D_ZNEG;
				var roomIsects = findRoomIsects(validateProgress, snaps.iterator().next().isectPoint, searchDir);
				if(!roomIsects.isEmpty()) {
					return roomIsects;
				}
				// With a backup, its result is returned, or the original snaps if the backup finds
				// nothing. Without a backup, an empty list is returned.
				if(backupConstraint != null) {
					roomIsects = backupConstraint.snapPoint(validateProgress, snaps, projectionDir);
					if(!roomIsects.isEmpty()) {
						return roomIsects;
					} else {
						return snaps;
					}
				} else {
					return Collections.emptyList();
				}
			}
		} finally {
			shared.close();
		}
	}
	
	private Collection<IsectInfo> findRoomIsects(
			Runnable validateProgress,
			Point3d rayBegin, 
			Vector3d rayDir) {
		// RoomToolUtil applies the room filter, and this constraint's snap filter is applied on
		// top.
		return theUtil.filter(
				RoomToolUtil.findRoomIsects(md, validateProgress, rayBegin, rayDir, roomFilter), 
				snapFilter);
	}

	@Override
	public ISnapConstraint transform(Matrix4d xform) {
		// The same instance is returned for any matrix, and the backup constraint is not
		// transformed.
		return this;
	}
	
	public static Collection<Location> mapSnapsToLocs(Collection<IsectInfo> isects) {
		if(!isects.isEmpty()) {
			// Only room snaps with a face-normal supplier become Locations. Each carries the hit
			// point and, when present, the component element.
			return theUtil.map(theUtil.preFilter(isects, IsectInfo.class, snap -> 
							snap.obj instanceof ISchematicRoom &&
							snap.getFaceNormal != null), 
						snap -> {
							final var room = (ISchematicRoom)snap.obj;
							return new Location(
									room, 
									snap.getFaceNormal.get(), 
									snap.isectPoint, 
									snap.elements.getElement(ISchematicRoom.COMPONENT_ELEMENT));
						});
		} else {
			return List.of();
		}
	}
}
