/* Stand-in for the framework's object source (thunderheadeng.gui.framework): the objects a choice
 * control offers (fetched anew on each request), how each is named (plainly or with its path) and
 * in which font style it is shown. */
package thunderheadeng.gui.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

public class ObjSource<T>
	{
	/** Names an object; bc asks for the full path ("breadcrumbs") rather than the plain name. */
	@FunctionalInterface
	public interface IFormat<T>
		{
		String apply (T obj, boolean bc);
		}

	private final Class<T> d_type;
	private final IFormat<T> d_format;
	private final ToIntFunction<T> d_fontStyle;
	private final Supplier<? extends Stream<? extends T>> d_objs;
	private final boolean d_dynamic;
	private List<T> d_cached;

	/** With dynamic false the objects are fetched once and kept. */
	public ObjSource (Class<T> type, IFormat<T> format, ToIntFunction<T> fontStyle, Supplier<? extends Stream<? extends T>> objs, boolean dynamic)
		{
		d_type = type;
		d_format = format;
		d_fontStyle = fontStyle;
		d_objs = objs;
		d_dynamic = dynamic;
		}

	/** The objects of getNonNull sorted by sorter, after a null entry named nullName (none when nullName is null). */
	public static <T> ObjSource<T> includeNull (Class<T> type, String nullName, IFormat<T> nonNullFormat, ToIntFunction<T> fontStyle,
		Comparator<? super T> sorter, Supplier<? extends Stream<? extends T>> getNonNull, boolean dynamic)
		{
		IFormat<T> format = nullName == null ? nonNullFormat : (obj, bc) -> obj == null ? nullName : nonNullFormat.apply (obj, bc);
		ToIntFunction<T> style = obj -> obj == null ? 0 : fontStyle.applyAsInt (obj);
		return new ObjSource<> (type, format, style, () ->
			{
			Stream<? extends T> objs = getNonNull.get();
			if (sorter != null)
				objs = objs.sorted (sorter);
			return nullName == null ? objs : Stream.concat (Stream.of ((T)null), objs);
			}, dynamic);
		}

	/** The objects of src followed by extra. */
	@SafeVarargs
	public static <T> ObjSource<T> concat (ObjSource<T> src, T... extra)
		{
		return new ObjSource<> (src.d_type, src.d_format, src.d_fontStyle, () -> Stream.concat (src.getObjs().stream(), Arrays.stream (extra)), src.d_dynamic);
		}

	public Class<T> getType ()
		{
		return d_type;
		}

	public IFormat<T> format ()
		{
		return d_format;
		}

	public int getFontStyle (T obj)
		{
		return d_fontStyle == null ? 0 : d_fontStyle.applyAsInt (obj);
		}

	public List<T> getObjs ()
		{
		if (!d_dynamic && d_cached != null)
			return d_cached;
		List<T> objs = new ArrayList<>();
		d_objs.get().forEach (objs::add);
		return d_cached = objs;
		}
	}
