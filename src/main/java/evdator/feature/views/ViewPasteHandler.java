/*
 * Pastes views and view groups into the view tree. isHandlerFor claims a paste when the property
 * field id is the ViewRoot class name and the object is a View or a view group; pasteApply then
 * renames each matching entry against its future siblings, inserts it at the paste location
 * through CopyPasteUtil, and passes it to the action callback.
 */
package evdator.feature.views;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

import evdator.EvdatorApp;
import evdator.actions.copypaste.CopyPasteUtil;
import evdator.actions.copypaste.PasteHandler;
import evdator.actions.copypaste.PasteHints;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.EvdatorData;

public class ViewPasteHandler implements PasteHandler {
    
    @Override
    public boolean isHandlerFor(IDomainObject obj, String pfieldId) {
        // Both the field id and the object type must match, so a View pasted under any other field
        // id is not claimed here.
        return ViewRoot.class.getName().equals(pfieldId) 
            && ( obj instanceof View || obj instanceof ViewRoot.ViewNode );
    }

    @Override
    public PasteHints getPasteHints(EvdatorData md, IDomainObject pasteObj) {
        // No special hints: a new PasteHints object is returned for every object.
        return new PasteHints();
    }

    @Override
    public void pasteApply(
            EvdatorData md, EvdatorApp app, Predicate<? super IDomainObject> isPasteObj, Consumer<? super IDomainObject> action, 
            Consumer<? super Warning> warnings, Collection<? extends PasteHandler.PasteEntry> entries) 
    {
        for(var e : entries ){
            // Entries holding any other type are skipped.
            if( e.pasteObj() instanceof View || e.pasteObj() instanceof ViewRoot.ViewNode ){
                
                // The paste location is used as the composite that receives the object.
                Composite<IMerlinObj> insertRoot = (Composite<IMerlinObj>)e.pasteLoc();
                // do not add paste object yet
                Collection<INamed> nameSibs = insertRoot.getMembers(INamed.class);
                
                // name consolidation for paste
                CopyPasteUtil.renamePasteObj(nameSibs, e.pasteObj());

                // do the paste
                CopyPasteUtil.pasteIntoAndTransform(md, app, e.pasteObj(), e.hints(), action, insertRoot, -1, true);
                
                // The action is called once per pasted object, after it has been inserted.
                action.accept(e.pasteObj());
            }
        }
    }
    
    
}
