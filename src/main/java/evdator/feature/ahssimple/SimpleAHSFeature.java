package evdator.feature.ahssimple;

import java.util.Map;

import javax.swing.ImageIcon;

import org.jscience.physics.units.SI;

import thunderheadeng.util.TypedProp;

import evdator.EntryPointHelper;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.MenuItemOp;
import evdator.actions.ShortcutInfo;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.IPrjDataWriter;
import evdator.gui.guiUtil;
import evdator.io.contamx.PrjData;

/**
 * Simple air handling systems, which the AHS zone points of the rooms supply and return air to.
 * Edited in their manager dialog (Model menu); the model always has the default system.
 */
public class SimpleAHSFeature {
	public static final CompositeFeatureGuid<SimpleAHSRoot, SimpleAHS> GUID = new CompositeFeatureGuid<>("SimpleAHS.data", SimpleAHSRoot.class,
			SimpleAHS.class);
	public static final int SEQ_IX = 59;
	public static final ImageIcon ICON = guiUtil.loadMerlinIcon("ahs16.png", 16);

	public static Feature create() {
		DefaultCompositeDataModel<SimpleAHSRoot, SimpleAHS> data = new DefaultCompositeDataModel<>(SimpleAHSRoot::new, GUID, SEQ_IX);
		data.addEntryPoint(EntryPointHelper.rootEP(SimpleAHSRoot.class, ICON, Intl.intl("Air Handling System Root")));
		data.addEntryPoint(EntryPointHelper.groupEP(GUID, SimpleAHSRoot.SimpleAHSNode.class, Composite.PROP_TYPES, ICON, Intl.intl("Air Handling System Group")));
		EntryPointHelper<SimpleAHS> ahsEp = data.addEntryPoint(EntryPointHelper.objectEP(GUID, SimpleAHS.class, SimpleAHS.PROP_TYPES, ICON,
				Intl.intl("Air Handling System")));
		// AHS zone points without a system of their own fall back to the default one, so it stays
		ahsEp.canDelete = (vd, ahs) -> ahs.isDefault() ? new Exception(Intl.intl("The default air handling system cannot be deleted.")) : null;
		return new Feature(data, new SimpleAHSOISHandler(), new DefaultPasteHandler(SimpleAHSRoot.class), new PrjWriter(),
				new MenuItemOp("model", 30, Intl.intl("Air Handling Systems...,-,Edit the air handling systems"), "editAirHandlingSystems",
						ShortcutInfo.Category.MODEL, (app, md) -> showDlg(app, md, null)));
	}

	/** Shows the manager of the systems with init selected. */
	public static void showDlg(EvdatorApp app, EvdatorData md, SimpleAHS init) {
		SimpleAHSManagerDlg dlg = new SimpleAHSManagerDlg(app.getMainFrame(), app);
		dlg.init(md, new SimpleAHSManager(md.getComponentData(GUID)), init);
		dlg.doModal();
	}

	/**
	 * A record per system. The solver takes the systems' supply and return to be direct (no zones
	 * are made for them), so zr and zs stay 0.
	 */
	private static class PrjWriter implements IPrjDataWriter {
		@Override
		public Order getOrder() {
			return Order.BEFORE_NORMAL;
		}

		@Override
		public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
			for (SimpleAHS ahs : md.getComponentData(GUID).flatten(SimpleAHS.class)) {
				PrjData.Ahs out = new PrjData.Ahs(ahs);
				prjData.ahsList.add(out);
				out.nr = prjData.ahsList.size();
				out.name = ahs.getName();
				out.desc = ahs.get(SimpleAHS.DESC);
				out.minOA = ahs.get(SimpleAHS.MINIMUM_OA_FLOW).getValue(SI.KILOGRAM.divide(SI.SECOND));
			}
			prjData.nahs = prjData.ahsList.size();
		}
	}
}
