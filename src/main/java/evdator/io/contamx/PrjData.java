package evdator.io.contamx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.Pair;

/**
 * The solver's project model, filled by the project data writers of the features (see
 * IPrjDataWriter) and written by {@link PrjWriter}. Records are numbered from 1 in list order
 * ({@code nr}) and refer to each other by these numbers (0: none; zone -1: ambient). Values are
 * SI: m, m², m³, s, kg, kg/s, m³/s, Pa, K; concentrations kg/kg. Each record keeps the model object
 * it was made from ({@code refObj}) so results can be matched to the model.
 */
public class PrjData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A numbered record made from a model object. */
	public abstract static class Rec implements Serializable {
		private static final long serialVersionUID = 1L;
		public int nr;
		public final Object refObj;

		protected Rec(Object refObj) {
			this.refObj = refObj;
		}
	}

	/** Simulation control. */
	public static class RunControl implements Serializable {
		private static final long serialVersionUID = 1L;
		/** airflow and contaminant simulation: 0 steady, 1 transient */
		public int sim_af, sim_mf;
		public double simTime = 3600, timeStep = 300;
		public int maxIter = 20, varyDensity;
		/** default zone temperature */
		public double Tdef = 293.15;
	}

	/** Ambient conditions. */
	public static class Weather implements Serializable {
		private static final long serialVersionUID = 1L;
		public double Tambt = 293.15, Pbar = 101325, Ws, Wd, RH, humRatio, massFraction;
		/** wind reference height, terrain constant, velocity profile exponent, wind speed modifier */
		public double roofHt = 10, terrain = 0.6, velExp = 0.28, wsMod = 0.36;
	}

	public static class Species extends Rec {
		private static final long serialVersionUID = 1L;
		public String name = "", desc = "";
		/** 1 trace contaminant, 0 part of the air */
		public int trace;
		/** kg/kmol, m²/s, J/(kg·K), m, kg/m³, 1/s, m²/J, kg/kg */
		public double molarMass, diffusion, specificHeat, meanDiameter, effDensity, decayRate, uvk, Cdef;

		public Species(Object refObj) {
			super(refObj);
		}
	}

	public static class Level extends Rec {
		private static final long serialVersionUID = 1L;
		public double refHt, delHt;
		public String levelName = "";

		public Level(Object refObj) {
			super(refObj);
		}
	}

	/** A schedule: values over time, held from each time to the next (rect 1) or linear (rect 0). */
	public static class Schedule extends Rec {
		private static final long serialVersionUID = 1L;
		public String name = "", unit = "";
		public int rect = 1;
		/** (time s, value) */
		public List<Pair<Double, Double>> points = new ArrayList<>();

		public Schedule(Object refObj) {
			super(refObj);
		}
	}

	/** Wind pressure coefficient by wind angle relative to the wall. */
	public static class WindProfile extends Rec {
		private static final long serialVersionUID = 1L;
		public String name = "", desc = "";
		/** 1 linear, 2 cubic spline, 3 trigonometric */
		public int type = 1;
		/** (angle deg, coefficient) */
		public List<Pair<Double, Double>> points = new ArrayList<>();

		public WindProfile(Object refObj) {
			super(refObj);
		}
	}

	/** An airflow element; its model data is in the map of its type under the same nr. */
	public static class AirFlowElem extends Rec {
		private static final long serialVersionUID = 1L;
		public String type = "", name = "", desc = "";

		public AirFlowElem(Object refObj) {
			super(refObj);
		}
	}

	/** Power law parts shared by the element models: laminar and turbulent coefficients, exponent. */
	public abstract static class PowerLaw implements Serializable {
		private static final long serialVersionUID = 1L;
		public double lam, turb, expt;
	}

	public static class AirFlowTypePlrOrf extends PowerLaw {
		private static final long serialVersionUID = 1L;
		public double area, dia, coef, Re, uA, uD;
	}

	public static class AirFlowTypePlrLeakArea extends PowerLaw {
		private static final long serialVersionUID = 1L;
		public double coef, pres, area1, area2, area3, uA1, uA2, uA3, udP;
	}

	public static class AirFlowTypeTestData1Point extends PowerLaw {
		private static final long serialVersionUID = 1L;
		public double dP, flow, u_P, u_F;
	}

	public static class AirFlowTypeTestData2Point extends PowerLaw {
		private static final long serialVersionUID = 1L;
		public double dP1, F1, dP2, F2, u_P1, u_F1, u_P2, u_F2;
	}

	public static class AirFlowTypeCrackDescription extends PowerLaw {
		private static final long serialVersionUID = 1L;
		public double length, width, u_L, u_W;
	}

	public static class AirFlowTypePlrStair extends PowerLaw {
		private static final long serialVersionUID = 1L;
		public double Ht, area, peo, uA, uD;
		public int tread;
	}

	public static class AirFlowTypePlrShaft extends PowerLaw {
		private static final long serialVersionUID = 1L;
		public double Ht, area, perim, rough, uA, uD, uP, uR;
	}

	public static class AirFlowTypeSelfRegulatingVent implements Serializable {
		private static final long serialVersionUID = 1L;
		public double maxFlowRate, regulatingPressure, reverseFlowFraction, uF, uP;
	}

	public static class AirFlowTypeTwoWayOneOpening extends PowerLaw {
		private static final long serialVersionUID = 1L;
		public double dTmin, ht, wd, cd, u_T, u_H, u_W;
	}

	public static class AirFlowTypeTwoWayTwoOpening extends PowerLaw {
		private static final long serialVersionUID = 1L;
		public double dH, ht, wd, cd, u_H, u_W;
	}

	public static class AirFlowTypeConstantMassFlowFan implements Serializable {
		private static final long serialVersionUID = 1L;
		public double maxFlowRate, uF;
	}

	public static class AirFlowTypeConstantVolumeFlowFan implements Serializable {
		private static final long serialVersionUID = 1L;
		public double maxFlowRate, uF;
	}

	public static class AirFlowTypePerformanceCurve extends PowerLaw {
		private static final long serialVersionUID = 1L;
		public double cutOffRatio, shutOffPressure, freeDeliveryFlow, area, uA;
		/** cubic fit of pressure over flow, constant term first */
		public double[] coefficients = new double[0];
		public int npts;
		/** (flow kg/s, pressure Pa) */
		public List<Pair<Double, Double>> points = new ArrayList<>();
	}

	public static class AirFlowTypeQvP implements Serializable {
		private static final long serialVersionUID = 1L;
		public int npts;
		public double u_x, u_y;
		/** (pressure Pa, volume flow m³/s) */
		public List<Pair<Double, Double>> points = new ArrayList<>();
	}

	/** A duct flow element: a power law or Darcy-Colebrook section with its duct geometry. */
	public static class DuctFlowElem extends Rec {
		private static final long serialVersionUID = 1L;
		public String type = "", name = "", desc = "", shape = "";
		public double lam, turb, expt, area, hydDiam, perimeter, major, minor, roughness, leakage, coef;

		public DuctFlowElem(Object refObj) {
			super(refObj);
		}
	}

	/** A source/sink element: generation G and removal D of one species. */
	public static class SourceElem extends Rec {
		private static final long serialVersionUID = 1L;
		public String type = "", name = "", desc = "";
		/** species nr */
		public int spcs;
		/** generation kg/s, removal kg/s or m³/s (removalVolume 1) */
		public double G, D;
		public int removalVolume;

		public SourceElem(Object refObj) {
			super(refObj);
		}
	}

	public static class Ahs extends Rec {
		private static final long serialVersionUID = 1L;
		public String name = "", desc = "";
		/** minimum outdoor air flow kg/s */
		public double minOA;
		/** return and supply zones made for the system */
		public int zr, zs;

		public Ahs(Object refObj) {
			super(refObj);
		}
	}

	/** A supply or return point of an air handling system in a zone. */
	public static class AhsPoint extends Rec {
		private static final long serialVersionUID = 1L;
		public String name = "";
		public int ahs, pzn, ps, supply, pld;
		/** design flow kg/s, height above level m */
		public double Fdes, relHt;

		public AhsPoint(Object refObj) {
			super(refObj);
		}
	}

	public static class Zone extends Rec {
		private static final long serialVersionUID = 1L;
		public String name = "";
		public int flags, ps, pc, pk, pl, color = -1;
		public double relHt, Vol, area, T0 = 293.15, P0;
		/** initial concentration per contaminant (contaminant order) */
		public double[] cc0 = new double[0];

		public Zone(Object refObj) {
			super(refObj);
		}
	}

	public static class AirFlowPath extends Rec {
		private static final long serialVersionUID = 1L;
		/** description of the path in the model, used to name results */
		public String vntsDesc = "";
		public int flags, pzn, pzm, pe, pf, pw, pa, ps, pc, pld, icon, dir;
		public double X, Y, relHt, mult = 1, wPset, wPmod, wazm, Fahs, Xmax, Xmin, u_Ht, u_XY, u_dP, u_F;
		public int vf_type;
		public String vf_node_name = "0";

		public AirFlowPath(Object refObj) {
			super(refObj);
		}
	}

	public static class Junction extends Rec {
		private static final long serialVersionUID = 1L;
		public int flags, jtype, pzn, dnr, pk, ps, pc, pld, icon, color, vf_type, pf, pw, wazm, bal, u_A, u_F, ddir, fdir;
		public double relHt, T0, P0, u_Ht, u_XY, u_T, u_dP, wPset, wPmod, Ad, Af, Fdes, Ct, Cb, Cbmax;
		public String vf_node_name = "0", T = "";
		/** initial concentration per contaminant (contaminant order) */
		public double[] cc0 = new double[0];

		public Junction(Object refObj) {
			super(refObj);
		}
	}

	public static class Segment extends Rec {
		private static final long serialVersionUID = 1L;
		public int flags, pjn, pjm, pe, pf, ps, pc, dir, color, u_L, u_A, vf_type;
		public double length, Ain, Aout, sllc;
		public String vf_node_name = "0";

		public Segment(Object refObj) {
			super(refObj);
		}
	}

	/** A source/sink in a zone. */
	public static class Source extends Rec {
		private static final long serialVersionUID = 1L;
		public String name = "";
		public int pzn, pe, ps, pc;
		public double mult = 1, X, Y, relHt;

		public Source(Object refObj) {
			super(refObj);
		}
	}

	public final RunControl runControl = new RunControl();
	public final Weather weather = new Weather();

	public int nspcs, nn, nlev, nsch, nwpf, nafe, ndfe, ncse, nahs, nahp, nzone, npath, njct, ndct, nss;
	public final List<Species> speciesList = new ArrayList<>();
	/** the species nr of each contaminant (species simulated), in contaminant order */
	public final List<Integer> contaminantsList = new ArrayList<>();
	public final List<Level> levelList = new ArrayList<>();
	public final List<Schedule> scheduleList = new ArrayList<>();
	public final List<WindProfile> windProfileList = new ArrayList<>();
	public final List<AirFlowElem> airFlowList = new ArrayList<>();
	public final Map<Integer, AirFlowTypePlrOrf> plrOrfMap = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypePlrLeakArea> plrLeakAreaMap = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypeTestData1Point> plrTest1Map = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypeTestData2Point> plrTest2Map = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypeCrackDescription> plrCrackMap = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypePlrStair> plrStairMap = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypePlrShaft> plrShaftMap = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypeSelfRegulatingVent> selfRegulatingVentMap = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypeTwoWayOneOpening> twOneOpMap = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypeTwoWayTwoOpening> twTwoOpMap = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypeConstantMassFlowFan> constantMassFlowFanMap = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypeConstantVolumeFlowFan> constantVolumeFlowFanMap = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypePerformanceCurve> performanceCurveMap = new LinkedHashMap<>();
	public final Map<Integer, AirFlowTypeQvP> qvpMap = new LinkedHashMap<>();
	public final List<DuctFlowElem> ductFlowList = new ArrayList<>();
	public final List<SourceElem> sourceElemList = new ArrayList<>();
	public final List<Ahs> ahsList = new ArrayList<>();
	public final List<AhsPoint> ahsPointList = new ArrayList<>();
	public final List<Zone> zoneList = new ArrayList<>();
	public final List<AirFlowPath> airFlowPathList = new ArrayList<>();
	public final List<Junction> junctionList = new ArrayList<>();
	public final List<Segment> segmentList = new ArrayList<>();
	public final List<Source> sourceList = new ArrayList<>();

	/** The model data of every airflow element type, by element nr. */
	public List<Map<Integer, ?>> getAirFlowTypeMaps() {
		return List.of(plrOrfMap, plrLeakAreaMap, plrTest1Map, plrTest2Map, plrCrackMap, plrStairMap, plrShaftMap,
				selfRegulatingVentMap, twOneOpMap, twTwoOpMap, constantMassFlowFanMap, constantVolumeFlowFanMap,
				performanceCurveMap, qvpMap);
	}

	/** Sets the counts to the sizes of their lists. */
	public void updateCounts() {
		nspcs = speciesList.size();
		nn = contaminantsList.size();
		nlev = levelList.size();
		nsch = scheduleList.size();
		nwpf = windProfileList.size();
		nafe = airFlowList.size();
		ndfe = ductFlowList.size();
		ncse = sourceElemList.size();
		nahs = ahsList.size();
		nahp = ahsPointList.size();
		nzone = zoneList.size();
		npath = airFlowPathList.size();
		njct = junctionList.size();
		ndct = segmentList.size();
		nss = sourceList.size();
	}

	private static <R extends Rec> R find(List<R> list, Object refObj) {
		for(R r : list)
			if(r.refObj == refObj)
				return r;
		return null;
	}

	public Zone findZone(Object room) {
		return find(zoneList, room);
	}

	public Level findLevel(Object floor) {
		return find(levelList, floor);
	}

	public Junction findJunction(Object junction) {
		return find(junctionList, junction);
	}

	public DuctFlowElem findDuctFlowElement(Object element) {
		return find(ductFlowList, element);
	}

	public AirFlowElem findAirFlowElement(Object element) {
		return find(airFlowList, element);
	}

	public SourceElem findSourceElement(Object element) {
		return find(sourceElemList, element);
	}

	public WindProfile findWindProfile(Object profile) {
		return find(windProfileList, profile);
	}

	public Species findSpecies(Object species) {
		return find(speciesList, species);
	}

	public Ahs findAhs(Object ahs) {
		return find(ahsList, ahs);
	}

	/** The species with the given nr, or null. */
	public Species findSpeciesNr(int nr) {
		for(Species s : speciesList)
			if(s.nr == nr)
				return s;
		return null;
	}
}
