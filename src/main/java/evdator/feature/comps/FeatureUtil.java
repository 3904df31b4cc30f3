package evdator.feature.comps;

import java.net.URL;
import java.util.logging.Logger;

/**
 * Helpers for building features.
 */
public class FeatureUtil {
	private static final Logger LOGGER = Logger.getLogger(FeatureUtil.class.getName());

	/**
	 * The resource a feature needs (e.g. an icon), looked up beside type (see
	 * {@link Class#getResource}). A missing one is logged and gives null, so the feature works
	 * without it (an icon is then left out).
	 */
	public static URL getRequiredResource(Class<?> type, String name) {
		URL url = type.getResource(name);
		if (url == null)
			LOGGER.warning(() -> "Missing resource " + name + " of " + type.getName());
		return url;
	}
}
