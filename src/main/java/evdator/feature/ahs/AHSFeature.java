/*
 * Registers the AHS zone point feature. create builds a composite data model under GUID with entry
 * points for the root, groups and points, attaches per-point error checks, and bundles it with the
 * input handler, paste handler, ribbon, scene item, placement tool, writer and a floor visibility
 * link. PrjWriter turns each usable point into a PrjData.AhsPoint record, looking up its zone,
 * system and level among records already present in the PrjData.
 */
package evdator.feature.ahs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EntryPointHelper;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.SimError;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.IPrjDataWriter;
import evdator.geom.Geometry;
import evdator.gui.guiUtil;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;
import evdator.feature.comps.VisibilityLink;

/**
 * AHS zone points: where a simple air handling system supplies air to a zone or returns it. They
 * are placed with their tool, edited in the selection ribbon and written after the zones.
 */
public class AHSFeature {
	public static final CompositeFeatureGuid<AHSRoot, AHSPoint> GUID = new CompositeFeatureGuid<>("AHS.data", AHSRoot.class, AHSPoint.class);
	public static final int SEQ_IX = 60;
	public static final ImageIcon ICON = guiUtil.loadMerlinIcon("ahspoint16.png", 16);

	public static Feature create() {
		DefaultCompositeDataModel<AHSRoot, AHSPoint> data = new DefaultCompositeDataModel<>(AHSRoot::new, GUID, SEQ_IX);
		data.addEntryPoint(EntryPointHelper.rootEP(AHSRoot.class, ICON, Intl.intl("AHS Zone Point Root")));
		data.addEntryPoint(EntryPointHelper.groupEP(GUID, AHSRoot.AHSNode.class, Composite.PROP_TYPES, ICON, Intl.intl("AHS Zone Point Group")));
		EntryPointHelper<AHSPoint> pointEp = data.addEntryPoint(EntryPointHelper.objectEP(GUID, AHSPoint.class, AHSPoint.PROP_TYPES, ICON,
				Intl.intl("AHS Zone Point")));
		// The two checks are independent, so a point missing both its zone and its system gets two
		// critical errors.
		pointEp.getErrors = (vd, point) -> {
			List<SimError> errors = new ArrayList<>();
			if (point.get(AHSPoint.ROOM) == null)
				errors.add(new SimError(SimError.Level.CRITICAL, String.format(Intl.intl("%s is not in any zone."), point.getName()),
						Intl.intl("Delete the AHS zone point or place it on a zone."), point));
			if (point.get(AHSPoint.AHS) == null)
				errors.add(new SimError(SimError.Level.CRITICAL, String.format(Intl.intl("%s has no air handling system."), point.getName()),
						Intl.intl("Assign an air handling system to the AHS zone point."), point));
			return errors;
		};
		// Visibility follows the point's LEVEL (or null when it has none) and the z of its
		// location.
		return new Feature(data, new AHSInputStreamHandler(), new DefaultPasteHandler(AHSRoot.class), new AHSPointRibbon(),
				new AHSPointSceneItem(), new NewAHSPoint(), new PrjWriter(),
				VisibilityLink.linkToFloor(GUID, AHSPoint.class, (vd, o) -> o.getWithDetails(EvdatorData.LEVEL).orElse(null), p -> p.get(AHSPoint.LOCATION).z));
	}

	/**
	 * A record per enabled point that is in a zone and has a system. A constant multiplier scales
	 * the design flow; a scheduled one is written as the point's schedule.
	 */
	private static class PrjWriter implements IPrjDataWriter {
		@Override
		public Order getOrder() {
			// Running last lets findZone, findAhs and findLevel see the zones, systems and levels
			// that other writers have added.
			return Order.LAST;
		}

		@Override
		public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
			for (AHSPoint point : md.getComponentData(GUID).flatten(AHSPoint.class)) {
				PrjData.Zone zone = prjData.findZone(point.get(AHSPoint.ROOM));
				PrjData.Ahs ahs = prjData.findAhs(point.get(AHSPoint.AHS));
				// Skipped points leave no gap in numbering, because nr is set from the list size
				// after each add, which gives 1..n in written order.
				if (!point.isEnabled() || zone == null || ahs == null)
					continue;
				PrjData.AhsPoint out = new PrjData.AhsPoint(point);
				prjData.ahsPointList.add(out);
				out.nr = prjData.ahsPointList.size();
				out.name = point.getName();
				out.ahs = ahs.nr;
				out.pzn = zone.nr;
				out.supply = point.get(AHSPoint.TYPES) == AHSPoint.Types.SUPPLY ? 1 : 0;
				// When the schedule number is 0, the multiplier is constant and is folded into
				// Fdes; for example, 0.2 kg/s with 1.5 gives 0.3. Otherwise the raw flow is
				// written and ps names the schedule.
				Pair<Integer, Double> mult = PrjUtil.maybeWriteSchedule(prjData, point.get(AHSPoint.MULTIPLIER), Unit.ONE);
				out.ps = mult.v1;
				double flow = point.get(AHSPoint.DESIGN_FLOW_RATE).getValue(SI.KILOGRAM.divide(SI.SECOND));
				out.Fdes = mult.v1 == 0 ? flow * mult.v2 : flow;
				Floor level = point.getLevel();
				PrjData.Level lvl = prjData.findLevel(level);
				// A level that is missing, or not found in the PrjData, is written as 0.
				out.pld = lvl != null ? lvl.nr : 0;
				double z = point.get(AHSPoint.LOCATION).z;
				// The height is measured from the level's working z, so z 4.5 above a working z of
				// 3 gives 1.5; without a level the absolute z is used.
				out.relHt = level != null ? z - level.getWorkingZ().getValue(Geometry.LENGTH_UNIT) : z;
			}
			// The count covers every record in the list, not just the ones added in this call.
			prjData.nahp = prjData.ahsPointList.size();
		}
	}
}
