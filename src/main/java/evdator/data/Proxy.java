package evdator.data;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.feature.props.PropertyDefs;
import evdator.util.Dependencies;

/**
 * Wrapper for an INamedMerlinObj that allows the object to be placed in multiple groups at the same time.
 *
 * Name, children, supported properties and properties not defined by the proxy itself are delegated
 * to the wrapped object.
 */

public class Proxy<T extends INamedMerlinObj> extends AMerlinObj implements INamedMerlinObj, IDirectDependent<EvdatorData>
{
  static final long serialVersionUID = -3893471045648835311L;

  /**
   * This class' property definitions
   */
  public static final PropertyDefs<Proxy> PROP_TYPES =
    PropertyDefs.defsRoot(Proxy.class, PropertyDefs.<Proxy>legacy(null));

  /**
   * Whether this proxy is enabled.  The value is stored on the proxy itself and not on the wrapped object.
   */
  public static final DisplayProp<Boolean> ENABLED =
    (DisplayProp<Boolean>) PROP_TYPES.storeAsPlainOldData(EvdatorData.ENABLED)
    .attrGetter((Function<Proxy, Boolean>) Proxy::isEnabled, Stream.empty())
    .attrSetter(
      (BiConsumer<Proxy, Boolean>) (proxy, val) -> proxy.setEnabled(val),
      (BiConsumer<Proxy, Boolean>) (proxy, val) -> proxy.setEnabled(val, false))
    .attrSurrogateEquals(null)
    .attrFinish();

  private final T d_obj;

  /** Whether this proxy is enabled. */
  private boolean d_enabled = true;

  /**
   * A new proxy starts enabled.
   */
  public Proxy(T obj) {
    d_obj = obj;
  }

  @Override
  public String getName() {
    return d_obj.getName();
  }

  /**
   * Set the name for the wrapped object (not the actual Proxy).
   * @param name name
   */
  @Override
  public void setName(String name) {
    d_obj.setName(name);
  }

  @Override
  public boolean isComposite() {
    return d_obj.isComposite();
  }

  @Override
  public Collection<? extends IMerlinObj> getChildren() {
    return d_obj.getChildren();
  }

  @Override
  public PropertyDefs<Proxy> getPropertyDefs() {
    return PROP_TYPES;
  }

  @Override
  public Set<TypedProp<?>> getSupportedProps(SupportMode mode) {
    return d_obj.getSupportedProps(mode);
  }

  @Override
  public <U> void set(TypedProp<U> prop, U val) {
    pauseUpdates();

    PropertyDefs props = this.getPropertyDefs();
    // Properties the proxy defines are applied to the proxy only. All others go to the wrapped
    // object.
    if (props.has(prop))
      props.setValue(this, prop, val);
    else
      d_obj.set(prop, val);
    changedEvt(prop);

    resumeUpdates();
  }

  @Override
  public <U> PropValue<U> getWithDetails(TypedProp<U> prop) {
    PropertyDefs props = this.getPropertyDefs();
    // Only properties the proxy defines are read from the proxy. All others come from the wrapped
    // object.
    if (props.has(prop)) {
      return props.getValue(this, prop);
    }
    return d_obj.getWithDetails(prop);
  }

  public boolean isEnabled() {
    return d_enabled;
  }

  public void setEnabled(boolean enabled) {
    setEnabled(enabled, true);
  }

  /**
   * Passing false notifies only the proxy, not the wrapped object. Setting the current value fires
   * no events.
   */
  public void setEnabled(boolean enabled, boolean setToWrapped) {
    if (enabled != d_enabled) {
      d_enabled = enabled;

      pauseUpdates();
      // The proxy's own ENABLED property is included only in the proxy's event. The wrapped object
      // gets just the general visibility and enabled events.
      changedEvt(EvdatorData.VISIBILITY, EvdatorData.ENABLED, EventChannel.EVT_GENERAL, ENABLED);
      if (setToWrapped)
        d_obj.changedEvt(EvdatorData.VISIBILITY, EvdatorData.ENABLED, EventChannel.EVT_GENERAL);
      resumeUpdates();
    }
  }

  public T getObj() {
    return d_obj;
  }

  @Override
  public void setDomain(EvdatorData domain, IMerlinObj parent) {
    // The registry update must run before super.setDomain. updateDomainProxy uses getDomain to
    // find the old domain to remove this proxy from.
    updateDomainProxy(domain);
    super.setDomain(domain, parent);
  }

  @Override
  public void setDomain(EvdatorData owner) {
    updateDomainProxy(owner);
    super.setDomain(owner);
  }

  private void updateDomainProxy(EvdatorData domain) {
    EvdatorData curDomain = getDomain();
    if (curDomain != null)
      curDomain.proxies.remove(this);
    if (domain != null)
      domain.proxies.add(this);
  }

  /**
   * Returns null, not an empty collection, when the object has no domain or no proxies. Disabled
   * proxies are skipped unless requested, and so are proxies without a parent.
   */
  public static Collection<Object> getProxyParents(IMerlinObj obj, boolean includeDisabledProxies) {
    EvdatorData md = obj.getDomain();
    if (md == null)
      return null;

    Set<Proxy<? extends IMerlinObj>> allProxies = md.proxies != null ? md.proxies.getProxies(obj) : Collections.emptySet();
    if (allProxies.isEmpty())
      return null;

    Collection<Object> allParents = new LinkedIdentityHashSet<>();
    for (Proxy<? extends IMerlinObj> p : allProxies) {
      if (!includeDisabledProxies && !p.isEnabled())
        continue;

      Object parent = obj.getDomain().hierarchy.getParent(p);
      if (parent != null) {
        allParents.add(parent);
      }
    }
    return allParents;
  }

  private static final DepCallback<EvdatorData, Proxy, IMerlinObj, IMerlinObj> OBJ_CALLBACK = Dependencies.newDependencyNoReplace(IMerlinObj.class);

  /**
   * Adds the wrapped object as a dependency of this proxy.
   * @param deps list of dependencies to add to.
   */
  @Override
  public void takeDepSnapshot(DepList deps) {
    // Makes the proxy depend on its wrapped object.
    deps.add(this, d_obj, OBJ_CALLBACK);
  }

  @Override
  public boolean isSetNameSupported() {
    return d_obj.isSetNameSupported();
  }

  @Override
  protected Optional<NameInfo> getNameInfo() {
    return Optional.empty();
  }
}
