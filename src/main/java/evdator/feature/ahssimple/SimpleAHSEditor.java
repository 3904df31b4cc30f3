package evdator.feature.ahssimple;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

/**
 * Editor for a {@link SimpleAHS}.
 *
 */
public class SimpleAHSEditor extends guiPanel implements IEditor<SimpleAHS>
{
  /** Serial Version UID */
  private static final long serialVersionUID = -4619885065480610986L;

  private final guiTextField d_nameField = new guiTextField();

  private final guiTextField d_descriptionField = new guiTextField();

  /**
   * Accepts only values of at least 0 kg/s. This matches the zero mass-flow default and the type
   * code 17 used by MINIMUM_OA_FLOW.
   */
  private final ValueField<UnitDouble> d_minimumOAFlowField = ValueFields.udFld(
      UnitSystem.getType(17, false),
      UnitDoubleVR.ge(0, SI.KILOGRAM.divide(SI.SECOND)));

  /** visual placeholder (textfield) showing this system is 100% outdoor air */
  private final guiTextField d_minOaStub = new guiTextField();

  /**
   * create the ui
   */
  public SimpleAHSEditor()
  {
    // Three columns: a left-aligned label, growing glue, and a right-aligned component.
    super(new MigLayout("insets 0", "[left][grow][right]"));

    addRow(this, //
        Intl.intl("Name:"), //
        Intl.intl("Unique Simple Air Handling System Name."), //
        d_nameField, //
        "growx, wrap"); // Name

    addRow(this, //
        Intl.intl("Description:"), //
        Intl.intl("Simple Air Handling System description."), //
        d_descriptionField, //
        "width pref*2.5, growx, wrap"); // Description

    add(new guiSeparator(), "growx, span, wrap"); // separator across all
                                                  // columns

    addRow(this, //
        Intl.intl("Minimum OA Flow:"), //
        Intl.intl("Simple Air Handling System Outdoor Air Flow."), //
        d_minOaStub, //
        "sg 1, wrap"); // Outdoor Air/OA
  }

  /**
   * Utility to easily add a row of components to the provided MigLayout panel.
   *
   * ex: addRow(this, "my text", "my tooltip", myComponent, "growx"); addRow(this, "my text2",
   * "my tooltip2", myComponent2, "growx, wrap");
   *
   * @param migPanel panel where to add the components
   * @param labelText text of the label
   * @param tooltipText tooltip of the label
   * @param comp component after the glue.
   * @param compConstraints any constraints to impose on {@code comp} in the migLayout
   *          (if empty, "wrap" will be used)
   */
  private static List<Component> addRow( guiPanel migPanel, String labelText, String tooltipText, Component comp,
      String... compConstraints )
  {
    List<Component> comps = new ArrayList<>();
    guiLabel label = guiUtil.lblHtml(labelText, tooltipText);
    comps.add(label);
    migPanel.add(label);

    Component glue = Box.createGlue();
    comps.add(glue);
    migPanel.add(glue, "");

    comps.add(comp);
    // Several constraint strings are joined, so "growx" and "wrap" become "growx, wrap". With none
    // given, the component ends the row.
    if (compConstraints.length > 0)
      migPanel.add(comp, String.join(", ", compConstraints));
    else
      migPanel.add(comp, "wrap");

    return comps;
  }

  /**
   * @see thunderheadeng.gui.IEditor#init(thunderheadeng.util.Comparator)
   */
  @Override
  public void init( SimpleAHS dataObj )
  {
    // A null object means nothing to edit. The panel is disabled and marked unmodified so no
    // commit is pending.
    if (dataObj == null) {
      setEnabled(false);
      setModified(false);
      return;
    }

    d_nameField.setText(dataObj.getName());
    // The name is shown read-only here. Renaming goes through the manager dialog's rename action.
    d_nameField.setEnabled(false);
    d_descriptionField.setText(dataObj.get(SimpleAHS.DESC));
    d_minimumOAFlowField.setValue(dataObj.get(SimpleAHS.MINIMUM_OA_FLOW)); // editing this is disabled below

    // This also re-enables the minimum flow field, so it has to be disabled again after this call.
    setEnabled(true); // base enabling on the presence of the object

    // these fields are never editable
    d_minimumOAFlowField.setEnabled(false);
    d_minOaStub.setEditable(false);
    d_minOaStub.setText(Intl.intl("100%"));
    d_minOaStub.setToolTipText(Intl.intl("AHS intake is 100% OA"));

    // Cleared last so the values just loaded count as unmodified.
    setModified(false);
  }

  /**
   * @see thunderheadeng.gui.IEditor#commit(thunderheadeng.util.Comparator)
   */
  @Override
  public SimpleAHS commit( SimpleAHS dataObj )
  {
    // Cleared even for a null object, so a null commit leaves no pending changes.
    setModified(false);
    if (dataObj == null)
      return null;

    AMerlinOp op = new AMerlinOp()
    {
      @Override
      public void run( EvdatorApp app, EvdatorData md )
      {
        Undo.begin(Intl.intl("Edit Air Handling System"));
        try (EvdatorData.WriteLock lock = md.lockWrite()) {
          // The restore entry is recorded before any field changes, so undo brings back the prior
          // name, description and flow.
          Undo.insertUndoEntry_restore(md, dataObj);

          dataObj.setName(d_nameField.getText());
          dataObj.set(SimpleAHS.DESC, d_descriptionField.getText());

          // Writes back the value that init loaded, since the field is never editable.
          dataObj.set(SimpleAHS.MINIMUM_OA_FLOW, d_minimumOAFlowField.getValue());

          Undo.end(md);
        }
      }
    };

    // All changes happen inside op, under md's write lock and as one undo step.
    UIHook.run(this, "SimpleAHSEditor.commit", op, 0);

    return dataObj;
  }

  /** @see thunderheadeng.gui.IEditor#setEnabled(boolean) */
  @Override
  public void setEnabled( boolean enabled )
  {
    // d_nameField is not touched here. init sets its enabled state itself.
    d_descriptionField.setEnabled(enabled);
    d_minimumOAFlowField.setEnabled(enabled);
    d_minOaStub.setEnabled(enabled);
  }

  /** @see thunderheadeng.gui.IEditor#getEditorPanel() */
  @Override
  public guiPanel getEditorPanel()
  {
    return this;
  }
}
