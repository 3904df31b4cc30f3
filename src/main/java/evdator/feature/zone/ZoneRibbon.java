/*
 * Supplies the ribbon shown when the selection holds only rooms, made of three editor sections
 * created on first request. The type section edits level, type and height, and enables height only
 * for a present type that has walls. The property section edits the temperature schedule and its
 * local-override check box, resets to the simulation default when the override is cleared, and is
 * visible only for zone-type selections. The info section totals area and volume on a background
 * thread under a read lock and posts the results to the event thread. Sections get the selected
 * objects through bind and react to change events through update.
 */
package evdator.feature.zone;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.CompElementActions;
import evdator.actions.Undo;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.gui.MerlinUDF;
import evdator.gui.ObjSources;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

public class ZoneRibbon implements ISelectionRibbon {
    /**
     * This list is filled once by createSections and returned as is afterwards, so the same
     * section instances serve every selection.
     */
    private final ArrayList<SelectionEditorPanel.EditorPanel> d_sections = new ArrayList<>();
    
    
    private void createSections() {
        d_sections.add(new RoomTypeSect());
        d_sections.add(new RoomPropSect());
        d_sections.add(new RoomInfoSect());
    }
    
    @Override
    public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
        // Only the selection is consulted; the shared and unshared property sets are ignored.
        MerlinSelectionModel selection = Objects.requireNonNull(EvdatorApp.getAppData()).selection;
        return selection.isExclusive(SchematicRoom.class);
    }
    
    @Override
    public Collection<SelectionEditorPanel.EditorPanel> getSections() {
        // Sections are built lazily on the first request, and later calls return the same list.
        if (d_sections.isEmpty()) createSections();
        return d_sections;
    }
    
    
    private static class RoomTypeSect extends SelectionEditorPanel.EditorPanel {
        private static final long serialVersionUID = -7690179246229293050L;
        private final guiComboBox<ISchematicRoom.Type> d_type;
        private final guiUnitDoubleField d_fldHeight;
        private final guiLabel          d_labHeight;
        
        public RoomTypeSect() {
            HTMLBtn levelFld = new HTMLBtn("");
            // Binds the level button to the LEVEL property and offers every floor in the data as a
            // choice, with an accept-all filter.
            PropConnections.ObjectPropConn<Floor> levelConn = new PropConnections.ObjectPropConn<>(
                ISchematicRoom.LEVEL, levelFld, vd -> ObjSources.getFloors(vd, null), Filters.acceptAll()
            );
            
            // A null entry stands for a mixed selection and is shown as <mixed>. Any other type is
            // rendered as an HTML label from its name and description.
            d_type = guiUtil.newCombo(
                t -> (t == null) ? new Pair(Intl.intl("<mixed>"), null)
                                 : guiUtil.encodeToHtmlLabel(t.name,t.desc),
                ISchematicRoom.Type.values()
            );
            
            d_labHeight  = guiUtil.lblProp(SchematicRoom.HEIGHT);
            
            // The height field starts at 3.0 in metres and is bounded below by zero.
            d_fldHeight = new MerlinUDF(3.0, DoubleVR.above(0.0, true), SI.METER);
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(guiUtil.lblProp(ISchematicRoom.LEVEL), levelFld,        0);
            gb.addRow(guiUtil.lblProp(ISchematicRoom.TYPE),  d_type,          1.0);
            gb.addRow(d_labHeight,                   d_fldHeight,   1.0);
            
            addConnection(levelConn);
            
            CompElementActions.DefProp<IMerlinObj, ISchematicRoom.Type> typeProp;
            // The type is written through TYPE_WITH_HEIGHT. The same prop object is reused below
            // to read the current type when deciding whether height is editable.
            typeProp = new CompElementActions.DefProp<>(ISchematicRoom.TYPE_WITH_HEIGHT);
            addConnection(new PropConnections.ComboPropConn<>(typeProp, d_type));
            addConnection(new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(ISchematicRoom.HEIGHT), d_fldHeight));
            
            // This is a read-only connection: commit writes nothing, and it only keeps the height
            // field's enabled state in step with the selected type.
            addConnection(new PropConnections.IPropConnection() {
                private Collection<IMerlinObj> d_objs;
                
                @Override
                public void bind(Collection<IMerlinObj> objs) {
                    d_objs = objs;
                    // Passing null events forces a refresh right after binding.
                    update(null);
                }
                
                @Override public void commit() {}
                
                @Override
                public void release() {
                    // After release, the connection holds an empty list rather than the previous
                    // selection.
                    d_objs = Collections.emptyList();
                } //release()
                
                @Override
                public void update(Events events) {
                    // Recomputes only on the initial bind or when some room's TYPE changed on the
                    // general channel.
                    if (events == null || events.getEvents(ISchematicRoom.class)
                            .hasChangedObjs(EventChannel.EVT_GENERAL, ISchematicRoom.TYPE)) {
                        PropValue<ISchematicRoom.Type> type;
                        type = typeProp.get(EvdatorApp.getAppData(),d_objs);
                        // An empty type value, such as for a mixed selection, disables the field.
                        // Otherwise the field is enabled exactly when the type has walls.
                        d_fldHeight.setEnabled(type.map(t->t.hasWalls).orElse(false));
                    }
                } //update()
                
            }); //addConnection()
        } //<init>()
    } //class RoomTypeSect
    
    
    private static class RoomPropSect extends SelectionEditorPanel.EditorPanel {
        private static final long serialVersionUID = -7690179246229293050L;
        /**
         * The schedule field is 14 wide and its values are unbounded.
         */
        private final ScheduleField d_fldTemp = new ScheduleField(SchematicRoom.TEMPERATURE_SCHEDULE.name,14, UnitDoubleVR.UNBOUNDED);
        /**
         * The check box label is the schedule's name. Checked means the rooms define their
         * temperature locally.
         */
        private final guiMultiStateCheckBox tempOverwrite = new guiMultiStateCheckBox(String.format(Intl.intl("%s:"), SchematicRoom.TEMPERATURE_SCHEDULE.name));
        private final guiMultiStateCheckBox pressureOverwrite;
        
        public RoomPropSect() {
            tempOverwrite.setToolTipText(
                "<html>"+Intl.intl("Temperature for this zone.<br>Determined by simulation parameters unless overwritten with constant or schedule value.")
            );

            CompElementActions.DefProp<IMerlinObj, Schedule> scheduleProp = new CompElementActions.DefProp<>(SchematicRoom.TEMPERATURE_SCHEDULE);
            
            TempConne tempConn = new TempConne(d_fldTemp,scheduleProp);

            // Ties the schedule field's status to the override check box.
            LinkStatus.link(tempOverwrite, d_fldTemp);


            // Apply is overridden so that the flag change and any schedule reset form a single
            // undo step.
            PropConnections.BoolPropConnection checkboxPropConn = new PropConnections.BoolPropConnection(new CompElementActions.DefProp<>(SchematicRoom.TEMP_DEFINEDLOCALLY), tempOverwrite){
                @Override
                public void apply(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, Boolean val) {
                    Undo.begin(Intl.intl("Set Temperature Schedule Overwrite"));
                    EvdatorData md = EvdatorApp.getApp().getData();

                    // The flag is written first. The check box is then read to decide whether the
                    // schedule must be reset.
                    prop.set(md, objs, val);
                    
                    // - Without an overwrite, fall back to the default zone temperature.
                    if(!tempOverwrite.isSelected()){
                        SimParamsProps simData = EvdatorApp.getAppData().getComponentData(SimParamsFeature.GUID);
                        d_fldTemp.setValue(
                            Schedule.newConstant(simData.get(SimParamsProps.defaultZoneTemp))
                        );   
                        // Writes the reset schedule to the rooms. Clearing the override therefore
                        // immediately replaces any local schedule with the default constant.
                        scheduleProp.set(md, objs, d_fldTemp.getValue());
                    }                         

                    // Ending the undo group after both writes means one undo reverts them
                    // together.
                    Undo.end(EvdatorApp.getApp().getData());
                } 
            };

            // The pressure row is display only: checked, disabled and labelled Variable, with no
            // property connection.
            pressureOverwrite = new guiMultiStateCheckBox(Intl.intl("Pressure:"));
            guiLabel pressureVariable = new guiLabel(Intl.intl("Variable"));
            LinkStatus.link(pressureOverwrite, pressureVariable);
        
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(tempOverwrite,  d_fldTemp);
            gb.addRow(pressureOverwrite, pressureVariable); 
            
            pressureOverwrite.setSelected(true);
            pressureOverwrite.setEnabled(false);
            pressureVariable.setEnabled(false);
            
            addConnection(tempConn);
            addConnection(checkboxPropConn);
        }//<init>()

        /**
         * Shows the section only when the selected objects uniformly have type ZONE. A mixed or
         * other type hides it.
         */
        private void updateState() {
            Collection<IMerlinObj> objs = getObjects();
            PropValue<ISchematicRoom.Type> type = CompositePropertyUtil.getValue(ISchematicRoom.TYPE,objs);
            setVisible(type.map(t -> t == ISchematicRoom.Type.ZONE).orElse(false));
        } //updateState()
        
        @Override
        public void bind(Collection<IMerlinObj> objs) {
            super.bind(objs);
            // Visibility is evaluated after the superclass has bound the new objects, so
            // getObjects returns the current selection.
            updateState();
        }
        
        @Override
        public void update(Events events) {
            super.update(events);
            // Any changed room triggers a re-evaluation, since a type change can show or hide the
            // section.
            if (events.getEvents(ISchematicRoom.class).hasChangedObjs()) {
                updateState();
            }
        }
        //---------------
        // INTERNAL CLASS : TempConne

        /** Special ScheduleProp that preemptively commits temp changes. */
        private class TempConne extends PropConnections.ScheduleProp {
            public TempConne(
                ScheduleField control,
                CompElementActions.IObjectProp<IMerlinObj, Schedule> prop
            ) {
                super(prop,control);
            }
            
            public void commitSoTempCanUpdate() {
                // Forces a commit of the field's value while the connection runs locked.
                runWhileLocked(() -> forceCommit());
            }
            
            @Override
            public void update(Events events) {
                super.update(events);
                // On simulation-parameter or selection change events, shows the default constant
                // when the first room from the selection's iterator has no local temperature. This
                // mirrors what the feature's observer writes to the data.
                if (events.getEvents(EvdatorData.class).containsChange(EvdatorData.SIM_PARAMS_CHANGED) ||
                    events.getEvents(SchematicRoom.class).containsChange(EvdatorData.SELECTION_CHANGED)) {
                    
                    MerlinSelectionModel sel = Objects.requireNonNull(EvdatorApp.getAppData()).selection;
                    Set<SchematicRoom> room = sel.getSelected(SchematicRoom.class);
                    if (!room.iterator().next().getTempDefinedLocally()){
                        SimParamsProps simData = EvdatorApp.getAppData().getComponentData(SimParamsFeature.GUID);
                        d_fldTemp.setValue(
                        Schedule.newConstant(simData.get(SimParamsProps.defaultZoneTemp))
                        );
                    }
                }
            }
        }
    } //class RoomPropSect
    
    
    private static class RoomInfoSect extends SelectionEditorPanel.EditorPanel {
        private static final long serialVersionUID = -7471856652914712994L;
        private final guiUnitDoubleField d_fldVolume,
                               d_fldArea;
        
        /**
         * Marks the most recently started updater thread. Each background run compares it with
         * itself and stops once it is replaced; it is volatile so those threads see the
         * replacement.
         */
        private volatile Thread d_lastUpdaterThread = null;
        
        private final guiLabel d_labVolume = guiUtil.lbl(
            Intl.intl("Volume:"),
            Intl.intl("The total volume of the selection.")
        );
        
        private final guiLabel d_labArea = guiUtil.lbl(
            Intl.intl("Area:"),
            Intl.intl("The total floor area of the selection.")
        );
        
        
        public RoomInfoSect() {
            // The codes 16 for volume and 2 for area match the getUnit arguments used when a total
            // falls back to zero.
            d_fldVolume = new MerlinUDF(16);
            d_fldVolume.setEditable(false);
            d_fldArea = new MerlinUDF(2);
            d_fldArea.setEditable(false);
            
            Dimension preferredSize = d_fldArea.getPreferredSize();
            // Both fields take the area field's preferred size widened by 15 percent, for example
            // 100 becomes 115, so the two rows align.
            preferredSize.width = (int)(preferredSize.width * 1.15);
            d_fldVolume.setPreferredSize(preferredSize);
            d_fldArea.setPreferredSize(preferredSize);
            
            guiPanel p = new guiPanel(new GridBagLayout());
            GridBagUtil.add(p, d_labVolume,  1, 0, 1, 1, 0, 3, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldVolume,  2, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);
            
            GridBagUtil.add(p, d_labArea,    1, 1, 1, 1, 3, 3, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldArea,    2, 1, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);
            
            setLayout(new BorderLayout());
            add(p, "Center");
            
            addConnection(new Updater());
        } //<init>()
        
        public void addToLayout(GridBagHelper gb) {
            // Keeps the column spacing and pushes 3 as the other spacing for these two rows;
            // popSpacing restores the previous values.
            gb.pushSpacing(gb.colSpace, 3);
            gb.addRow(d_labArea,d_fldArea,1.0,0);
            gb.addRow(d_labVolume,d_fldVolume,1.0,0);
            gb.popSpacing();
        } //addToLayout()
        
        /**
         * Sums prop over the leaf objects under objs and skips values that are non-uniform or
         * null. It returns zero in defUnit when nothing was summed or when a newer updater has
         * taken over.
         */
        private UnitDouble accumulateUD(
            TypedProp<UnitDouble> prop,
            Collection<IMerlinObj> objs,
            Unit defUnit
        ) {
            UnitDouble udSum = null;
            // Composites are expanded so the totals come from leaf objects.
            Collection<IMerlinObj> dColl = MerlinUtil.flattenComposites(objs);            

            for (IMerlinObj leaf : dColl) {                    
                //- A newer updater has taken over; abandon this computation.
                if(d_lastUpdaterThread != Thread.currentThread())                                   
                    return new UnitDouble(0.0, defUnit);

                PropValue<UnitDouble> property;

                // For volume, rooms flagged for manual volume contribute their manual value
                // instead of the computed one. Area always uses the property itself.
                if(prop == ISchematicRoom.VOLUME && leaf.get(ISchematicRoom.USE_MANUAL_VOLUME)) {
                    property = leaf.getWithDetails(ISchematicRoom.MANUAL_VOLUME);
                } else{
                    property = leaf.getWithDetails(prop);
                }
                
                if(!property.isUniform() || property.get() == null) continue;
                UnitDouble ud = property.get();
                                

                // The first value found starts the sum and later ones are added to it, for example
                // 20 and 30 give 50.
                if(udSum == null) udSum = ud; 
                else udSum = udSum.add(ud);                 
            }//for leaf : dColl
            
            if(udSum == null)
                udSum = new UnitDouble(0.0, defUnit);
                        

            return udSum;
        } //accumulateUD()

        /**
         * Adds an asterisk and an explanatory tooltip to the volume label when any leaf in the
         * selection uses a manual volume. Otherwise it restores the plain label.
         */
        private void addAsteriskToLabel(Collection<IMerlinObj> objs){
            boolean zoneWithCustomizedVol = MerlinUtil.flattenComposites(objs)
            .stream()
            .anyMatch(obj -> obj.get(ISchematicRoom.USE_MANUAL_VOLUME));
            if(zoneWithCustomizedVol){
                d_labVolume.setText(Intl.intl("<html>Volume<sup>*</sup>:"));
                d_labVolume.setToolTipText(Intl.intl("The total volume of the selection. *Includes custom volume zone."));
            }else{
                d_labVolume.setText(Intl.intl("Volume:"));
                d_labVolume.setToolTipText(Intl.intl("The total volume of the selection."));
            }
        }
        
        /** Separate Runnable for updating stats; allows GUI to remain responsive during
         * long computations.
         */
        private class PropUpdater implements Runnable {

            private final Collection<IMerlinObj> d_elements;
            
            public PropUpdater(Collection<IMerlinObj> elements) {
                d_elements = elements;
            }
            
            
            @Override
            public void run() {
                EvdatorData vd = EvdatorApp.getAppData();
                // The read lock is held across both totals so they come from one data state. It is
                // released when the try block exits.
                try (EvdatorData.ReadLock lock = vd.lockRead()) {
                    UnitSystem us = EvdatorApp.getApp().getUnitSystem();

                    // Area is summed before volume, and either call may return zero early if this
                    // thread has been superseded.
                    UnitDouble area = accumulateUD(ISchematicRoom.AREA, d_elements, us.getUnit(2));                    
                    UnitDouble volume = accumulateUD(ISchematicRoom.VOLUME, d_elements, us.getUnit(16));                    
                    // A superseded thread drops its results, including any zeros returned on
                    // bail-out, instead of overwriting newer values.
                    if (d_lastUpdaterThread != Thread.currentThread()) return;

                    // Fields and the label are updated only on the event dispatch thread.
                    EventQueue.invokeLater(() -> {
                        d_fldArea.setValue(area);
                        d_fldVolume.setValue(volume);
                        addAsteriskToLabel(d_elements);
                    });
                }
            } //run()
            
        } //class PropUpdater
        
        
        /**
         * Each bind and each update starts a fresh PropUpdater thread; commit writes nothing
         * because both fields are read-only.
         */
        private class Updater implements PropConnections.IPropConnection {
            private Collection<IMerlinObj> d_objs;
            

            @Override
            public void bind(Collection<IMerlinObj> objs) {
                d_objs = objs;
                update(null);
            }

            @Override public void commit() { }
            
            @Override
            public void release() {
                d_objs = Collections.emptyList();
                // Clearing the marker makes any running updater stop at its next check and discard
                // its results.
                d_lastUpdaterThread = null;
            }
            
            @Override
            public void update(Events events) {
                // The marker is replaced before start, so the new thread sees itself as current.
                // Earlier threads are not interrupted; they stop at their next comparison.
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }
            
        } //class Updater implements IPropConnection
        
    } //class RoomInfoSect
    
    
} //class ZoneRibbon
