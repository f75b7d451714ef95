package eltabex;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.license3.LicenseManager;

/**
 * Shown while the program waits in the queue for a floating licence; it closes when a licence is
 * free. Cancel stops waiting (the program then has no licence and quits).
 */
public class FloatingWaitDlg extends guiDialog {
	static final long serialVersionUID = 1L;

	/** How often the licence server is asked, in ms. */
	private static final int POLL_MS = 2000;

	private final LicenseManager d_lm;
	private final Timer d_timer;

	public FloatingWaitDlg(Window owner, LicenseManager lm) {
		super(owner, Intl.intl("Waiting for a License"), CANCEL);
		d_lm = lm;
		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout(8, 8));
		pane.add(new JLabel(Intl.intl("All licenses are in use. EltaBex is waiting in the queue for a free license.")),
			BorderLayout.NORTH);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		pane.add(bar, BorderLayout.CENTER);
		// The Swing Timer fires on the event thread, so endModal runs there. Every 2 s the server
		// is asked, and the dialog closes with OK once the program has left the queue.
		d_timer = new Timer(POLL_MS, e -> {
			if (!d_lm.inQueue()) endModal(OK);
		});
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	public int doModal() {
		// The timer runs only while the dialog is shown. finally stops it on Cancel and when
		// doModal throws.
		d_timer.start();
		try {
			return super.doModal();
		} finally {
			d_timer.stop();
		}
	}
}
