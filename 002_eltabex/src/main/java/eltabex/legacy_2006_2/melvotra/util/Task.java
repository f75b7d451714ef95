package eltabex.legacy_2006_2.melvotra.util;

/**
 * The 2006.2 name of {@link melvotra.util.Task}.
 */
@Deprecated
public interface Task extends melvotra.util.Task
{
}
