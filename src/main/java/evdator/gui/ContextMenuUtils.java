/*
 * Holds the context menu node identifiers, each with a text id, an integer seq and optional
 * initial data.
 */
package evdator.gui;

import evdator.Intl;

public class ContextMenuUtils {
	
	public enum ContextMenuNode {
		
		RESULTS("results", -10, null),
		ENABLE_SELECT("enable-select", 0, null),
		
		ADMIN("admin", 10, null),
		
		VIEWS_SELECT_BY("views-selectby", 20, null),
		COPY_PASTE("copy-paste", 30, null),
		IMPORTED_GEOM_EDIT("imported-geom-edit", 35, null),
		
		CREATE("create", 40, null),
		MODIFY("modify", 50, null),
		VISIBILITY("visibility", 60, null),
		/**
		 * EDIT has no seq, since the field is an Integer and can hold null.
		 */
		EDIT("edit", null, null),
		
		/**
		 * Only these two entries carry initData, a label translated when the enum is first loaded,
		 * and their seq values repeat those of MODIFY and VISIBILITY.
		 */
		SELECT_WITHIN_LEVEL("select-within-level", 50, Intl.intl("Select within Level")),
		SELECT_WITHIN_ZONE("select-within-zone", 60, Intl.intl("Select Connected")),
		
		;
		
		public final Integer seq;
		public final String id;
		public final Object initData;
		
		ContextMenuNode(String id, Integer seq, Object initData) {
			this.id = id;
			this.seq = seq;
			this.initData = initData;
		}
	}
}
