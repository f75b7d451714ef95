/*
 * Named composite for scripts, exposing a filter that accepts ScriptObj instances.
 */
package merlin.data.scripting;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;

import melvotra.util.TypeFilter;

public class ScriptGroup extends Composite<ScriptObj> {
  static final long serialVersionUID = 1L;

  public ScriptGroup(String name) {
    super(name);
  }
  
  /**
   * Built once per group and returned by every getFilter call.
   */
  private final Predicate<ICompElement> FILTER = new TypeFilter(ScriptObj.class);
  
  @Override
  public Predicate<ICompElement> getFilter() {
    return FILTER;
  }
}
