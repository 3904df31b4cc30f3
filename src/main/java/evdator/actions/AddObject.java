/*
 * Static helpers that insert objects into a Composite as one recorded undo entry and can select
 * them afterwards. Each overload passes on to the five-argument form: varargs are wrapped as a
 * list, a missing index means appending after the current members, and a missing flag means
 * select. No overload opens an undo step or takes a lock itself.
 */
package evdator.actions;

import java.util.Arrays;
import java.util.Collection;

import thunderheadeng.gui.framework.UndoFramework;

import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

public class AddObject {
  public static <T extends IMerlinObj> void add(
                                  EvdatorData md,
                                  Composite<? super T> parent, int ix,
                                  T... objs)
  {
    add(md, parent, ix, Arrays.asList(objs));
  }
  
  public static <T extends IMerlinObj> void add(
                                  EvdatorData md,
                                  Composite<? super T> parent, int ix,
                                  Collection<? extends IMerlinObj> objs)
  {
    add(md, parent, ix, objs, true);
  }
  
  public static <T extends IMerlinObj> void add(
                                  EvdatorData md,
                                  Composite<? super T> parent, int ix,
                                  Collection<? extends IMerlinObj> objs,
                                  boolean select)
  {
    //Insert and get undo entry
    UndoFramework.InsertOp<IMerlinObj> op
                          = Undo.global().new InsertOp<>(parent, objs, ix);
    // perform() carries out the insert and returns the entry that lets undo remove the objects
    // again.
    Undo.insertEntry(md, op.perform());

    if (select) {
      // The selection is recorded before it is replaced, so undo restores what was selected
      // before.
      Undo.insertUndoEntry_restoreSelection(md);
      md.selection.set(objs);
    }
  }
  
  public static <T extends IMerlinObj> void add(
                                  EvdatorData md,
                                  Composite<? super T> parent,
                                  Collection<? extends IMerlinObj> objs)
  {
    add(md, parent, objs, true);
  }
  
  public static <T extends IMerlinObj> void add(
                                  EvdatorData md,
                                  Composite<? super T> parent,
                                  Collection<? extends IMerlinObj> objs,
                                  boolean select)
  {
    // The index is the current member count, so with three members the new objects go in at index
    // 3, after the existing ones.
    add(md, parent, parent.getMembers().size(), objs, select);
  }
}
