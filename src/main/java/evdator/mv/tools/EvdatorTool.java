package evdator.mv.tools;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.event.SwingPropertyChangeSupport;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;

import evdator.mv.ModelView;
import evdator.util.MerlinProps;

/**
 * A drawing tool of the model view, working on props (e.g. the builder of the objects it makes). It
 * is also the action that makes it the view's current tool (for tool bars and shortcuts). Changes
 * of the props reach {@link #propsChanged(MerlinProps, Object)}.
 *
 * @param <P> type of the props
 */
@SuppressWarnings("deprecation")
public class EvdatorTool<P extends MerlinProps> extends CursorTool implements Action, Observer {
	private final ModelView d_mv;
	private final SwingPropertyChangeSupport d_pcs = new SwingPropertyChangeSupport(this);
	private final Map<String, Object> d_values = new HashMap<>();
	private boolean d_enabled = true;
	private P d_props;

	public EvdatorTool(ModelView mv, AToolFunction<? extends CursorTool> func) {
		super(func);
		d_mv = mv;
	}

	/** With a room location function written as {@code new RoomLocFunc<>(...)}, its callbacks get this tool's type. */
	public EvdatorTool(ModelView mv, RoomLocFunc<? super EvdatorTool<P>> func) {
		this(mv, (AToolFunction<? extends CursorTool>) func);
	}

	public P props() {
		return d_props;
	}

	/** Works on props from now on. */
	public void setProps(P props) {
		if (d_props == props)
			return;
		if (d_props != null)
			d_props.deleteObserver(this);
		d_props = props;
		if (props != null)
			props.addObserver(this);
		propsChanged(props);
	}

	/** The props were replaced. */
	protected void propsChanged(P newProps) {
		repaint();
	}

	/** The props changed (arg: the changes). */
	protected void propsChanged(P props, Object arg) {
		repaint();
	}

	@Override
	public void update(Observable o, Object arg) {
		if (o == d_props)
			propsChanged(d_props, arg);
	}

	private void repaint() {
		if (d_mv != null)
			d_mv.repaint();
	}

	@Override
	public void activate() {
		super.activate();
		repaint();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		repaint();
	}

	@Override
	public void finish() {
		super.finish();
		repaint();
	}

	@Override
	public boolean cancel() {
		boolean cancelled = super.cancel();
		repaint();
		return cancelled;
	}

	/** Makes this the view's current tool, or leaves it if it is. */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (d_mv == null || !isEnabled())
			return;
		ModelView.ToolMgr tools = d_mv.getTools();
		tools.setCurrentTool(tools.getCurrentTool() == this ? null : this);
	}

	@Override
	public Object getValue(String key) {
		return d_values.get(key);
	}

	@Override
	public void putValue(String key, Object value) {
		Object old = d_values.put(key, value);
		if (!Objects.equals(old, value))
			d_pcs.firePropertyChange(key, old, value);
	}

	@Override
	public boolean isEnabled() {
		return d_enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		boolean old = d_enabled;
		d_enabled = enabled;
		d_pcs.firePropertyChange("enabled", old, enabled);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		d_pcs.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		d_pcs.removePropertyChangeListener(listener);
	}
}
