/*
 * Lays out the licence dialog, then load fills the two location fields and picks a radio button
 * from the preferences, and showStatus shows the licence manager's state. Either radio button
 * makes only its own field editable. The Activate button saves the fields and the choice, restarts
 * the licence manager on the chosen location and shows the new status.
 */
package melvotra.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * The licence dialog of the programs: it shows the licence state (or why there is no licence) and
 * the host ids, and lets the user point at a licence file folder or a licence server; Activate
 * tries it through the LicenseManager and keeps the choice in the preferences. There is no other
 * way to a licence than the licence manager's.
 */
public class ActivationDlg extends guiDialog
{
	private static final long serialVersionUID = 1L;

	/** Where the licence is looked for: "file", "server" or "not_set" (both, server first). */
	public static final TypedProp<String> PROP_LOCATION = new TypedProp<>("License.location", "not_set");

	/**
	 * The caller passes the preference keys for the folder and server entries; only the location
	 * choice uses the fixed PROP_LOCATION key.
	 */
	private final LicenseManager d_lm;
	private final TeciProps d_prefs;
	private final TypedProp<String> d_dirProp;
	private final TypedProp<String> d_serverProp;

	private final guiRadioButton d_fileRB = new guiRadioButton(Intl.intl("License file folder:"));
	private final guiRadioButton d_serverRB = new guiRadioButton(Intl.intl("License server (port@host):"));
	private final guiTextField d_dirFld = new guiTextField("", 24);
	private final guiTextField d_serverFld = new guiTextField("", 24);
	private final JTextArea d_status = new JTextArea(5, 40);

	public ActivationDlg(JFrame owner, LicenseManager lm, String product, Icon icon, TeciProps prefs,
		TypedProp<String> dirProp, TypedProp<String> serverProp, Color color)
	{
		// The dialog has only an OK button, relabelled Close; activation happens through its own
		// button.
		super(owner, String.format(Intl.intl("%s License"), product), OK);
		d_lm = lm;
		d_prefs = prefs;
		d_dirProp = dirProp;
		d_serverProp = serverProp;
		getButton(OK).setText(Intl.intl("Close"));

		JLabel title = new JLabel(String.format(Intl.intl("%s License Activation"), product), icon, JLabel.LEFT);
		title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 4f));
		JPanel head = new JPanel(new BorderLayout());
		head.setBackground(color);
		head.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		head.add(title, BorderLayout.CENTER);
		getContentPane().add(head, BorderLayout.NORTH);

		d_status.setEditable(false);
		d_status.setLineWrap(true);
		d_status.setWrapStyleWord(true);

		new guiButtonGroup(d_fileRB, d_serverRB);
		JButton browse = new JButton(Intl.intl("Browse..."));
		browse.addActionListener(e -> browse());
		JButton activate = new JButton(Intl.intl("Activate"));
		activate.addActionListener(e -> activate());
		// Each listener recomputes both fields, so the deselect and select events of one click end
		// in the same state.
		d_fileRB.addItemListener(e -> updateEnabled());
		d_serverRB.addItemListener(e -> updateEnabled());

		guiPanel pane = getDialogPane();
		GridBagHelper gb = new GridBagHelper(pane);
		gb.addTitle(Intl.intl("License Status"));
		gb.addRow(new JScrollPane(d_status), GridBagHelper.REMAINING, new double[] {1.0, 1.0});
		gb.addTitle(Intl.intl("License Location"));
		gb.addRow(d_fileRB, d_dirFld, 1.0, browse);
		gb.addRow(d_serverRB, d_serverFld, 1.0);
		gb.addRow(new JLabel(), activate, GridBagHelper.Fill.NONE);
		gb.finalizeRows();

		load();
		showStatus();
	}

	private void load()
	{
		d_dirFld.setText(d_prefs.getString(d_dirProp));
		d_serverFld.setText(d_prefs.getString(d_serverProp));
		String loc = d_prefs.getString(PROP_LOCATION);
		// && binds tighter than ||, so the server is chosen when the stored location is server, or
		// when it is not_set and a server entry was stored; e.g. not_set with an empty server
		// entry selects the folder.
		if ("server".equals(loc) || "not_set".equals(loc) && !d_serverFld.getText().isEmpty())
			d_serverRB.setSelected(true);
		else
			d_fileRB.setSelected(true);
		// Run directly so the enabled state matches the selection even if no item event fired.
		updateEnabled();
	}

	private void updateEnabled()
	{
		d_dirFld.setEnabled(d_fileRB.isSelected());
		d_serverFld.setEnabled(d_serverRB.isSelected());
	}

	private void browse()
	{
		JFileChooser fc = new JFileChooser(d_dirFld.getText());
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			d_dirFld.setText(fc.getSelectedFile().getPath());
	}

	/** Tries the chosen location; it is kept in the preferences whether or not it gives a licence. */
	private void activate()
	{
		boolean server = d_serverRB.isSelected();
		// Only the selected field, trimmed, becomes the location; both fields are saved, so the
		// other entry is kept too.
		String location = (server ? d_serverFld : d_dirFld).getText().trim();
		d_prefs.set(d_dirProp, d_dirFld.getText().trim());
		d_prefs.set(d_serverProp, d_serverFld.getText().trim());
		d_prefs.set(PROP_LOCATION, server ? "server" : "file");
		// The licence manager is closed first, then started on the new location; showStatus then
		// reads its new state, including any error.
		d_lm.closeLM();
		d_lm.startLM(location);
		showStatus();
	}

	private void showStatus()
	{
		StringBuilder sb = new StringBuilder();
		// Without a licence, a fixed notice is shown, plus the last error when it is non-empty;
		// host ids follow in both cases.
		if (d_lm.isAuthorized())
			sb.append(d_lm.getDescription());
		else
		{
			sb.append(Intl.intl("No license is available.")).append('\n');
			String err = d_lm.getLastError();
			if (err != null && !err.isEmpty())
				sb.append(err).append('\n');
		}
		sb.append('\n').append(Intl.intl("Host IDs:")).append('\n').append(d_lm.getHostIDs());
		d_status.setText(sb.toString());
		// Red marks a missing licence; the text area's normal colour is set back once authorized,
		// since the same area is reused after each activation.
		d_status.setForeground(d_lm.isAuthorized() ? javax.swing.UIManager.getColor("TextArea.foreground") : Color.RED.darker());
		d_status.setCaretPosition(0);
	}
}
