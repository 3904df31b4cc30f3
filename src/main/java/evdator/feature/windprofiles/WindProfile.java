/*
 * Defines a named wind profile whose data lives in a property set: a description, a
 * coefficient-versus-angle function, a default flag and a curve fit choice. Each of these is a
 * static property registered with PROP_TYPES. The default function is a piecewise curve over 0 to
 * 360 degrees built from EMPTY_PROFILE. PROP_FUNDAMENTAL wraps that same function for table
 * editing, with angles limited to [0, 360] and coefficients to [-1, 1]. Deserialization moves
 * names held under older property keys into the object name. The deprecated Types enum lets older
 * stored enum values be mapped onto CurveType.
 */
package evdator.feature.windprofiles;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PlotData;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.property.Function1dProp;
import evdator.data.value.IFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

/**
 * Representation of a Distant Wind Profile.
 */
public class WindProfile extends NamedMerlinObj implements Serializable, ISurrogate, IDirectDependent<EvdatorData>
{
    //-------------------------------------------------------------------------
    /**
     * Property definitions used by wind profile objects.
     */
    public static final PropertyDefs<WindProfile> PROP_TYPES =
        PropertyDefs.defsInheritPropsOnly(WindProfile.class, PropertyDefs.serializedOnly(
            (wp) -> wp.d_properties,
            (wp) -> wp.d_properties = new PropertySet() ),
            NamedMerlinObj.PROP_TYPES)
        .attrDefaults(Object.class, a -> a.attrSurrogateEquals(null));
    static final long serialVersionUID = 1L;
    /**
     * Holds every property value of this profile; PROP_TYPES reads it and replaces it with a fresh
     * set through the two lambdas above, and it is the field that defaultReadObject fills.
     */
    private PropertySet d_properties = new PropertySet();
    
    /**
     * Curve fits offered for the profile table; the editor's validation rejects a table with fewer
     * rows than minPointsReq, for example a 4-row table under TRIG.
     */
    public static enum CurveType implements ILabeled
    {
        /**
         * The numeric prefix in each name is part of the label shown in the curve fit combo.
         */
        LINEAR(Intl.intl("1-" + "Linear"), Intl.intl("Linear"), 2, 1),
        
        CUBIC(Intl.intl("2-" + "Cubic"), Intl.intl("Cubic Spline"), 3, 2),
        
        TRIG(Intl.intl("3-" + "Trigonometric"), Intl.intl("Trigonometric"), 5, 3);

        private CurveType(String name, String desc, int minPointsReq, int prjLineType) 
        {
            this.name = name;
            this.desc = desc;
            this.minPointsReq = minPointsReq;
            this.prjLineType = prjLineType;
        }

        @Override
        public String getName() { return name; }

        @Override
        public String getDescription() { return desc; }
        
        public final String name;
        public final String desc;
        public final int minPointsReq;
        public final int prjLineType;
    }
    
    public static final DisplayProp<String> DESC =
        (DisplayProp<String>) DisplayProps.<String>build("WindProfile.DESC", 
                "",
            Intl.intl("Description"), Intl.intl("Wind Profile Description")) 
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFinish();
    public static final DisplayProp<String> DESCRIPTION =
        (DisplayProp<String>) PROP_TYPES.storeDirectWrapper(EvdatorData.DESCRIPTION, DESC)
        .attrFinish();
    public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);
    /**
     * EMPTY_PROFILE is assigned in the static block below, which runs before WIND_PROFILE_FUNCTION
     * is built from it. These declarations must keep their textual order, or the function would be
     * built from null.
     */
    public static final PlotData EMPTY_PROFILE;
    static
    {
        EMPTY_PROFILE = getEmptyProfile();
    }
    
    private static PlotData getEmptyProfile()
    {
        // Five angle and coefficient pairs at 0, 90, 180, 270 and 360 degrees, with equal
        // coefficients of 0.7 at both ends. This passes the editor's TRIG angle check and its
        // check that the endpoint values match.
        return new PlotData(Unit.ONE, Unit.ONE, false,
            new double[] { 
                                0.0,    0.7, 
                              90.0,   -0.7, 
                             180.0,   -0.4, 
                             270.0,   -0.7, 
                             360.0,    0.7
            });
    }
    /**
     * Shared default function, used as the initial FUNC value, the PROP_FUNDAMENTAL default and
     * the "Load default profile..." entry.
     */
    public static final IFunction1d WIND_PROFILE_FUNCTION = PiecewiseFunction1d.newFunction(EMPTY_PROFILE);
    public static final DisplayProp<IFunction1d> FUNC =
        (DisplayProp<IFunction1d>) DisplayProps.build("WindProfile.FUNC", IFunction1d.class, WIND_PROFILE_FUNCTION, 
            Intl.intl("Function"), Intl.intl("Wind Profile Function")) 
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFinish();
    public static final TypedProp<Boolean> IS_DEFAULT =
        TypedProps.build("WindProfile.IS_DEFAULT", false)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFinish();
    /**
     * Declared after PROP_TYPES, like every property here, because attrStoreAsPlainOldData
     * registers it with that definition set during static initialization.
     */
    public static final DisplayProp<CurveType> GRAPH_TYPE = (DisplayProp<CurveType>) DisplayProps.build("WindProfile.GRAPH_TYPE", CurveType.class, CurveType.LINEAR, 
            Intl.intl("Curve Fit"), Intl.intl("Wind Profile Curve Fit"))           
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.factory().options(CurveType.values()))
		.attrFinish();
    
    /**
     * Standard function1d property for wind profile objects.
     */
    public static final Function1dProp PROP_FUNDAMENTAL =
        (Function1dProp) newFundamentalProp("WindProfile.FUNDAMENTAL", 
                Intl.intl("Wind Profile"), Intl.intl("Description"), Intl.intl("Wind Profiles"), WIND_PROFILE_FUNCTION)
        .attrFinish();

    /**
     * Builds the table property with an angle column bounded to [0, 360] and a coefficient column
     * bounded to [-1, 1], both inclusive. Its single predefined entry returns defFunction whatever
     * component is passed. The property is registered with PROP_TYPES before it is returned.
     */
    private static PropertyDefsFramework.AttributeBuilder newFundamentalProp(
            String name, String desc, String longDesc, String displayName, IFunction1d defFunction)
    {
        Function<Component, IFunction1d> f = (x) -> defFunction;
        Function1dProp.PredefFunction[] predef = 
            { new Function1dProp.PredefFunction(Intl.intl("wind profiles"), Intl.intl("Load default profile..."), f) };
        
		Function1dProp prop = new Function1dProp(name, 
                defFunction,
				desc, longDesc, 
				displayName,
				new Function1dProp.Var(Intl.intl("Angle [deg]"), 10, UnitDoubleVR.between(0.0, 360.0, Unit.ONE, true, true)),
		        new Function1dProp.Var(Intl.intl("Coefficient"), 10, UnitDoubleVR.between(-1.0, 1.0, Unit.ONE, true, true)),
		        new UnitDouble[] { 
        			new UnitDouble(0.0, Unit.ONE),
        			new UnitDouble(-1.0, Unit.ONE),
        			new UnitDouble(360.0, Unit.ONE),
        			new UnitDouble(1.0, Unit.ONE) },
        		predef);
        return PROP_TYPES.storeAsPlainOldData(prop);
    }    
    
    /**
     * Construct based on name, description and function.
     */
    public WindProfile(String name, String desc, IFunction1d func)
    {
        // Profiles built this way are flagged as defaults, so the editor disables editing for
        // them. GRAPH_TYPE is not set and keeps its property default.
        super(name);
        
        set(DESC, desc);
        set(FUNC, func);
        set(IS_DEFAULT, true);
    }

    /**
     * Construct based on a name
     */
    public WindProfile(String name)
    {
        // Name-only profiles start from the shared default function, are not flagged as defaults
        // and can therefore be edited.
        super(name);
        
        set(FUNC, WIND_PROFILE_FUNCTION);
        set(IS_DEFAULT, false);
        set(GRAPH_TYPE, CurveType.LINEAR);
    }    
    
    /**
     * Check if other dist wind profile matches this according to filter.
     */
    public boolean isMatch(WindProfile other, Predicate<? super TypedProp<?>> propFilter)
    {
        // A property the filter rejects always passes, so with a filter that accepts only NAME,
        // two profiles with different functions still match.
        Predicate<TypedProp<?>> test = (tp) -> 
                !propFilter.test(tp)
                || Objects.equals(other.get(tp), get(tp));

        // Check Name, Description, Function, IsDefault and Curve Fit
         return 
             test.test(NAME) && test.test(DESC) && test.test(FUNC) && test.test(IS_DEFAULT) && test.test(GRAPH_TYPE);
    }
    
    @Override
    public PropertyDefs<WindProfile> getPropertyDefs() { return PROP_TYPES; }

    @Override
    public WindProfile clone() { return (WindProfile) super.clone(); }
    
    @Override
    public String toString() 
    {
        return getName();
    }
    
    /**
     * Deserialize this wind profile from a stream.
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
    {
    	// The default read must run first so that d_properties is populated before the old name
    	// keys are looked up.
    	is.defaultReadObject();
    	// Older files kept the name in a property; move it into the object name and
    	// drop the property.
    	TypedProp<String> oldName = TypedProps.newProp("WindProfile.NAME", "");
		if (d_properties.isDefined(oldName)) {
			setName(d_properties.get(oldName));
			d_properties.remove(oldName);
		}
    	
		// The name may also have been stored under the NamedMerlinObj key.
    	TypedProp<String> oldNameProp = TypedProps.newProp("NamedMerlinObj.NAME", "");
		// When both old keys are present, this second block runs last, so the NamedMerlinObj.NAME
		// value becomes the final name.
		if (d_properties.isDefined(oldNameProp)) {
			setName(d_properties.get(oldNameProp));
			d_properties.remove(oldNameProp);
		}   	
    	
    }

    @Override
    protected Optional<AMerlinObj.NameInfo> getNameInfo() 
    {
        // Naming is resolved against the enclosing WindProfileRoot's name generator.
        return findNameInfo(getName(), WindProfileRoot.class, WindProfileRoot::getNameGenerator);
    }   

    /**
     * Kept only so that streams holding these constants can still be read; WindProfileOISHandler
     * replaces each one with its resolveAs CurveType.
     */
    @Deprecated
    static enum Types 
    {
        CURVE1(CurveType.LINEAR), CURVE2(CurveType.CUBIC), CURVE3(CurveType.TRIG);
        Types(CurveType resolveAs) { this.resolveAs = resolveAs; }
        CurveType resolveAs;
    }
}
