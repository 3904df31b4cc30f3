/*
 * Holds the tree of flow elements, seeded with five built-in elements at construction and again on
 * reset. A name generator supplies numbered names and is reset on clear and restored on
 * restoreFrom. Groups created under the root or any group are FlowElementNode composites.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.Collection;
import java.util.function.Function;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.feature.dependencies.powerlaw.LeakageAreaType;
import evdator.feature.dependencies.powerlaw.PowerlawModel;

public class FlowElementRoot extends Composite<FlowElement>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The generator is separate from the members, so it must be kept in step through clear and
	 * restoreFrom.
	 */
	private final NameGenerator d_nameGen = new NameGenerator(Intl.intl("flowelement"));

	/** Default flowelements in the root composite */
	public enum Default {
		
		/**
		 * Each constant builds its own element. It receives the constant itself as the type, with
		 * a fixed colour, model and a few preset values, such as 12.5 m² for the stairwell and 6.0
		 * m² with Reynolds number 1000 for the shaft.
		 */
		AREA_AREA		(type -> {
			final FlowElement areaArea = new FlowElement(Intl.intl("AREA/Area"),type,new Color(50,175,50),PowerlawModel.LEAKAGE_AREA);
			areaArea.set(FlowElement.LEAKAGE_AREA_TYPE, LeakageAreaType.AREA);
			return areaArea;
		}),
		AREA_ITEM		(type -> {
			final FlowElement areaItem = new FlowElement(Intl.intl("AREA/Item"),type,new Color(175,50,50),PowerlawModel.LEAKAGE_AREA);
			areaItem.set(FlowElement.LEAKAGE_AREA_TYPE, LeakageAreaType.ITEM);
			return areaItem;
		}),
		STAIRWELL		(type -> {
			final FlowElement stairwell = new FlowElement(Intl.intl("STAIRWELL"),type,new Color(50,50,175),PowerlawModel.STAIRWELL);
			stairwell.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble(12.5,SI.METER.pow(2)));
			stairwell.set(FlowElement.PRESSURE_EXPONENT, 0.5);
			return stairwell;
		}),
		SHAFT			(type -> {
			final FlowElement shaft = new FlowElement(Intl.intl("SHAFT"),type,new Color(142,50,175),PowerlawModel.SHAFT);
			shaft.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble(6.0,SI.METER.pow(2)));
			shaft.set(FlowElement.REYNOLDS_NUMBER, 1000.0);
			return shaft;
		}),
		ORIFICE			(type -> {
			final FlowElement orifice = new FlowElement(Intl.intl("ORIFICE"),type,new Color(33,45,39),PowerlawModel.ORIFICE_AREA);
			orifice.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble(0.1,SI.METER.pow(2)));
			orifice.set(FlowElement.PRESSURE_EXPONENT, 0.5);
			return orifice;
		});
		
		/** Create the specified flowelement */
		public final Function<Default,FlowElement> create;
		
		private Default(Function<Default,FlowElement> create) {
			this.create = create;
		}
	}


	/** Constructor */
	public FlowElementRoot() {
		// Every new root starts with the five default elements already added.
		super(Intl.intl("Flow Elements"));
		addDefaults();
	}	
	
	public void reset() {
		// Clearing first also resets the name generator, so the defaults are re-added to an empty
		// tree.
		clear();
		addDefaults();
	}
	
	@Override
	public void clear() {
		super.clear();
		// Resetting the generator lets generated names start again after the tree is emptied.
		d_nameGen.reset();
	}
	
	@Override
	public void restoreFrom(Object obj) {
		super.restoreFrom(obj);
		if(obj instanceof FlowElementRoot) {
			final FlowElementRoot other = (FlowElementRoot)obj;
			// The generator state is copied only when the source is also a FlowElementRoot; other
			// sources restore members only.
			d_nameGen.restoreFrom(other.d_nameGen);
		}
	}
	
	/** Add the default flow element types to the root composite */
	private void addDefaults() {
		// Updates are paused so that the five additions are applied as one batch.
		pauseUpdates();
		for(final Default def : Default.values()) add(def.create.apply(def));
		resumeUpdates();
	}
	
	public FlowElement getDefault(Collection<FlowElement> elements) {
		// Prefer a flowelement marked as 'default'
		final FlowElement defElement = (FlowElement)elements.stream()
			.filter(e -> e.get(FlowElement.DEFAULT_TYPE) != null)
			.findFirst().orElse(null);
		if(defElement != null) return defElement;
		// Fall back to the first flowelement, if any
		if(elements.size() > 0) return elements.iterator().next();
		// An empty collection trips the assertion when assertions are enabled; otherwise null is
		// returned.
		assert false;
		return null;
	}
	
	public FlowElement getDefault() {
		return getDefault(getDeepMembers(FlowElement.class));
	}
	
	/** Generate and register the next flow element name */
	public String nextName() {
		// The name is registered before it is returned, so the generator has recorded it as used.
		final String name = this.getNameGenerator().generateName();
		this.getNameGenerator().registerName(name);
		return name;
	}
	
	/** Get the name generator */
	public NameGenerator getNameGenerator(){
		return this.d_nameGen;
	}

	@Override
	public Composite<FlowElement> newGroup(String name) {
		// Groups made here are FlowElementNode instances, which in turn create the same node type
		// for nested groups.
		return new FlowElementNode(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Flow Element Group");
	}
	
	/**Flow element group node */
	static class FlowElementNode extends Composite<FlowElement>{

		public FlowElementNode(String name){
			super(name);	
		}

		@Override 
		public String getNewGroupName(){
			return Intl.intl("Flow Element Group");
		}

		@Override
		public Composite<FlowElement> newGroup(String name) {
			return new FlowElementNode(name);
		}
	}

}
