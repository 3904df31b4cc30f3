/*
 * Supplies comparison editors that the property framework uses to compare EvdatorData objects by a
 * property: unit-valued numbers, schedules, and single or multiple object references.
 * Object-reference editors get their choices from ObjSrcSupplier lambdas, which call ObjSources
 * for floors, zones, materials or feature objects once the model is given. For schedules, it
 * builds a ScheduleCompare panel of two combo boxes and a value field, and getSimplePredicate
 * turns the current choices into a test on a Schedule.
 */
package evdator.feature.props;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.property.IPropComparisonEditorSupplier;
import thunderheadeng.gui.framework.property.ISimplePropComparisonEd;
import thunderheadeng.gui.framework.property.PropComparisonsFramework;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.CompositeFeatureGuid;
import evdator.gui.MerlinComboBox;
import evdator.gui.ObjSources;
import evdator.gui.SetChooser;
import evdator.unitsystem.UnitSystem;

/**
 * Singleton factory of comparison editors for the property framework, specialised to EvdatorData
 * objects.
 */
public class PropComparisons
	extends PropComparisonsFramework<EvdatorData, IMerlinObj>
{
	/**
	 * Created eagerly when the class loads and returned by factory().
	 */
	private static final PropComparisons s_instance = new PropComparisons();
	
	public static PropComparisons factory() { return s_instance; }

	///

	public IPropComparisonEditorSupplier<EvdatorData, IMerlinObj, UnitDouble> unitdouble(int unitType)
	{
		// The unit source is looked up through a supplier, so it is resolved when the framework
		// asks for it rather than when this method is called.
		return unitdouble(() -> UnitSystem.getType(unitType,true));
	}

	/**
	 * Supplies a comparison of a schedule's values versus some fixed value (e.g. "is ever less than",
	 * "is always greater than")
	 */
	public IPropComparisonEditorSupplier<EvdatorData, IMerlinObj, Schedule> schedule(int unitType)
	{
		return (parent, obj) -> {
			EvdatorData vd = (EvdatorData)obj;
			
			// The unit is resolved each time an editor is built, and the field starts at 0.0 in
			// that unit with no bounds.
			IUnitSrc unitSrc = UnitSystem.getType(unitType,true);
			return new ScheduleCompare(ValueFields.udFld(new UnitDouble(0.0,unitSrc.getUnit()),UnitDoubleVR.unbounded(), unitSrc), (v1, v2) -> {
				try
				{
					// With a relative tolerance of 1e-9, nearly equal values compare as equal; for
					// example, 1.0 against 1.0000000001 gives 0, so "≤" and "≥" pass while "<" and
					// ">" fail.
					return v1.compareToRel(v2, 1e-9);
				}
				catch (Throwable t)
				{
					/// fall back to comparing the raw values
					assert (false);
					// If the unit-aware comparison throws, an assertion fails when assertions are
					// enabled; otherwise the raw numbers are compared with the same tolerance.
					return theUtil.relCompare(v1.getRawValue(), v2.getRawValue(), 1e-9);
				}
			});
		};
	}

	public <RefT extends IMerlinObj> IPropComparisonEditorSupplier<EvdatorData, IMerlinObj, RefT> singleObj(ObjSrcSupplier<RefT> source)
	{
		// A single reference is picked with a combo box listing source.get(vd), while the
		// SetChooser is built from the same list.
		return singleObj(source,vd -> new MerlinComboBox<>(vd,source.get(vd)),vd ->
			new SetChooser<>(vd, Intl.intl("Select Objects"), Intl.intl("Invalid Selection"), 1, source.get(vd)),null);
	}

	public <RefT extends IMerlinObj> IPropComparisonEditorSupplier<EvdatorData, IMerlinObj, Collection<? extends RefT>> multiObj(ObjSrcSupplier<RefT> source)
	{
		// A multiple-reference comparison uses only the SetChooser, filled from the same source.
		return multiObj(source,vd -> new SetChooser<>(vd, Intl.intl("Select Objects"), Intl.intl("Invalid Selection"), 1, source.get(vd)));
	}

	///

	public static interface ObjSrcSupplier<RefT extends IMerlinObj>
		extends PropComparisonsFramework.ObjSrcSupplier<EvdatorData, RefT>
	{
		// intentionally blank
	}

	/**
	 * Each supplier defers the lookup until it is given a model, so the choices reflect the model
	 * at the moment an editor asks for them.
	 */
	public static ObjSrcSupplier<Floor> getFloorSrc(String nullName)
	{
		return (md -> ObjSources.getFloors(md,nullName));
	}

	public static ObjSrcSupplier<ISchematicRoom> getZoneSrc(String nullName)
	{
		return (md -> ObjSources.getZones(md,nullName));
	}

	public static ObjSrcSupplier<Material> getMaterialSrc(String nullName)
	{
		return (md -> ObjSources.getMaterials(md,nullName));
	}

	public static <RootT extends Composite<ObjT>, ObjT extends IMerlinObj> ObjSrcSupplier<ObjT> getFeatureSrc(CompositeFeatureGuid<RootT, ObjT> guid, String nullName)
	{
		return (md -> ObjSources.getFeature(md,guid,nullName));
	}

	private static class ScheduleCompare
		extends guiPanel
		implements ISimplePropComparisonEd<IMerlinObj, Schedule>
	{
		private static final long serialVersionUID = 1L;
		
		private enum Range
		{
			/**
			 * INITIALLY tests only the initial value. EVER uses anyMatch and ALWAYS uses allMatch,
			 * so if allValues yields no values, EVER is false and ALWAYS is true.
			 */
			INITIALLY(Intl.intl("is initially"),(Schedule s, Predicate<UnitDouble> f) -> f.test(s.getInitialValue())),
			EVER(Intl.intl("is ever"),(Schedule s, Predicate<UnitDouble> f) -> s.allValues().anyMatch(f)),
			ALWAYS(Intl.intl("is always"),(Schedule s, Predicate<UnitDouble> f) -> s.allValues().allMatch(f));
			
			public final String desc;
			public final BiPredicate<Schedule,Predicate<UnitDouble>> test;
			
			private Range(String desc, BiPredicate<Schedule,Predicate<UnitDouble>> test)
			{
				this.desc = desc;
				this.test = test;
			}
		}
		
		private enum Comparison
		{
			/**
			 * Each test reads the sign of the comparator's result; for a schedule value of 5
			 * against an entered 3, the result is positive, so GT and GE hold.
			 */
			LT("<",c -> c < 0),
			LE("\u2264",c -> c <= 0),
			GT(">",c -> c > 0),
			GE("\u2265",c -> c >= 0);
			
			public final String desc;
			public final IntPredicate test;
			
			private Comparison(String desc, IntPredicate test)
			{
				this.desc = desc;
				this.test = test;
			}
		}
		
		private final ValueField<UnitDouble> d_field;
		private final guiComboBox<Range> d_rangeCb;
		private final guiComboBox<Comparison> d_comparisonCb;
		private final Comparator<UnitDouble> d_comparator;
		
		public ScheduleCompare(ValueField<UnitDouble> field, Comparator<UnitDouble> comparator)
		{
			d_field = field;
			// Null is refused here, so the reference value used in getSimplePredicate is expected
			// to be present.
			d_field.setNullAllowed(false);
			
			// The combo boxes show each constant's desc text; the second element of the pair is
			// left null.
			d_rangeCb = guiUtil.newCombo(c -> new Pair<>(c.desc,null),Range.values());
			d_comparisonCb = guiUtil.newCombo(c -> new Pair<>(c.desc,null),Comparison.values());
			d_comparator = comparator;
			
			GridBagHelper gb = new GridBagHelper(this);

			// The three controls sit in one row, reading like a sentence: range, operator, value.
			gb.add(d_rangeCb,d_comparisonCb,d_field);
			gb.finalizeRows();
		}
		
		////
		
		public guiPanel getUi() { return this; }
		
		public void update(Events events)
		{
			/// nothing to do
		}
		
		////
		
		public Predicate<Schedule> getSimplePredicate()
		{
			// The range and operator are captured when the predicate is built, so later combo
			// changes do not affect it, but the field value is reread on every test.
			final Range range = (Range)d_rangeCb.getSelectedItem();
			final Comparison comparison = (Comparison)d_comparisonCb.getSelectedItem();
			
			/// extract the value-specific portion of the predicate
			final Predicate<UnitDouble> compareInstantaneous = val ->
			{
				// A null schedule value triggers an assertion when assertions are enabled and
				// otherwise fails the test.
				if (val == null)
				{
					assert (false) : "PropComparisons.factory().ScheduleCompare does not yet support comparing to null values. Update ScheduleCompare to handle this case.";
					
					return false;
				}
				else
				{
					// The schedule value is on the left, so LT means the schedule value is below
					// the entered value.
					int compared = d_comparator.compare(val,d_field.getValue());
					return comparison.test.test(compared);
				}
			};
			
			/// now supply the range predicate that applies the value predicate in the right way
			return s -> range.test.test(s, compareInstantaneous);
		}
	}
	
}
