/* Stand-in for the framework's general utilities (thunderheadeng.util): filtering and mapping of
   collections, toleranced number comparison, arrays, colours, reflection helpers. */
package thunderheadeng.util;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class theUtil
	{
	/** Modifier mask for getAllDeclaredMembers: public final fields. */
	public static final int PUBLIC_FINAL = Modifier.PUBLIC | Modifier.FINAL;

	/** The check a long computation runs now and then (e.g. to stop when its task was cancelled). */
	public static final ScopedValue<Runnable> PROGRESS_VALIDATOR = ScopedValue.newInstance();

	private static final Runnable NO_VALIDATION = () -> {};
	private static final Random RANDOM = new Random();

	private theUtil()
		{
		}

	//	collections

	private static final class Filtered<T> extends AbstractCollection<T> implements IFilteredCollection<T>
		{
		private final List<T> d_items = new ArrayList<>();
		private boolean d_exclusive = true;

		@Override
		public Iterator<T> iterator()
			{
			return d_items.iterator();
			}

		@Override
		public int size()
			{
			return d_items.size();
			}

		@Override
		public boolean isExclusive()
			{
			return d_exclusive;
			}
		}

	/** The members of src that are instances of type. */
	public static <T> IFilteredCollection<T> filter (Iterable<?> src, Class<T> type)
		{
		return filter (src, type, Predicates.alwaysTrue());
		}

	/** The members of src that are instances of type and pass the filter. */
	public static <T> IFilteredCollection<T> filter (Iterable<?> src, Class<T> type, Predicate<? super T> filter)
		{
		Filtered<T> result = new Filtered<>();
		for (Object o : src)
			{
			if (type.isInstance (o) && filter.test (type.cast (o)))
				result.d_items.add (type.cast (o));
			else
				result.d_exclusive = false;
			}
		return result;
		}

	/** The members of src that pass the filter. */
	public static <T> IFilteredCollection<T> filter (Iterable<? extends T> src, Predicate<? super T> filter)
		{
		Filtered<T> result = new Filtered<>();
		for (T o : src)
			{
			if (filter.test (o))
				result.d_items.add (o);
			else
				result.d_exclusive = false;
			}
		return result;
		}

	/** The members of the set src that pass the filter, as a new ordered set. */
	public static <T> Set<T> filter (Set<? extends T> src, Predicate<? super T> filter)
		{
		Set<T> result = new LinkedHashSet<>();
		for (T o : src)
			if (filter.test (o))
				result.add (o);
		return result;
		}

	/** Same as filter: the members of src of the type that pass the test. */
	public static <T> Collection<T> preFilter (Iterable<?> src, Class<T> type, Predicate<? super T> test)
		{
		return filter (src, type, test);
		}

	public static <T,R> List<R> map (Iterable<? extends T> src, Function<? super T,? extends R> fn)
		{
		List<R> result = new ArrayList<>();
		for (T o : src)
			result.add (fn.apply (o));
		return result;
		}

	/** A collection of what the stream supplies, gathered when first used. */
	public static <T> Collection<T> asCollection (Supplier<? extends Stream<? extends T>> streamSrc)
		{
		return new AbstractCollection<T>()
			{
			private List<T> d_items;

			private List<T> items()
				{
				if (d_items == null)
					d_items = streamSrc.get().collect (Collectors.toList());
				return d_items;
				}

			@Override
			public Iterator<T> iterator()
				{
				return items().iterator();
				}

			@Override
			public int size()
				{
				return items().size();
				}
			};
		}

	public static <T> Collection<T> toCollection (Iterable<T> src)
		{
		List<T> result = new ArrayList<>();
		src.forEach (result::add);
		return result;
		}

	public static <E extends Enum<E>> EnumSet<E> toEnumSet (Class<E> type, E[] items)
		{
		EnumSet<E> result = EnumSet.noneOf (type);
		Collections.addAll (result, items);
		return result;
		}

	/** An iterator giving value count times. */
	public static <T> Iterator<T> iterate (T value, int count)
		{
		return Collections.nCopies (count, value).iterator();
		}

	public static <T> void swap (T[] array, int i, int j)
		{
		T t = array[i];
		array[i] = array[j];
		array[j] = t;
		}

	/** Hands consumer the value of every entry whose key class is type or one of its supertypes. */
	public static <V> void findObjectsForClass (Map<? extends Class<?>,? extends V> map, Class<?> type, Consumer<? super V> consumer)
		{
		for (Map.Entry<? extends Class<?>,? extends V> e : new ArrayList<> (map.entrySet()))
			if (e.getKey().isAssignableFrom (type) && e.getValue() != null)
				consumer.accept (e.getValue());
		}

	public static boolean contains (Object obj, Object[] array)
		{
		for (Object o : array)
			if (Objects.equals (o, obj))
				return true;
		return false;
		}

	/** True if all members of the array are equal. */
	public static <T> boolean isUniform (T[] array)
		{
		for (T o : array)
			if (!Objects.equals (o, array[0]))
				return false;
		return true;
		}

	/** Compares two ordered collections member by member as surrogates (cyclic ones with comparedSet). */
	public static boolean surrogateListsEqual (Collection<?> a, Collection<?> b, HashSet<UnorderedPair<Object,Object>> comparedSet)
		{
		if (a.size() != b.size())
			return false;
		Iterator<?> ib = b.iterator();
		for (Object x : a)
			{
			Object y = ib.next();
			boolean same;
			if (x == y)
				same = true;
			else if (x instanceof ICyclicSurrogate cs)
				same = cs.cyclicEquals (y, comparedSet);
			else if (x instanceof ISurrogate s)
				same = s.surrogateEquals (y);
			else
				same = Objects.equals (x, y);
			if (!same)
				return false;
			}
		return true;
		}

	//	arrays

	public static <T> T[] toArray (Collection<? extends T> src, Class<T> type)
		{
		@SuppressWarnings ("unchecked")
		T[] result = (T[])java.lang.reflect.Array.newInstance (type, src.size());
		return src.toArray (result);
		}

	/** The members of src in an array of the element type the caller expects (leave empty out). */
	@SafeVarargs
	public static <T> T[] toArray (Collection<? extends T> src, T... empty)
		{
		return src.toArray (java.util.Arrays.copyOf (empty, src.size()));
		}

	public static int[] toIntArray (Collection<? extends Number> src)
		{
		int[] result = new int[src.size()];
		int i = 0;
		for (Number n : src)
			result[i++] = n.intValue();
		return result;
		}

	//	numbers

	public static boolean eq (double a, double b, double tol)
		{
		return Math.abs (a - b) <= tol;
		}

	public static boolean lt (double a, double b, double tol)
		{
		return a < b - tol;
		}

	public static boolean le (double a, double b, double tol)
		{
		return a <= b + tol;
		}

	public static boolean gt (double a, double b, double tol)
		{
		return a > b + tol;
		}

	public static boolean lt0 (double v, double tol)
		{
		return v < -tol;
		}

	public static boolean gt0 (double v, double tol)
		{
		return v > tol;
		}

	public static boolean eq0 (double v, double tol)
		{
		return Math.abs (v) <= tol;
		}

	/** 0 when a and b are within tol, else the sign of a - b. */
	public static int compare (double a, double b, double tol)
		{
		return eq (a, b, tol) ? 0 : Double.compare (a, b);
		}

	/** As compare, with the tolerance taken relative to the larger magnitude. */
	public static int relCompare (double a, double b, double relTol)
		{
		return compare (a, b, relTol * Math.max (Math.abs (a), Math.abs (b)));
		}

	public static double lerp (double a, double b, double t)
		{
		return a + (b - a) * t;
		}

	public static int hashCode (double v)
		{
		return Double.hashCode (v);
		}

	public static int hashCode (Object o)
		{
		return Objects.hashCode (o);
		}

	//	colours

	public static Color newRandomColor()
		{
		return new Color (RANDOM.nextInt (256), RANDOM.nextInt (256), RANDOM.nextInt (256));
		}

	/** A random hue at full saturation. */
	public static Color newRandomSatColor()
		{
		return Color.getHSBColor (RANDOM.nextFloat(), 1f, 1f);
		}

	/** base with each channel moved at random by up to offset (0..1 of the range); alpha kept, or set when alpha is not 0. */
	public static Color generateRandomOffsetColor (Color base, float offset, int alpha)
		{
		int[] c = { base.getRed(), base.getGreen(), base.getBlue() };
		for (int i = 0; i < 3; i++)
			c[i] = Math.max (0, Math.min (255, c[i] + Math.round ((RANDOM.nextFloat() * 2 - 1) * offset * 255)));
		return new Color (c[0], c[1], c[2], alpha != 0 ? alpha : base.getAlpha());
		}

	//	types and reflection

	@SuppressWarnings ("unchecked")
	public static <T> Class<T> makeGeneric (Class<?> type)
		{
		return (Class<T>)type;
		}

	public static <T> Optional<T> cast (Object o, Class<T> type)
		{
		return type.isInstance (o) ? Optional.of (type.cast (o)) : Optional.empty();
		}

	/** The value held by o, if it is of the type. */
	public static <T> Optional<T> cast (Optional<?> o, Class<T> type)
		{
		return o.filter (type::isInstance).map (type::cast);
		}

	/** Sets a (final) field of obj, declared by obj's class or a superclass. */
	public static void assignFinalField (Object obj, String name, Object value)
		{
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
			{
			try
				{
				c.getDeclaredField (name);
				assignFinalField (obj, c, name, value);
				return;
				}
			catch (IllegalAccessException e)
				{
				throw new IllegalStateException ("cannot set " + c.getName() + "." + name, e);
				}
			catch (NoSuchFieldException e)
				{
				// look further up
				}
			}
		throw new IllegalArgumentException ("no field " + name + " in " + obj.getClass().getName());
		}

	/** Sets a (final) field declared by the given class. */
	public static void assignFinalField (Object obj, Class<?> declaringClass, String name, Object value) throws NoSuchFieldException, IllegalAccessException
		{
		Field f = declaringClass.getDeclaredField (name);
		f.setAccessible (true);
		f.set (obj, value);
		}

	/** The values, in obj, of the fields cls declares that are of memberType and have all the modifier bits. */
	public static <T> List<T> getAllDeclaredMembers (Class<?> cls, Object obj, Class<T> memberType, int modifiers)
		{
		List<T> result = new ArrayList<>();
		for (Field f : cls.getDeclaredFields())
			{
			if ((f.getModifiers() & modifiers) != modifiers || !memberType.isAssignableFrom (f.getType()))
				continue;
			try
				{
				f.setAccessible (true);
				Object v = f.get (Modifier.isStatic (f.getModifiers()) ? null : obj);
				if (v != null)
					result.add (memberType.cast (v));
				}
			catch (IllegalAccessException e)
				{
				throw new IllegalStateException (e);
				}
			}
		return result;
		}

	/** The progress check bound by the caller (PROGRESS_VALIDATOR), or one that does nothing. */
	public static Runnable getProgressValidator()
		{
		return PROGRESS_VALIDATOR.orElse (NO_VALIDATION);
		}
	}
