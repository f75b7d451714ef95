package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.IAnimSrc;
import inferno.data2.Obscuration;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Quat4d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.Sphere;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.theUtil;

/**
 * Write animated geometry.
 *
 */
public class GeomVisWriter extends AVisWriter implements Serializable {
	static final long serialVersionUID = 1;

	/** Has extra flags to allow reading them safely. */
	@SuppressWarnings("unused")
	private static final int FLAGS = 0;

	/** Default size to allocate to block buffer before writing. */
	private static final int DEFAULT_DATA_BLOCK_SIZE = 2000;

	/** File format versions; the last one is current. */
	private enum Version {
		V0, V1, V2, V3;

		public static Version curr() {
			// The last enum constant is the current version, so a new version must be added at the
			// end.
			return Version.values()[Version.values().length - 1];
		}
	}

	/** Tracks dynamic objects added and removed between frames. */
	private final ObjectTracker<IAnimSrc> d_geomTracker = new ObjectTracker<>();

	/** Buffer data. */
	private final InterleavedBlockWriter d_dataBlockWriter = new InterleavedBlockWriter(this, DEFAULT_DATA_BLOCK_SIZE);

	/** Types of animation sources. */
	private static enum AnimType {
		/** Transformation based animation. */
		XFORM,
		/** Door. */
		DOOR,
		/** Blockage. */
		BLOCKAGE,
		/** Obscuration region. */
		OBSCURATION,
		/** Camera */
		CAMERA,
		/** Appearance operation */
		APPEARANCE_OP;
	};

	public GeomVisWriter(String filename) throws FileNotFoundException {
		// The version ordinal is written into the header. Reordering the Version constants would
		// change which number a file claims.
		super(filename, Version.curr().ordinal(), FLAGS);
	}

	/**
	 * Custom deserialization lets the block writer rebuild its state after the default fields are
	 * read.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_dataBlockWriter.deserialize();
	}

	@Override
	protected void writeCustomHeaderData(KB kb, DataOutputStream stream) throws IOException {
		// Show everything that wasn't considered "dynamic."
		final Set<? extends IAnimSrc> dynamicObjs = new IdentityHashSet<IAnimSrc>(getDynamicGeom(kb));
		// Identity-based rejection keeps dynamic objects out of the static header list. Those
		// objects are announced through creation packets instead.
		final Collection<? extends IAnimSrc> animatedNodes = theUtil.filter(getAnimatedObjs(kb), Filters.reject(dynamicObjs, IAnimSrc.class));
		stream.writeInt(animatedNodes.size());
		for (IAnimSrc node : animatedNodes) {
			writeGeomId(stream, node);
		}

		// Prepare the data block writer.
		d_dataBlockWriter.init();
	}

	private static boolean test(int options, int option) {
		// Every bit in option must be set. For example, with FILTER_ACCEPT_ALL (3), both test(3,1)
		// and test(3,2) are true.
		return (options & option) == option;
	}

	/** Get all animated objects in KB. */
	public static final int FILTER_ACCEPT_ANIMATED = 1;

	/** Get all dynamic objects in KB. */
	public static final int FILTER_ACCEPT_DYNAMIC = 2;

	/** Get all objects of all kinds in KB. */
	public static final int FILTER_ACCEPT_ALL = FILTER_ACCEPT_ANIMATED | FILTER_ACCEPT_DYNAMIC;

	public static Collection<? extends IAnimSrc> getGeom(KB kb, int filters) {
		boolean animated = test(filters, FILTER_ACCEPT_ANIMATED);
		boolean dynamic = test(filters, FILTER_ACCEPT_DYNAMIC);

		List<Collection<? extends IAnimSrc>> group = new ArrayList<>();
		if (animated) {
			group.add(theUtil.filter(kb.getNodes(), new Predicate<ANode>() {
				@Override
				public boolean test(ANode o) {
					// A negative animation id marks a node that is not animated.
					return o.getAnimationId() >= 0;
				}
			}));
			group.add(kb.getBlockages());
			group.add(theUtil.filter(kb.getCameras(), new Predicate<Camera>() {
				@Override
				public boolean test(Camera o) {
					return o.get(Camera.PROP_SECURITY);
				}
			}));
		}
		// Obscurations fall under both filters, so getAllObjs reports them once while each single
		// filter still includes them.
		if (animated || dynamic) {
			group.add(kb.getObscurations());
		}
		if (dynamic) {
			group.add(kb.getAppearanceMods());
		}
		return CompositeCollections.group(theUtil.toArray(group, Collection.class));
	}

	/** Get all objects in KB. */
	public static Collection<? extends IAnimSrc> getAllObjs(KB kb) {
		return getGeom(kb, FILTER_ACCEPT_ALL);
	}

	/** Get animated objects in the KB. */
	public static Collection<? extends IAnimSrc> getAnimatedObjs(KB kb) {
		return getGeom(kb, FILTER_ACCEPT_ANIMATED);
	}

	/** Get dynamic geometry in the KB. */
	public static Collection<? extends IAnimSrc> getDynamicGeom(KB kb) {
		return getGeom(kb, FILTER_ACCEPT_DYNAMIC);
	}

	public void writeFrame(KB kb, double t) {
		DataOutputStream oos = getStream();

		try {
			// Figure out which objects that has been inserted/removed and write it.
			List<IAnimSrc> added = new ArrayList<>();
			List<IAnimSrc> removed = new ArrayList<>();
			// The tracker compares the current dynamic set with the last frame's to fill the added
			// and removed lists. endUpdate is only reached when no IOException occurs.
			d_geomTracker.beginUpdate(getDynamicGeom(kb), added, removed);
			writeCreationData(t, added, removed);

			// Write out location of this frame.
			long frameix = getPos();

			// Write updated animation data.
			Collection<? extends IAnimSrc> animNodes = getAnimatedObjs(kb);
			writeGeomUpdate(oos, animNodes);
			writeFrameIx(t, frameix);

			// Update data
			d_geomTracker.endUpdate(removed);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called after writing frame header info, and before writing frame update info.
	 */
	protected void writeCreationData(double time, Collection<? extends IAnimSrc> added, Collection<? extends IAnimSrc> removed) throws IOException {
		// No creation packet is written for a frame in which nothing was added or removed.
		if (added.isEmpty() && removed.isEmpty()) {
			return;
		}

		// Start writing.
		d_dataBlockWriter.beginWrite();
		DataOutputStream oos = new DataOutputStream(d_dataBlockWriter);

		// Write to status byte position update, then restore, to write that
		// the packet is valid.
		long statusPos = d_dataBlockWriter.getPos();
		oos.writeByte(0); // written to by saver
		// Write data.
		oos.writeFloat((float) time);
		writeGeomsAdded(oos, added);
		writeGeomsRemoved(oos, removed);
		// Write to status byte position.
		long curPos = d_dataBlockWriter.getPos();
		d_dataBlockWriter.setPos(statusPos);
		oos.writeByte(1); // written to by saver

		// Reset away.
		d_dataBlockWriter.setPos(curPos);

		// End writing.
		d_dataBlockWriter.endWrite();
	}

	/**
	 * Writes the animation source identifier for the animation source, which can be used by the GUI for later reference. Does NOT flush the
	 * stream, that's left to the caller.
	 */
	public static void writeGeomId(DataOutputStream stream, IAnimSrc animObj) throws IOException {
		// Type tags are enum ordinals, so reordering AnimType would change the file format.
		if (animObj instanceof ANode) {
			ANode node = (ANode) animObj;
			AnimType type = node.isDoor() ? AnimType.DOOR : AnimType.XFORM;
			stream.writeInt(type.ordinal());
			stream.writeInt(node.getAnimationId());
		} else if (animObj instanceof Blockage) {
			Blockage b = (Blockage) animObj;
			stream.writeInt(AnimType.BLOCKAGE.ordinal());
			stream.writeInt(b.getId());
		} else if (animObj instanceof Obscuration) {
			Obscuration obsc = (Obscuration) animObj;
			stream.writeInt(AnimType.OBSCURATION.ordinal());
			stream.writeInt(obsc.id);
		} else if (animObj instanceof Camera) {
			Camera cam = (Camera) animObj;
			stream.writeInt(AnimType.CAMERA.ordinal());
			stream.writeInt(cam.getId());
		} else if (animObj instanceof AppearanceMod) {
			AppearanceMod appMod = (AppearanceMod) animObj;
			stream.writeInt(AnimType.APPEARANCE_OP.ordinal());
			stream.writeInt(appMod.getId());
		} else {
			// An unknown source writes nothing when assertions are off, which leaves the stream
			// out of step for the reader.
			assert (false) : "Unknown animation source: " + animObj.getClass().getSimpleName();
		}
	}

	/**
	 * Writes a tick of animated geom info out. Does NOT call flush() on the stream.
	 * @param oos The animation output
	 * @param animNodes Animations to write.
	 */
	public static void writeGeomUpdate(DataOutputStream oos, Collection<? extends IAnimSrc> animNodes) throws IOException {
		oos.writeInt(animNodes.size());
		for (IAnimSrc node : animNodes) {
			writeGeomFrame(oos, node);
		}
	}

	/** Write current geometry for object. */
	protected static void writeGeomFrame(DataOutputStream oos, IAnimSrc obj) throws IOException {
		writeGeomId(oos, obj);

		if (obj instanceof ANode) {
			ANode anode = (ANode) obj;
			if (anode.isDoor()) {
				// Write boolean open/closed state.
				byte open = anode.isPhysicallyClosed() ? (byte) 0 : (byte) 1;
				oos.writeByte(open);
			} else {
				// Write x/y/z offset and quaternion
				Vector3d offset = anode.getAnimOffset();
				Quat4d rot = anode.getAnimRot();
				write(oos, offset);
				write(oos, rot);
			}
		} else if (obj instanceof Blockage) {
			Blockage blkg = (Blockage) obj;
			byte active = blkg.isActive() ? (byte) 1 : (byte) 0;
			oos.writeByte(active);
		} else if (obj instanceof Obscuration) {
			Obscuration obsc = (Obscuration) obj;
			byte active = obsc.active ? (byte) 1 : (byte) 0;
			oos.writeByte(active);
			Color c = obsc.color;
			// writeByte keeps the low 8 bits, so components from 0 to 255 survive unchanged.
			oos.writeByte(c.getRed());
			oos.writeByte(c.getGreen());
			oos.writeByte(c.getBlue());
			oos.writeFloat((float) obsc.density);
		} else if (obj instanceof Camera) {
			Camera cam = (Camera) obj;
			write(oos, cam.get(Camera.PROP_LOC));
			write(oos, cam.get(Camera.PROP_REF));
			write(oos, cam.get(Camera.PROP_UP));
			oos.writeFloat(cam.get(Camera.PROP_ZOOM).floatValue());
			// PROP_ZOOM_LOC is written with whichever write overload matches its type, so its
			// float count depends on that type.
			write(oos, cam.get(Camera.PROP_ZOOM_LOC));
		}
	}

	private static void write(DataOutputStream oos, Tuple3d p) throws IOException {
		oos.writeFloat((float) p.x);
		oos.writeFloat((float) p.y);
		oos.writeFloat((float) p.z);
	}

	private static void write(DataOutputStream oos, Tuple2d p) throws IOException {
		oos.writeFloat((float) p.x);
		oos.writeFloat((float) p.y);
	}

	private static void write(DataOutputStream oos, Quat4d rot) throws IOException {
		oos.writeFloat((float) rot.x);
		oos.writeFloat((float) rot.y);
		oos.writeFloat((float) rot.z);
		oos.writeFloat((float) rot.w);
	}

	/**
	 * Writes data describing the animation sources added. Does NOT flush the stream, that's left to the caller.
	 */
	public static void writeGeomsAdded(DataOutputStream oos, Collection<? extends IAnimSrc> objs) throws IOException {
		oos.writeInt(objs.size());
		for (IAnimSrc obj : objs) {
			writeGeomDesc(oos, obj);
		}
	}

	/**
	 * Writes data describing an added animation source. Does NOT flush the stream, that's left to the caller.
	 */
	public static void writeGeomDesc(DataOutputStream oos, IAnimSrc obj) throws IOException {
		writeGeomId(oos, obj);
		if (obj instanceof Obscuration) {
			writeGeomDesc(oos, (Obscuration) obj);
		} else if (obj instanceof AppearanceMod) {
			writeGeomDesc(oos, (AppearanceMod) obj);
		}
	}

	private static void writeGeomDesc(DataOutputStream oos, Obscuration obsc) throws IOException {
		// Writes UTF-16 chars followed by a 0 char as terminator. A name that contains a NUL char
		// would end early for a reader.
		oos.writeChars(obsc.floorName);
		oos.writeChar(0);

		float[] comps = new float[3];
		// These components are floats from 0 to 1, unlike the 0 to 255 bytes written for
		// obscurations in frame updates.
		obsc.color.getColorComponents(comps);
		oos.writeFloat(comps[0]);
		oos.writeFloat(comps[1]);
		oos.writeFloat(comps[2]);

		oos.writeFloat((float) obsc.density);
	}

	private static void writeGeomDesc(DataOutputStream oos, AppearanceMod appMod) throws IOException {
		oos.writeInt(appMod.type.ordinal());

		// Write geom type here to make sure reader and writer stay in sync.
		if (appMod.region instanceof Sphere) {
			Sphere sphere = (Sphere) appMod.region;
			// The region tag is 0 for a sphere. Any other shape writes -1 and no geometry, so the
			// reader can still stay in step.
			oos.writeInt(0);
			write(oos, sphere.center);
			oos.writeFloat((float) sphere.radius);
		} else {
			oos.writeInt(-1);
		}
	}

	/** Writes the ids of the animation sources removed. Does NOT flush the stream, that's left to the caller. */
	public static void writeGeomsRemoved(DataOutputStream oos, Collection<? extends IAnimSrc> objs) throws IOException {
		oos.writeInt(objs.size());
		for (IAnimSrc obj : objs) {
			writeGeomId(oos, obj);
		}
	}
}
