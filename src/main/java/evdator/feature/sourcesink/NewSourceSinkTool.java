/*
 * Model-view tool that places a new source/sink by snapping to a point inside a room accepted by
 * SourceSink's room filter. The first callback copies the snapped room, face normal and point into
 * the SourceSinkBuilder props. The second creates the object only when those props are valid. The
 * tool finishes once the builder reports COMPLETED, and reset, cancel and deactivate keep the
 * builder in step with the tool's lifecycle.
 */
package evdator.feature.sourcesink;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.RoomLocFunc;
import evdator.mv.tools.RoomSnapConstraint;
import evdator.mv.tools.EvdatorTool;

/**
 * Creates a new source/sink in the model view.
 */
public class NewSourceSinkTool extends EvdatorTool<SourceSinkBuilder> implements IConditionallyEnabledTool {

    public NewSourceSinkTool(ModelView mv) {
        super(mv,
                new RoomLocFunc<>(
                        (tool, locs) -> {
                            // capture room and normal
                            RoomSnapConstraint.Location loc = locs.iterator().next();
                            // Only the first snapped location is used.
                            tool.props().setLocation(loc.room, loc.normal, loc.loc);
                        },
                        (tool, comp) -> {
                            // create new source/sink
                            if (tool.props().isValid()) {
                                // When the builder props are not valid, the click does nothing.
                                tool.props().create(comp);
                            }
                        },
                        SourceSink.getRoomFilter()
                )
        );
        clearSnapInfo();
    }

    @Override
    protected void propsChanged(SourceSinkBuilder props, Object arg) {
        // Reacts only when the COMPLETED property changed; other builder edits leave the tool
        // running.
        if (props().aPropChanged(SourceSinkBuilder.COMPLETED)) {
            finish();
        }
    }

    @Override
    public void reset() {
        super.reset();
        // The builder is reset after the base tool so no half-entered location survives a reset.
        props().reset();
    }

    @Override
    public boolean cancel() {
        // The builder is cancelled before the base tool cancels, and the base result is returned
        // unchanged.
        props().cancel();
        return super.cancel();
    }

    @Override
    public void deactivate() {
        props().reset();
        super.deactivate();
    }

    @Override
    public boolean isEnabled(EvdatorData vd) {
        // Both conditions are needed: at least one room to place into and at least one source/sink
        // element defined; with either list empty the tool is disabled.
        return !vd.floors.flatten(SchematicRoom.class).isEmpty() &&
                !vd.getComponentData(SourceSinkElementData.GUID).flatten(SourceSinkElement.class).isEmpty();
    }
}
