package evdator.mv.displays;

import java.awt.Color;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.MerlinPrefs;
import evdator.data.IMerlinObj;
import evdator.geom.IMerlinDispProps;
import evdator.mv.MerlinColors;

/**
 * How the model view draws schematic geometry: face and edge props by object and kind, text colour,
 * tessellation errors and wireframe, from the display preferences of the 2D or 3D view shown. Other
 * display settings (e.g. of features) are kept as properties.
 */
public class MerlinDispProps implements IMerlinDispProps, INativeDisplayProps {
	/** What gives the colour of rooms; prefId is the number kept in the preferences. */
	public enum ColorRoomsBy {
		/** The room's own colour. */
		SET_COLOR(0),
		/** The room's material (its texture where there is one). */
		MATERIAL(1);

		public final int prefId;

		ColorRoomsBy(int prefId) {
			this.prefId = prefId;
		}

		public static ColorRoomsBy fromPrefId(int prefId) {
			for (ColorRoomsBy c : values())
				if (c.prefId == prefId)
					return c;
			return SET_COLOR;
		}
	}

	public static final TypedProp<Integer> CORRIDOR_DRAW_OPTIONS = TypedProps.newProp("MerlinDispProps.corridorOptions", CDO_EDGES | CDO_DIR_ARROW);
	public static final TypedProp<Integer> DOOR_DRAW_OPTIONS = TypedProps.newProp("MerlinDispProps.doorOptions", DDO_ONEWAY);

	private static final Color ROOM_COLOR = new Color(0xC8, 0xC8, 0xC8);
	private static final Color EDGE_COLOR = new Color(0x20, 0x20, 0x20);

	private final PropertySet d_props = new PropertySet();
	private final MerlinColors d_colors;
	private boolean d_2d;

	public MerlinDispProps(MerlinColors colors) {
		d_colors = colors;
	}

	/** Whether the settings of the 2D (plan) view apply rather than those of the 3D view. */
	public void setView2d(boolean view2d) {
		d_2d = view2d;
	}

	private ColorRoomsBy getColorRoomsBy() {
		return ColorRoomsBy.fromPrefId(MerlinPrefs.get(MerlinPrefs.ColorRoomsByProp));
	}

	private boolean pref(TypedProp<Boolean> p2d, TypedProp<Boolean> p3d) {
		Boolean b = MerlinPrefs.get(d_2d ? p2d : p3d);
		return b != null && b;
	}

	private float opacity() {
		Float f = MerlinPrefs.get(d_2d ? MerlinPrefs.OpacityProp2d : MerlinPrefs.OpacityProp3d);
		return f == null ? 1f : f;
	}

	private static Color withAlpha(Color c, float alpha) {
		int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * c.getAlpha());
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
	}

	@Override
	public IPrimProps getFaceProps(IMerlinObj obj, SchematicType type, IMaterial material, Color color, float opacity) {
		Color c = withAlpha(color != null ? color : ROOM_COLOR, opacity * opacity());
		boolean textured = getColorRoomsBy() == ColorRoomsBy.MATERIAL && pref(MerlinPrefs.ShowTexturesProp2d, MerlinPrefs.ShowTexturesProp3d);
		return new IPrimProps.Face(c, textured ? material : null, 0);
	}

	@Override
	public IPrimProps getEdgeProps(IMerlinObj obj, SchematicType type, Color color, float width) {
		Color c = color != null ? color : type == SchematicType.BOUNDARY ? EDGE_COLOR : d_colors.getColor(MerlinColors.AXIS_BOX_COLOR);
		if (!pref(MerlinPrefs.ShowOutlinesProp2d, MerlinPrefs.ShowOutlinesProp3d))
			c = withAlpha(c, 0f);
		return new IPrimProps.Edge(c, Math.max(1.0, width), IPrimProps.DEF_STIPPLE, 0);
	}

	@Override
	public Color getTextColor(IMerlinObj obj) {
		return d_colors.getColor(MerlinColors.AXIS_TEXT_COLOR);
	}

	@Override
	public double getCurveError() {
		return MerlinPrefs.get(MerlinPrefs.DISPLAY_EDGE_ERROR);
	}

	@Override
	public double getFaceError() {
		return MerlinPrefs.get(MerlinPrefs.DISPLAY_FACE_ERROR);
	}

	@Override
	public boolean isWireframe(Object key) {
		return pref(MerlinPrefs.DrawWireframeProp2d, MerlinPrefs.DrawWireframeProp3d);
	}

	@Override
	public int getCorridorDrawOptions() {
		return get(CORRIDOR_DRAW_OPTIONS);
	}

	@Override
	public int getDoorDrawOptions() {
		return get(DOOR_DRAW_OPTIONS);
	}

	@Override
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		d_props.set(prop, val);
	}

	@Override
	public <T> void remove(IPropertySet.Prop<T> prop) {
		d_props.remove(prop);
	}

	@Override
	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	@Override
	public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		return d_props.isDefined(prop);
	}
}
