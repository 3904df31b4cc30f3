package evdator.data;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IPropComparisonEditorSupplier;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

import evdator.BackupHandler;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.material.Material;
import evdator.data.material.MaterialDB;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.SchematicTopology;
import evdator.events.EventUtil;
import evdator.events.NonModifyingEvent;
import evdator.feature.FeatureGuid;
import evdator.feature.comps.IDataModel;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.tags.StringTagsUtil;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagFeature;
import evdator.feature.tags.TagsUtil;
import evdator.geom.GeomLocation;
import evdator.gui.guiUtil;
import evdator.io.FileUtil;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;
import evdator.util.EvdatorDepSnapshot;

public class EvdatorData extends Mediator implements Serializable, IMerlinObj {
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(EvdatorData.class.getSimpleName());

	//changes
	public static final Object MODEL_RESET = "MODEL_RESET";
	public static final Object MODEL_LOADED = "MODEL_LOADED";
	public static final Object MODEL_BACKUP_RESTORED = "MODEL_BACKUP_RESTORED";
	public static final Object MODEL_SAVED = "MODEL_SAVED"; // sent when the model has been saved to disk
	public static final Object MODIFIED_CHANGED = "MODIFIED_CHANGED";
	public static final Object SELECTION_CHANGED = new NonModifyingEvent("SELECTION_CHANGED");
	public static final Object SUPPORTED_PROPS_CHANGED = "SUPPORTED_PROPS_CHANGED";
	public static final Object MESH_CHANGED = "MESH_CHANGED";
	public static final Object VISIBILITY_MARKER = "VISIBILITY";
	public static final DisplayProp<Boolean> VISIBILITY = DisplayProps
			.build("VISIBILITY", true, Intl.intl("Visible"),
                    Intl.intl("Whether the object is visible."))
			.attrMarkers(VISIBILITY_MARKER).attrComparisonEditor(
                    PropComparisons.factory().booleanCustom(Intl.intl("is visible"), Intl.intl("is hidden")))
			.attrToProp();

	public static final DisplayProp<Floor> LEVEL = DisplayProps.<Floor>build(
			"IMerlinObj.LEVEL", Floor.class, null, Intl.intl("Level"),
            Intl.intl("The object's associated level.")).attrComparisonEditor(
                    PropComparisons.factory().singleObj(PropComparisons.getFloorSrc(Intl.intl("<none>"))))
			.attrToProp();
	public static final DisplayProp<UnitDouble> RELATIVE_ELEVATION = DisplayProps.build(
			"IMerlinObj.RELATIVE_ELEVATION", new UnitDouble(0.0, SI.METER),
            Intl.intl("Rel. Height"),
            Intl.intl("Elevation relative to the working Z location of the object's level."), 0)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrToProp();

	public static final Object CHILD_REMOVED = "CHILD_REMOVED";
	public static final Object CHILDREN_CHANGED = "CHILDREN_CHANGED";
	public static final Object CHILD_ADDED = "CHILD_ADDED";
	public static final Object PARENT_CHANGED = "PARENT_CHANGED";

	public static final Object UNITSYSTEM_CHANGED = new NonModifyingEvent("UNITSYSTEM_CHANGED");
	public static final Object SIM_PARAMS_CHANGED = "SIM_PARAMS_CHANGED";
	public static final Object PREFS_CHANGED = new NonModifyingEvent("PREFS_CHANGED");
    public static final Object WEATHER_WIND_CHANGED = "WEATHER_WIND_CHANGED";

	public static final DisplayProp<Color> COLOR = DisplayProps.build(
			"MerlinData.COLOR", Color.class, null, Intl.intl("Color"),
            Intl.intl("The color of the object.")).attrToProp();
	public static final DisplayProp<Color> SEARCH_COLOR = DisplayProps.build(
			"MerlinData.SEARCH_COLOR", Color.class, null, COLOR.name, COLOR.desc)
			.attrComparisonEditor(PropComparisons.factory().color(true))
			.attrToProp();
	public static final DisplayProp<IOpacity> OPACITY = DisplayProps.build(
			"MerlinData.OPACITY", IOpacity.class, new Opacity(1.0f),
            Intl.intl("Opacity"), Intl.intl("The opacity of the object."))
			.attrComparisonEditor(PropComparisons.factory().convert(val -> {
				// Opacity 0..1 is compared as a percentage, for example 0.456 becomes 45.6 %. The
				// display rounds it, so the same value shows as 46 %.
				return new UnitDouble(val.getValue() * 100.0,
						NonSI.PERCENT);
			}, PropComparisons.factory().unitdouble(9)))
			.attrFormatValue(val -> new UnitDouble(Math.round(val.getValue() * 100.0),
					NonSI.PERCENT).toString())
			.attrToProp();

	public static final DisplayProp<Set<Tag>> TAGS = DisplayProps.build(
			"EvdatorData.TAGS", theUtil.<Set<Tag>>makeGeneric(Set.class),
			Collections.emptySet(), Intl.intl("Tags"),
            Intl.intl("Defines labels that can be applied to the object to quickly find it later and group with like items."))
			.attrComparisonEditor(
					PropComparisons.factory().multiObj(
							PropComparisons.getFeatureSrc(TagFeature.GUID, null)))
			.attrFormatValue(
					val -> StringTagsUtil.format(TagsUtil.tagsAsStrings(val)))
			.attrToProp();
	public static final DisplayProp<String> DESCRIPTION = DisplayProps.build(
			"EvdatorData.DESCRIPTION", "", Intl.intl("Description"), "")
			.attrComparisonEditor(PropComparisons.factory().string())
			.attrToProp();

	public static final DisplayProp<IMaterial[]> MATERIAL = DisplayProps.build(
			"MATERIAL", IMaterial[].class, new IMaterial[0],
            Intl.intl("Material"), Intl.intl("Visual material applied to the object."))
			.attrComparisonEditor(getMatComparisonEd())
			.attrFormatValue(val -> {
				// Null or empty shows the default label, one material shows its name, and several
				// show as "[a, b]".
				if(val == null || val.length == 0)
					return Intl.intl("<default>");
				else if(val.length == 1)
					return MerlinUtil.getName(val[0]);
				else
					return Stream.of(val).map(MerlinUtil::getName).collect(Collectors.joining(", ", "[", "]"));
			})
			.attrToProp();

	private static IPropComparisonEditorSupplier<EvdatorData, IMerlinObj, IMaterial[]> getMatComparisonEd() {
		Function<IMaterial[], Collection<? extends Material>> valMapper = mats -> {
			// A null array gives an empty set, and entries that are not Material are dropped.
			return mats == null ? Set.of() : Stream.of(mats)
					.filter(m -> m instanceof Material)
					.map(m -> (Material) m)
					.collect(Collectors.toSet());
		};
		return PropComparisons.factory().convert(valMapper,
				PropComparisons.factory().multiObj(PropComparisons.getMaterialSrc(Intl.intl("<none>"))));
	}

    public static final Object TOPOLOGY = "TOPOLOGY";
    public static final Object CONNECTION = "CONNECTION";
    public static final DisplayProp<Boolean> ENABLED = DisplayProps.build(
            "ENABLED", true, Intl.intl("Enabled"), Intl.intl("Whether or not the object is enabled."))
            .attrComparisonEditor(
                    PropComparisons.factory().booleanCustom(Intl.intl("is enabled"), Intl.intl("is disabled")))
            .attrToProp();

	public transient String filename = null; // last saved/loaded filename
	public transient boolean modified = false; // true iff model has been modified since load/save

	private final transient IEventObserver d_modifiedListener = new ModifiedListener();

	public GeomComposite<IMerlinObj> sceneGeom = new GeomComposite<IMerlinObj>(
			Intl.intl("Imported Geometry")); //geometry for off-plan layout
	public FloorComposite floors = new FloorComposite();

	@Deprecated
	private Object cameras = null;

	private final Map<String, IMerlinObj> d_managedData;

	@Deprecated
	private FloorOptions floorSortOptions; // read/write compatibility for serialization
	public final FloorOptions floorOptions;

	public final ViewProps viewProps;

	public INameGenerator roomNameGen;
	public INameGenerator wallNameGen;
	public INameGenerator cameraNameGen;

	public MerlinSelectionModel selection = new MerlinSelectionModel(); //list of selected MerlinObjs

	public transient MerlinHierarchy hierarchy = new MerlinHierarchy();
	public Proxies proxies = new Proxies();
	public SimParams simParams = new SimParams();
	public MaterialDB materials; //materials may be non-null between loads

	public final transient GeomLocation geomLocation;
	public final transient SchematicTopology topology;
	public final transient DisplayFilter displayFilter;
	//for auto-recovery feature, to recover from a crash
	public final transient ModelBackup backup = new ModelBackup(
			"Evdator", "vnts", new BackupHandler());
	private transient BackupEvtListener d_backupListener;


    private transient UnitSystem d_unitSystem;

	private int d_unitSystemInt = 0; //kept only for read/write compatibility for serialization

	private final transient ReentrantReadWriteLock d_lock = new ReentrantReadWriteLock();

	@SuppressWarnings("serial")
	public class ReadLock implements AutoCloseable {
		private final boolean d_valid;
		private ReadLock(boolean valid) {
			d_valid = valid;
			if(d_valid)
				d_lock.readLock().lock();
		}
		@Override
		public void close() {
			if(d_valid)
				d_lock.readLock().unlock();
		}
	}

	@SuppressWarnings("serial")
	public class WriteLock implements AutoCloseable {
		private final boolean d_valid;
		/**
		 * Updates are paused before the lock is taken, and close reverses both steps: unlock
		 * first, then resume. Change notifications therefore fire after the write lock is
		 * released.
		 */
		private WriteLock(boolean valid) {
			d_valid = valid;
			if(d_valid) {
				pauseUpdates();
				d_lock.writeLock().lock();
			}
		}
		@Override
		public void close() {
			if(d_valid) {
				d_lock.writeLock().unlock();
				resumeUpdates();
			}
		}
	}

	/**
	 * Taking the read lock before releasing the write lock is the permitted downgrade order, and
	 * it leaves no gap in which another writer could get in. The caller must hold the write lock.
	 */
	public void downgradeWriteLock() {
		d_lock.readLock().lock();
		d_lock.writeLock().unlock();
	}
	/**
	 * ReentrantReadWriteLock cannot upgrade a read hold, so the read hold is dropped before the
	 * write lock is taken. Another writer may change the model in that gap, so re-check any state
	 * read before the call. The caller must hold exactly one read hold; a second hold would block
	 * writeLock().lock() forever.
	 */
	public void upgradeReadLock() {
		d_lock.readLock().unlock();
		d_lock.writeLock().lock();
	}

	public boolean isReadLockedByCurrentThread() {
		return d_lock.getReadHoldCount() > 0;
	}

	/**
	 * To be used in generated classes, which are UI-only readers. This provides some
	 * safety for asynchronous worker threads, at the expense of forbidding multiple access
	 * on the UI thread. How can the UI be updated to match a new state of the model if
	 * we can't even read the model??
	 * <p>
	 * To avoid the EDT grabbing multiple shared locks, this lock should be entered last,
	 * i.e., avoid acquiring other locks to EvdatorData while inside a lockRead(). Can
	 * avoid this restriction by doing work off the EDT.
	 */
	public ReadLock lockRead() {
		// Off the EDT the read lock is really taken. On the EDT nothing is taken and close does
		// nothing, so try-with-resources stays balanced either way. Only the EDT ever gets a valid
		// write lock, so EDT reads cannot overlap a write from another thread.
		return new ReadLock(!EventQueue.isDispatchThread()); //do not acquire if we're on EDT
	}

	/**
	 * Write lock is not re-entrant. Additional protection is given to the EDT.
	 * When acquiring this lock, the current thread must not already hold any read locks.
	 * Failure to follow this could cause a deadlock.
	 * @throws AssertionError if not called from the event dispatch thread. This kind of
	 *   deadlock should be impossible.
	 */
	public WriteLock lockWrite() {
		assert (EventQueue.isDispatchThread()) :
			"Writes must be performed on the event dispatch thread";
		if(!EventQueue.isDispatchThread())
			LOGGER.log(Level.SEVERE, "Attempting to acquire a write lock on a non-event dispatch "
					+ "thread, which could lead to deadlock. Restructure code to avoid this "
					+ "condition. Returning an invalid lock.");
		// Off the EDT the assertion fails only with -ea; otherwise the lock is invalid. It neither
		// pauses updates nor locks, and the caller proceeds without exclusion.
		return new WriteLock(EventQueue.isDispatchThread()); //make it valid only if we're on it
	}

	/**
	 * Runs inline on the EDT; from any other thread it blocks until the EDT has run the worker.
	 * invokeAndWait wraps a CancellationException in InvocationTargetException, so it is unwrapped
	 * and rethrown here; every other failure crashes the application.
	 */
	public <T> T ui( Callable<T> worker ) throws CancellationException {
		try {
			if(EventQueue.isDispatchThread())
				return worker.call();
			else {
				// One-element array carries the result out of the lambda, since captured locals
				// must be effectively final.
				Object[] result = new Object[1];
				EventQueue.invokeAndWait(() -> result[0] = call(worker));
				return (T) result[0];
			}
		} catch (InvocationTargetException e) {
			if(e.getCause() instanceof CancellationException)
				throw (CancellationException) e.getCause();
			EvdatorApp.crash(e);
			return null; //never happens
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable e) {
			EvdatorApp.crash(e);
			return null; //never happens
		}
	}
	public void ui( Runnable worker ) throws CancellationException {
		try {
			if(EventQueue.isDispatchThread())
				worker.run();
			else
				EventQueue.invokeAndWait(worker);
		} catch(CancellationException e) {
			throw e;
		} catch (Throwable e) {
			EvdatorApp.crash(e);
		}
	}
	public void uiLater( Runnable worker ) {
		EventQueue.invokeLater(worker);
	}

	/**
	 * Runs on the EDT so a failure crashes there directly instead of surfacing as an
	 * InvocationTargetException. CancellationException is passed through for the caller to unwrap.
	 */
	private <T> T call(Callable<T> worker) throws CancellationException { //bit of machinery to ensure crashes occur
		try {
			return worker.call();
		} catch(CancellationException e) {
			throw e;
		} catch (Throwable e) {
			EvdatorApp.crash(e);
			return null; //never happens
		}
	}

	/**
	 * An explicit MODIFIED_CHANGED takes precedence: the backup then mirrors the current flag,
	 * which lets reset and loadFrom clear it. Otherwise any modifying event sets the flag.
	 */
	private class ModifiedListener implements IEventObserver {
		/**
		 * @return true iff an event has occurred since the last notification that might
		 *   modify the model (and should notify the modified listener). Lists handled
		 *   via proxies are not included by this view.
		 */
		private boolean isModifiedEvt(Events events) {
            IEventRecord<Object> oevts = events
                    .getEvents(Object.class, UndoFramework.UndoStatus.class);
            // Only changes accepted by EventUtil.acceptOnlyModifying count toward the modified
            // flag.
            return !oevts.filterChanges(EventUtil.acceptOnlyModifying()).isEmpty();
        }
		/**
		 * @return true iff there is an explicit event regarding setting/clearing
		 *   the modified bit of the EvdatorData
		 */
		private boolean hasExplicitModify(Events events) {
			IEventRecord<EvdatorData> mevts = events.getEvents(EvdatorData.class);
			return mevts.hasChangedObjs(MODIFIED_CHANGED);
		}
		@Override
		public void update(Events events) {
			if(hasExplicitModify(events)) {
				backup.setModified(modified);
			} else if (isModifiedEvt(events)) {
				modified = true;
				backup.setModified(true);
			}
		}
	}
	/**
	 * Paused so the events raised by each child's setDomain reach observers as one notification.
	 */
	public void setDomain() {
		pauseUpdates();
		for(IMerlinObj child : getChildren())
			child.setDomain(this, this);
		resumeUpdates();
	}

	public EvdatorData(boolean autosave) {
		this(autosave, true);
	}

	/**
	 * @param topologyEnabled false to disable automatic topology updates (used in format
	 *   unit tests)
	 */
	public EvdatorData(boolean autosave, boolean topologyEnabled) {
		// The events object must exist before any step below raises change events.
		setEvents(new MerlinEvents());
		d_managedData = new LinkedHashMap<>();

		// Components initialise before setDomain runs, so the roots they contribute through
		// addTreeRoots receive their domain as well.
		EvdatorApp.getApp().getComponents(IDataModel.class).forEach(
				obj -> obj.init(this));

		initNameGenerators();

		floorOptions = new FloorOptions();
		viewProps = new ViewProps();
		geomLocation = new GeomLocation(this);
		topology = new SchematicTopology(this, topologyEnabled); // << may need updates to any of the features (potentially) in the domain
		displayFilter = new DisplayFilter(this);

		File libDir = null, appDataDir = null;
		// With no Application, as in tests, both directories stay null and MaterialDB receives
		// them that way.
		if(Application.getApp() != null) {
			libDir = new File(Application.getApp().getInstallDir(), "lib"); //GUI materials directory
			appDataDir = new File(Application.getApp().getAppDataDir()); //not done by tests; directory
		}
		materials = new MaterialDB(libDir, appDataDir, Intl.intl("Materials"));

		setDomain();

		// The backup listener exists only with autosave. updateBackup applies the current
		// preferences at once instead of waiting for the first event.
		if(autosave) {
			d_backupListener = new BackupEvtListener();
            getEvents().addObserver(d_backupListener);
			updateBackup();
		}
	}

	/**
	 * Cloning is not supported for EvdatorData.
	 */
	@Override
	public Object clone() {
		assert (false);
		return null;
	}

	@Override
	public Object getRestoreObj() {
		assert (false);
		return null;
	}

	@Override
	public void restoreFrom(Object backup) {
		assert (false);
	}
	/**
	 * EvdatorData has no props, it is the owner of all props, yet it is not owned by
	 * its sub-objects. Use getUndoOpPropRestore(Collection<? extends TypedProp<?>>).
	 */
	@Override
	public Set<TypedProp<?>> getSupportedProps(SupportMode mode) {
		return Set.of();
	}
	/**
	 * EvdatorData has no props, it is the owner of all props, yet it is not owned by
	 * its sub-objects. Use getUndoOpPropRestore(Collection<? extends TypedProp<?>>).
	 */
	@Override
	public <T> void set(TypedProp<T> prop, T val) {
		assert (false);
	}
	@Override
	public <T> PropValue<T> getWithDetails(TypedProp<T> prop) {
		return PropValue.unsupported();
	}

	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		assert (false);
		return false;
	}

	public boolean surrogateEquals(Object comparable) {
		assert (false);
		return false;
	}

	@Override
	public long getResultsId() {
		return 0;
	}

	public void takeDepSnapshot(DepList<EvdatorData> deps) {
		assert (false);
	}

	public void writeTopology(ObjectOutputStream oos) throws IOException {
		assert (false);
	}

	public void readTopology(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		assert (false);
	}

	/**
	 * Only null generators are created, so generators already present keep their state.
	 */
	public void initNameGenerators() {
		if(roomNameGen == null)
			roomNameGen = new SequentialNameGen(Intl.intl("Zone"), 2);
		if(wallNameGen == null)
			wallNameGen = new SequentialNameGen(Intl.intl("Wall"), 2);
		if(cameraNameGen == null)
			cameraNameGen = new SequentialNameGen(Intl.intl("View"), 2);
	}

	/**
	 * Updates stay paused so all the component and container resets reach observers as one
	 * notification.
	 */
	public void reset() {
		pauseUpdates();
		EvdatorApp.getApp().getComponents(IDataModel.class).forEach(
				obj -> obj.reset(this));
		floors.reset();
		sceneGeom.clear();
		selection.clear();
		roomNameGen.reset();
		wallNameGen.reset();
		simParams.reset();
		displayFilter.reset();
		floorOptions.reset();
		viewProps.reset();
		materials.reset();
		cameraNameGen.reset();

		modified = false;
		// Firing MODIFIED_CHANGED with the flag false makes ModifiedListener clear the backup's
		// flag instead of setting it from the reset events.
		getEvents().changed(this, MODIFIED_CHANGED);
		getEvents().changed(this, MODEL_RESET);
		resumeUpdates();

		// Assigned again after the notification so the flag is false when reset returns, whatever
		// observers did.
		modified = false;
		filename = null;
		System.gc();
	}

	public void replaceInSel(Object old, Object repl) {
		if(selection.isSelected(old)) {
			selection.deselect(old);
			selection.select(repl);
		}
	}

	/**
	 * State is copied into the existing containers rather than adopting md's objects, so
	 * references already held to this instance's containers stay valid. The name generators are
	 * the exception and are taken from md by reference.
	 */
	public void loadFrom(EvdatorData md) {
		pauseUpdates();
		displayFilter.reset();
		geomLocation.getLocator().reset();

		sceneGeom.restoreFrom(md.sceneGeom); //do not set to md object; possible FIXME -- notify obj subscr cleanly?
		floors.restoreFrom(md.floors); //do not set to md object; possible FIXME -- notify obj subscr cleanly?
		selection.restoreFrom(md.selection); //do not set to md object; possible FIXME -- notify obj subscr cleanly?
		EvdatorApp.getApp().getComponents(IDataModel.class).forEach(
				obj -> obj.loadFrom(md, this));
		// The restored selection may refer to md's own sceneGeom or floors containers; those
		// entries are swapped for this instance's containers, which now hold md's content. This
		// must follow selection.restoreFrom.
		replaceInSel(md.sceneGeom, sceneGeom);
		replaceInSel(md.floors, floors);

		simParams.restoreFrom(md.simParams); //does not load objs by reference

		roomNameGen = md.roomNameGen;
		wallNameGen = md.wallNameGen;
		cameraNameGen = md.cameraNameGen;
		floorOptions.restoreFrom(md.floorOptions);
		viewProps.restoreFrom(md.viewProps);
		materials.loadFrom(md.materials);

		// Fires UNITSYSTEM_CHANGED, which is delivered inside the paused batch.
		setUnitSystem(md.getUnitSystem());

		// Copied from md, and MODIFIED_CHANGED makes the backup mirror it rather than marking the
		// model modified.
		modified = md.modified;
        getEvents().changed(this, MODIFIED_CHANGED);
		getEvents().changed(this, MODEL_LOADED);
		resumeUpdates();

		filename = null;
		System.gc();
	}

	public String getNewFilename(FileUtil.Types ftype) {
		return (filename == null) ?
		Intl.intl("untitled") + ftype.tail :
			guiUtil.getFileNameNoExt(filename) + ftype.tail;
	}

	public void updateSearches() {
		geomLocation.updateDirty();
	}

	public void updateTopology() {
		topology.update();
	}

	/**
	 * Every notification is routed to the EDT through ui, so a caller on another thread blocks
	 * until observers have run.
	 */
	private class MerlinEvents extends Events {
		private void fireNotice() {
			Application app = Application.getApp();
			if(app != null)
				app.beginWaitCursor();

			try {
				// update tree structures if dirty. This should ALWAYS be done OUTSIDE of a paused state
				d_lock.writeLock().lock();
				try {
					updateTopology();
				} finally {
					d_lock.writeLock().unlock();
				}

				//resume during our actual change notification (so fires go out and such)
				pauseUpdates(false);
				// remove any removed objs from the selection model so we're not referencing anything that could be in limbo
				d_lock.writeLock().lock();
				try {
					// Removed objects are dropped from the selection before observers run, so the
					// selection never holds them.
					for(EventChannel<?> channel : getAffectedChannels(Object.class))
						selection.deselectAll(channel.getRemovedObjs());
				} finally {
					d_lock.writeLock().unlock();
				}

				resumeUpdates();

                // The modified flag and backup are updated before the other observers are
                // notified, so those observers see the current flag.
                d_modifiedListener.update(this);

				super.fireNotification();
			} finally {
				if(app != null)
					app.endWaitCursor();
			}
		}
		@Override
		protected void fireNotification() {
			Runnable noticer = new Runnable() {
				@Override
				public void run() {
					fireNotice();
				}
			};
			ui(noticer);
		}
	}

	public Floor activeFloor() {
		return floors.getActive();
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		// Built-in roots use fixed priorities, and component roots from addTreeRoots are placed by
		// their own priorities. A new list is built on each call, so changing it does not change
		// the model.
		GroupedSequence root = new GroupedSequence("", 0, null); //priority won't matter
		root.add(3, materials);
		root.add(23, sceneGeom);
		root.add(83, floors);
		root.add(100000, viewProps);
		root.add(200000, floorOptions);
		root.add(300000, selection);

		EvdatorApp.getApp().getComponents(IDataModel.class).forEach(
				obj -> obj.addTreeRoots(this, root));

		List<IMerlinObj> objs = root.getChildNodes().stream().map(n -> (IMerlinObj) n.data).collect(Collectors.toList());
		return objs;
	}

	@Override
	public EvdatorData getDomain() {
		return this;
	}

	@Override
	public void setDomain(EvdatorData domain, IMerlinObj parent) {} // the domain does not need to set domain on itself

	@Override
	public void setDomain(EvdatorData owner) {} // EvdatorData does not need to set its own domain

	@Override
	public boolean changedEvt(Object... changes) {
		return false; // assume event domain belongs to merlin
	}

	public void pauseUpdates() {
		getEvents().pause();
	}
	/**
	 * @return true iff updated
	 */
	public boolean resumeUpdates() {
		return getEvents().resume();
	}

	public boolean isVisible(Object obj) {
		return EntryPointFactory.get(obj).isVisible(this, obj);
	}

	public void setInitialUnitSystem(UnitSystem us) {
		// Unlike setUnitSystem, this fires no event and leaves d_unitSystemInt unchanged.
		d_unitSystem = us;
	}

	public void setUnitSystem(UnitSystem us) {
		d_unitSystem = us;
		// Stored as 0 for SIUS and 1 for any other system; readObject maps 1 to EnglishUS, so any
		// non-SI system reads back as EnglishUS.
		d_unitSystemInt = (us == SIUS.getInstance()) ? 0 : 1;

		getEvents().changed(this, UNITSYSTEM_CHANGED);
	}

	public UnitSystem getUnitSystem() {
		return d_unitSystem;
	}

	public EvdatorDepSnapshot takeFullDependencySnapshot() {
		return takeDependencySnapshot(Collections.emptySet());
	}
	/**
	 * Instead of building the whole dependency tree with all dependency data from the
	 *   input starting point, this seeks a minimal snapshot instead.
	 * <p>
	 * The purpose of this is to avoid building up the whole graph tree every time
	 *   we want to search for just a few items -- e.g., sources for materials etc.
	 */
	public EvdatorDepSnapshot takeDependencySnapshot(Collection<?> interestingTargets) {
		// An empty interestingTargets collection produces the full snapshot, as
		// takeFullDependencySnapshot uses.
		EvdatorDepSnapshot deps = new EvdatorDepSnapshot(this, interestingTargets);
		deps.start(this, getChildren());
		return deps;
	}
	public Set<Material> getMaterialsInUse() {
		// The snapshot is limited to materials in the database, and only those that something
		// depends on directly are returned.
		EvdatorDepSnapshot deps = takeDependencySnapshot(materials.flatten(Material.class));
		Set<Material> result = new LinkedIdentityHashSet<>();
		result.addAll( theUtil.filter(deps.getAllDirectDependedOn(), Material.class) );
		return result;
	}

	@Deprecated
	public IMerlinObj getComponentData(String guid) {
		return d_managedData.get(guid);
	}
	@SuppressWarnings("unchecked")
	public <RootT extends Object> RootT getComponentData(FeatureGuid<RootT> guid) {
		IMerlinObj data = getComponentData(guid.id);
		// An absent guid yields null, since casting null succeeds; a present value must be of the
		// guid's root type.
		assert ((data == null) || (guid.rootType.isInstance(data)));
		return (RootT) guid.rootType.cast(data);
	}
	private void setComponentData( String guid, IMerlinObj obj ) {
		d_managedData.put(guid, obj);
	}
	public <RootT extends IMerlinObj> void setComponentData( FeatureGuid<RootT> guid, RootT root ) {
		setComponentData(guid.id, root);
	}

	/**
	 * Only managed roots that are Composite and report isAutoExpandRoot are returned.
	 */
	public Set<IMerlinObj> getAutoExpandFeatureRoots() {
		return theUtil.filter(d_managedData.values(), Composite.class)
				.stream().filter(c -> c.isAutoExpandRoot())
				.collect(Collectors.toSet());
	}

	/**
	 * Rebuilds the unit system from d_unitSystemInt. A floorSortOptions value read from an older
	 * stream is moved into the final floorOptions field by reflection, then cleared so it is not
	 * written again.
	 */
	private void readObject( ObjectInputStream in )
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		if(d_unitSystemInt == 0) //should only happen to old files and other EvdatorData objects
			d_unitSystem = SIUS.getInstance();
		else
			d_unitSystem = EnglishUS.getInstance();

		if(floorSortOptions != null) {
			try {
				theUtil.assignFinalField(this, "floorOptions", floorSortOptions);
			} catch(Throwable t) {
				assert(false);
				t.printStackTrace();
			}
			floorSortOptions = null;
		}
	}

	private class BackupEvtListener implements IEventObserver {
		@Override
		public void update(Events events) {
			IEventRecord<EvdatorData> merlinEvts = events.getEvents(EvdatorData.class);
			// Backup settings are re-read after a reset, load, save or preference change, so the
			// autosave filename and interval follow the current model.
			if(merlinEvts.hasChangedObjs(MODEL_RESET, MODEL_LOADED, MODEL_SAVED, PREFS_CHANGED))
				updateBackup();
		}
	}
	private void updateBackup() {
		UnitDouble autosavePeriod = MerlinPrefs.getUnitDouble(
				MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE);
		backup.setAutosavePeriod(autosavePeriod);
		backup.setFilename(filename);
		boolean autosaveEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE);
		backup.setAutosaveEnabled(autosaveEnabled);
		boolean backupEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN);
		backup.setBackupEnabled(backupEnabled);
		boolean customBackDirEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_CUSTOMDIR);
		backup.setUseCustomBackupDir(customBackDirEnabled);
		// The custom directory path is applied only when enabled; otherwise the backup keeps
		// whatever path it had before.
		if (customBackDirEnabled) {
			String customBackupDir = MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH);
			backup.setCustomBackupDir(customBackupDir);
		}
	}

	/**
	 * Because EvdatorData stores props of multiple objects of different types and the
	 *   EvdatorData may have modifiable modes, prop restores should be handled by EvdatorData
	 *   itself.
	 */
	@Override
	public Optional<UndoFramework.UndoOp> getUndoOpPropRestore(Collection<? extends TypedProp<?>> props) {
		assert(false);
		return Optional.of(UndoFramework.MINOR_EMPTY_OP);
	}

	public Object getVer222Cameras() {
		return cameras;
	}
}
