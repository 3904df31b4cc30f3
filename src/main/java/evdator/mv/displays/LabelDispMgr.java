/*
 * Manages name labels for geometry sources of type T. One text renderer is shared by every label
 * display it creates, so font size and padding apply to all labels at once. Label positions come
 * from a supplied function or, when none is given, from the centre of the object's bounds with a
 * zero anchor. Each event update re-reads the label font size preference after the base update. A
 * nested action shows or hides all label scenes together and repaints the view.
 */
package evdator.mv.displays;

import java.util.Optional;
import java.util.function.Function;

import javax.swing.Action;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.TextRenderer;
import thunderheadeng.util.Events;

import evdator.MerlinPrefs;
import evdator.actions.AMerlinBoolAction;
import evdator.data.EvdatorData;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.scenefinders.DefSceneProvider;

public class LabelDispMgr<T extends IMerlinGeomSrc> extends AMerlinDispMgr<T, NameDisplay> {
	public final record Label3DInfo(Point3d location, Point3d anchor) { }

	private final TextRenderer d_tr = new TextRenderer();
	private final Function<IMerlinGeomSrc, Label3DInfo> d_lblInfoGetter;

	public LabelDispMgr(
			EvdatorData data, ModelView mv, Class<T> type, SceneInfo scene,  VisInfo<T> visInfo) 
	{
		// Passing null for the position function makes the other constructor fall back to the
		// bounds-centre default.
		this(data, mv, type, scene, null, visInfo);
	}
	
	public LabelDispMgr(EvdatorData data, ModelView mv, Class<T> type,
		SceneInfo scene, Function<IMerlinGeomSrc, Label3DInfo> calcLblInfo, VisInfo<T> visInfo
	) {
		super(data, type, new DefSceneProvider(scene, Optional.empty()), visInfo);
		// set defaults
		d_tr.setFontSize(((Integer) MerlinPrefs.get(MerlinPrefs.LABEL_FONT_SIZE)).intValue());
		d_tr.setPadding(new int[] {10,10,10,10});
		if (calcLblInfo == null) {
			d_lblInfoGetter = this::defaultLabelInfo;
		} else {
			d_lblInfoGetter = calcLblInfo;
		}
	}

	@Override
	protected NameDisplay createDisplay(T obj, boolean visible, boolean selected) {
		NameDisplay rend = new NameDisplay(obj, d_lblInfoGetter);
		rend.setRenderer(d_tr);
		rend.setVisible(visible);
		rend.setSelected(selected);
		return rend;
	}

	@Override
	public void update(Events events) {
		super.update(events);
		d_tr.setFontSize(((Integer) MerlinPrefs.get(MerlinPrefs.LABEL_FONT_SIZE)).intValue());
	}
	
	/** Places the label at the center of the object's bounds */
	private Label3DInfo defaultLabelInfo(IMerlinGeomSrc obj) {
		AABox bounds = obj.getBounds();
		return new Label3DInfo(bounds.getCenter(), new Point3d(0,0,0));
	}

	public static class ToggleLabelsAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		ModelView d_mv;
		public ToggleLabelsAction(ModelView mv, 
			String desc,
			String lbl,
			boolean initValue) {
			super(lbl, initValue, null);
			putValue(Action.SHORT_DESCRIPTION, desc);
			this.d_mv = mv;
		}
		
		@Override
		protected void work(EvdatorData data, boolean selected) {
			// This sets visibility on the label scenes themselves, separate from each object's own
			// visibility, and the repaint makes the change show at once.
			d_mv.getDisplayManager(). labelScenes.forEach(i->i.scene.setVisible(selected));
			d_mv.repaint();
		}

	}


}
