package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiURLLabel;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

import evdator.Intl;
import evdator.EvdatorLM;

public class AboutDlg extends guiDialog {

	private static final long serialVersionUID = -6241127823308207924L;
	
	public AboutDlg(JFrame parent, EvdatorLM licenseMgr, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo) {
		super(parent, "Evdator 2026.2.0715", 1);

		guiPanel overlay = newCanvas(false);
		guiPanel inside = new guiPanel();
		// Alpha 0 lets the canvas's white background show through behind the rows.
		inside.setBackground(new Color(0, 0, 0, 0) );
		overlay.add(inside);
		GridBagHelper overlaygb = new GridBagHelper(inside, true);
		overlaygb.rowSpace = 0;
        overlaygb.addRow(new Object[] {
        	String.format("%s: %s", Intl.intl("Revision"), "2026.2.0715"), 0 });
        
        addEmptyRow(overlaygb);
        {
	        guiLabel pic = new guiLabel(guiUtil.loadMerlinIcon("evdator_logo_title_48.png") );
	        overlaygb.addRow(new Object[] { pic} );
        }
        addEmptyRow(overlaygb);
        
        String company = Intl.intl("Developed by Thunderhead Engineering Consultants, Inc.");
        Component address = init( new guiURLLabel("http://www.softwarevendor.example"));
        
        // The end year comes from the system clock each time the dialog is built, so it is never a
        // fixed value.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        String copyright = String.format(Intl.intl("Copyright (c) 2008-%d All Rights Reserved."), thisYear);
        String localizationCredit = Intl.intl("Localization Credit");
        String license = licenseMgr.getDescription();
        Runtime rt = Runtime.getRuntime();
        // The format string is translated before the numbers are filled in, so a translation must
        // keep the three %d in the same order. Each figure is bytes divided by 1024 twice with the
        // remainder dropped, e.g. 536870912 bytes gives 512.
        String rtLbl = String.format(Intl.intl("Free Java Memory:  %d MB\n"
                +"Java Memory Limit:  %d MB\n"
                +"Java Max Memory:  %d MB"),
			rt.freeMemory() / 1024 / 1024,
			rt.totalMemory() / 1024 / 1024,
			rt.maxMemory() / 1024 / 1024);
        
        overlaygb.addFilledRow(company);
        overlaygb.addFilledRow(address);		
		addEmptyRow(overlaygb);	// 1 blank line
		overlaygb.addFilledRow(copyright);

		// The row is added only when the looked-up text differs from its own key, that is, when
		// the active translation supplies a credit line of its own.
		if (!localizationCredit.equals("Localization Credit"))
			overlaygb.addFilledRow(localizationCredit);
		
        overlaygb.addFilledRow(lbl(license) );
        addEmptyRow(overlaygb);
        overlaygb.addFilledRow(lbl(rtLbl) );
        addEmptyRow(overlaygb);
        
        overlaygb.addTitle(Intl.intl("GPU Information"));
        addEmptyRow(overlaygb);
        
        // The supplier is passed on as is rather than called here, so the panel reads the render
        // info itself.
        GPUInfoPnl gpuPnl = new GPUInfoPnl(getRenderInfo, true);
        overlaygb.addIdentRow(new Object[] { gpuPnl, 0, 1.0 } );
        addEmptyRow(overlaygb);
        
        guiLabel pic2 = new guiLabel(
            thunderheadeng.gui.guiUtil.loadTeciIcon("teci_logo.png") );
        overlaygb.addRow(new Object[] { pic2, 0 } );
        
        addEmptyRow(overlaygb);
        overlaygb.finalizeRows();
        
        getDialogPane().add(overlay, BorderLayout.CENTER);
        
        // Button 1 of the base dialog is reused: setButtons lays out Disclaimer and Credits before
        // it, and it becomes the root pane's default button for Enter.
        JButton ok = this.getButton(1);
        JButton legal = new JButton(Intl.intl("Disclaimer"));
        legal.addActionListener( new ActionListener() {
    		@Override
    		public void actionPerformed(ActionEvent evt) { showDisclaimer(); }	  	 
          } );
        
        JButton credits = new JButton(Intl.intl("Credits"));
        credits.addActionListener( new ActionListener() {
   			@Override
    		public void actionPerformed(ActionEvent e) { showCredits(); }
        } );
        
        this.setButtons(new JComponent[] { legal, credits, ok });
        this.getRootPane().setDefaultButton(ok);
	}
	
	/**
	 * Builds a nested dialog owned by this one, with an indented canvas holding one HTML label,
	 * and shows it through doModal.
	 */
	private void showCredits() {

	    guiDialog dlg = new guiDialog(this, Intl.intl("Credits"), 1);
	    guiPanel canvas = newCanvas(true);
	    GridBagHelper gb = new GridBagHelper(canvas, false);
	    gb.rowSpace = 0;
	
	    String[] libs = new String[] {
	    		"FreeType v2.2.1",
	    		"FTGL v2.15",
		    	"DirectXTex 2025-10-27",
				"DirectXMath 2025-04-03",
		    	"OpenEXR 3.4.4",
		    	"OpenJPH 0.26.0",
		    	"Imath 3.2.2",
	    		"libdeflate 1.25",
				"libmagic 5.46",
				"Dirent 1.26",
				"tre 0.8.0",
				"meshoptimizer 0.25",
	    };
	
	    StringBuilder libStr = new StringBuilder(Intl.intl("Evdator uses the following open source libraries:\n"));
	    
	    // Each name gets a newline and eight spaces in front, and lbl later turns those newlines
	    // into HTML line breaks.
	    for (String lib : libs)
	        libStr.append('\n').append("        ").append(lib);
	    
	    gb.addFilledRow(lbl(libStr.toString()));
	    addEmptyRow(gb);	
	    gb.finalizeRows();
	
	    dlg.getDialogPane().add(canvas, BorderLayout.CENTER);
	    dlg.doModal();
    }
	
	private static final String DISCLAIMER =
	    		"Acme Simulation Labs makes no warranty, expressed or implied, to \n" +
	    		"users of Evdator, and accepts no responsibility for its use. Users of Evdator\n" +
	    		"assume sole responsibility under Federal law for determining the appropriateness\n" +
	    		"of its use in any particular application, for any conclusions drawn from the\n" +
	    		"results of its use, and for any actions taken or not taken as a result of\n" +
	    		"analyses performed using these tools.";
	
	private void showDisclaimer() {
		JOptionPane.showMessageDialog(this, DISCLAIMER, Intl.intl("Disclaimer"), JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * The second cell is 0, as in the other single-item rows added through addRow.
	 */
	private static void addEmptyRow(GridBagHelper gb) {
		gb.addRow(new Object[] { Box.createVerticalStrut(12), 0 } );
	}
	
	private static JComponent lbl(String msg) {
		// Plain-text Swing labels do not break on newlines, so the text is marked as HTML and each
		// newline becomes a br tag.
		msg = "<html>" + msg.replaceAll("[\n]", "<br>");
		return new guiLabel(msg);
	}

	private static<T extends Component> T init(T comp)
	{
		// White with alpha 0 is fully transparent, so the component shows its parent's background.
		comp.setBackground(new Color(1F, 1F, 1F, 0F));
		return comp;
	}
	
	/**
	 * The 6-pixel empty border sits inside the black line and pads the contents away from it.
	 */
	private static guiPanel newCanvas(boolean indentBorder) {
	    guiPanel overlay = new guiPanel();
	    overlay.setBackground(Color.white);
	    Border border = BorderFactory.createLineBorder(Color.black);

	    if (indentBorder)
	        border = BorderFactory.createCompoundBorder(border,
	        BorderFactory.createEmptyBorder(6, 6, 6, 6));

	    overlay.setBorder(border);
	    return overlay;
	}
}
