package evdator.treeview;

import evdator.EntryPointFactory;

/** Access to the tree entry points of objects. */
public class Util {
	@SuppressWarnings("unchecked")
	public static TVEntryPoint<Object> getEP(Object obj) {
		return (TVEntryPoint<Object>) EntryPointFactory.get(obj).tvEntryPoint;
	}
}
