/*
 * Supplies a selection ribbon for editing a section box's axis-aligned bounds. getSections lazily
 * builds one section holding a six-field bounds panel and a reset button, and caches it in
 * d_sections for later calls. The panel's fields are bound to the SectionBox.BOUNDS property
 * through AABoxDoubleFldPropConn connections. Each connection reads one coordinate from the
 * current box and writes back a new box with only that coordinate changed. The ribbon is offered
 * only when BOUNDS appears among the shared properties passed to isEnabled.
 */
package evdator.feature.views;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.ToDoubleFunction;

import javax.swing.JButton;
import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.UIHook;
import evdator.feature.comps.ISelectionRibbon;
import evdator.geom.Geometry;
import evdator.gui.MerlinUDF;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel.EditorPanel;

public class SectionBoxRibbon implements ISelectionRibbon {

    /**
     * Sections created so far; it stays empty until the first getSections call fills it through
     * newSection.
     */
    private final List<EditorPanel> d_sections = new ArrayList<>();
    
    /**
     * Builds the single section this ribbon shows. It must run only once, because each call
     * appends another panel via newSection.
     */
    private void createSections() {
        EditorPanel section1 = newSection();

        AABoxBoundsPnl boundsPnl = new AABoxBoundsPnl();
        JButton resetBtn = new JButton(Intl.intl("Reset to Model..."));
        // Each click makes a fresh ResetSectionBoxOp and passes it to UIHook.run together with the
        // section panel and a fixed string identifier.
        resetBtn.addActionListener(e -> {
            AMerlinOp op = new ResetSectionBoxOp();
            UIHook.run(section1, "SectionBoxRibbon.createSections.resetSectionBoxOp", op, 0);
        });

        section1.add(boundsPnl);
        // Registers the six connections that tie the min and max fields to SectionBox.BOUNDS, so
        // the fields show and edit the selected box.
        section1.addConnections(boundsPnl.generateConnections());
        section1.add(resetBtn);
    }

    private EditorPanel newSection() {
        // The new panel is recorded before it is returned, so getSections sees the list as
        // non-empty from then on.
        EditorPanel panel = new EditorPanel(new MigLayout("insets 0, aligny center"));
        d_sections.add(panel);
        return panel;
    }

    @Override
    public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
        // Enabled only when SectionBox.BOUNDS is among the shared properties; the unshared set is
        // not consulted.
        return shared.contains(SectionBox.BOUNDS);
    }

    @Override
    public Collection<EditorPanel> getSections() {
        // The empty check makes createSections run on the first call only, so repeated calls
        // return the same panels instead of building duplicates.
        if (d_sections.isEmpty()) {
            createSections();
        }
        return d_sections;
    }

    /**
     * Grid of six length fields in two rows, Min X/Y/Z over Max X/Y/Z, with each field preceded by
     * its label.
     */
    public static class AABoxBoundsPnl extends guiPanel {

        private final MerlinUDF d_minX;
        private final MerlinUDF d_minY;
        private final MerlinUDF d_minZ;
        private final MerlinUDF d_maxX;
        private final MerlinUDF d_maxY;
        private final MerlinUDF d_maxZ;

        private final guiLabel x1Lab = new guiLabel(Intl.intl("Min X:"));
        private final guiLabel y1Lab = new guiLabel(Intl.intl("Min Y:"));
        private final guiLabel z1Lab = new guiLabel(Intl.intl("Min Z:"));
        private final guiLabel x2Lab = new guiLabel(Intl.intl("Max X:"));
        private final guiLabel y2Lab = new guiLabel(Intl.intl("Max Y:"));
        private final guiLabel z2Lab = new guiLabel(Intl.intl("Max Z:"));

        public AABoxBoundsPnl() {
            // All six fields use Geometry.LENGTH_UNIT, which is the same unit the connections
            // convert to and from.
            d_minX = new MerlinUDF(Geometry.LENGTH_UNIT);
            d_minY = new MerlinUDF(Geometry.LENGTH_UNIT);
            d_minZ = new MerlinUDF(Geometry.LENGTH_UNIT);
            d_maxX = new MerlinUDF(Geometry.LENGTH_UNIT);
            d_maxY = new MerlinUDF(Geometry.LENGTH_UNIT);
            d_maxZ = new MerlinUDF(Geometry.LENGTH_UNIT);

            // Empty input is accepted in every field.
            d_minX.setEmptyAllowed(true);
            d_minY.setEmptyAllowed(true);
            d_minZ.setEmptyAllowed(true);
            d_maxX.setEmptyAllowed(true);
            d_maxY.setEmptyAllowed(true);
            d_maxZ.setEmptyAllowed(true);

            setLayout(new MigLayout("insets 6, gap 0"));

            // The first row carries a 6-pixel bottom gap to separate it from the second row. The
            // last field of each row drops its right gap and wraps to the next row.
            add(x1Lab, "gapleft 0, gapbottom 6, gapright 6");
            add(d_minX, "gapleft 0, gapbottom 6, gapright 6");
            add(y1Lab, "gapleft 0, gapbottom 6, gapright 6");
            add(d_minY, "gapleft 0, gapbottom 6, gapright 6");
            add(z1Lab, "gapleft 0, gapbottom 6, gapright 6");
            add(d_minZ, "gapleft 0, gapbottom 6, gapright 0, wrap");

            add(x2Lab, "gapleft 0, gapbottom 0, gapright 6");
            add(d_maxX, "gapleft 0, gapbottom 0, gapright 6");
            add(y2Lab, "gapleft 0, gapbottom 0, gapright 6");
            add(d_maxY, "gapleft 0, gapbottom 0, gapright 6");
            add(z2Lab, "gapleft 0, gapbottom 0, gapright 6");
            add(d_maxZ, "gapleft 0, gapbottom 0, gapright 0, wrap");
        }

        // each setter clamps the new value so that min never exceeds max
        public Collection<PropConnections.IPropConnection> generateConnections() {
            // Example: with X bounds 0 to 10, typing 15 into Min X gives min(15, 10) = 10, so the
            // box becomes X 10..10. Typing -5 into Max X gives max(0, -5) = 0. Every setter builds
            // a new AABox and keeps the other five coordinates unchanged.
            return List.of(
                    new AABoxDoubleFldPropConn(d_minX, SectionBox.BOUNDS, AABox::getMinX,
                            (b, x) -> new AABox(
                                    new Point3d(Math.min(x, b.getMaxX()), b.getMinY(), b.getMinZ()),
                                    b.getMax())),
                    new AABoxDoubleFldPropConn(d_maxX, SectionBox.BOUNDS, AABox::getMaxX,
                            (b, x) -> new AABox(
                                    b.getMin(),
                                    new Point3d(Math.max(b.getMinX(), x), b.getMaxY(), b.getMaxZ()))),
                    new AABoxDoubleFldPropConn(d_minY, SectionBox.BOUNDS, AABox::getMinY,
                            (b, x) -> new AABox(
                                    new Point3d(b.getMinX(), Math.min(x, b.getMaxY()), b.getMinZ()),
                                    b.getMax())),
                    new AABoxDoubleFldPropConn(d_maxY, SectionBox.BOUNDS, AABox::getMaxY,
                            (b, x) -> new AABox(
                                    b.getMin(),
                                    new Point3d(b.getMaxX(), Math.max(b.getMinY(), x), b.getMaxZ()))),
                    new AABoxDoubleFldPropConn(d_minZ, SectionBox.BOUNDS, AABox::getMinZ,
                            (b, x) -> new AABox(
                                    new Point3d(b.getMinX(), b.getMinY(), Math.min(x, b.getMaxZ())),
                                    b.getMax())),
                    new AABoxDoubleFldPropConn(d_maxZ, SectionBox.BOUNDS, AABox::getMaxZ,
                            (b, x) -> new AABox(
                                    b.getMin(),
                                    new Point3d(b.getMaxX(), b.getMaxY(), Math.max(b.getMinZ(), x)))));
        }
    }

    /**
     * Connects one length field to a single coordinate of an AABox-valued property. It converts
     * between plain doubles and UnitDouble values in Geometry.LENGTH_UNIT.
     */
    public static class AABoxDoubleFldPropConn extends PropConnections.UDPropConnection {

        AABoxBoundsPnl d_boundsPnl;

        public AABoxDoubleFldPropConn(guiUnitDoubleField field,
                TypedProp<AABox> prop,
                ToDoubleFunction<AABox> getter,
                BiFunction<AABox, Double, AABox> setter) {
            // Reads pass the stored box through getter and wrap the result in a UnitDouble. Writes
            // fetch the object's current box from prop, convert the entered value to LENGTH_UNIT,
            // and let setter return the replacement box, so each edit starts from the latest
            // bounds.
            super(new CompElementActions.MappedProp<>(
                    new CompElementActions.DefProp<>(prop),
                    (obj, box) -> new UnitDouble(getter.applyAsDouble(box), Geometry.LENGTH_UNIT),
                    (obj, val) -> setter.apply(obj.get(prop), val.getValue(Geometry.LENGTH_UNIT))),
                    field);
        }
    }
}
