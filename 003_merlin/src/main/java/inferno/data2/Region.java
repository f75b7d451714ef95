package inferno.data2;

import java.io.Serializable;

import melvotra.geometry.AABox;

/** A region is used to describe an area in which some state of the simulation takes place,<br>
 *  e.g. spontaneous generation of new occupants, or cessation of simulation.
 */
public class Region implements Serializable {
    static final long serialVersionUID = 1L;

    /** String used to identify the area. */
    public final String name;
   
    /** Geometric representation of the area. */
    public final AABox area;
    
    public Region(String name, AABox area) {
        this.name = name;
        this.area = area;
    }
}
