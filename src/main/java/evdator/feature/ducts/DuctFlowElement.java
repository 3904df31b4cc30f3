/*
 * Models a duct flow element as a named object whose settings live in a property set, combining
 * the name properties with the power-law properties minus a rejected subset. Geometry methods
 * derive area, perimeter and hydraulic diameter in SI units from the duct shape and its size
 * properties. The hydraulic diameter calls the area and perimeter methods for oval and other
 * shapes, and those use getMajorMinorPair to order the oval axes. The power-law model chosen in
 * the constructor also merges its default properties into the set.
 */
package evdator.feature.ducts;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.dependencies.powerlaw.IPowerlawObj;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

public class DuctFlowElement extends NamedMerlinObj implements Serializable, IPowerlawObj, ISurrogate, IDirectDependent<EvdatorData>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Properties are stored in d_properties and kept through serialization. The second lambda
	 * supplies a new empty PropertySet.
	 */
	public static final PropertyDefs<DuctFlowElement> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(DuctFlowElement.class, PropertyDefs.serializedOnly(e -> e.d_properties, e -> e.d_properties = new PropertySet()),
			List.of(NamedMerlinObj.PROP_TYPES, IPowerlawObj.PROP_TYPES), Filters.reject(IPowerlawObj.getDuctFlowElementRejectedProps()));

	public static final TypedProp<DuctFlowElementRoot.Default> DEFAULT_TYPE = TypedProps.build("DuctFlowElement.DEFAULT_TYPE", DuctFlowElementRoot.Default.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrCloneValue((elem, value) -> null) // do not copy
			.attrFinish();

	public static final DisplayProp<String> DESC = DisplayProps.build("DuctFlowElement.DESC", "", Intl.intl("Description"), Intl.intl("Duct Flow Element Description"))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/**
	 * Exposes DESC under the shared EvdatorData.DESCRIPTION key.
	 */
	public static final DisplayProp<String> DESCRIPTION = PROP_TYPES.storeDirectWrapper(EvdatorData.DESCRIPTION, DESC)
			.attrFinish();

	public static final DisplayProp<Color> COLOR = DisplayProps.build("DuctFlowElement.COLOR", Color.class, Color.BLACK, Intl.intl("Color"), Intl.intl("Duct Flow Element Color"))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	public static final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES.storeAsReadOnly(EvdatorData.SEARCH_COLOR)
			.attrGetter(e -> e.get(COLOR), COLOR)
			.attrFinish();

	public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

	private PropertySet d_properties = new PropertySet();

	public DuctFlowElement(String name)
	{
		super(name);
	}

	public DuctFlowElement(String name, Color color, PowerlawModel powerlawModel)
	{
		this(name, null, color, powerlawModel);
	}

	public DuctFlowElement(String name, DuctFlowElementRoot.Default defType, Color color, PowerlawModel powerlawModel)
	{
		super(name);
		set(DEFAULT_TYPE, defType);
		set(COLOR, color);

		set(POWERLAW_MODEL, powerlawModel);
		// Runs after POWERLAW_MODEL is set, so the model's default properties are merged into the
		// same set.
		d_properties.merge(powerlawModel.defaultProps);
	}

	private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException // used for de-serialization
	{
		stream.defaultReadObject();
	}

	@Override
	public String toString()
	{
		return getName();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getPropertyDefs()
	{
		return PROP_TYPES;
	}

	@Override
	public DuctFlowElement clone()
	{
		return (DuctFlowElement) super.clone();
	}

	public UnitDouble getDuctGeomArea()
	{
		double value;
		double m;
		// For the orifice-area model the entered cross-sectional area is used directly and the
		// shape is ignored. The perimeter has no such branch.
		if(get(POWERLAW_MODEL) == PowerlawModel.ORIFICE_AREA)
		{
			return get(CROSS_SECTIONAL_AREA);
		}
		else
		{
			switch(get(DUCT_SHAPE))
			{
			case CIRCLE -> {
				double r = get(DUCT_CIRCLE_DIAMETER).get(SI.METER) / 2.0;
				value = Math.pow(r, 2) * Math.PI;
			}
			case RECTANGLE -> {
				double w = get(DUCT_RECT_WIDTH).get(SI.METER);
				double h = get(DUCT_RECT_HEIGHT).get(SI.METER);
				value = w * h;
			}
			case OVAL -> {
				Pair<UnitDouble, UnitDouble> majorMinorPair = getMajorMinorPair();
				double a = majorMinorPair.v1.get(SI.METER);
				double b = majorMinorPair.v2.get(SI.METER);
				m = a - b;
				// The oval is treated as a rectangle b by (a − b) plus a circle of diameter b.
				// Example: a = 0.5 m, b = 0.3 m gives 0.3·0.2 + π·0.0225 ≈ 0.1307 m².
				value = b * m + Math.PI * Math.pow(b / 2.0, 2);
			}
			case OTHER -> value = get(DUCT_FLOW_AREA).get(SI.METER.pow(2));
			default -> throw new MatchException(null, null);
			}
			return new UnitDouble(value, SI.METER.pow(2));
		}
	}

	public UnitDouble getDuctGeomPerimeter()
	{
		double value;
		double m;
		switch(get(DUCT_SHAPE))
		{
		case CIRCLE -> {
			double d = get(DUCT_CIRCLE_DIAMETER).get(SI.METER);
			value = d * Math.PI;
		}
		case RECTANGLE -> {
			double w = get(DUCT_RECT_WIDTH).get(SI.METER);
			double h = get(DUCT_RECT_HEIGHT).get(SI.METER);
			value = 2.0 * (w + h);
		}
		case OVAL -> {
			Pair<UnitDouble, UnitDouble> majorMinor = getMajorMinorPair();
			double a = majorMinor.v1.get(SI.METER);
			double b = majorMinor.v2.get(SI.METER);
			m = a - b;
			// Two half-circles add up to a circumference of π·b, plus two straight sides of a − b
			// each. Example: a = 0.5, b = 0.3 gives 0.942 + 0.4 ≈ 1.342 m.
			value = Math.PI * b + 2.0 * m;

		}
		case OTHER -> value = get(DUCT_PERIMETER).get(SI.METER);
		default -> throw new MatchException(null, null);
		}
		return new UnitDouble(value, SI.METER);
	}

	public UnitDouble getDuctHydraulicDiam()
	{
		double value;
		switch(get(DUCT_SHAPE))
		{
		case CIRCLE -> value = get(DUCT_CIRCLE_DIAMETER).get(SI.METER);
		case RECTANGLE -> {
			double w = get(DUCT_RECT_WIDTH).get(SI.METER);
			double h = get(DUCT_RECT_HEIGHT).get(SI.METER);
			// Example: w = h = 1 m gives 1.3·1 / 2^0.25 ≈ 1.093 m.
			value = (1.3 * Math.pow(w * h, 0.625)) / Math.pow(w + h, 0.25);
		}
		case OVAL -> {
			// Under the orifice-area model this area is the entered cross-sectional area, not the
			// oval geometry.
			double a = getDuctGeomArea().get(SI.METER.pow(2));
			double b = getDuctGeomPerimeter().get(SI.METER);
			value = (1.55 * Math.pow(a, 0.625)) / Math.pow(b, 0.25);
		}
		case OTHER -> {
			double area = getDuctGeomArea().get(SI.METER.pow(2));
			double perim = getDuctGeomPerimeter().get(SI.METER);
			// Four times area over perimeter. Example: 0.5 m² and 3 m give about 0.667 m.
			value = (4 * area) / perim;
		}
		default -> throw new MatchException(null, null);
		}
		return new UnitDouble(value, SI.METER);
	}

	public Pair<UnitDouble, UnitDouble> getMajorMinorPair()
	{
		Pair<UnitDouble, UnitDouble> value;
		switch(get(DUCT_SHAPE))
		{
		case CIRCLE -> value = new Pair<>(get(DUCT_CIRCLE_DIAMETER), get(DUCT_CIRCLE_DIAMETER));
		case RECTANGLE -> value = new Pair<>(get(DUCT_RECT_WIDTH), get(DUCT_RECT_HEIGHT));
		case OVAL -> {
			// Orders the two oval properties so v1 always holds the larger and v2 the smaller,
			// whichever field was filled with which.
			double a = Math.max(get(DUCT_OVAL_MAJOR).get(SI.METER), get(DUCT_OVAL_MINOR).get(SI.METER));
			double b = Math.min(get(DUCT_OVAL_MAJOR).get(SI.METER), get(DUCT_OVAL_MINOR).get(SI.METER));
			value = new Pair<>(new UnitDouble(a, SI.METER), new UnitDouble(b, SI.METER));
		}
		// Shapes without axes return zero for both axes.
		case OTHER -> value = new Pair<>(new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER));
		default -> throw new MatchException(null, null);
		}
		return value;
	}

	@Override
	protected Optional<AMerlinObj.NameInfo> getNameInfo()
	{
		// Name info comes from the name generator of DuctFlowElementRoot.
		return findNameInfo(getName(), DuctFlowElementRoot.class, DuctFlowElementRoot::getNameGenerator);
	}
}
