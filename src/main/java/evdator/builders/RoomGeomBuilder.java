/*
 * Turns a planar face into a SchematicRoom and merges it into the model as a single undoable
 * action. build reads the face boundary as line segments, builds a Model face from them and tags
 * every edge with group 1. It names the room from the model's room name generator and copies the
 * type, and for walled types the height, from the builder. Under the write lock, ADD cuts the new
 * area out of existing rooms and then inserts the room selected, while SUBTRACT only cuts. Every
 * room reported along the way is collected and passed to SchematicRoom.cleanup before Undo.end.
 */
package evdator.builders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.IResponder;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.SubtractAction;
import evdator.actions.Undo;
import evdator.data.INameGenerator;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;

public class RoomGeomBuilder implements PlanarGeomBuilder.IGeomBuilder
	{
	private final IResponder<String> d_responder;
	private final BooleanOp d_bo;
	
	public static enum BooleanOp { ADD, SUBTRACT }
	
	public RoomGeomBuilder(BooleanOp op, IResponder<String> responder)
		{
		d_bo = op;
		d_responder = responder;
		}
		
	@Override
	public void build(EvdatorData md, PlanarGeomBuilder builder, IGeom shape)
		{
		final IResponder<String> responder = d_responder;
		final BooleanOp op = d_bo;
		final INameGenerator nameGenerator = md.roomNameGen;
		
		//only support rooms for PLANE geoms now
		if(!(shape instanceof IPlanarFace face))
			return;
		
		//create room geometry
			List<ICurve> boundary = new ArrayList<>();
			face.getBoundary(boundary);
			List<LineSeg> bsegs = GeomUtil.getLineSegs(0.0, boundary);
			
			Collection<IParametric3D> boundaryParms = theUtil.map(bsegs, ls->new LineSeg3D(ls.p1, ls.p2));
		
			Model model = new Model();
			evdator.geom.GeomUtil.addFaceToModel(model, 0, face.getPlane(true), boundaryParms);
			
			// Every edge shares this one array, so all boundary edges carry the same group id 1.
			int[] boundaryid = {1};
			for(Edge edge : model.getEdges())
				edge.groups = boundaryid;
			
		//find next name
			final String name = nameGenerator.getCurrentName();
			
		//create schematic room
			nameGenerator.nextName();
			// The name was read before nextName advanced the generator, so this room takes the
			// current name and the next room gets the following one.
			SchematicRoom geom = new SchematicRoom(name, model);
				ISchematicRoom.Type type = builder.get(ISchematicRoom.TYPE);
				geom.setType(type);
				// Rooms whose type has no walls never get HEIGHT copied from the builder.
				if(type.hasWalls)
					geom.set(ISchematicRoom.HEIGHT, builder.get(ISchematicRoom.HEIGHT));
			
		//add the new room to the model
			try(EvdatorData.WriteLock lock = md.lockWrite())
				{
				//ok, just do the subtract stuff and then add
				final String actionName = 
						(op == BooleanOp.ADD) ?
						Intl.intl("New Room") :
						Intl.intl("Subtract Area");
				
				// Undo.begin and Undo.end bracket every step inside the lock, so the subtraction,
				// the insert and the cleanup undo as one named action.
				Undo.begin(actionName);
					
					List<SchematicRoom> toClean = new ArrayList<>();
					switch(op)
						{
						case ADD:
							addArea(md, geom, toClean::add);
							break;
						case SUBTRACT:
							subArea(md, geom, toClean::add);
							break;
						default:
							break;
						}
					// Cleanup runs once, after all subtraction and insertion, on every room
					// gathered by either path.
					SchematicRoom.cleanup(md, toClean);
				Undo.end(md);
				}//end of model lock
		}
	
	/**
	 * The new room is queued for cleanup first, and then cut from the other rooms before it is
	 * inserted and selected.
	 */
	private void addArea(EvdatorData md, SchematicRoom room, Consumer<? super SchematicRoom> toClean)
		{
		//clean up
		toClean.accept(room);
		
		//cut the new area from other rooms
		subArea(md, room, toClean);
		
		//add the new room
		NewCompUtil.addSchematicComp(md, true, new ISchematicComp[]{room});
		}
	
	/**
	 * Rooms that SubtractAction reports through toClean are the ones cleaned up later in build.
	 */
	private void subArea(EvdatorData md, SchematicRoom room, Consumer<? super SchematicRoom> toClean)
		{
		SubtractAction.subtract(EvdatorApp.getApp(), md, 0, toClean, room);
		}
	}
