package evdator.data.schematics;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import thunderheadeng.util.IWarning;

import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.util.MerlinUtil;

/**
 * A problem of the model found before a simulation (or of its results): how bad it is, what is
 * wrong, how to fix it, and the objects involved. Report columns (getInfo): 0 message, 1 fix,
 * 2 objects, 3 level.
 */
public class SimError implements IWarning {
	public enum Level {
		CRITICAL(2, Intl.intl("Critical")),
		MODERATE(1, Intl.intl("Warning"));

		public final int severity;
		public final String label;

		Level(int severity, String label) {
			this.severity = severity;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/** What the problem concerns: the model itself or simulation results. */
	public enum Type {
		MODEL, RESULTS
	}

	public static final int INFO_MESSAGE = 0, INFO_FIX = 1, INFO_OBJECTS = 2, INFO_LEVEL = 3;

	public final Level level;
	public final String cause;
	public final String fix;
	public final List<IMerlinObj> causeObjs;
	public final Type type;

	public SimError(Level level, String cause, String fix, IMerlinObj... causeObjs) {
		this(level, cause, fix, Arrays.asList(causeObjs));
	}

	public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> causeObjs) {
		this(level, cause, fix, causeObjs, Type.MODEL);
	}

	public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> causeObjs, Type type) {
		this.level = level;
		this.cause = cause == null ? "" : cause;
		this.fix = fix == null ? "" : fix;
		this.causeObjs = causeObjs.stream().filter(Objects::nonNull).map(o -> (IMerlinObj) o).toList();
		this.type = type;
	}

	@Override
	public Object getInfo(int info) {
		return switch(info) {
			case INFO_MESSAGE -> cause;
			case INFO_FIX -> fix;
			case INFO_OBJECTS -> causeObjs.stream().map(MerlinUtil::getName).collect(Collectors.joining(", "));
			case INFO_LEVEL -> level;
			default -> null;
		};
	}

	@Override
	public String toString() {
		return level + ": " + cause;
	}
}
