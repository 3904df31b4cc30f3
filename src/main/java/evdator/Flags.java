/*
 * Defines shared option constants, each built from three identifier strings, a default value and a
 * conversion function; both Boolean options default to false.
 */
package evdator;

import thunderheadeng.Option;

public class Flags {
		
	public static final Option<String> EXAMPLE_FLAG = new Option<String>(
			"evdator.example.flag",
			"EXAMPLE_FLAG",
			"example_flag",
			"",
			String::valueOf
	);

	public static final Option<Boolean> EXPORT_PRJ_ENABLE = new Option<Boolean>(
			"evdator.export.prj.enable",
			"VNTS_EXPORT_PRJ_ENABLE",
			"export_prj_enable",
			false,
			Boolean::valueOf
	);

	public static final Option<Boolean> EXPORT_IFC_ENABLE = new Option<Boolean>(
			"export.ifc.enable",
			"EXPORT_IFC_ENABLE",
			"export_ifc_enable",
			false,
			Boolean::valueOf
	);

}
