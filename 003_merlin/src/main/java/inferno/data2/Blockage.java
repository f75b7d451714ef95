/*
 * Slows a fixed set of mesh triangles: activate gives each listed tri one shared FACTOR speed
 * modifier and saves the previous modifiers in triIds order, and deactivate restores them by the
 * same index. deactivate needs a prior activate, since the saved list starts as null.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Blockage implements Serializable, IAnimSrc {
    static final long serialVersionUID = 1L;

    private final int d_id;
    private final String d_name;
    private final double d_velFactor;
    private final int[] d_triIds;
    private boolean d_active;
    private final Material d_display;

    private List<SpeedModifier> d_oldSpeedModifiers;

    public Blockage(int id, String name, Material display, double velFactor, int... triIds){
        d_id = id;
        d_display = display;
        d_name = name;
        d_velFactor = velFactor;
        d_triIds = triIds;
        d_active = false;
        d_oldSpeedModifiers = null;
    }

    public int getId(){ return d_id; }
    public String getName(){ return d_name; }
    public Material getDisplay(){ return d_display; }
    public int[] getTriIds(){ return d_triIds; }
    public double getVelFactor(){ return d_velFactor; }

    public void activate(Mesh m){
        //setup new speed modifiers
        double factor = Math.max(d_velFactor, 0.01);
        SpeedModifier modifier = new SpeedModifier(SpeedModifier.Type.FACTOR, factor);

        d_oldSpeedModifiers = new ArrayList<>(getTriIds().length);
        for(int id : getTriIds()){
            Tri t = m.getTris()[id];
            d_oldSpeedModifiers.add(t.getSpeedModifier());
            t.setSpeedModifier(modifier);
        }

        d_active = true;
    }

    public void deactivate(Mesh m){
        int[] tids = getTriIds();
        for(int i=0; i < tids.length; ++i){
            int id = tids[i];
            // Index i of the saved list belongs to tids[i] because activate filled it in the same
            // order.
            SpeedModifier mod = d_oldSpeedModifiers.get(i);

            Tri t = m.getTris()[id];
            t.setSpeedModifier(mod);
        }

        d_active = false;
    }

    public boolean isActive(){ return d_active; }
}
