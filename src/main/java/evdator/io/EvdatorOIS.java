/*
 * Reads a saved model back in and upgrades it to the current format. The constructor reads the
 * header that MerlinOOS writes (stream version, TECI version, revision) and opens one session for
 * each supplied feature handler. Those sessions add legacy class names to the dictionary, may swap
 * objects as they are deserialized, and run the update phases in readModel. Static helpers compare
 * any stream's version against a Version, rebuild composite trees, and wrap a loaded model in a
 * ConnectedModel that ends its event pause and empties its data when closed.
 */
package evdator.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import thunderheadeng.TeciIO;
import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.Events;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.legacy.v0000.data.schematics.FloorSort;
import evdator.legacy.v0201.feature.flowpaths.FlowElementRoot;
import evdator.legacy.v214.data.RestorableProperties;
import evdator.legacy.v214.data.schematics.elevators.ElevatorRoot;
import evdator.legacy.v218.data.value.PiecewiseFunction1d;
import evdator.legacy.v221.flowpaths.FlowElement;
import evdator.legacy.v224.feature.flowpaths.CubicFlowFunction;
import evdator.legacy.v224.feature.flowpaths.CubicPolyFunction1dEditor;

public class EvdatorOIS extends ObjectInputStream {
  private static final Logger LOGGER = Logger.getLogger(EvdatorOIS.class.getName());
  
  /**
   * Raw version read from the header. It can exceed every Version constant when the file is newer,
   * and all version queries and update passes compare against it.
   */
  private final int d_version;
  private String d_revision;
  private final TeciIO d_teciio;
  private final LegacyDictionary d_classLookup;
  
  private final WarningReport<Warning> d_warnings;
      
  /**
   * Sessions are created once per stream, so a handler's session persists across class
   * registration, object resolution and the update phases of this stream.
   */
  private final Collection<IInputStreamFeatureHandler.ISession> d_featureHandlers;
  private final boolean d_resetResultsIds;
  
  public static final DecisionMaker DM_DEFAULT = new DecisionMaker();
  
  /** Reads the header (version, teci version, revision) from the stream
   * 
   * @param in
   * @param resetResultsIds
   * @param suppliers
   * @throws IOException 
   */
  public EvdatorOIS(
      InputStream in, 
      boolean resetResultsIds, 
      Collection<IInputStreamFeatureHandler> suppliers) 
      throws IOException {
    super(in);
    // Must run before initLegDictionary at the end of the constructor, which asks every session to
    // register its legacy classes.
    d_featureHandlers = suppliers.stream().map(s -> s.newSession()).toList();
    d_resetResultsIds = resetResultsIds;
    
    // The reads must follow the order MerlinOOS writes them: version int, TECI version int, then
    // the revision object.
    int version = readInt();
    d_version = version;
    
    d_warnings = new WarningReport<>(
        Warning.class,
        Warning.getWarningInfoTypes(),
        Warning.getWarningInfoDescriptions(),
        0);
    
    int teciver = readInt();
    d_teciio = new TeciIO(teciver);
    
    try {
      d_revision = (String)(readObject());}
    catch (ClassNotFoundException e) {
      // If the revision's class cannot be found, the assert flags it when assertions are on, and
      // reading continues with an empty revision.
      assert false;
      d_revision = "";}
    
    // From here on resolveObject is called for every object read, including the whole model in
    // readModel.
    this.enableResolveObject(true);
    d_classLookup = initLegDictionary(version);}
  
  /**
   * Streams that are not an EvdatorOIS report Integer.MAX_VALUE, so they count as later than every
   * version: isPrior returns false and isLater returns true for them.
   */
  public static int getVersion(ObjectInputStream is) {
    return (is instanceof EvdatorOIS) ? ((EvdatorOIS)(is)).getVersion() : Integer.MAX_VALUE;}
  
  public static boolean isPrior(ObjectInputStream is, EvdatorIO.Version version) {
    return getVersion(is) < version.num;}
  
  public static boolean isVersion(ObjectInputStream is, EvdatorIO.Version version) {
    return getVersion(is) == version.num;}
  
  public static boolean isLater(ObjectInputStream is, EvdatorIO.Version version) {
    return getVersion(is) > version.num;}
  
  public static boolean isSameOrLater(ObjectInputStream is, EvdatorIO.Version version) {
    return getVersion(is) >= version.num;}
  
  /**
   * The lower bound is inclusive and the upper bound exclusive. With VER_214 and VER_216, streams
   * 214 and 215 pass and 216 fails.
   */
  public static boolean isBetween(ObjectInputStream is, EvdatorIO.Version version1Inc, EvdatorIO.Version version2NInc) {
    int version = getVersion(is);
    return (version1Inc.num <= version) && (version < version2NInc.num);}
  
  public boolean getResetResultsIds() {
    return d_resetResultsIds;}
  
  public WarningReport<Warning> getWarnings() {return d_warnings;}
  
  public boolean canOpenVersion() {
    return true;}
  
  /**
   * Compares against the last enum constant. With VER_226 last, a file of version 227 is newer and
   * 226 is not.
   */
  public boolean isNewer() {
      return d_version > EvdatorIO.Version.curr().num;}
    
    public int getVersion() {
      return d_version;}
      
    public String getRevision() {
      return d_revision;}
  
    public EvdatorData readModel(DecisionMaker decisionMaker) throws IOException, ClassNotFoundException {
      LOGGER.log(Level.FINE, "Loading model (v " + d_version + ") " + d_revision + "...");
      
      if (!canOpenVersion()) {
          throw new IOException(String.format(Intl.intl("[%s] Unsupported model version."), getClass().getName()));}
      
      // The whole model arrives in one readObject call, with classes and objects already mapped by
      // resolveClass and resolveObject.
      EvdatorData vd = (EvdatorData)readObject();
        
        //File inits...
        boolean modified = false;
        //Always 1st
        for(IInputStreamFeatureHandler.ISession handler : d_featureHandlers)
          modified |= handler.applyAlwaysFirstUpdates(decisionMaker, getWarnings(), vd, d_version);
        //Version updating codes
        ChangeTracker changes = new ChangeTracker();
        // Constants are visited in declaration order, which is ascending, so update steps run
        // oldest to newest. Every handler sees one step before the next step starts. Each handler
        // gets both the step number and the stream version and decides whether that step applies.
        // One ChangeTracker is shared by all steps and handlers.
        for (EvdatorIO.Version version : EvdatorIO.Version.values()) {
          for(IInputStreamFeatureHandler.ISession handler : d_featureHandlers)
            modified |= handler.applyVersionUpdates(version.num, d_version, decisionMaker, changes, getWarnings(), vd);}
        // Always last
        for(IInputStreamFeatureHandler.ISession handler : d_featureHandlers)
          modified |= handler.applyAlwaysPostUpdates(decisionMaker, getWarnings(), vd, d_version);
        
        // modified ORs together every handler's result across all three phases, so a single change
        // from any handler marks the model modified.
        vd.modified = modified;
        return vd;}
    
    private void addWarning(String warning, String actionTaken) {
      d_warnings.addWarning(new Warning(warning, actionTaken));}
    
    /**
     * Handler registrations are added before the built-in entries below.
     */
    private LegacyDictionary initLegDictionary(int version) {
      LegacyDictionary ld = new LegacyDictionary(version);
      
      d_featureHandlers.forEach(handler -> handler.registerLegacyClass(ld));
      
      TriConsumer<EvdatorIO.Version, String, Class<?>> add = (vers, lc, c) -> ld.addLegClass(vers.num, lc, c);
      
      // maps old serialized class names to their legacy replacements
      add.accept(EvdatorIO.Version.VER_ALPHA, "evdator.data.schematics.FloorSort", FloorSort.class);
      add.accept(EvdatorIO.Version.VER_0201, "evdator.feature.flowpaths.FlowElementRoot$Default", FlowElementRoot.class);
      add.accept(EvdatorIO.Version.VER_215, "evdator.data.schematics.elevators.ElevatorRoot", ElevatorRoot.class);
      add.accept(EvdatorIO.Version.VER_215, "evdator.data.RestorableProperties", RestorableProperties.class);
      add.accept(EvdatorIO.Version.VER_218, "evdator.data.value.PiecewiseFunction1d", PiecewiseFunction1d.class);
        add.accept(EvdatorIO.Version.VER_218, "evdator.data.value.PiecewiseFunction1d$Entry", PiecewiseFunction1d.Entry.class);
        add.accept(EvdatorIO.Version.VER_222, "evdator.feature.flowpaths.FlowElement$PowerlawModel", FlowElement.PowerlawModel.class);
        add.accept(EvdatorIO.Version.VER_222, "evdator.feature.flowpaths.FlowElement$LeakageAreaType", FlowElement.LeakageAreaType.class);
      add.accept(EvdatorIO.Version.VER_224, "evdator.feature.flowpaths.CubicPolyFunction1dEditor$CubicPoly", CubicPolyFunction1dEditor.CubicPoly.class);
      add.accept(EvdatorIO.Version.VER_224, "evdator.feature.flowpaths.CubicFlowFunction", CubicFlowFunction.class);
      
      return ld;}
    
    @Override
    protected Class<?> resolveClass(ObjectStreamClass osc)
        throws IOException, ClassNotFoundException {
      String name = osc.getName();
      
      // Resolution order: legacy dictionary, then TeciIO, then default class loading. The first
      // non-null result wins.
      Class<?> clazz = d_classLookup.resolveClass(name);
      if (clazz != null) {
        return clazz;}
      
      clazz = d_teciio.resolveClass(osc);
      if (clazz != null) {
        return clazz;}
      
      return super.resolveClass(osc);}
    
    @Override
    protected Object resolveObject(Object obj) {
      // Handlers are asked with the stream version. The assert expects at most one to claim an
      // object. When none does, TeciIO resolves it.
      List<IInputStreamFeatureHandler.ISession> resolver = d_featureHandlers.stream()
          .filter(handler -> handler.isResolveObject(getVersion(), obj)).collect(Collectors.toList());
      assert resolver.size() <= 1;
      
      if (!resolver.isEmpty()) {
        return resolver.getFirst().getResolveObject(obj);}
      
      return d_teciio.resolveObject(obj);}
    
    @SuppressWarnings("unchecked")
    public static <T extends IMerlinObj> void findAndReplaceComposites(Composite<T> root, Function<String, Composite<T>> compFactory) {
      // Removals and additions are collected and applied only after the loop, so root's children
      // are not changed while being iterated.
      Collection<Composite<?>> removeList = new ArrayList<>();
      Collection<Composite<T>> addList = new ArrayList<>();
      for (IMerlinObj child : root.getChildren()) {
        if (child instanceof Composite<?> childComp) {
          // Each composite child is rebuilt by the factory from its name and takes over the old
          // composite's members. The recursion then runs on the new node, not the old one.
          Composite<T> newNode = compFactory.apply(((Composite<?>)(child)).getName());
          newNode.addAll((Collection<T>)(childComp.getMembers()));
          removeList.add(childComp);
          addList.add(newNode);
          findAndReplaceComposites(newNode, compFactory);}}
      root.removeAll(removeList);
      root.addAll(addList);}
    
    /**
     * Copies the deserialized model into a fresh EvdatorData. Topology is built unless NO_TOPOLOGY
     * is set. An event pause is opened unless NO_PAUSED_EVENTS is set, and FIRE_EVENTS decides the
     * flag passed to openPause. With an empty option set, topology is built and the pause opens
     * with false.
     */
    public static ConnectedModel beginConnectedModel(EvdatorData deserModel, Set<ConnectedModelOpts> options) {
      EvdatorData model = new EvdatorData(false, !options.contains(ConnectedModelOpts.NO_TOPOLOGY));
      model.loadFrom(deserModel);
      Events.EventPause eventPause = !options.contains(ConnectedModelOpts.NO_PAUSED_EVENTS)
          ? model.getEvents().openPause(options.contains(ConnectedModelOpts.FIRE_EVENTS)) : null;
      return new ConnectedModel(model, eventPause);}
    
    /**
     * Holds no state. DM_DEFAULT is one shared instance that callers can pass when they have no
     * other.
     */
    public static class DecisionMaker {}
    
    /**
     * Keyed by integer. readModel creates one per call and passes the same instance to every
     * handler and every version step.
     */
    public static class ChangeTracker {
      public final Map<Integer, Collection<IMerlinObj>> changeObjs = new HashMap<>();}
    
    public static enum ConnectedModelOpts {
      /** Build the connected model without topology */
      NO_TOPOLOGY,
      FIRE_EVENTS,
      NO_PAUSED_EVENTS;}
    
    /**
     * A special evdator model wrapper
     * 
     *
     */
    public static class ConnectedModel implements AutoCloseable {
      private EvdatorData d_model;
      private Events.EventPause d_eventPause;
      
      private ConnectedModel(EvdatorData model, Events.EventPause eventPause) {
        d_model = model;
        d_eventPause = eventPause;}
      
      public EvdatorData getModel() {return d_model;}
      
      /** ends the event pause and clears the model data */
      @Override
      public void close() {
        // The null check makes close act only once. The pause ends before the data is replaced by
        // an empty EvdatorData. Any failure is logged, and the fields are nulled in either case.
        if (d_model != null) {
          try {
            if (d_eventPause != null) {
              d_eventPause.close();}
            
            d_model.loadFrom(new EvdatorData(false, false));}
          catch (Throwable t) {
            TeciLogging.log(LOGGER, t);
            assert false; //not supposed to happen - always expecting to be able to replace data
          }
          
          d_model = null;
          d_eventPause = null;
        }}}
}
