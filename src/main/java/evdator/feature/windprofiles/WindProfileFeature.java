/*
 * Registers the wind profile tree with root, group and profile entry points, a paste handler, a
 * project writer and a Model menu item that opens the manager. showDlg builds WindProfileMgrDlg
 * over a WindProfileManager for the model's current root and blocks until the dialog closes.
 * PrjWriter declares Order.FIRST, numbers the profiles from 1 in flattened tree order, and writes
 * each profile's table of points.
 */
package evdator.feature.windprofiles;

import java.util.Map;

import javax.swing.ImageIcon;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EntryPointHelper;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.MenuItemOp;
import evdator.actions.ShortcutInfo;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.data.EvdatorData;
import evdator.data.value.APiecewiseFunction1d;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.IPrjDataWriter;
import evdator.gui.guiUtil;
import evdator.io.contamx.PrjData;

/**
 * Wind profiles: the wind pressure coefficient of a wall by the angle of the wind to it, used by
 * exterior flow paths and duct terminals. Edited in their manager dialog (Model menu).
 */
public class WindProfileFeature {
	public static final CompositeFeatureGuid<WindProfileRoot, WindProfile> GUID = new CompositeFeatureGuid<>("WindProfile.data",
			WindProfileRoot.class, WindProfile.class);
	public static final int SEQ_IX = 53;
	public static final ImageIcon s_icon_windProfile = guiUtil.loadMerlinIcon("windprofile16.png", 16);

	public static Feature create() {
		DefaultCompositeDataModel<WindProfileRoot, WindProfile> data = new DefaultCompositeDataModel<>(
				() -> new WindProfileRoot(Intl.intl("Wind Profiles")), GUID, SEQ_IX);
		data.addEntryPoint(EntryPointHelper.rootEP(WindProfileRoot.class, s_icon_windProfile, Intl.intl("Wind Profile Root")));
		data.addEntryPoint(EntryPointHelper.groupEP(GUID, WindProfileRoot.WindProfileNode.class, WindProfileRoot.PROP_TYPES, s_icon_windProfile,
				Intl.intl("Wind Profile Group")));
		data.addEntryPoint(EntryPointHelper.objectEP(GUID, WindProfile.class, WindProfile.PROP_TYPES, s_icon_windProfile, Intl.intl("Wind Profile")));
		// The menu op is at position 30 of the "model" node and passes a null init, so the dialog
		// selects the first profile.
		return new Feature(data, new WindProfileOISHandler(), new DefaultPasteHandler(WindProfileRoot.class), new PrjWriter(),
				new MenuItemOp("model", 30, Intl.intl("Wind Profiles...,-,Edit the wind profiles"), "editWindProfiles", ShortcutInfo.Category.MODEL,
						(app, md) -> showDlg(app, md, null)));
	}

	/** Shows the manager of the wind profiles with init selected (the first one for null). */
	public static void showDlg(EvdatorApp app, EvdatorData md, WindProfile init) {
		WindProfileMgrDlg dlg = new WindProfileMgrDlg(app.getMainFrame(), app);
		// The manager is built over the root held by the model at the time of the call.
		dlg.init(md, new WindProfileManager(md.getComponentData(GUID)), init);
		dlg.doModal();
	}

	/** The wind profiles of the project: the points of each, angle in degrees and coefficient. */
	private static class PrjWriter implements IPrjDataWriter {
		@Override
		public Order getOrder() {
			return Order.FIRST;
		}

		@Override
		public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
			for (WindProfile wp : md.getComponentData(GUID).flatten(WindProfile.class)) {
				PrjData.WindProfile out = new PrjData.WindProfile(wp);
				prjData.windProfileList.add(out);
				// The number is set after the add, so it is the 1-based position: the first
				// profile gets 1, the third gets 3.
				out.nr = prjData.windProfileList.size();
				out.name = wp.getName();
				out.desc = wp.get(WindProfile.DESC);
				// The curve type chosen for the profile is written as its project line-type code.
				out.type = wp.get(WindProfile.GRAPH_TYPE).prjLineType;
				// Only the table's input points are written, as plain numbers through Unit.ONE,
				// each as an (angle, coefficient) pair; no fitted curve points are written.
				for (APiecewiseFunction1d.Entry e : wp.get(WindProfile.FUNC).toPiecewise(Unit.ONE).getInput())
					out.points.add(new Pair<>(e.x.getValue(Unit.ONE), e.y.getValue(Unit.ONE)));
			}
			// The count is set after the loop, so it equals the number of records added.
			prjData.nwpf = prjData.windProfileList.size();
		}
	}
}
