/*
 * Holds a named material: surface attributes (IMatAttrs, whose channel textures carry images) plus
 * a physical width and height. It persists in two ways: Java serialization of the attributes and
 * size, and an XML property file written by save and read back by load. load runs the file through
 * loadProps, which upgrades older layouts before the Material is built. makeImagesHashable
 * produces a HashMaterial key for content-based lookup, while equals itself is identity-only.
 * Setters fire changedEvt so listeners see edits, and ICompElement support exposes only the name.
 */
package merlin.data.material;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.image.IImage;
import melvotra.image.ImageManager;
import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.MatUtil;
import melvotra.scene3d.geom.Texture;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.Sets;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

public class Material
	extends NamedMerlinObj
	implements IMaterial, ICompElement
{
	/**
	 * Versions of the XML property layout; the ordinal is what is stored under "version", so new
	 * constants have to be appended at the end.
	 */
	private enum PropVersion
	{
		VERSION_0000,
		VERSION_0001,
		VERSION_0002;
		
		/**
		 * Returns the last constant, currently VERSION_0002 (ordinal 2); save writes it and
		 * loadProps upgrades to it.
		 */
		public static PropVersion curr()
		{ return values()[values().length-1]; }
	}
	
	private static final long serialVersionUID = 1;

	/**
	 * A file with no version entry reads as 0, the oldest layout, so loadProps migrates it.
	 */
	private static final TypedProp<Integer> PROP_VERSION = new TypedProp<>("version", PropVersion.VERSION_0000.ordinal());
	private static final TypedProp<String> PROP_MAT_NAME = new TypedProp<>("name", String.class);
	private static final TypedProp<UnitDouble> PROP_WIDTH = new TypedProp<>("width", new UnitDouble(1, SI.METER));
	private static final TypedProp<UnitDouble> PROP_HEIGHT = new TypedProp<>("height", new UnitDouble(1, SI.METER));
	
	// Deprecated, now stored with UnitDouble
	private static final TypedProp<String> PROP_UNITS = new TypedProp<>("length_unit", SI.METER.toString());
	
	/**
	 * The only property reported by getPropTypes; getProperty and setProperty handle NAME and
	 * nothing else.
	 */
	public static final Set<Object> ALL_PROPS = Sets.<Object>fromArrayLHS(NamedMerlinObj.NAME);
	
	private UnitDouble d_width, d_height;
	private IMatAttrs d_material;
	
	public Material(String name, IMatAttrs mat)
	{ this(name, mat, PROP_WIDTH.defVal, PROP_HEIGHT.defVal); }
	
	public Material(String name, IMatAttrs mat, UnitDouble width, UnitDouble height)
	{
		super(name);
		d_material = mat;
		d_width = width;
		d_height = height;
	}
	
	/**
	 * Identity only; content comparison is done by HashMaterial.
	 */
	@Override public boolean equals(Object obj)
	{ return obj == this; }
	
	@Override public Material clone()
	{
		try {
			Material clone = (Material)super.clone();
			return clone;
		} catch(Throwable t) {
			// rethrow always throws, so this throw is never reached; it only ends the method for
			// flow analysis.
			throw rethrow(t);
		}
	}
	
	/**
	 * Get a HashMaterial wrapping a copy of this Material with all the
	 *  IImage objects replaced with hashable images.
	 * Useful for hashing.
	 */
	public HashMaterial makeImagesHashable()
	{
		Material result = clone();
		// The hashable-image attributes are set on the clone only, and HashMaterial then compares
		// and hashes them.
		result.d_material = MatUtil.makeImagesHashable(d_material);
		return new HashMaterial(result);
	}

	public List<IImage> getImages()
	{
		// Images are collected in MatChannel order, skipping untextured channels; setImages
		// consumes a list in this same order.
		List<IImage> images = new ArrayList<>();
		for(MatChannel chnl: MatChannel.values())
		{
			Texture tex = d_material.getTexture(chnl);
			if(tex != null)
				images.add(tex.image);
		}
		return images;
	}
	
	public void setImages(List<IImage> images) throws IOException
	{
		// An empty list, or attributes that are not MatAttrs, leave the material unchanged and
		// fire no event.
		if(images.isEmpty() || !(d_material instanceof MatAttrs)) return;
		
		MatAttrs dmat = (MatAttrs)d_material;
		int ix = 0;
		for(MatChannel chnl: MatChannel.values())
		{
			Texture tex = d_material.getTexture(chnl);
			if(tex != null)
			{
				// The i-th textured channel takes images.get(i); fewer images than textured
				// channels throws IndexOutOfBoundsException, and extra images are ignored.
				IImage newImg = images.get(ix++);
				// Only the image is swapped; mode, wrap, border colour and UV set are kept from
				// the old texture.
				tex = new Texture(newImg, tex.mode, tex.wrap, tex.borderColor, tex.uvSet);
				dmat = dmat.applyTexture(chnl, tex);
			}
		}
		d_material = dmat;
		
		changedEvt();
	}
	
	public void setAttributes(IMatAttrs mat)
	{
		d_material = mat;
		changedEvt();
	}
	
	@Override public IMatAttrs getAttributes()
	{ return d_material; }

	public BufferedImage getBufferedImage(MatChannel chnl)
	{
		Texture tex = d_material.getTexture(chnl);
		return tex != null ? tex.image.toBufferedImage() : null;
	}
	
	public UnitDouble getWidth()
	{ return d_width; }
	
	protected void setWidth(UnitDouble width)
	{ d_width = width; changedEvt(); }
	
	public UnitDouble getHeight()
	{ return d_height; }
	
	protected void setHeight(UnitDouble height)
	{ d_height = height; changedEvt(); }
	
	public void setSize(UnitDouble width, UnitDouble height)
	{
		// changedEvt is skipped when both sizes already equal the new ones.
		if(d_width.equals(width) && d_height.equals(height)) return;
		
		d_width = width;
		d_height = height;
		changedEvt();
	}
	
	public boolean isValid()
	{
		// Any textured channel with an invalid image makes the whole material invalid; a material
		// with no textures is valid.
		for(MatChannel chnl: MatChannel.values())
		{
			Texture tex = d_material.getTexture(chnl);
			if(tex != null && !tex.image.isValid())
				return false;
		}
		return true;
	}
	
	public static BufferedImage makeSafe(BufferedImage img)
	{
		if(img == null) return null;
		
		// Redraws into an opaque TYPE_INT_RGB image of the same size, so any alpha channel is
		// dropped.
		BufferedImage compat = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = compat.createGraphics();
		g2d.drawImage(img, null, 0, 0);
		g2d.dispose();
		return compat;
	}
	
	@Override public String toString()
	{
		StringBuffer sb = new StringBuffer("[[Texture]");
		sb.append("name=");
		sb.append(getName());
		sb.append(" ");
		for(MatChannel chnl: MatChannel.values())
		{
			// Unsupported channels are omitted, and a texture is shown by its image file name
			// without the directory.
			if(!MatUtil.isSupported(d_material, chnl)) continue;

			Color c = d_material.getColor(chnl);
			Texture tex = d_material.getTexture(chnl);
			sb.append(chnl.name());
			sb.append(": ");
			
			if(c != null)
			{
				sb.append("color=");
				sb.append(c.toString());
				sb.append(" ");
			}
			
			if(tex != null)
			{
				sb.append("tex=");
				sb.append(new File(tex.image.getFilename()).getName());
				sb.append(" ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	private static final int VERSION = 1;
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		// readObject reads in the same order: version int, attributes, width, height.
		oos.writeInt(VERSION);
		
		if(oos instanceof IPropertySet)
		{
			IPropertySet ips = (IPropertySet)oos;
			// Flags the stream so textures are cached in it; a plain ObjectOutputStream cannot
			// take the flag, so only a warning is printed.
			ips.set(Texture.PROP_CACHE_IN_STREAM, true);
		}
		else
			System.err.println("Texture not saved with material: ObjectOutputStream was not an IPropertySet.");
		
		oos.writeObject(d_material);
		oos.writeObject(d_width);
		oos.writeObject(d_height);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// Version
		ois.readInt();
		
		// The version int read above is discarded; the fields must be read in the order
		// writeObject wrote them.
		d_material = (IMatAttrs)ois.readObject();
		d_width = (UnitDouble)ois.readObject();
		d_height = (UnitDouble)ois.readObject();
	}
	
	/**
	 * Save material to the given directory, with filename 'filename'.
	 */
	public void save(File dir, String filename) throws IOException
	{
		TeciProps tp = new TeciProps();
		tp.set(PROP_MAT_NAME, getName());
		// Stores the current layout version, so load skips every migration step for files written
		// here.
		tp.set(PROP_VERSION, PropVersion.curr().ordinal());
		tp.set(PROP_WIDTH, getWidth());
		tp.set(PROP_HEIGHT, getHeight());
		
		// Image references are stored as paths relative to dir, and load resolves them again
		// against its own dir argument.
		getAttributes().save(tp, img -> {
			File file = new File(img.getFilename());
			return FilenameManager.getRelativeFilename(dir, file, false, true);
		});
		
		File f = new File(dir, filename);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			tp.storeToXML(fos, null);
		} catch(Throwable t) {
			// Any non-IO failure is wrapped, so callers only handle IOException; the stream is
			// closed in finally either way.
			if(t instanceof IOException)
				throw (IOException)t;
			else
				throw new IOException(t);
		} finally {
			if(fos != null) fos.close();
		}
	}
	
	public static Material load(File dir, String filename) throws IOException
	{
		File propsFile = new File(dir, filename);
		TeciProps tp = loadProps(propsFile);
		String name = tp.getString(PROP_MAT_NAME);
		// Without a stored name, the first element of the split file name is used, e.g. brick.xml
		// gives brick.
		if(name == null)
			name = FilenameManager.splitFilename(filename)[0];
		UnitDouble width = tp.getUnitDouble(PROP_WIDTH);
		UnitDouble height = tp.getUnitDouble(PROP_HEIGHT);
		
		IMatAttrs matAttrs = IMatAttrs.load(tp, fn -> {
			File file = new File(dir, fn);
			// Each stored image reference is resolved against dir and loaded through ImageManager.
			return ImageManager.getImage(file.getAbsolutePath(), 3, 0);
		});
		
		return new Material(name, matAttrs, width, height);
	}
	
	private static TeciProps loadProps(File infoFile) throws IOException
	{
		try(InputStream is = new FileInputStream(infoFile)) {
			TeciProps tp = new TeciProps();
			tp.loadFromXML(is);
			
			// A missing version reads as 0. Both upgrade blocks test this original value, so a
			// version-0 file gets the version-1 rewrite and then the default specular colour.
			int version = tp.getInt(PROP_VERSION);
			if(version < PropVersion.VERSION_0001.ordinal())
			{
				// Old, stand-alone texture
				String name = FilenameManager.splitFilename(infoFile.getName())[0];
				tp.set(PROP_MAT_NAME, name);

				// Store width, height both as UnitDouble: More verbose, but less ambiguous
				Unit lenUnit = getLenUnit(tp);
				double width, height;
				// Old files kept width and height as plain numbers in length_unit; the fallback is
				// the 1 m default converted to that unit, e.g. about 3.28 when the unit is feet.
				width = tp.getDouble((String)PROP_WIDTH.key, PROP_WIDTH.defVal.getValue(lenUnit));
				height = tp.getDouble((String)PROP_HEIGHT.key, PROP_HEIGHT.defVal.getValue(lenUnit));
				// Example: length_unit "1" and width 2 become UnitDouble(2, foot).
				tp.set(PROP_WIDTH, new UnitDouble(width, lenUnit));
				tp.set(PROP_HEIGHT, new UnitDouble(height, lenUnit));
				tp.remove(PROP_UNITS);
				
				// Update version
				tp.set(PROP_VERSION, PropVersion.curr().ordinal());

				// The old format held a single texture whose image shares the info file's base
				// name, so brick.xml sets diffuse.tex to brick with a white diffuse colour.
				String imgName = infoFile.getName();
				imgName = FilenameManager.splitFilename(imgName)[0];
				tp.set("diffuse.tex", imgName);
				IMatAttrs.DIFFUSE_COLOR.save(tp, i->"", Color.WHITE);
			}
			if(version < PropVersion.VERSION_0002.ordinal())
			{
				// Add the default specular color
				IMatAttrs.SPECULAR_COLOR.save(tp, i->"", IMatAttrs.SPECULAR_COLOR.defVal);
			}
			
			return tp;
		}
	}
	
	/**
	 * Get unit from material properties.
	 * For backward compatibility, does some hokey stuff.
	 */
	private static Unit getLenUnit(TeciProps props)
	{
		String prop = props.getString(PROP_UNITS);
		// No unit entry means metres.
		if(prop == null) return SI.METER;
		final int UNIT_METERS = 0, UNIT_FEET = 1;
		// Legacy numeric codes: "0" is metre and "1" is foot; any other text is parsed as a unit
		// name.
		if(prop.equals(Integer.toString(UNIT_METERS)))
			return SI.METER;
		else if(prop.equals(Integer.toString(UNIT_FEET)))
			return NonSI.FOOT;
		
		try {
			Unit u = Unit.valueOf(prop);
			// A parsed unit that is not a length, or text that fails to parse, is reported on
			// stderr and falls back to metres.
			if(!UnitDouble.areCompatible(u, SI.METER))
			{
				String msg = String.format(Intl.intl("Incompatible unit: %s"),
					prop);
				System.err.println(msg);
			}
			else return u;
		} catch(IllegalArgumentException iae) {
			String txt = String.format(Intl.intl("Unrecognized unit: %s"), prop);
			System.err.println(txt);
		}
		return SI.METER;
	}
	
	// ICompElement Support
	@Override public Object getProperty(Object property)
	{
		// The key is compared by reference against NAME; any other key yields NOT_SUPPORTED.
		if(property == NAME) return getName();
		else return NOT_SUPPORTED;
	}
	
	@Override public <T> void setProperty(Object property, T value)
	{
		// Writes to any other property are ignored; a non-String value for NAME throws
		// ClassCastException.
		if(property == NAME)
			setName((String)value);
	}
	
	@Override public Set<Object> getPropTypes(int options)
	{ return ALL_PROPS; }
	
	/** Rethrow any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{ throw (T)thrown; }
}
