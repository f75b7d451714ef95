package merlin.gui;

import common.PathfinderLM;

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

import merlin.Intl;
import merlin.Version;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiURLLabel;
import melvotra.scene3d.gui.GPUInfoPnl;
import melvotra.scene3d.nativebuffered.IRenderSurface;

public class AboutDlg extends guiDialog {
	
	/**
	 * @param getRenderInfo callback to fill render info information
	 */
	public AboutDlg(JFrame parent, PathfinderLM licenseMgr, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo) {
		super(parent,Version.FULL_NAME,1);

		// The outer canvas has no inner padding, and the inner panel's fully transparent
		// background lets the canvas white show through behind every row.
		guiPanel overlay = newCanvas(false);
		guiPanel inside = new guiPanel();
		inside.setBackground( new Color(0,0,0,0) );
		overlay.add(inside);

		GridBagHelper overlaygb = new GridBagHelper(inside,true);
		// Row spacing is zeroed, so every visible gap comes from the 12-pixel struts that
		// addEmptyRow inserts.
		overlaygb.d_rowSpace = 0;
		overlaygb.addRow(new Object[] { String.format("%s: %s %s", Intl.intl("Revision"), "2020.4.0902", Version.BITS), 0 } );
		addEmptyRow( overlaygb );
		overlaygb.addRow(new Object[] { new guiLabel(guiUtil.loadMerlinIcon("pathfinder_logo_title_48.png")) } );
        addEmptyRow( overlaygb );
		final String company     = Intl.intl("Developed by Thunderhead Engineering Consultants, Inc.");
		final Component url      = init( new guiURLLabel("http://www.vendor.example") );
		
		final int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		final String copyright   = String.format( Intl.intl("Copyright (c) 2008-%d All Rights Reserved."), thisYear);
		final String localizationCredit = Intl.intl("Localization Credit"); 
		final String license     = licenseMgr.getDescription();
		
		final Runtime rt = Runtime.getRuntime();
		// Each Runtime figure is in bytes and is reduced to whole megabytes by integer division;
		// 1610612736 bytes gives 1536 MB.
		final String rtLbl = String.format(Intl.intl("Free Java Memory:  %d MB\nJava Memory Limit:  %d MB\nJava Max Memory:  %d MB"), rt.freeMemory()/1024/1024, rt.totalMemory()/1024/1024, rt.maxMemory()/1024/1024);

        overlaygb.addFilledRow( company );
		overlaygb.addFilledRow( url );
		addEmptyRow(overlaygb);
		overlaygb.addFilledRow( copyright );
		// The credit row is added only when Intl.intl returns something other than its own key.
		if( !localizationCredit.equals("Localization Credit") )
		    overlaygb.addFilledRow(localizationCredit);
		
		// The license text and the memory text go through lbl, so their newlines render as
		// separate lines instead of one run-on label.
		overlaygb.addFilledRow( lbl(license) );
		
		addEmptyRow(overlaygb);
		overlaygb.addFilledRow( lbl(rtLbl) );
		
		addEmptyRow(overlaygb);
		overlaygb.addTitle(Intl.intl("GPU Information"));
		addEmptyRow(overlaygb);
		// The supplier is handed to the panel as given, so the GPU details come from whatever
		// render surface the caller exposes.
		GPUInfoPnl gpuPnl = new GPUInfoPnl(getRenderInfo, true);
		overlaygb.addIdentRow(new Object[] { gpuPnl, 0, 1.0 });
		addEmptyRow(overlaygb);
		overlaygb.addRow(new Object[] { new guiLabel( melvotra.gui.guiUtil.loadTeciIcon("teci_logo.png") ), 0 } );
		addEmptyRow(overlaygb);
		
	    overlaygb.finalizeRows();
		
		getDialogPane().add(overlay,BorderLayout.CENTER);

		JButton ok = getButton(1);
		
		// add disclaimer and credits buttons
		JButton legal = new JButton(Intl.intl("Disclaimer"));
		legal.addActionListener( new ActionListener() { @Override public void actionPerformed(ActionEvent evt) { showDisclaimer(); } } );
		JButton credits = new JButton(Intl.intl("Credits"));
		credits.addActionListener( new ActionListener() { @Override public void actionPerformed(ActionEvent e) { showCredits(); } } );
		
		// The disclaimer and credits buttons come first and ok last. Making ok the root pane's
		// default button lets Enter close the dialog.
		setButtons(new JComponent[] { legal, credits, ok });
		getRootPane().setDefaultButton(ok);
	}

    private void showCredits() {
        final guiDialog dlg = new guiDialog(this, Intl.intl("Credits"), 1);
        final guiPanel canvas = newCanvas(true);
        final GridBagHelper gb = new GridBagHelper(canvas, false);
        gb.d_rowSpace = 0;

        final String[] libs = new String[] { "FreeImage v3.18.0", "FreeType v2.2.1", "FTGL v2.15", "VTK v6.3.0" };

        final StringBuilder libStr = new StringBuilder(Intl.intl("Pathfinder uses the following open source libraries:\n"));

        // Each library name goes on its own line after eight spaces; lbl later turns those
        // newlines into HTML breaks.
        for (final String lib : libs) {
            libStr.append('\n');
            libStr.append("        ");
            libStr.append(lib);
        }

        gb.addFilledRow(lbl(libStr.toString()));
        addEmptyRow(gb);
        
        final String ack = Intl.intl("Pathfinder includes textures, 3D models, and animations from the following:");
        gb.addFilledRow(ack);
        gb.addRow(new Object[] { "        ", new guiLabel(guiUtil.loadMerlinIcon("axyz_logo32.png")), "(aXYZ design)", 0 });
        gb.addRow(new Object[] { "        ", "GameTextures.com" } );
        
        gb.finalizeRows();

        dlg.getDialogPane().add(canvas, BorderLayout.CENTER);
        dlg.doModal();
    }
    
    private void showDisclaimer() {
        final String msg = 
                "Acme Vendor makes no warranty, expressed or implied, to \n"
              + "users of Pathfinder, and accepts no responsibility for its use. Users of Pathfinder\n"
              + "assume sole responsibility under Federal law for determining the appropriateness\n"
              + "of its use in any particular application, for any conclusions drawn from the\n"
              + "results of its use, and for any actions taken or not taken as a result of\n"
              + "analyses performed using these tools.";
        // Only the title is localized. The disclaimer body is a fixed string with its own hard
        // line breaks.
        JOptionPane.showMessageDialog(this, msg, Intl.intl("Disclaimer"), JOptionPane.INFORMATION_MESSAGE);
    }

	private static void addEmptyRow(GridBagHelper gb) {
		gb.addRow(new Object[] { Box.createVerticalStrut(12), 0 } );
	}

	private static JComponent lbl( String msg ) {
	    // Every newline becomes a break tag inside an HTML label, so "a\nb" becomes
	    // "<html>a<br>b".
	    msg = "<html>" + msg.replaceAll("[\n]", "<br>");
	    return new guiLabel(msg);
	}

	private static <T extends Component> T init(T comp) {
        // A zero alpha makes the background fully transparent, so the link blends into the white
        // canvas.
        comp.setBackground( new Color(1.0f,1.0f,1.0f,0.0f) );
        return comp;
    }

    private static guiPanel newCanvas(boolean indentBorder) {
        final guiPanel overlay = new guiPanel();
        overlay.setBackground( Color.WHITE );
        Border border = BorderFactory.createLineBorder(Color.BLACK);
        // Only the Credits canvas asks for this, which adds 6 pixels of padding inside the black
        // line.
        if (indentBorder)
            border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(6, 6, 6, 6));
        overlay.setBorder(border);
        return overlay;
    }
}
