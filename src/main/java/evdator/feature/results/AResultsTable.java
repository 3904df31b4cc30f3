package evdator.feature.results;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.IAnimator;
import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.ToolTipTableHeader;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.leanGuiTable;
import thunderheadeng.gui.table.leanGuiTableEditor;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Pair;
import thunderheadeng.util.RepeatedList;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.Undo;
import evdator.data.MerlinSelectionModel;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.IFeatureAnimator;
import evdator.feature.comps.ISelectionTab;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.unitsystem.UnitSystem;

public abstract class AResultsTable implements ISelectionTab, IFeatureAnimator
{
    /**
     * Retrieve the main panel for this tab.
     * @return See above.
     */
    protected abstract ASelectionResultsEditorPanel getPanel();

    @Override
    public boolean isEnabled( Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared )
    {
        // This tab is offered for every selection, whatever its properties.
        return true;
    }

    /**
     * Get the sections shown by this editor tab.
     * @return See above.
     */
    @Override
    public Collection<SelectionEditorPanel.EditorPanel> getSections()
    {
        return Collections.singleton(getPanel());
    }

    /**
     * This tab has a temporal range, so get it.
     * @return See above.
     */
    @Override
    public Pair<Double, Double> getTimeRange()
    {
        return getPanel().getTimeRange();
    }

    @Override
    public boolean update( IAnimSession session )
    {
        return getPanel().update(session);
    }

    /**
     * Base panel for a results analysis table; subclass it for a results table of a particular type.
     * @param <T> Template for the type of data this points at.
     */
    protected abstract static class ASelectionResultsEditorPanel<T extends DataNode.ObjectLeaf>
            extends SelectionEditorPanel.EditorPanel
            implements IAnimator
    {
        static final long serialVersionUID = 1L;
        /** The column where the data set names appear */
        private final static int SET_IX = 0;
        /** the column where the times appear */
        private final static int TIME_IX = 1;
        /**
         * Object name column. It is the last of the three fixed columns that come before the
         * control columns.
         */
        private final static int NAME_IX = 2;

        /** The means by which the table's data is edited.*/
        protected final leanGuiTableEditor d_editor;

        /** The table displaying the analysis results */
        protected final leanGuiTable d_table;

        /** The table model being fed to the table */
        protected final SelectionResultsTableUtil.UnitSensObjectBackedTableModel<T> d_tableModel;

        /** The row filters for the table */
        protected final TableRowSorter<guiDefaultTableModel> d_tableFilters;

        protected final guiTextField d_regexField;

        protected final SelectionResultsTableUtil.SimRootCombobox d_resultsGroupCombo;

        protected final JButton d_editFiltersBtn;

        protected final JButton d_clearFiltersBtn;

        protected final JToggleButton d_followTimeToggle;

        protected final JToggleButton d_followSelectionToggle;

        /** The filter for the selection. Kept here to update the selection later. */
        protected ActiveObjSelectionFilter d_followSelectionFilter;

        /** The Animation filter */
        protected SelectionResultsTableUtil.TimeFilter d_timeFilter;

        /** The single combined filters */
        protected RowFilter<guiDefaultTableModel,Integer> d_regexOrFilter;
        protected RowFilter<guiDefaultTableModel,Integer> d_regexNameFilter;
        protected RowFilter<guiDefaultTableModel,Integer> d_regexTagFilter;
        protected RowFilter<guiDefaultTableModel,Integer> d_groupFilter;

        /** The units for the time */
        private Unit d_timeUnit;

        protected List<SelectionResultsTableUtil.LogicColumnFilterControl<T>> d_columnControls;

        private final String d_selectHighlightedObjectString;

        /**
         * Prepare this panel for use.
         * @param title The title of this panel.
         * @param objectType The DataNode.EvdatorObject that describes this results chart.
         */
        public ASelectionResultsEditorPanel( String title, Class objectType,
                String selectHighlightedObjectString )
        {
            super(title);
            d_selectHighlightedObjectString = selectHighlightedObjectString;

            // Starts empty. Rows arrive through updateData.
            d_tableModel = new SelectionResultsTableUtil.UnitSensObjectBackedTableModel<>(0);

            // Build the table and place it inside a scroll pane:
            d_table = new leanGuiTable(d_tableModel,16)
            {
                @Override
                public boolean getScrollableTracksViewportWidth()
                {
                    // Stretch the table to the viewport only while it is narrower than the
                    // viewport. Otherwise keep its own width and let the scroll pane scroll
                    // horizontally.
                    return( getPreferredSize().width < getParent().getWidth() );
                }
            };
            d_editor = new leanGuiTableEditor(d_table, 0);
            JScrollPane scrollPane = new JScrollPane(d_table);
            // The table fills the viewport height even when it has few rows.
            d_table.setFillsViewportHeight(true); // necessary for proper interactions with scroll pane.
            d_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            d_table.setPreferredScrollableViewportSize(new Dimension(
                    d_editor.getPreferredSize().width, // Allows the panel to shrink to the table size.
                    2160
            ));

            d_timeUnit = SI.SECOND;
            d_timeFilter = new SelectionResultsTableUtil.TimeFilter(TIME_IX);

            // Connect the filters to the model:
            d_tableFilters = new TableRowSorter<>((guiDefaultTableModel) d_table.getModel());
            d_table.setRowSorter(d_tableFilters);
            // Re-sort and re-filter whenever model rows change, so new data respects the active
            // filters.
            d_tableFilters.setSortsOnUpdates(true);

            // Build the columns and context actions:
            updateTableAndModel();

            // Build the means to enter a regex and make the buttons function:
            // Do not add the main components until we determine the structure of this dialog

            // Create the time filter (default on):
            d_followTimeToggle = new JToggleButton(ResultsFeature.icon_resultsFollowTime, true);
            d_followTimeToggle.addItemListener(e->{ updateFilters(); });
            d_followTimeToggle.setToolTipText(Intl.intl( "Filter to Current Time" ));

            // Let the selection set the filter:
            d_followSelectionToggle = new JToggleButton(ResultsFeature.icon_resultsFollow, false);
            // Every toggle, on or off, builds a new filter bound to the current selection model
            // and results root, which also discards any earlier leaf cache. The toggle can only be
            // selected after this has run, so updateFilters never adds a null selection filter.
            d_followSelectionToggle.addItemListener(e->{
                d_followSelectionFilter = new ActiveObjSelectionFilter<>(EvdatorApp.getAppData().selection,
                        EvdatorApp.getAppData().getComponentData(ResultsDataComp.GUID),
                        objectType);
                updateFilters();
            });
            d_followSelectionToggle.setToolTipText(Intl.intl( "Filter by Selection" ));

            // Provide a regex search:
            d_regexField = new guiTextField();
            d_regexField.getDocument().addDocumentListener(new DocumentListener()
            {
                @Override
                public void insertUpdate( DocumentEvent e ){ updateRegexFilters(true); }

                @Override
                public void removeUpdate( DocumentEvent e ){ updateRegexFilters(true); }

                @Override
                public void changedUpdate( DocumentEvent e ){ updateRegexFilters(true); }
            });
            d_regexField.setToolTipText(Intl.intl( "Filter by Name or Tag" ));

            // Add a combobox to filter on a simulation root:
            d_resultsGroupCombo = new SelectionResultsTableUtil.SimRootCombobox();
            d_resultsGroupCombo.setNullString(Intl.intl("<All>"));
            // A combo change fires item events for both deselect and select, so the group filter
            // may be reapplied twice per change.
            d_resultsGroupCombo.addItemListener((ItemEvent e)-> updateSimRootFilter(true));
            d_resultsGroupCombo.setToolTipText(Intl.intl( "Filter by data set" ));

            // Remains null until the follow-selection toggle is first changed.
            d_followSelectionFilter = null;

            // Make a button to house all the little filters:
            d_editFiltersBtn = new JButton(ResultsFeature.icon_resultsFilterEdit);
            d_editFiltersBtn.addActionListener( e->{
                // The dialog edits the current column controls. Only an accepted result (1) pushes
                // its values into the controls and reapplies the filters.
                SelectionResultsTableUtil.SetNumericFilterWindow<T> editor = new SelectionResultsTableUtil.SetNumericFilterWindow<>(SwingUtilities.getWindowAncestor(this),d_columnControls);
                editor.loadFilters();
                if( editor.doModal() == 1 )
                {
                    editor.updateFilters();
                    updateFilters();
                }
            } );

            d_editFiltersBtn.setToolTipText(Intl.intl( "More Filters..." ));

            // Make a button to remove the filters:
            d_clearFiltersBtn = new JButton( ResultsFeature.icon_resultsFilterClear );
            d_clearFiltersBtn.addActionListener( e -> clearFilters() );
            d_clearFiltersBtn.setToolTipText(Intl.intl( "Clear Filters" ));

            // Make a label for data filtering info:
            final JLabel filterStatusLbl = new JLabel("");
            // Keeps the "Showing x of y" text current when rows are added or removed.
            d_tableModel.addTableModelListener( e -> filterStatusLbl.setText(getFilterInfoDescription()) );
            // Filtering changes the visible row count without any model event, so the status text
            // also listens to the sorter.
            d_tableFilters.addRowSorterListener( e -> filterStatusLbl.setText(getFilterInfoDescription()) );
            filterStatusLbl.setText(getFilterInfoDescription());

            // Arrange all the components (mig):
            setLayout(new MigLayout("fill", "[][][grow][][][][][]", "[]12[grow]"));
            add(new guiLabel(Intl.intl("Filter:")));
            add(d_resultsGroupCombo);
            add(d_regexField,"grow");
            add(new JLabel(ResultsFeature.icon_resultsFind));
            add(d_followTimeToggle);
            add(d_followSelectionToggle);
            add(d_editFiltersBtn);
            add(d_clearFiltersBtn, "wrap");
            add(filterStatusLbl,"span 2, wrap");

            add(scrollPane,"span 8, grow"); // Add a stretchable scroller. Necessary for large datasets.
        }

        /**
         * Generate column headers for this table
         * @return See above.
         */
        private Vector<String> generateColHeaders()
        {
            // The first three headers follow SET_IX, TIME_IX and NAME_IX. Control headers come
            // after them, in the same order as the column classes and tooltips built in
            // updateTableAndModel.
            Vector<String> colHeaders = new Vector<>( List.of(
                    Intl.intl("Data Set"),
                    Intl.intl("Time (s)"),
                    Intl.intl("Name")
            ) );
            colHeaders.addAll( d_columnControls.stream()
                    .map( SelectionResultsTableUtil.LogicColumnFilterControl::getColHeader )
                    .toList() );
            return colHeaders;
        }

        /**
         * Update the contents of the table and table model, updating data filters, creating displayed columns, and
         * applying context menus.
         */
        protected void updateTableAndModel()
        {
            // Clear the existing data
            d_tableModel.clearData();
            d_table.clearRows();

            // Make name, time, and result columns
            Vector<String> colHeaders = generateColHeaders();
            // Time is declared Double so the sorter compares it numerically rather than as text.
            List<Class> colClasses = new ArrayList<>( List.of(String.class,Double.class,String.class) ); // data set, time and name
            // Add the control-created columns
            colClasses.addAll( d_columnControls.stream()
                    .map( SelectionResultsTableUtil.LogicColumnFilterControl::getColClass )
                    .toList() );

            // Name columns, set up mappers:
            d_tableModel.setColumnCount(colHeaders.size());
            d_tableModel.setColumnIdentifiers(colHeaders); // Automatic column naming!
            for( int i = 0; i < colClasses.size(); i++ )
                d_tableModel.setColumnClass( i, colClasses.get(i) );
            d_tableModel.clearColumnMappers();
            // Add the base columns (data set name, time, object name).
            d_tableModel.setColumnMapper( SET_IX, leaf->
                    new RepeatedList(
                            Collections.singletonList(
                                    leaf.getSimulationName() ),
                            leaf.getTimes().length
                    )
            );
            d_tableModel.setColumnMapper( TIME_IX, leaf->
                    Arrays.stream(
                            leaf.getTimes() )
                            .boxed()
                            .collect(Collectors.toList()
                            )
            );
            d_tableModel.setColumnMapper( NAME_IX, leaf->
                    new RepeatedList(
                            Collections.singletonList(
                                    leaf.getName() ),
                            leaf.getTimes().length
                    )
            );
            // Adds extra columns from the controls:
            d_columnControls.forEach( c->c.addColumnMapper(d_tableModel));

            // Set units for columns:
            d_tableModel.setUnitForCol( TIME_IX, d_timeUnit );
            // Set column units from controls:
            d_columnControls.forEach( c->
                    d_tableModel.setUnitForCol(c.getColIx(),c.getUnit())
            );
            // Make columns non-editable
            for( int i = 0; i < colHeaders.size(); i++ )
                d_table.setColumnEditable(i,false);

            // Rebuild the header with tooltips:
            List<String> colTooltips = new ArrayList<>( List.of(
                    Intl.intl( "Result ID" ),
                    Intl.intl( "Simulation Timestep" ),
                    Intl.intl( "Object ID" )
            ) );
            colTooltips.addAll( d_columnControls.stream()
                    .map( SelectionResultsTableUtil.LogicColumnFilterControl::getColTooltip )
                    .toList());
            d_table.setTableHeader(new ToolTipTableHeader(
                    d_table.getColumnModel(),
                    colTooltips.toArray(new String[0])
            ));

            // Update and refresh the context menu
            // First, clear any previous actions:
            d_table.clearContextActions();
            // Now the general purpose actions:
            d_table.addContextAction(new SetModelSelectionToTableSelection<>(d_selectHighlightedObjectString, d_table, d_tableModel));
            d_table.addContextAction(new SelectionResultsTableUtil.SetModelSelectionToResultSelection<>(d_table,d_tableModel));
            d_table.addContextAction(new SelectionResultsTableUtil.ClearSortComand(d_tableFilters));
            d_table.addContextAction(new SelectionResultsTableUtil.SortByColumnCommand(d_tableFilters,NAME_IX,Intl.intl("Sort by Name")));
            d_table.addContextAction(new SelectionResultsTableUtil.SortByColumnCommand(d_tableFilters,TIME_IX,Intl.intl("Sort by Time")));
            // Column-specific sort and plot actions:
            d_columnControls.forEach( c->{
                d_table.addContextAction(c.buildSortCommand( d_tableFilters ));
            } );
            d_columnControls.forEach( c->{
                // Controls that offer no plot add no plot action.
                Optional<SelectionResultsTableUtil.ShowPlotCommand<T>> plotCmd = c.buildPlotCommand(d_table,d_tableModel,0 );
                if( plotCmd.isPresent() )
                    d_table.addContextAction(plotCmd.get());
            } );

            // Set resize to (preferred width):
            for( int i = 0; i < d_table.getColumnModel().getColumnCount(); i++ )
            {
                // Set the minimum width to the current width, revealing all columns
                TableColumn column = d_table.getColumnModel().getColumn(i);
                // With AUTO_RESIZE_OFF, pinning the minimum to the preferred width keeps columns
                // from shrinking. Extra width is reached by horizontal scrolling instead.
                column.setMinWidth(column.getPreferredWidth());
            }
        }

        @Override
        public void update(Events events)
        {
            super.update(events);
            EvdatorApp app = EvdatorApp.getApp();

            // Added or removed visual roots mean the result data changed. Data is reloaded and
            // units are reapplied so the new rows are converted.
            if (events.getEvents(DataNode.VisRoot.class).hasAddedObjs()
                    || events.getEvents(DataNode.VisRoot.class).hasRemovedObjs())
            {
                if( d_followSelectionFilter != null )
                    d_followSelectionFilter.markDirty();
                updateData(app.getData().getComponentData(ResultsDataComp.GUID));
                updateUnits(app.getUnitSystem());
            }

            for (EventChannel<? extends EvdatorData> channel : events.getAffectedChannels(EvdatorData.class))
            {
                // A loaded or reset model brings a new selection model and results root. Filters
                // are cleared, and any existing selection filter is rebound and its cache emptied.
                if (channel.hasChangedObjs(EvdatorData.MODEL_LOADED, EvdatorData.MODEL_RESET)) {
                    clearFilters();
                    if( d_followSelectionFilter != null )
                    {
                        // Update the follow selection feature:
                        d_followSelectionFilter.updateEvdatorData(
                                app.getData().selection,
                                app.getData().getComponentData(ResultsDataComp.GUID)
                        );
                    }
                }
                if (channel.hasChangedObjs(EvdatorData.UNITSYSTEM_CHANGED)) {
                    updateUnits(app.getUnitSystem());
                }
            }

            // The selection filter reads the selection live when each row is tested. Re-sorting
            // re-runs the filter, and that is only needed while the selection filter exists and is
            // switched on.
            for( EventChannel channel : events.getChannels() )
            {
                if( channel.containsChange( EvdatorData.SELECTION_CHANGED ) )
                {
                    if( d_followSelectionFilter != null )
                        if( d_followSelectionToggle.isSelected() )
                            d_tableFilters.sort(); // Update the sort when the selection changes.
                }
            }
        }

        /**
         * Get a combined time range.
         * @return See above.
         */
        public Pair<Double,Double> getTimeRange()
        {
            return d_timeFilter.getTimeRange();
        }

        /**
         * Update from a session
         * @param session The current session.
         * @return TRUE always.
         */
        @Override
        public boolean update( IAnimSession session )
        {
            // The time filter is reapplied only when setTimestep reports a change.
            updateTimeFilter( session.get(IAnimSession.TIME),true );
            return true;
        }

        /**
         * Update the description for the table filters.
         */
        protected String getFilterInfoDescription()
        {
            // This is the row count after filtering, as shown in the view. The model count is the
            // total before filtering.
            int displayedRows = d_table.getRowCount();
            int modelRows = d_tableModel.getUnfilteredModelCount();

            return String.format(Intl.intl("Showing %s of %s rows."),displayedRows,modelRows);
        }

        /**
         * Update the model's data when the current scene changes.
         * @param resultsRoot The root node for results.
         */
        protected abstract void updateData(DataNode.ResultsRoot resultsRoot);

        /**
         * Update the units for this data.
         * @param units The new units.
         */
        protected void updateUnits( UnitSystem units )
        {
            // The unit system is stored before the headers are regenerated, because the headers
            // show the unit symbols. The model update then converts values before the filters run
            // again.
            d_timeUnit = units.getTime();
            d_tableModel.setUnitForCol(TIME_IX,d_timeUnit); // Make sure the columns know what unit is there.
            // Update columns from the controls
            for( SelectionResultsTableUtil.LogicColumnFilterControl<T> c: d_columnControls )
                c.updateUnit(units,d_tableModel,d_table);
            d_tableModel.setColumnIdentifiers(generateColHeaders()); // Update the headers to include the new symbols
            d_tableModel.update(); // Update the units that result from the conversions
            updateFilters();
        }

        /**
         * Clear the filters on the table.
         */
        public void clearFilters()
        {
            // The false flags leave reapplying to the final updateFilters. Listeners on the text
            // field, the follow-selection toggle and the combo may still reapply filters along the
            // way.
            d_regexField.setValue("");
            updateRegexFilters(false);

            // Reset the time filter:
            updateTimeFilter( 0, false );

            // Clear the filters from the columns:
            for( SelectionResultsTableUtil.LogicColumnFilterControl<T> control: d_columnControls )
                control.resetFilter();

            // Turning the toggle off removes the selection filter from the set.
            d_followSelectionToggle.setSelected(false);

            // Unselect (and hence clear) the sim root filter
            d_resultsGroupCombo.setSelectedItem(null);
            updateSimRootFilter( false );

            updateFilters();
        }

        /**
         * Refresh the regular expression filters when the text contents change.
         * @param shouldUpdateAndFilter When TRUE, update the table's filter.
         */
        protected void updateRegexFilters(boolean shouldUpdateAndFilter)
        {
            // Sanitize and store:
            String sanitized = d_regexField.getText().trim();

            updateNameFilter(sanitized);

            updateTagFilter( sanitized );

            // Gather them all up:
            Set<RowFilter<guiDefaultTableModel,Integer>> regexSet = Stream.of(
                d_regexNameFilter,
                d_regexTagFilter
            ).filter( regFilter-> regFilter!=null).collect(Collectors.toSet());

            // Name and tag filters are OR'd, so a row shows if either one matches. If the pattern
            // fails to compile for both, the regex filter is dropped and no row is hidden by text.
            if( regexSet.size() > 0 )
                d_regexOrFilter = RowFilter.orFilter(regexSet);
            else
                d_regexOrFilter = null;

            if( shouldUpdateAndFilter )
                updateFilters(); // Evaluate the filters.
        }

        protected void updateNameFilter( String regexText )
        {
            RowFilter<guiDefaultTableModel,Integer> rf = null;
            try
            {
                // RowFilter.regexFilter uses find, so the pattern may match any part of the name.
                // A pattern that fails to compile leaves this filter null.
                rf = RowFilter.regexFilter(regexText,NAME_IX);
            }
            catch( PatternSyntaxException e )
            {
                System.err.println(e);
            }
            d_regexNameFilter = rf;
        }

        protected void updateTagFilter( String regexText )
        {
            RowFilter<guiDefaultTableModel,Integer> rf = null;
            try
            {
                // Tags come from the object behind the leaf. Objects that are not NamedMerlinObj
                // have no tags and never match.
                rf = new SelectionResultsTableUtil.TagFilter<>( regexText, ( DataNode.ObjectLeaf leaf ) -> {
                    // Turn the leaf into its object:
                    Object object = leaf.getCorrespondingObject();

                    // then get the tag from the object:
                    return ( object instanceof NamedMerlinObj sceneObj )
                            ? sceneObj.get( EvdatorData.TAGS ) : Collections.emptySet();
                } );
            }
            catch( PatternSyntaxException e )
            {
                System.err.println(e);
            }
            d_regexTagFilter = rf;
        }

        protected void updateSimRootFilter( boolean shouldUpdateAndFilter )
        {
            // Get the simRoot to pick by:
            RowFilter<guiDefaultTableModel,Integer> rf = null;

            try
            {
                // A null selection is the "<All>" entry and leaves no group filter. Otherwise the
                // data set name must match the data set column exactly.
                DataNode.SimulationRoot visibleGroup = ( DataNode.SimulationRoot )d_resultsGroupCombo.getSelectedItem();
                if( visibleGroup != null )
                    rf = RowFilter.regexFilter("^" + Pattern.quote(visibleGroup.getName()) + "$",SET_IX);
            }
            catch( PatternSyntaxException e )
            {
                System.err.println(e);
            }
            d_groupFilter = rf;

            if( shouldUpdateAndFilter )
                updateFilters();
        }

        /**
         * Update the time filter.
         * @param timestep The timestep to filter by.
         * @param shouldUpdateAndFilter When TRUE, actually update the filter group.
         */
        protected void updateTimeFilter( double timestep, boolean shouldUpdateAndFilter )
        {
            // Filters are rebuilt only if the timestep changed and the caller asked for it.
            if( d_timeFilter.setTimestep( timestep ) )
                if( shouldUpdateAndFilter )
                    updateFilters();
        }

        /**
         * Update and apply the filter group combining the various filters.
         */
        protected void updateFilters()
        {
            // Filters for this "and-filter" collection
            List<RowFilter<guiDefaultTableModel,Integer>> filters = new ArrayList<>();

            // Add the time filter:
            if( d_followTimeToggle.isSelected() )
                filters.add( d_timeFilter );

            // Add the combined regex filter:
            if( d_regexOrFilter != null )
                filters.add( d_regexOrFilter );

            // Add the combo box simRoot filter
            if( d_groupFilter != null )
                filters.add( d_groupFilter );

            // Add the numeric filters:
            for( SelectionResultsTableUtil.LogicColumnFilterControl<T> control : d_columnControls )
                filters.add( control.buildFilter() );

            // Add the from-selection filter
            if( d_followSelectionToggle.isSelected() )
                filters.add( d_followSelectionFilter );

            // Use the composite filter to create a single:
            d_tableFilters.setRowFilter(RowFilter.andFilter(filters));
            // Visible rows changed, so the row headers are refreshed to match.
            d_table.updateRowHeaders();
        }
    }

    /**
     * Set up a row filter that accepts the selection received at construction
     * @param <T> The type of data for the filter to accept.
     */
    protected static class ActiveObjSelectionFilter<T extends DataNode.ObjectLeaf> extends RowFilter<guiDefaultTableModel,Integer>
    {
        private Class d_objectType;

        private MerlinSelectionModel d_selection;

        private DataNode.ResultsRoot d_results;

        /** Cache of the leaves connected to each object. */
        private HashMap<Object, Set<NamedMerlinObj>> d_pathToLeaves;

        /**
         * Create a new object that accepts only the current selection. Note that all types coming from the MerlinSelectionModel
         * are supported, but of course, they all won't come with results.
         * @param selection The selection model to use
         */
        public ActiveObjSelectionFilter( MerlinSelectionModel selection, DataNode.ResultsRoot resultsRoot, Class objectType )
        {
            d_objectType = objectType;
            d_selection = selection;

            d_results = resultsRoot;
        }

        /**
         * Update this filter's connection to the Evdator Data if that gets reset somehow. Mainly for the model reset.
         * @param select The selection object to use.
         * @param results The resultsRoot to update.
         */
        public void updateEvdatorData( MerlinSelectionModel select, DataNode.ResultsRoot results )
        {
            d_selection = select;
            d_results = results;
            // Drops the leaf cache built from the old results root.
            markDirty();
        }

        /**
         * Determine if a row should be included.
         * @param value The table entry to evaluate.
         * @return TRUE iff the entry is in the current selection.
         */
        @Override
        public boolean include( Entry<? extends guiDefaultTableModel, ? extends Integer> value )
        {
            // Evaluate the filter:
            int rowIx = value.getIdentifier();
            SelectionResultsTableUtil.ObjectBackedTableModel<T> model = ( SelectionResultsTableUtil.ObjectBackedTableModel )value.getModel();
            NamedMerlinObj leaf = model.getSelectionAtModelIx(rowIx);

            // Map the selection to leaves and see if the current leaf is in said leaves:
            final boolean explicitSelection = d_selection.getSelected(NamedMerlinObj.class).contains(leaf);
            // A row passes if its own leaf is explicitly selected, or if it is one of the leaves
            // connected to any selected object of the type given at construction.
            return explicitSelection || getLeavesForPaths(d_selection.getSelected(d_objectType)).contains(leaf);
        }

        /**
         * Clear any cached data.
         */
        public void markDirty()
        {
            d_pathToLeaves = null;
        }

        /**
         * Get all the leaves connected to any object in a collection.
         * @param paths The objects to fetch the data for.
         * @return A set of the leaves connected to the input objects.
         */
        public Set<NamedMerlinObj> getLeavesForPaths( Collection<Object> paths )
        {
            return paths.stream()
                    .flatMap( path-> getConnectedLeaves(path).stream() )
                    .collect(Collectors.toSet());
        }

        /**
         * Determine the leaves that are connected to an object.
         * @param path The object to query.
         * @return The set of leaves that are connected.
         */
        public Set<NamedMerlinObj> getConnectedLeaves( Object path )
        {
            // Cached leaf sets are keyed by object and are never dropped when the selection
            // changes, only by markDirty. A new filter instance starts with an empty cache.
            if( d_pathToLeaves == null )
                d_pathToLeaves = new HashMap<>();

            // populate if needed:
            if( !d_pathToLeaves.containsKey(path) )
            {
                // add a blank stored set:
                d_pathToLeaves.putIfAbsent(path,new HashSet<>());

                // populate the set
                d_pathToLeaves.get(path).addAll(d_results.getLeavesForObject(path));
            }

            return d_pathToLeaves.get(path);
        }
    }

    /**
     * Set the current model selection to the selected cells in a table.
     * @param <T> The underlying type of the ObjectLeaf in the model behind this table.
     */
    protected static class SetModelSelectionToTableSelection<T extends DataNode.ObjectLeaf> extends AbstractCommand
    {
        private final String d_title;

        private final leanGuiTable d_table;
        private final SelectionResultsTableUtil.ObjectBackedTableModel<T> d_model;

        /**
         * Prepare the command.
         * @param title The title for this command.
         * @param table The table housing this command.
         * @param model The table's underlying model.
         */
        public SetModelSelectionToTableSelection( String title,
                leanGuiTable table, SelectionResultsTableUtil.ObjectBackedTableModel<T> model )
        {
            super(title,null);
            d_title = title;
            d_table = table;
            d_model = model;
        }

        /**
         * Run the command. This sets the selection in the current model to the selected data.
         */
        @Override
        public void execute()
        {
            // Does nothing while disabled or when there is no results root.
            if (!isEnabled())
                return;

            // Determine which objects to select:
            final DataNode.ResultsRoot root = EvdatorApp.getApp().getData().getComponentData(ResultsDataComp.GUID);
            if( root == null )
                return;
            // A set, because several rows (one per timestep) map to the same object. It is added
            // only once, and rows with no corresponding object are skipped.
            Collection<Object> toSelect = new HashSet<>();
            // Selected rows are view indices. They must be converted to model indices because the
            // sorter reorders and filters rows.
            for( int i : d_table.getSelectedRows() )
            {
                // Grab the row's element:
                final int modelIx = d_table.convertRowIndexToModel(i);
                final NamedMerlinObj leafForRow = d_model.getSelectionAtModelIx(modelIx);

                // Find the corresponding object node:
                Object potentialObject = root.getObjectForVisLeaf(leafForRow);
                if( potentialObject != null )
                    toSelect.add(potentialObject);
            }

            // The restore entry is recorded before the selection is cleared, so undo brings back
            // the previous selection. An empty row selection still clears the current selection.
            Undo.begin(d_title);
            EvdatorData vd = EvdatorApp.getAppData();
            Undo.insertUndoEntry_restoreSelection(vd);
            vd.selection.clear();
            vd.selection.selectAll(toSelect);
            Undo.end(vd);
        }
    }

}
