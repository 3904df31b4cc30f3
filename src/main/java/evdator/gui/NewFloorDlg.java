/*
 * Dialog that collects the Z location and default height for a new level, plus whether to make it
 * the active level and whether to resort existing schematic components into it. The constructor
 * fills both fields from predictNextFloorLoc, which reads the level list from the application's
 * data model, so that model must already hold at least one level. validateData rejects a location
 * equal to the working Z of any existing level, nested ones included. Callers read the choices
 * back through the getters.
 */
package evdator.gui;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.util.MerlinUtil;

public class NewFloorDlg extends guiDialog
{
    private static final long serialVersionUID = -867758707452381313L;

    private final MerlinUDF d_zlocFld;
    private final MerlinUDF d_heightFld;
    private final guiCheckBox d_setActiveCB;
    private final guiCheckBox d_sortCompsCB;

    public NewFloorDlg(final JFrame parent)
    {
        super(parent, Intl.intl("New Level"), 9);
        // The prediction runs before the fields are built so that both can start from its values;
        // the user may still overwrite either one.
        final NextFloorParams nextParams = predictNextFloorLoc();
        d_zlocFld = new MerlinUDF(0);
        d_zlocFld.setValue(nextParams.z);

        d_heightFld = new MerlinUDF(0);
        d_heightFld.setValue(nextParams.defHeight);

        d_setActiveCB = new guiCheckBox(Intl.intl("Set as active level."));
        d_sortCompsCB = new guiCheckBox(Intl.intl("Resort existing schematics " + "components into new level."));

        final GridBagHelper gb = new GridBagHelper(this.getDialogPane());
        gb.addRow(new Object[] { Intl.intl("Enter level Location:"), d_zlocFld });
        gb.addRow(new Object[] { guiUtil.lblProp(Floor.DEFAULT_HEIGHT), d_heightFld });
        gb.addRow(new Object[] { d_setActiveCB, 2 });
        gb.addRow(new Object[] { d_sortCompsCB, 2 });
        gb.finalizeRows();
    }

    /**
     * Pairs the suggested Z of the new level with the suggested default height for it.
     */
    private record NextFloorParams(UnitDouble z, UnitDouble defHeight)
    {
        // empty
    }

    // Figure out where to put the new level if the user doesn't
    // provide a value.
    private NextFloorParams predictNextFloorLoc()
    {
        final EvdatorData md = EvdatorApp.getApp().getData();
        final UnitDouble defDist = md.floorOptions.get(FloorOptions.MIN_AUTO_FLOOR_DIST);
        // With a single level, the step is the MIN_AUTO_FLOOR_DIST option. For example, a level at
        // Z=0 with the option at 3 gives Z=3 and a height of 3.
        if (md.floors.getMembers().size() == 1)
        {
            final Floor existing = (Floor) md.floors.getMembers().iterator().next();
            final UnitDouble loc = existing.getWorkingZ();
            return new NextFloorParams(loc.add(defDist), defDist);
        }
        else
        {
            // Otherwise the spacing of the two highest levels is repeated; the code assumes at
            // least one level exists.
            assert (md.floors.getMembers().size() > 1);
            final Floor[] floors = md.floors.getMembers().toArray(new Floor[md.floors.getMembers().size()]);
            // Sorting by working Z puts the two highest levels last, whatever the member order.
            Arrays.sort(floors, Comparator.comparing(Floor::getWorkingZ));
            final UnitDouble lastloc = floors[floors.length - 1].getWorkingZ();
            final UnitDouble nextLastLoc = floors[floors.length - 2].getWorkingZ();

            // Example: levels at 0, 4 and 8 give lastDist 4, so the new level goes to 12 with a
            // default height of 4.
            final UnitDouble lastDist = lastloc.sub(nextLastLoc);
            final UnitDouble newloc = lastloc.add(lastDist);
            // If the top two levels share a Z, the step is zero and newloc would land on the top
            // level, so the option distance is used instead.
            if (newloc.equals(lastloc))
            {
                return new NextFloorParams(lastloc.add(defDist), defDist);
            }
            return new NextFloorParams(newloc, lastDist);
        }
    }

    @Override
    public boolean validateData(final boolean showWarn, final boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
        {
            return false;
        }
        final EvdatorData md = EvdatorApp.getApp().getData();
        final UnitDouble loc = (UnitDouble) d_zlocFld.getValue();

        // getDeepMembers also scans nested levels, so a duplicate anywhere in the tree is caught;
        // the match uses UnitDouble.equals on the working Z.
        for (final Floor floor : md.floors.getDeepMembers(Floor.class))
        {
            if (floor.getWorkingZ().equals(loc))
            {
                // With showWarn false the check stays silent but still fails.
                if (showWarn)
                {
                    final String msg = String.format(Intl.intl("A level already exists at Z=%s."),
                                                    MerlinUtil.format(loc, 0));
                    final String title = Intl.intl("Invalid Location");
                    JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
        }
        return true;
    }

    // ========================
    // Getter and setter methods for NewFloorDlg
    // ========================
    public void setFloorLoc(final UnitDouble loc)
    {
        d_zlocFld.setValue(loc);
    }

    public void setAutoResort(final boolean autoResort)
    {
        // Only presets the check box; the user can still change it.
        d_sortCompsCB.setSelected(autoResort);
    }

    public boolean setActive()
    {
        // Only reads the active-level check box state.
        return d_setActiveCB.isSelected();
    }

    public UnitDouble getFloorLoc()
    {
        return (UnitDouble) d_zlocFld.getValue();
    }

    public UnitDouble getDefaultZoneHeight()
    {
        return (UnitDouble) d_heightFld.getValue();
    }

    public boolean getAutoResort()
    {
        return d_sortCompsCB.isSelected();
    }
}
