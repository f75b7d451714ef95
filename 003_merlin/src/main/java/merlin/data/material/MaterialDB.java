/*
 * Keeps the materials as a Composite and, beside it, a per-material flag marking each one as local
 * (held only in memory and in serialized data) or permanent (backed by an XML file in the textures
 * folder of the database directory). scan rebuilds the permanent set from those files. importToDB
 * makes a local material permanent by copying its images and writing its props file. loadFrom
 * merges local materials from another database, matching them by content through HashMaterial.
 * Adding and removing go through add(Material, boolean) and remove(Material, boolean), so the
 * composite and the flag map stay in step.
 */
package merlin.data.material;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import melvotra.image.HashableImage;
import melvotra.image.IImage;
import melvotra.image.ImageManager;
import melvotra.io.ExampleFileFilter;
import melvotra.io.FilenameManager;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.TypeFilter;
import melvotra.util.theTimer;

public class MaterialDB
	extends Composite<Material>
{
	private static enum Version
	{
		VERSION_0000;
		
		/**
		 * Returns the last constant; writeObject stores its ordinal, and readObject reads it and
		 * discards it.
		 */
		public static Version curr()
		{ return values()[values().length-1]; }
	}
	
	static final long serialVersionUID = 8455150678501557691L;

	public static final int FS_OPTIONS = 3;

	/** Location of materials directory within a database directory. */
	public static final String TEX_DIR_NAME = "textures";
	
	private static final String INFO_EXTN = "xml";
	
	/**
	 * Per-material flag; local true means the material has no file in the database directory.
	 */
	private static class Entry
	{
		public boolean local;
		public Entry(boolean local) { this.local = local; }
	}
	
	private transient File d_dbDir;
	/**
	 * Not serialized; readObject creates a new map and fills it through add.
	 */
	private transient Map<Material, Entry> d_materials;

	public MaterialDB(String name)
	{ this(null, name); }
	
	public MaterialDB(File dbDir, String name)
	{
		super(name);
		d_dbDir = dbDir;
		d_materials = new LinkedIdentityHashMap<>();
	}
	
	public void setDBDir(File dbDir)
	{ d_dbDir = dbDir; }
	
	public File getDBDir()
	{ return d_dbDir; }
	
	private static final Predicate<ICompElement> s_filter =
		new TypeFilter(Material.class);

	@Override public Predicate<ICompElement> getFilter()
	{ return s_filter; }
	
	/**
	 * Returns null, so this composite creates no subgroups.
	 */
	@Override public Composite<?> newGroup(String name)
	{ return null; }
	
	public void loadFrom(MaterialDB db)
	{
		// reset drops this database's local materials first, so only permanent ones can be matched
		// below.
		reset();

		if(db.flatten().isEmpty()) return;

		Map<HashMaterial,Material> matSet = new HashMap<>();
		for(Material mat: flatten(Material.class))
			matSet.put(mat.makeImagesHashable(), mat);
		
		for(Material mat: db.flatten(Material.class))
		{
			// Only the source's local materials are merged; its permanent ones are skipped.
			if(!db.isLocal(mat)) continue;
			HashMaterial hmat = mat.makeImagesHashable();
			Material existing = matSet.get(hmat);
			// A content match replaces the existing entry with the incoming instance, flagged
			// permanent and without deleting files; an unmatched one is added as local. The same
			// instance then belongs to both databases.
			if(existing != null)
			{
				remove(existing, false);
				add(mat, false);
			} else add(mat, true);
		}
	}

	/** Remove all local materials. */
	protected void removeLocal()
	{
		List<Material> toRemove = new ArrayList<>();
		for(Material mat: flatten(Material.class))
			if(isLocal(mat))
				toRemove.add(mat);

		for(Material mat: toRemove)
			remove(mat, false);
	}
	
	protected boolean getSerializeMembersEnabled()
	{ return false; }
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeInt(Version.curr().ordinal());

		Set<Material> inUseAppearances = Collections.emptySet();
		// Without a domain no material counts as in use, so only local materials are written.
		if(getDomain() != null)
		{
			MerlinData domain = (MerlinData)getDomain();
			inUseAppearances = domain.getMaterialsInUse();
		}
		
		List<Material> toWrite = new ArrayList<>();
		for(Material mat: flatten(Material.class))
		{
			// Save all local materials, and all non-local materials in use.
			if(isLocal(mat) || inUseAppearances.contains(mat))
				toWrite.add(mat);
		}
		// readObject adds each of these through add(ICompElement), so after reading, even formerly
		// permanent ones are flagged local.
		out.writeObject(toWrite);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Version
		in.readInt();
		d_materials = new LinkedIdentityHashMap<>();
		
		@SuppressWarnings("unchecked")
		Collection<Material> materials = (Collection<Material>)in.readObject();
		for(Material tex: materials)
			add(tex);
	}
	
	public File getTexDir()
	{
		// With no database directory there is no textures folder, and null is returned.
		if(d_dbDir == null) return null;
		
		File texDir = new File(d_dbDir, TEX_DIR_NAME);
		// A plain file occupying the textures path is deleted before the directory is created.
		if(!texDir.isDirectory())
		{
			if(texDir.exists())
				texDir.delete();
			texDir.mkdir();
		}
		return texDir;
	}
	
	public FilenameFilter getPropFilenameFilter()
	{
		final ExampleFileFilter fileFilter = new ExampleFileFilter(INFO_EXTN);
		return new FilenameFilter()
		{
			@Override public boolean accept(File dir, String name)
			{
				File file = new File(dir, name);
				// Accepts only regular files that the xml extension filter accepts, so a directory
				// named foo.xml is skipped.
				return file.isFile() && fileFilter.accept(file);
			}
		};
	}
	
	public void scan()
	{
		scanDir(getTexDir());
	}
	
	private void scanDir(File texDir)
	{
		System.out.printf("Scanning materials...");
		System.out.flush();
		theTimer timer = new theTimer();
			// Every tracked material is dropped without deleting files, then each xml file in the
			// folder is loaded and added as permanent.
			removeAll(new ArrayList<>(d_materials.keySet()), false);
			File[] matFiles = texDir.listFiles(getPropFilenameFilter());
			// listFiles gives null when the folder cannot be listed, and then nothing is added; a
			// file that fails to load is printed and skipped.
			if(matFiles != null) for(File matFile: matFiles)
				// Create new appearances from the properties file.
				try {
					Material mat = loadDBMat(matFile);
					add(mat, false);
				} catch(IOException e) { e.printStackTrace(); }
		System.out.printf("done (%g sec)%n", timer.curr());
	}
	
	protected Material loadDBMat(File infoFile) throws IOException
	{
		if(!infoFile.exists()) return null;
		
		// The parent folder is passed as dir, so image paths stored relative to it resolve.
		return Material.load(infoFile.getParentFile(), infoFile.getName());
	}
	
	protected void saveDBMat(Material mat) throws IOException
	{
		// The path is dbDir/textures/<name>.xml, so renaming a material changes where it is saved.
		File file = getDBPropsFile(mat);
		mat.save(file.getParentFile(), file.getName());
	}
	
	/** Return the image's cached copy. */
	public static IImage cacheImage(IImage img)
	{
		return img.cacheImage();
	}
	
	public void updateFile(Material tex) throws IOException
	{
		// Local and untracked materials are ignored; only permanent ones are rewritten.
		if(isPermanent(tex))
			saveDBMat(tex);
	}
	
	/**
	 * Return whether the given texture is "local" (i.e. won't be written to the database).
	 */
	public boolean isLocal(Material tex)
	{
		// An untracked material is neither local nor permanent: isLocal and isPermanent both
		// return false for it.
		Entry entry = d_materials.get(tex);
		return entry != null && entry.local;
	}
	
	public boolean isPermanent(Material tex)
	{
		Entry entry = d_materials.get(tex);
		return entry != null && !entry.local;
	}
	
	private File getDBPropsFile(Material mat)
	{ return getPropsFile(d_dbDir, TEX_DIR_NAME, mat.getName()); }
	
	private static File getPropsFile(File dir, String texDir, String matName)
	{
		dir = new File(dir, texDir);
		return new File(dir, matName+'.'+INFO_EXTN);
	}
	
	public String[] getFileFilters()
	{
		// Pairs of an extension followed by its description.
		return new String[] {
			"bmp", "Windows Bitmap",
			"gif", "Graphics Interchange Format",
			"jpg", "JPEG File Interchange Format",
			"jpeg", "JPEG File Interchange Format",
			"png", "Portable Network Graphics",
		};
	}
	
	@Override public void add(ICompElement tex)
	{
		// Non-material elements are ignored; materials added this way are local.
		if(!(tex instanceof Material))
			return;
		
		add((Material)tex, true);
	}
	
	protected void add(Material tex, boolean local)
	{
		super.add(tex);
		// Re-adding an instance replaces its flag.
		d_materials.put(tex, new Entry(local));
	}
	
	// USER METHODS
	public boolean importToDB(Material mat) throws Exception
	{
		// Only local materials are imported; permanent or untracked ones return false.
		if(!isLocal(mat)) return false;
		
		List<IImage> images = mat.getImages();
		List<IImage> newImages = new ArrayList<>(images.size());
		for(IImage img: images)
		{
			boolean saveImg = true;
			File srcFile = new File(img.getFilename());
			// Each image is copied into the textures folder under its own file name.
			File dest = new File(getTexDir(), srcFile.getName());
			if(dest.exists())
			{
				IImage existingImg = loadImage(dest.getAbsolutePath());
				// An existing file with equal content is reused; a different one moves this image
				// to a numbered name from findNewFilename.
				if(new HashableImage(existingImg).equals(img))
					saveImg = false;
				else
					dest = findNewFilename(dest);
			}
			
			if(saveImg)
			{
				System.out.print("Copying image to db: \""+dest.getName()+"\"...");
				int saveOptions = 1;
				// A failed save throws, leaving images copied so far in the folder and the
				// material unchanged.
				if(!img.save(dest.getAbsolutePath(), saveOptions))
					throw new IOException(String.format(Intl.intl("Could not save image to %s."), dest.getAbsolutePath()));
				System.out.println("done");
			}
			
			// Each image is reloaded from its database copy, so the material points at files in
			// the textures folder; setImages relies on this list following getImages order.
			newImages.add(loadImage(dest.getAbsolutePath()));
		}
		
		mat.setImages(newImages);
		
		File propsFile = getDBPropsFile(mat);
		// On a name clash the material is renamed to the free file name, because saveDBMat derives
		// the path from the name.
		if(propsFile.exists())
		{
			propsFile = findNewFilename(propsFile);
			mat.setName(FilenameManager.splitFilename(propsFile.getName())[0]);
		}
		saveDBMat(mat);
		
		// Removing and re-adding without deleting files flips the flag from local to permanent.
		remove(mat, false);
		add(mat, false);
		
		return true;
	}
	
	public static IImage loadImage(String path)
	{ return ImageManager.getImage(path, 3, 0); }
	
	private static File findNewFilename(File file)
	{
		File dir = file.getParentFile();
		String[] name = FilenameManager.splitFilename(file.getName());
		// A numeric suffix after the last underscore becomes the starting id: for brick_2.png,
		// brick_2.png is tried again, then brick_3.png, until a name is free; brick.png starts at
		// brick_1.png. A non-numeric suffix keeps the whole base name.
		int lu = name[0].lastIndexOf('_');
		int id = 1;
		if(lu > 0)
		{
			String idStr = name[0].substring(lu+1);
			try {
				id = Integer.parseInt(idStr);
				name[0] = name[0].substring(0, lu);
			} catch(NumberFormatException nfe) {}
		}
		// If the given file does not exist, it is returned unchanged.
		while(file.exists())
		{
			String testName = name[0]+"_"+Integer.toString(id++)+'.'+name[1];
			file = new File(dir, testName);
		}
		return file;
	}
	
	@Override public boolean remove(ICompElement obj)
	{
		if(!(obj instanceof Material))
			return false;
		
		Material mat = (Material)obj;
		// This generic removal deletes the props file of a permanent material.
		return remove(mat, true);
	}
	
	public boolean remove(Material tex, boolean deleteFiles)
	{
		// Updates are paused for the whole removal and resumed in finally, even on early return.
		pauseUpdates();
		try {
			if(!super.remove(tex))
				return false;
			
			// Remove from list
			Entry te = d_materials.remove(tex);
			// An element the composite held but the flag map did not is still reported as removed,
			// with no files touched.
			if(te == null) return true;

			// Delete all files
			if(!te.local && deleteFiles)
			{
				File propsFile = getDBPropsFile(tex);

				List<File> files = new ArrayList<>();
				files.add(propsFile);

				for(File file: files)
					file.delete();
			}
			
			return true;
		} finally {
			resumeUpdates();
		}
	}
	
	public void removeAll(Collection<? extends Material> materials, boolean deleteFiles)
	{
		for(Material tex: materials)
			remove(tex, deleteFiles);
	}
	
	public void reset()
	{
		// Only local materials are removed; permanent ones and their files remain.
		removeLocal();
	}
}
