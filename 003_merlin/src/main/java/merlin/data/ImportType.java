/*
 * Categories an imported object can be assigned when model elements are generated. Each carries a
 * localized label and description, resolved through Intl.intl when the enum is initialized.
 */
package merlin.data;

import merlin.Intl;

public enum ImportType {
  IGNORED(Intl.intl("<ignored>"), Intl.intl("Object is ignored when generating model elements.")),
  OBSTRUCTION(Intl.intl("Obstruction"), Intl.intl("Object is treated as an obstruction to flow when generating model elements.")),
  FLOOR(Intl.intl("Floor"), Intl.intl("Object is treated as a walking area when generating model elements.")),
  RAMP(Intl.intl("Ramp"), Intl.intl("Object is treated the same as a floor when generating model elements.")),
  DOOR(Intl.intl("Door"), Intl.intl("Object is treated as a door when generating model elements.")),
  STAIR(Intl.intl("Stair"), Intl.intl("Object is treated as a stair when generating model elements.")),
  ESCALATOR(Intl.intl("Escalator"), Intl.intl("Object is treated the same as a stair when generating model elements.")),
  MOVING_WALKWAY(Intl.intl("Moving Walkway"), Intl.intl("Object is treated the same as a floor when generating model elements."));
  
  /**
   * This field is separate from Enum.name(), which still returns the constant identifier such as
   * STAIR; the field holds the translated label.
   */
  public final String name, desc;
  ImportType(String name, String desc){
    this.name = name;
    this.desc = desc;
  }
  
}
