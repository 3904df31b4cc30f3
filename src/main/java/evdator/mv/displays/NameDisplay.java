/*
 * Draws an object's name as a text label at the point given by the label position function,
 * recomputing text, colour and position on each update. Selection turns the label yellow, and
 * deselecting restores the colour built from preferences.
 */
package evdator.mv.displays;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.StringRenderer;

import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.INamed;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.MerlinColors;

/**
 * Renders a name.
 */
public class NameDisplay extends StringRenderer implements IMerlinDisplay {
	private static final long serialVersionUID = 1L;
	private final IMerlinGeomSrc d_geomSrc;
	private final Function<IMerlinGeomSrc, LabelDispMgr.Label3DInfo> d_lblInfoGetter;

	public NameDisplay(IMerlinGeomSrc geomSrc, Function<IMerlinGeomSrc, LabelDispMgr.Label3DInfo> calcLblInfo) {
		d_geomSrc = geomSrc;
		d_lblInfoGetter = calcLblInfo;
		update();
	}

	@Override
	public void setSelected(boolean selected) {
		// update also resets the colour, so a selected label loses its yellow until
		// setSelected(true) is called again.
		if (selected) setColor(Color.YELLOW);
		else updateColor();
	}

	@Override
	public void update() {
		// The source must be named: the cast below throws if it is not, and the assert only
		// reports this earlier when assertions are enabled.
		assert d_geomSrc instanceof INamed;
		setString(((INamed) d_geomSrc).getName());
		updateColor();

		LabelDispMgr.Label3DInfo lblInfo = d_lblInfoGetter.apply(d_geomSrc);
		Point3d pt = lblInfo.location();
		setLocation(pt);
		setAnchor(lblInfo.anchor());
	}

	private void updateColor() {
		EvdatorApp app = EvdatorApp.getApp();
		Color c;
		// With auto colour on, the label follows the view's axis text colour; otherwise it uses
		// the custom colour preference.
		if ((Boolean) MerlinPrefs.get(MerlinPrefs.LABEL_AUTO_COLOR)) {
			c = app.getModelView().getColors().getColor(MerlinColors.AXIS_TEXT_COLOR);
		} else {
			Color rgb = (Color) MerlinPrefs.get(MerlinPrefs.LABEL_CUSTOM_COLOR);
			c = new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(),
				((Integer) MerlinPrefs.get(MerlinPrefs.LABEL_ALPHA)).intValue());
		}
		// The alpha preference is applied whichever colour was chosen; for example, an alpha of
		// 128 gives roughly half-transparent text.
		c = new Color(c.getRed(), c.getGreen(), c.getBlue(),
			((Integer) MerlinPrefs.get(MerlinPrefs.LABEL_ALPHA)).intValue());
		setColor(c);
	}

	@Override
	public void getDisplayObjs(RenderTarget target, Consumer<? super IDisplayable> displays) {
		switch (target) {
		case NORMAL:
			displays.accept(this);
			break;
		}
	}

}
