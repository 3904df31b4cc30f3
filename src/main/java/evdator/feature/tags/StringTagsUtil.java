package evdator.feature.tags;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Tags in text form: a list of tag names shown as one string.
 */
public class StringTagsUtil {
	public static final String SEPARATOR = ", ";

	/** The names joined by ", ", in the order given; e.g. [blue, "north wing"] gives "blue, north wing". */
	public static String format(Collection<String> tags) {
		return tags.stream().map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.joining(SEPARATOR));
	}
}
