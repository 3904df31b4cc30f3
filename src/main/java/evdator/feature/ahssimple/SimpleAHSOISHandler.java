/*
 * Upgrades Simple AHS data while an older stream is read. Each stream gets its own Session, and
 * the reader offers it version updates through applyVersionUpdates.
 */
package evdator.feature.ahssimple;

import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

/**
 * Handles version updates of Simple AHS data when reading a stream.
 *
 */
public class SimpleAHSOISHandler implements IInputStreamFeatureHandler
{
  /**
   * Handle version updates.
   *
   * @see evdator.io.IInputStreamFeatureHandler#newSession()
   */
  @Override
  public ISession newSession()
  {
    return new Session();
  }

  /** @see evdator.io.IInputStreamFeatureHandler.ISession */
  private static class Session implements ISession
  {
    @Override
    public boolean applyVersionUpdates( int updateVer, int streamVer, //
        EvdatorOIS.DecisionMaker responseHandler, //
        EvdatorOIS.ChangeTracker changes, WarningReport warns, //
        EvdatorData vd )
    {
      // For example, when update 212 is applied to a stream at version 210, a new root is
      // installed under the feature GUID. That root already holds the global default system. A
      // stream at 212 or later, or any other update number, is left unchanged and the method
      // returns false.
      if (updateVer == 212 && streamVer < 212) {
        SimpleAHSRoot rootData = new SimpleAHSRoot();
        vd.setComponentData(SimpleAHSFeature.GUID, rootData);
        return true;
      }
      return false;
    }

  }
}
