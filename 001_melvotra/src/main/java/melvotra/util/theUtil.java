/*
 * Static helper routines shared across the program, grouped by topic: null-aware equality and
 * hashing, vecmath projection and signed-angle math, unit-aware angle rounding, and
 * acquire/release pass-through to Disposable objects. It also covers binary search, conversions
 * between primitive arrays, boxed arrays and collections, and Class-keyed map lookups that climb
 * superclass and interface chains, including for array classes. The rest covers tolerance
 * comparisons, run and uniformity counting, collection views built from filters and mappers, and
 * typed reads of system properties. No method depends on another having been called first. The
 * only shared state is a set of final static fields: color bounds, a Random for colors and a size
 * threshold for list reversal.
 */
package melvotra.util;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * Every member is static; nothing here keeps per-call state between calls except the shared Random
 * used by the color helpers.
 */
public class theUtil
{

    public static boolean equal(Object o1, Object o2)
    {
        // A null only equals another null; the identity test comes before equals so the same
        // reference returns true without calling equals.
        return (o1 == null) ? (o2 == null) : (o1 == o2 || o1.equals(o2));
    }

    public static int hashCode(Object o)
    {
        // Null hashes to 0, which agrees with equal treating two nulls as equal.
        return (o == null) ? 0 : o.hashCode();
    }

    public static int hashCode(double d)
    {
        // Folds the 64 raw bits into 32 by XORing the high half into the low half; 0.0 hashes to 0
        // but -0.0 hashes to Integer.MIN_VALUE because their bit patterns differ.
        long v = Double.doubleToLongBits(d);
        return (int) (v ^ (v >>> 32));
    }

    public static int hashCode(boolean b)
    {
        // Returns the same values Boolean.hashCode gives for each state.
        return (b) ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode();
    }

    public static <T> Collection<T> cast(Collection<?> orig, Collection<T> result, Class<T> resultType)
    {
        // Each element goes through Class.cast, so the first element of another type throws
        // ClassCastException after the earlier ones have already been added to result; null
        // elements pass the cast.
        for (Object o : orig)
            result.add(resultType.cast(o));
        return result;
    }

    public static Vector3d projectToPlane(Vector3d planeNormal, Vector3d point)
    {
        // Subtracts the component along the normal, treating the dot product as the distance, so
        // the normal must be unit length. With normal (0,0,1) and point (1,2,3): dist 3, move
        // (0,0,-3), result (1,2,0). With normal (0,0,2) the same point lands at (1,2,-9), which is
        // not on the plane.
        Vector3d projPoint = new Vector3d(point);
        double dist = planeNormal.dot(projPoint);
        Vector3d moveVec = new Vector3d(planeNormal);
        moveVec.scale(-dist);
        projPoint.add(moveVec);
        return projPoint;
    }

    public static double angleBetweenNPIToPPI(Vector3d axis, Vector3d ref, Vector3d vec)
    {
        // ref.angle gives an unsigned angle in [0, PI]; the sign comes from whether ref x vec
        // points along axis. A zero dot product (parallel vectors, or an axis lying in the plane
        // of the cross) counts as positive, so the result is in [-PI, PI].
        double angle = ref.angle(vec);
        Vector3d cross = new Vector3d();
        cross.cross(ref, vec);
        double dot = cross.dot(axis);
        if (dot >= 0)
            return angle;
        else
            return -angle;
    }

    public static double angleBetween0To2PI(Vector3d axis, Vector3d v1, Vector3d v2)
    {
        double anglePIPI = angleBetweenNPIToPPI(axis, v1, v2);
        // Negative results are shifted up by a full turn, e.g. -PI/2 becomes 3PI/2, giving a range
        // of [0, 2PI).
        return (anglePIPI >= 0) ? anglePIPI : (2 * Math.PI + anglePIPI);
    }

    /**
     * Primitive comparator used by the double[] binarySearch so values are compared without
     * boxing.
     */
    public interface DoubleComparator
    {
        public int compare(double a, double b);
    }

    public static UnitDouble roundAngle(UnitDouble angle, UnitDouble nearestInc, Unit u)
    {
        // Snaps the angle to the nearest multiple of nearestInc, wraps that multiple at one
        // revolution and keeps the sign of the input. Example: angle 370 degrees, increment 10
        // degrees gives numRevs 36 and mult round(37) % 36 = 1, so the result is 10 degrees; -370
        // degrees gives -10 degrees.
        double angleRad = angle.getValue(SI.RADIAN);
        double nearestIncRad = nearestInc.getValue(SI.RADIAN);
        // The number of increments in one revolution, rounded to a whole count when the increment
        // does not divide 2PI exactly.
        long numRevs = Math.round(2 * Math.PI / nearestIncRad);
        long mult = Math.round(Math.abs(angleRad) / nearestIncRad) % numRevs;
        if (angleRad < 0)
            mult = -mult;
        // The multiple is applied to the increment in its own unit rather than in radians, and
        // only then converted to the requested unit u.
        double nativeValue = nearestInc.getValueNoUnit() * mult;
        double convertedValue = UnitDouble.convert(nativeValue, nearestInc.getUnit(), u);
        return new UnitDouble(convertedValue, u);
    }

    public static Point3d p4dTo3d(Point4d p)
    {
        // Divides by the homogeneous weight; a w of zero gives infinite or NaN coordinates rather
        // than an exception.
        double invw = 1.0 / p.w;
        return new Point3d(p.x * invw, p.y * invw, p.z * invw);
    }

    /**
     * Null-checks, then delegates to the object's own acquire.
     */
    public static void acquire(Disposable obj)
    {
        if (obj != null)
            obj.acquire();
    }

    /**
     * Null slots in the array are skipped.
     */
    public static void acquire(Disposable[] objs)
    {
        if (objs != null)
        {
            for (int i = 0; i < objs.length; i++)
            {
                if (objs[i] != null)
                    objs[i].acquire();
            }
        }
    }

    /**
     * T is erased here, so acquire(obj) resolves to the Object overload, whose instanceof test
     * skips nulls and non-Disposable elements.
     */
    public static <T> void acquire(Collection<T> objs)
    {
        if (objs != null)
        {
            for (T obj : objs)
                acquire(obj);
        }
    }

    /**
     * instanceof is false for null, so null needs no separate check.
     */
    public static void acquire(Object obj)
    {
        if (obj instanceof Disposable)
            ((Disposable) obj).acquire();
    }

    /**
     * Slots that are null or not Disposable are skipped.
     */
    public static void acquire(Object[] objs)
    {
        if (objs != null)
        {
            for (int i = 0; i < objs.length; i++)
            {
                if (objs[i] instanceof Disposable)
                    ((Disposable) objs[i]).acquire();
            }
        }
    }

    /**
     * Mirrors acquire: null-checks, then delegates to the object's own release.
     */
    public static void release(Disposable obj)
    {
        if (obj != null)
            obj.release();
    }

    public static void release(Disposable[] objs)
    {
        if (objs != null)
        {
            for (int i = 0; i < objs.length; i++)
            {
                if (objs[i] != null)
                    objs[i].release();
            }
        }
    }

    /**
     * Like the acquire overload, this resolves to release(Object), so non-Disposable and null
     * elements are ignored.
     */
    public static <T> void release(Collection<T> objs)
    {
        if (objs != null)
        {
            for (T obj : objs)
                release(obj);
        }
    }

    public static void release(Object obj)
    {
        if (obj instanceof Disposable)
            ((Disposable) obj).release();
    }

    public static void release(Object[] objs)
    {
        if (objs != null)
        {
            for (int i = 0; i < objs.length; i++)
            {
                if (objs[i] instanceof Disposable)
                    ((Disposable) objs[i]).release();
            }
        }
    }

    /**
     * Returns the text after the last dot of the absolute path, e.g. "x.tar.gz" gives "gz"; a path
     * with no dot, or one ending in a dot, gives an empty string.
     */
    public static String getFileExtension(File f)
    {
        String name = f.getAbsolutePath();
        int extix = name.lastIndexOf(".");
        if (extix >= 0 && extix < name.length() - 1)
            return name.substring(extix + 1);
        else
            return "";
    }

    public static int binarySearch(double[] a, double key, DoubleComparator comp)
    {
        // The array must be sorted ascending under comp. Returns the match index or -(insertion
        // point + 1). Example: {1,3,5} with key 4 probes index 1 (3 < 4, low=2), then index 2 (5 >
        // 4, high=1), and returns -3. An empty array returns -1.
        return binarySearch(a, key, 0, a.length - 1, comp);
    }

    private static int binarySearch(double[] a, double key, int low, int high, DoubleComparator comp)
    {
        while (low <= high)
        {
            int mid = (low + high) >> 1;
            double midVal = a[mid];
            int cmp = comp.compare(midVal, key);

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid;
        }
        // Encodes the insertion point so that every miss is negative, including insertion at index
        // 0.
        return -(low + 1);
    }

    public static <T> int binarySearch(List<? extends T> list, T key, Comparator<? super T> comp)
    {
        // Same contract as the double[] version; the list must be sorted under comp.
        return binarySearch(list, key, 0, list.size() - 1, comp);
    }

    /**
     * low and high are both inclusive bounds of the searched range.
     */
    public static <T> int binarySearch(List<? extends T> list, T key, int low, int high, Comparator<? super T> comp)
    {
        while (low <= high)
        {
            int mid = (low + high) >> 1;
            T midVal = list.get(mid);
            int cmp = comp.compare(midVal, key);

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);
    }

    public static <T extends Number> int[] toIntArray(Collection<T> coll)
    {
        // A null collection gives an empty array; intValue truncates fractions, and the order
        // follows the collection's iteration order.
        if (coll == null)
            return new int[0];
        int[] values = new int[coll.size()];
        int index = 0;
        for (T val : coll)
            values[index++] = val.intValue();
        return values;
    }

    /**
     * Boxes each int into a new Integer[] of the same length.
     */
    public static Integer[] toIntArray(int... vals)
    {
        final Integer[] arr = new Integer[vals.length];
        for (int i = 0; i < vals.length; i++)
            arr[i] = vals[i];
        return arr;
    }

    public static <T extends Number> double[] toDoubleArray(Collection<T> coll)
    {
        if (coll == null)
            return new double[0];
        double[] values = new double[coll.size()];
        int ix = 0;
        for (T val : coll)
            values[ix++] = val.doubleValue();
        return values;
    }

    public static <T extends Number> double[] toDoubleArray(Double[] vals)
    {
        // Wraps the array with Arrays.asList and reuses the collection overload.
        return toDoubleArray(Arrays.asList(vals));
    }

    public static <T> T[] toArray(Collection<T> coll)
    {
        // The element type is taken from the first element's runtime class, so a later element of
        // an unrelated class makes toArray throw ArrayStoreException. With assertions disabled, an
        // empty collection returns null.
        assert !coll.isEmpty();
        if (coll.isEmpty())
            return null;
        return toArray(coll, (Class<T>) coll.iterator().next().getClass());
    }

    public static <T> T[] toArray(Collection<? extends T> coll, Class<T> type)
    {
        assert type != null;
        // A null collection yields a zero-length array of the requested type instead of null.
        if (coll == null)
            return (T[]) Array.newInstance(type, 0);
        T[] array = (T[]) Array.newInstance(type, coll.size());
        return coll.toArray(array);
    }

    public static <T> T serialCopy(T obj) throws IOException, NotSerializableException
    {
        // Makes a deep copy by serializing into memory and reading it back. The object and
        // everything reachable from it must be Serializable, otherwise writeObject throws
        // NotSerializableException.
        try
        {
            final ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            final ObjectOutputStream os = new ObjectOutputStream(bufferStream);
            os.writeObject(obj);
            // Closing flushes the object stream into the buffer; without it the byte array could
            // be incomplete when read back.
            os.close();
            final byte[] data = bufferStream.toByteArray();
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            final ObjectInputStream is = new ObjectInputStream(inputStream);
            return (T) is.readObject();
        }
        // should never happen
        catch (ClassNotFoundException e)
        {
            assert false;
            // A ClassNotFoundException during reading is rethrown as an IOException carrying the
            // same message.
            throw new IOException(e.getLocalizedMessage());
        }
    }

    public static double doubleResolution(double val)
    {
        // Adding one to the raw bits gives the neighbouring double, so the difference is the
        // spacing at val. For 1.0 this is 2^-52, about 2.22e-16. For negative values the neighbour
        // has a larger magnitude, so -1.0 gives about -2.22e-16.
        long lval = Double.doubleToLongBits(val);
        lval += 1;
        return Double.longBitsToDouble(lval) - val;
    }

    public static float floatResolution(float val)
    {
        // Float counterpart of doubleResolution; for 1.0f the spacing is 2^-23, about 1.19e-7.
        int ival = Float.floatToIntBits(val);
        ival = ival + 1;
        return Float.intBitsToFloat(ival) - val;
    }

    public static int[] randomList(int min, int max)
    {
        // Uses a fresh unseeded Random, so results differ from call to call.
        return randomList(min, max, new Random());
    }

    public static int[] randomList(int min, int max, Random rand)
    {
        // Builds min..max inclusive, then shuffles it. max == min - 1 gives an empty array, and a
        // smaller max makes the negative capacity throw IllegalArgumentException.
        final List<Integer> ints = new ArrayList<>(max - min + 1);
        for (int i = min; i <= max; i++)
            ints.add(i);
        Collections.shuffle(ints, rand);
        return toIntArray(ints);
    }

    public static <T> List<T> randomize(Collection<? extends T> coll)
    {
        return randomize(coll, new Random());
    }

    public static <T> List<T> randomize(Collection<? extends T> coll, Random rand)
    {
        // The shuffle works on a new ArrayList; the input collection is left unchanged.
        List<T> list = new ArrayList<>(coll);
        Collections.shuffle(list, rand);
        return list;
    }

    public static <T> Collection<T> sort(Comparator<T> comparator, T... objs)
    {
        return sort(comparator, Arrays.asList(objs));
    }

    public static <T> Collection<T> sort(Comparator<T> comparator, Collection<? extends T> objs)
    {
        // A TreeSet keeps only one of any elements the comparator rates as 0, so sorting [3,1,3]
        // gives [1,3].
        SortedSet<T> set = new TreeSet<>(comparator);
        set.addAll(objs);
        return set;
    }

    public static <T> T findObjectForClass(Map<Class, T> map, Class type)
    {
        // Searches depth-first: the exact class, then the whole superclass chain, then the class's
        // own interfaces. A mapping for any superclass, Object included, wins over a mapping for
        // an interface the class implements. Interfaces have no superclass, so that branch ends at
        // a null type.
        if (type == null)
            return null;
        T obj = map.get(type);
        if (obj != null)
            return obj;
        // move down the hierarchy
        obj = findObjectForClass(map, type.getSuperclass());
        if (obj != null)
            return obj;
        for (Class ifaceClass : type.getInterfaces())
        {
            obj = findObjectForClass(map, ifaceClass);
            if (obj != null)
                return obj;
        }
        return null;
    }

    public static <T> Collection<T> findObjectsForClass(Map<Class, T> map, Class type, Collection<T> objs)
    {
        // Collects the values of every key that type can be assigned to (the same class or a
        // supertype), in the map's iteration order, and appends them to objs.
        for (Map.Entry<Class, T> entry : map.entrySet())
        {
            if (entry.getKey().isAssignableFrom(type))
                objs.add(entry.getValue());
        }
        return objs;
    }

    public static <T> T findObjectForArrayClass(boolean preferSuperClasses, Map<Class, T> map, Class type)
    {
        if (type == null)
            return null;

        // Works on array classes by removing every array level, walking the supertypes of the
        // innermost component, and wrapping each candidate back to the same depth. Example:
        // String[][] becomes (String, 2), then Object[][] and each of String's interfaces as a 2-D
        // array are tried. preferSuperClasses decides whether the superclass route or the
        // interfaces are tried first. Non-array types use depth 0.
        T obj = map.get(type);
        if (obj != null)
            return obj;

        Pair<Class, Integer> root = getComponentRoot(type);
        // move down the hierarchy
        if (preferSuperClasses)
        {
            T result = searchSuperArray(preferSuperClasses, map, root.v1, root.v2);
            if (result != null)
                return result;
            else
                return searchInterfacesArray(preferSuperClasses, map, root.v1, root.v2);
        }
        else
        {
            T result = searchInterfacesArray(preferSuperClasses, map, root.v1, root.v2);
            if (result != null)
                return result;
            else
                return searchSuperArray(preferSuperClasses, map, root.v1, root.v2);
        }
    }

    private static <T> T searchSuperArray(boolean preferSuperClasses, Map<Class, T> map, Class compRoot,
        int numDimensions)
    {
        // A root with no superclass (Object, a primitive or an interface) yields null here, and
        // the null type ends the recursion.
        Class superClass = getArrayClass(compRoot.getSuperclass(), numDimensions);
        return findObjectForArrayClass(preferSuperClasses, map, superClass);
    }

    private static <T> T searchInterfacesArray(boolean preferSuperClasses, Map<Class, T> map, Class compRoot,
        int numDimensions)
    {
        for (Class ifaceClass : compRoot.getInterfaces())
        {
            // Each interface of the root is rewrapped to the original depth before the lookup; the
            // first non-null hit is returned.
            ifaceClass = getArrayClass(ifaceClass, numDimensions);
            T obj = findObjectForArrayClass(preferSuperClasses, map, ifaceClass);
            if (obj != null)
                return obj;
        }
        return null;
    }

    public static Class getSuperArrayClass(Class arrayClazz)
    {
        // Example: Integer[][] unwraps to Integer, takes its superclass Number, and rewraps to
        // Number[][]. For Object[] the superclass is null, and the wrapping loop keeps it null.
        int numLevels = 0;
        while (arrayClazz.isArray())
        {
            numLevels++;
            arrayClazz = arrayClazz.getComponentType();
        }
        Class result = arrayClazz.getSuperclass();
        for (int i = 0; i < numLevels; i++)
            result = getArrayClass(result);
        return result;
    }

    public static Pair<Class, Integer> getComponentRoot(Class clazz)
    {
        int numLevels = 0;
        while (clazz.isArray())
        {
            numLevels++;
            clazz = clazz.getComponentType();
        }
        // String[][] gives (String, 2); a non-array class gives (clazz, 0).
        return new Pair<>(clazz, numLevels);
    }

    public static void processComponentRoot(Class type, BiConsumer<Class, Integer> processor)
    {
        int numLevels = 0;
        while (type.isArray())
        {
            numLevels++;
            type = type.getComponentType();
        }
        // Same unwrapping as getComponentRoot, but the root and depth go to the callback instead
        // of into a Pair.
        processor.accept(type, numLevels);
    }

    public static Class getArrayClass(Class clazz, int numDimensions)
    {
        // Zero dimensions returns clazz unchanged; a null class stays null because the one-step
        // overload returns null.
        for (int i = 0; i < numDimensions; i++)
            clazz = getArrayClass(clazz);
        return clazz;
    }

    public static <T> Class<? extends T[]> getArrayClass(Class<T> clazz)
    {
        if (clazz == null)
            return null;
        // Gets the array class by creating a zero-length instance. This also works for primitives,
        // e.g. int.class gives int[].class.
        return (Class<? extends T[]>) Array.newInstance(clazz, 0).getClass();
    }

    public static <T> Collection<T> findObjectsForLowerClass(Map<Class, T> map, Class type, Collection<T> objs)
    {
        for (Map.Entry<Class, T> entry : map.entrySet())
        {
            // The reverse of findObjectsForClass: it collects the values whose key is type itself
            // or one of its subtypes.
            if (type.isAssignableFrom(entry.getKey()))
                objs.add(entry.getValue());
        }
        return objs;
    }

    public static <T> T[] append(Class<T> clazz, T[] arr1, T... arr2)
    {
        // Always allocates a new array of the given component type, with arr1's elements followed
        // by arr2's.
        T[] arr = (T[]) Array.newInstance(clazz, arr1.length + arr2.length);
        int i;
        for (i = 0; i < arr1.length; i++)
            arr[i] = arr1[i];
        for (; i < arr.length; i++)
            arr[i] = arr2[i - arr1.length];
        return arr;
    }

    public static int[] append(int[] arr1, int... arr2)
    {
        // When one side is empty the other input array is returned itself, so the result can share
        // storage with an argument.
        if (arr2.length == 0)
            return arr1;
        if (arr1.length == 0)
            return arr2;
        int[] arr = new int[arr1.length + arr2.length];
        int i;
        for (i = 0; i < arr1.length; i++)
            arr[i] = arr1[i];
        for (; i < arr.length; i++)
            arr[i] = arr2[i - arr1.length];
        return arr;
    }

    /**
     * Lower and upper bounds for the red channel used by newRandomColor(); G and B hold the green
     * and blue ranges.
     */
    private final static float[] R = new float[]
    {
        0.4f, 0.6f
    };
    private final static float[] G = new float[]
    {
        0.4f, 0.6f
    };
    private final static float[] B = new float[]
    {
        0.5f, 0.8f
    };

    /**
     * Shared generator for the color overloads that take no Random.
     */
    private final static Random DEF_RAND = new Random();

    public static Color newRandomColor()
    {
        return newRandomColor(DEF_RAND, R[0], R[1], G[0], G[1], B[0], B[1]);
    }

    public static Color newRandomColor(float minRed, float maxRed, float minGreen, float maxGreen,
        float minBlue, float maxBlue)
    {
        return newRandomColor(DEF_RAND, minRed, maxRed, minGreen, maxGreen, minBlue, maxBlue);
    }

    public static Color newRandomColor(Random rand, float minRed, float maxRed, float minGreen, float maxGreen,
        float minBlue, float maxBlue)
    {
        // The channels are drawn in order: red, then green, then blue. Color's float constructor
        // throws IllegalArgumentException if any value falls outside [0, 1].
        return new Color(randomFloat(rand, minRed, maxRed), randomFloat(rand, minGreen, maxGreen),
            randomFloat(rand, minBlue, maxBlue));
    }

    private static float randomFloat(Random rand, float min, float max)
    {
        float dx = max - min;
        // Maps nextFloat's [0, 1) onto [min, max); a draw of 0.5 with bounds 0.4 and 0.6 gives
        // 0.5.
        return (float) rand.nextFloat() * dx + min;
    }

    public static final boolean le(double v1, double v2, double tol)
    {
        // Equivalent to v1 <= v2 + tol. lt and ge, and gt and le, are exact complements for
        // non-NaN input; any NaN makes every one of these tests false.
        return (v1 - v2) <= tol;
    }

    public static final boolean le0(double v, double tol)
    {
        return v <= tol;
    }

    public static final boolean ge(double v1, double v2, double tol)
    {
        return (v1 - v2) >= -tol;
    }

    public static final boolean ge0(double v, double tol)
    {
        return v >= -tol;
    }

    public static final boolean lt(double v1, double v2, double tol)
    {
        // Strictly less by more than tol, so lt(1.0, 1.05, 0.1) is false while le(1.0, 1.05, 0.1)
        // is true.
        return (v1 - v2) < -tol;
    }

    public static final boolean lt0(double v, double tol)
    {
        return v < -tol;
    }

    public static final boolean gt(double v1, double v2, double tol)
    {
        return (v1 - v2) > tol;
    }

    public static final boolean gt0(double v, double tol)
    {
        return v > tol;
    }

    public static final boolean eq(double v1, double v2, double tol)
    {
        return Math.abs(v1 - v2) <= tol;
    }

    public static final boolean eq0(double v, double tol)
    {
        return Math.abs(v) <= tol;
    }

    public static final boolean releq(double v1, double v2, double tol)
    {
        // The tolerance scales with the larger magnitude. releq(100, 101, 0.01) gives reltol 1.01
        // against a difference of 1, so it is true. Two zeros are equal, but zero and any nonzero
        // value are not when tol < 1.
        double reltol = Math.max(Math.abs(v1), Math.abs(v2)) * tol;
        return Math.abs(v1 - v2) <= reltol;
    }

    public static int compare(double d1, double d2, double epsilon)
    {
        // Values within epsilon compare as 0, e.g. compare(1.0, 1.05, 0.1) returns 0.
        if (Math.abs(d1 - d2) <= epsilon)
            return 0;
        else if (d1 > d2)
            return 1;
        else
            return -1;
    }

    public static <T> boolean containsEquiv(T obj, T... list)
    {
        for (T listObj : list)
        {
            // equals is called on the list element, with obj as the argument.
            if (listObj.equals(obj))
                return true;
        }
        return false;
    }

    public static <T> boolean contains(T obj, T... list)
    {
        for (T listObj : list)
        {
            // Identity only; equal but distinct objects do not match.
            if (listObj == obj)
                return true;
        }
        return false;
    }

    public static byte toCCb(float ccf)
    {
        // Scales to 0..255 and truncates; values above 127 wrap to negative bytes, so 1.0f becomes
        // 255 and then (byte) -1.
        return (byte) (ccf * 255);
    }

    public static float toCCf(byte ccb)
    {
        // Masking with 0xFF undoes the sign from toCCb: -1 becomes 255 and then 1.0f. A round trip
        // loses precision, e.g. 0.5f to 127 to about 0.498f.
        int comp = ccb & 0xFF;
        return comp / 255.0f;
    }

    public static long randomSeed(Random rand)
    {
        // The fraction from nextDouble, which lies in [0, 1), is scaled by the literal and offset
        // from Long.MIN_VALUE before the narrowing cast to long.
        double dseed = Long.MIN_VALUE + rand.nextDouble() * 18446744073709551616.0;
        return (long) dseed;
    }

    public static List<Integer> toList(int[] objs)
    {
        // A null array gives an immutable empty list; otherwise the values are boxed into a new
        // list.
        if (objs == null)
            return Collections.emptyList();
        else
            return Arrays.stream(objs).boxed().collect(Collectors.toList());
    }

    public static List<Double> toList(double[] objs)
    {
        if (objs == null)
            return Collections.emptyList();
        else
            return Arrays.stream(objs).boxed().collect(Collectors.toList());
    }

    public static <T> List<? extends T> toList(Iterable<? extends T> objs)
    {
        // An argument that is already a List is returned as is, not copied; anything else is
        // copied into a new ArrayList.
        if (objs instanceof List)
            return (List<? extends T>) objs;
        return (List<? extends T>) toCollection(new ArrayList<T>(), objs);
    }

    public static <T> Set<? extends T> toSet(Iterable<? extends T> objs)
    {
        // An existing Set is returned as is; otherwise the elements are copied into a HashSet,
        // which drops duplicates.
        if (objs instanceof Set)
            return (Set<? extends T>) objs;
        return (Set<? extends T>) toCollection(new HashSet<T>(), objs);
    }

    public static <T> Collection<? extends T> toCollection(Iterable<? extends T> objs)
    {
        if (objs instanceof Collection)
            return (Collection<? extends T>) objs;
        return (Collection<? extends T>) toCollection(new ArrayList<T>(), objs);
    }

    private static <T> Collection<? extends T> toCollection(Collection<T> coll, Iterable<? extends T> objs)
    {
        // Adds every element in iteration order to the supplied collection and returns that same
        // collection.
        for (T obj : objs)
            coll.add(obj);
        return coll;
    }

    public static double lerp(double v1, double v2, double t)
    {
        // t = 0 gives v1 and t = 1 gives v2; lerp(10, 20, 0.25) is 12.5. Values of t outside [0,
        // 1] extrapolate.
        return (v2 - v1) * t + v1;
    }

    public static void assignFinalField(Object obj, String strField, Object val)
        throws SecurityException, NoSuchFieldException, IllegalArgumentException,
        IllegalAccessException
    {
        // Looks the field up only on the object's runtime class, so a field declared in a
        // superclass needs the overload that takes the class.
        assignFinalField(obj, obj.getClass(), strField, val);
    }

    public static void assignFinalField(Object obj, Class<?> clazz, String strField, Object val)
        throws SecurityException, NoSuchFieldException, IllegalArgumentException,
        IllegalAccessException
    {
        // getDeclaredField finds only fields declared directly on clazz. Access checks are lifted
        // for the write, then switched back on if they were on before.
        final Field f = clazz.getDeclaredField(strField);
        boolean accessible = f.isAccessible();
        f.setAccessible(true);
        f.set(obj, val);
        if (!accessible)
            f.setAccessible(false);
    }

    public static <T> IFilteredCollection<T> filter(Collection<?> coll, Class<T> type)
    {
        // The Class argument selects the element type of the returned filtered collection.
        return new TypeFilteredCollection<>(coll, type);
    }

    public static <T> IFilteredCollection<T> filter(Collection<? extends T> coll, Predicate<? super T> filter)
    {
        return new FilteredCollection2<>(coll, filter);
    }

    /** The members of the given type (or raw type) that pass the filter. */
    @SuppressWarnings("unchecked")
    public static <T> IFilteredCollection<T> filter(Collection<?> coll, Class<? super T> type, Predicate<? super T> filter)
    {
        // The type is cast to Class<T>, so a supertype token can select elements while the
        // predicate is typed on T.
        return new FilteredCollection<>(coll, (Class<T>) type, filter);
    }

    public static <InT, OutT> Collection<OutT> flatMap(Collection<InT> coll,
        Function<? super InT, ? extends Iterable<? extends OutT>> mapper)
    {
        return new FlatMappedCollection<>(coll, mapper);
    }

    public static <InT, OutT> Collection<OutT> map(Collection<InT> coll, Function<InT, OutT> mapper)
    {
        return new MappedCollection<>(coll, mapper);
    }

    public static <InT, OutT> Set<OutT> map(Set<InT> coll, Function<InT, OutT> mapper)
    {
        // The Set overloads go through the Collection overloads and cast the result to Set.
        return (Set<OutT>) map((Collection<InT>) coll, mapper);
    }

    public static <InT, OutT> Collection<OutT> map(Collection<InT> collection, Function<InT, OutT> mapper,
        Function<OutT, InT> invMapper, Class<OutT> targetType)
    {
        // invMapper and targetType are passed to MappedCollection together with the forward
        // mapper.
        return new MappedCollection<>(collection, mapper, invMapper, targetType);
    }

    public static <InT, OutT> Set<OutT> map(Set<InT> set, Function<InT, OutT> mapper, Function<OutT, InT> invMapper,
        Class<OutT> targetType)
    {
        return (Set<OutT>) map((Collection<InT>) set, mapper, invMapper, targetType);
    }

    public static <InT, OutT> List<OutT> map(List<InT> coll, Function<InT, OutT> mapper)
    {
        return new MappedList<>(coll, mapper);
    }

    public static <InT, OutT> List<OutT> map(List<InT> set, Function<InT, OutT> mapper, Function<OutT, InT> invMapper,
        Class<OutT> targetType)
    {
        return new MappedList<>(set, mapper, invMapper, targetType);
    }

    public static <InT, OutT> Collection<OutT> transform(Collection<InT> collection, Function<InT, OutT> transformer,
        Function<OutT, InT> invTransformer, Class<OutT> transformedType)
    {
        // Each transform overload forwards its arguments unchanged to the matching map overload.
        return map(collection, transformer, invTransformer, transformedType);
    }

    public static <InT, OutT> Set<OutT> transform(Set<InT> set, Function<InT, OutT> transformer,
        Function<OutT, InT> invTransformer, Class<OutT> transformedType)
    {
        return map(set, transformer, invTransformer, transformedType);
    }

    public static <InT, OutT> Set<OutT> transform(Set<InT> coll, Function<InT, OutT> transformer)
    {
        return map(coll, transformer);
    }

    public static <InT, OutT> Collection<OutT> transform(Collection<InT> coll, Function<InT, OutT> transformer)
    {
        return map(coll, transformer);
    }

    public static <T> Stream<T> iteratorToFiniteStream(Iterator<T> iterator)
    {
        // Wraps the iterator in a one-shot Iterable so its spliterator can back a sequential
        // stream. The stream consumes the iterator, so it can be traversed only once.
        Iterable<T> iterable = () -> iterator;
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    public static <T> Stream<T> iteratorToFiniteStream(Iterable<T> iterable)
    {
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    public static <T> Stream<T> iteratorToInfiniteStream(Iterator<T> iterator)
    {
        // Stream.generate calls next repeatedly and never consults hasNext, so the stream needs a
        // limit or other short-circuiting step before the iterator runs out.
        return Stream.generate(iterator::next);
    }

    public static <T> Iterator<T> iterate(T obj, int count)
    {
        // Yields the same object count times; a count of zero or less gives an empty iterator.
        // next does not check hasNext and keeps returning obj.
        return new Iterator<T>()
        {
            private int ix = 0;

            @Override
            public boolean hasNext()
            {
                return ix < count;
            }

            @Override
            public T next()
            {
                ix++;
                return obj;
            }
        };
    }

    public static <T> Iterator<T> infiniteIterator(T obj)
    {
        // hasNext is always true, so loops over this iterator need their own exit condition.
        return new Iterator<T>()
        {
            @Override
            public boolean hasNext()
            {
                return true;
            }

            @Override
            public T next()
            {
                return obj;
            }
        };
    }

    public static <T> Iterator<T> iterator(T[] objs)
    {
        return iterator(objs, 0, objs.length);
    }

    public static <T> Iterator<T> iterator(T[] objs, int start, int count)
    {
        // Covers objs[start, start + count); the bound is checked only when assertions are
        // enabled.
        final int end = start + count;
        assert end <= objs.length;
        return new Iterator<T>()
        {
            private int d_ix = start;

            @Override
            public boolean hasNext()
            {
                return d_ix < end;
            }

            @Override
            public T next()
            {
                final T next = objs[d_ix];
                d_ix++;
                return next;
            }
        };
    }

    public static int[] sequentialList(int begin, int count)
    {
        // Example: (5, 3) gives {5, 6, 7}. A negative count makes the allocation throw
        // NegativeArraySizeException.
        final int end = begin + count;
        final int[] arr = new int[count];
        for (int i = begin, ix = 0; i < end; i++, ix++)
            arr[ix] = i;
        return arr;
    }

    public static <T> void copyInto(T[] dest, T[] source, int sourceOffset, int destOffset, int length)
        throws IndexOutOfBoundsException
    {
        // The source offset comes before the destination offset in the parameter list. A
        // non-positive length copies nothing.
        if (length <= 0)
            return;
        for (int i = 0; i < length; i++)
            dest[i + destOffset] = source[i + sourceOffset];
    }

    public static <ElemT> ElemT[] lazyTransform(ElemT[] elements, Class<ElemT> type, UnaryOperator<ElemT> xform)
    {
        // Copy-on-write: if xform returns the same reference for every element, the original array
        // is returned. At the first element whose result differs by reference, a new array is
        // made, the unchanged prefix is copied in, and every later result is stored. Example: for
        // [a,b,c] where only b changes, the new array gets a, then b', then c.
        ElemT[] newElements = null;
        for (int i = 0; i < elements.length; i++)
        {
            final ElemT elem = elements[i];
            final ElemT newElem = xform.apply(elem);
            if (newElements == null)
            {
                if (elem == newElem)
                    continue;
                else
                {
                    newElements = (ElemT[]) Array.newInstance(type, elements.length);
                    copyInto(newElements, elements, 0, 0, i);
                }
            }
            newElements[i] = newElem;
        }
        return (newElements == null) ? elements : newElements;
    }

    public static boolean isSequential(int[] arr, int offset, int length)
    {
        // True only when all length elements rise by exactly 1 from the first.
        return getSequentialCount(arr, offset, length) == length;
    }

    /**
     * Returns the number of sequential items such that arr[n] == arr[n-1]+1
     */
    public static int getSequentialCount(int[] arr, int offset, int length)
    {
        // Runs of length 0 or 1 are trivially sequential. Example: {4,5,7} gives 2, because 7
        // breaks the run.
        if (length < 2)
            return length;
        final int end = offset + length;
        int prev = arr[offset];
        for (int i = offset + 1; i < end; i++)
        {
            final int curr = arr[i];
            if (curr != prev + 1)
                return i - offset;
            prev = curr;
        }
        return length;
    }

    public static <T> int getMatchCount(Collection<T> objs, Predicate<T> predicate)
    {
        // Counts only the leading matches; with an even-number predicate, [2,4,5,6] gives 2 even
        // though 6 matches.
        int count = 0;
        for (T obj : objs)
        {
            if (!predicate.test(obj))
                return count;
            count++;
        }
        return count;
    }

    public static <T> boolean isUniform(T[] arr)
    {
        // Objects::equals handles null elements, so [null, null] counts as uniform.
        return isUniform(arr, Objects::equals);
    }

    public static <T> boolean isUniform(T[] arr, BiPredicate<T, T> equals)
    {
        return getUniformCount(arr, 0, arr.length, equals) == arr.length;
    }

    /**
     * Returns the number of uniform items starting at offset
     */
    public static <T> int getUniformCount(T[] arr, int offset, int length, BiPredicate<T, T> equals)
    {
        if (length <= 1)
            return length;
        final T first = arr[offset];
        final int end = offset + length;
        // The loop starts at offset itself, so the first element is compared with itself and is
        // included in the count: {a,a,b} gives 2.
        for (int i = offset; i < end; i++)
        {
            if (!equals.test(first, arr[i]))
                return i - offset;
        }
        return length;
    }

    public static <T> int getUniformCount(Collection<T> values)
    {
        return getUniformCount(values, Objects::equals);
    }

    /**
     * Return the number of "leading" (same as iteration order) items that are
     * uniform (ie. match the first item).
     */
    public static <T> int getUniformCount(Collection<T> values, BiPredicate<T, T> equals)
    {
        // An empty collection has no leading run, so the result is 0.
        if (values.isEmpty())
            return 0;
        final Iterator<T> it = values.iterator();
        final T first = it.next();
        int ucount = 1;

        while (it.hasNext())
        {
            final T next = it.next();
            if (!equals.test(first, next))
                return ucount;
            ucount++;
        }
        // Reached only when every element matched the first, so the count must equal the
        // collection's size.
        assert ucount == values.size();
        return ucount;
    }

    public static <T> boolean isUniform(Collection<? extends T> items)
    {
        return isUniform(items, Objects::equals);
    }

    public static <T> boolean isUniform(Collection<? extends T> items, BiPredicate<T, T> equals)
    {
        // An empty collection counts as uniform. Otherwise every element is compared against the
        // first and the check stops at the first mismatch.
        if (items.isEmpty())
            return true;
        final Iterator<? extends T> it = items.iterator();
        final T first = it.next();
        while (it.hasNext())
        {
            final T next = it.next();
            if (!equals.test(first, next))
                return false;
        }
        return true;
    }

    public static boolean isUniform(double... items)
    {
        // Uses ==, so 0.0 and -0.0 match. A single NaN is uniform because nothing is compared, but
        // [NaN, NaN] is not.
        return isUniform(items, (v1, v2) -> v1 == v2);
    }

    public static boolean isUniform(double[] items, BiDoublePredicate equals)
    {
        // An empty array counts as uniform; later elements are compared with the first only.
        if (items.length == 0)
            return true;
        final double first = items[0];
        for (int i = 1; i < items.length; i++)
        {
            final double next = items[i];
            if (!equals.test(first, next))
                return false;
        }
        return true;
    }

    public static boolean isUniform(int... items)
    {
        return isUniform(items, (v1, v2) -> v1 == v2);
    }

    public static boolean isUniform(int[] items, BiIntPredicate equals)
    {
        if (items.length == 0)
            return true;
        final int first = items[0];
        for (int i = 1; i < items.length; i++)
        {
            final int next = items[i];
            if (!equals.test(first, next))
                return false;
        }
        return true;
    }

    public static <T> Supplier<T> cached(Supplier<T> supplier)
    {
        return new CachedSupplier<T>(supplier);
    }

    public static <T> void reverse(T[] arr)
    {
        // Swaps pairs inward from both ends up to the middle; with odd lengths the centre stays
        // put, so [1,2,3,4,5] needs two swaps.
        final int size = arr.length;
        int i = 0;
        final int mid = size >> 1;
        int j = size - 1;
        while (i < mid)
        {
            final T temp = arr[i];
            arr[i] = arr[j];
            arr[j] = temp;
            i++;
            j--;
        }
    }

    public static <ItemT, TraitT> void groupSequentialMatches(List<ItemT> items, Function<ItemT, TraitT> getTraits,
        TriConsumer<List<ItemT>, Integer, TraitT> processor)
    {
        // Splits the list into runs of consecutive items whose traits are equal under
        // Objects.equals, and passes each run as a subList view with its start index and trait.
        // Traits [A,A,B,A] give runs (0..2, A), (2..3, B) and (3..4, A). Each run is at least one
        // long because the first item matches itself, so i always advances.
        for (int i = 0; i < items.size();)
        {
            final int ucount = getUniformCount(map(items.subList(i, items.size()), getTraits));
            final TraitT trait = getTraits.apply(items.get(i));
            processor.accept(items.subList(i, i + ucount), i, trait);
            i += ucount;
        }
    }

    public static void sort(int[] arr, IntComparator comparator)
    {
        // The values are boxed, sorted with the comparator and copied back into arr in place. A
        // sorted ordered stream is stable, so ties keep their input order.
        final int[] result = Arrays.stream(arr).boxed().sorted((i1, i2) -> comparator.compare(i1, i2)).mapToInt(i -> i)
            .toArray();
        System.arraycopy(result, 0, arr, 0, arr.length);
    }

    public static void parallelSetAll(float[] array, IntToFloatFunction generator)
    {
        Objects.requireNonNull(generator);
        // Each index is written by exactly one task, so the writes never overlap, but generator
        // may be called concurrently and in any order.
        IntStream.range(0, array.length).parallel().forEach(i -> {
            array[i] = generator.applyAsFloat(i);
        });
    }

    public static float parallelGetMin(float[] array, float defVal)
    {
        // Values are widened to double for the reduction and narrowed back. An empty array returns
        // defVal, and any NaN element makes the result NaN.
        return (float) IntStream.range(0, array.length).parallel().mapToDouble(i -> array[i]).min().orElse(defVal);
    }

    public static float parallelGetMax(float[] array, float defVal)
    {
        return (float) IntStream.range(0, array.length).parallel().mapToDouble(i -> array[i]).max().orElse(defVal);
    }

    public static void main(String[] args)
    {
        // Timing harness: fills a large array with seeded random floats, scans it sequentially for
        // minimum and maximum, then prints the timer's reading.
        final int count = 400_000_000;
        final float[] data = new float[count];
        final Random r = new Random(0);
        for (int i = 0; i < count; i++)
            data[i] = r.nextFloat();

        theTimer timer = new theTimer();

        // Start from the extreme floats so that the first element replaces both bounds.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < data.length; i++)
        {
            final float d = data[i];
            if (d < min)
                min = d;
            if (d > max)
                max = d;
        }

        System.out.println(timer.curr());
    }

    public static boolean startsWithIgnoreCase(String s1, String s)
    {
        // A prefix longer than s1 can never match; an empty prefix always matches. Characters are
        // compared one at a time after lowercasing.
        if (s1.length() < s.length())
            return false;
        for (int i = 0; i < s.length(); i++)
        {
            if (Character.toLowerCase(s1.charAt(i)) != Character.toLowerCase(s.charAt(i)))
                return false;
        }
        return true;
    }

    public static boolean setsEqual(Collection<?> s1, Collection<?> s2)
    {
        if (s1 == null)
            return s2 == null;
        if (s2 == null)
            return false;
        // Two Sets are compared with Set.equals; otherwise, equal sizes and containment both ways
        // are required.
        if (s1 instanceof Set && s2 instanceof Set)
            return s1.equals(s2);
        // Equal sizes and containment both ways do not compare how many times each element occurs,
        // so [a,a,b] and [a,b,b] count as equal.
        if (s1.size() != s2.size())
            return false;
        for (Object o1 : s1)
        {
            if (!s2.contains(o1))
                return false;
        }
        for (Object o2 : s2)
        {
            if (!s1.contains(o2))
                return false;
        }
        return true;
    }

    /**
     * Below this span length the index-swap route is used even on lists without fast random
     * access.
     */
    private static final int REVERSE_THRESHOLD = 18;

    /**
     * This follows the java Collections.reverse implementation but lets you
     * define the indexes used (begin inclusive, end exclusive).
     */
    public static void reverse(List<?> list, int begin, int end)
    {
        // begin is inclusive and end exclusive. Example: begin 2 and end 7 give size 5 and mid 2,
        // which swaps (2,6) and (3,5) and leaves index 4 in place.
        final int size = end - begin;
        if (size < REVERSE_THRESHOLD || list instanceof RandomAccess)
        {
            int i = begin;
            final int mid = size >> 1;
            int j = end - 1;
            while (i < begin + mid)
            {
                Collections.swap(list, i, j);
                i++;
                j--;
            }
        }
        else
        {
            // For long spans on sequential lists, two ListIterators walk inward from both ends:
            // each step writes rev's element into the forward slot and the saved forward element
            // into rev's slot, which avoids positional gets.
            ListIterator fwd = list.listIterator(begin);
            ListIterator rev = list.listIterator(end);
            final int mid = size >> 1;
            for (int i = 0; i < mid; i++)
            {
                Object tmp = fwd.next();
                fwd.set(rev.previous());
                rev.set(tmp);
            }
        }
    }

    public static <T> ReversedList<T> reverse(List<T> l)
    {
        return new ReversedList<T>(l);
    }

    public static boolean testAll(int options, int opt)
    {
        // True only if every bit of opt is set. With options 0b101, opt 0b011 fails here but
        // passes testAny. An opt of 0 passes testAll and fails testAny.
        return (options & opt) == opt;
    }

    public static boolean testAny(int options, int opt)
    {
        return (options & opt) != 0;
    }

    public static <E extends Enum<E>> EnumSet<E> toSet(Class<E> type, E... vals)
    {
        // Uses the fixed-arity EnumSet.of overloads for up to five values and the varargs form
        // beyond that. type is needed only for the empty case, since EnumSet.of infers the enum
        // from its elements. Duplicates collapse.
        switch (vals.length)
        {
            case 0:
                return EnumSet.noneOf(type);
            case 1:
                return EnumSet.of(vals[0]);
            case 2:
                return EnumSet.of(vals[0], vals[1]);
            case 3:
                return EnumSet.of(vals[0], vals[1], vals[2]);
            case 4:
                return EnumSet.of(vals[0], vals[1], vals[2], vals[3]);
            case 5:
                return EnumSet.of(vals[0], vals[1], vals[2], vals[3], vals[4]);
            default:
                return EnumSet.of(vals[0], Arrays.copyOfRange(vals, 1, vals.length));
        }
    }

    public static double getSystemDouble(String key, double defVal)
    {
        return getSystemProp(key, defVal, Double::parseDouble);
    }

    public static int getSystemInt(String key, int defVal)
    {
        return getSystemProp(key, defVal, Integer::parseInt);
    }

    public static long getSystemLong(String key, long defVal)
    {
        return getSystemProp(key, defVal, Long::parseLong);
    }

    public static char getSystemChar(String key, char defVal)
    {
        // An empty property value falls back to defVal; otherwise its first character is used,
        // e.g. "xyz" gives 'x'.
        return getSystemProp(key, defVal, s -> (s.isEmpty()) ? defVal : s.charAt(0));
    }

    public static boolean testSystemProp(String key)
    {
        // Only presence is tested, so a property set to an empty string still counts.
        return System.getProperty(key) != null;
    }

    public static <T> T getSystemProp(String key, T defVal, Function<String, T> parser)
    {
        // A missing property returns defVal, and so does any Throwable from the parser: "abc" read
        // through getSystemInt returns the default instead of throwing NumberFormatException.
        String sval = System.getProperty(key);
        if (sval != null)
        {
            try
            {
                return parser.apply(sval);
            }
            catch (Throwable e)
            {
                return defVal;
            }
        }
        else
            return defVal;
    }

}
