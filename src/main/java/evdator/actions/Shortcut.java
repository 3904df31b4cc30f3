package evdator.actions;

/**
 * A keyboard shortcut: what it is ({@link ShortcutInfo}) and what it works on, a {@link UIHook} or
 * a tool ({@link evdator.builders.ToolName}).
 */
public class Shortcut<T> {
	private final ShortcutInfo d_info;
	private final T d_operator;

	public Shortcut(ShortcutInfo info, T operator) {
		d_info = info;
		d_operator = operator;
	}

	public ShortcutInfo getInfo() { return d_info; }

	public T getOperator() { return d_operator; }

	/** The text that names the shortcut to the user. */
	public String getDescription() {
		if (d_operator instanceof UIHook hook)
			return hook.getName();
		if (d_operator instanceof evdator.builders.ToolName tool)
			return tool.get();
		return d_info.id;
	}
}
