/*
 * Converts each flow element in the model into the airflow-element records of a ContamX project.
 * For each element, in flattened order, it appends a common AirFlowElem with a 1-based number. It
 * then adds one model-specific record to the PrjData map for the element's power-law model, keyed
 * by that number. Quantities are converted to SI units. Every uncertainty field written is 0, and
 * curve-based models also copy their curve points.
 */
package evdator.feature.flowpaths;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.property.Function1dProp;
import evdator.data.schematics.FloorOptions;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.APiecewiseFunction1d.Entry;
import evdator.data.value.IFunction1d;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.dependencies.powerlaw.CubicFanPerformanceCurveUtil;
import evdator.feature.dependencies.powerlaw.CubicFanPerformanceCurveUtil.CurveData;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.feature.dependencies.powerlaw.PowerlawModel.Usage;
import evdator.feature.dependencies.powerlaw.PowerlawUtil;
import evdator.geom.Geometry;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjData.AirFlowElem;
import evdator.io.contamx.PrjData.AirFlowTypeConstantMassFlowFan;
import evdator.io.contamx.PrjData.AirFlowTypeConstantVolumeFlowFan;
import evdator.io.contamx.PrjData.AirFlowTypeCrackDescription;
import evdator.io.contamx.PrjData.AirFlowTypePerformanceCurve;
import evdator.io.contamx.PrjData.AirFlowTypePlrLeakArea;
import evdator.io.contamx.PrjData.AirFlowTypePlrOrf;
import evdator.io.contamx.PrjData.AirFlowTypePlrShaft;
import evdator.io.contamx.PrjData.AirFlowTypePlrStair;
import evdator.io.contamx.PrjData.AirFlowTypeQvP;
import evdator.io.contamx.PrjData.AirFlowTypeSelfRegulatingVent;
import evdator.io.contamx.PrjData.AirFlowTypeTestData1Point;
import evdator.io.contamx.PrjData.AirFlowTypeTestData2Point;
import evdator.io.contamx.PrjData.AirFlowTypeTwoWayOneOpening;
import evdator.io.contamx.PrjData.AirFlowTypeTwoWayTwoOpening;
import evdator.unitsystem.SIUS;

/** The flow element prj writer. */
public class FlowElementPrjWriter implements IPrjDataWriter
{
	@Override
	public Order getOrder() {
		// The writer reports the NORMAL order to the IPrjDataWriter framework.
		return IPrjDataWriter.Order.NORMAL;
	}
	
	public double getLevelHeight(EvdatorData md) {
		// requireNonNull throws NullPointerException when the model has no floor options.
		// Otherwise the result is the minimum automatic floor distance in Geometry.LENGTH_UNIT.
		final FloorOptions f = Objects.requireNonNull(md.floorOptions);
		return f.get(FloorOptions.MIN_AUTO_FLOOR_DIST).get(Geometry.LENGTH_UNIT);
	}
	
	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp,Object> scenario, PrjData prjData)
	{
		// The flow element tree is looked up by FlowElementData.GUID; its groups may nest.
		final FlowElementRoot root = md.getComponentData(FlowElementData.GUID);
		
		
		// flatten visits every FlowElement inside nested groups, so each element gets exactly one
		// AirFlowElem whatever its grouping.
		for(final FlowElement in : root.flatten(FlowElement.class)) {
			// defaults
			final AirFlowElem out = new AirFlowElem(in);
			// Adding before reading the size makes numbering 1-based. The first element gives nafe
			// = 1 and nr = 1, the second gives 2, so nafe always equals the count written so far.
			prjData.airFlowList.add(out);
			prjData.nafe = prjData.airFlowList.size();
			out.nr = prjData.nafe;

			// common fields
			out.type = PowerlawUtil.getPowerlawModelType(in,Usage.FLOWPATH);
			out.name = in.getName();
			// The description is always written empty.
			out.desc =  "";
			
			// The model is compared by identity against each enum constant in turn. A model that
			// matches none of the branches leaves only the common AirFlowElem with no detail
			// record.
			if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.ORIFICE_AREA) {
				
				final AirFlowTypePlrOrf outPlrOrf = new AirFlowTypePlrOrf();
				// Detail records are keyed by out.nr, which is how a detail entry is tied back to
				// its AirFlowElem.
				prjData.plrOrfMap.put(out.nr, outPlrOrf);
				
				// Powerlaw Model fields
				outPlrOrf.lam = PowerlawUtil.getLaminarFlow(in);
				outPlrOrf.turb = PowerlawUtil.getTurbulentFlow(in);
				outPlrOrf.expt = in.get(FlowElement.PRESSURE_EXPONENT);
				outPlrOrf.area = in.get(FlowElement.CROSS_SECTIONAL_AREA).getValue(SI.METER.pow(2));
				// The diameter is not stored on the element; it is derived from the
				// cross-sectional area by PowerlawUtil.areaToDiameter and written in metres.
				outPlrOrf.dia = PowerlawUtil.areaToDiameter(in.get(FlowElement.CROSS_SECTIONAL_AREA) ).getValue(SI.METER);
				outPlrOrf.coef = in.get(FlowElement.DISCHARGE_COEFFICIENT);
				outPlrOrf.Re = in.get(FlowElement.REYNOLDS_NUMBER);
				
				// Uncertainty
				outPlrOrf.uA = 0;
				outPlrOrf.uD = 0;
			}
			else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA) {
				final AirFlowTypePlrLeakArea outLeakArea = new AirFlowTypePlrLeakArea();
				prjData.plrLeakAreaMap.put(out.nr, outLeakArea);
				outLeakArea.lam = PowerlawUtil.getLaminarFlow(in);
				outLeakArea.turb = PowerlawUtil.getTurbulentFlow(in);
				outLeakArea.expt = in.get(FlowElement.PRESSURE_EXPONENT);
				outLeakArea.coef = in.get(FlowElement.DISCHARGE_COEFFICIENT);
				// The pressure difference is written in pascals.
				outLeakArea.pres = in.get(FlowElement.PRESSURE_DIFFERENCE).get(SI.PASCAL);
				// The three leakage-area forms use different units: per item in m², per length in
				// m, and per area as a dimensionless ratio.
				outLeakArea.area1 = in.get(FlowElement.LEAKAGE_AREA_PER_ITEM).get(SI.METER.pow(2));
				outLeakArea.area2 = in.get(FlowElement.LEAKAGE_AREA_PER_LENGTH).get(SI.METER);
				outLeakArea.area3 = in.get(FlowElement.LEAKAGE_AREA_PER_AREA).get(Unit.ONE);
			
				// Uncertainty
				outLeakArea.uA1=0;
				outLeakArea.uA2=0;
				outLeakArea.uA3=0;
				outLeakArea.udP=0;
			} else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.TEST_ONE) {
				final AirFlowTypeTestData1Point outPlrTest = new AirFlowTypeTestData1Point();
				prjData.plrTest1Map.put(out.nr, outPlrTest);
				outPlrTest.lam = PowerlawUtil.getLaminarFlow(in);
				outPlrTest.turb = PowerlawUtil.getTurbulentFlow(in);
				outPlrTest.expt = in.get(FlowElement.PRESSURE_EXPONENT);
				outPlrTest.dP = in.get(FlowElement.PRESSURE_DIFFERENCE).get(SI.PASCAL);
				outPlrTest.flow = in.get(FlowElement.FLOWRATE).get(SIUS.unit(17));
				// Uncertainty
				outPlrTest.u_P = 0;
				outPlrTest.u_F = 0;
			} else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.TEST_TWO) {
				final AirFlowTypeTestData2Point outPlrTest = new AirFlowTypeTestData2Point();
				prjData.plrTest2Map.put(out.nr, outPlrTest);
				outPlrTest.lam = PowerlawUtil.getLaminarFlow(in);
				outPlrTest.turb = PowerlawUtil.getTurbulentFlow(in);
				// Two-point test data takes its exponent from PowerlawUtil.getFlowExponent rather
				// than the PRESSURE_EXPONENT property.
				outPlrTest.expt = PowerlawUtil.getFlowExponent(in);
				outPlrTest.dP1 = in.get(FlowElement.PRESSURE_DIFFERENCE1).get(SI.PASCAL);
				outPlrTest.F1 = in.get(FlowElement.FLOWRATE1).get(SIUS.unit(17));
				outPlrTest.dP2 = in.get(FlowElement.PRESSURE_DIFFERENCE2).get(SI.PASCAL);
				outPlrTest.F2 = in.get(FlowElement.FLOWRATE2).get(SIUS.unit(17));
				// Uncertainty
				outPlrTest.u_P1 = 0;
				outPlrTest.u_F1 = 0;
				outPlrTest.u_P2 = 0;
				outPlrTest.u_F2 = 0;
			} else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.CRACK_DESCRIPTION) {
				final AirFlowTypeCrackDescription outCrack = new AirFlowTypeCrackDescription();
				prjData.plrCrackMap.put(out.nr, outCrack);
				outCrack.lam = PowerlawUtil.getLaminarFlow(in);
				outCrack.turb = PowerlawUtil.getTurbulentFlow(in);
				outCrack.expt = PowerlawUtil.getFlowExponent(in);
				outCrack.length = in.get(FlowElement.CRACK_LENGTH).get(SI.METER);
				outCrack.width = in.get(FlowElement.CRACK_WIDTH).get(SI.METER);
				// Uncertainty
				outCrack.u_L = 0;
				outCrack.u_W = 0;
			} else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.STAIRWELL) {
				final AirFlowTypePlrStair outPlrStair = new AirFlowTypePlrStair();
				prjData.plrStairMap.put(out.nr, outPlrStair);
				outPlrStair.lam = PowerlawUtil.getLaminarFlow(in);
				outPlrStair.turb = PowerlawUtil.getTurbulentFlow(in);
				outPlrStair.expt = in.get(FlowElement.PRESSURE_EXPONENT);
				outPlrStair.Ht = in.get(FlowElement.STAIR_SHAFT_DZ).get(SI.METER);
				outPlrStair.area = in.get(FlowElement.CROSS_SECTIONAL_AREA).getValue(SI.METER.pow(2));
				// peo is always written as 0.
				outPlrStair.peo = 0;
				// The boolean open-treads flag is written as 1 for true and 0 for false.
				outPlrStair.tread = in.get(FlowElement.STAIR_TREADS_OPEN) ? 1 : 0;
				// Uncertainty
				outPlrStair.uA = 0;
				outPlrStair.uD = 0;
			} else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.SHAFT) {
				final AirFlowTypePlrShaft outPlrShaft = new AirFlowTypePlrShaft();
				prjData.plrShaftMap.put(out.nr, outPlrShaft);
				outPlrShaft.lam = PowerlawUtil.getLaminarFlow(in);
				outPlrShaft.turb = PowerlawUtil.getTurbulentFlow(in);
				outPlrShaft.expt = PowerlawUtil.getFlowExponent(in);
				outPlrShaft.Ht = in.get(FlowElement.STAIR_SHAFT_DZ).get(SI.METER);
				outPlrShaft.area = in.get(FlowElement.CROSS_SECTIONAL_AREA).getValue(SI.METER.pow(2));
				outPlrShaft.perim = in.get(FlowElement.PERIMETER).getValue(SI.METER);
				outPlrShaft.rough = in.get(FlowElement.ROUGHNESS).getValue(SI.METER);
				// Uncertainty
				outPlrShaft.uA = 0;
				outPlrShaft.uD = 0;
				outPlrShaft.uP = 0;
				outPlrShaft.uR = 0;
			}  else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.SELF_REG_VENT) {
				final AirFlowTypeSelfRegulatingVent selfRegulatingVent = new AirFlowTypeSelfRegulatingVent();
				prjData.selfRegulatingVentMap.put(out.nr, selfRegulatingVent);
				// The self-regulating vent writes no laminar, turbulent or exponent values. Only
				// the maximum flow in m³/s, the regulating pressure in Pa and the dimensionless
				// reverse-flow fraction are written.
				selfRegulatingVent.maxFlowRate = in.get(FlowElement.MAX_FLOW_RATE).getValue(SI.METER.pow(3).divide(SI.SECOND));
				selfRegulatingVent.regulatingPressure = in.get(FlowElement.REGULATING_PRESSURE).getValue(SI.PASCAL);
				selfRegulatingVent.reverseFlowFraction = in.get(FlowElement.REVERSE_FLOW_FRACTION).getValue(Unit.ONE);
				// Uncertainty
				selfRegulatingVent.uF = 0;
				selfRegulatingVent.uP = 0;
			} else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.TWOWAY_ONE) {
				final AirFlowTypeTwoWayOneOpening oneOpeningDoor = new AirFlowTypeTwoWayOneOpening();
				prjData.twOneOpMap.put(out.nr, oneOpeningDoor);
				oneOpeningDoor.lam = PowerlawUtil.getLaminarFlow(in);
				oneOpeningDoor.turb = PowerlawUtil.getTurbulentFlow(in);
				// The exponent and the minimum temperature difference are fixed constants, not
				// element properties.
				oneOpeningDoor.expt = 0.5;//exponent of pressure
				oneOpeningDoor.dTmin = 0.01;
				oneOpeningDoor.ht = in.get(FlowElement.DOOR_HEIGHT).getValue(SI.METER);//door height
				oneOpeningDoor.wd = in.get(FlowElement.DOOR_WIDTH).getValue(SI.METER);//door width
				oneOpeningDoor.cd = in.get(FlowElement.DISCHARGE_COEFFICIENT);
				// Uncertainty
				oneOpeningDoor.u_T = 0;
				oneOpeningDoor.u_H = 0;
				oneOpeningDoor.u_W = 0;
				
			} else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.TWOWAY_TWO) {
				final AirFlowTypeTwoWayTwoOpening twoOpeningDoor = new AirFlowTypeTwoWayTwoOpening();
				prjData.twTwoOpMap.put(out.nr, twoOpeningDoor);
				twoOpeningDoor.lam = PowerlawUtil.getLaminarFlow(in);
				twoOpeningDoor.turb = PowerlawUtil.getTurbulentFlow(in);
				twoOpeningDoor.expt = 0.5;//exponent of pressure
				// dH is derived as two ninths of the door height. For example, a 2.25 m door gives
				// dH = 2.25 × 2 / 9 = 0.5 m.
				twoOpeningDoor.dH = in.get(FlowElement.DOOR_HEIGHT).getValue(SI.METER)*2.0/9.0;
				twoOpeningDoor.ht = in.get(FlowElement.DOOR_HEIGHT).getValue(SI.METER);//door height
				twoOpeningDoor.wd = in.get(FlowElement.DOOR_WIDTH).getValue(SI.METER);//door width
				twoOpeningDoor.cd = in.get(FlowElement.DISCHARGE_COEFFICIENT);
				// Uncertainty
				twoOpeningDoor.u_H = 0;
				twoOpeningDoor.u_W = 0;
				
			} else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.CONSTANT_MASS_FLOW_FAN) {
				final AirFlowTypeConstantMassFlowFan constantMassFlowFan = new AirFlowTypeConstantMassFlowFan();
				prjData.constantMassFlowFanMap.put(out.nr, constantMassFlowFan);
				// The mass-flow fan writes only its maximum flow, in kg/s.
				constantMassFlowFan.maxFlowRate = in.get(FlowElement.CONSTANT_FAN_MAX_FLOW_RATE).getValue(SI.KILOGRAM.divide(SI.SECOND));
				// Uncertainty
				constantMassFlowFan.uF = 0;
				
			} else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.CONSTANT_VOLUME_FLOW_FAN) {
				final AirFlowTypeConstantVolumeFlowFan constantVolumeFlowFan = new AirFlowTypeConstantVolumeFlowFan();
				prjData.constantVolumeFlowFanMap.put(out.nr, constantVolumeFlowFan);
				// The volume-flow fan writes its flow in m³/s into the same maxFlowRate field
				// name.
				constantVolumeFlowFan.maxFlowRate = in.get(FlowElement.CONSTANT_FAN_VOLUME_FLOW_RATE).getValue(SI.METER.pow(3).divide(SI.SECOND));
				// Uncertainty
				constantVolumeFlowFan.uF = 0;
				
			} else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.PERFORMANCE_CURVE) {
				final AirFlowTypePerformanceCurve fanCurve = new AirFlowTypePerformanceCurve();
				prjData.performanceCurveMap.put(out.nr, fanCurve);
				fanCurve.lam = PowerlawUtil.getLaminarFlow(in);
				fanCurve.turb = PowerlawUtil.getTurbulentFlow(in);
				fanCurve.expt = in.get(FlowElement.PERFORMANCE_CURVE_PRESSURE_EXPONENT);
				fanCurve.cutOffRatio = in.get(FlowElement.PERFORMANCE_CURVE_CUTOFF_RATIO);
				final Function1dProp prop = FlowElement.PERFORMANCE_CURVE;
				// The curve property is converted to a piecewise function, so its entries can be
				// read as input points.
				final APiecewiseFunction1d func = in.get(prop).toPiecewise(Unit.ONE);
				// The cubic fit treats the curve x values as mass flow in kg/s and the y values as
				// pressure in Pa. It supplies the coefficients and the free-delivery flow.
				final CurveData fanPerfCurve = CubicFanPerformanceCurveUtil.getCurveData(func.getInput(), SI.KILOGRAM.divide(SI.SECOND), SI.PASCAL);
				fanCurve.coefficients = fanPerfCurve.coefficients;
				fanCurve.freeDeliveryFlow = fanPerfCurve.freeDeliveryFlow;
				// The shut-off pressure is taken as the first fitted coefficient.
				fanCurve.shutOffPressure = fanCurve.coefficients[0];
				fanCurve.area = in.get(FlowElement.PERFORMANCE_CURVE_ORIFICE_AREA).getValue(SI.METER.pow(2));
				// Uncertainty
				fanCurve.uA=0;
				
				// npts is set from the same entry array that is copied below, so the count matches
				// the point list.
				fanCurve.npts = func.getInput().length;
				fanCurve.points = new ArrayList<>();				
				// Points are written in the SI unit for each axis's declared unit type,
				// independently of the units used for the fit above.
				final Unit x_unit = SIUS.unit(prop.x.unitType);
				final Unit y_unit = SIUS.unit(prop.y.unitType);
				for(final Entry e : func.getInput()) {
					fanCurve.points.add(new Pair<>(e.x.getValue(x_unit), e.y.getValue(y_unit)));
				}				
			} else if(in.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.Q_V_P) {
				final AirFlowTypeQvP qvp = new AirFlowTypeQvP();
				prjData.qvpMap.put(out.nr, qvp);				
				
				final Function1dProp prop = FlowElement.Q_V_P_CURVE;
				// The Q-v-P curve is stored only as raw points with zero uncertainty; no fit is
				// made.
				final APiecewiseFunction1d func = in.get(prop).toPiecewise(Unit.ONE);
				qvp.npts = func.getInput().length;	
				qvp.u_x = 0;
				qvp.u_y = 0;
				
				qvp.points = new ArrayList<>();				
				// Each axis is converted to the SI unit for its declared unit type before the pair
				// is stored.
				final Unit xu = SIUS.unit(prop.x.unitType);
				final Unit yu = SIUS.unit(prop.y.unitType);
				for(final Entry entry : func.getInput()) {
					qvp.points.add(new Pair<>(
							entry.x.getValue(xu),
							entry.y.getValue(yu)
					));					
				}
			}
		}		
	}
}
