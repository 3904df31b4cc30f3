/*
 * Places a point on a room for a cursor tool. On mouse move, left press and some drags, it turns
 * the tool's final snaps into room locations and passes them to the setLoc callback. A left
 * release after a location was set calls createIfValid, and a right release cancels. Drag mode is
 * enabled only when both the plane function and the drag callback are given. During a long enough
 * left drag in that mode, snapping switches to a plane from getP0Plane and drag points go to
 * updateDrag. d_p0Set links location updates to the release and drag handling.
 */
package evdator.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;

import evdator.EvdatorApp;
import evdator.data.schematics.geom.ISchematicRoom;

public class RoomLocFunc<T extends CursorTool> extends AToolFunction<T> {
	/**
	 * Set by updateLocation when it reports a room or planar location, and cleared only after a
	 * left release calls createIfValid.
	 */
	private boolean d_p0Set = false;
	private final Function<T,Plane3d> d_getP0Plane;
	private final BiConsumer<T,Iterable<RoomSnapConstraint.Location>> d_setLoc;
	private final BiConsumer<T,Component> d_createIfValid;
	private final BiConsumer<T,Point3d> d_updateDrag;
	private final Consumer<T> d_cancel;
	private final BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> d_roomFilter;

	public RoomLocFunc(
			BiConsumer<T,Iterable<RoomSnapConstraint.Location>> setLoc, 
			BiConsumer<T,Component> createIfValid,
			BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> roomFilter) {
		// The short constructors pass null for the plane and drag callbacks, so drag mode stays
		// off for them.
		this(setLoc, null, null, createIfValid, null, roomFilter);
	}
	
	public RoomLocFunc(
			BiConsumer<T,Iterable<RoomSnapConstraint.Location>> setLoc, 
			BiConsumer<T,Component> createIfValid,
			Consumer<T> cancel,
			BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> roomFilter) {
		this(setLoc, null, null, createIfValid, cancel, roomFilter);
	}
	
	public RoomLocFunc(
			BiConsumer<T,Iterable<RoomSnapConstraint.Location>> setLoc, 
			Function<T,Plane3d> getP0Plane,
			BiConsumer<T,Point3d> updateDrag,
			BiConsumer<T,Component> createIfValid,
			Consumer<T> cancel,
			BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> roomFilter) {
		d_getP0Plane = getP0Plane;
		d_setLoc = setLoc;
		d_createIfValid = createIfValid;
		d_updateDrag = updateDrag;
		d_cancel = cancel;
		d_roomFilter = roomFilter;
	}
	
	@Override
	public Pair<SnapMode,IIsectFilter> getSnapInfo(T tool) {
		return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
	}

	@Override
	public Cursor getCursor(T tool) {
		return null;
	}
	
	private boolean isDragModeEnabled(T tool) {
		return d_getP0Plane != null && d_updateDrag != null;
	}
	
	/**
	 * True only in drag mode, after a location is set, while button 1 is dragging beyond the
	 * tool's tolerance.
	 */
	private boolean isSettingMeta(T tool) {
		return 
				isDragModeEnabled(tool) && 
				d_p0Set &&
				tool.isDragging(MouseEvent.BUTTON1) && tool.dragAboveTolerance(MouseEvent.BUTTON1);
	}
	
	@Override
	public ISnapConstraint getSnapConstraint(T tool) {
		// The plane is re-evaluated on each call. It serves as the fallback inside room snapping,
		// or as the sole constraint while dragging. Without a plane function, room snapping has no
		// fallback.
		final var emptyConstraint = d_getP0Plane != null ? new PlanarConstraint(d_getP0Plane.apply(tool)) : null;
		if(!isSettingMeta(tool)) {
			return new RoomSnapConstraint(EvdatorApp.getAppData(), emptyConstraint, d_roomFilter);
		} else {
			return emptyConstraint;
		}
	}
	
	private void updateLocation(T tool) {
		final var isects = tool.getP1().getFinalSnaps();
		// Preference order: room locations first. If there are none and a plane function exists, a
		// roomless location at the first snap's point is used. Otherwise a roomless +Z location at
		// the reference snap is used, and this last case leaves d_p0Set unchanged.
		if(!isects.isEmpty()) {
			final var locs = RoomSnapConstraint.mapSnapsToLocs(isects);
			if(!locs.isEmpty()) {
				d_setLoc.accept(tool, locs);
				d_p0Set = true;
				return;
			} else if(d_getP0Plane != null) {
				d_setLoc.accept(tool, List.of(new RoomSnapConstraint.Location(isects.iterator().next().isectPoint)));
				d_p0Set = true;
				return;
			}
		}
		d_setLoc.accept(tool, Collections.singleton(
				new RoomSnapConstraint.Location(null, GeomConstants.VEC3D_ZPOS, tool.getP1().referenceSnap, Optional.empty())));
	}
	
	@Override
	public void mouseMoved(T tool, MouseEvent e) {
		updateLocation(tool);
	}
	
	@Override
	public void mousePressed(T tool, MouseEvent e) {
		// Only the left button refreshes the location on press.
		if(e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		updateLocation(tool);
	}

	@Override
	public void mouseReleased(T tool, MouseEvent e) {
		// A right release cancels the tool and then the optional callback, whether or not a
		// location was set.
		if(e.getButton() == MouseEvent.BUTTON3) {
			tool.cancel();
			if(d_cancel != null) {
				d_cancel.accept(tool);
			}
			return;
		}
		// Creation needs a location set since the last creation and a left-button release; any
		// other release does nothing.
		if(d_p0Set && e.getButton() == MouseEvent.BUTTON1) {
			d_createIfValid.accept(tool, e.getComponent());
			d_p0Set = false;
		} else {
			return;
		}
	}
	
	@Override
	public void mouseDragged(T tool, MouseEvent e) {
		// Without drag mode, dragging acts like moving. In drag mode, before the drag qualifies,
		// the event is ignored.
		if(!isSettingMeta(tool)) {
			if(!isDragModeEnabled(tool)) {
				updateLocation(tool);
			}
			return;
		}
		// The final snap location may be null, in which case no drag update is sent.
		final var p1 = tool.getP1().getFinalSnapLocation();
		if(p1 != null) {
			d_updateDrag.accept(tool, p1);
		}
	}
}
