package evdator.feature.comps;

import static evdator.Intl.intl;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypedProp;

import evdator.actions.CompElementActions;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.value.Schedule;
import evdator.gui.MerlinUDF;
import evdator.gui.ObjSources;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;

/**
 * Provides methods for creating components for use by selection ribbons and their related editor panels/connections
 * 
 */
public class SelectionRibbonHelper {

    /**
     * Creates a property connection for the specified property using guiComboBox
     * 
     * @param <T>
     * @param prop
     */
    public static <T> PropConnections.ComboPropConn<T> comboConn(TypedProp<T> prop) {
        // The combo box starts empty here; the connection is given the prop wrapped as a DefProp.
        var field = new guiComboBox<T>();
        return new PropConnections.ComboPropConn<T>(new CompElementActions.DefProp(prop), field);
    }

    /**
     * Creates a property connection for the specified property using MerlinUDF.
     * 
     * @param prop
     * @param unit
     */
    public static PropConnections.UDPropConnection udConn(TypedProp<UnitDouble> prop, int unit) {
        var field = new MerlinUDF(unit);
        return new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(prop), field);
    }

    /**
     * Creates a property connection for the specified property using guiDoubleField.
     * 
     * @param prop
     * @param range
     */
    public static PropConnections.DoublePropConn doubleConn(TypedProp<Double> prop, DoubleVR range) {
        var field = new guiDoubleField(range);
        return new PropConnections.DoublePropConn(new CompElementActions.DefProp<>(prop), field);
    }

    /**
     * Creates a property connection for the specified property using guiMultiStateCheckBox. The control can be used to
     * toggle a single value or multiple values.
     * 
     * @param prop
     */
    public static PropConnections.BoolPropConnection boolConn(TypedProp<Boolean> prop) {
        // An empty label gives a check box with no text beside it.
        return boolConn(prop, "");
    }

    /**
     * Creates a property connection for the specified property using guiMultiStateCheckBox. The control can be used to
     * toggle a single value or multiple values.
     * 
     * @param prop
     * @param label
     */
    public static PropConnections.BoolPropConnection boolConn(TypedProp<Boolean> prop, String label) {

        // Wraps the prop as a DefProp so the IObjectProp overload below builds the control.
        return boolConn(new CompElementActions.DefProp(prop), label);
    }

    /**
     * Creates a property connection for the specified property using guiMultiStateCheckBox. The control can be used to
     * toggle a single value or multiple values.
     * 
     * @param prop
     * @param label
     */
    public static PropConnections.BoolPropConnection boolConn(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop,
            String label) {
        var field = new guiMultiStateCheckBox(label);
        return new PropConnections.BoolPropConnection(prop, field);
    }

    /**
     * Creates a property connection for the specified property using ScheduleField
     * 
     * @param prop
     * @param name
     * @param unit
     * @param range
     */
    public static PropConnections.ScheduleProp scheduleConn(TypedProp<Schedule> prop, String name, int unit,
            UnitDoubleVR range) {

        var field = new ScheduleField(name, unit, range);
        return new PropConnections.ScheduleProp(new CompElementActions.DefProp<>(prop), field);
    }

    /**
     * Alters the preferred height of a component
     * 
     * @param comp
     * @param height
     */
    public static void alterHeight(Component comp, int height) {
        // Only the preferred size changes, and the current preferred width is kept. For example, a
        // preferred size of 120x24 with height 30 becomes 120x30.
        Dimension d = comp.getPreferredSize();
        comp.setPreferredSize(new Dimension(d.width, height));

    }

    /**
     * Alters the preferred width of a component
     * 
     * @param comp
     * @param width
     */
    public static void alterWidth(Component comp, int width) {
        // Keeps the current preferred height. For example, 120x24 with width 200 becomes 200x24.
        Dimension d = comp.getPreferredSize();
        comp.setPreferredSize(new Dimension(width, d.height));

    }

    /**
     * Returns a PropConnection that passes each of its update, bind, release and commit events to the specified
     * handler.
     * 
     * @param handler
     */
    public static PropConnections.IPropConnection getPropConnListener(
            Consumer<PropConnectionEventListenerEvent> handler) {

        // The returned connection edits no property. Bound objects and update events are not
        // passed on; the handler learns only which callback fired.
        return new PropConnectionEventListener(handler);
    }

    /**
     * Enum for possible handled events on a {@link PropConnectionEventListener}
     */
    public static enum PropConnectionEventListenerEvent {
        /**
         * One constant for each IPropConnection callback forwarded by the listener below.
         */
        UPDATE, BIND, RELEASE, COMMIT
    }

    /**
     * Forwards each callback to the handler as an enum constant, on whichever thread invokes the
     * callback.
     */
    private static class PropConnectionEventListener implements PropConnections.IPropConnection {

        private final Consumer<PropConnectionEventListenerEvent> handler;

        public PropConnectionEventListener(Consumer<PropConnectionEventListenerEvent> handler) {
            this.handler = handler;
        }

        @Override
        public void update(Events events) {
            handler.accept(PropConnectionEventListenerEvent.UPDATE);
        }

        @Override
        public void bind(Collection<IMerlinObj> objs) {
            handler.accept(PropConnectionEventListenerEvent.BIND);
        }

        @Override
        public void release() {
            handler.accept(PropConnectionEventListenerEvent.RELEASE);
        }

        @Override
        public void commit() {
            handler.accept(PropConnectionEventListenerEvent.COMMIT);
        }

    }

    /**
     * Creates a set of PropConnections for binding a location prop to ribbon.
     * 
     * @param <T>
     * @param floorProp The prop for editing the Floor part of this location
     * @param roomProp The prop for editing the Room part of this location
     * @param nullFloorName A string to represent a null floor in the floor box's drop-down menu
     * @param nullZoneName A string to represent a null zone in the zone box's drop-down menu
     */
    public static <T extends IMerlinObj> LocPanel newLocationPanel(TypedProp<Floor> floorProp,
            TypedProp<ISchematicRoom> roomProp, String nullFloorName, String nullZoneName) {

        // Both location fields are buttons that start with empty text.
        var levelFld = new HTMLBtn("");
        // Choices are the floors from ObjSources, with nullFloorName as the label for no floor.
        // The filter accepts every floor.
        var levelConn = new PropConnections.ObjectPropConn<>(floorProp, levelFld,
                vd -> ObjSources.getFloors(vd, nullFloorName), Filters.<Floor>acceptAll());

        var zoneFld = new HTMLBtn("");
        // Works like the level field, but offers zones labelled with nullZoneName.
        var zoneConn = new PropConnections.ObjectPropConn<>(roomProp, zoneFld,
                vd -> ObjSources.getZones(vd, nullZoneName), Filters.<ISchematicRoom>acceptAll());

        // The label is returned alongside the panel and is not added to it, so callers must place
        // it themselves.
        var locationLbl = guiUtil.lblProp(intl("Location"), intl("The Level and Zone containing the selected object."));

        var locationPnl = new guiPanel();
        GridBagHelper gbloc = new GridBagHelper(locationPnl);
        gbloc.add(levelFld, "(");
        gbloc.colSpace = 1;
        gbloc.add(zoneFld, ")");

        // List.of gives an immutable list that rejects nulls. The zone connection comes before the
        // level connection, and connectTo keeps this order.
        var conns = List.<PropConnections.IPropConnection>of(zoneConn, levelConn);
        return new LocPanel(locationLbl, locationPnl, conns);
    }

    /**
     * Encapsulates the label, panel and connections pertaining to the location property of an object.
     * <p>
     * This can be used to set up a connection for a ribbon (or other) editor
     * 
     * @param label
     * @param panel
     * @param conns
     */
    public record LocPanel(guiLabel label, guiPanel panel, List<PropConnections.IPropConnection> conns) {

        /**
         * Connects each IPropConnection to the specified EditorPanel
         * 
         * @param pnl
         */
        public void connectTo(SelectionEditorPanel.EditorPanel pnl) {
            // Adds the connections in list order, so the zone connection is added before the level
            // connection.
            conns.forEach(c -> {
                pnl.addConnection(c);
            });
        }
    }
}
