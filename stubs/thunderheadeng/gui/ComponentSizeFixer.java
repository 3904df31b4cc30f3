/* Stand-in for the framework's size fixer (thunderheadeng.gui): gives the input fields of a form one
 * common preferred width, so the columns of a form line up. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

public class ComponentSizeFixer
	{
	private final List<Component> d_comps = new ArrayList<>();

	private ComponentSizeFixer () {}

	/** Collects the text fields and combo boxes inside the container. */
	public static ComponentSizeFixer fromExistingContainer (Container c)
		{
		ComponentSizeFixer f = new ComponentSizeFixer();
		f.collect (c);
		return f;
		}

	private void collect (Container c)
		{
		for (Component comp : c.getComponents())
			{
			if (comp instanceof JTextComponent || comp instanceof JComboBox)
				d_comps.add (comp);
			else if (comp instanceof Container cc)
				collect (cc);
			}
		}

	public void setAllPreferredWidthToMax ()
		{
		int max = 0;
		for (Component c : d_comps)
			max = Math.max (max, c.getPreferredSize().width);
		for (Component c : d_comps)
			c.setPreferredSize (new Dimension (max, c.getPreferredSize().height));
		}
	}
