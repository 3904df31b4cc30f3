package evdator.feature.ahssimple;

import java.util.Collection;
import java.util.function.Function;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;

/**
 * This object is the root node of all Simple AHS objects.
 *
 */
public class SimpleAHSRoot extends Composite<SimpleAHS>
{
  static final long serialVersionUID = 1L;

  /** generates names for the systems */
  private final NameGenerator d_nameGen;

  /** Default SimpleAHS object types */
  public enum Default
  {
    /**
     * create receives its own constant, so the "<global>" system is built with GLOBAL as its
     * default type.
     */
    GLOBAL(
        type -> {
          return new SimpleAHS("<global>", type);
        });

    /**
     * A function which creates the SimpleAHS corresponding to this
     * {@link Default} enum.
     */
    public final Function<Default, SimpleAHS> create;

    Default( Function<Default, SimpleAHS> create_ )
    {
      create = create_;
    }
  }

  /**
   * Create and initialize a new top level invisible group node for the Simple
   * AHSs.
   */
  public SimpleAHSRoot()
  {
    super(Intl.intl("Air Handling Systems"));

    d_nameGen = new NameGenerator(Intl.intl("SimpleAHS"));

    // Every new root starts with one system per Default constant.
    addDefaults();
  }

  /** restores this root, including its name generator, from another one */
  @Override
  public void restoreFrom( Object obj )
  {
    super.restoreFrom(obj);

    if (obj instanceof SimpleAHSRoot) {
      SimpleAHSRoot root = (SimpleAHSRoot) obj;
      // The name generator is restored as well, so suggested names continue from the restored
      // state.
      d_nameGen.restoreFrom(root.d_nameGen);
      return;
    }

  }

  /**
   * @return a name that's guaranteed not to be in use
   */
  public String getSuggestedName()
  {
    return d_nameGen.generateName();
  }

  public NameGenerator getNameGenerator()
  {
    return d_nameGen;
  }

  /** @see evdator.data.Composite#newGroup(java.lang.String) */
  @SuppressWarnings("javadoc")
  @Override
  public Composite<SimpleAHS> newGroup( String name )
  {
    // Groups created under the root are SimpleAHSNode instances, and so are their subgroups.
    return new SimpleAHSNode(name);
  }

  /** @see evdator.data.Composite#clear() */
  @Override
  public void clear()
  {
    super.clear();
    // The generator is reset and the defaults re-added, so a cleared root holds only the default
    // systems.
    d_nameGen.reset();
    addDefaults();
  }

  /**
   * add reference data
   */
  private void addDefaults()
  {
    // The adds run between pauseUpdates and resumeUpdates so they are grouped together.
    pauseUpdates();
    for ( SimpleAHSRoot.Default def : SimpleAHSRoot.Default.values() ) {
      add(def.create.apply(def));
    }
    resumeUpdates();
  }

  /**
   * @return the default Simple AHS object.
   */
  public SimpleAHS getDefault( Collection<SimpleAHS> systems )
  {
    // The first system with DEFAULT_TYPE set wins. The order follows the collection's iteration.
    SimpleAHS defSystem = systems.stream().filter(e -> e.get(SimpleAHS.DEFAULT_TYPE) != null).findFirst().orElse(null);

    if (defSystem != null) {
      return defSystem;
    }

    // If there is no default Simple AHS, just return the first one we find,
    // for
    // a non-assert release build.
    if (systems.size() > 0) {
      return systems.iterator().next();
    }

    // An empty collection trips the assertion when assertions are enabled. Otherwise null is
    // returned.
    assert (false);

    return null;
  }

  /** same as calling {@link #getDefault(Collection)} with all {@link SimpleAHS}s. */
  public SimpleAHS getDefault()
  {
    // Includes systems inside groups at any depth.
    return getDefault(this.<SimpleAHS> getDeepMembers(SimpleAHS.class));
  }

  // ++----------------------------------------------------------------+
  // || Implementation |
  // ++----------------------------------------------------------------+

  /**
   * A group in the logical data store -- the groups below the SimpleAHSRoot
   * that appear in the tree view.
   */
  static class SimpleAHSNode extends Composite<SimpleAHS>
  {
    /**
     * @param name the group name
     */
    public SimpleAHSNode( String name )
    {
      super(name);
    }

    /** @see evdator.data.Composite#newGroup(java.lang.String) */
    @SuppressWarnings("javadoc")
    @Override
    public Composite<SimpleAHS> newGroup( String name )
    {
      return new SimpleAHSNode(name);
    }

    @Override
    public String getNewGroupName()
    {
      return Intl.intl("Air Handling System Group");
    }
  }

}
