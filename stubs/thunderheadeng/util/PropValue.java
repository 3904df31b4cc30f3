/* Stand-in for the framework's property value with details (thunderheadeng.util): a value read from
   one or many objects, either one uniform value, several differing values (non-uniform), or not
   supported by the objects at all. */
package thunderheadeng.util;

import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;

public final class PropValue<T>
	{
	private enum Kind { UNIFORM, NON_UNIFORM, UNSUPPORTED }

	private static final PropValue<?> NON_UNIFORM = new PropValue<> (Kind.NON_UNIFORM, null);
	private static final PropValue<?> UNSUPPORTED = new PropValue<> (Kind.UNSUPPORTED, null);

	private final Kind d_kind;
	private final T d_val;

	private PropValue (Kind kind, T val)
		{
		d_kind = kind;
		d_val = val;
		}

	public static <T> PropValue<T> of (T val)
		{
		return new PropValue<> (Kind.UNIFORM, val);
		}

	@SuppressWarnings ("unchecked")
	public static <T> PropValue<T> nonUniform()
		{
		return (PropValue<T>)NON_UNIFORM;
		}

	@SuppressWarnings ("unchecked")
	public static <T> PropValue<T> unsupported()
		{
		return (PropValue<T>)UNSUPPORTED;
		}

	public boolean isUniform()
		{
		return d_kind == Kind.UNIFORM;
		}

	/** Same as isUniform. */
	public boolean isPresent()
		{
		return d_kind == Kind.UNIFORM;
		}

	public boolean isNonUniform()
		{
		return d_kind == Kind.NON_UNIFORM;
		}

	public boolean isSupported()
		{
		return d_kind != Kind.UNSUPPORTED;
		}

	public boolean isUnsupported()
		{
		return d_kind == Kind.UNSUPPORTED;
		}

	/** True when there is no single value (non-uniform or unsupported). */
	public boolean isEmpty()
		{
		return d_kind != Kind.UNIFORM;
		}

	public T get()
		{
		if (d_kind != Kind.UNIFORM)
			throw new NoSuchElementException (d_kind.toString());
		return d_val;
		}

	public T orElse (T other)
		{
		return d_kind == Kind.UNIFORM ? d_val : other;
		}

	public <U> PropValue<U> map (Function<? super T,? extends U> fn)
		{
		return d_kind == Kind.UNIFORM ? of (fn.apply (d_val)) : same();
		}

	public <U> PropValue<U> flatMap (Function<? super T,PropValue<U>> fn)
		{
		return d_kind == Kind.UNIFORM ? fn.apply (d_val) : same();
		}

	/** A uniform value failing the test becomes otherwise; other kinds stay as they are. */
	public PropValue<T> filter (Predicate<? super T> test, PropValue<T> otherwise)
		{
		return (d_kind != Kind.UNIFORM || test.test (d_val)) ? this : otherwise;
		}

	@SuppressWarnings ("unchecked")
	private <U> PropValue<U> same()
		{
		return (PropValue<U>)this;
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof PropValue<?> p && p.d_kind == d_kind && java.util.Objects.equals (p.d_val, d_val);
		}

	@Override
	public int hashCode()
		{
		return d_kind.hashCode() * 31 + java.util.Objects.hashCode (d_val);
		}

	@Override
	public String toString()
		{
		return d_kind == Kind.UNIFORM ? "PropValue[" + d_val + "]" : "PropValue." + d_kind;
		}
	}
