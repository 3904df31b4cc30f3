/*
 * Clears the cached license data and then restarts licensing from preferences.
 * LicenseUtil.clearLicenseCache performs the clearing and calls clearPrefs to reset the stored
 * license directory, server and server password to their defaults. When it returns true, the
 * license manager is closed and restarted. If still unauthorized, the activation dialog opens; if
 * that does not authorize, the app quits.
 */
package evdator.actions;

import javax.swing.JOptionPane;

import thunderheadeng.util.LicenseUtil;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.EvdatorLM;
import evdator.data.EvdatorData;
import evdator.gui.ActivationDlg;

public class ClearLicensesAction extends AMerlinOp {
    public static final UIHook    UI_HOOK = new UIHook(new ClearLicensesAction(), Intl.intl("Clear License Cache..."));

    @Override
    public void run(EvdatorApp app, EvdatorData vd) {
        if (LicenseUtil.clearLicenseCache(EvdatorApp.getApp(), EvdatorLM.getInstance(), this::clearPrefs)) {
            resetLicenseManagerAndReauthorize();
        }
    }
    
    /**
     * A missing app trips the assertion when assertions are enabled; otherwise the prefs are left
     * unchanged.
     */
    private void clearPrefs() {
        EvdatorApp app = EvdatorApp.getApp();
        if (app == null) {
            assert(false);
            return;
        }
        app.getPrefs().set(MerlinPrefs.KEY_LICENSEDIR_PROP, (String)MerlinPrefs.KEY_LICENSEDIR_PROP.defVal);
        app.getPrefs().set(MerlinPrefs.KEY_LICENSESERVER_PROP, (String)MerlinPrefs.KEY_LICENSESERVER_PROP.defVal);
        app.getPrefs().set(MerlinPrefs.KEY_LICENSESERVERPWD_PROP, (String)MerlinPrefs.KEY_LICENSESERVERPWD_PROP.defVal);
    }
    
    private void resetLicenseManagerAndReauthorize() {
        EvdatorApp app = EvdatorApp.getApp();
        if (app == null) {
            assert(false);
            return;
        }
        
        EvdatorLM lm = EvdatorLM.getInstance();
        // The manager is closed before restarting so it rereads the just-reset preferences.
        lm.closeLM();
        lm.startFromPrefs(app.getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP, 
                                          MerlinPrefs.KEY_LICENSESERVER_PROP,
                                          MerlinPrefs.KEY_LICENSESERVERPWD_PROP);
        if (!lm.isAuthorized()) {
            ActivationDlg dlg = new ActivationDlg(app.getMainFrame(), lm);
            dlg.doModal();
        }
        
        // Re-check since the authorization status could have changed if the dialog was invoked
        if (!lm.isAuthorized()) {
            JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("Evdator is not Licensed and will close."), Intl.intl("Evdator (Unlicensed)"), JOptionPane.ERROR_MESSAGE);
            // false is passed as force to quit.
            app.quit(false/*force*/);
        }
    }

}
