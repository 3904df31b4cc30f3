/*
 * Opens the shared licensing and activation dialog, passing a translated title, the product name
 * and version, a colored top banner with an icon, and the application preferences with the keys
 * for the license directory, license server and server password.
 */
package evdator.gui;

import java.awt.Color;

import javax.swing.JFrame;

import thunderheadeng.license3.TopBanner;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.EvdatorLM;

public class ActivationDlg extends thunderheadeng.license3.ActivationDlg {
	private static final long serialVersionUID = 128935243219437023L;
	
	public ActivationDlg(JFrame owner, EvdatorLM lm) {
		super(owner, lm,
			Intl.intl("Licensing and Activation"),
			"Evdator",
			"Evdator 2026.2.0715",
			new TopBanner(
				"Evdator 2026.2.0715",
		        "",
				new Color(0.7f, 0.4f, 1.0f), guiUtil.loadMerlinIcon("evdator_40x40.png") ),
			EvdatorApp.getApp().getPrefs(),
			MerlinPrefs.KEY_LICENSEDIR_PROP,
			MerlinPrefs.KEY_LICENSESERVER_PROP,
			MerlinPrefs.KEY_LICENSESERVERPWD_PROP);
			}
}
