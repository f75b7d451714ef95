/*
 * Keeps native material registrations in step with surfaces. The add and remove methods walk every
 * surface of a given model, and update applies IMaterial add, remove and change events. It also
 * refreshes surfaces whose appearance Material changed.
 */
package eltabex.mv;

import java.util.Set;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;

import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.nativebuffered.DefNativeDisplayProps;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

/**
 * Native display properties that keep surface materials registered and up to date.
 */
public class PyroNativeProps extends DefNativeDisplayProps implements IEventObserver {
	public void removeAllMats(PyroMod mod) {
		for(Surface surf : mod.getSurfaceMgr().flatten())
			removeMat(surf);
	}
	public void addAllMats(PyroMod mod) {
		for(Surface surf : mod.getSurfaceMgr().flatten())
			registerMat(surf);
	}
	
	@Override
	public void update(Events events) {
		IEventRecord<IMaterial> surfEvts = events.getEvents(IMaterial.class);
		for(IMaterial tadded : surfEvts.getAddedObjs()) 
			registerMat(tadded);
		
		for(IMaterial tremoved : surfEvts.getRemovedObjs())
			removeMat(tremoved);
		
		for(IMaterial tchanged : surfEvts.getChangedObjs())
			updateMat(tchanged);
		
		// Appearance changes do not arrive as IMaterial events, so each surface of the running
		// application's mediator is checked. A surface is updated when its non-null appearance is
		// in the changed set.
		IEventRecord<Material> appEvts = events.getEvents(Material.class);
		if(appEvts.hasChangedObjs()) {
			Set<Material> changedApps = appEvts.getChangedObjs();
			for(Surface surf : EltaBex.getApp().getMediator().getSurfaceMgr().flatten()) {
				if(surf.getAppearance()!=null && changedApps.contains(surf.getAppearance()))
					updateMat(surf);
			}
		}
	}
}
