/*
 * Provides the selection ribbon for waypoints, with a level button and a relative-elevation field
 * bound to SegmentWaypoint properties. getSections builds the panel on its first call and caches
 * it in d_sections. isEnabled decides from the selection's shared and unshared property sets
 * whether the ribbon applies.
 */
package evdator.feature.ducts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.schematics.Floor;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.gui.MerlinUDF;
import evdator.gui.ObjSources;
import evdator.gui.guiUtil;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;

public class SegmentWaypointRibbon implements ISelectionRibbon {

   private final List<SelectionEditorPanel.EditorPanel> d_sections =
         new ArrayList<>();
   
   private void createSections() {
      
      // create components
      guiLabel relHeightLbl =
            guiUtil.lblProp(SegmentWaypoint.RELATIVE_ELEVATION);
      // The field's control is taken from this connection, so the field and the connection stay
      // paired.
      PropConnections.UDPropConnection relHeightConn = SelectionRibbonHelper.udConn(
            SegmentWaypoint.RELATIVE_ELEVATION, 0);
      MerlinUDF relHeightFld = (MerlinUDF) relHeightConn.getControl();
      
      HTMLBtn levelFld = new HTMLBtn("");
      // The level choices come from the domain's floors, with a "<disconnected>" entry; the filter
      // accepts every floor.
      PropConnections.ObjectPropConn<Floor> levelConn =
            new PropConnections.ObjectPropConn<>(SegmentWaypoint.LEVEL, levelFld,
                  vd -> ObjSources.getFloors(vd, Intl.intl("<disconnected>")),
                  Filters.acceptAll());

      // start building the GUI
      SelectionEditorPanel.EditorPanel section1 = newSection();
      GridBagHelper gb = new GridBagHelper(section1);
      gb.rowSpace = 1;
      gb.addRow(new Object[] {
            guiUtil.lblProp(SegmentWaypoint.LEVEL), levelFld, 0, 1. });
      gb.addRow(new Object[] {
            relHeightLbl, relHeightFld, 0, 1. });
      
      // make connections
      section1.addConnection(relHeightConn);
      // Registering both connections lets the panel push selection values into the controls and
      // edits back to the waypoints.
      section1.addConnection(levelConn);
   }


   private SelectionEditorPanel.EditorPanel newSection() {
      SelectionEditorPanel.EditorPanel panel =
            new SelectionEditorPanel.EditorPanel(
                  new MigLayout("insets 0, aligny top"));
      // Each new section is recorded here, so getSections returns it and its presence stops the
      // sections from being built again.
      d_sections.add(panel);
      return panel;
   }
   
   
   @Override
   public boolean isEnabled(Set<TypedProp<?>> shared,
            Set<TypedProp<?>> unshared) {
      
      // Applies only when LOCATION is in the shared set and neither Junction.ROOM nor
      // Segment.ELEMENT is in the unshared set.
      return shared.contains(SegmentWaypoint.LOCATION) &&
            !unshared.contains(Junction.ROOM) &&
            !unshared.contains(Segment.ELEMENT);
   }

   
   @Override
   public Collection<SelectionEditorPanel.EditorPanel> getSections() {
      // The sections are built lazily on the first call; later calls return the same cached
      // panels.
      if (d_sections.isEmpty())
         createSections();
      return d_sections;
   }
}
