package evdator.treeview;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.UIManager;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;

/**
 * How objects of a type show in the model tree: name, icon, font, children, errors. Errors of an
 * object include those below it, each child's gathered in a {@link EntryPointFactory.CompositeSimError}.
 */
public class TVEntryPoint<T> {
	private final EntryPoint.Getter<T, Collection<? extends SimError>> d_getErrors, d_getRuntimeErrors;
	private final EntryPoint.Getter<T, String> d_getName, d_getType;
	private final EntryPoint.Setter<T, String> d_setName;
	private final EntryPoint.Getter<T, Boolean> d_canRename, d_isVisible, d_isEnabled, d_forcedAutoexpand, d_isLeaf;
	private final EntryPoint.AsyncGetter<T, Icon> d_getIcon;
	private final EntryPoint.Getter<T, Font> d_getBaseFont;
	private final EntryPoint.Getter<T, Collection<?>> d_getChildren;
	private final EntryPoint.Getter<T, Object> d_getParent;

	/** The helper's delegates must all be set (the factory fills in defaults). */
	public TVEntryPoint(EntryPointHelper<T> h) {
		d_getErrors = h.getErrors;
		d_getRuntimeErrors = h.getRuntimeErrors;
		d_getName = h.getName;
		d_setName = h.setName;
		d_canRename = h.canRename;
		d_getIcon = h.getIcon;
		d_getType = h.getType;
		d_getBaseFont = h.getBaseFont;
		d_isVisible = h.isVisible;
		d_isEnabled = h.isEnabled;
		d_forcedAutoexpand = h.getForcedAutoexpand;
		d_isLeaf = h.isLeaf;
		d_getChildren = h.getChildren;
		d_getParent = h.getParent;
	}

	public String getName(EvdatorData md, T obj) {
		return d_getName.get(md, obj);
	}

	public void setName(EvdatorData md, T obj, String name) {
		d_setName.set(md, obj, name);
	}

	public boolean canRename(EvdatorData md, T obj) {
		return d_canRename.get(md, obj);
	}

	public String getType(EvdatorData md, T obj) {
		return d_getType.get(md, obj);
	}

	public boolean isVisible(EvdatorData md, T obj) {
		return d_isVisible.get(md, obj);
	}

	public boolean isEnabled(EvdatorData md, T obj) {
		return d_isEnabled.get(md, obj);
	}

	public boolean isForcedAutoexpand(EvdatorData md, T obj) {
		return d_forcedAutoexpand.get(md, obj);
	}

	public boolean isLeaf(EvdatorData md, T obj) {
		return d_isLeaf.get(md, obj);
	}

	public Collection<?> getChildren(EvdatorData md, T obj) {
		return d_getChildren.get(md, obj);
	}

	public Object getParent(EvdatorData md, T obj) {
		return d_getParent.get(md, obj);
	}

	/** The base font, in italics for disabled objects. */
	public Font getFont(EvdatorData md, T obj) {
		Font font = d_getBaseFont.get(md, obj);
		if(font == null)
			font = UIManager.getFont("Tree.font");
		return font != null && !isEnabled(md, obj) ? font.deriveFont(font.getStyle() | Font.ITALIC) : font;
	}

	/**
	 * The normal and the disabled icon (either may be null). An icon that is still loading is
	 * shown when ready: redecorate is then run.
	 */
	public Icon[] getIcons(EvdatorData md, Component comp, T obj, Runnable redecorate) {
		Icon icon = d_getIcon.get(md, obj, loaded -> {
			if(redecorate != null)
				redecorate.run();
		});
		Icon disabled = icon != null ? UIManager.getLookAndFeel().getDisabledIcon(comp instanceof javax.swing.JComponent c ? c : null, icon) : null;
		return new Icon[] {icon, disabled != null ? disabled : icon};
	}

	/** The object's own errors, then those of its descendants grouped per child and type. */
	public Collection<? extends SimError> getErrors(EvdatorData md, T obj) {
		List<SimError> errors = new ArrayList<>(d_getErrors.get(md, obj));
		for(Object child : getChildren(md, obj)) {
			TVEntryPoint<Object> ep = EntryPointFactory.get(child).tvEntryPoint;
			Map<SimError.Type, List<SimError>> byType = new LinkedHashMap<>();
			for(SimError e : ep.getErrors(md, child))
				byType.computeIfAbsent(e.type, t -> new ArrayList<>()).add(e);
			for(List<SimError> group : byType.values())
				errors.add(new EntryPointFactory.CompositeSimError(ep.getName(md, child), group));
		}
		return errors;
	}

	/** Errors only known once a simulation ran (not included from descendants). */
	public Collection<? extends SimError> getRuntimeErrors(EvdatorData md, T obj) {
		return d_getRuntimeErrors.get(md, obj);
	}
}
