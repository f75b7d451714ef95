/*
 * Creates occupant sources for selected egress doors and for selected occupiable egress components
 * that the occupancy filter allows. The action is enabled only while at least one such target
 * exists. It observes every data event, not just selection changes, and recomputes its state on
 * each one. run passes the targets to addOccSources under the write lock and one undo block, and
 * the block is closed even on failure.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.OccSourceBuilder;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class AddOccupantSourceAction extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK = new UIHook(new AddOccupantSourceAction(), Intl.intl("Add Occupant Source")); //$NON-NLS-1$

  public AddOccupantSourceAction() {
    MerlinData data = MerlinApp.getApp().getData();
    data.getEvents().addObserver(this);
    update(null);
  }
  
  @Override
  public void run(MerlinApp app, MerlinData md) {
    INameGenerator nameGenerator = md.occSourceNameGen;
    
    md.beginWrite();
    try {
      Undo.begin(Intl.intl("New Occupants Source")); //$NON-NLS-1$
      try {
        // Doors come first, then the filtered occupiable components, so sources are created and
        // named in that order.
        List<IEgressComp> comps = new ArrayList<>();
        comps.addAll(md.selection.flatten(EgressDoor.class));
        comps.addAll(
            md.selection.flatten(IEgressOccupiable.class)
                .stream()
                .filter(OccSourceObj.occsAllowedFilter())
                .collect(Collectors.toList()));
        addOccSources(md, nameGenerator, comps);
      } finally {
        Undo.end(md);
      }
    } finally {
      md.endWrite();
    }
  }
  
  @Override
  public void update(Events events) {
    MerlinApp app = MerlinApp.getApp();
    MerlinData data = app.getData();
    MerlinSelectionModel sel = data.selection;
    setEnabled(!sel.flatten(EgressDoor.class).isEmpty()
            || sel.flatten(IEgressOccupiable.class).stream().anyMatch(OccSourceObj.occsAllowedFilter()));
  }

  public static void addOccSources(MerlinData md, INameGenerator nameGenerator, Collection<? extends IEgressComp> comps) {
    List<OccSourceObj> sources = new ArrayList<>(comps.size());
    // Each source is built with the generator's current name, then the generator advances so the
    // next source gets a different name.
    for (IEgressComp comp : comps) {
      OccSourceObj obj = OccSourceBuilder.createOccSourceObj(md, null, comp, nameGenerator);
      sources.add(obj);
      nameGenerator.nextName();
    }
    // The sources are appended after the existing ones in one undoable insert. With 3 existing
    // sources, insertion starts at index 3.
    AddObject.add(md, md.occSources,
        md.occSources.getMembers().size(),
        sources);
  }
}
