package evdator.treeview;

import evdator.EntryPointFactory;

/** Access to the tree entry points of objects. */
public class Util {
	public static TVEntryPoint<Object> getEP(Object obj) {
		return EntryPointFactory.get(obj).tvEntryPoint;
	}
}
