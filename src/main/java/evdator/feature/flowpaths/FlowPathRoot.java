/*
 * Forms the top of the flow path tree: a composite of FlowPath members whose groups are
 * FlowPathNode composites, plus a generator that hands out default flow path names. The generator
 * is reset on clear and copied on restoreFrom, so the names it tracks stay in step with the tree's
 * contents. The root and each group write the topology of every deep ISchematicObj member straight
 * after their default serialized fields, and read it back the same way.
 */
package evdator.feature.flowpaths;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.schematics.ISchematicObj;

public class FlowPathRoot extends Composite<FlowPath> {
  private static final long serialVersionUID = 1L;

  private final NameGenerator d_nameGen = new NameGenerator(Intl.intl("flowpath"));

  public FlowPathRoot() {
    super(Intl.intl("Flow Paths"));
  }

  /**
   * Registers the generated name at once, so the next call returns a different one even before a
   * path with this name is added.
   */
  public String nextName() {
    String name = d_nameGen.generateName();
    d_nameGen.registerName(name);
    return name;
  }

  public NameGenerator getNameGenerator() {
    return d_nameGen;
  }

  @Override
  public void clear() {
    super.clear();
    d_nameGen.reset();
  }

  @Override
  public void restoreFrom(Object obj) {
    super.restoreFrom(obj);
    // When the source is not a FlowPathRoot, only the composite contents are restored and the
    // generator keeps its current state.
    if (obj instanceof FlowPathRoot) {
      FlowPathRoot root = (FlowPathRoot)obj;
      d_nameGen.restoreFrom(root.d_nameGen);
    } else
      return;
  }

  @Override
  public Composite<FlowPath> newGroup(String name) {
    return new FlowPathNode(name);
  }

  @Override
  public String getNewGroupName() {
    return Intl.intl("Flow Path Group");
  }

  /**
   * We make the composite read/write itself for our included ISchematicObj's.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Topology is read back in the order writeObject wrote it, so both loops must visit
    // getDeepMembers in the same order or the stream will be misread.
    in.defaultReadObject();
    for (ISchematicObj sobj : getDeepMembers(ISchematicObj.class)) {
      sobj.readTopology(in);
    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    for (ISchematicObj sobj : getDeepMembers(ISchematicObj.class)) {
      sobj.writeTopology(out);
    }
  }

  /**
   * Group node. It creates further FlowPathNode groups, so groups nested at any depth keep this
   * type and its serialization hooks.
   */
  static class FlowPathNode extends Composite<FlowPath> {
    public FlowPathNode(String name) {
      super(name);
    }

    @Override
    public String getNewGroupName() {
      return Intl.intl("Flow Path Group");
    }

    @Override
    public Composite<FlowPath> newGroup(String name) {
      return new FlowPathNode(name);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      for (ISchematicObj sobj : getDeepMembers(ISchematicObj.class)) {
        sobj.readTopology(in);
      }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      for (ISchematicObj sobj : getDeepMembers(ISchematicObj.class)) {
        sobj.writeTopology(out);
      }
    }
  }
}
