/*
 * Builds the selection ribbon, a Swing panel that shows a different set of editor sections
 * depending on what is selected. getActivePanels makes the choice. With nothing selected it
 * returns four global option panels. Otherwise it compares the properties every selected object
 * supports (intersection) with those at least one supports (union), and uses them to pack name,
 * visibility, material, color and opacity rows into small panels of at most three rows. It then
 * appends ribbon-provided editors and adds bounds, level and imported-geometry sections by object
 * type. updateLayout rebuilds the visible sections on the event thread, and each section binds its
 * widgets to model properties through connection objects, some of which wrap values (percent
 * opacity, level options in undo steps).
 */
package evdator.mv.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.NewGroup;
import evdator.actions.SetActiveFloor;
import evdator.actions.SetWorkingGroup;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.Visibility;
import evdator.actions.floorextract.GenerateModelFromBIM;
import evdator.data.CompositePropertyUtil;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.IOpacity;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.MerlinSelectionModel;
import evdator.data.NamedMerlinObj;
import evdator.data.Opacity;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.FloorOptions;
import evdator.feature.ahs.AHSPoint;
import evdator.feature.comps.INameRibbonPropProvider;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.ducts.Segment;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.results.DataNode;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.MaterialBtn;
import evdator.gui.MerlinUDF;
import evdator.gui.NodeComboBox;
import evdator.gui.NodeComboModel;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

/**
 * Named sections are built once in the constructor and reused on every selection change; only the
 * small property row panels are created anew by each getActivePanels call.
 */
public final class SelectionRibbonEditorPanel extends SelectionEditorPanel<ISelectionRibbon>
{
    static final long serialVersionUID = 1;

    /**
     * Both level sections are offered together, and only when all selected objects share the
     * working Z and both Z filter properties.
     */
    private final EditorPanel d_floorSect;
    private final EditorPanel d_floorSect2;
    private final BoundsSect d_boundsSect;
    private final EditorPanel d_sceneGeomSect;
    private final NewCompGroupPnl d_newCompGroupPnl;
    private final FloorSortPnl d_floorSortPnl;
    private final ActiveFloorPnl d_activeFloorPnl;
    /**
     * The global variant is shown with an empty selection; the selection variant is shown when
     * imported geometry properties are shared.
     */
    private final EditorPanel d_generateModelFromBIM;
    private final EditorPanel d_generateModelFromBIMSel;

    /**
     * Every section field is assigned before updatePanels and updateLayout run, because
     * getActivePanels returns these fields and would otherwise put nulls into the active list.
     */
    public SelectionRibbonEditorPanel(EvdatorData vd)
    {
        // The supplier defers the lookup of ISelectionRibbon components until the base class asks
        // for them.
        super(vd, () -> EvdatorApp.getApp().getComponents(ISelectionRibbon.class));
        d_newCompGroupPnl = new NewCompGroupPnl(vd);
        d_floorSortPnl = new FloorSortPnl(vd);
        d_activeFloorPnl = new ActiveFloorPnl(vd);
        d_generateModelFromBIM = new GenerateModelSect(true);
        d_generateModelFromBIMSel = new GenerateModelSect(false);

        d_floorSect = new FloorSect();
        d_floorSect2 = new FloorSect2();
        d_boundsSect = new BoundsSect();
        d_sceneGeomSect = new SceneGeomPnl();

        updatePanels();
        updateLayout();
    }

    // Reference label used to match component heights
    private static final guiLabel s_dmyLbl = new guiLabel("blah");

    /**
     * Keeps the component's preferred width but sets its height two pixels below the reference
     * label's, e.g. a label 16 px tall gives 14 px, so combo boxes line up with label rows.
     */
    private static void adjustHeight(JComponent comp)
    {
        comp.setPreferredSize(new Dimension(
            comp.getPreferredSize().width,
            s_dmyLbl.getPreferredSize().height-2));
    }

    @Override
    protected List<EditorPanel> getActivePanels(Set<IMerlinObj> objs)
    {
        // List order is display order, since updateLayout adds sections in the order given here.
        List<EditorPanel> activePanels = new ArrayList<>();
        MerlinSelectionModel sel = d_md.selection;
        // With no selection only the global option panels apply, so all property logic below is
        // skipped.
        if(objs.isEmpty())
        {
            activePanels.add(d_floorSortPnl);
            activePanels.add(d_newCompGroupPnl);
            activePanels.add(d_activeFloorPnl);
            activePanels.add(d_generateModelFromBIM);
            return activePanels;
        }

        // Example: object A supports NAME and MATERIAL, B supports only NAME; the intersection is
        // {NAME} and the union is {NAME, MATERIAL}, and the row tests below use one or both sets.
        final Set<TypedProp<?>> propTypes = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.INTERSECTION, objs);
        final Set<TypedProp<?>> unshared = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.UNION, objs);

        // This first row panel is not yet in activePanels; it only gets there through
        // prepareNewPropRow or finalizePropPnl.
        GridBagHelper propgb = new GridBagHelper(new EditorPanel());
        propgb.rowSpace = 1;

        // Name is added with key 0 and visibility with 50, and providers add their own adders into
        // the same sequence; traverse below turns each adder into a row.
        GroupedSequence nameRoot = new GroupedSequence("nameRoot", 0, null);
        if(shouldAddNameProp(propTypes, unshared))
            nameRoot.add(0, (INameRibbonPropProvider.INameRibbonPropAdder)(panel, rowPropgb) ->
                addNameProp(panel, rowPropgb, objs.stream().allMatch(obj -> EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj))));
        if(shouldAddVisibilityProp(propTypes, unshared))
            nameRoot.add(50, (INameRibbonPropProvider.INameRibbonPropAdder)SelectionRibbonEditorPanel::addVisibilityProp);

        // Allow for components to input properties
        for(INameRibbonPropProvider provider : EvdatorApp.getApp().getComponents(INameRibbonPropProvider.class))
        {
            // A provider adds its rows only if it accepts the shared and union property sets of
            // this selection.
            if(provider.isEnabled(propTypes, unshared))
                provider.addPropAdders(nameRoot);
        }

        // A final alias is needed because propgb is reassigned later and the traverse lambda may
        // only capture an effectively final variable.
        final GridBagHelper namePropgb = propgb;
        nameRoot.traverse(seq ->
        {
            Object data = seq.current.data;
            if(data instanceof INameRibbonPropProvider.INameRibbonPropAdder)
            {
                // One row per property adder
                GridBagHelper rowPropgb = prepareNewPropRow(namePropgb, activePanels, 1);
                // The cast holds because every helper here wraps an EditorPanel, both the first
                // one and those prepareNewPropRow creates.
                EditorPanel panel = (EditorPanel)rowPropgb.getPanel();
                INameRibbonPropProvider.INameRibbonPropAdder adder = (INameRibbonPropProvider.INameRibbonPropAdder)data;
                adder.add(panel, rowPropgb);
            }
        });

        // colorCount is the number of rows (0 to 3) the material, color and opacity additions will
        // add. Example: with two name-section rows already placed and all three color rows due, 2
        // + 3 > 3, so the current panel is closed and a new one starts.
        int colorCount = 0;
        if(testMaterialProp(propTypes, unshared)) ++colorCount;
        if(testColorProp(propTypes)) ++colorCount;
        if(testOpacityProp(propTypes)) ++colorCount;
        propgb = prepareNewPropRow(propgb, activePanels, colorCount);
        // Each add method repeats the test counted above, so the rows added match colorCount
        // exactly.
        addMaterialProp(propTypes, unshared, propgb);
        addColorProp(propTypes, propgb, sel);
        addOpacityProp(propTypes, propgb);
        // Closes the last row panel, skipping it if it ended with no rows.
        finalizePropPnl(propgb, activePanels);

        // Load from ribbons
        activePanels.addAll(loadEditorsFromRibbons(propTypes, unshared));

        // Geometry Section
        for(IMerlinObj ice : objs)
        {
            // One geometry source is enough to show the bounds section; the break keeps it from
            // being added twice.
            if(ice instanceof IMerlinGeomSrc)
            {
                activePanels.add(d_boundsSect);
                break;
            }
        }

        if(propTypes.contains(Floor.WORKING_Z) && propTypes.contains(Floor.ZMIN_FILTER) && propTypes.contains(Floor.ZMAX_FILTER))
        {
            activePanels.add(d_floorSect);
            activePanels.add(d_floorSect2);
        }

        // No bounds for flow paths, AHS points, result leaves or duct segments
        if(filter(objs, FlowPath.class).size() > 0)
            activePanels.remove(d_boundsSect);

        if(filter(objs, AHSPoint.class).size() > 0)
            activePanels.remove(d_boundsSect);
        if(filter(objs, DataNode.VisLeaf.class).size() > 0)
            activePanels.remove(d_boundsSect);
        if(filter(objs, Segment.class).size() > 0)
            activePanels.remove(d_boundsSect);

        // Both imported-geometry properties must be in the intersection, so every selected object
        // has to support them.
        if(propTypes.contains(ImportedGeom.PROP_OBJECT_TYPE) && propTypes.contains(ImportedGeom.PROP_IMPORTED_TYPE))
        {
            activePanels.add(d_sceneGeomSect);
            activePanels.add(d_generateModelFromBIMSel);
        }

        return activePanels;
    }

    @Override
    protected void updateLayout()
    {
        // Deferred to the event queue so the tree is rebuilt on the Swing thread after the current
        // event. Every section, the first included, is preceded by a separator.
        EventQueue.invokeLater(() -> {
            // Put each editor pane as a "section"
            this.removeAll();
            for(EditorPanel panel : d_activePanels)
            {
                addSeparator();
                addSection(panel);
            }

            // Reapplies the current look and feel across the rebuilt tree, including sections
            // created since the last layout.
            SwingUtilities.updateComponentTreeUI(this);
        });
    }

    /**
     * The name row is shown when every selected object supports NAME; the union set is not
     * consulted.
     */
    private static boolean shouldAddNameProp(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared)
    {
        return shared.contains(NamedMerlinObj.NAME);
    }

    /**
     * Widens the name field to 1.5 times its default preferred width (100 px becomes 150 px) and
     * binds it to the name property through the panel's connection list.
     */
    private static void addNameProp(EditorPanel panel, GridBagHelper propgb, boolean editable)
    {
        guiTextField fldName = new guiTextField();
        Dimension d = fldName.getPreferredSize();
        fldName.setPreferredSize(new Dimension((int)(1.5*d.width), d.height));
        fldName.setEditable(editable);
        panel.addConnection(new PropConnections.NamePropConnection(fldName));
        propgb.addRow(guiUtil.lblProp(NamedMerlinObj.NAME), fldName, 0, 1.0);
    }

    /**
     * Visibility gets a row only when every selected object supports it.
     */
    public static boolean shouldAddVisibilityProp(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared)
    {
        return shared.contains(EvdatorData.VISIBILITY);
    }

    private static void addVisibilityProp(EditorPanel panel, GridBagHelper propgb)
    {
        guiMultiStateCheckBox ckVisible = new guiMultiStateCheckBox(EvdatorData.VISIBILITY.name);
        panel.addConnection(new PropConnections.VisPropConnection(ckVisible));
        propgb.addRow(ckVisible, 0);
    }

    /**
     * A row panel holds at most three rows. If the current row count plus rowsToAdd exceeds 3, the
     * current panel is appended to panels and a fresh helper with row spacing 1 is returned;
     * otherwise the same helper is returned. Example: at row 2, adding 1 fits (3); adding 2 gives
     * 4, so a new panel starts. Callers must keep using the returned helper.
     */
    private static GridBagHelper prepareNewPropRow(GridBagHelper gb, List<EditorPanel> panels, int rowsToAdd)
    {
        if(gb.getCurrentRow()+rowsToAdd > 3)
        {
            // Current panel is full; start a new one
            panels.add((EditorPanel)gb.getPanel());
            EditorPanel panel = new EditorPanel();
            gb = new GridBagHelper(panel);
            gb.rowSpace = 1;
        }
        return gb;
    }

    /**
     * Only a panel with at least one row is added, so an unused fresh panel never shows up as an
     * empty section.
     */
    private static void finalizePropPnl(GridBagHelper gb, List<EditorPanel> panels)
    {
        if(gb.getCurrentRow() > 0)
            panels.add((EditorPanel)gb.getPanel());
    }

    /**
     * Material is offered when all objects share MATERIAL, or when all share COLOR and at least
     * one supports MATERIAL. Example: A has {COLOR, MATERIAL}, B has {COLOR}; MATERIAL is missing
     * from the intersection but present in the union and COLOR is shared, so the row appears.
     */
    private static boolean testMaterialProp(Set<TypedProp<?>> propTypes, Set<TypedProp<?>> propTypesUnion)
    {
        return propTypes.contains(EvdatorData.MATERIAL)
            || testColorProp(propTypes) && propTypesUnion.contains(EvdatorData.MATERIAL);
    }

    private static void addMaterialProp(Set<TypedProp<?>> propTypes, Set<TypedProp<?>> propTypesUnion, GridBagHelper propgb)
    {
        if(testMaterialProp(propTypes, propTypesUnion))
        {
            MaterialBtn btn = new MaterialBtn(true);
            ((EditorPanel)propgb.getPanel()).addConnection(new PropConnections.MaterialConn(btn));
            propgb.addRow(guiUtil.lblProp(EvdatorData.MATERIAL), btn, 1.0, 0);
        }
    }

    private static boolean testColorProp(Set<TypedProp<?>> propTypes)
    {
        return propTypes.contains(EvdatorData.COLOR);
    }

    /**
     * With no imported geometry anywhere in the selection, the label is a checkbox bound to
     * ColorDefProp that switches a color override on or off and is linked to the color button.
     * With imported geometry it is a plain label.
     */
    private static void addColorProp(Set<TypedProp<?>> propTypes, GridBagHelper propgb, MerlinSelectionModel sel)
    {
        if(testColorProp(propTypes))
        {
            ColorButton cb = newColorButton();
            ((EditorPanel)propgb.getPanel()).addConnection(new PropConnections.ColorConn(cb));

            JComponent lblComp;
            // The check runs on the application's selection model rather than the objs set passed
            // to getActivePanels.
            if(sel.isDeepEmpty(ImportedGeom.class))
            {
                // color override
                guiMultiStateCheckBox colorCB = new guiMultiStateCheckBox(String.format(Intl.intl("%s:"), EvdatorData.COLOR.name));
                LinkStatus.link(colorCB, cb);
                ((EditorPanel)propgb.getPanel()).addConnection(new PropConnections.BoolPropConnection(new ColorDefProp(), colorCB));
                lblComp = colorCB;
            }
            else
                lblComp = guiUtil.lblProp(EvdatorData.COLOR);

            propgb.addRow(lblComp, cb, 1.0, 0);
        }
    }

    private static boolean testOpacityProp(Set<TypedProp<?>> propTypes)
    {
        return propTypes.contains(EvdatorData.OPACITY);
    }

    private static void addOpacityProp(Set<TypedProp<?>> propTypes, GridBagHelper propgb)
    {
        if(testOpacityProp(propTypes))
        {
            // The opacity field works in percent; OpacityConn converts it to the model's fraction.
            MerlinUDF opacityFld = new MerlinUDF(NonSI.PERCENT);
            ((EditorPanel)propgb.getPanel()).addConnection(new OpacityConn(opacityFld));
            propgb.addRow(guiUtil.lblProp(EvdatorData.OPACITY), opacityFld, 1.0);
        }
    }

    /**
     * Binds a percent field to opacity. An empty field is allowed, values are limited to 0 to 100
     * percent, and the field is five columns wide.
     */
    private static class OpacityConn extends PropConnections.UDPropConnection
    {
        public OpacityConn(guiUnitDoubleField fld)
        {
            super(new OpacityUDProp(), fld);
            fld.setEmptyAllowed(true);
            fld.setValueRange(UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true));
            fld.setColumns(5);
        }

        /**
         * Maps the stored opacity fraction to a whole-percent UnitDouble when reading and back to
         * a float fraction when writing.
         */
        private static class OpacityUDProp implements CompElementActions.IObjectProp<IMerlinObj, UnitDouble>
        {
            private final CompElementActions.IObjectProp<IMerlinObj, IOpacity> d_opacity = new CompElementActions.DefProp<>(EvdatorData.OPACITY);

            @Override
            public PropValue<UnitDouble> get(EvdatorData md, Collection<? extends IMerlinObj> objs)
            {
                return d_opacity.get(md, objs).map(opac -> {
                    // Example: a stored 0.35f reads as about 0.3499999940; times 100 this is
                    // 34.99999940, which Math.round turns into 35. Fractional percents such as
                    // 35.4 come back as whole numbers.
                    final double cval = opac.getValue();
                    // Round to compensate for floating point error
                    return new UnitDouble(Math.round(cval * 100.0), NonSI.PERCENT);
                });
            }

            @Override
            public void set(EvdatorData md, Collection<? extends IMerlinObj> objs, UnitDouble newVal)
            {
                // 35 percent becomes 0.35 and is cast to float; the field's 0 to 100 range keeps
                // the result within 0 to 1.
                final IOpacity opacityVal = new Opacity((float)(newVal.getValue(NonSI.PERCENT) * 0.01));
                d_opacity.set(md, objs, opacityVal);
            }
        }
    }

    /**
     * A boolean view of COLOR: true when the objects carry a non-null color override. Setting
     * false stores null to clear it; setting true stores white as the starting override.
     */
    private static class ColorDefProp implements CompElementActions.IObjectProp<IMerlinObj, Boolean>
    {
        private final CompElementActions.DefProp<IMerlinObj, Color> d_wrappedProp = new CompElementActions.DefProp<>(EvdatorData.COLOR);

        public ColorDefProp()
        {
        }

        @Override
        public void set(EvdatorData md, Collection<? extends IMerlinObj> objs, Boolean newVal)
        {
            Color newColor = getNewColor(newVal);
            d_wrappedProp.set(md, objs, newColor);
        }

        @Override
        public PropValue<Boolean> get(EvdatorData md, Collection<? extends IMerlinObj> objs)
        {
            PropValue<Color> val = d_wrappedProp.get(md, objs);
            return val.map(v -> v != null);
        }

        private Color getNewColor(Boolean newVal)
        {
            // newVal is unboxed here, so a null Boolean would throw a NullPointerException.
            if(!newVal)
                return null;

            return Color.WHITE;
        }
    }

    /**
     * Creates a one-argument ColorButton with the localized "<multiple>" text and a 3 px left and
     * right margin, keeping the default top and bottom margins.
     */
    private static ColorButton newColorButton()
    {
        ColorButton cb = new ColorButton(1);
        cb.setText(Intl.intl("<multiple>"));
        Insets margin = cb.getMargin();
        cb.setMargin(new Insets(margin.top, 3, margin.bottom, 3));
        return cb;
    }

    /**
     * Edits the working Z and the lower and upper Z filters of levels. The filter fields get named
     * aliases for Floor.CURR_FLOOR and Floor.NEXT_FLOOR so those special values show as localized
     * labels.
     */
    private static class FloorSect extends EditorPanel
    {
        private static final long serialVersionUID = 5269600870831455532L;

        public FloorSect()
        {
            MerlinUDF workingZFld = new MerlinUDF(0);
            MerlinUDF zminFld = new MerlinUDF(0);
            zminFld.aliasValue(Floor.CURR_FLOOR, Intl.intl("CURR_LEVEL"), "");
            MerlinUDF zmaxFld = new MerlinUDF(0);
            zmaxFld.aliasValue(Floor.NEXT_FLOOR, Intl.intl("NEXT_LEVEL"), "");

            // Each field is bound to its level property through a DefProp connection, and the rows
            // are laid out in the same order.
            this.addConnection(new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(Floor.WORKING_Z), workingZFld));
            this.addConnection(new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(Floor.ZMIN_FILTER), zminFld));
            this.addConnection(new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(Floor.ZMAX_FILTER), zmaxFld));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 3;
            gb.addRow(guiUtil.lblProp(Floor.WORKING_Z), workingZFld, 1.0, 0);
            gb.addRow(guiUtil.lblProp(Floor.ZMIN_FILTER), zminFld, 1.0, 0);
            gb.addRow(guiUtil.lblProp(Floor.ZMAX_FILTER), zmaxFld, 1.0, 0);
        }
    }

    /**
     * Holds only the default level height; getActivePanels always adds it right after FloorSect.
     */
    private static class FloorSect2 extends EditorPanel
    {
        private static final long serialVersionUID = 5269600870831455532L;

        public FloorSect2()
        {
            MerlinUDF heightFld = new MerlinUDF(0);
            this.addConnection(new PropConnections.UDPropConnection(new CompElementActions.DefProp<>(Floor.DEFAULT_HEIGHT), heightFld));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 3;
            gb.addRow(guiUtil.lblProp(Floor.DEFAULT_HEIGHT), heightFld, 1.0, 0);
        }
    }

    /**
     * Chooses the working group into which new schematic components go on the active level. The
     * chooser is disabled while the automatic level selection option is on.
     */
    private static class NewCompGroupPnl extends EditorPanel
    {
        private static final long serialVersionUID = 5997508668479008215L;

        private final EvdatorData d_md;
        private final NodeComboBox<?> d_nodeCB;
        private final guiLabel d_nodeLbl;

        public NewCompGroupPnl(EvdatorData md)
        {
            d_md = md;

            SchematicNodeComboModel nodeModel = new SchematicNodeComboModel(md);
            d_nodeCB = new NodeComboBox<>(nodeModel);

            // Fix preferred size
            Dimension prefSize = d_nodeCB.getPreferredSize();
            // A preferred width over 300 is replaced by 120; a narrower one is kept.
            if(prefSize.width > 300)
            {
                prefSize.width = 120;
                d_nodeCB.setPreferredSize(prefSize);
            }

            // The height is adjusted after the width fix so both dimensions end up set.
            adjustHeight(d_nodeCB);
            d_nodeLbl = new guiLabel(Intl.intl("Group:"));

            guiLabel title = new guiLabel(Intl.intl("New Schematic Components"));
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            GridBagHelper gb = new GridBagHelper(this, false);
            gb.rowSpace = 1;
            gb.addRow(title, 0);
            gb.addIdentRow(d_nodeLbl, d_nodeCB);
            gb.finalizeRows();
        }

        /**
         * The cast assumes AUTO_SELECT_FLOOR holds a non-null Boolean; label and combo are enabled
         * only when that option is false.
         */
        private void updateEnabledStatus()
        {
            boolean nodeEnabled = !((Boolean)d_md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR));
            d_nodeLbl.setEnabled(nodeEnabled);
            d_nodeCB.setEnabled(nodeEnabled);
        }
        @Override
        public void bind(Collection<IMerlinObj> arg0)
        {
            super.bind(arg0);
            updateEnabledStatus();
        }
        @Override
        public void update(Events events)
        {
            if(events.isAffected(FloorOptions.class))
                updateEnabledStatus();
        }
    }
    /**
     * The combo lists an "add new" entry, a separator, then the active level and its groups.
     * Picking the entry creates a group instead of selecting it; picking a group fires
     * contentsChanged, which makes it the working group in an undo step.
     */
    private static class SchematicNodeComboModel extends NodeComboModel<GeomComposite>
    {
        private static final long serialVersionUID = -5915100069213541260L;

        private static final String NEW_GROUP_ITEM = Intl.intl("<Add New...>");

        private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite>
        {
            /**
             * The active level is the single root, it is listed itself, and the filter accepts
             * every composite.
             */
            @Override
            public Collection<? extends GeomComposite<?>> getRoots(EvdatorData md)
            {
                // The active floor is the only root
                return Arrays.asList(md.activeFloor());
            }

            @Override
            public boolean includeRoot()
            {
                return true;
            }

            @Override
            public Predicate<? super GeomComposite> getFilter(EvdatorData md)
            {
                return Predicates.alwaysTrue();
            }
        }

        private final EvdatorData d_data;
        /**
         * Only contentsChanged does anything: it sets the chosen node as the active level's
         * working group under the write lock, between Undo.begin and Undo.end, so the change is
         * one undo step.
         */
        private final ListDataListener d_listener = new ListDataListener() {
            @Override
            public void contentsChanged(ListDataEvent e)
            {
                AMerlinOp op = new AMerlinOp(){
                    @Override
                    public void run(EvdatorApp app, EvdatorData md)
                    {
                        try(EvdatorData.WriteLock lock = md.lockWrite())
                        {
                            Undo.begin(Intl.intl("Change Working Group"));
                            NodeComboModel<GeomComposite> model = (NodeComboModel<GeomComposite>)e.getSource();
                            SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), model.getSelectedNode());
                            Undo.end(md);
                        }
                    }};
                // The op runs through UIHook with the component taken from the event and a fixed
                // identifier string.
                UIHook.run(UIHook.getComponent(e), "SelectionEditorPane.SchematicNodeComboModel.ListDataListener.contentsChanged", op, 20);
            }

            @Override
            public void intervalAdded(ListDataEvent e) {}

            @Override
            public void intervalRemoved(ListDataEvent e) {}

        };

        public SchematicNodeComboModel(EvdatorData md)
        {
            super(md, GeomComposite.class, new RootFinder());
            d_data = md;
            md.getEvents().addObserver(this);
        }

        /**
         * Capacity is the group count plus the two extra entries placed at the top.
         */
        @Override
        protected Collection<?> getObjects()
        {
            Collection<?> superObjs = super.getObjects();
            ArrayList<Object> objs = new ArrayList<>(superObjs.size() + 2);
            objs.add(NEW_GROUP_ITEM);
            objs.add(new JSeparator(SwingConstants.HORIZONTAL));
            objs.addAll(superObjs);
            return objs;
        }

        @Override
        public void setSelectedItem(Object anObject)
        {
            // Identity comparison works because getObjects puts this same String instance into the
            // list. The super call is skipped, so the entry is never left selected.
            if(anObject == NEW_GROUP_ITEM)
            {
                AMerlinOp op = new AMerlinOp(){
                    @Override
                    public void run(EvdatorApp app, EvdatorData md)
                    {
                        Floor activeFloor = md.floors.getActive();
                        NewGroup.addNewGroup(EvdatorApp.getApp(), md, Arrays.asList(activeFloor), activeFloor);
                    }};
                UIHook.run(null, "SelectionEditorPanel.SchematicNodeComboModel.setSelectedItem", op, 20);
            }
            else
            {
                super.setSelectedItem(anObject);
            }
        }

        /**
         * The listener is detached while the list and selection refresh from model events.
         * Otherwise syncing the combo would fire contentsChanged and write the working group back
         * as a new undo step. It is reattached at the end.
         */
        @Override
        public void update(Events events)
        {
            removeListDataListener(d_listener);
            super.update(events);

            boolean update = false;
            // A resync is needed when the active level changes or any level's working group
            // changes; one match is enough, so each loop stops early.
            for(EventChannel<? extends FloorComposite> channel : events.getAffectedChannels(FloorComposite.class))
                if(channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR))
                {
                    update = true;
                    break;
                }
            for(EventChannel<? extends Floor> channel : events.getAffectedChannels(Floor.class))
                if(channel.hasChangedObjs(Floor.WORKING_GROUP))
                {
                    update = true;
                    break;
                }

            if(update)
                setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());

            addListDataListener(d_listener);
        }
    }

    /**
     * Shows the imported object type read-only and lets the user pick the import type used when
     * generating model elements.
     */
    private static class SceneGeomPnl extends EditorPanel
    {
        private static final long serialVersionUID = 7501610581410197415L;

        public SceneGeomPnl()
        {
            guiTextField objType = new guiTextField();
            this.addConnection(new PropConnections.TextPropConnection(ImportedGeom.PROP_OBJECT_TYPE, objType));
            objType.setEnabled(false);

            // Each item shows its name and description; a null item maps to an empty name.
            guiComboBox<ImportType> importTypes = guiUtil.newCombo((ImportType type) -> {
                if(type == null)
                    return new Pair<>("", null);
                return new Pair<>(type.name, type.desc);
            }, Stream.of(ImportType.values()).sorted((t1, t2) -> {
                if(t1 == t2)
                    return 0;
                if(t1 == ImportType.IGNORED)
                    return -1;
                if(t2 == ImportType.IGNORED)
                    return 1;
                return t1.name.compareToIgnoreCase(t2.name);
            }).collect(Collectors.toList()));
            this.addConnection(new PropConnections.ComboPropConn<>(new CompElementActions.DefProp<>(ImportedGeom.PROP_IMPORTED_TYPE), importTypes));


            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 3;

            guiLabel typelbl = new guiLabel(Intl.intl("Object Type:"));
            typelbl.setToolTipText(Intl.intl("The object type as specified in the imported file."));

            guiLabel itypelbl = new guiLabel(Intl.intl("Import Type:"));
            itypelbl.setToolTipText("<html>" + Intl.intl("The object type used when generating model elements.<br>This is determined automatically if imported from an IFC file."));

            gb.addRow(typelbl, objType, 1.0, 0);
            gb.addRow(itypelbl, importTypes, 1.0, 0);
        }
    }

    /**
     * Shows read-only X, Y and Z extents of the selected geometry. Each bind or update starts a
     * short-lived thread whose only job is to queue a refresh on the event thread.
     */
    private static class BoundsSect extends EditorPanel
    {
        private static final long serialVersionUID = -6736958249381526284L;

        private final guiTextField d_xBoundsFld;
        private final guiTextField d_yBoundsFld;
        private final guiTextField d_zBoundsFld;

        /**
         * Written by update and release on the caller's thread and read by updater threads, hence
         * volatile.
         */
        private volatile Thread d_lastUpdaterThread = null;

        public BoundsSect()
        {
            this.setPreferredSize(new Dimension(150, 70));

            d_xBoundsFld = new guiTextField();
            d_yBoundsFld = new guiTextField();
            d_zBoundsFld = new guiTextField();
            d_xBoundsFld.setEditable(false);
            d_yBoundsFld.setEditable(false);
            d_zBoundsFld.setEditable(false);
            Dimension preferredSize = d_xBoundsFld.getPreferredSize();
            // Compound assignment on the int width truncates: 100 becomes 130, 101 becomes 131.
            preferredSize.width *= 1.3;
            d_xBoundsFld.setPreferredSize(preferredSize);
            d_yBoundsFld.setPreferredSize(preferredSize);
            d_zBoundsFld.setPreferredSize(preferredSize);

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 3;
            gb.addRow(Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0);

            this.addConnection(new Updater());
        }

        public void addToLayout(GridBagHelper gb)
        {
            gb.pushSpacing(gb.colSpace, 3);
            gb.addRow(Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0);
            gb.popSpacing();
        }

        /**
         * Merges the bounds of every geometry source in objs into one box; a null objs leaves the
         * box as new AABox creates it.
         */
        private void updateMinMax(Set<IMerlinObj> objs)
        {
            AABox bb = new AABox();
            if(objs != null)
            {
                for(IMerlinObj ice : objs)
                {
                    if(ice instanceof IMerlinGeomSrc)
                    {
                        AABox box = ((IMerlinGeomSrc)ice).getBounds();
                        bb.add(box);
                    }
                }
            }

            Unit u = Geometry.LENGTH_UNIT;
            Point3d boundsMin = bb.getMin();
            Point3d boundsMax = bb.getMax();

            UnitSystem us = EvdatorApp.getApp().getUnitSystem();
            Unit length = us.getLength();

            // Returns "<unknown>" when min exceeds max and "<infinite>" when the span reaches
            // Double.MAX_VALUE (e.g. -MAX to +MAX overflows to infinity). Otherwise both ends are
            // converted from the geometry length unit to the UI length unit and printed with two
            // decimals, such as 0.00 and 3.50 followed by the unit.
            BiFunction<Double, Double, String> formatBounds = (min, max) -> {
                if(min > max)
                    return Intl.intl("<unknown>");
                if(max-min >= Double.MAX_VALUE)
                    return Intl.intl("<infinite>");

                return String.format("%1.2f %s, %1.2f %s",
                    UnitDouble.convert(min, u, length), length,
                    UnitDouble.convert(max, u, length), length);
            };
            TriConsumer<guiTextField, Double, Double> updateFld = (fld, min, max) ->
            {
                String boundsStr = formatBounds.apply(min, max);
                fld.setText(boundsStr);
                fld.setToolTipText(boundsStr);
                // The caret goes to the start so a long bounds string shows its beginning, not its
                // end.
                fld.setCaretPosition(0);
            };
            updateFld.accept(d_xBoundsFld, boundsMin.x, boundsMax.x);
            updateFld.accept(d_yBoundsFld, boundsMin.y, boundsMax.y);
            updateFld.accept(d_zBoundsFld, boundsMin.z, boundsMax.z);
        }

        /**
         * bind and update both start a refresh; commit does nothing because the fields are
         * read-only; release clears the thread reference so a pending updater skips its work.
         */
        private class Updater implements PropConnections.IPropConnection
        {
            @Override
            public void bind(Collection<IMerlinObj> objs)
            {
                update(null);
            }
            @Override
            public void commit()
            {
            }
            @Override
            public void release()
            {
                d_lastUpdaterThread = null;
            }
            @Override
            public void update(Events events)
            {
                // Each update replaces the reference, so any earlier thread that runs later sees a
                // mismatch and quits.
                d_lastUpdaterThread = new Thread(new PropUpdater());
                d_lastUpdaterThread.start();
            }
        }
        private class PropUpdater implements Runnable
        {
            public PropUpdater()
            {
            }
            @Override
            public void run()
            {
                // Only the most recently started updater refreshes the fields
                if(d_lastUpdaterThread != Thread.currentThread())
                    return;

                // The selection is read on the event thread at refresh time rather than taken from
                // the set given to bind.
                EventQueue.invokeLater(new Runnable(){
                    @Override
                    public void run()
                    {
                        MerlinSelectionModel sel = EvdatorApp.getApp().getData().selection;
                        Set<IMerlinObj> objs = sel.getSelected(IMerlinObj.class);
                        updateMinMax(objs);
                    }});
            }
        }
    }

    /**
     * A single button built from GenerateModelFromBIM's global hook or its context hook, chosen by
     * the constructor flag.
     */
    private static class GenerateModelSect extends EditorPanel
    {
        private static final long serialVersionUID = -4666497424727293639L;

        public GenerateModelSect(boolean global)
        {
            JButton btn;
            if(global)
                btn = new JButton(GenerateModelFromBIM.UI_HOOK_GLOBAL);
            else
                btn = new JButton(GenerateModelFromBIM.UI_HOOK_CONTEXT);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(btn, 1.0, 0);
        }
    }

    /**
     * Sets the minimum automatic level distance. When exactly one level exists, it has no children
     * and an application is running, the user is asked whether to also use the value as that
     * level's default height. Because this runs inside FloorProp.set, a yes makes both changes one
     * undo step.
     */
    private static class AutoFloorDistUDConn extends PropConnections.UDPropConnection
    {
        public AutoFloorDistUDConn(TypedProp<UnitDouble> prop, guiUnitDoubleField fld)
        {
            super(
                new FloorProp<>(prop, (md, collection, newVal) -> {
                    Collection<Floor> floors = md.floors.getMembers(Floor.class);
                    if(floors.size() == 1)
                    {
                        Floor baseFloor = floors.iterator().next();
                        Application app = Application.getApp();
                        if(baseFloor.getChildren().size() == 0 && app != null)
                        {
                            // Offer to automatically set the other value
                            String msg = "<html>"+String.format(Intl.intl("Would you like to apply the new <b>%1$s</b> as the <b>%2$s</b> for the base level?"),
                                FloorOptions.MIN_AUTO_FLOOR_DIST.getDisplayName(),
                                Floor.DEFAULT_HEIGHT.getDisplayName());
                            String title = String.format(Intl.intl("Apply to %s?"), Floor.DEFAULT_HEIGHT.getDisplayName());
                            int opts = JOptionPane.YES_NO_OPTION;
                            int result = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, title, opts);
                            if(result == JOptionPane.YES_OPTION)
                            {
                                // The old default height is recorded before it is overwritten so
                                // the undo step can restore it.
                                Undo.insertUndoEntry_propRestore(md, baseFloor, Floor.DEFAULT_HEIGHT);
                                baseFloor.setDefaultHeight(newVal);
                            }
                        }
                    }
                }),
                fld);
        }

        /**
         * Reports data as present because the value comes from the global level options, not from
         * selected objects.
         */
        @Override
        protected boolean isDataEmpty()
        {
            return false;
        }
    }

    /**
     * Edits the global level creation and sorting options. LinkStatus ties the distance label and
     * field to the auto-create checkbox, and all three controls to the auto-sort checkbox.
     */
    private static class FloorSortPnl extends EditorPanel
    {
        private static final long serialVersionUID = -1767295841240590359L;

        private final guiMultiStateCheckBox d_autoCreateFloorsCB;
        private final guiUnitDoubleField d_autoFloorDistFld;
        private final guiMultiStateCheckBox d_autoSortCompsCB;

        public FloorSortPnl(EvdatorData md)
        {
            d_autoCreateFloorsCB = new guiMultiStateCheckBox(FloorOptions.AUTO_CREATE_FLOOR.getDisplayName());
            guiUtil.setLongTooltip(d_autoCreateFloorsCB, FloorOptions.AUTO_CREATE_FLOOR.getDisplayDesc());

            guiLabel distLbl = guiUtil.lblProp(FloorOptions.MIN_AUTO_FLOOR_DIST);
            // The distance field only accepts values above 0.0.
            d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0.0, false));

            d_autoSortCompsCB = new guiMultiStateCheckBox(FloorOptions.AUTO_SELECT_FLOOR.getDisplayName());
            guiUtil.setLongTooltip(d_autoSortCompsCB, FloorOptions.AUTO_SELECT_FLOOR.getDisplayDesc());

            // The field's height matches the checkbox's preferred height minus two pixels, so the
            // indented row lines up.
            d_autoFloorDistFld.setPreferredSize(new Dimension(
                d_autoFloorDistFld.getPreferredSize().width,
                d_autoCreateFloorsCB.getPreferredSize().height-2));

            LinkStatus.link2(d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld);
            LinkStatus.link2(d_autoSortCompsCB, d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld);

            addConnection(new FloorBoolConn(FloorOptions.AUTO_SELECT_FLOOR, d_autoSortCompsCB));
            addConnection(new AutoFloorDistUDConn(FloorOptions.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld));
            addConnection(new FloorBoolConn(FloorOptions.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB));

            guiLabel title = new guiLabel(Intl.intl("Level Creation/Sorting"));
            title.setFont(title.getFont().deriveFont(Font.BOLD));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(title, 2);
            gb.indent();

            gb.addRow(d_autoSortCompsCB, GridBagHelper.REMAINING);
            gb.addRow(d_autoCreateFloorsCB, GridBagHelper.REMAINING);
            gb.indent();

            gb.addRow(distLbl, d_autoFloorDistFld);
            gb.finalizeRows();
        }

        /**
         * Events that do not touch FloorOptions are ignored, so unrelated model changes do not
         * rebind these controls.
         */
        @Override
        public void update(Events events)
        {
            if(!events.isAffected(FloorOptions.class))
                return;
            super.update(events);
        }
    }

    /**
     * Adapts a global level option to the per-object property interface; objs is ignored when
     * reading. set wraps the change in one undo step: begin, snapshot of the floor options, set,
     * extra action, end. Any model change made by the extra action joins that same step.
     */
    private static class FloorProp<ValT> implements CompElementActions.IObjectProp<IMerlinObj, ValT>
    {
        private final TypedProp<ValT> d_floorProp;
        private final TriConsumer<EvdatorData, Collection<? extends IMerlinObj>, ValT> d_additionalAction;

        public FloorProp(TypedProp<ValT> floorProp)
        {
            this(floorProp, (md, objs, newVal) -> {});
        }
        public FloorProp(TypedProp<ValT> floorProp,
                         TriConsumer<EvdatorData, Collection<? extends IMerlinObj>, ValT> additionalAction)
        {
            d_floorProp = floorProp;
            d_additionalAction = additionalAction;
        }

        @Override
        public PropValue<ValT> get(EvdatorData md, Collection<? extends IMerlinObj> objs)
        {
            return md.floorOptions.getWithDetails(d_floorProp);
        }

        @Override
        public void set(EvdatorData md, Collection<? extends IMerlinObj> objs, ValT newVal)
        {
            Undo.begin(Intl.intl("Set Property"));
            Undo.insertUndoEntry_restore(md, md.floorOptions);
            md.floorOptions.set(d_floorProp, newVal);
            d_additionalAction.accept(md, objs, newVal);
            Undo.end(md);
        }
    }

    /**
     * Binds a checkbox to a boolean level option through FloorProp, with an optional extra action
     * on set; like AutoFloorDistUDConn, it reports data as always present.
     */
    private static class FloorBoolConn extends PropConnections.BoolPropConnection
    {
        public FloorBoolConn(TypedProp<Boolean> prop, guiMultiStateCheckBox cb)
        {
            this(prop, cb, (md, objs, value) -> {});
        }
        public FloorBoolConn(TypedProp<Boolean> prop, guiMultiStateCheckBox cb, TriConsumer<EvdatorData, Collection<? extends IMerlinObj>, Boolean> additionalAction)
        {
            super(new FloorProp<>(prop, additionalAction), cb);
        }

        @Override
        protected boolean isDataEmpty()
        {
            return false;
        }
    }

    /**
     * Edits active-level options: showing the level below, limiting selection to the active level,
     * and showing intersected zones. The first and last apply their visible effect as soon as they
     * are set.
     */
    private static class ActiveFloorPnl extends EditorPanel
    {
        private static final long serialVersionUID = 0L;

        public ActiveFloorPnl(EvdatorData md)
        {
            guiMultiStateCheckBox showPrevLevel = new guiMultiStateCheckBox(Intl.intl("Show lower level"));
            showPrevLevel.setToolTipText(Intl.intl("Shows the level immediately below the active level. This also applies when making a level active."));
            TriConsumer<EvdatorData, Collection<? extends IMerlinObj>, Boolean> additionalAction = (vd, objs, showBelow) ->
            {
                // update visibility of the level below immediately
                SetActiveFloor.setFloorBelowVisible(vd, vd.floors.getActive(), showBelow);
            };

            addConnection(new FloorBoolConn(FloorOptions.SHOW_LOWER_FLOOR, showPrevLevel, additionalAction));

            guiMultiStateCheckBox limitSelActive = new guiMultiStateCheckBox(Intl.intl("Limit selection to active floor"));
            limitSelActive.setToolTipText("<html>"+Intl.intl("If only the active level and the level below are visible, 2D/3D selection<br>is limited to objects on the active level."));
            addConnection(new FloorBoolConn(FloorOptions.LIMIT_SELECTION_TO_ACTIVE, limitSelActive));

            // Links the limit-selection checkbox to the show-lower-level checkbox.
            guiUtil.link(showPrevLevel, limitSelActive);

            guiMultiStateCheckBox showIsectZones = new guiMultiStateCheckBox(FloorOptions.SHOW_ISECT_ZONES.name);
            showIsectZones.setToolTipText(FloorOptions.SHOW_ISECT_ZONES.desc);
            // Zone visibility is updated right away with the new flag, inside the same undo step
            // as the option change.
            addConnection(new FloorBoolConn(FloorOptions.SHOW_ISECT_ZONES, showIsectZones, (vd, objs, showIsect) -> {
                Visibility.updateZoneVisibility(vd, showIsect);
            }));

            guiLabel title = new guiLabel(Intl.intl("Active Level"));
            title.setFont(title.getFont().deriveFont(Font.BOLD));

            GridBagHelper gb = new GridBagHelper(this, false);
            gb.rowSpace = 1;
            gb.addRow(title, 0);

            gb.addIdentRow(showPrevLevel, 0);
            gb.addIdentRow(limitSelActive, 0);
            gb.addIdentRow(showIsectZones, 0);
            gb.finalizeRows();
        }

        @Override
        public void update(Events events)
        {
            // As in FloorSortPnl, only FloorOptions events refresh these checkboxes.
            if(!events.isAffected(FloorOptions.class))
                return;
            super.update(events);
        }
    }
}
