/*
 * Imports a user-chosen model file as a new avatar of a given ResourceAvatar.Type. importFBXModel
 * runs the steps in order: it creates a folder named after the file inside the first directory
 * from ResourceAvatar.getAvatarDirs, copies the file there, writes a .bea text file describing the
 * mesh and animations, copies a default preview image, then reports success in an HTML dialog.
 * Each private helper performs one step and lets IOException propagate to importFBXModel, which
 * handles it.
 */
package merlin.data.egress.agents;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.gui.guiUtil;

import melvotra.io.CopyFile;
import melvotra.io.FilenameManager;

public class AvatarImportUtil {
	
	/**
	 * Returns the name the model was imported under, or null when the user cancels the file
	 * chooser or any step throws IOException, in which case an error dialog is shown instead.
	 */
	public static String importFBXModel(Component parent, final ResourceAvatar.Type avatarType) {
		File srcFile = guiUtil.getOpenFile(parent, MerlinPrefs.AVATAR_IMPORT_DIR_PREF, avatarType.fileFilters);
		if (srcFile == null) {
			return null;
		}
		
		try {
			System.out.println("importing " + srcFile.getAbsolutePath());
			final String fileNameWithExtension = srcFile.getName();			
			// The folder, .bea file and returned name all come from the file name without its
			// extension: picking "guard.fbx" yields folder guard holding guard.fbx, guard.bea and
			// preview.png, and returns "guard".
			final String toCopyfileName = FilenameManager.splitFilename(fileNameWithExtension)[0];
			final String importedModelName = toCopyfileName;
			// do the copy. Folder structure organized as such:
			// 		-> userdata
			// 			-> avatars
			//				-> <toCopy file name>
			//					-> <toCopy file name>.fbx
			//					-> <toCopy file name>.bea
			//					-> preview.png
			final List<?> importableDirs = ResourceAvatar.getAvatarDirs(true, avatarType);
			
			// the first directory is the import target
			final File importDir = (File) importableDirs.get(0);
			// Importing a file with the same base name again reuses that folder.
			final File newFileDir = new File(importDir, toCopyfileName);
			final File targetFile = new File(newFileDir, fileNameWithExtension);
			copyAvatarFile(newFileDir, srcFile, targetFile);
			
			// generate the .bea file
			final File newBeaFile = new File(newFileDir, toCopyfileName + ".bea");
			writeBEAFile(fileNameWithExtension, newBeaFile, avatarType);
			
			// next add a default image
			addPreviewImage(avatarType.defPreviewImg, newFileDir);
			
			// The canonical path becomes a file URL so the success dialog can link to the new
			// folder.
			final String htmlFriendlyPath = "file:///" + newFileDir.getCanonicalPath();
			final String htmlStr = String.format("<p>Files copied to local <a href=%s>directory.</a></p>", htmlFriendlyPath);
			
			guiUtil.showHTMLMessageDialog(parent, Intl.intl("Import Successful"), htmlStr);
			
			return importedModelName;
		}
		catch (IOException e) {
			guiUtil.showError(parent,
							Intl.intl("An error occurred while importing the model."),
							melvotra.Intl.intl("Import Error"), e);
			return null;
		}
	}
	
	private static void copyAvatarFile(final File newDir, final File src, final File target) throws IOException {
		// The per-model folder must exist before CopyFile can write into it.
		if (!newDir.exists()) {
			newDir.mkdirs();
		}
		CopyFile.copy(src, target);
	}
	
	private static void writeBEAFile(String avatarName, File newBEATarget, 
								   ResourceAvatar.Type type) throws IOException {		
		String beaFileContents = getBEAFileText(avatarName, type);
		// The text is written as UTF-8, and try-with-resources closes the writer even if the write
		// fails.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(newBEATarget), "utf-8"))) {
			writer.write(beaFileContents);
		}		
	}
	
	/**
	 * The mesh entry names the copied file followed by 1.0. Only OCCUPANT avatars get the fixed
	 * animation set; every other type gets an empty ANIMATIONS block.
	 */
	private static String getBEAFileText(String fileNameWithExt, ResourceAvatar.Type type) {
		final StringBuilder sb = new StringBuilder();
		sb.append(
			    "MESH {\n" +
				"    \"" + fileNameWithExt + "\" 1.0\n" +				
				"}\n" +
				"ANIMATIONS {\n"
				);
		
		if (type == ResourceAvatar.Type.OCCUPANT) {
			sb.append(
					"    IDLESTAND {\n" +
					"        \"anims/idle.md5anim\" retarget_to \"anims/base_mesh.md5mesh\" \n" +
					"    }\n" +
					"    IDLEWHEELCHAIR{\n" +
					"        \"anims/wheelchair_idle.md5anim\" retarget_to \"anims/base_mesh.md5mesh\" \n" +
					"    }\n" +
					"    IDLEINJURED{\n" +
					"        \"anims/injured.md5anim\" retarget_to \"anims/base_mesh.md5mesh\" \n" +
					"    }\n" +
					"    IDLEBEDFLAT{\n" +
					"        \"anims/bed2.md5anim\" retarget_to \"anims/base_mesh.md5mesh\"\n" +
					"    }\n" +
					"    IDLESEVERELYINJURED{\n" +
					"        \"anims/injured_severe1a.md5anim\" retarget_to \"anims/base_mesh.md5mesh\" rotate 0 0 1 90\n" +
					"        \"anims/injured_severe1b.md5anim\" retarget_to \"anims/base_mesh.md5mesh\"  rotate 0 0 1 -90\n" +
					"        \"anims/injured_severe4a.md5anim\" retarget_to \"anims/base_mesh.md5mesh\"  rotate 0 0 1 90\n" +
					"        \"anims/injured_severe4b.md5anim\" retarget_to \"anims/base_mesh.md5mesh\"  rotate 0 0 1 -90\n" +
					"    }\n" +
					"    MOVEFORWARD {\n" +
					"        \"anims/walk1.md5anim\" 13 .725 1.1 retarget_to \"anims/base_mesh.md5mesh\" \n" +
					"        \"anims/walk3.md5anim\" 5 1.800 1.7 retarget_to \"anims/base_mesh.md5mesh\" \n" +
					"        \"anims/maleRun.md5anim\"   4 3.170 1000 retarget_to \"anims/base_mesh.md5mesh\" \n" +
					"    }\n" +
					"    MOVEFORWARDDOWNSTAIRS {\n" +
					"        \"anims/stairsDown.md5anim\" 1 .530 1000 retarget_to \"anims/base_mesh.md5mesh\" \n" +
					"    }\n" +
					"    MOVEFORWARDUPSTAIRS {\n" +
					"        \"anims/stairsUp.md5anim\" 8 .480 1000 retarget_to \"anims/base_mesh.md5mesh\" \n" +
					"    }\n" +
					"    MOVEFORWARDWHEELCHAIR{\n" +
					"        \"anims/wheelchair.md5anim\" 0 2.5 1000 retarget_to \"anims/base_mesh.md5mesh\" \n" +
					"    }\n");
		}
		sb.append("}\n");
		return sb.toString();
	}
	
	/**
	 * Every import starts with the type's default preview image, stored under the fixed name
	 * preview.png.
	 */
	private static void addPreviewImage(final File defaultPreview, final File targetDir) throws IOException {
		final File targetFile = new File(targetDir, "preview.png");
 		CopyFile.copy(defaultPreview, targetFile);
	}
}
