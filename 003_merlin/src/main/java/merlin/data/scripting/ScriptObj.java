/*
 * Holds a named script source as an editable model object. The key objects PROP_NAME and
 * PROP_SCRIPT read and set its two fields. Restoring works by taking a shallow clone as snapshot
 * and later copying its fields back. getJson exports the script as Base64 text inside a
 * custom-scripts array.
 */
package merlin.data.scripting;

import java.util.Base64;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.IRestorable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import melvotra.util.Sets;

public class ScriptObj extends AMerlinObj implements ICompElement, Cloneable, IRestorable, IGetJson {

  static final long serialVersionUID = 1L;
  
  public static final Object
    PROP_NAME = "ScriptObj.Name",
    PROP_SCRIPT = "ScriptObj.Script";
  
  /**
   * Only the script key is listed, so getPropTypes reports the script but not the name, though
   * both keys work in getProperty and setProperty.
   */
  public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(PROP_SCRIPT);
  
  private String d_name = "";
  private String d_script = "";
  
  public ScriptObj() {}

  @Override
  public void restoreFrom(Object obj) {
    // The cast is unchecked, so any other object raises ClassCastException. setScript fires a
    // change event; setName does not.
    ScriptObj other = (ScriptObj) obj;
    setName(other.d_name);
    setScript(other.d_script);
  }
  
  @Override
  public Object getRestoreObj() {
    // A shallow clone is enough as snapshot because both fields are immutable Strings.
    return clone();
  }
  
  @Override
  public ScriptObj clone() {
    try {
      return (ScriptObj) super.clone();
    } catch(Throwable e) { throw sneakyThrow(e); }
  }
  
  public void setScript(String src) {
    d_script = src;
    changedEvt();
  }
  
  public String getScript() { return d_script; }

  @Override
  public String getJson() {
    JSONObject script = new JSONObject();
    // getBytes uses the platform default charset, so non-ASCII scripts encode differently per JVM;
    // the script "ab" gives "YWI=".
    String encoded = Base64.getEncoder().encodeToString(d_script.getBytes());
    script.put("src_base64", encoded);
    script.put("name", getName());
    JSONArray list = new JSONArray();
    list.add(script);
    JSONObject root = new JSONObject();
    // Result shape is {"custom-scripts":[{"src_base64":...,"name":...}]}, one entry per object.
    root.put("custom-scripts", list);
    return root.toJSONString();
  }
  
  @Override
  public String getName() {
    return d_name;
  }

  @Override
  public void setName(String name) {
    d_name = name;
  }

  @Override
  public Set<Object> getPropTypes(int options) {
    return PROP_TYPES;
  }

  @Override
  public <T> void setProperty(Object property, T value) {
    // Keys are compared by identity, so an equal but distinct string does nothing.
    if(property == PROP_NAME)setName((String)value);
    if(property == PROP_SCRIPT)setScript((String)value);
  }

  @Override
  public Object getProperty(Object property) {
    if(property == PROP_NAME)return getName();
    if(property == PROP_SCRIPT)return getScript();
    // Any unknown key yields NOT_SUPPORTED rather than null.
    return NOT_SUPPORTED;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased, so the original throwable is rethrown unchanged; the RuntimeException
    // return type only lets callers write throw.
    throw (T) thrown;
  }
}
