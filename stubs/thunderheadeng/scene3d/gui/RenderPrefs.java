/* Stand-in for the 3D scene framework's render preferences (thunderheadeng.scene3d.gui): typed preferences, their editor, named
   profiles and the resource-init handler that finishes the application's start-up once the 3D view is first shown. */
package thunderheadeng.scene3d.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public final class RenderPrefs
	{
	public static final TypedProp<Double> PREF_ANISOTROPIC_FILTERING = TypedProps.newProp ("Render.anisotropicFiltering", 4.0);
	public static final TypedProp<Integer> PREF_MULTISAMPLES = TypedProps.newProp ("Render.multisamples", 4);

	private static final Double[] ANISO = { 1.0, 2.0, 4.0, 8.0, 16.0 };
	private static final Integer[] SAMPLES = { 0, 2, 4, 8 };

	private RenderPrefs() { }

	/** Settings that work on any hardware. */
	public static void loadSafeModeProps (IPropertySet target)
		{
		target.set (PREF_ANISOTROPIC_FILTERING, 1.0);
		target.set (PREF_MULTISAMPLES, 0);
		}

	/**
	 * Listener for the render surface's first showing: lowers preferences the surface cannot meet (handing the lowered set to
	 * prefsConsumer), then runs the Runnable finishSupplier gives, if any.
	 */
	public static IRenderSurface.IResourceInitListener getResourceInitHandler (Application app, Supplier<Runnable> finishSupplier,
		Consumer<TeciProps> prefsConsumer)
		{
		return surface ->
			{
			IRenderSurface.OpenGLInfo info = surface.getOpenGLInfo();
			TeciProps prefs = app.getPrefs();
			if (info != null && prefs != null)
				{
				TeciProps lowered = new TeciProps();
				Double aniso = prefs.get (PREF_ANISOTROPIC_FILTERING);
				if (aniso != null && aniso > info.maxAnisotropy())
					lowered.set (PREF_ANISOTROPIC_FILTERING, info.maxAnisotropy());
				Integer samples = prefs.get (PREF_MULTISAMPLES);
				if (samples != null && samples > info.maxSamples())
					lowered.set (PREF_MULTISAMPLES, info.maxSamples());
				if (!lowered.isEmpty())
					prefsConsumer.accept (lowered);
				}
			Runnable finish = finishSupplier.get();
			if (finish != null)
				finish.run();
			};
		}

	/** Named sets of render preferences. */
	public static final class Profiles
		{
		public record Profile (String name, IPropertySet props) { }

		/** Safe mode, balanced and high quality. */
		public static final Profiles DEFAULT = defaults();

		private final List<Profile> d_profiles = new ArrayList<>();

		public void add (String name, IPropertySet props) { d_profiles.add (new Profile (name, props)); }
		public List<Profile> getProfiles() { return List.copyOf (d_profiles); }

		private static Profiles defaults()
			{
			Profiles p = new Profiles();
			TeciProps safe = new TeciProps();
			loadSafeModeProps (safe);
			p.add ("Safe Mode", safe);
			p.add ("Balanced", props (4.0, 4));
			p.add ("High Quality", props (16.0, 8));
			return p;
			}

		private static TeciProps props (double aniso, int samples)
			{
			TeciProps t = new TeciProps();
			t.set (PREF_ANISOTROPIC_FILTERING, aniso);
			t.set (PREF_MULTISAMPLES, samples);
			return t;
			}
		}

	/** One button per profile; a click hands the profile's preferences to load. */
	public static guiPanel getRenderPrefsBtns (Profiles profiles, Consumer<IPropertySet> load)
		{
		guiPanel pnl = new guiPanel();
		if (profiles != null)
			for (Profiles.Profile p : profiles.getProfiles())
				{
				JButton b = new JButton (p.name());
				b.addActionListener (e -> load.accept (p.props()));
				pnl.add (b);
				}
		return pnl;
		}

	/** Editor of the render preferences. */
	public static final class PrefsUI
		{
		private final String d_appName;
		private final JComboBox<Double> d_aniso = new JComboBox<> (ANISO);
		private final JComboBox<Integer> d_samples = new JComboBox<> (SAMPLES);
		private final JLabel d_restart = new JLabel (" ");
		private Object[] d_loaded = new Object[2];

		public PrefsUI (String appName)
			{
			d_appName = appName;
			d_aniso.addActionListener (e -> updateRestart());
			d_samples.addActionListener (e -> updateRestart());
			}

		public void addTo (GridBagHelper gb)
			{
			gb.addRow (new Object[] { new JLabel ("Anisotropic filtering:"), d_aniso, 0 });
			gb.addRow (new Object[] { new JLabel ("Multisamples:"), d_samples, 0 });
			gb.addRow (new Object[] { d_restart, 0 });
			}

		private void updateRestart()
			{
			boolean changed = d_loaded[0] != null && (!d_loaded[0].equals (d_aniso.getSelectedItem()) || !d_loaded[1].equals (d_samples.getSelectedItem()));
			d_restart.setText (changed ? "Restart " + d_appName + " for these settings to take effect." : " ");
			}

		/** Shows the values of props; with onlyIfDefined, values props does not hold stay; clearRestart takes them as the running ones. */
		public void loadData (IPropertySet props, boolean onlyIfDefined, boolean clearRestart)
			{
			if (!onlyIfDefined || props.isDefined (PREF_ANISOTROPIC_FILTERING))
				d_aniso.setSelectedItem (nearest (ANISO, props.get (PREF_ANISOTROPIC_FILTERING), 4.0));
			if (!onlyIfDefined || props.isDefined (PREF_MULTISAMPLES))
				d_samples.setSelectedItem (nearest (SAMPLES, props.get (PREF_MULTISAMPLES), 4));
			if (clearRestart)
				d_loaded = new Object[] { d_aniso.getSelectedItem(), d_samples.getSelectedItem() };
			updateRestart();
			}

		private static <T extends Number> T nearest (T[] choices, T value, T def)
			{
			if (value == null)
				return def;
			T best = choices[0];
			for (T c : choices)
				if (Math.abs (c.doubleValue() - value.doubleValue()) < Math.abs (best.doubleValue() - value.doubleValue()))
					best = c;
			return best;
			}

		public boolean validateData (boolean showWarn, boolean allowModify) { return d_aniso.getSelectedItem() != null && d_samples.getSelectedItem() != null; }

		public void saveData (IPropertySet target)
			{
			target.set (PREF_ANISOTROPIC_FILTERING, (Double) d_aniso.getSelectedItem());
			target.set (PREF_MULTISAMPLES, (Integer) d_samples.getSelectedItem());
			}
		}
	}
