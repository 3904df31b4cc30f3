/*
 * Provides a single-button creation panel, where the caller supplies the label, a validity test
 * and a create action. updateFromProps enables the button whenever the current props pass the
 * test. A click passes the button and the current props to the create action, and nothing is
 * written back from the panel to the props.
 */
package evdator.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.JButton;

import evdator.gui.APropEditPanel;
import evdator.util.MerlinProps;

/**
 * Generic panel for any creation GUI that simply has a button creating the item.
 */

public class CreatePanel<T extends MerlinProps> extends APropEditPanel<T>
{
  private static final long serialVersionUID = -2778841604605314061L;
  
  private final JButton d_createButton;
  private final Predicate<T> d_isValid;
  
  public CreatePanel(String label,
                     Predicate<T> isValid, BiConsumer<JButton, T> create,
                     Object...interestingChanges)
  {
    // The given events are the changes that trigger updateFromProps, and with it the button's
    // enabled state.
    super(interestingChanges);
    
    d_isValid = isValid;
    d_createButton = new JButton(label);
    
    d_createButton.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) {
        // props() is read at click time, so the action receives whatever props the panel holds at
        // that moment.
        create.accept(d_createButton, props());
      }
    });
    
    add(d_createButton);
  }
  
  @Override public void updateFromProps(T props) {
    d_createButton.setEnabled(d_isValid.test(props));
  }

  @Override public void updateToProps(T props) { }
}
