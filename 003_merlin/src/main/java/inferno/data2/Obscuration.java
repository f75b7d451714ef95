/*
 * A serializable record of one obscuration on a named floor, with a colour, a density and an
 * active flag. The id and floor name are fixed once the record is built.
 */
package inferno.data2;

import java.awt.Color;
import java.io.Serializable;

/**
 * Holds the properties of an obscuration on a floor.
 */
public class Obscuration implements Serializable, inferno.data2.IAnimSrc
{
 static final long serialVersionUID = 1L;
 public final int id;
 public final String floorName;
 public Color color;
 public double density;
 public boolean active;

 /**
  * active is left at its Java default, so a new obscuration starts inactive.
  */
 public Obscuration(int id, String floorName, Color color, double density) {
  this.id = id;
  this.floorName = floorName;
  this.color = color;
  this.density = density;
 }
}
