package evdator.io;

import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;

/**
 * Supported responses to save file conversion updates
 * 
 *
 */
public interface IInputStreamFeatureHandler {  
  ISession newSession();
  
  public static interface ISession {
    /**
     * Applies updates that should always get applied prior to other conversions
     * 
     * @param responseHandler
     * @param warns
     * @param md
     * @param streamVersion
     * @return if the model has been modified
     */
    default boolean applyAlwaysFirstUpdates(
        EvdatorOIS.DecisionMaker responseHandler,
        WarningReport warns,
        EvdatorData md,
        int streamVersion) {return false;}
    
    /**
     * Applies updates to the model
     * 
     * @param updateVersion
     * @param streamVersion
     * @param decisionMaker
     * @param changes 
     * @param warns 
     * @param vd 
     * @return true if the model was modified
     */
    boolean applyVersionUpdates(
        int updateVersion,
        int streamVersion,
        EvdatorOIS.DecisionMaker decisionMaker,
        EvdatorOIS.ChangeTracker changes,
        WarningReport warns,
        EvdatorData vd);
    
    /**
     * Applies updates that should always get applied after other conversions
     * 
     * @param responseHandler
     * @param warns
     * @param md
     * @param streamVersion
     * @return if the model has been modified
     */
    default boolean applyAlwaysPostUpdates(
        EvdatorOIS.DecisionMaker responseHandler,
        WarningReport warns,
        EvdatorData md,
        int streamVersion) {return false;}    
    
    default void registerLegacyClass(LegacyDictionary dic) {}
    
    /**
     * Specifies whether an object when read in from file should
     * get resolved to another object
     * 
     * @param vntsFileVersion
     * @param o
     * @return true if {@link #getResolveObject(Object)} should supply the replacement
     */
    default boolean isResolveObject(int vntsFileVersion, Object o) {return false;}
    
    /**
     * Returns object to use in place of the one resolved from file.
     * 
     * @param o the object read
     * @return new object
     */
    default Object getResolveObject(Object o) {return o;}
  }
}
