package evdator.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.util.theUtil;

import evdator.data.IMerlinObj;
import evdator.geom.IMerlinGeomSrc;

/**
 * A schematic element that can be connected to other schematic elements and supplies geometry.
 */
public interface ISchematicObj extends IMerlinObj, IMerlinGeomSrc {
	
	Collection<? extends ISchematicObj> getConnections();
	
	/**
	 * Keeps only the connections that are instances of type.
	 */
	default <T> Collection<? extends T> getConnections(Class<T> type) {
		return theUtil.filter(getConnections(), type);
	}
	
	/**
	 * The type filter runs first, so the predicate only ever sees T instances.
	 */
	default <T> Collection<? extends T> getConnections(Class<T> type, Predicate<T> filter) {
		return theUtil.filter(getConnections(type), filter);
	}
	
	/**
	 * Returns whether a given type of object can be connected to this object.
	 * 
	 * @param costype The type of the connecting object.
	 * @return True if an object of the given type can be connected, false otherwise
	 */
	boolean hasOpenSpots(Class<? extends ISchematicObj> costype);
	
	/**
	 * Disconnects this from the object <c>conn</c>.
	 * @param conn
	 */
	void disconnectFrom(ISchematicObj conn);
	
	/**
	 * Connects <c>conn</c> to this.
	 * @param conn
	 * @see #hasOpenSpots(Class)
	 */
	void connectTo(ISchematicObj conn);

	void writeTopology(ObjectOutputStream oos) throws IOException;
	
	void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException;
	
	/**
	 * 
	 * @return true if a change in topology was detected, false otherwise
	 */
	boolean updateTopo();
}
