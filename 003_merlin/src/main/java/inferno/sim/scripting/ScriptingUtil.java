/*
 * Name lookups shared by the script APIs. A caller passes a function that reads an object's name,
 * plus one or more collections, which are searched in the order given.
 */
package inferno.sim.scripting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptingUtil
{
    public interface IGetName
    {
        String getName(Serializable obj);
    }

    /**
     * A linear scan that returns the first object whose name equals name, or null; name itself
     * must not be null.
     */
    public static Serializable find(String name, IGetName namer, Collection<? extends Serializable>... haystacks)
    {
        for (Collection<? extends Serializable> coll : haystacks)
        {
            for (Serializable obj : coll)
            {
                if (name.equals(namer.getName(obj)))
                    return obj;
            }
        }

        return null;
    }

    public static List<? extends Serializable> findAll(String regexName, IGetName namer, Collection<? extends Serializable>... haystacks)
    {
        // Invalid regex syntax throws PatternSyntaxException before any search starts.
        Pattern p = Pattern.compile(regexName);
        List<Serializable> objs = new ArrayList<>();

        for (Collection<? extends Serializable> coll : haystacks)
        {
            for (Serializable obj : coll)
            {
                String name = namer.getName(obj);
                // Objects without a name are skipped.
                if (name != null)
                {
                    Matcher m = p.matcher(name);
                    // Full-string match: "door.*" matches "door1" but not "frontdoor".
                    if (m.matches())
                        objs.add(obj);
                }
            }
        }
        return objs;
    }
}
