package evdator.feature.ducts;

import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.dependencies.powerlaw.IPowerlawObj;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.feature.dependencies.powerlaw.PowerlawUtil;
import evdator.io.contamx.PrjData;

/**
 * Writes every duct flow element to the project, numbered from 1 in tree order. The segment
 * writer refers to these numbers, so this runs in the normal order, before it.
 */
public class DuctElementPrjWriter implements IPrjDataWriter {
	@Override
	public Order getOrder() {
		return Order.NORMAL;
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		DuctFlowElementRoot root = md.getComponentData(DuctFlowElementData.GUID);
		for (DuctFlowElement in : root.flatten(DuctFlowElement.class)) {
			PrjData.DuctFlowElem out = new PrjData.DuctFlowElem(in);
			prjData.ductFlowList.add(out);
			prjData.ndfe = prjData.ductFlowList.size();
			out.nr = prjData.ndfe;

			out.type = PowerlawUtil.getPowerlawModelType(in, PowerlawModel.Usage.DUCT);
			out.name = in.getName();
			out.desc = in.get(DuctFlowElement.DESC);
			out.shape = in.get(IPowerlawObj.DUCT_SHAPE).name();
			out.lam = PowerlawUtil.getLaminarFlow(in);
			out.turb = PowerlawUtil.getTurbulentFlow(in);
			out.expt = PowerlawUtil.getFlowExponent(in);
			out.coef = in.get(IPowerlawObj.DISCHARGE_COEFFICIENT);

			// duct geometry, in m and m²
			out.area = in.getDuctGeomArea().getValue(SI.METER.pow(2));
			out.perimeter = in.getDuctGeomPerimeter().getValue(SI.METER);
			out.hydDiam = in.getDuctHydraulicDiam().getValue(SI.METER);
			Pair<UnitDouble, UnitDouble> majorMinor = in.getMajorMinorPair();
			out.major = majorMinor.v1.getValue(SI.METER);
			out.minor = majorMinor.v2.getValue(SI.METER);
			out.roughness = in.get(IPowerlawObj.DUCT_ROUGHNESS).getValue(SI.METER);
			// leakage per duct surface area, as m³/s per m²
			out.leakage = in.get(IPowerlawObj.DUCT_LEAKAGE_RATE).getValue(SI.METER.pow(3).divide(SI.SECOND).divide(SI.METER.pow(2)));
		}
	}
}
