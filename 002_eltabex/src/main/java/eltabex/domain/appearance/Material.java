package eltabex.domain.appearance;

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

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.NamedPyroObject;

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
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/** The Eltabex Material node 
 */
public class Material extends NamedPyroObject implements IMaterial {
  private static final long serialVersionUID = 1L;

  /** The version of the saved properties
   * @see PropVersion
   */
  private static final TypedProp<Integer> PROP_VERSION = new TypedProp<>("version",0);
  /** The material name, used for display */
  private static final TypedProp<String> PROP_MAT_NAME = new TypedProp<>("name", String.class);


  /** X translation (width) of the drawn surface */
  private static final TypedProp<UnitDouble>
  PROP_WIDTH = new TypedProp<>("width",new UnitDouble(1.0,SI.METER));
  /** Y translation (height) of the drawn surface */
  private static final TypedProp<UnitDouble>
  PROP_HEIGHT = new TypedProp<>("height",new UnitDouble(1.0,SI.METER));
  /** Length unit (as a string) for facility unit coords  */
  private static final TypedProp<String>
  PROP_UNITS = new TypedProp<String>("length_unit", SI.METER.toString());

  /* Instance variables */
  private UnitDouble d_width, d_height;
  private IMatAttrs d_material;


  /** Translates between the various version of properties.
   */
  private enum PropVersion {
    VERSION_0000,
    VERSION_0001,
    VERSION_0002;

    /**
     * Always the last constant, so adding a new version at the end makes it current.
     */
    public static PropVersion curr() { return values()[values().length-1]; }
  }

  public Material(String name, IMatAttrs mat) {
    this(name,mat,PROP_WIDTH.defVal,PROP_HEIGHT.defVal);
  }
  public Material(String name, IMatAttrs mat, UnitDouble width, UnitDouble height) {
    super(name);
    d_material = mat;
    d_width = width;
    d_height = height;
  }


  /* Material info */

  @Override
  public boolean equals(Object obj) {
    // Identity equality; content comparison is done by pseudoEquals and pseudoHashCode instead.
    return obj == this;
  }
  @Override
  public Material clone() {
    // The clone shares d_material, d_width and d_height with the original.
    Material clone = (Material)super.clone();
    return clone;
  }

  /** Tests for reasonable equalities. */
  public boolean pseudoEquals(Material mat) {
    return mat == this || (mat != null
     && getName().equals(mat.getName())
     && d_width.epsilonEquals(mat.d_width, 1e-12)
     && d_height.epsilonEquals(mat.d_height, 1e-12)
     && MatUtil.makeImagesHashable(d_material).equals(MatUtil.makeImagesHashable(mat.d_material)));
  }
  public int pseudoHashCode() {
    return getName().hashCode() + d_width.hashCode() + d_height.hashCode() + MatUtil.makeImagesHashable(d_material).hashCode();
  }


  /* Accessors */
  /** Returns the underlying images */
  public List<IImage> getImages() {
    List<IImage> images = new ArrayList<> ();
    for ( MatChannel chnl : MatChannel.values() ) {
      Texture tex = d_material.getTexture(chnl);
      if ( tex != null )
        images.add(tex.image);
    }
    return images;
  }
  public void setImages(List<? extends IImage> images) throws IOException {
    // The images list must hold one image per channel that has a texture, in MatChannel order; too
    // few throws IndexOutOfBoundsException, and extras are ignored.
    if ( images.isEmpty() || !(d_material instanceof MatAttrs) )
      return;  // No images, or material doesn't support images
    MatAttrs dmat = (MatAttrs)d_material;
    int ix = 0;
    for ( MatChannel chnl : MatChannel.values() ) {
      Texture tex = d_material.getTexture(chnl);
      if ( tex != null ) {
        IImage newImg = images.get(ix++);
        tex = tex.apply(newImg);
        // applyTexture returns a new attributes object, so dmat is reassigned on each channel and
        // stored only after the loop.
        dmat = dmat.applyTexture(chnl, tex);
      }
    }
    d_material = dmat;
    changedEvt();
  }

  /** Updates the texture-only attributes of the material, such as filename & image.
   * @param mat -- The material with updated attributes
   */
  public void setAttributes(IMatAttrs mat) {
    d_material = mat;
    changedEvt();
  }

  @Override
  public IMatAttrs getAttributes() { return d_material; }

  public BufferedImage getBufferedImage(MatChannel chnl) {
    Texture tex = d_material.getTexture(chnl);
    return tex != null ? tex.image.toBufferedImage() : null;
  }

  /** Get the width of the drawn image */
  public UnitDouble getWidth() { return d_width; }
  /** Set the width of the drawn image */
  protected void setWidth(UnitDouble width) {
    d_width = width;
    changedEvt();
  }

  /** Get the height of the drawn image */
  public UnitDouble getHeight() { return d_height; }
  /** Set the height of the drawn image */
  protected void setHeight(UnitDouble height) {
    d_height = height;
    changedEvt();
  }

  /** Sets width and height, firing a single change event if either differs */
  public void setSize(UnitDouble width, UnitDouble height) {
    // Throws NullPointerException if the current width or height is null, as when a loaded file
    // lacks them.
    if ( d_width.equals(width) && d_height.equals(height) )
      return;
    d_width = width;
    d_height = height;
    changedEvt();
  }

  /** Returns true if the underlying image is valid. */
  public boolean isValid() {
    for ( MatChannel chnl : MatChannel.values() ) {
      Texture tex = d_material.getTexture(chnl);
      if ( tex != null && !tex.image.isValid() )
        return false;
    }
    return true;
  }

  /** Copies the image into a plain RGB image */
  public static BufferedImage makeSafe(BufferedImage img) {
    if ( img == null )
      return null;
    // Drawing into a TYPE_INT_RGB image drops any alpha channel and normalizes the pixel layout.
    BufferedImage compat = new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = compat.createGraphics();
    g2d.drawImage(img, null, 0, 0);
    g2d.dispose();
    return compat;
  }

  /** Returns a simple descriptionn  */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("[[Texture]");
		for(MatChannel chnl : MatChannel.values()) {
			if(!MatUtil.isSupported(d_material,chnl))
				continue;
			Color c = d_material.getColor(chnl);
			Texture tex = d_material.getTexture(chnl);
			sb.append(chnl.name());
			sb.append(": ");
			if(c != null) {
				sb.append("color=");
				sb.append(c.toString());
				sb.append(" ");
			}
			if(tex != null) {
				sb.append("tex=");
				sb.append(new File(tex.image.getFilename()).getName());
				sb.append(" ");
			}
		}
		sb.append("]");
    return sb.toString();
  }

  /* Save, Load, & Disk Management */

  /** Serializes the material, asking the stream to cache textures with it. */
  private void writeObject(ObjectOutputStream oos) throws IOException {
    // Read back and ignored by readObject; the field order below must match readObject exactly.
    final int version = 1;
    oos.writeInt(version);
    // Only a stream that is also an IPropertySet can be told to embed texture images; otherwise
    // only the references are written.
    if ( oos instanceof IPropertySet )
      ((IPropertySet)oos).set(Texture.PROP_CACHE_IN_STREAM, true);
    else
      System.err.println("Texture not saved with material: ObjectOutputStream was not an IPropertySet.");
    oos.writeObject(d_material);
    oos.writeObject(d_width);
    oos.writeObject(d_height);
  }
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.readInt();  // stream version; not used
    d_material = (IMatAttrs)ois.readObject();
    d_width = (UnitDouble)ois.readObject();
    d_height = (UnitDouble)ois.readObject();
  }

  /** Saves the data out to directory.  Note that thru <code>dir</code>, this
   * item knows where to save the data, but the filename is used by the
   * application to uniquely identify
   *
   * @param dir -- The directory to save to.  This also where material images are stored.
   * @param filename -- The filenname for the .props file inside the directory.
   * @throws IOException -- If filename cannot be created or written
   */
  public void save(File dir, String filename) throws IOException
  {
    TeciProps tp = new TeciProps();
    tp.set(PROP_MAT_NAME, getName());
    tp.set(PROP_VERSION, PropVersion.curr().ordinal());
    tp.set(PROP_WIDTH,getWidth());
    tp.set(PROP_HEIGHT,getHeight());
    // Image paths are stored relative to dir so the saved folder can be moved as a unit.
    getAttributes().save(tp, (img)-> {
      File file = new File(img.getFilename());
      return FilenameManager.getRelativeFilename(dir, file, false, true);
    });  // Save the material attributes

    File f = new File(dir,filename);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(f);
      tp.storeToXML(fos,null);
    } catch ( Throwable t ) {
			// We want to throw the original exception if possible.
      if ( t instanceof IOException )
        throw (IOException)t;
      else throw new IOException(t);
    } finally {
      // The stream is closed even when storing fails, and a non-IO failure is wrapped so callers
      // see only IOException.
      if ( fos != null )
        fos.close();
    }
  }

  /** Loads the data from a properties file in the directory */
	public static Material load(File dir, String filename)
		throws IOException {

    File propsFile = new File(dir, filename);
    TeciProps tp = loadProps(propsFile);
    String name = tp.getString(PROP_MAT_NAME);
		// Older files have no stored name, so the name falls back to the props filename without
		// its extension.
		if (name == null)
			name = FilenameManager.splitFilename(filename)[0];

    UnitDouble width = tp.getUnitDouble(PROP_WIDTH);
    UnitDouble height = tp.getUnitDouble(PROP_HEIGHT);

		IMatAttrs matAttrs = IMatAttrs.load(tp,
        fn -> {
          File file = new File(dir, fn);
          // Relative texture names are resolved against the material's own directory.
          return ImageManager.getImage(file.getAbsolutePath(), 3, 0);
        });

    return new Material(name, matAttrs, width, height);
  }

	/** Reads the property file; updating versions if necessary.
	 */
  private static TeciProps loadProps(File infoFile) throws IOException {

		// Load the file regardless of its version
    try ( InputStream is = new FileInputStream(infoFile) ) {
      TeciProps tp = new TeciProps();
      tp.loadFromXML(is);  // Will throw IOException on error

			/* Legacy properties processing;  set version to latest */
      final int version = tp.getInt(PROP_VERSION);
      // Version 0 files kept width and height as plain numbers in a separate length unit; they are
      // rewritten as unit values in one step, and PROP_VERSION is set to the current version.
      if ( version < PropVersion.VERSION_0001.ordinal() ) {
        String name = FilenameManager.splitFilename(infoFile.getName())[0];
        tp.set(PROP_MAT_NAME,name);
        Unit lenUnit = getLenUnit(tp);
        // NOTE: important to replace with unit-value pair
        final double width = tp.getDouble((String) PROP_WIDTH.key, PROP_WIDTH.defVal.getValue(lenUnit));
        final double height = tp.getDouble((String) PROP_HEIGHT.key, PROP_HEIGHT.defVal.getValue(lenUnit));
        tp.set(PROP_WIDTH, new UnitDouble(width, lenUnit));
        tp.set(PROP_HEIGHT, new UnitDouble(height, lenUnit));
        tp.remove(PROP_UNITS);
        tp.set(PROP_VERSION, PropVersion.curr().ordinal());

        // Old material template had single texture with fixed-path name; make it diffuse texture!
        String imgName = infoFile.getName();
        imgName = FilenameManager.splitFilename(imgName)[0];
        // A version 0 material's single texture has the same base name as its props file and
        // becomes the diffuse texture.
        tp.set("diffuse.tex", imgName);

        /* Old materials were texture only;  give them a white diffuse color. */
        IMatAttrs.DIFFUSE_COLOR.save(tp,(it)->{return "";},Color.WHITE);
      }
			/* VERSION_0002 added specular color */
			if (version < PropVersion.VERSION_0002.ordinal()) {
				// This step runs for version 0 files too, since the block above does not add a
				// specular color.
				IMatAttrs.SPECULAR_COLOR.save(tp, it -> "", IMatAttrs.SPECULAR_COLOR.defVal);
			}
      return tp;
    }
  }

	/** Converts the stored length unit spec to a Unit.
	 * The spec is either a legacy index (meter/foot) or any unit string
	 * compatible with meters.
	 */
  private static Unit getLenUnit(TeciProps props) {
    String prop = props.getString(PROP_UNITS);
    if ( prop == null )
      return SI.METER;
    final int UNIT_METERS=0, UNIT_FEET=1;
    // Legacy files stored an index, where 0 means meters and 1 means feet; any other text is
    // parsed as a unit name.
    if ( prop.equals(Integer.toString(UNIT_METERS)) )
      return SI.METER;
    if ( prop.equals(Integer.toString(UNIT_FEET)) )
      return NonSI.FOOT;
    Unit u;
    try {
      u = Unit.valueOf(prop);
      if (UnitDouble.areCompatible(u,SI.METER))
        return u;
      String msg = String.format(Intl.intl("Incompatible unit: %s"), prop);
      System.err.println(msg);
    } catch (IllegalArgumentException e) {
      String txt = String.format(Intl.intl("Unrecognized unit: %s"), prop);
      System.err.println(txt);
    }
    // Unknown or non-length units are reported and treated as meters, so loading never fails on a
    // bad unit.
    return SI.METER;
  }
}
