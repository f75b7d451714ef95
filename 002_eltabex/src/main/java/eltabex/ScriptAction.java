/*
 * Turns one plugin JavaScript file into a Swing action. The constructor reads the file as UTF-8
 * and finds an engine. It binds the host objects, evaluates the script once, and copies the
 * globals the script left behind into the action's label, tooltip and icon values. Each click
 * binds the host objects again and either calls `run` or evaluates the stored source anew. A
 * failure is printed and shown in an error dialog rather than thrown. `read` is a separate helper
 * that drains a `Reader` into a string.
 */
package eltabex;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * A tool bar action defined by a plugin script, <install>/plugins/NAME.js (see
 * EltaBex.getCustomActions). The script is run once when the action is made; it may set the
 * globals {@code name} (the action's label, default: the file name without ".js"), {@code tooltip}
 * and {@code icon} (an image file, relative to the script's folder). Clicking the action calls the
 * script's {@code run()} function, or runs the whole script again when it has none. The script
 * sees {@code app} (the EltaBex instance), {@code model} (the current PyroMod) and {@code file}
 * (the script file).
 */
public class ScriptAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private final File d_file;
	private final ScriptEngine d_engine;
	private final String d_source;
	private final boolean d_hasRun;

	/**
	 * @throws IOException     when the script cannot be read
	 * @throws ScriptException when no JavaScript engine is available or the script fails
	 */
	public ScriptAction(File file) throws IOException, ScriptException {
		d_file = file;
		// The source is kept so that a script without a `run` function can be evaluated again on
		// every click.
		d_source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		d_engine = newEngine();
		// `newEngine` returns null when none of the names it tries gives an engine.
		if (d_engine == null)
			throw new ScriptException("No JavaScript engine for plugin " + file);
		// The globals are bound before the first evaluation so that top-level script code can
		// already use `app`, `model` and `file`.
		bind();
		d_engine.eval(d_source);

		// Only a ".js" suffix is stripped: "fire.js" gives "fire", while "fire.txt" stays
		// "fire.txt".
		String base = file.getName().endsWith(".js")
				? file.getName().substring(0, file.getName().length() - 3) : file.getName();
		Object name = d_engine.get("name");
		// A missing, non-string or empty `name` falls back to the file name, so the label is never
		// empty.
		putValue(NAME, name instanceof String && !((String) name).isEmpty() ? (String) name : base);
		Object tip = d_engine.get("tooltip");
		// Without a string `tooltip`, the tooltip repeats the label.
		putValue(SHORT_DESCRIPTION, tip instanceof String ? (String) tip : getValue(NAME));
		Object icon = d_engine.get("icon");
		if (icon instanceof String) {
			File iconFile = new File(file.getParentFile(), (String) icon);
			// An icon path that names no existing file leaves the action without an icon and
			// raises no error.
			if (iconFile.isFile()) {
				putValue(SMALL_ICON, new ImageIcon(iconFile.getPath()));
			}
		}
		Object run = d_engine.get("run");
		// Whether `run` exists is decided once, after the first evaluation. The engine must also
		// be `Invocable`, because `actionPerformed` casts to it before calling `run`.
		d_hasRun = run != null && d_engine instanceof Invocable;
	}

	public File getFile() {
		return d_file;
	}

	private static ScriptEngine newEngine() {
		// Using this class's loader lets the manager find engines on the application's class path.
		ScriptEngineManager mgr = new ScriptEngineManager(ScriptAction.class.getClassLoader());
		// The names are tried in order and the first engine found wins.
		for (String n : new String[] { "nashorn", "javascript", "js" }) {
			ScriptEngine e = mgr.getEngineByName(n);
			if (e != null)
				return e;
		}
		return null;
	}

	private void bind() {
		EltaBex app = EltaBex.getApp();
		d_engine.put("app", app);
		d_engine.put("model", app != null ? app.getMediator() : null);
		d_engine.put("file", d_file);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The globals are bound again on each click, so the script sees the application and
			// mediator current at that moment rather than at load time.
			bind();
			if (d_hasRun)
				((Invocable) d_engine).invokeFunction("run");
			else
				d_engine.eval(d_source);
		} catch (ScriptException | NoSuchMethodException | RuntimeException exc) {
			exc.printStackTrace();
			// With no application instance the dialog has no parent frame.
			JOptionPane.showMessageDialog(EltaBex.getApp() != null ? EltaBex.getApp().getMainFrame() : null,
					String.format(Intl.intl("The plugin %s failed: %s"), d_file.getName(), exc.getMessage()),
					Intl.intl("Plugin Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Reads a script (for callers that show its text). */
	public static String read(Reader r) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		// `read` returns -1 at the end of the stream, which ends the loop; each chunk appends only
		// the `n` characters actually read.
		for (int n; (n = r.read(buf)) > 0;)
			sb.append(buf, 0, n);
		return sb.toString();
	}
}
