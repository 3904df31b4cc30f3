package evdator.mv.tools;

import evdator.data.EvdatorData;

/** A model view tool that can only be used while the model holds what it needs. */
public interface IConditionallyEnabledTool {
	boolean isEnabled(EvdatorData vd);
}
