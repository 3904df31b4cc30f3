/*
 * Builds every combination of parameter values offered by the scenario sources. The constructor
 * collects each source's parameters and value lists in order, notes which have more than one
 * value, and expands them into one map per combination. getNameFromMapping turns a combination
 * into a name suffix built from the multi-valued parameters only. getScenarioPrjData has the
 * writers fill one PrjData for a single combination.
 */
package evdator.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.io.contamx.PrjData;

/**
 * A class that contains scenarios to be written to particular configuration
 */
public class ScenarioData {
  /**
   * One map per combination, from each parameter to its chosen value, in the order getScenarios
   * produces.
   */
  final List<Map<TypedProp, Object>> scenarios = new ArrayList<>();

  /**
   * Only parameters with more than one value; these are the ones that tell scenarios apart, so
   * only they appear in names.
   */
  final Set<TypedProp> multiValParams = new LinkedHashSet<>();

  public ScenarioData(EvdatorData vd, Collection<IScenarioParameterSrc> appData) {
    Map<TypedProp, List<Object>> params = new LinkedHashMap<>();
    appData.forEach(comp -> {
      for (TypedProp prop : comp.getParameters()) {
        List<Object> vals = comp.getParameterValues(vd, prop);
        // If two sources report the same parameter, the later value list replaces the earlier one,
        // but the key keeps its first position in the LinkedHashMap.
        params.put(prop, vals);
        if (vals.size() > 1)
          multiValParams.add(prop);
      }
    });

    scenarios.addAll(getScenarios(params));
  }

  public List<Map<TypedProp, Object>> getAllScenarios() {
    return Collections.unmodifiableList(scenarios);
  }

  public int getScenarioCount() {
    return scenarios.size();
  }

  public Map<TypedProp, Object> getScenario(int index) {
    return scenarios.get(index);
  }

  public Set<TypedProp> getMultiValueParams() {
    return Collections.unmodifiableSet(multiValParams);
  }

  /**
   * For A=[1,2] and B=[x,y,z]: A gives [{A=1},{A=2}]; B copies that pair once per value, giving
   * six maps in the order {A=1,B=x},{A=2,B=x},{A=1,B=y} and so on. An empty parameter map returns
   * an empty list, not one empty scenario.
   */
  private static List<Map<TypedProp, Object>> getScenarios(Map<TypedProp, List<Object>> allParams) {
    List<Map<TypedProp, Object>> current = Collections.emptyList();
    for (Map.Entry<TypedProp, List<Object>> entry : allParams.entrySet()) {
      List<Map<TypedProp, Object>> allNextGen = new ArrayList<>();
      for (Object propVal : entry.getValue()) {
        // Each value needs its own copies; writing into shared maps would overwrite the previous
        // value's entry.
        List<Map<TypedProp, Object>> valNextGen = createCopy(current);
        // Copying the empty starting list gives nothing to extend, so the first parameter seeds
        // one fresh map per value.
        if (valNextGen.isEmpty())
          valNextGen.add(new LinkedHashMap<>());
        for (Map<TypedProp, Object> mappings : valNextGen) {
          mappings.put(entry.getKey(), propVal);
        }
        allNextGen.addAll(valNextGen);
      }
      current = allNextGen;
    }
    return current;
  }

  private static List<Map<TypedProp, Object>> createCopy(List<Map<TypedProp, Object>> originalList) {
    List<Map<TypedProp, Object>> copyOfList = new ArrayList<>(originalList.size());
    for (Map<TypedProp, Object> originalMap : originalList) {
      copyOfList.add(new LinkedHashMap<>(originalMap));
    }
    return copyOfList;
  }

  /**
   * Only UnitDouble values add parts, and other values are skipped. Angles use the domain's angle
   * unit with " °" replaced by "deg", temperatures drop " °", and other units use toString. The
   * result is "-" followed by the parts joined with "-", or "" when there are none.
   */
  public String getNameFromMapping(EvdatorData vd, Map<TypedProp, Object> mapping) {
    List<String> parts = new ArrayList<>();
    for (TypedProp prop : multiValParams) {
      if (mapping.get(prop) instanceof UnitDouble) {
        UnitDouble val = (UnitDouble) mapping.get(prop);
        if (val.getUnit().isCompatible(SI.RADIAN)) {
          String part = Global.format(val, vd.getUnitSystem().getAngle(), 4);
          parts.add( part.replace(" °", "deg") );
        }
        else if (val.getUnit().isCompatible(SI.KELVIN)) {
          String part = Global.format(val, vd.getUnitSystem().getTemperature(), 4);
          parts.add( part.replace(" °", "") );
        }
        else
          parts.add(mapping.get(prop).toString());
      }
    }
    String slug = String.join("-", parts);
    if (!slug.isEmpty())
      return "-" + slug;
    else
      return "";
  }

  /**
   * Writers run in ascending getOrder and all add to the same PrjData, so later writers see what
   * earlier ones added.
   */
  public static PrjData getScenarioPrjData(Collection<IPrjDataWriter> writers, EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario) {
    PrjData prjData = new PrjData();

    writers.stream()
      .sorted(Comparator.comparing(IPrjDataWriter::getOrder))
      .forEach(comp -> comp.addPrjData(app, md, scenario, prjData));

    return prjData;
  }
}
