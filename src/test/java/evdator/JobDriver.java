package evdator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/** Drives the program's windows as a user would: finds components, presses buttons, answers dialogs. */
public final class JobDriver
	{
	private JobDriver()
		{
		}

	/** The components of type below root (depth first, in layout order). */
	public static <T extends Component> List<T> all (Container root, Class<T> type)
		{
		List<T> found = new ArrayList<>();
		for (Component c : root instanceof JMenu menu ? menu.getMenuComponents() : root.getComponents())
			{
			if (type.isInstance (c))
				found.add (type.cast (c));
			if (c instanceof Container cont)
				found.addAll (all (cont, type));
			}
		return found;
		}

	/** The button (or menu item) below root whose text starts with text. */
	public static AbstractButton button (Container root, String text)
		{
		return all (root, AbstractButton.class).stream().filter (b -> b.getText() != null && b.getText().startsWith (text)).findFirst()
			.orElseThrow (() -> new AssertionError ("no button " + text));
		}

	/** Presses the button whose text starts with text, on the Swing thread. */
	public static void press (Container root, String text)
		{
		TestApp.onEdt (() -> button (root, text).doClick (0));
		}

	/** The texts of the items of a menu. */
	public static List<String> items (JMenu menu)
		{
		return all (menu, JMenuItem.class).stream().map (JMenuItem::getText).toList();
		}

	/** dialogs an answer was given to */
	private static final java.util.Set<Dialog> CLAIMED = java.util.Collections.newSetFromMap (new java.util.WeakHashMap<>());

	private static synchronized boolean claim (Dialog d)
		{
		return CLAIMED.add (d);
		}

	/**
	 * Answers the next dialog titled title that shows (from a modal run on the Swing thread), one not
	 * answered before: fill gets it on the Swing thread, then its button pressed is pressed. Returns at once.
	 */
	public static void answer (String title, Consumer<Dialog> fill, String pressed)
		{
		Thread t = new Thread (() ->
			{
			for (int i = 0; i < 400; i++)
				{
				for (Window w : Window.getWindows())
					if (w instanceof Dialog d && d.isShowing() && title.equals (d.getTitle()) && claim (d))
						{
						TestApp.onEdt (() ->
							{
							fill.accept (d);
							button (d, pressed).doClick (0);
							});
						return;
						}
				try
					{
					Thread.sleep (25);
					}
				catch (InterruptedException e)
					{
					return;
					}
				}
			});
		t.setDaemon (true);
		t.start();
		}
	
	/** Waits (up to 5 s, letting the Swing thread run) for what find finds on the Swing thread. */
	public static <T> T await (java.util.function.Supplier<java.util.Optional<T>> find)
		{
		for (int i = 0; i < 200; i++)
			{
			java.util.Optional<T> found = TestApp.onEdt (find::get);
			if (found.isPresent())
				return found.get();
			try
				{
				Thread.sleep (25);
				}
			catch (InterruptedException e)
				{
				break;
				}
			}
		throw new AssertionError ("not found in time");
		}
	
	/** Leaves the model view without a tool (as the Navigate button does), its ribbon on the selection. */
	public static void noTool()
		{
		TestApp.onEdt (() -> TestApp.get().getModelView().getTools().setCurrentTool (null));
		}
	}
