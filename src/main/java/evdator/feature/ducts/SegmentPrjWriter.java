package evdator.feature.ducts;

import java.util.Collection;
import java.util.Map;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.value.Schedule;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

/**
 * Integrates Segment into CONTAM PRJ files.
 */
public class SegmentPrjWriter implements IPrjDataWriter {
   @Override
   public Order getOrder() {
      // The lookups below expect the junctions and duct flow elements to be present in prjData
      // already when this writer runs.
      return Order.AFTER_NORMAL;
   }

   private static int getJunctionIndex(PrjData data, Junction junction) {
      assert junction != null;
      // A segment without both junctions cannot be written; the assert only guards this when
      // assertions are enabled.
      return data.findJunction(junction).nr;
   }

   private static int getDuctFlowElementIndex(PrjData data, DuctFlowElement element) {
      assert element != null;
      return data.findDuctFlowElement(element).nr;
   }

   private static double getSegmentLength(Segment seg) {
      // Length is written in metres, using either the manual or the auto length depending on
      // USE_MANUAL_LENGTH.
      if (seg.get(Segment.USE_MANUAL_LENGTH))
	 return ((UnitDouble) seg.get(Segment.MANUAL_LENGTH)).getValue(SI.METER);
      else
	 return ((UnitDouble) seg.get(Segment.AUTO_LENGTH)).getValue(SI.METER);
   }

   @Override
   public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario,
	 PrjData prjData) {
      DuctObjectRoot root = md.getComponentData(DuctObjectsData.GUID);

      // Disabled segments are skipped entirely and receive no number.
      Collection<Segment> enabledSegments = root.flatten(Segment.class).stream().filter(s -> s.get(Segment.ENABLED)).toList();
      for (Segment s : enabledSegments) {
	 Pair<Integer, Double> flowMultiplier =
	    PrjUtil.maybeWriteSchedule(prjData, s.get(Segment.MULTIPLIER), Unit.ONE);

	 PrjData.Segment out = new PrjData.Segment(s);
	 prjData.segmentList.add(out);
	 prjData.ndct = prjData.segmentList.size();
	 // Numbers are 1-based positions in segmentList, so the first segment written gets nr 1.
	 out.nr = prjData.ndct; // wait--is nr just sequential?

	 out.flags = 0; // bit 0 = 1 to indicate user-defined name

	 if (s.get(Segment.DIRECTION_A_TO_B)) {
	    // The flag decides which junction is written as pjn and which as pjm.
	    out.pjn = getJunctionIndex(prjData, s.get(Segment.JUNCTION_A));
	    out.pjm = getJunctionIndex(prjData, s.get(Segment.JUNCTION_B));
	 }
	 else {
	    out.pjn = getJunctionIndex(prjData, s.get(Segment.JUNCTION_B));
	    out.pjm = getJunctionIndex(prjData, s.get(Segment.JUNCTION_A));
	 }

	 out.pe = getDuctFlowElementIndex(prjData, s.get(Segment.ELEMENT));
	 out.pf = 0;
	 // A multiplier of exactly 1.0 with no schedule leaves ps as 0.
	 if (flowMultiplier.v1 == 0 && flowMultiplier.v2 != 1.0) {
	    // no schedule written but a non-unit multiplier: write it as a constant schedule
	    out.ps = PrjUtil.maybeWriteSchedule(prjData, Schedule.newRectangular(
	       s.get(Segment.MULTIPLIER).getInitialValue()), Unit.ONE).v1;
	 }
	 else
	    out.ps = flowMultiplier.v1;
	 out.pc = 0;
	 out.dir = 0; // is that x, z, or invariant?
	 out.length = getSegmentLength(s);
	 out.Ain = 0.0314159; // TBD; is this filled with data or ignored?
	 out.Aout = 0.0314159; // TBD
	 out.sllc = s.get(Segment.SUM_OF_LOSS_COEFFICIENTS);
	 out.color = -1;

	 out.u_L = 0; // TBD : support user units
	 out.u_A = 0; // TBD : support user units

	 // virus attenuation coefficient parameters
	 out.vf_type = 0; // TBD : support virus attenuation coefficient parameters
	 out.vf_node_name = "0";
      }
   }
}
