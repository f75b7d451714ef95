/*
 * Holds one sprinkler's label, make, part reference, spray orientation, rotation and position, and
 * turns them into an FDS "SPRK" input record. Each setter stores its value and then fires a domain
 * event on this object, so listeners hear of every change, and reset restores the defaults that
 * the one-argument constructor uses. getInputRecords builds the record, leaving out orientation,
 * rotation and part while they hold those defaults, and then hands the record to the inherited
 * event logic. The dependency methods link the sprinkler to a PartRecord by its ID, and renames or
 * replacements of that part are applied through an undoable SetParticleTask.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.DirectionVector;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.dependencies.IDependent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.Task;

public class SprkRecord extends ActivatableObject implements
		Serializable, Cloneable,
		DisplayablePointObject, IDependent, IFDSRenderable, IPyroObject {
	/////////////////////////////////////////////////////////////////
	//static fields
	/////////////////////////////////////////////////////////////////
	public static final String NO_PART = "";
	/////////////////////////////////////////////////////////////////
	//member fields
	/////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 1L;
	private String d_label, d_make;  //Sprinkler label and make
	private String d_partID;                 //The id for the associated part (e.g. spray particle)
	private DirectionVector d_orientation;   //orientation vector for the spray direction
	private UnitPoint3D d_xyz;      //(x,y,z) of the sprinkler location
	private UnitDouble d_rotation;         //rotation angle of the sprinkler
	private Vector d_activate;
	private Vector d_deactivate;
	/////////////////////////////////////////////////////////////////
	//construction/initialization
	/////////////////////////////////////////////////////////////////
	public SprkRecord(){
		this("");
	}
	public SprkRecord(String name){
		// Defaults are an empty make, no part, a spray pointing straight down (0,0,-1), zero
		// rotation and a position at the origin, with rotation and position in the FdsSISystem
		// angle and length units. getInputRecords leaves out orientation and rotation while they
		// still hold these values.
		this(name, "" /* no make */, NO_PART, 0., 0., -1., new UnitDouble(0., FdsSISystem.getInstance().getAngleUnit()), new UnitPoint3D(0.,0.,0., FdsSISystem.getInstance().getLengthUnit()));
	}
	/**
	 * The orientation is copied into a new DirectionVector, but rotation and xyz are kept by
	 * reference, so later changes to the passed objects show up in this sprinkler.
	 */
	public SprkRecord(String name, String make, String partID, double orientX, double orientY, double orientZ, UnitDouble rotation, UnitPoint3D xyz){
		d_label = name;
		d_make = make;
		d_partID = partID;
		d_orientation = new DirectionVector(orientX, orientY, orientZ);
		d_rotation = rotation;
		d_xyz = xyz;
	}
	/**
	 * The position, rotation and orientation are deep-copied. d_activate and d_deactivate are
	 * not copied here, so a clone shares them with the original unless super.clone() copies them.
	 */
	public Object clone() {
		SprkRecord clone = (SprkRecord)super.clone();
		clone.d_xyz = (d_xyz  != null) ? (UnitPoint3D)d_xyz.clone() : null;
		clone.d_rotation = (d_rotation != null) ? (UnitDouble)d_rotation.clone() : null;
		// The vector is rebuilt from its components because setOrientation changes x, y and z in
		// place, so a shared vector would let edits to the clone move the original as well.
		clone.d_orientation = (d_orientation != null) ? new DirectionVector(d_orientation.x, d_orientation.y, d_orientation.z) : null;
		return clone;
	}
	/**
	 * Restores the same defaults as the one-argument constructor and fires a single change event
	 * rather than one per field.
	 */
	public void reset() {
		d_label = "";
		d_make = "";
		d_partID = "";
		d_orientation = new DirectionVector(0., 0., -1.);
		d_rotation = new UnitDouble(0., FdsSISystem.getInstance().getAngleUnit());
		d_xyz = new UnitPoint3D(0., 0., 0., FdsSISystem.getInstance().getLengthUnit());
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class, 5));
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		// The inherited fixSerializable is called only after defaultReadObject has restored this
		// class's fields.
		fixSerializable();
	}
	
	/////////////////////////////////////////////////////////////////
	//Getters and setters
	/////////////////////////////////////////////////////////////////
	private void setName(String name){
		d_label = name;
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class, 5));
	}
	public Task taskSetName(String name){
		// The anonymous task reads the current label through getName and writes through the
		// private setName, which also fires the change event.
		return new ASetNameTask(name){
			public void setName(String newName) {
				SprkRecord.this.setName(newName);
			}
			protected String getName() {
				return SprkRecord.this.getLabel();
			}
		};
	}
	/** Sets the make (model) identifier for the sprinkler. */
	public void setMake(String make){
		d_make = make;
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class, 5));
	}
	private void setPartID(String partID){
		d_partID = partID;
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class, 5));
	}
	public void setOrientation(double x, double y, double z){
		// The existing DirectionVector is changed in place, so any object already returned by
		// getOrientation shows the new values.
		d_orientation.x = x;
		d_orientation.y = y;
		d_orientation.z = z;
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class, 5));
	}
	public void setRotation(double rotation, Unit u){
		// A new UnitDouble replaces the old one, so a value returned earlier by getRotation is
		// left unchanged.
		d_rotation = new UnitDouble(rotation, u);
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class, 5));
	}
	public void setXYZ(double x, double y, double z, Unit u){
		// Unlike setRotation, this updates the existing UnitPoint3D in place, so the object
		// returned by getXYZ or getLocation changes too.
		d_xyz.set(x,y,z,u);
		fireDomainEvent(new PyroDomainEvent(this, SprkRecord.class, 5));
	}
	public String getLabel(){
		return d_label;
	}
	public String getMake(){
		return d_make;
	}
	public String getPartID(){
		return d_partID;
	}
	public DirectionVector getOrientation(){
		return d_orientation;
	}
	public UnitDouble getRotation(){
		return d_rotation;
	}
	public UnitPoint3D getXYZ(){
		return d_xyz;
	}
	/////////////////////////////////////////////////////////////////
	//Heavy weight methods
	/////////////////////////////////////////////////////////////////
	public Map getEventInputRecordMap(int eventType){
		// The same two entries come back for any eventType: key 0 maps to T_ACTIVATE and key 1 to
		// T_DEACTIVATE, and the TreeMap keeps them ordered by key.
		Map map = new TreeMap();
		map.put(Integer.valueOf(0), "T_ACTIVATE");
		map.put(Integer.valueOf(1), "T_DEACTIVATE");
		return map;
	}
	/////////////////////////////////////////////////////////////////////
	//IPyroObject methods
	/////////////////////////////////////////////////////////////////////
	public String getPropertyHashString(){
		final Unit angleUnit = FdsSISystem.getInstance().getAngleUnit();
		final Unit lengthUnit = FdsSISystem.getInstance().getLengthUnit();
		
		String retVal = "";
		// Rotation and position are converted to the system angle and length units first, so
		// sprinklers with equal values but different stored units give the same string. The
		// orientation prints as raw doubles, for example ORIENTATION=0.0,0.0,-1.0; for the
		// default, and the part ID is not part of the string.
		retVal = ("LABEL"+"="+d_label+";")+
		("MAKE"+"="+d_make+";")+
		("ORIENTATION"+"="+d_orientation.x+","+ d_orientation.y+"," + d_orientation.z+";")+
		("ROTATION"+"="+d_rotation.getValue(angleUnit)+";")+
		("XYZ"+"="+d_xyz.x(lengthUnit)+";"+ d_xyz.y(lengthUnit)+";"+d_xyz.z(lengthUnit));
		
		return retVal;
	}
	public String getFDSType(){
		return "SPRK";
	}
	public void getInputRecords(Collection<FDSInputRecord> recs){
		//declare the sprinkler record itself:
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("SPRK");
		rec.setValue("LABEL", getLabel());
		//MAKE
		assert(getMake() != null);
		rec.setValue("MAKE", getMake());
		//ORIENTATION
		if(getOrientation().x != 0. || 
				getOrientation().y != 0. || 
				getOrientation().z != -1.){
			// Orientation is written only when it differs from the downward default: (0,0,-1) is
			// left out, while (1,0,0) is written as a three-element list of Doubles.
			Vector orient = new Vector();
			orient.add(new Double(getOrientation().x));
			orient.add(new Double(getOrientation().y));
			orient.add(new Double(getOrientation().z));
			rec.setValue("ORIENTATION", orient);
		}
		//PART_ID
		if(!getPartID().equals(NO_PART))
			rec.setValue("PART_ID", getPartID());
		//ROTATION
		final Unit angleUnit = FdsSISystem.getInstance().getAngleUnit();
		// Rotation is compared in the system angle unit, so a zero rotation in any unit is left
		// out of the record.
		if(getRotation() != null && getRotation().getValue(angleUnit) != 0.)
			rec.setValue("ROTATION", getRotation().getValue(angleUnit));
		//XYZ
		if(getXYZ() != null){
			// Position is written whenever it is set, even at the origin, as x, y and z in the
			// system length unit.
			final Unit lengthUnit = FdsSISystem.getInstance().getLengthUnit();
			Vector xyz = new Vector();
			xyz.add(new Double(getXYZ().x(lengthUnit)));
			xyz.add(new Double(getXYZ().y(lengthUnit)));
			xyz.add(new Double(getXYZ().z(lengthUnit)));
			rec.setValue("XYZ", xyz);
		}
		//do events	
		Collection eventRecords = getEventInputRecords(rec);
		if(eventRecords.size() != 0)
			recs.addAll(eventRecords);
		else
			recs.add(rec);
	}
	/**
	 * Every property field, including the part ID, must be equal, and then the inherited state is
	 * compared through super.equals.
	 */
	public boolean equals(Object obj){
		if(obj == this)
			return true;
		else if(obj instanceof SprkRecord)
			return (((SprkRecord)obj).d_label.equals(d_label)) && 
			(((SprkRecord)obj).d_make.equals(d_make)) &&
			(((SprkRecord)obj).d_orientation.equals(d_orientation)) &&
			(((SprkRecord)obj).d_partID.equals(d_partID)) &&
			(((SprkRecord)obj).d_rotation.equals(d_rotation)) &&
			(((SprkRecord)obj).d_xyz.equals(d_xyz)) &&
			super.equals(obj);
		else 
			return false;
	}
	/////////////////////////////////////////////////////////////////////
	//DisplayablePointObject methods
	/////////////////////////////////////////////////////////////////////
	public UnitPoint3D getLocation() {
		return d_xyz;
	}
	public Color getColor() {
		return Color.blue;
	}
	public int getPointSize() {
		return 8;
	}
	public String getTypeDescription() {
		return "Sprinkler";
	}
	/////////////////////////////////////////////////////////////////
	//IDependent methods
	/////////////////////////////////////////////////////////////////
	public void getObjectsDependedOn(Set<IDependedOn> dependencies, Class<IDependedOn> type) {
		// A part is looked up only when the requested type accepts PartRecord and a part ID is
		// set. If the finder returns null, nothing is added.
		if(type.isAssignableFrom(PartRecord.class)
				&& d_partID != null
				&& d_partID.length() > 0){
			PartRecord part = (PartRecord)PyroResourceFinder.find(type, d_partID, getDomains());
			if(part != null)
				dependencies.add(part);
		}
	}
	public boolean dependsOnObject(IDependedOn depOn) {
		// The match is by ID alone, and any dependency that is not a PartRecord is reported as not
		// depended on.
		if(depOn instanceof PartRecord){
			if(d_partID != null
					&& d_partID.equals(((PartRecord)depOn).getID()))
				return true;
		}
		//default case
		return false;
	}
	/**
	 * Undoable change of the part ID. The old ID is captured when the task is built, so undo
	 * restores the ID held at construction time rather than at the time run was called.
	 */
	private static class SetParticleTask implements Task{
		private final SprkRecord d_owner;
		private final String d_old;
		private final String d_replacement;
		public SetParticleTask(SprkRecord owner, String repl){
			d_owner = owner;
			d_old = owner.getPartID();
			d_replacement = repl;
		}
		public boolean canUndo() {
			return true;
		}
		public int getEst() {
			return 0;
		}
		public void undo() {
			d_owner.setPartID(d_old);
		}
		public void run() {
			d_owner.setPartID(d_replacement);
		}
	}
	public Task getSetParticleTask(String partID){
		return new SetParticleTask(this, partID);
	}
	/**
	 * The part being removed or replaced is passed as old. A null replacement clears the reference
	 * to NO_PART, otherwise the sprinkler switches to the replacement's ID. The assertions check
	 * that old is the part this sprinkler currently references.
	 */
	public Task taskUpdateAfterDependedOnReplaced(IDependedOn old, IDependedOn replacement) {
		assert(old instanceof PartRecord);
		PartRecord deletedPart = (PartRecord)old;
		PartRecord replPart = (PartRecord)replacement;
		assert(deletedPart != null ? deletedPart.getID().equals(getPartID()) : getPartID().equals(NO_PART));
		
		return new SetParticleTask(this, replPart != null ? replPart.getID() : NO_PART);
	}
	public Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info) {
		//Task for updating this object after something we depended on already 
		//changed, but more updating needs to be done
		return null; //no implementation for this method
	}
	/**
	 * The task is returned, not run, and the caller decides when it runs. Running it sets the part
	 * ID to newID, and undo restores the ID held now.
	 */
	public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID) {
		assert(dep instanceof PartRecord);
		PartRecord part = (PartRecord)dep;
		assert(part != null ? part.getID().equals(getPartID()) : getPartID().equals(NO_PART));
		
		return new SetParticleTask(this, newID);
	}
}
