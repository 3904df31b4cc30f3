/*
 * Edits a single wind profile in one panel: a read-only name, a description, a curve fit combo and
 * a table editor for the angle-coefficient function. init loads an object, or disables the panel
 * for null. Before saving, validateData checks the table: enough rows for the fit, the required
 * angles, the 0 and 360 endpoints, and equal first and last coefficients. commit writes the fields
 * back inside one undoable, write-locked operation run through UIHook, then reloads the panel from
 * the object.
 */
package evdator.feature.windprofiles;

import java.util.ArrayList;
import java.util.Observer;

import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.value.APiecewiseFunction1d;
import evdator.feature.windprofiles.WindProfile.CurveType;
import evdator.gui.guiUtil;
import evdator.util.MerlinUtil;

public class WindProfileEditor implements IEditor<WindProfile>
{
    public WindProfileEditor()
    {
        // The anonymous panel reads editor and d_graphTypeCombo. Their field initializers run
        // before this constructor body, so they already exist even though they are declared
        // further down.
        d_panel = new guiPanel(new MigLayout("fill, insets 0")) {
            @Override public boolean validateData(boolean showWarn, boolean allowModify)
            {
                if (!super.validateData(showWarn, allowModify))
                {
                    return false;
                }
                // Compares the table's row count to the fit's minimum; for example, CUBIC with 2
                // rows fails because it needs 3.
                int numRows = editor.getRowCount();
                final CurveType cur = (CurveType) d_graphTypeCombo.getSelectedItem();
                if (numRows < cur.minPointsReq)
                {
                    final String msg = String.format(Intl.intl("%1$s curve requires %2$s points."),
                                               cur.desc, cur.minPointsReq);
                    JOptionPane.showMessageDialog(this, msg, Intl.intl("Incomplete Entries"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                ArrayList<Double> degreeList = getDegreeList();
                // Angles match within 1e-06. Only TRIG needs all five quarter-turn angles, while
                // the next check requires 0 and 360 for every fit.
                if (cur == CurveType.TRIG && !MerlinUtil.containsAll(degreeList, 1e-06,
                                           0.0, 90.0, 180.0, 270.0, 360.0))
                {
                    JOptionPane.showMessageDialog(this, Intl.intl(
                        "Table must include all required angles: [0, 90, 180, 270, 360]"),
                        Intl.intl("Incomplete Entries"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                if (!MerlinUtil.containsAll(degreeList, 1e-06,
                                           0.0, 360.0))
                {
                    JOptionPane.showMessageDialog(this, Intl.intl("The data points should start with angle 0 and end with angle 360."), Intl.intl("Incomplete Entries"),
                        JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                if (!checkForPeriodic())
                {
                    JOptionPane.showMessageDialog(this, Intl.intl("Wind Profile data is not periodic."),
                        Intl.intl("Errors in Table"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                return true;
            }

            // Deliberately leaves d_nameField out, so the name stays read-only whatever enabled
            // state the panel gets.
            @Override
            public void setEnabled(boolean enabled)
            {
                d_descriptionField.setEnabled(enabled);
                d_graphTypeCombo.setEnabled(enabled);
                editor.setEnabled(enabled);
            }
        };
        
        // Create top section of UI with name and description
        d_nameField.setEnabled(false);
        guiPanel topSection = new guiPanel(new MigLayout("insets 0"));
        topSection.add(new guiLabel(Intl.intl("Name:")), "growx");
        topSection.add(d_nameField, "growx, wrap");
        topSection.add(new guiLabel(Intl.intl("Description:")));
        topSection.add(d_descriptionField);
        topSection.add(new guiLabel(Intl.intl("Curve Fit:")), "gap 195");
        topSection.add(d_graphTypeCombo);
        d_panel.add(topSection, "growx, wrap");
        
        guiPanel bottomSection = new guiPanel(new MigLayout("fill, insets 0"));
        bottomSection.add(editor, "grow, span 2");
        d_panel.add(bottomSection, "grow, push, span 2");
    }

    @Override
    public void init(WindProfile obj)
    {
        // A null selection leaves nothing to edit: the panel is disabled and cleared of pending
        // changes.
        if (obj == null)
        {
            d_panel.setEnabled(false);
            d_panel.setModified(false);
            return;
        }
        // Changing the fit reloads the table from its current contents. The listener is added on
        // the first non-null init only.
        if (!d_typeListenerAdded)
        {
            d_typeListenerAdded = true;
            // Switching the fit reloads the table's current values under the new fit, without
            // going back to the stored object.
            d_graphTypeCombo.addActionListener(evt -> {
                updateType((APiecewiseFunction1d) editor.getValue(), (CurveType) d_graphTypeCombo.getSelectedItem());
            });
        }
        load(obj);
        
    }
    
    /**
     * Load whole data into panel.
     */
    private void load(WindProfile obj)
    {
        d_nameField.setText(obj.getName());
        d_descriptionField.setText(obj.get(WindProfile.DESC));
        // The table is filled for the stored fit before the combo is set, so a combo listener that
        // reloads from the table sees this profile's data.
        updateType(obj.get(WindProfile.FUNC).toPiecewise(Unit.ONE), obj.get(WindProfile.GRAPH_TYPE));
        d_graphTypeCombo.setSelectedItem(obj.get(WindProfile.GRAPH_TYPE));
        editor.resetSeries();
        // Default profiles, flagged IS_DEFAULT, are shown but cannot be edited.
        d_panel.setEnabled(!obj.get(WindProfile.IS_DEFAULT));
        // Reset last, because the loads above would otherwise leave the panel marked as changed.
        d_panel.setModified(false);
        d_nameField.setEnabled(false);
    }
    
    /**
     * Picks the table loader matching the fit; the assert only fires for a CurveType value without
     * a branch here.
     */
    private void updateType(APiecewiseFunction1d func, CurveType cur)
    {
    	if (cur == CurveType.LINEAR) 
    	{
    		editor.loadValueLinear(func);
    	} 
    	else if (cur == CurveType.CUBIC) 
    	{
    		editor.loadValueCubicSpline(func);
    	} 
    	else if (cur == CurveType.TRIG) 
    	{
    		editor.loadValueTrigonometric(func);
    	} 
    	else
    	{
    		assert false : "Unknown curve type: " + cur;
    	}    	
    }

    @Override
    public boolean isModified()
    {
        return d_panel.isModified();
    }

    @Override
    public WindProfile commit(WindProfile obj)
    {
        // The modified flag is cleared even when obj is null and nothing is written.
        d_panel.setModified(false);
        
        if (obj == null)
        {
            return null;
        }
        
        // Set Name, Description, Curve Fit and Function properties
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(EvdatorApp app, EvdatorData md)
            {
    			Undo.begin(Intl.intl("Edit Wind Profiles"));
    			try (EvdatorData.WriteLock lock = md.lockWrite()) 
    			{
    				Undo.insertUndoEntry_restore(md, obj);
    				obj.setName(d_nameField.getText());
    				obj.set(WindProfile.DESC, d_descriptionField.getText());
    				obj.set(WindProfile.GRAPH_TYPE, (CurveType) d_graphTypeCombo.getSelectedItem());
    	            obj.set(WindProfile.FUNC, editor.saveValue(null));
    				Undo.end(md);
    				// Reloads the panel from the saved object so that the table, the combo and the
    				// modified flag match what was stored.
    				WindProfileEditor.this.load(obj);
    			}
            }
        };
        
        UIHook.run(d_panel, "WindProfileEditor.commit", op, 0);
        return obj;
    }

    
    @Override
    public guiPanel getEditorPanel() {
        return d_panel;
    }
    
    @Override
    public void addObserver(Observer o) { d_panel.addObserver(o); }

    @Override
    public void removeObserver(Observer o) { d_panel.removeObserver(o); }
    
    /**
     * Collects the x value, the angle in Unit.ONE, of each table row in row order.
     */
    private ArrayList<Double> getDegreeList() {
        final APiecewiseFunction1d func = editor.saveValue(null);
        ArrayList<Double> degreeList = new ArrayList<Double>(func.getInput().length);
        for (int i = 0; i < func.getInput().length; i++)
        {
            degreeList.add(func.getInput()[i].x.getValue(Unit.ONE));
        }
        return degreeList;
    }
    
    /**
     * Compares the coefficients of the first and last table rows within 1e-06; for example, 0.7
     * and 0.7 pass, while 0.7 and 0.69 fail.
     */
    private boolean checkForPeriodic()
    {   
        final APiecewiseFunction1d func = editor.saveValue(null);
        final int length = func.getInput().length;
        assert (length > 0);
        final double degZeroValue = func.getInput()[0].y.getValue(Unit.ONE);
        final double deg360Value = func.getInput()[length - 1].y.getValue(Unit.ONE);
        
        return Math.abs(degZeroValue - deg360Value * 1.0) < 1e-06;
    }

    private final WindProfileFunction1dEditor editor = new WindProfileFunction1dEditor(WindProfile.PROP_FUNDAMENTAL);
    private final guiPanel d_panel;
    private final guiTextField d_nameField = new guiTextField();
    private final guiTextField d_descriptionField = new guiTextField();
    /**
     * Guards against adding the combo listener twice when init is called again.
     */
    private boolean d_typeListenerAdded = false;
    /**
     * A null item is labelled "<mixed>"; every other item shows the fit's name and description.
     */
    private final guiComboBox<CurveType> d_graphTypeCombo = guiUtil.newCombo(
            (CurveType t) -> {
                return t != null ? guiUtil.encodeToHtmlLabels(t.name, t.desc) : new Pair<>(Intl.intl("<mixed>"), null);
            }, 
            CurveType.values());    
}
