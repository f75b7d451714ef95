/*
 * Manages a model's write protection: the static helpers turn it on or off through PyroMod and
 * compare a SHA-256 digest of a typed password with the digest the model holds. AddProtectionDlg
 * gathers the choice of a password and its confirmation, which suits addProtection's argument of
 * either a password or null. RemoveProtectionDlg, when built with checkPassword true, accepts OK
 * only once checkPassword approves the typed text against the application's current model.
 */
package eltabex;

import java.awt.GridLayout;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

/**
 * Write protection of a model: a protected model refuses edits until the protection is removed,
 * which may need a password. Only a hash of the password is kept in the model.
 */
public class WriteProtect {
	/** Protects the model; with a password, that password is needed to remove the protection. */
	public static void addProtection(PyroMod mod, String password) {
		// A null password stores a null hash, so isPasswordProtected then reports false and
		// checkPassword accepts any text.
		mod.setWriteProtected(true, password == null ? null : hash(password));
	}

	public static void removeProtection(PyroMod mod) {
		mod.setWriteProtected(false, null);
	}

	public static boolean isPasswordProtected(PyroMod mod) {
		return mod.getWriteProtectedPassHash() != null;
	}

	/** Whether the password removes the protection of the model. */
	public static boolean checkPassword(PyroMod mod, String password) {
		byte[] stored = mod.getWriteProtectedPassHash();
		// With no stored hash every password passes; otherwise both 32-byte SHA-256 digests must
		// match byte for byte.
		return stored == null || Arrays.equals(stored, hash(password));
	}

	private static byte[] hash(String password) {
		try {
			// A fixed UTF-8 encoding gives the same bytes on every platform, so a digest stored on
			// one machine matches the same password typed on another; every Java platform must
			// provide SHA-256, so the catch is not expected to run.
			return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Asks whether to protect the model, and the optional password. */
	public static class AddProtectionDlg extends guiDialog {
		static final long serialVersionUID = 1L;

		private final JCheckBox d_usePassword = new JCheckBox(Intl.intl("Require a password to remove the protection"));
		private final JPasswordField d_password = new JPasswordField(20);
		private final JPasswordField d_confirm = new JPasswordField(20);

		public AddProtectionDlg(Window owner) {
			super(owner, Intl.intl("Write Protect Model"), OK | CANCEL);
			guiPanel pane = getDialogPane();
			pane.setLayout(new GridLayout(0, 1, 4, 4));
			pane.add(new JLabel(Intl.intl("The model will refuse changes until the protection is removed.")));
			pane.add(d_usePassword);
			pane.add(new JLabel(Intl.intl("Password:")));
			pane.add(d_password);
			pane.add(new JLabel(Intl.intl("Confirm Password:")));
			pane.add(d_confirm);
			d_usePassword.addActionListener(e -> updateEnabled());
			// Runs once at start so both password fields begin disabled, as a new JCheckBox is
			// unticked.
			updateEnabled();
			pack();
			setLocationRelativeTo(owner);
		}

		private void updateEnabled() {
			d_password.setEnabled(d_usePassword.isSelected());
			d_confirm.setEnabled(d_usePassword.isSelected());
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Without the box ticked, any text left in the password fields is ignored.
			if (!d_usePassword.isSelected()) return true;
			if (d_password.getPassword().length == 0) {
				if (showWarn) showInvalidEntryMessage(this, Intl.intl("The password may not be empty."));
				return false;
			}
			// The empty check comes first because two empty fields would match here and be
			// accepted.
			if (!Arrays.equals(d_password.getPassword(), d_confirm.getPassword())) {
				if (showWarn) showInvalidEntryMessage(this, Intl.intl("The passwords do not match."));
				return false;
			}
			return true;
		}

		public boolean getPasswordProtection() {
			return d_usePassword.isSelected();
		}

		public String getPassword() {
			return new String(d_password.getPassword());
		}
	}

	/** Confirms removing the protection, asking for the password where one is set. */
	public static class RemoveProtectionDlg extends guiDialog {
		static final long serialVersionUID = 1L;

		private final boolean d_checkPassword;
		private final JPasswordField d_password = new JPasswordField(20);

		public RemoveProtectionDlg(Window owner, boolean checkPassword) {
			super(owner, Intl.intl("Remove Write Protection"), OK | CANCEL);
			d_checkPassword = checkPassword;
			guiPanel pane = getDialogPane();
			pane.setLayout(new GridLayout(0, 1, 4, 4));
			pane.add(new JLabel(Intl.intl("Remove the write protection of the model?")));
			if (checkPassword) {
				pane.add(new JLabel(Intl.intl("Password:")));
				pane.add(d_password);
			}
			pack();
			setLocationRelativeTo(owner);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Without a password check, the password field was never added to the pane and OK is
			// always accepted.
			if (!d_checkPassword) return true;
			// Checks against the application's current model rather than one passed in, so the
			// dialog belongs to that model.
			PyroMod mod = EltaBex.getApp().getMediator();
			if (checkPassword(mod, new String(d_password.getPassword()))) return true;
			if (showWarn) showInvalidEntryMessage(this, Intl.intl("The password is not correct."));
			return false;
		}
	}
}
