package eltabex.gui.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.text.JTextComponent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.util.Util;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.colorscheme.ColorButton;

/**
 * Load/save helpers shared by the model object dialogs (ModelObjectDialog, ObstructionEditor,
 * VentEditor): they move a property of a selection of objects into a field and back, with a
 * selection whose values differ shown as empty text or a mixed check box and left unchanged on
 * save unless the user touched the field.
 */
public final class ModelDialogsUtil {

	/** Client property of a text field: the value loaded, or NON_UNIFORM. */
	private static final String LOADED_KEY = "eltabex.ModelDialogsUtil.loaded";
	/**
	 * This marker is compared by identity, so it can never match a loaded string.
	 */
	private static final Object NON_UNIFORM = new Object();

	private ModelDialogsUtil() {
	}

	//// name

	/** A single object shows its name; several objects show an empty, disabled field. */
	public static void loadName(Collection<? extends IPyroObject> objs, JTextComponent fld) {
		List<INamed> named = named(objs);
		if (named.size() == 1) {
			fld.setText(named.get(0).getName());
			fld.setEnabled(true);
		} else {
			fld.setText("");
			// Several named objects leave the field disabled. With no named object the field stays
			// enabled but is empty. Validation and saving both skip unless exactly one object is
			// named and the field is enabled.
			fld.setEnabled(named.isEmpty());
		}
		// The loaded text is recorded here; saveString compares against it.
		fld.putClientProperty(LOADED_KEY, fld.getText());
	}

	/**
	 * Throws (with a message for the user) when the name in the field cannot be given to the
	 * object: empty, or already used by another object. A new object's name is checked against
	 * all registered names; an edited object may keep its own name. Several objects are not
	 * renamed, so nothing is checked.
	 */
	public static void validateName(PyroMod mod, boolean isNew, Collection<? extends IPyroObject> objs,
			JTextComponent fld) throws Exception {
		List<INamed> named = named(objs);
		// Several objects or a disabled field means no rename, so there is nothing to check.
		if (named.size() != 1 || !fld.isEnabled())
			return;
		// Without a model, the only check is that the name is not blank.
		INamed obj = named.get(0);
		// A new object carries a generated name that is not yet in use; either way the name may
		// stay the object's own but must not be one another object holds.
		if (mod != null)
			Util.validateName(mod, obj, fld.getText());
		else if (fld.getText() == null || fld.getText().trim().isEmpty())
			throw new IllegalArgumentException(Intl.intl("The name may not be empty."));
	}

	/** Renames a single object to the field's (trimmed) text when it differs. */
	public static void saveName(PyroMod mod, boolean isAdd, Collection<? extends IPyroObject> objs,
			JTextComponent fld) {
		List<INamed> named = named(objs);
		if (named.size() != 1 || !fld.isEnabled())
			return;
		INamed obj = named.get(0);
		// The name is trimmed. A blank name or an unchanged name leaves the object as it is.
		String name = fld.getText() == null ? "" : fld.getText().trim();
		if (name.isEmpty() || name.equals(obj.getName()))
			return;
		obj.setName(name);
	}

	//// strings

	public static <ObjT> void loadString(Collection<? extends IPyroObject> objs, JTextComponent fld,
			Composite.IObjectProp<ObjT, String> prop) {
		// An empty selection counts as not supported and shows empty text.
		Object val = objs.isEmpty() ? Composite.NOT_SUPPORTED : Composite.getProperty(prop, objs);
		if (val == Composite.NON_UNIFORM) {
			fld.setText("");
			fld.putClientProperty(LOADED_KEY, NON_UNIFORM);
		} else {
			String s = val instanceof String ? (String) val : "";
			fld.setText(s);
			fld.putClientProperty(LOADED_KEY, s);
		}
	}

	/** Writes the text to all objects, unless they differed on load and the text is unchanged. */
	public static <ObjT> void saveString(Collection<? extends IPyroObject> objs, JTextComponent fld,
			Composite.IObjectProp<ObjT, String> prop) {
		Object loaded = fld.getClientProperty(LOADED_KEY);
		String text = fld.getText() == null ? "" : fld.getText();
		// Values that differed on load and are still blank are left untouched.
		if (loaded == NON_UNIFORM && text.isEmpty())
			return;
		// An unchanged uniform value is not written back. The compare is on untrimmed text.
		if (loaded instanceof String && loaded.equals(text))
			return;
		Composite.setProperty(prop, text, objs);
	}

	//// booleans

	public static <ObjT> void loadBoolean(Collection<? extends IPyroObject> objs, guiMultiStateCheckBox cb,
			Composite.IObjectProp<ObjT, Boolean> prop) {
		Object val = objs.isEmpty() ? Composite.NOT_SUPPORTED : Composite.getProperty(prop, objs);
		if (val == Composite.NON_UNIFORM)
			cb.setState(guiMultiStateCheckBox.MIXED);
		else
			cb.setState(Boolean.TRUE.equals(val) ? guiMultiStateCheckBox.ON : guiMultiStateCheckBox.OFF);
		// The box is disabled when the property is not supported, which includes an empty
		// selection.
		cb.setEnabled(val != Composite.NOT_SUPPORTED);
		cb.setModified(false);
	}

	/** A mixed box leaves the objects as they are; otherwise its state is written to all. */
	public static <ObjT> void saveBoolean(PyroMod mod, Collection<? extends IPyroObject> objs,
			guiMultiStateCheckBox cb, Composite.IObjectProp<ObjT, Boolean> prop) {
		if (cb.isMixed())
			return;
		Composite.setProperty(prop, cb.isSelected(), objs);
	}

	//// colors

	/**
	 * The check box is on when every object has one specified color (the button shows it), off
	 * when none has, mixed otherwise.
	 */
	public static void loadColor(Collection<? extends IPyroObject> objs, guiMultiStateCheckBox cb,
			ColorButton btn) {
		int withColor = 0, without = 0;
		Color first = null;
		boolean same = true;
		for (IPyroObject o : objs) {
			// Objects that are not FDSObject count as neither with nor without a colour.
			if (!(o instanceof FDSObject))
				continue;
			Color c = specifiedColor(((FDSObject) o).getColors());
			if (c == null) {
				++without;
				continue;
			}
			++withColor;
			if (first == null)
				first = c;
			else if (!first.equals(c))
				same = false;
		}
		// Examples: red and red gives ON, red and blue gives MIXED, red and no colour gives MIXED,
		// and no colours at all gives OFF.
		if (withColor > 0 && without == 0 && same)
			cb.setState(guiMultiStateCheckBox.ON);
		else if (withColor == 0)
			cb.setState(guiMultiStateCheckBox.OFF);
		else
			cb.setState(guiMultiStateCheckBox.MIXED);
		// The box is disabled when no FDSObject is selected.
		cb.setEnabled(withColor + without > 0);
		// The button shows white when no object has a colour.
		btn.setColor(first != null ? first : Color.WHITE);
		btn.setEnabled(cb.isSelected());
		cb.addItemListener(e -> btn.setEnabled(cb.isSelected()));
		cb.setModified(false);
	}

	/** On: all objects get the button's color; off: their color is cleared; mixed: unchanged. */
	public static void saveColor(PyroMod mod, Collection<? extends IPyroObject> objs, guiMultiStateCheckBox cb,
			ColorButton btn) {
		if (cb.isMixed())
			return;
		Color color = cb.isSelected() ? btn.getColor() : null;
		for (IPyroObject o : objs) {
			if (!(o instanceof FDSObject))
				continue;
			FDSObject fo = (FDSObject) o;
			Color[] cur = fo.getColors();
			if (color == null) {
				// Clearing writes a one-entry array holding null, and only for objects that
				// currently have a single colour.
				if (specifiedColor(cur) != null)
					fo.setColors(new Color[] { null });
			} else if (cur == null || cur.length != 1 || !Objects.equals(cur[0], color)) {
				// The colour is written only where the object does not already hold exactly that
				// one colour. Per-face colours are replaced.
				fo.setColors(color);
			}
		}
	}

	/** The single color of an object, or null when it has none or one per face. */
	private static Color specifiedColor(Color[] colors) {
		// Per-face colours that are all equal count as one colour: {red, red} gives red, {red,
		// blue} gives null.
		if (colors == null || colors.length == 0)
			return null;
		Color c = colors[0];
		for (Color other : colors)
			if (!Objects.equals(c, other))
				return null;
		return c;
	}

	//// geometry

	/** Bakes each object's node transform into its geometry, where the geometry allows it. */
	public static void bakeTransforms(PyroMod mod, Collection<? extends IPyroObject> objs) {
		for (IPyroObject o : objs) {
			if (!(o instanceof IPyroGeomSrc))
				continue;
			IPyroGeomSrc src = (IPyroGeomSrc) o;
			IGeomNode geom = src.getGeom();
			if (geom == null)
				continue;
			// The same node comes back when no baking is done, so setGeom is called only for a new
			// node.
			IGeomNode baked = geom.bakeIfRecommended();
			if (baked != geom)
				src.setGeom(baked);
		}
	}

	private static List<INamed> named(Collection<? extends IPyroObject> objs) {
		List<INamed> out = new ArrayList<>();
		for (IPyroObject o : objs)
			if (o instanceof INamed)
				out.add((INamed) o);
		return out;
	}
}
