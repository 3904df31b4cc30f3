/*
 * Holds the tree of duct flow elements and fills it with one element per Default constant, both
 * when it is built and on reset. One NameGenerator serves the whole root: nextName registers each
 * generated name with it before returning the name, and restoreFrom copies the generator's state
 * along with the tree contents. getDefault chooses the element that has DEFAULT_TYPE set, and
 * otherwise the first element. newGroup creates nested groups as DuctFlowElementNode, which in
 * turn creates the same node type for its own subgroups.
 */
package evdator.feature.ducts;

import java.awt.Color;
import java.util.Collection;
import java.util.function.Function;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.feature.dependencies.powerlaw.PowerlawModel;

public class DuctFlowElementRoot extends Composite<DuctFlowElement> {
	static final long serialVersionUID = 1L;

	/**
	 * Each constant carries a factory that builds its element. The constant itself is passed in
	 * and used as the element's type argument, so addDefaults only has to call create.apply(def).
	 */
	public static enum Default {
		DARCY_COLEBROOK(type -> {
			DuctFlowElement darcyColebrook = new DuctFlowElement(Intl.intl("DARCY_COLEBROOK"), type, new Color(253,218,13), PowerlawModel.DARCEY_COLEBROOK);
			
			return darcyColebrook;
		});

		public final Function<Default, DuctFlowElement> create;

		private Default(Function<Default, DuctFlowElement> create) {
			this.create = create;
		}
	}

	private final NameGenerator d_nameGen = new NameGenerator(Intl.intl("DuctFlowElement"));

	public DuctFlowElementRoot() {
		super(Intl.intl("Duct Flow Elements"));

		addDefaults();
	}
	/**
	 * The tree is cleared before the defaults are added again, so the built-in elements are not
	 * added twice. The generator is reset in between so that names start over together with the
	 * emptied tree.
	 */
	public void reset() {
		clear();
		d_nameGen.reset();
		addDefaults();
	}
	@Override
	public void restoreFrom(Object obj) {
		super.restoreFrom(obj);
		
		if (obj instanceof DuctFlowElementRoot) {
			DuctFlowElementRoot root = (DuctFlowElementRoot)obj;
			d_nameGen.restoreFrom(root.d_nameGen);
		}
	}

	public String nextName() {
		String name = d_nameGen.generateName();
		d_nameGen.registerName(name);
		return name;
	}
	public NameGenerator getNameGenerator() { return d_nameGen; }

	private void addDefaults() {
		// The adds are bracketed by pauseUpdates and resumeUpdates so they happen as one batch.
		// resumeUpdates has to run after the loop, otherwise updates stay paused.
		pauseUpdates();

		for (Default def : Default.values()) {
			add(def.create.apply(def));
		}

		resumeUpdates();
	}

	/** Gets a default DuctFlowElement for use when no particular type is specified.
	 *  @return a default element
	 */
	public DuctFlowElement getDefault() {
		return getDefault(getDeepMembers(DuctFlowElement.class));
	}
	/** Gets a default DuctFlowElement from the given elements for use when no particular type is specified.
	 *  @return a default element
	 */
	public DuctFlowElement getDefault(Collection<DuctFlowElement> elements) {
		// Take elements [A, B] where only B has DEFAULT_TYPE set: B is returned. If neither has it
		// set, A (the first from the iterator) is returned. An empty collection gives null, and
		// the assertion fires first when assertions are enabled.
		DuctFlowElement defElement = elements.stream().filter(e -> e.get(DuctFlowElement.DEFAULT_TYPE) != null).findFirst().orElse(null);

		if (defElement != null) {
			return defElement;
		}

		if (elements.size() > 0) {
			return elements.iterator().next();
		} else {
			// We have not defined our defaults properly - make sure we implement properly
			assert false : "getDefault is unable to return an applicable default DuctFlowElement";
			return null;
		}
	}
	
	@Override
	public Composite<DuctFlowElement> newGroup(String name) {
		return new DuctFlowElementNode(name);
	}

	/**
	 * Group node for nested flow elements; its subgroups are made as this same class and get the
	 * localized group name.
	 */
	static class DuctFlowElementNode extends Composite<DuctFlowElement> {
		public DuctFlowElementNode(String name) {
			super(name);
		}
		
		@Override
		public String getNewGroupName() { return Intl.intl("Duct Flow Element Group"); }

		@Override
		public Composite<DuctFlowElement> newGroup(String name) {
			return new DuctFlowElementNode(name);
		}
	}
}
