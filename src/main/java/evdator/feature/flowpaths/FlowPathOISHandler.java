/*
 * Migrates flow-path data while a saved model stream is read, so that files written by older
 * versions load with today's rules. Each read gets its own Session. Before any updates run, the
 * session records every flow path's START and END connections. Version-specific updates then fix
 * wind profile references, tags, legacy initial connection types and the bottom end of vertical
 * paths. Post updates rebuild elevations, multipliers and zones with the nested Pre221 and Pre225
 * rules and warn wherever they differ from the current values. The 225 update and the 225 post
 * check read the recorded connections, so the first-update hook has to run before them.
 */
package evdator.feature.flowpaths;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.QuadFunction;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.dependencies.powerlaw.LeakageAreaType;
import evdator.feature.dependencies.powerlaw.LeakageAreaTypeInfo;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.feature.tags.Tag;
import evdator.feature.windprofiles.WindProfile;
import evdator.feature.windprofiles.WindProfileFeature;
import evdator.feature.windprofiles.WindProfileRoot;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

/**
 * Stateless factory: each call to newSession returns a fresh Session, so connections recorded for
 * one stream are never seen by another.
 */
public class FlowPathOISHandler implements IInputStreamFeatureHandler {
	private final static Logger LOGGER = Logger.getLogger(FlowPathOISHandler.class.getSimpleName());

	@Override
	public IInputStreamFeatureHandler.ISession newSession() {
		return new Session();
	}

	/**
	 * Holds the state of one stream read; its three hooks share d_legacyFlowpathConns.
	 */
	private static class Session implements IInputStreamFeatureHandler.ISession {

		/**
		 * Stays the immutable empty map unless the stream predates version 225 and contains flow
		 * paths. Keys are compared by identity, so later lookups must use the same FlowPath
		 * instances.
		 */
		private Map<FlowPath, Pair<FlowPath.Connection, FlowPath.Connection>> d_legacyFlowpathConns = Collections.emptyMap();

		@Override
		public boolean applyAlwaysFirstUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns, EvdatorData vd, int streamVersion) {
			// Connections are captured here, before any version update can change them, because
			// the 225 update and the post checks need the values as loaded. Nothing is modified,
			// hence false.
			if (EvdatorIO.Version.VER_225.isLater(streamVersion)) {
				// record loaded connections for flowpaths, if any, for below
				Collection<FlowPath> flowpaths = vd.getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class);
				if (!flowpaths.isEmpty()) {
					Map<FlowPath, Pair<FlowPath.Connection, FlowPath.Connection>> fpConns = new LinkedIdentityHashMap<>();
					for (FlowPath fp : flowpaths) {
						FlowPath.Connection c1 = fp.getConnection(FlowPath.ConnectionProps.START);
						FlowPath.Connection c2 = fp.getConnection(FlowPath.ConnectionProps.END);
						fpConns.put(fp, new Pair<>(c1, c2));
					}
					d_legacyFlowpathConns = fpConns;
				}
			}
			return false;
		}

		@Override
		public boolean applyVersionUpdates(int updateVersionNumber, int streamVersionNumber, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {
			// Each call carries one updateVersionNumber, so at most one of the blocks below runs
			// per call.
			boolean modified = false;
			// Migrate legacy embedded Wind Profiles to the model
			if (updateVersionNumber == EvdatorIO.Version.VER_208.num && streamVersionNumber < EvdatorIO.Version.VER_208.num) {
				WindProfileRoot wpRoot = vd.getComponentData(WindProfileFeature.GUID);
				// Returning here only skips the 208 block, since no other block can match in the
				// same call.
				if (wpRoot == null) {
					return false;
				}

				// Identity set, so a profile referenced by several paths is added only once.
				Set<WindProfile> newProfiles = new LinkedIdentityHashSet<>();
				FlowPathRoot fproot = vd.getComponentData(FlowPathsFeature.GUID);
				for (FlowPath path : fproot.flatten(FlowPath.class)) {
					WindProfile wp = path.get(FlowPath.WIND_PROFILE);
					if (wp == null || wpRoot.containsDeep(wp)) {
						continue;
					}

					modified = true;

					// Try to find existing wind profile
					Optional<WindProfile> existingProfile = wpRoot.flatten(WindProfile.class).stream().filter(existing -> existing.isMatch(wp, Filters.reject(WindProfile.DESC))).findFirst();
					if (existingProfile.isPresent()) {
						warns.addWarning(new Warning(
								String.format(
										Intl.intl("Flow Path, \"%1$s\", referenced a Wind Profile, \"%2$s\", that was not in the model."),
										path.getName(),
										wp.getName()
								),
								String.format(
										Intl.intl("Replaced the missing reference with existing Wind Profile, \"%s\"."),
										existingProfile.get().getName()
								)
						));
						path.set(FlowPath.WIND_PROFILE, existingProfile.get());
					} else {
						warns.addWarning(new Warning(
								String.format(
										Intl.intl("Flow Path, \"%1$s\", referenced a Wind Profile, \"%2$s\", that was not in the model."),
										path.getName(),
										wp.getName()
								),
								Intl.intl("Added missing Wind Profile to the model.")
						));
						// The path keeps its reference; the profile itself joins the root below.
						newProfiles.add(wp);
					}
				}

				if (!newProfiles.isEmpty()) {
					// check for name collisions
					Set<String> usedNames = wpRoot.flatten(WindProfile.class).
							stream().
							map(profile -> profile.getName()).collect(Collectors.toCollection(
							() -> new HashSet<>()
					));

					for (WindProfile newProf : newProfiles) {
						String baseName = newProf.getName();
						int i = 1;
						String name;
						// Appends a two-digit counter until the name is free. Example: with "Wind"
						// and "Wind_01" in use, the loop tries "Wind", then "Wind_01", then
						// settles on "Wind_02". The counter starts at 1 again for each profile.
						for (name = baseName; usedNames.contains(name); name = String.format("%s_%02d", baseName, i++)) {

						}
						// Only renamed profiles are added to usedNames, so a later new profile
						// with the same base name moves past the suffix just taken.
						if (!name.equals(baseName)) {
							usedNames.add(name);
							newProf.setName(name);
						}
					}

					wpRoot.addAll(newProfiles);
				}
			}
			// migration of FlowPath tags
			if (updateVersionNumber == EvdatorIO.Version.VER_210.num && streamVersionNumber < EvdatorIO.Version.VER_210.num) {
				// Version 210: moves each path's legacy tags into its tag set. The change tracker
				// receives both the converted tags and the paths that now reference them, under
				// key 210.
				Set<IMerlinObj> convertedTags = new LinkedIdentityHashSet<>();
				Set<IMerlinObj> flowpathsWithTagRefs = new IdentityHashSet<>();
				FlowPathRoot fproot = vd.getComponentData(FlowPathsFeature.GUID);

				for (FlowPath fp : fproot.flatten(FlowPath.class)) {
					Set<Tag> tags = fp.getLegacyTags();
					if (!tags.isEmpty()) {
						convertedTags.addAll(tags);
						fp.setTags(tags);
						flowpathsWithTagRefs.add(fp);
					}
				}
				convertedTags.addAll(flowpathsWithTagRefs);
				changes.changeObjs.put(210, convertedTags);
			}

			// Version 214: each path checks its own legacy initial connection type.
			if (updateVersionNumber == EvdatorIO.Version.VER_214.num && streamVersionNumber < EvdatorIO.Version.VER_214.num) {
				FlowPathRoot fproot = vd.getComponentData(FlowPathsFeature.GUID);
				for (FlowPath fp : fproot.flatten(FlowPath.class)) {
					fp.validateLegacyInitCxnType();
				}
			}
			// correct any flowpaths not following the up/down modification for versions [..,225[
			if (updateVersionNumber == EvdatorIO.Version.VER_225.num && streamVersionNumber < EvdatorIO.Version.VER_225.num) {
				Collection<FlowPath> flowpaths = vd.getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class);
				if (!flowpaths.isEmpty()) {
					// NO_TOPOLOGY is passed because only room lookups are needed here; the try
					// block keeps the temporary connected model open for them.
					try (EvdatorOIS.ConnectedModel connected = EvdatorOIS.beginConnectedModel(vd, Set.of(EvdatorOIS.ConnectedModelOpts.NO_TOPOLOGY))) {
						EvdatorData tempmd = connected.getModel();

						for (FlowPath fp : flowpaths) {
							// check if vertical and follows new zone naming
							Pair<FlowPath.Connection, FlowPath.Connection> prevConns = d_legacyFlowpathConns.get(fp);
							if (!Pre225.Pre225FlowPath.isVertical(prevConns.v1.wall(), prevConns.v1.p(), prevConns.v2.wall(), prevConns.v2.p())) {
								continue;
							}

							// Streams older than 221 rebuild their zones with the Pre221 rules,
							// which need the model for a downward search. Later streams use the
							// Pre225 rules.
							Pair<ISchematicRoom, ISchematicRoom> zones = EvdatorIO.Version.VER_221.isLater(streamVersionNumber)
							? Pre221.Pre221FlowPath.getZones(tempmd, prevConns.v1, prevConns.v2)
							: Pre225.Pre225FlowPath.getZones(prevConns.v1, prevConns.v2);

							if (Objects.equals(zones, FlowPath.INVALID_ZONES)) {
								continue;
							}

							GeomUtil.FindResult roomBelow;
							// Exterior case: a start component whose type has walls, or no start
							// component, leaves the path as it is. Otherwise the search accepts
							// only the non-ambient zone.
							if (FlowPath.isExterior(zones)) {
								if (prevConns.v1.comp() == null || prevConns.v1.comp().getType().hasWalls) {
									continue;
								}

								ISchematicRoom prevLowerRoom = !Objects.equals(zones.v1, FlowPath.AMBIENT_ZONE)
								? zones.v1
								: zones.v2;

								// Guaranteed because an exterior pair holds the ambient zone on
								// one side only.
								assert !Objects.equals(prevLowerRoom, FlowPath.AMBIENT_ZONE);

								roomBelow = FlowPathUtil.findRoomBelow(tempmd, prevConns.v1.comp(), prevConns.v1.p(), Filters.accept(prevLowerRoom), Double.MAX_VALUE);
							} else {
								// Interior case: the search starts in zones.v1 at the start point
								// and accepts only zones.v2.
								roomBelow = FlowPathUtil.findRoomBelow(tempmd, zones.v1, prevConns.v1.p(), Filters.accept(zones.v2), Double.MAX_VALUE);
							}

							ISchematicRoom currEndComp = fp.get(FlowPath.END_COMP);
							if (currEndComp != null) {
								// The old end is disconnected before the new END connection is
								// set.
								fp.disconnectFrom(currEndComp);
							}

							// When nothing lies below, END reuses the START connection, so both
							// ends of the path coincide.
							FlowPath.Connection newBottomConn = (roomBelow == null)
							? fp.getConnection(FlowPath.ConnectionProps.START)
							: new FlowPath.Connection(roomBelow.p, roomBelow.faceNormal, roomBelow.room, roomBelow.getWall().orElse(null));

							fp.setConnection(FlowPath.ConnectionProps.END, newBottomConn, true);

							modified = true;
						}
					}
				}
			}

			return modified;
		}

		@Override
		public boolean applyAlwaysPostUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns, EvdatorData vd, int streamVersion) {
			boolean modified = false;

			// Default elevations could be incorrect.
			// Also append a warning if a Flow Path elevation is changed internally.
			if (EvdatorIO.Version.VER_221.isLater(streamVersion)) {
				Collection<FlowPath> flowpaths = vd.getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class);
				if (!flowpaths.isEmpty()) {
					// The connected model stays open while getRelativeElevation runs.
					try (EvdatorOIS.ConnectedModel model = EvdatorOIS.beginConnectedModel(vd, Set.of())) {
						for (FlowPath fp : flowpaths) {
							UnitDouble prevHeight = Pre221.Pre221FlowPath.getGeometryElevation(fp);
							UnitDouble newHeight = fp.getRelativeElevation();

							if (!prevHeight.epsilonEquals(newHeight, 0.01)) {
								warns.addWarning(new Warning(
										String.format(
												Intl.intl("Flow Path, \"%1$s\", was previously assigned an incorrect <b>%2$s</b> of %3$.2f m."),
												fp.getName(),
												FlowPath.RELATIVE_ELEVATION.name,
												prevHeight.get(SI.METER)
										),
										String.format(
												Intl.intl("Corrected the <b>Rel. Height</b> to %.2f m."),
												newHeight.get(SI.METER)
										)
								));

								modified = true;
							}
						}
					} catch (Throwable t) {
						TeciLogging.log(LOGGER, t);
						assert false;
					}
				}
			}
			// Checks flowpath multiplier and connection updates.
			if (EvdatorIO.Version.VER_225.isLater(streamVersion)) {
				Collection<FlowPath> flowpaths = vd.getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class);
				if (!flowpaths.isEmpty()) {
					// Flow paths exist here, so the first-update hook must have recorded their
					// connections.
					assert !d_legacyFlowpathConns.isEmpty();
					Map<FlowPath, Pair<FlowPath.Connection, FlowPath.Connection>> fpConns = d_legacyFlowpathConns;

					// Synchronized because the parallel stream below adds from several threads.
					List<Warning> lwarnings = Collections.synchronizedList(new ArrayList<>());

					try (EvdatorOIS.ConnectedModel cmodel = EvdatorOIS.beginConnectedModel(vd, Set.of())) {
						EvdatorData tempVd = cmodel.getModel();

						// Do not refer to vd or flowpaths after we leave the ConnectedModel!
						new ArrayList<>(flowpaths).parallelStream().forEach(flowPath -> {
							// check multiplier
							UnitDouble preMultiplier = Pre225.Pre225FlowPath.getMultiplier(flowPath);
							UnitDouble postMultiplier = flowPath.getMultiplier();
							if (!preMultiplier.epsilonEquals(postMultiplier, 1e-4)) {
								lwarnings.add(new Warning(
										String.format(
												Intl.intl("The multiplier for Flow Path, \"%1$s\", has changed from %2$s to %3$s."),
												flowPath.getName(),
												Global.format(preMultiplier, 4),
												Global.format(postMultiplier, 4)
										),
										Intl.intl("Show the Flow Path Input Geometry and adjust the multiplier if necessary.")
								));
							}

							// check connection update
							Pair<FlowPath.Connection, FlowPath.Connection> prevConns = fpConns.get(flowPath);
							// Uses the same Pre221/Pre225 choice as the 225 version update, so old
							// zones are rebuilt consistently.
							Pair<ISchematicRoom, ISchematicRoom> prevZones = EvdatorIO.Version.VER_221.isLater(streamVersion)
							? Pre221.Pre221FlowPath.getZones(tempVd, prevConns.v1, prevConns.v2)
							: Pre225.Pre225FlowPath.getZones(prevConns.v1, prevConns.v2);
							Pair<ISchematicRoom, ISchematicRoom> newZones = flowPath.getZones();
							// The zone pair is compared in order: swapping the two zones also
							// counts as a change.
							if (!prevZones.equals(newZones)) {
								lwarnings.add(new Warning(
										String.format(
												Intl.intl("Flow Path, \"%1$s\", was previously connected to zones, \"%2$s\" -> \"%3$s\", but is now connected to zones, \"%4$s\" -> \"%5$s\"."),
												flowPath.getName(),
												prevZones.v1.getName(),
												prevZones.v2.getName(),
												newZones.v1.getName(),
												newZones.v2.getName()
										),
										Intl.intl("Check the connections and adjust if necessary.")
								));
							}
						});
					} catch (Throwable t) {
						TeciLogging.log(LOGGER, t);
						assert false;
					} finally {
						// sort warnings by their text
						lwarnings.sort((first, second) -> first.getWarning().compareToIgnoreCase(second.getWarning()));
						modified |= !lwarnings.isEmpty();
						lwarnings.forEach(warns::addWarning);
					}
				}
			}

			return modified;
		}

		private static class Pre221 {
			@SuppressWarnings("deprecation")
			private static class Pre221SchematicRoom {
				/**
				 * Casts a ray straight down (negative Z) against the given room only, ignoring
				 * wall components. It returns the first hit point, or null when there is none.
				 */
				private static Point3d getZProjectedLoc(ISchematicRoom room, Point3d loc) {
					// start slightly above the given point so the surface below is hit
					Point3d tolLoc = Util3D.add(loc, new Point3d(0d, 0d, 1e-3));
					Collection<GeomUtil.FindResult> isects = GeomUtil.findRoomIsects(Collections.singleton(room), () -> {
					}, tolLoc, Util3D.VEC3D_ZNEG, Double.MAX_VALUE, false, (room1, comp) -> !ISchematicRoom.IWallComponent.class.isInstance(comp));

					if (isects.isEmpty()) {
						return null;
					}

					return isects.iterator().next().p;
				}
			}

			@SuppressWarnings({"deprecation", "unchecked"})
			private static class Pre221FlowPath {
				private static UnitDouble getGeometryElevation(FlowPath fp) {
					return Pre221FlowPathUtil.getGeometryElevation(fp.getConnection(FlowPath.ConnectionProps.START));
				}

				// Floor path, where the start has no wall and both ends share a component: the end
				// becomes the zone one floor below the start point, or ambient. If the start is a
				// ceiling, the pair becomes (found zone, ambient). For wall paths, a start wall
				// with the same component on both ends gives (component, ambient), and a missing
				// wall on either end gives INVALID_ZONES.
				private static Pair<ISchematicRoom, ISchematicRoom> getZones(EvdatorData vd, FlowPath.Connection c1, FlowPath.Connection c2) {
					ISchematicRoom startComp = c1.comp();
					ISchematicRoom endComp = c2.comp();
					if (startComp == null || endComp == null) {
						return FlowPath.INVALID_ZONES;
					}

					if (isFloorPath(c1, c2)) {
						// flow path across floor surface
						if (vd == null) {
							// The floor case needs a model for the downward search, so without one
							// the zones are invalid.
							return FlowPath.INVALID_ZONES;
						}
						endComp = Pre221FlowPathUtil.getRoomBelow(vd, startComp, c1.p());
						if (endComp == null) {
							endComp = FlowPath.AMBIENT_ZONE;
						}

						// flipped if on the ceiling
						if (startComp.getType() == ISchematicRoom.Type.CEILING) {
							startComp = endComp;
							endComp = FlowPath.AMBIENT_ZONE;
						}
					} else {
						ISchematicRoom.IWallComponent startWall = c1.wall();

						// on ceiling or floor along a boundary wall.
						if (startWall != null && startComp == endComp) {
							return new Pair<>(startComp, FlowPath.AMBIENT_ZONE);
						}

						// validate walls
						ISchematicRoom.IWallComponent endWall = c2.wall();
						if (startWall == null || endWall == null) {
							// invalid wall connection
							return FlowPath.INVALID_ZONES;
						}
					}

					return new Pair<>(startComp, endComp);
				}

				// A floor path: the start has no wall and both ends lie on the same component.
				private static boolean isFloorPath(FlowPath.Connection c1, FlowPath.Connection c2) {
					return c1.wall() == null && c1.comp() == c2.comp();
				}
			}

			private static class Pre221FlowPathUtil {
				/**
				 * Elevation of the start point above the surface under it. Example: a start z of
				 * 3.5 above a projected surface at 3.0 gives 0.5. Any missing start location,
				 * component or wall gives 0.
				 */
				private static UnitDouble getGeometryElevation(FlowPath.Connection conn) {
					Point3d startLocation = conn.p();
					ISchematicRoom startComp = conn.comp();
					ISchematicRoom.IWallComponent startWall = conn.wall();

					if (startLocation == null || startComp == null || startWall == null) {
						// flow paths only connected to mass/virtual surfaces
						return new UnitDouble(0d, Geometry.LENGTH_UNIT);
					}

					double projZ = getProjectedLoc(startComp, startLocation);
					double startElevation = startLocation.getZ() - projZ;

					return new UnitDouble(startElevation, Geometry.LENGTH_UNIT);
				}

				/**
				 * Falls back in order: the surface hit below the point, then the working Z of the
				 * room's floor, then the point's own z, which makes the elevation 0.
				 */
				private static double getProjectedLoc(ISchematicRoom room, Point3d loc) {
					Point3d proj = Pre221SchematicRoom.getZProjectedLoc(room, loc);
					if (proj != null) {
						return proj.z;
					}

					// Try using current floor
					Floor level = room.getLevel();
					if (level != null) {
						return level.getWorkingZ().get(Geometry.LENGTH_UNIT);
					}

					// Fallback on same elevation
					return loc.z;
				}

				@SuppressWarnings({"deprecation", "null"})
				private static ISchematicRoom getRoomBelow(EvdatorData vd, ISchematicRoom room1, Point3d point1) {
					Objects.requireNonNull(vd);
					Collection<GeomUtil.FindResult> rooms = GeomUtil.findRooms(vd, () -> {
					}, point1, Util3D.VEC3D_ZNEG, Double.MAX_VALUE, 1, false, (r, c) -> r != room1 && !(c instanceof ISchematicRoom.IWallComponent) && isDirectlyBelow(room1, r));
					if (rooms.isEmpty()) {
						return null;
					}

					ISchematicRoom first = rooms.iterator().next().room;
					return first.getType() == ISchematicRoom.Type.ZONE ? first : null;
				}

				/**
				 * True only when room2's floor index is room1's minus one. Example: indices 2 and
				 * 1 give true. A floor missing from the list (index -1) gives false.
				 */
				private static boolean isDirectlyBelow(ISchematicRoom room1, ISchematicRoom room2) {
					Floor floor1 = getLevel(room1);
					if (floor1 == null) {
						return false;
					}
					Floor floor2 = getLevel(room2);
					if (floor2 == null) {
						return false;
					}
					EvdatorData md = Objects.requireNonNull(room1.getDomain());
					int index1 = md.floors.indexOf(floor1);
					int index2 = md.floors.indexOf(floor2);
					return index1 >= 0 && index2 >= 0 && index2 == index1 - 1;
				}

				@SuppressWarnings("deprecation")
				private static Floor getLevel(ISchematicRoom obj) {
					if (obj == null) {
						return null;
					}
					return obj.getLevel();
				}
			}
		}

		private static class Pre225 {
			@SuppressWarnings("deprecation")
			private static class Pre225FlowPath {
				private static Pair<ISchematicRoom, ISchematicRoom> getZones(FlowPath.Connection begin, FlowPath.Connection end) {
					return getZones(begin.comp(), end.comp(), begin.wall(), end.wall(), isVertical(begin.wall(), begin.p(), end.wall(), end.p()));
				}

				/**
				 * Vertical means neither end is on a wall and both ends share x and y.
				 */
				private static boolean isVertical(
						ISchematicRoom.IWallComponent wall1, Point3d p1,
						ISchematicRoom.IWallComponent wall2, Point3d p2
				) {
					if (wall1 != null || wall2 != null) {
						return false;
					}

					if (!eq2d(p1, p2)) {
						return false;
					}

					return true;
				}

				/**
				 * Compares only x and y, each within 1e-9.
				 */
				private static boolean eq2d(Point3d p1, Point3d p2) {
					// manually configured different tolerance
					return theUtil.eq(p1.x, p2.x, 1e-9) && theUtil.eq(p1.y, p2.y, 1e-9);
				}

				/**
				 * Vertical with the same component on both ends gives (start, ambient), or
				 * (ambient, ambient) on a ceiling. Vertical from a ceiling to another component
				 * gives (end, ambient). A non-vertical path with a start wall on a single
				 * component gives (component, ambient). A missing wall gives INVALID_ZONES. Every
				 * other case gives (start, end).
				 */
				private static Pair<ISchematicRoom, ISchematicRoom> getZones(ISchematicRoom startComp, ISchematicRoom endComp, ISchematicRoom.IWallComponent startWall, ISchematicRoom.IWallComponent endWall, boolean vertical) {
					if (startComp == null || endComp == null) {
						return FlowPath.INVALID_ZONES;
					}

					if (vertical) {
						// flow path across floor surface
						if (startComp == endComp) {
							endComp = FlowPath.AMBIENT_ZONE;
							if (startComp.isCeiling()) {
								startComp = FlowPath.AMBIENT_ZONE;
							}
						} else if (startComp.isCeiling()) {
							// flipped if on the ceiling
							startComp = endComp;
							endComp = FlowPath.AMBIENT_ZONE;
						}
					} else if (startWall != null && startComp == endComp) {
						// on ceiling or floor along a boundary wall
						return new Pair<>(startComp, FlowPath.AMBIENT_ZONE);
					} else if (startWall == null || endWall == null) {
						return FlowPath.INVALID_ZONES;
					}

					return new Pair<>(startComp, endComp);
				}

				/**
				 * Return the multiplier for this {@link FlowPath} based on its components.
				 * <p>
				 * A valid overwritten multiplier is returned as stored. Otherwise, if the {@link FlowPath} type
				 * {@link FlowElement#POWERLAW_MODEL} is {@link PowerlawModel#LEAKAGE_AREA} and both ends are connected,
				 * the multiplier is a length or an area depending on the {@link FlowElement#LEAKAGE_AREA_TYPE}. Note that
				 * a multiplier is 1 in all other cases.
				 *
				 * @return the multiplier for this flow path
				 */
				private static UnitDouble getMultiplier(FlowPath flowPath) {
					EvdatorData vd = flowPath.getDomain();
					// getDomain is also used inside the patch lookup below, so the path must still
					// belong to a model.
					assert vd != null; // not disconnected from model
					if (flowPath.get(FlowPath.OVERWRITE_MULTIPLIER) && flowPath.isValidOverwriteMultiplier()) {
						return flowPath.get(FlowPath.STORED_MULTIPLIER);
					} else {
						FlowElement fe = flowPath.getFlowElement();
						// leakage area model?
						if (fe.get(FlowElement.POWERLAW_MODEL) != PowerlawModel.LEAKAGE_AREA) {
							// no, return multiplier as 1
							return new UnitDouble(1, Unit.ONE);
						} else {
							// yes
							if (flowPath.get(FlowPath.START_COMP) == null || flowPath.get(FlowPath.END_COMP) == null) {
								// not connected from both ends, can't compute the leakage area multiplier
								return new UnitDouble(1, Unit.ONE);
							} else {
								// Collects the geometry for a compute function (the length or the
								// area measure). The function receives the start model, the
								// neighbouring models, a search point and a direction, and returns
								// the value with its geometry.
								Function<QuadFunction<Model, List<Model>, Point3d, Vector3d, Pair<Double, IGeom>>, Pair<Double, IGeom>> calcMult = compute -> {
									// check connected face, if available. Compute intersection
									TriFunction<ISchematicRoom, ISchematicRoom.IWallComponent, Point3d, Model> getModel = (room, wall, pt) -> {
										// get face from patch connection geometry rather than the wall as that is what we
										// use for the connection check. The wall is used if no patch exists.
										if (wall == null) {
											return room.getModel();
										} else {
											ISchematicRoom.IPatch patch = FlowPath.subdivide(flowPath.getDomain(), room, wall, pt);
											Pair<Model, Face> nmt = patch != null
											? patch.toNmt(room, false)
											: wall.toNmt(room, false);
											if (nmt == null) {
												return null;
											} else if (nmt.v1.getFaces().size() == 1) {
												return nmt.v1;
											} else {
												Model tmodel = new Model();
												tmodel.addFace(nmt.v2);
												return tmodel;
											}
										}
									};

									// returned when no start geometry is found
									Pair<Double, IGeom> invalid = new Pair<>(0d, EmptyGeom.INSTANCE);
									ISchematicRoom.IWallComponent wall1 = flowPath.get(FlowPath.START_WALL);
									ISchematicRoom.IWallComponent wall2 = flowPath.get(FlowPath.END_WALL);

									// Neither end on a wall: the neighbours are the zones on the
									// floor below that overlap the start room, and the search runs
									// upward (+Z).
									if (wall1 == null && wall2 == null) {
										ISchematicRoom startComp = flowPath.get(FlowPath.START_COMP);
										Point3d startLocation = flowPath.get(FlowPath.START_LOCATION);

										Model startModel = getModel.apply(startComp, null, startLocation);
										if (startModel == null) {
											return invalid;
										}
										List<Model> models = new ArrayList<>();

										// check rooms on the level below
										models.addAll(Pre225FlowPathUtil.getRoomsBelow(startComp).stream().map(ISchematicRoom::getModel).toList());

										return compute.apply(startModel, models, startLocation, Util3D.VEC3D_ZPOS);
									} else {
										// wall to wall connection...
										boolean direction = flowPath.get(FlowPath.DIRECTION);
										// DIRECTION picks which end is treated as the start side.
										FlowPath.ConnectionProps c1 = (direction)
										? FlowPath.ConnectionProps.START
										: FlowPath.ConnectionProps.END;
										Point3d startLocation = flowPath.get(c1.location);
										ISchematicRoom startComp = flowPath.get(c1.comp);
										ISchematicRoom.IWallComponent startWall = flowPath.get(c1.wall);
										// only check the side we are on
										Model startModel = getModel.apply(startComp, startWall, startLocation);
										if (startModel == null) {
											return invalid;
										}

										if (wall1 != null && wall2 != null) {
											// single flowpath on wall connection
											Face startFace = startModel.getFaces().iterator().next();

											boolean[] thisAdded = {false};
											List<FlowPath> sibs = FlowPathUtil.getWallFlowPaths(startComp, startWall);
											// get component props that aren't on the same wall!
											List<Model> models = new ArrayList<>();

											// Adds the model of a sibling's end that lies on
											// another wall. Siblings whose start-side point falls
											// outside the start face are skipped, except this path
											// itself.
											BiConsumer<FlowPath, FlowPath.ConnectionProps> addOtherWall = (other, otherSide) -> {
												Point3d ptOnStartRoom = other.get(otherSide.opposite().location);
												// only add siblings connected to start wall Face
												if (other != flowPath && startModel.testPointOnFace(startFace, ptOnStartRoom).outside) {
													// not connected to start wall
													return;
												}

												Model model = getModel.apply(other.get(otherSide.comp), other.get(otherSide.wall), other.get(otherSide.location));
												if (model != null) {
													if (other == flowPath) {
														// don't pass search location on if this corresponds to a single flow path
														thisAdded[0] = true;
													}

													models.add(model);
												}
											};

											// Ends lying on the start wall are skipped, so only
											// the far sides contribute.
											for (FlowPath fp : sibs) {
												if (!wall1.equals(startWall)) {
													addOtherWall.accept(fp, FlowPath.ConnectionProps.START);
												}

												if (!wall2.equals(startWall)) {
													addOtherWall.accept(fp, FlowPath.ConnectionProps.END);
												}
											}

											// populate models along other walls on current models surface
											Point3d searchLocation = (thisAdded[0] && models.size() == 1) ? null : startLocation;
											return compute.apply(startModel, models, searchLocation, null);
										} else {
											// on a boundary
											return compute.apply(startModel, List.of(), startLocation, null);
										}
									}
								};

								LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
								LeakageAreaTypeInfo laTypeInfo = new LeakageAreaTypeInfo(laType);
								// The leakage area type chooses one supplier: the unit multiplier
								// 1, a length in metres or an area in square metres. The last two
								// run the geometry search above.
								return laTypeInfo.get(
										() -> new UnitDouble(1, Unit.ONE),
										() -> {
											Pair<Double, IGeom> lengthM = calcMult.apply(FlowPathUtil::getLengthInfo);
											return new UnitDouble(lengthM.v1, SI.METER);
										},
										() -> {
											Pair<Double, IGeom> areaM2 = calcMult.apply(FlowPathUtil::getAreaInfo);
											return new UnitDouble(areaM2.v1, SI.METER.pow(2));
										}
								);
							}
						}
					}
				}
			}

			@SuppressWarnings("deprecation")
			private static class Pre225FlowPathUtil {
				@SuppressWarnings("UnusedReturnValue")
				private static Floor getLevel(ISchematicRoom obj) {
					if (obj == null) {
						return null;
					}
					return obj.getLevel();
				}

				/**
				 * Searches a box spanning room1's x and y bounds, extended down to the working Z
				 * of the floor one index lower. It keeps zones other than room1 that sit on that
				 * floor. An empty list results when room1 has no floor or is on the lowest floor.
				 */
				private static List<ISchematicRoom> getRoomsBelow(ISchematicRoom room1) {
					EvdatorData md = room1.getDomain();

					Point3d pMin = room1.getBounds().getMin();
					Point3d pMax = room1.getBounds().getMax();

					Floor floor1 = getLevel(room1);
					if (floor1 == null) {
						return Collections.emptyList();
					}

					int i1 = md.floors.indexOf(floor1);

					Floor floor2 = getLevel(md, i1 - 1);
					if (floor2 == null) {
						return Collections.emptyList();
					}
					// Lowering only pMin's z widens the box downward while its x and y stay those
					// of room1.
					pMin.z = floor2.getWorkingZ().get(Geometry.LENGTH_UNIT);
					return new ArrayList<>(md.geomLocation.getLocator().find((ITest) new AABox(pMin, pMax), SchematicRoom.class, (r) -> (room1 != r) && (r.getType() == ISchematicRoom.Type.ZONE) && isOnLevel(r, floor2), 1));
				}

				/**
				 * Returns the floor whose index equals index by scanning the flattened floors;
				 * null for a negative or unmatched index.
				 */
				private static Floor getLevel(EvdatorData md, int index) {
					if (index < 0) {
						return null;
					}

					for (Floor floor : md.floors.flatten(Floor.class)) {
						if (md.floors.indexOf(floor) != index) {
							continue;
						}

						return floor;
					}

					return null;
				}

				/**
				 * Checks if the given room is on the specified Floor level
				 *
				 * @param r1 the room to check
				 * @param level the target level
				 *
				 * @return true if the room has a level and it equals the given level
				 */
				private static boolean isOnLevel(ISchematicRoom r1, Floor level) {
					Floor toCheck = getLevel(r1);
					if (toCheck == null || level == null) {
						return false;
					}
					// A room without a floor, or a null level, has already returned false above.
					return toCheck.equals(level);
				}
			}
		}
	}
}
