/*
 * Dialog that edits one device through a DevicePnl built from the given editor. If the editor
 * enables custom records, the panel goes in a tab beside an Advanced tab whose CustomFDSPanel has
 * its types kept in step with the editor's custom types. If the editor allows previews and the
 * user preference is on, a split pane adds an FDS record preview that is rebuilt on every observed
 * change. load pushes a device into both panels and keeps it as the base for previews; previews
 * save into a clone of that device, so the loaded object changes only through save.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.devices.IDevice;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.FDSRecordPreviewPanel;
import melvotra.gui.InvisibleSplitPane;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;

import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

public class DeviceDlg<T extends IDevice> extends guiDialog {
	private static final long serialVersionUID = -6407963949610169818L;
	
	private final DevicePnl<T> d_pnl;
	private final CustomFDSPanel d_customPnl;
	private final FDSRecordPreviewPanel d_previewPnl;
	private final int d_advancedIx;
	private T d_loaded = null;
	
	public DeviceDlg(JFrame owner, PyroMod pyMod, Class<T> type, IDevcEditor<T> editor) {
		super(owner, editor.getDesc(), 9);
		
		d_pnl = new DevicePnl<T>(pyMod, type, editor, 3);

		guiPanel panel = this.getDialogPane();
		panel.setLayout(new BorderLayout());
		
		Component topPanel = null;
		if (editor.getCustomEnabled()) {
			d_pnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			d_customPnl = new CustomFDSPanel(6);
			JTabbedPane tabs = new JTabbedPane();
			tabs.add(Intl.intl("Properties"), d_pnl);
			// The tab count is read before the Advanced tab is added, so it equals that tab's
			// index.
			d_advancedIx = tabs.getTabCount();
			tabs.add(ADVANCED, d_customPnl);
			// Any tab switch resets the Advanced title to plain text, clearing the italic marker
			// set by updateCustomTypes.
			tabs.addChangeListener(evt->tabs.setTitleAt(d_advancedIx, ADVANCED));
			topPanel = tabs;
			
			// Non-reentrant change listener
			final Semaphore customLock = new Semaphore(1);
			panel.addObserver((o,arg)->{
				// If we can't grab the lock then we're in the middle of another one, which means this is the 
				// result of an event we triggered with "updateCustomTypes" so don't do this now
				// Otherwise we would get an infinite loop
				if (!customLock.tryAcquire()) return;
				
				// Wait until this finishes before releasing the lock
				SwingUtilities.invokeLater(()->{
					// The lock is released only after updateCustomTypes has run on the event
					// thread, so observer calls it causes in the meantime fail tryAcquire and are
					// dropped.
					this.updateCustomTypes(tabs);
					customLock.release();
				});
			});

			// Load a default device to dump everything into the custom panel
			d_customPnl.load(Arrays.asList(new IDevice[] {editor.create()}));
			// Runs the first type sync directly, since no observer event has fired yet.
			updateCustomTypes(tabs);
		} else {
			topPanel = d_pnl;
			d_customPnl = null;
			d_advancedIx = -1;
		}
		
		// Both the editor and the user's preference must allow previews.
		final boolean previewOk = 
				editor.getPreviewEnabled()
				&& PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW);
		if (!previewOk) {
			d_previewPnl = null;
			panel.add(topPanel, BorderLayout.CENTER);
		} else {
			Set<String> previewTypes = editor.getFDSPreviewTypes();
			// Only rendered records whose type is in the editor's preview type set are shown.
			Predicate<FDSRenderRecord> recFilter = r->previewTypes.contains(r.getType());
			d_previewPnl = new FDSRecordPreviewPanel(
					FDS.newRenderer(
							EltaBex.getApp().getMediator(),
							EltaBex.getApp().getFDSRenderProps(),
							FDSRenderer.RENDER_ORIGIN.DEFAULT),
								recFilter);
			d_previewPnl.setRenderDeps(true);
			JSplitPane splitPane = 
					new InvisibleSplitPane(JSplitPane.VERTICAL_SPLIT, true, topPanel, d_previewPnl);
			panel.add(splitPane, BorderLayout.CENTER);
			// Every change the dialog pane reports queues a new preview.
			panel.addObserver((evt,args)->this.preview());
			this.preview();
		}
		this.setResizable(true);
	}
	
	private void updateCustomTypes(JTabbedPane tabs) {
		Collection<String> types = d_pnl.getDevcEditor().getCustomTypes();
		boolean modified = d_customPnl.setTypes(types);
		if (modified) {
			// Italics on the Advanced title mark that setTypes reported a change in the custom
			// types.
			tabs.setTitleAt(d_advancedIx, "<html><i>" + ADVANCED);
		}
	}
	
	public void load(T devc) {
		d_pnl.load(devc);
		if (d_customPnl != null) d_customPnl.load(Arrays.asList(new IDevice[] {devc}));
		
		d_loaded = devc;
		this.preview();
	}
	
	public T save(T devc) {
		// The device panel may return a different object from the one passed in, so the custom
		// panel saves into the returned result.
		T result = d_pnl.save(devc);
		if (d_customPnl != null) d_customPnl.save(Arrays.asList(new IDevice[] {result}));
		return result;
	}
	
	
	private void preview() {
		if (d_previewPnl == null) return;
		// No preview is built while the dialog's data fails validation.
		if (!getDialogPane().validateData(false, false)) return;
		SwingUtilities.invokeLater(()->{
			try {
			T devc = null;
			if (d_loaded != null) {
				// A clone keeps the loaded device untouched; when nothing is loaded, null is
				// passed to save.
				devc = (T)d_loaded.clone();
			}
			devc = this.save(devc);
			d_previewPnl.setRecord(devc, true);
			} catch(Throwable t) {
				System.err.println("[02338fc] FDS Preview Failed: " + t.getMessage());
				t.printStackTrace();
			}
		});
	}
	
	private static final String ADVANCED = Intl.intl("Advanced");
	
}
