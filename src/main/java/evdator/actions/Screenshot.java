/*
 * Paints the model view's main panel into an RGB image of its current size and writes it as a PNG
 * where the user chooses. The last written path is kept in a preference, and its name and
 * directory are offered the next time.
 */
package evdator.actions;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.data.EvdatorData;

/** Saves an image of the model view, as it is shown, to a PNG file. */
public class Screenshot extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new Screenshot(), Intl.intl("Screens&hot...,-,Save an image of the model view"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Component view = app.getModelView().getMainPanel();
		// BufferedImage rejects sizes that are not positive, so a panel that has not been laid out
		// makes the action do nothing.
		if (view.getWidth() <= 0 || view.getHeight() <= 0)
			return;
		String last = MerlinPrefs.get(MerlinPrefs.LastScreenShotAbsoluteProp);
		File lastFile = last == null || last.isEmpty() ? null : new File(last);
		File f = new guiJFXFileChooser(lastFile != null ? lastFile.getName() : "screenshot.png",
			lastFile != null ? lastFile.getParent() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
			null, false, false, false, FileFilters.EXT_FILTER_PNG).showSaveDialog();
		if (f == null)
			return;
		// "plan" becomes "plan.png"; the test ignores case, so "plan.PNG" stays as typed.
		if (!f.getName().toLowerCase().endsWith(".png"))
			f = new File(f.getPath() + ".png");
		BufferedImage img = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			// printAll draws the panel and its children into the image rather than copying screen
			// pixels, and dispose runs even if painting throws.
			view.printAll(g);
		} finally {
			g.dispose();
		}
		try {
			ImageIO.write(img, "png", f);
			// Only a successful write updates the remembered path.
			MerlinPrefs.set(MerlinPrefs.LastScreenShotAbsoluteProp, f.getAbsolutePath());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(),
				String.format(Intl.intl("The file \"%s\" could not be written.\n%s"), f, e.getMessage()),
				Intl.intl("Screenshot"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
