/*
 * Writes one level record per floor into the project data before normal writers run. For each
 * level it fills a 1-based number, a sanitized name, a reference height in metres and a height to
 * the next level. A level's height step is taken from the next floor in list order; the last floor
 * uses the top of its own contents instead.
 */
package evdator.feature.levels;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

class LevelPrjDataWriterComp implements IPrjDataWriter {

    @Override
    public Order getOrder() {
        return IPrjDataWriter.Order.BEFORE_NORMAL;
    }

    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
        //**level count**:
        ArrayList<Floor> floors = new ArrayList<>(md.floors.flatten(Floor.class));
        // The level count always equals the number of floors flattened from the model.
        prjData.nlev = floors.size();
        for (int m = 0; m < floors.size(); m++) {
            int nr = m + 1;
            Floor f = floors.get(m);
            PrjData.Level level = new PrjData.Level(f);
            prjData.levelList.add(level);//**level record**
            String levelName = f.getWorkingGeomGroup().getName();
            // Dots become dashes and spaces become underscores before truncation to 15 characters,
            // e.g. "Level 1.5" becomes "Level_1-5".
            levelName = levelName.replaceAll("\\.", "-");
            levelName = levelName.replaceAll(" ", "_");
            levelName = StringUtils.truncate(levelName, 15);
            level.nr = nr;
            level.refHt = f.getWorkingZ().get(SI.METER);

            double delHt;
            // For a non-last floor the step is the next floor's Z minus this floor's: floors at 0
            // m and 3.5 m give the first level 3.5.
            if (m < floors.size() - 1) {
                double nextZ = floors.get(m + 1).getWorkingZ().get(SI.METER);
                delHt = nextZ - level.refHt;
            } else {
                AABox bounds = new AABox();
                f.flatten(ISchematicObj.class).forEach(obj -> bounds.add(obj.getBounds()));
                // For the last floor the step is the top of its objects' bounds minus its Z,
                // clamped at 0: with bounds reaching 6.2 m and Z 3.5 m it is 2.7. If the floor has
                // no objects with bounds, the box stays invalid and 3.0 is used.
                delHt = bounds.isValid() ? Math.max(bounds.getMaxZ() - level.refHt, 0.d) : 3.0;
            }
            level.delHt = delHt;
            level.levelName = levelName;
        }
    }
}
