package eltabex.legacy_2012_1;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The EltaBex 2012.1 form of {@code eltabex.PyroMod}, as read from old model files. */
@Deprecated
public class PyroMod implements Serializable
{
   private static final long serialVersionUID = 1L;
   /** The model read from a 2012.1 file. */
   public Serialized ser;
   public PyroMod()
   {
      this(new Serialized(false));
   }
   public PyroMod(Serialized ser)
   {
      this.ser = ser;
   }
   /** Reads the model of a 2012.1 file; warnings are gathered in the stream. */
   public void openModel(EltaBexObjectInputStream ois, boolean suppressWarnings) throws IOException, ClassNotFoundException
   {
      ser = (Serialized)ois.readObject();
      // Runs after readObject, since the textures and surfaces must already be in ser.
      renameTextures(ois.getAppearanceNames());
   }

   /**
    * A texture of the file named as an appearance of the model takes the first free name of
    * NAME-1, NAME-2, ..., and the surfaces using it follow.
    */
   private void renameTextures(Set<String> appearanceNames)
   {
      // Without appearance names, no texture is renamed.
      if (appearanceNames == null)
         return;
      // Holds every name in use, meaning the appearances and every texture in the file, so a new
      // name clashes with none of them.
      Set<String> taken = new HashSet<String>(appearanceNames);
      for (Texture tex : ser.textures.flatten())
         taken.add(tex.getName());
      for (Texture tex : ser.textures.flatten())
      {
         String name = tex.getName();
         if (!appearanceNames.contains(name))
            continue;
         // For example, if WOOD-1 is already taken, a texture named WOOD becomes WOOD-2.
         int k = 1;
         while (taken.contains(name + "-" + k))
            k++;
         tex.setName(name + "-" + k);
         // The new name is marked as taken at once, so a later texture never gets the same one.
         taken.add(tex.getName());
         // Surfaces that point at the old name follow the texture to its new name; surfaces
         // without texture info are skipped.
         for (Surface surf : ser.surfmgr.flatten())
            if (surf.getTextureInfo() != null && name.equals(surf.getTextureInfo().getTexID()))
               surf.getTextureInfo().setTexID(tex.getName());
      }
   }
   /** @return the managers and singletons of the model, with the evacuation lists when fdsEvac is set */
   public static Collection<IPyroObject> getMembers(Serialized ser, boolean fdsEvac)
   {
      // Copied into an ArrayList because the list from Arrays.asList cannot grow to take the
      // evacuation lists.
      List<IPyroObject> members = new ArrayList<IPyroObject>(Arrays.asList(new IPyroObject[] {
         ser.boundaryOutput, ser.controls, ser.devices, ser.exSpecs, ser.floors, ser.grids,
         ser.heatLinkModels, ser.hvacSystem, ser.isosurfaces, ser.matmgr, ser.msrStats, ser.obstructions,
         ser.particles, ser.plot3d, ser.profs, ser.reactions, ser.simParams, ser.slices,
         ser.smokeLinkModels, ser.sprayModels, ser.sprkLinkModels, ser.surfmgr, ser.textures, ser.zones,
         ser.zoneLeaks }));
      if (fdsEvac)
         members.addAll(Arrays.asList(new IPyroObject[] {
            ser.corrs, ser.doors, ser.entrs, ser.evacs, ser.evhos, ser.evsss, ser.exits, ser.perss }));
      return members;
   }
}
