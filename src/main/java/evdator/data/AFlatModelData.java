/*
 * Base for model objects whose property values all live in one PropertySet field. PROPDEFS_STORAGE
 * gives PropertyDefs a getter for that field and a setter that installs a fresh empty set. reset
 * clears the set and re-applies each supported property's default. merge combines sets only
 * between objects of the exact same class.
 */
package evdator.data;

import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.feature.props.PropertyDefs;

/**
 * Model data whose properties are stored in a single serialized {@link PropertySet}.
 */
public abstract class AFlatModelData extends AMerlinObj
	{
	static final long serialVersionUID = 1L;
	
	@SuppressWarnings("unchecked")
	protected static <T extends AFlatModelData>
	PropertyDefs<T> newPropertyDefs(Class<T> objType, PropertyDefs<? super T>... props)
		{return PropertyDefs.defsRoot(objType, PROPDEFS_STORAGE);}

	protected static final PropertyDefsFramework.IStorage<AFlatModelData> PROPDEFS_STORAGE = 
			PropertyDefs.serializedOnly(
					obj -> obj.d_properties,
					obj -> obj.d_properties = new PropertySet()
					);
	
	private PropertySet d_properties = new PropertySet();
	
	/**
	 * Only LOCAL_ONLY props are restored to defVal. The clear and the re-sets run between
	 * pauseUpdates and resumeUpdates.
	 */
	public void reset() {pauseUpdates();
		//remove the properties and set their default value
		d_properties.clear();
		for(TypedProp prop : getSupportedProps(IMerlinObj.SupportMode.LOCAL_ONLY))
			set(prop, prop.defVal);
	//end operation
	resumeUpdates();}
	
	public boolean merge(AFlatModelData props)
		{
		// A subclass instance also fails this check, so merge returns false and leaves this object
		// unchanged.
		if(!getClass().equals(props.getClass()))
			return false;
		d_properties.merge(props.d_properties);
		// changedEvt is called with no arguments after a successful merge.
		changedEvt();
		return true;
		}
	
	@Override
	public AFlatModelData clone()
		{return((AFlatModelData) super.clone());}
	
	public boolean isDefined(TypedProp<?> prop)
		{return(d_properties.isDefined(prop));}
	}
