/*
 * Assembles the source/sink feature into a single Feature. It builds the parts for shared
 * source/sink elements, then a composite data model keyed by GUID with root, group and object
 * entry points. It also builds the source/sink parts: stream upgrades, project writer, ribbon,
 * scene item, creation tool and paste handler. All of these are passed to the Feature along with a
 * link that ties visibility to a floor. The problem check is not passed to the Feature; the helper
 * registers it while create runs.
 */
package evdator.feature.sourcesink;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.data.schematics.SimError;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.guiUtil;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.feature.comps.VisibilityLink;

/**
 * Source/sink feature
 */
public class SourceSinkFeature {
    
    /**
     * Keys this feature's component data, with SourceSinkRoot as the root type and SourceSink as
     * the member type; the stream upgrades and the visibility link look the data up through it.
     */
    public static final CompositeFeatureGuid<SourceSinkRoot, SourceSink> GUID = new CompositeFeatureGuid<>(
            "SourceSink.data", SourceSinkRoot.class, SourceSink.class); //$NON-NLS-1$
    public static final int SEQ_IX = 57;
    /**
     * Loaded once when the class initializes, at 16 pixels, and shared by the entry points and the
     * scene filter action.
     */
    public static final ImageIcon ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(SourceSink.class, "icons/source-sink.svg"), 16); //$NON-NLS-1$
    
    public static Feature create() {
        
        // Elements
        SourceSinkElementData elementData = new SourceSinkElementData();
        SourceSinkElementOISHandler elementOIS = new SourceSinkElementOISHandler();
        SourceSinkElementPrjWriter elementPrjWriter = new SourceSinkElementPrjWriter();
        EditSourceSinkElementOp editElementOp = new EditSourceSinkElementOp();
        EditSourceSinkElementMgrOp editElementMgrOp = new EditSourceSinkElementMgrOp();
        // The element ribbon is given the edit operation's UI hook, so edits started from the
        // ribbon run through that same operation.
        ISelectionRibbon elementRibbon = ISelectionRibbon.newDefaultSelectionRibbon(
                SourceSinkElement.class,
                editElementOp.uiHook);
        // Paste handlers are bound to a root class: this one to the element root, the later one to
        // SourceSinkRoot.
        PasteHandler elementPasteHandler = new DefaultPasteHandler(SourceSinkElementRoot.class);
        
        // data
        DefaultCompositeDataModel<SourceSinkRoot, SourceSink> d = new DefaultCompositeDataModel<>(SourceSinkRoot::new, GUID, SEQ_IX);
        // entry points
        d.addEntryPoint(EntryPointHelper.rootEP(SourceSinkRoot.class, ICON, Intl.intl("Source/Sink Root")));
        // The group entry point targets the nested SourceSinkNode type, not the root.
        d.addEntryPoint(EntryPointHelper.groupEP(GUID, SourceSinkRoot.SourceSinkNode.class,
                SourceSinkRoot.SourceSinkNode.PROP_TYPES, ICON, Intl.intl("Source/Sink Group")));
        d.addEntryPoint(EntryPointHelper.objectEP(GUID, SourceSink.class, SourceSink.PROP_TYPES, ICON, Intl.intl("Source/Sink")));
        // find problems
        EntryPointHelper<SourceSink> fpHelper = EntryPointHelper.helperEP(SourceSink.class);
        // Returns up to two critical errors for one source/sink, one when ROOM is unset and one
        // when ELEMENT is unset. An object missing both gets both errors, and a complete object
        // gets an empty list.
        fpHelper.getErrors = (data, obj) -> {
            List<SimError> errors = new ArrayList<>();
            // detached source/sink
            if (obj.get(SourceSink.ROOM) == null) {
                errors.add(new SimError(SimError.Level.CRITICAL,
                        String.format(Intl.intl("%s is not connected to any zones."), obj.getName()),
                        Intl.intl("Delete Source/Sink or re-attach to a surface."),
                        obj));
            }
            // no element
            if (obj.get(SourceSink.ELEMENT) == null) {
                errors.add(new SimError(SimError.Level.CRITICAL,
                        String.format(Intl.intl("%s does not have a Source/Sink Element."), obj.getName()),
                        Intl.intl("Delete Source/Sink or set its element."),
                        obj));
            }
            return errors;
        };
        // Registration happens here as a side effect, so the check is active only once create has
        // run.
        fpHelper.register();
        
        // OIS
        SourceSinkOISHandler sourceSinkOIS = new SourceSinkOISHandler();
        // Project writer
        SourceSinkPrjWriter sourceSinkPrjWriter = new SourceSinkPrjWriter();
        // Selection ribbon
        ISelectionRibbon sourceSinkRibbon = new SourceSinkRibbon();
        // Scene item
        SourceSinkSceneItem sourceSinkSceneItem = new SourceSinkSceneItem();
        // New tool
        NewSourceSink newSourceSinkTool = new NewSourceSink();
        // Pasting
        PasteHandler sourceSinkPasteHandler = new DefaultPasteHandler(SourceSinkRoot.class);
        
        return new Feature(
                elementData, elementOIS, elementPrjWriter, editElementOp, editElementMgrOp, new FindSourceSinkForZoneAction(),
                new FindSourceSinkForLevelAction(), elementRibbon, elementPasteHandler,
                d, sourceSinkOIS, sourceSinkPrjWriter, sourceSinkRibbon, sourceSinkSceneItem, newSourceSinkTool, sourceSinkPasteHandler,
                VisibilityLink.linkToFloor(GUID, SourceSink.class, (vd, o) -> (Floor) o.getWithDetails(EvdatorData.LEVEL).orElse(null), s -> s.get(SourceSink.LOCATION).z));
    }
    
}
