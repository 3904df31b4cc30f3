/*
 * Plots time-history results as curves on a Graph, with a filterable checkbox list on the left
 * that chooses which curves are drawn. Each plot mode (an IMode) turns the results tree into an
 * insertion-ordered map from SeriesItem to LWSeries through the toSeries collector, converting Y
 * values into the current unit system. switchMode and refreshData replace d_series with that map
 * and refill the list. Checking or unchecking list entries reaches update(Observable, Object),
 * which opens and adds, or removes and closes, the matching series. Model events rebuild the data
 * and restore the selection; a mode must be chosen through open or the Mode menu first, since
 * d_series starts empty and d_lastMode null.
 */
package evdator.feature.plot;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.ISeries;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.MenuBuilder;
import thunderheadeng.gui.TypedCkBoxListPanel;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.ImageTransferrable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.feature.results.DataNode;
import evdator.feature.results.DataNode.JunctionVisLeaf;
import evdator.feature.results.DataNode.ResultsRoot;
import evdator.feature.results.DataNode.SegmentVisLeaf;
import evdator.feature.results.DataNode.SimulationRoot;
import evdator.feature.results.DataNode.VisLeaf;
import evdator.feature.results.DataNode.ZoneVisLeaf;
import evdator.feature.results.ResultsDataComp;
import evdator.feature.results.SelectionResultsTableUtil;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.gui.guiUtil;
import evdator.util.MerlinUtil;

/**
 * Frame that plots time history results data as 2D series.
 */
public class Plot2dDlg extends guiFrame implements Observer, IEventObserver {
	private static final long serialVersionUID = 2061555054401005077L;

	// ===========
	// STATE DATA
	// ===========

	private final EvdatorData d_vd;

	/** The actual data used in the current plot configuration. */
	private Map<SeriesItem, LWSeries> d_series = new LinkedHashMap<>();

	/** The user's selection for which series, if any, should be shown. */
	private final TypedCkBoxListPanel<SeriesItem> d_seriesList;

	// Row filter settings
	private final guiTextField d_regexField;
	/**
	 * Data-set filter. A null selection means no data-set restriction and is displayed with the
	 * "<All>" string.
	 */
	private final SelectionResultsTableUtil.SimRootCombobox d_simRootCombo;
	/**
	 * Reports how many list rows pass the current filters; each updateFilters call rewrites it.
	 */
	private final guiLabel d_filteredRowsLbl;

	// UI Components
	private final Graph d_graph;

	// Graphing Settings
	private boolean d_autoRange;

	/**
	 * Mode whose data is currently loaded. refreshData and updateUnits rebuild from it, so
	 * switchMode has to have run before either of them.
	 */
	private IMode d_lastMode;

	/**
	 * Insertion order here also fixes the order of entries in the Mode menu, since createMenus
	 * walks this map.
	 */
	private final Map<PlotModeDesc, IMode> d_modes = new LinkedHashMap<>();

	/**
	 * Radio item per mode descriptor. open uses it to tick the requested mode, because calling
	 * switchMode directly does not touch the menu.
	 */
	private final Map<PlotModeDesc, JRadioButtonMenuItem> d_rmbiModes = new LinkedHashMap<>();

	// Annotation settings
	private boolean d_annotateObjPaths = true;

	/**
	 * When true, SeriesItem.format prefixes the data-set name. Both annotation flags are read when
	 * series are built and when list rows are rendered.
	 */
	private boolean d_annotateScenarios = true;

	public Plot2dDlg(EvdatorData vd) {
		super(Intl.intl("Time History Data"));
		d_vd = vd;

		// Rows are rendered through format with the current annotation flags, so the labels follow
		// those flags whenever the list redraws.
		d_seriesList = new TypedCkBoxListPanel<>(
			SeriesItem.class,
			item -> item.format(d_annotateObjPaths, d_annotateScenarios));
		// Checkbox changes arrive in update(Observable, Object) and become showSeries or
		// hideSeries calls.
		d_seriesList.addObserver(this);

		d_regexField = new guiTextField();
		// All three document callbacks re-run the filter, so every insert, delete or attribute
		// change updates the visible rows at once.
		d_regexField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateFilters();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateFilters();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateFilters();
			}
		});
		d_regexField.setToolTipText(Intl.intl("Filter by Name or Tag"));

		d_simRootCombo = new SelectionResultsTableUtil.SimRootCombobox();
		d_simRootCombo.setNullString(Intl.intl("<All>"));
		// A combo selection change delivers item events for both the old and the new item;
		// rebuilding the filter each time gives the same result, so repeats do no harm.
		d_simRootCombo.addItemListener(e -> updateFilters());
		d_simRootCombo.setToolTipText(Intl.intl("Filter by data set"));

		d_filteredRowsLbl = new guiLabel("");

		d_graph = new Graph();
		d_graph.setLegendVisible(true);

		// Auto range starts on, and no mode is loaded until switchMode runs.
		d_autoRange = true;
		d_lastMode = null;

		// Initialize modes map
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.PRIMARY_FLOW), new PrimaryFlowMode());
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.SECONDARY_FLOW), new SecondaryFlowMode());
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.PRESSURE_DIFF), new PressureDiffMode());
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_TEMP), new ZoneTempMode());
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_PRESSURE), new ZonePressureMode());
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_DENSITY), new ZoneDensityMode());
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_FLOW), new JunctionFlowMode());
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_TEMP), new JunctionTempMode());
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_GPRESSURE), new JunctionGPressureMode());
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.JUNC_DENSITY), new JunctionDensityMode());
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.SEG_FLOW), new SegmentFlowMode());
		d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.SEG_PRESSURE_DIFF), new SegmentPressureDiffMode());

		// One concentration mode per species found in the zone results
		SortedSet<String> concentrations = new TreeSet<>();
		// Species keys from every zone leaf go into a TreeSet, so each species gets exactly one
		// mode and those modes follow the fixed modes in alphabetical order. This scan happens
		// only here, so the set of concentration modes is fixed when the frame is built.
		ResultsRoot resultsRoot = d_vd.getComponentData(ResultsDataComp.GUID);
		for (ZoneVisLeaf leaf : resultsRoot.flatten(ZoneVisLeaf.class)) {
			concentrations.addAll(leaf.getConcentrationKeys());
		}
		for (String concentration : concentrations) {
			d_modes.put(
				new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_CONCENTRATION, concentration),
				new ZoneConcentrationMode(concentration));
		}

		// Mouse-handler for annotations
		new MouseHandler(d_graph);

		// An empty map lets updateAutoRange, updateListBox and hideSeries run before any mode is
		// chosen.
		d_series = Collections.emptyMap();

		// Construct graph UI
		JPanel seriesListPanel = new JPanel(
			new MigLayout(
				"fill, insets 8 8 8 0",
				"[][][grow][]",
				"[]8[]8[grow]"));
		// The layout has three rows: the filter controls, the row-count label, then the series
		// list taking the remaining height; only the third column, the text field, widens.
		seriesListPanel.add(new guiLabel(Intl.intl("Filter:")));
		seriesListPanel.add(d_simRootCombo);
		seriesListPanel.add(d_regexField, "growx");
		seriesListPanel.add(new JLabel(guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/find.svg"), 16)), "wrap");
		seriesListPanel.add(d_filteredRowsLbl, "span, wrap");
		seriesListPanel.add(d_seriesList, "grow, span");

		// Series list on the left, graph on the right, with continuous relayout while the divider
		// is dragged.
		JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		splitter.setLeftComponent(seriesListPanel);
		splitter.setRightComponent(d_graph);
		add(splitter);
		setJMenuBar(createMenus());

		// Now that the UI elements are in place, initialize UI with filter
		// settings
		updateFilters();
		updateSimRoots();

		// Registered last, so model events only reach a fully built frame.
		vd.getEvents().addObserver(this);
	}

	/**
	 * Builds a predicate by AND-ing an optional data-set check with an optional text check, hands
	 * it to the list, then refreshes the count label. An item passes the text check if the pattern
	 * is found anywhere in its plain name, or if any space-separated, lower-cased token of the
	 * text occurs in its formatted tag string. For example, "fan" passes an item named "Supply Fan
	 * 2" through the pattern, and passes an untitled item whose tags text contains "fan" through
	 * the token check.
	 */
	private void updateFilters() {
		Predicate<SeriesItem> filter = Predicates.alwaysTrue();

		// Check simulation filter
		SimulationRoot simRoot = (SimulationRoot) d_simRootCombo.getSelectedItem();
		if (simRoot != null) {
			// Data sets are compared by identity, so an item matches only if it holds the very
			// SimulationRoot object chosen in the combo.
			filter = filter.and(item -> item.simRoot == simRoot);
		}

		// Check the regular expression filter
		String regex = d_regexField.getText().trim();
		if (!regex.isEmpty()) {
			// A string that is not a valid pattern, such as "a(b", is matched literally instead.
			Pattern pattern = attemptCompile(regex);
			// The text was trimmed above, so splitting on runs of spaces yields no empty tokens:
			// "fan  duct" gives ["fan", "duct"].
			String[] tagTokens = regex.toLowerCase().split(" +");

			filter = filter.and(item -> {
				// find matches a substring anywhere in the name; "^" and "$" must be used to
				// anchor a match.
				if (pattern.matcher(item.name).find()) {
					return true;
				}
				String tags = TagsUtil.formatTags(item.getTags());
				if (Arrays.stream(tagTokens).anyMatch(tags::contains)) {
					return true;
				}

				return false;
			});
		}

		d_seriesList.setFilter(filter);
		// For example, 3 passing rows out of 12 reads "Showing 3 of 12 rows."
		d_filteredRowsLbl.setText(String.format(Intl.intl("Showing %1$d of %2$d rows."),
			d_seriesList.visibleCount(),
			d_seriesList.getItems().size()));
	}

	/**
	 * Never fails on bad syntax: when compiling throws, the text is quoted and compiled again as a
	 * literal pattern.
	 */
	private Pattern attemptCompile(String regex) {
		try {
			return Pattern.compile(regex);
		} catch (Exception e) {
			// If we can't compile the given string as a pattern, just quote
			// it.
			regex = Pattern.quote(regex);
			return Pattern.compile(regex);
		}
	}

	// Overridden to clean up resources
	@Override
	public boolean close() {
		// super.close may decline to close; only when it succeeds are the graph's series dropped
		// and the data map released.
		boolean result = super.close();
		if (result) {
			d_graph.reset();
			d_series = Collections.emptyMap();
		}
		return result;
	}

	// -----------
	// Menu Setup
	// -----------

	/** Create the menu bar for the dialog. */
	private JMenuBar createMenus() {
		// Edit
		JMenu editMenu = new JMenu(Intl.intl("Edit"));
		// Select All, Clear Selection and the image copy form the Edit menu; their keyboard
		// accelerators are set in each action's constructor.
		editMenu.add(new SelectAll());
		editMenu.add(new ClearSelection());
		editMenu.addSeparator();
		editMenu.add(new CopyGraphImage());

		// View
		MenuBuilder viewMenuBuilder = new MenuBuilder();
		viewMenuBuilder.add(new AutoRangeAction());
		viewMenuBuilder.add(new ShowLegendAction());
		viewMenuBuilder.addSeparator();
		viewMenuBuilder.add(new AnnotateObjPathsAction());
		viewMenuBuilder.add(new AnnotateScenariosAction());
		JMenu viewMenu = viewMenuBuilder.buildMenu(Intl.intl("View"));

		// Plot Mode
		for (Entry<PlotModeDesc, IMode> entry : d_modes.entrySet()) {
			d_rmbiModes.put(
				entry.getKey(),
				new JRadioButtonMenuItem(
					new ModeSelectorAction(entry.getKey())));
		}
		new guiButtonGroup(d_rmbiModes.values().toArray(new JRadioButtonMenuItem[] {}));
		JMenu modeMenu = new JMenu(Intl.intl("Mode"));
		for (JRadioButtonMenuItem menuItem : d_rmbiModes.values()) {
			modeMenu.add(menuItem);
		}

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		menuBar.add(modeMenu);
		return menuBar;
	}

	// ----------------
	// Data Formatting
	// ----------------

	private void repaintGraph() {
		// Defers the repaint to the event thread, after the current series changes have finished.
		EventQueue.invokeLater(d_graph::repaint);
	}

	/**
	 * Fit the graph's axis ranges to the series data.
	 *
	 * @param useOnlySelectedData If true, only selected series are used for the Y range.
	 */
	public void updateAutoRange(boolean useOnlySelectedData) {
		// Takes the X extent from the first series in the map only, and sets the range from 0 to
		// 5% past its largest time. The Y extent is the min and max over the considered series;
		// the lower bound is capped at 0 and both ends are scaled by 1.05. For example, data
		// spanning 2..10 gives a Y range of 0..10.5, and data spanning -4..10 gives -4.2..10.5.
		if (d_series == null || d_series.isEmpty()) return;

		// X-Axis
		LWSeries series0 = d_series.values().iterator().next();
		try {
			// makeBoundsValid can throw for a series without usable times or values; the axes are
			// then left as they were.
			series0.makeBoundsValid();
		} catch (Throwable t) {
			// The series threw an exception; probably doesn't have valid times or values.
			t.printStackTrace();
			return;
		}

		double xmax = series0.getMaxX();
		d_graph.setRangeX(0, xmax * 1.05);

		// Y-Axis
		double ymin = Double.MAX_VALUE;
		double ymax = Double.MIN_VALUE;
		Iterator<Entry<SeriesItem, LWSeries>> it = d_series.entrySet().iterator();
		while (it.hasNext()) {
			Entry<SeriesItem, LWSeries> s = it.next();

			// With useOnlySelectedData, unchecked series do not count toward the Y range.
			if (!d_seriesList.isSelected(s.getKey()) && useOnlySelectedData) {
				continue;
			}

			try {
				s.getValue().makeBoundsValid();
			} catch (Throwable t) {
				// A failure in any series abandons the Y update and keeps the previous Y range.
				return;
			}

			ymin = Math.min(ymin, s.getValue().getMinY());
			ymax = Math.max(ymax, s.getValue().getMaxY());
		}
		// When no series was considered, ymin is still MAX_VALUE and exceeds ymax, so the Y range
		// stays unchanged.
		if (ymin > ymax) return;
		d_graph.setRangeY(Math.min(0, ymin * 1.05), ymax * 1.05);
	}

	// -----------------------------
	// Interior Classes and Records
	// -----------------------------

	/**
	 * An entry in the series list. Equality and hashing are based on the
	 * results object only.
	 *
	 * @param name The actual name of the leaf object;
	 * @param resultsObj The results leaf we are representing;
	 * @param sourceObj The underlying model leaf object, if there is one.
	 */
	public record SeriesItem(
		String name,
		String annotatedName,
		SimulationRoot simRoot,
		DataNode resultsObj,
		IMerlinObj sourceObj) {

		/**
		 * Items are equal only when they hold the same results leaf object. Items rebuilt with
		 * different annotation flags therefore still equal the old ones, which is what lets
		 * refreshData restore a selection.
		 */
		@Override
		public int hashCode() {
			return resultsObj.hashCode();
		}

		@Override
		public boolean equals(Object other) {
			return (other instanceof SeriesItem item) && resultsObj == item.resultsObj;
		}

		/**
		 * Format an item for display in the UI.
		 *
		 * @param annotatePath If true, also show the path of the source object.
		 * @param annotateSimRoot If true, also show the root of the results objects.
		 */
		public String format(boolean annotatePath, boolean annotateSimRoot) {
			if (annotateSimRoot) {
				// For example, data set "Run A" and name "Fan 1" give "Run A Fan 1"; the format
				// string is localized, so the order can differ by language.
				return String.format(Intl.intl("%1$s %2$s"), simRoot.getName(), annotatePath ? annotatedName : name);
			} else {
				return annotatePath ? annotatedName : name;
			}
		}

		public Set<Tag> getTags() {
			// An item without a source object has no tags, so only the name pattern can match it
			// in the filter.
			return sourceObj != null
				? sourceObj.getWithDetails(EvdatorData.TAGS).orElse(Set.of())
				: Set.of();
		}

		/**
		 * Both the results leaf and its model object are offered, so callers of open may identify
		 * a series by either one.
		 */
		public Stream<IMerlinObj> selectableObjs() {
			if (sourceObj != null) {
				return Stream.of(resultsObj, sourceObj);
			} else {
				return Stream.of(resultsObj);
			}
		}
	}

	// ------------------
	// Series List
	// ------------------

	/**
	 * Call this to update the list of available items to display if
	 * the underlying {@link VisLeaf}s somehow change.
	 */
	public void updateListBox() {
		// setItems replaces the list contents. The saved selection is re-applied afterwards, so
		// items equal to previously checked ones (same results leaf) stay checked.
		Set<SeriesItem> selected = d_seriesList.getSelection();
		d_seriesList.setItems(d_series.keySet());
		d_seriesList.setSelection(selected);
	}

	/**
	 * Select this item without adjusting the selection of any other items.
	 */
	public void selectItem(SeriesItem item) {
		// A null item is ignored rather than passed to the list.
		if (item != null) {
			d_seriesList.setSelected(item, true);
		}
	}

	// ------------------
	// Figuring out what should be visible
	// ------------------

	private static final Color[] SERIES_COLORS = new Color[] {
		new Color(0, 176, 80),
		new Color(112, 48, 160),
		new Color(192, 0, 0),
		new Color(255, 192, 0),
		new Color(1, 176, 240),
		new Color(146, 208, 80),
		new Color(0, 112, 192),
		new Color(0, 32, 96)
	};

	/**
	 * Five line styles and eight marker styles; toSeries cycles through them once the eight colors
	 * are used up.
	 */
	private static final int[] SERIES_LINESTYLES = { 0, 1, 2, 3, 4 };

	private static final int[] SERIES_MARKSTYLES = { 6, 7, 8, 9, 10, 11, 12, 13 };

	/**
	 * Adapts an array to an index-to-value function that reads the array when called; nothing is
	 * copied.
	 */
	private static IntToDoubleFunction toIntFunction(double[] arr) {
		return i -> arr[i];
	}

	/**
	 * Collect source data objects into series, keyed by their list items.
	 *
	 * @param getItem Convert the source data into the associated item;
	 * @param getXVals Get the X-Axis values (e.g., simulation times);
	 * @param getYVals Get the Y-Axis values (e.g., flow);
	 * @param srcUnit The units that getYVals returns;
	 * @param targetUnit The units we want the curve to use.
	 * @param isLineStyle True if we should render by line style, false otherwise;
	 * @param annotatePaths Set to true if series names should be annotated with the paths of their
	 *            associated data object.
	 * @param annotateSimRoots Set to true if series names should be annotated with their data set.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Collector<T, ?, Map<SeriesItem, LWSeries>> toSeries(
		Function<T, SeriesItem> getItem,
		Function<T, double[]> getXVals,
		Function<T, double[]> getYVals,
		Unit srcUnit,
		Unit targetUnit,
		boolean isLineStyle,
		boolean annotatePaths,
		boolean annotateSimRoots) {

		// Builds an insertion-ordered map with one lazily evaluated LWSeries per source object. X
		// values are used as given, while Y values are converted from srcUnit to targetUnit each
		// time a point is read. Colors cycle first, and the line or marker style advances each
		// time the colors wrap: indices 0..7 get colors 0..7 with style 0, index 8 gets color 0
		// with style 1, and index 40 gets color 0 with line style (40/8)%5 = 0 again. With
		// isLineStyle, marker 14 is fixed and the line style varies; otherwise the line is fixed
		// at 5 and the marker varies.
		return Collector.<T, Map<SeriesItem, LWSeries>>of(
			LinkedHashMap::new,
			(map, obj) -> {
				SeriesItem item = getItem.apply(obj);
				double[] xvals = getXVals.apply(obj);
				double[] yvals = getYVals.apply(obj);

				// The converter is derived from the two units passed in, so every series from one
				// call uses the same conversion.
				Converter converter = srcUnit.getConverterTo(targetUnit);
				// Suppliers hand out a fresh stream or function on each call, so the series can
				// walk its data as many times as it needs.
				Supplier<IntStream> xIxesSrc = () -> IntStream.range(0, xvals.length);
				Supplier<IntToDoubleFunction> xDataSrc = () -> toIntFunction(xvals);
				Supplier<IntToDoubleFunction> yDataSrc = () -> i -> converter.convert(yvals[i]);

				// Colors and styles are based on the current map size.
				int col = map.size();
				int ixColor = col % SERIES_COLORS.length;
				int ixStyleLine = (col / SERIES_COLORS.length) % SERIES_LINESTYLES.length;
				int ixStyleMark = (col / SERIES_COLORS.length) % SERIES_MARKSTYLES.length;

				LWSeries s = new LWSeries(
					xIxesSrc,
					xDataSrc,
					yDataSrc,
					item.format(annotatePaths, annotateSimRoots),
					SERIES_COLORS[ixColor],
					isLineStyle ? 14 : SERIES_MARKSTYLES[ixStyleMark],
					isLineStyle ? SERIES_LINESTYLES[ixStyleLine] : 5,
					2);

				map.put(item, s);
			},
			(list1, list2) -> {
				// Merges partial maps from a parallel run; for equal keys, entries from the second
				// map win.
				list1.putAll(list2);
				return list1;
			},
			new Collector.Characteristics[0]);
	}

	/**
	 * Opens each known series and adds it to the graph; items missing from d_series are skipped.
	 * On the first open failure it reports the error, closes that series and returns at once, so
	 * series already added stay on the graph, later ones are not shown, and neither the range
	 * update nor the repaint runs.
	 */
	public void showSeries(Collection<SeriesItem> series) {
		Iterator<SeriesItem> it = series.iterator();
		while (it.hasNext()) {
			SeriesItem item = it.next();
			LWSeries s = d_series.get(item);

			if (s != null) {
				// Opening the series can fail; report it and stop.
				try {
					s.open();
				} catch (Throwable t) {
					guiUtil.showError(this, Intl.intl("Error"), Intl.intl("Could not show results"), t);
					s.close();
					return;
				}
				d_graph.addSeries(s);
			}
		}
		if (d_autoRange) updateAutoRange(true);
		repaintGraph();
	}

	/**
	 * Removes each known series from the graph, then queues its close on the event thread so it
	 * runs after the removal. The axes are refit to the remaining checked series when auto range
	 * is on.
	 */
	public void hideSeries(Collection<SeriesItem> series) {
		Iterator<SeriesItem> it = series.iterator();
		while (it.hasNext()) {
			SeriesItem item = it.next();
			LWSeries s = d_series.get(item);
			if (s != null) {
				d_graph.removeSeries(s);
				EventQueue.invokeLater(() -> s.close());
			}
		}
		if (d_autoRange) updateAutoRange(true);
		repaintGraph();
	}

	// -----
	// Observers
	// -----

	@Override
	public void update(Observable o, Object arg) {
		// Selection events from the checkbox list carry the items that were newly checked or
		// unchecked.
		if (arg instanceof TypedCkBoxListPanel.EvtSelected evtSelected) {
			showSeries(evtSelected.selected());
		} else if (arg instanceof TypedCkBoxListPanel.EvtUnselected evtUnselected) {
			hideSeries(evtUnselected.unselected());
		}
	}

	@Override
	public void update(Events events) {
		// Any added or removed leaf rebuilds the entire data set.
		if (events.getEvents(VisLeaf.class).hasAddedObjs()
			|| events.getEvents(VisLeaf.class).hasRemovedObjs()
			|| events.getEvents(ZoneVisLeaf.class).hasAddedObjs()
			|| events.getEvents(ZoneVisLeaf.class).hasRemovedObjs()) {
			refreshData();
		}

		for (EventChannel<? extends EvdatorData> channel : events.getAffectedChannels(EvdatorData.class)) {
			if (channel.hasChangedObjs(EvdatorData.MODEL_LOADED, EvdatorData.MODEL_RESET)) {
				// The model was loaded or reset; rebuild the data.
				refreshData();
			}

			if (channel.hasChangedObjs(EvdatorData.UNITSYSTEM_CHANGED)) {
				// Series convert units and axis titles embed unit names, so both the data and the
				// titles are rebuilt from d_lastMode.
				updateUnits();
			}
		}
	}

	private void updateUnits() {
		refreshData();
		setTitle(d_lastMode.getModeName());
		d_graph.setTitle(d_lastMode.getGraphTitle());
		d_graph.setXTitle(d_lastMode.getAxisTitleX());
		d_graph.setYTitle(d_lastMode.getAxisTitleY());
	}

	// ----
	// Mouse Handler
	// : Used to handle mouse interactions with the graph it's tied to, such as annotating the data point
	// under the cursor.
	// ----

	private static class MouseHandler extends MouseAdapter {

		/**
		 * Draws a "(x,y)" label at the data point nearest the cursor and removes it again when the
		 * pointer moves or leaves the graph.
		 */
		private final Graph d_graph;
		/**
		 * The one annotation currently on the graph, or null before the first pick.
		 */
		private Graph.Annotation d_annotation;
		private final NumberFormat d_format;
		private final char d_separator;

		public MouseHandler(Graph g) {
			g.addMouseListener(this);
			g.addMouseMotionListener(this);
			d_graph = g;
			d_annotation = null;
			// Up to two decimals without grouping: 1234.567 shows as "1234.57". The pattern uses
			// the default locale's symbols, so the decimal mark may be a comma.
			d_format = new DecimalFormat("######0.##");

			DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
			DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
			char localeSep = symbols.getDecimalSeparator();
			// The x/y separator is a comma unless the locale already uses a comma as decimal mark;
			// then it is a semicolon, giving labels like "(12,5;3)".
			d_separator = localeSep != ',' ? ',' : ';';
		}

		@Override
		public void mouseExited(MouseEvent evt) {
			if (d_annotation != null) {
				// Repaints only when the annotation was actually on the graph.
				if (d_graph.removeAnnotation(d_annotation)) d_graph.repaint();
			}
		}

		@Override
		public void mouseMoved(MouseEvent evt) {
			// The old label is removed before picking again, so at most one label shows. A repaint
			// happens only if a removal or an addition changed the graph.
			boolean needRepaint = false;
			if (d_annotation != null) {
				needRepaint |= d_graph.removeAnnotation(d_annotation);
			}

			Graph.PickPointVal pickVal = new Graph.PickPointVal();
			// Looks for a plotted point within the tolerance passed as the third argument; on
			// success pickVal holds the series and the sample index.
			boolean onPoint = d_graph.pickPoint(
				evt.getX(),
				evt.getY(),
				50,
				pickVal);

			if (onPoint) {
				ISeries s = pickVal.series;
				// Reads the sample through the series' own X and Y functions, so the label shows
				// the unit-converted Y value the curve is drawn with.
				double x = s.getX().applyAsDouble(pickVal.i);
				double y = s.getY().applyAsDouble(pickVal.i);
				d_annotation = new Graph.Annotation(
					"(" + d_format.format(x) + d_separator + d_format.format(y) + ")",
					new Point2D.Double(x, y),
					s.getColor());

				needRepaint |= d_graph.addAnnotation(d_annotation);
			}

			if (needRepaint) {
				d_graph.repaint();
			}
		}
	}

	// ---
	// Mode switching and data refresh
	// ---

	/**
	 * Switch to the given mode and load its data.
	 */
	private void switchMode(IMode mode) {
		// All current series are hidden and closed before the map is replaced, so none of the old
		// mode's curves remain on the graph.
		d_lastMode = mode;
		hideSeries(d_series.keySet());
		d_series = getTransformedData(mode);

		d_graph.reset();

		// The graph's own autoranging is switched off; ranges come only from updateAutoRange,
		// which starts from a 0..1 placeholder.
		d_graph.setAutoRangeX(false);
		d_graph.setAutoRangeY(false);

		d_graph.setRangeX(0, 1);
		d_graph.setRangeY(0, 1);

		setTitle(mode.getModeName());
		d_graph.setTitle(mode.getGraphTitle());
		d_graph.setXTitle(mode.getAxisTitleX());
		d_graph.setYTitle(mode.getAxisTitleY());

		// Nothing is checked yet in the new mode, so the range is fitted to all of its series
		// rather than to the selected ones.
		updateAutoRange(false);
		updateListBox();

		// Select the first series
		if (!d_series.isEmpty()) {
			// The first entry in insertion order, which is the first leaf the mode produced, is
			// checked in the list.
			selectItem(d_series.keySet().iterator().next());
		}

		repaintGraph();
	}

	/**
	 * Rebuilds the current mode's data while keeping the checked series. The selection is captured
	 * before hideSeries and re-applied to the new items, which match the old ones by results leaf.
	 */
	private void refreshData() {
		d_graph.reset();

		Set<SeriesItem> previouslySelected = d_seriesList.getSelection();
		hideSeries(d_series.keySet());

		updateSimRoots();
		d_series = getTransformedData(d_lastMode);
		updateListBox();
		d_seriesList.setSelection(previouslySelected);
		updateAutoRange(true);
		repaintGraph();
	}

	private void updateSimRoots() {
		// Reads the data sets from the application-wide data rather than from d_vd, and refills
		// the data-set combo with them.
		ResultsRoot root = EvdatorApp.getAppData().getComponentData(ResultsDataComp.GUID);
		d_simRootCombo.setItems(root.flatten(SimulationRoot.class));
	}

	/**
	 * Analyze the current dataset, and build a map that can be used to
	 * turn the user's "this series should/shouldn't be displayed" checkbox
	 * flags into something that can be thrown on the graph. The displayed
	 * items start initialized as hidden/excluded.
	 */
	private Map<SeriesItem, LWSeries> getTransformedData(IMode mode) {
		// The mode is responsible for selecting the actual data item to
		// display.
		return mode.getData(d_vd, d_annotateObjPaths, d_annotateScenarios);
	}

	/**
	 * Open the window.
	 *
	 * @param mode The mode that should be displayed.
	 * @param selected The data set and object pairs whose series should be selected.
	 */
	public void open(PlotModeDesc mode, Set<Pair<SimulationRoot, IMerlinObj>> selected) {
		// The descriptor must be a key of both maps; the radio item is ticked here because
		// switchMode does not update the menu.
		d_rmbiModes.get(mode).setSelected(true);
		switchMode(d_modes.get(mode));

		if (!selected.isEmpty()) {
			// A series is checked when the pair of its data set with either its results leaf or
			// its model object is in selected. For example, the pair (Run A, a model duct) checks
			// the Run A series built from that duct.
			Set<SeriesItem> toSelect = d_series.keySet().stream()
				.filter(series -> series.selectableObjs()
					.anyMatch(obj -> selected.contains(new Pair<>(series.simRoot(), obj))))
				.collect(Collectors.toSet());
			d_seriesList.setSelection(toSelect);
		}
		setVisible(true);
	}

	// -------
	// Actions
	// -------

	private class AutoRangeAction extends BooleanAction {
		private static final long serialVersionUID = -2164553495549344984L;

		public AutoRangeAction() {
			super(Intl.intl("Auto Range"), true);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			// Turning auto range off keeps the current axes; turning it on refits them to the
			// checked series at once.
			d_autoRange = isSelected();
			if (d_autoRange) {
				updateAutoRange(true);
				d_graph.repaint();
			}
		}
	}

	private class SelectAll extends AbstractAction {
		private static final long serialVersionUID = -8671097449597703831L;

		public SelectAll() {
			super(Intl.intl("Select All"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Clear first, then select everything.
			d_seriesList.setSelectedAll(false);
			d_seriesList.setSelectedAll(true);
			d_seriesList.repaint();
		}
	}

	private class ClearSelection extends AbstractAction {
		private static final long serialVersionUID = 8369531407147046327L;

		public ClearSelection() {
			super(Intl.intl("Clear Selection"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Bound to Ctrl+Shift+A; unchecks every row and redraws the list.
			d_seriesList.setSelectedAll(false);
			d_seriesList.repaint();
		}
	}

	/**
	 * Copies a raster image of the chart to the clipboard.
	 */
	private class CopyGraphImage extends AbstractAction {
		private static final long serialVersionUID = -2688794358456913913L;

		public CopyGraphImage() {
			super(Intl.intl("Copy Graph Image"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			Clipboard sysClip = getToolkit().getSystemClipboard();

			// Painting through a 2x scaled Graphics doubles the resolution: a 600x400 graph gives
			// a 1200x800 ARGB image.
			int scale = 2; // magnification of graphic
			BufferedImage img = new BufferedImage(
				d_graph.getWidth() * scale,
				d_graph.getHeight() * scale,
				BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) img.getGraphics();
			g.scale(scale, scale);
			d_graph.paint(g);
			try {
				// setContents throws IllegalStateException when the system clipboard cannot be
				// used; that case is reported in an error dialog instead.
				sysClip.setContents(new ImageTransferrable(img), null);
			} catch (IllegalStateException e) {
				guiUtil.showError(
					Application.getApp(),
					Intl.intl("Clipboard Unavailable"),
					Intl.intl("The clipboard is unavailable."),
					e);
			}
		}
	}

	private class ShowLegendAction extends BooleanAction {
		private static final long serialVersionUID = 6830048070776657580L;

		public ShowLegendAction() {
			// The menu check state is initialized from d_autoRange.
			super(Intl.intl("Show Legend"), d_autoRange);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			// Shows or hides the legend to match the menu check state, then redraws.
			d_graph.setLegendVisible(isSelected());
			d_graph.repaint();
		}
	}

	private class ModeSelectorAction extends AbstractAction {
		private static final long serialVersionUID = 7462894863188459135L;
		private final PlotModeDesc d_mode;

		public ModeSelectorAction(PlotModeDesc desc) {
			// The menu label is the mode's name, read once when the menu is built.
			super(d_modes.get(desc).getModeName());
			d_mode = desc;
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// The mode object is looked up again on each click and reloaded from the data.
			switchMode(d_modes.get(d_mode));
		}
	}

	// ------------------
	// Modes Setup
	// ------------------

	/**
	 * A plotting mode. This knows how to transform the underlying dataset into
	 * series data that we can throw on the graph, including scaling it to the
	 * proper units.
	 */
	public interface IMode {
		/**
		 * Build a map that can be used to
		 * turn the user's "this series should/shouldn't be displayed" checkbox
		 * flags into something that can be thrown on the graph. The displayed
		 * items start initialized as hidden/excluded.
		 */
		Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots);

		/**
		 * Used as the frame title and as the Mode menu label.
		 */
		String getModeName();

		String getGraphTitle();

		/** Title of the Y-Axis. */
		String getAxisTitleY();

		/** Title of the X-Axis. */
		String getAxisTitleX();
	}

	/**
	 * The plain name comes from the leaf, and the breadcrumb name from the flow-paths component
	 * data. The data set is the leaf's SimulationRoot ancestor found through vd.hierarchy with an
	 * always-true predicate.
	 */
	private static SeriesItem makeFlowPathItem(EvdatorData vd, VisLeaf leaf) {
		return new SeriesItem(
			leaf.getName(),
			MerlinUtil.getNameWithBreadcrumbs(
				vd.getComponentData(FlowPathsFeature.GUID),
				(IMerlinObj) leaf.getCorrespondingObject()),
			vd.hierarchy.<SimulationRoot>getAncestor(leaf, false, SimulationRoot.class, Predicates.alwaysTrue()),
			leaf,
			(IMerlinObj) leaf.getCorrespondingObject());
	}

	/**
	 * Same as makeFlowPathItem, except that breadcrumbs are built against vd.floors.
	 */
	private static SeriesItem makeZoneItem(EvdatorData vd, ZoneVisLeaf leaf) {
		return new SeriesItem(
			leaf.getName(),
			MerlinUtil.getNameWithBreadcrumbs(
				vd.floors,
				(IMerlinObj) leaf.getCorrespondingObject()),
			vd.hierarchy.<SimulationRoot>getAncestor(leaf, false, SimulationRoot.class, Predicates.alwaysTrue()),
			leaf,
			(IMerlinObj) leaf.getCorrespondingObject());
	}

	/**
	 * Same as makeZoneItem, but for junction leaves; breadcrumbs are built against vd.floors.
	 */
	private static SeriesItem makeJunctionItem(EvdatorData vd, JunctionVisLeaf leaf) {
		return new SeriesItem(
			leaf.getName(),
			MerlinUtil.getNameWithBreadcrumbs(
				vd.floors,
				(IMerlinObj) leaf.getCorrespondingObject()),
			vd.hierarchy.<SimulationRoot>getAncestor(leaf, false, SimulationRoot.class, Predicates.alwaysTrue()),
			leaf,
			(IMerlinObj) leaf.getCorrespondingObject());
	}

	/**
	 * Same as makeZoneItem, but for segment leaves; breadcrumbs are built against vd.floors.
	 */
	private static SeriesItem makeSegmentItem(EvdatorData vd, SegmentVisLeaf leaf) {
		return new SeriesItem(
			leaf.getName(),
			MerlinUtil.getNameWithBreadcrumbs(
				vd.floors,
				(IMerlinObj) leaf.getCorrespondingObject()),
			vd.hierarchy.<SimulationRoot>getAncestor(leaf, false, SimulationRoot.class, Predicates.alwaysTrue()),
			leaf,
			(IMerlinObj) leaf.getCorrespondingObject());
	}

	/**
	 * Flow-path primary flows. Results are in kg/s and are converted to the unit system's design
	 * flow rate, while time stays in seconds.
	 */
	private static class PrimaryFlowMode implements IMode {

		@Override
		public String getGraphTitle() {
			return Intl.intl("Primary Flow for Selected Flow Paths");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Primary Flows");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(
				Intl.intl("Primary Flow (%s)"),
				EvdatorApp.getApp().getUnitSystem().getDesignFlowRate().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(
				Intl.intl("Time (%s)"),
				SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			// Every VisLeaf in the results tree becomes one series, in the tree's flatten order.
			return resultsRoot.flatten(VisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeFlowPathItem(vd, leaf),
						VisLeaf::getTimes,
						VisLeaf::getPrimaryFlows,
						SI.KILOGRAM.divide(SI.SECOND),
						vd.getUnitSystem().getDesignFlowRate(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Like PrimaryFlowMode, but plots each flow path's secondary flows.
	 */
	private static class SecondaryFlowMode implements IMode {

		@Override
		public String getGraphTitle() {
			return Intl.intl("Secondary Flow for Selected Flow Paths");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Secondary Flows");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(
				Intl.intl("Secondary Flow (%s)"),
				EvdatorApp.getApp().getUnitSystem().getDesignFlowRate().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(
				Intl.intl("Time (%s)"),
				SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			return resultsRoot.flatten(VisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeFlowPathItem(vd, leaf),
						VisLeaf::getTimes,
						VisLeaf::getSecondaryFlows,
						SI.KILOGRAM.divide(SI.SECOND),
						vd.getUnitSystem().getDesignFlowRate(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Flow-path pressure differences, converted from pascals to the unit system's pressure unit.
	 */
	private static class PressureDiffMode implements IMode {

		@Override
		public String getGraphTitle() {
			return Intl.intl("Differential Pressure for Selected Flow Paths");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Differential Pressures");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(
				Intl.intl("Differential Pressure (%s)"),
				EvdatorApp.getApp().getUnitSystem().getPressure().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(
				Intl.intl("Time (%s)"),
				SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			return resultsRoot.flatten(VisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeFlowPathItem(vd, leaf),
						VisLeaf::getTimes,
						VisLeaf::getDifferentialPressures,
						SI.PASCAL,
						vd.getUnitSystem().getPressure(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Zone temperatures, stored in kelvin and converted to the unit system's temperature unit; the
	 * Converter also applies any offset between the scales.
	 */
	private static class ZoneTempMode implements IMode {

		@Override
		public String getGraphTitle() {
			return Intl.intl("Temperature in Selected Zones");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Zone Temperatures");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(
				Intl.intl("Temperature (%s)"),
				EvdatorApp.getApp().getUnitSystem().getTemperature().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(
				Intl.intl("Time (%s)"),
				SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			return resultsRoot.flatten(ZoneVisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeZoneItem(vd, leaf),
						ZoneVisLeaf::getTimes,
						ZoneVisLeaf::getTemperatures,
						SI.KELVIN,
						vd.getUnitSystem().getTemperature(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Zone pressures, converted from pascals to the unit system's pressure unit.
	 */
	private static class ZonePressureMode implements IMode {

		@Override
		public String getGraphTitle() {
			return Intl.intl("Pressure in Selected Zones");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Zone Pressures");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(
				Intl.intl("Pressure (%s)"),
				EvdatorApp.getApp().getUnitSystem().getPressure().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(
				Intl.intl("Time (%s)"),
				SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			return resultsRoot.flatten(ZoneVisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeZoneItem(vd, leaf),
						ZoneVisLeaf::getTimes,
						ZoneVisLeaf::getPressures,
						SI.PASCAL,
						vd.getUnitSystem().getPressure(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Zone densities, converted from kg/m³ to the unit system's density unit.
	 */
	private static class ZoneDensityMode implements IMode {

		@Override
		public String getGraphTitle() {
			return Intl.intl("Density in Selected Zones");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Zone Densities");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(Intl.intl("Density (%s)"), EvdatorApp.getApp().getUnitSystem().getDensity().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(Intl.intl("Time (%s)"), SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			return resultsRoot.flatten(ZoneVisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeZoneItem(vd, leaf),
						ZoneVisLeaf::getTimes,
						ZoneVisLeaf::getDensities,
						SI.KILOGRAM.divide(SI.METER.pow(3)),
						vd.getUnitSystem().getDensity(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Concentration of one species in each zone. One instance is created per species key found at
	 * construction.
	 */
	private static class ZoneConcentrationMode implements IMode {
		private final String d_species;

		/**
		 * @param species The name of the species.
		 */
		private ZoneConcentrationMode(String species) {
			d_species = species;
		}

		@Override
		public String getGraphTitle() {
			return String.format(Intl.intl("Concentration of %s in Selected Zones"), d_species);
		}

		@Override
		public String getModeName() {
			return String.format(Intl.intl("%s Concentrations"), d_species);
		}

		@Override
		public String getAxisTitleY() {
			// The unit in the axis label comes from the unit system's getUnit call, while the
			// values below pass through an identity conversion.
			return String.format(
				Intl.intl("%1$s Concentration (%2$s)"),
				d_species,
				EvdatorApp.getApp().getUnitSystem().getUnit(25).toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(Intl.intl("Time (%s)"), SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			// Leaves without this species still produce a series, holding whatever
			// getConcentrations returns for the key.
			return resultsRoot.flatten(ZoneVisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeZoneItem(vd, leaf),
						ZoneVisLeaf::getTimes,
						leaf -> leaf.getConcentrations(d_species),
						Unit.ONE,
						Unit.ONE,
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Junction flows, converted from kg/s to the design flow rate, with items built from junction
	 * leaves.
	 */
	private static class JunctionFlowMode implements IMode {
		@Override
		public String getGraphTitle() {
			return Intl.intl("Primary Flow for Selected Junctions");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Junction Primary Flows");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(
				Intl.intl("Primary Flow (%s)"),
				EvdatorApp.getApp().getUnitSystem().getDesignFlowRate().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(
				Intl.intl("Time (%s)"),
				SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			return resultsRoot.flatten(JunctionVisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeJunctionItem(vd, leaf),
						JunctionVisLeaf::getTimes,
						JunctionVisLeaf::getFlows,
						SI.KILOGRAM.divide(SI.SECOND),
						vd.getUnitSystem().getDesignFlowRate(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Junction temperatures, converted from kelvin to the unit system's temperature unit.
	 */
	private static class JunctionTempMode implements IMode {

		@Override
		public String getGraphTitle() {
			return Intl.intl("Temperature in Selected Junctions");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Junction Temperatures");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(
				Intl.intl("Temperature (%s)"),
				EvdatorApp.getApp().getUnitSystem().getTemperature().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(
				Intl.intl("Time (%s)"),
				SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			return resultsRoot.flatten(JunctionVisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeJunctionItem(vd, leaf),
						JunctionVisLeaf::getTimes,
						JunctionVisLeaf::getTemperatures,
						SI.KELVIN,
						vd.getUnitSystem().getTemperature(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Junction gauge pressures, converted from pascals to the unit system's pressure unit.
	 */
	private static class JunctionGPressureMode implements IMode {

		@Override
		public String getGraphTitle() {
			return Intl.intl("Gauge Pressure in Selected Junctions");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Junction Gauge Pressures");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(
				Intl.intl("Gauge Pressure (%s)"),
				EvdatorApp.getApp().getUnitSystem().getPressure().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(
				Intl.intl("Time (%s)"),
				SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			return resultsRoot.flatten(JunctionVisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeJunctionItem(vd, leaf),
						JunctionVisLeaf::getTimes,
						JunctionVisLeaf::getPressures,
						SI.PASCAL,
						vd.getUnitSystem().getPressure(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Junction densities, converted from kg/m³ to the unit system's density unit.
	 */
	private static class JunctionDensityMode implements IMode {

		@Override
		public String getGraphTitle() {
			return Intl.intl("Density in Selected Junctions");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Junction Densities");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(Intl.intl("Density (%s)"), EvdatorApp.getApp().getUnitSystem().getDensity().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(Intl.intl("Time (%s)"), SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			return resultsRoot.flatten(JunctionVisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeJunctionItem(vd, leaf),
						JunctionVisLeaf::getTimes,
						JunctionVisLeaf::getDensities,
						SI.KILOGRAM.divide(SI.METER.pow(3)),
						vd.getUnitSystem().getDensity(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Duct-segment flows, converted from kg/s to the design flow rate.
	 */
	private static class SegmentFlowMode implements IMode {
		@Override
		public String getGraphTitle() {
			return Intl.intl("Primary Flow for Selected Duct Segments");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Segment Primary Flows");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(
				Intl.intl("Primary Flow (%s)"),
				EvdatorApp.getApp().getUnitSystem().getDesignFlowRate().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(
				Intl.intl("Time (%s)"),
				SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			return resultsRoot.flatten(SegmentVisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeSegmentItem(vd, leaf),
						SegmentVisLeaf::getTimes,
						SegmentVisLeaf::getFlows,
						SI.KILOGRAM.divide(SI.SECOND),
						vd.getUnitSystem().getDesignFlowRate(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	/**
	 * Duct-segment pressures, converted from pascals, and plotted under a differential-pressure
	 * title.
	 */
	private static class SegmentPressureDiffMode implements IMode {
		@Override
		public String getGraphTitle() {
			return Intl.intl("Differential Pressure for Selected Duct Segments");
		}

		@Override
		public String getModeName() {
			return Intl.intl("Segment Differential Pressures");
		}

		@Override
		public String getAxisTitleY() {
			return String.format(
				Intl.intl("Differential Pressure (%s)"),
				EvdatorApp.getApp().getUnitSystem().getPressure().toString());
		}

		@Override
		public String getAxisTitleX() {
			return String.format(
				Intl.intl("Time (%s)"),
				SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots) {
			ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			return resultsRoot.flatten(SegmentVisLeaf.class).stream()
				.collect(
					toSeries(
						leaf -> makeSegmentItem(vd, leaf),
						SegmentVisLeaf::getTimes,
						SegmentVisLeaf::getPressures,
						SI.PASCAL,
						vd.getUnitSystem().getPressure(),
						true,
						annotatePaths,
						annotateSimRoots));
		}
	}

	// -----------------------
	// Annotation Configuration
	// -----------------------

	private class AnnotateObjPathsAction extends BooleanAction {
		private static final long serialVersionUID = 4392472341570717399L;

		public AnnotateObjPathsAction() {
			super(Intl.intl("Show Group Names"), d_annotateObjPaths);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);

			// Series names are fixed when the series are built, so the data is rebuilt to relabel
			// the legend. The checked series survive because items match by results leaf.
			d_annotateObjPaths = isSelected();
			refreshData();
			updateListBox();
		}
	}

	private class AnnotateScenariosAction extends BooleanAction {
		private static final long serialVersionUID = 1L;

		public AnnotateScenariosAction() {
			super(Intl.intl("Show Data Set"), d_annotateScenarios);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);

			// Same rebuild as the path toggle, so the data-set prefix appears or disappears in
			// both the legend and the list.
			d_annotateScenarios = isSelected();
			refreshData();
			updateListBox();
		}
	}
}
