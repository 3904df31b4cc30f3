package evdator.mv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextArea;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.SemaphoreLock;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.MerlinOpImpl;
import evdator.actions.RenameAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.Visibility;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.value.IFunction1d;
import evdator.data.value.IVariant;
import evdator.data.value.Schedule;
import evdator.gui.MaterialBtn;
import evdator.gui.MerlinComboBox;
import evdator.gui.guiUtil;
import evdator.gui.value.IVariantEditor;
import evdator.gui.value.ScheduleField;
import evdator.unitsystem.UnitSystem;

public class PropConnections
{
	/**
	 * Commits a change as one Merlin op named "<class>.<method>", for example
	 * "evdator.mv.gui.PropConnections$ColorConn.onControlChanged". Nothing is queued when
	 * isModified is false.
	 */
	public static void runCommitOp(Class invokingClass, String methodName, boolean isModified,
				       Semaphore optLock, BiConsumer<EvdatorApp,EvdatorData> task)
	{
		if (!isModified) {
			return;
		}
		// The op is submitted while optLock is held, so runWhileLocked calls on the same semaphore
		// are skipped during that time.
		SemaphoreLock.whileHeld(optLock, ()->{
			MerlinOpImpl op = new MerlinOpImpl((app, md)->{
				// The task runs inside the data write lock, which try-with-resources releases even
				// if the task throws.
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					task.accept(app, md);
				}
			});
			UIHook.run(EvdatorApp.getApp().getActiveFrame(), 
				   String.format("%s.%s", invokingClass.getName(), methodName),
				   op, 20);
		});
	}
	
	/** Control that can be bound to a set of IMerlinObj
	 */
	public interface IPropConnection extends IEventObserver
	{
		/** Bind this connection to the given data.
		 * @param objs New set of objects this control is bound to.
		 */
		void bind(Collection<IMerlinObj> objs);
		/** Unbind this connection.
		 * This call is defined here only to ensure that data is properly cleared on unbind operations.
		 */
		void release();
		/** Update the bound data with the current state of the control.
		 */
		void commit();
	}
	
	/** Property editor connection listener base class.
	 */
	public abstract static class APropEditorListener
		implements ItemListener, FocusListener, KeyListener, ActionListener, IEventObserver
	{
		/** Call this to have controls listener inform owning connection that value has changed.
		 * Override this with code to update connection internal state.
		 */
		public abstract void onControlChanged();
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			onControlChanged();
		}
		
		@Override
		public void focusGained(FocusEvent e) {	}
		
		@Override
		public void focusLost(FocusEvent e) {
			// Temporary focus losses, such as a popup or window switch, do not commit; only a
			// permanent focus transfer does.
			if (!e.isTemporary()) {
				onControlChanged();
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {}

		@Override
		public void keyReleased(KeyEvent e) {}

		@Override
		public void keyTyped(KeyEvent e) {}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			onControlChanged();
		}
	}
	
	/** Base-class for property editor connections.
	 * Inheritors can attach property editor ActionListeners to a ventusapp GUI management and Merlin data classes.
	 * This class tracks the property editor state and performs setProp when the controls value is changed if
	 * the controls data is modified.
	 * <p>
	 * Note that while this supports multiple IMerlinObj to connect to a GUI control, it does not provide a mechanism
	 * by which different property values can be connected to that control.
	 * <p>
	 * Inheriting classes should override the following:<br>
	 * <ul>
	 * <li>setProp() to update the bound data from the current control value.<br></li>
	 * <li>initFromProp() update the control from the value of the controls bound data.</li>
	 * </ul>
	 * @param <T> Control type that this is connected to
	 */
	public static abstract class APropConnection<T extends JComponent> 
		extends APropEditorListener 
		implements IPropConnection
	{		
		protected T d_control;
		protected Collection<IMerlinObj> d_data;
		private final Action d_listenerAction;
		protected Semaphore d_lock;
		protected boolean d_live;
		
		/**
		 * Each connection starts live with its own one-permit lock; setUpdateLock may later
		 * replace the lock with a shared one.
		 */
		protected APropConnection(T control) {
			d_control = control;
			d_live = true;
			d_lock = new Semaphore(1);
			//Enter key in the control commits its value through this action.
			d_listenerAction = new AbstractAction() {
				private static final long serialVersionUID = 3563125676559170424L;
								
				@Override
				public void actionPerformed(ActionEvent evt) {
					onControlChanged();
				}
			};
			// Binds Enter in the control's focused input map, replacing any action that map had
			// for Enter, so Enter commits only while the control has focus.
			KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			d_control.getInputMap().put(enter, "enter");
			d_control.getActionMap().put("enter", d_listenerAction);
		}
		
		public T getControl() {
			return d_control;
		}
		
		/** Overrides the default update semaphore.
		 * This is used when the parent has multiple connections to enure only one connection updates
		 * at a time. 
		 * @param lock New semaphore to use
		 */
		public void setUpdateLock(Semaphore lock) {
			// Sharing one semaphore among connections means that while one commits, the others
			// skip their refreshes and locked combo events.
			d_lock = lock;
		}
		public Semaphore getUpdateLock() {
			return d_lock;
		}
		
		/** @return True if this controls update cycle is currently locked.  If not locked, then the control can be safely updated.
		 */
		protected boolean isLocked() {
			// This test assumes a one-permit semaphore; a shared lock with more permits reads as
			// unlocked until every permit is taken.
			return d_lock.availablePermits() == 0; //only 1 slot in the lock, so no permits mean semaphore is locked.
		}
		
		/** @return Current set of objects this control is bound to.
		 */
		public Collection<IMerlinObj> getObjs() {
			return d_data;
		}
		
		/** @return True if this control is not currently bound to any data.
		 */
		protected boolean isDataEmpty() {
			return d_data == null || d_data.isEmpty();
		}
		
		/** @return True if the control's data is modified, or if the control does not track modification.
		 */
		protected boolean isModified(T comp) {
			// Controls that are not Modifiable always count as modified, so every change event on
			// them commits.
			return !(d_control instanceof Modifiable) || ((Modifiable)d_control).isModified();
		}
		
		protected void setModified(T comp, boolean modified) {
			if (comp instanceof Modifiable) {
				((Modifiable)comp).setModified(modified);
			}
		}
		
		@Override
		public void update(Events events) {
			// Data events are ignored while unbound, so a released connection stops refreshing its
			// control.
			if (isDataEmpty()) {
				return;
			}
			initFromProp();
		}
		
		@Override
		public void keyPressed(KeyEvent evt) {	}
		
		/** Sets the control to be "live" and apply changes to the data immediately when the control is changed.
		 * By default, controls are live and pushes changes when changed.
		 * @param live True if live
		 */
		public void setLive(boolean live) {
			d_live = live;
		}
		public boolean isLive() {
			return d_live;
		}
		@Override
		public void onControlChanged() {
			// Non-live connections write data only through an explicit commit().
			if (d_live) {
				runCommitOp("onControlChanged");
			}
		}
		protected void runCommitOp(String methodName) {
			// isModified() is evaluated now, before the op is queued; forceCommit runs later
			// inside the op under the data write lock.
			PropConnections.runCommitOp(getClass(), methodName, isModified(), d_lock, (app,md)->forceCommit());
		}
		/**
		 * Commits synchronously, and skips silently if the update lock could not be taken.
		 */
		public final void commit() {
			if (!isModified()) {
				return;
			}
			runWhileLocked(()->forceCommit());
		}
		
		/**
		 * An unbound connection never counts as modified, so neither commit path writes data.
		 */
		protected boolean isModified() {
			return !isDataEmpty() && isModified(d_control);
		}
		protected abstract void forceCommit();
		
		@Override
		public void release() {
			//clear data and reference
			d_data = Collections.EMPTY_LIST;
		}

		@Override
		public void bind(Collection<IMerlinObj> objs) {
			// The caller's collection is kept as given, not copied.
			d_data = objs;
			
			//need to make sure state is updated after all listeners attach.
			Runnable r = ()->{
				if (isDataEmpty()) {
					return;
				}
				initFromProp();
			};
			// Runs on a later event-dispatch cycle so listeners attached after bind see the loaded
			// state. The data is checked again then, since release may have run in between.
			SwingUtilities.invokeLater(r);
		}
		
		protected SemaphoreLock tryLock() {
			return new SemaphoreLock(d_lock);
		}
		protected void runWhileLocked(Runnable whileLocked) {
			// The permit is released by try-with-resources even if whileLocked throws. When no
			// permit is obtained, the task is dropped, not queued.
			try (SemaphoreLock lock = tryLock() ){
				if (lock.isValid()) {
					whileLocked.run();
				}
			}
		}
		protected abstract void initFromProp();
	}
	
	/**
	 * Connection bound to one property value; forceCommit writes it and initFromProp reads it
	 * back.
	 */
	public static abstract class ASinglePropConnection<T extends JComponent, PropT> extends APropConnection<T>
	{
		private final PropT d_prop;
		
		public ASinglePropConnection(PropT prop, T control) {
			super(control);
			d_prop = prop;
		}
		
		//data updates are paused while the property is being set
		@Override
		protected void forceCommit() {
			EvdatorData md = EvdatorApp.getApp().getData();
			md.pauseUpdates();
				setProp(d_prop, d_data, d_control);
			md.resumeUpdates();
			setModified(d_control, false);
		}
		
		@Override
		protected void initFromProp() {
			// The refresh goes through runWhileLocked, so it is skipped rather than overwriting
			// the control while this connection, or any connection sharing its lock, holds the
			// semaphore.
			runWhileLocked(()->initFromProp(d_prop, d_data, d_control));
		}
		
		public abstract void setProp(PropT prop, Collection<? extends IMerlinObj> objs, T control);
		
		public abstract void initFromProp(PropT prop, Collection<? extends IMerlinObj> objs, T control);
	}
	
	/**
	 * Connection that writes and reads several properties through one control in a single commit.
	 */
	public static abstract class AMultiPropConnection<T extends JComponent, PropT> extends APropConnection<T>
	{
		private final Collection<? extends PropT> d_props;
		
		public AMultiPropConnection(Collection<? extends PropT> props, T control) {
			super(control);
			d_props = props;
		}
		
		//data updates are paused while the properties are being set
		@Override
		protected void forceCommit() {
			EvdatorData md = EvdatorApp.getApp().getData();
			md.pauseUpdates();
				setProps(d_props, d_data, d_control);
			md.resumeUpdates();
			setModified(d_control, false);
		}
		
		@Override
		protected void initFromProp() {
			runWhileLocked(()->initFromProp(d_props, d_data, d_control));
		}

		public abstract void setProps(Collection<? extends PropT> props, Collection<? extends IMerlinObj> objs, T control);
		
		protected abstract void initFromProp(Collection<? extends PropT> props, Collection<? extends IMerlinObj> objs, T control);
	}

	/** String property editor connection for guiTextArea controls.
	 * Changes are committed when the control loses focus or Enter is pressed.
	 */
	public static class StringPropConnection extends ASinglePropConnection<guiTextArea, TypedProp<String>>
	{
		public StringPropConnection(TypedProp<String> prop, guiTextArea control) {
			super(prop, control);
			control.addFocusListener(this);
			control.addKeyListener(this);
		}
		
		@Override
		public void initFromProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, guiTextArea comp)
		{
			PropValue<String> val = CompositePropertyUtil.getValue(prop, objs);
			// Mixed values show as empty text; the caret is reset so long text shows from the
			// start.
			if (val.isUniform()) {
				String s = val.get();
				comp.setValue(s);
				//position to top/left
				comp.setCaretPosition(0);
			} else {
				comp.setText("");
			}
			comp.setModified(false);
		}
		
		@Override
		public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, guiTextArea comp)
		{
			// Empty text is never written, so a field left blank for mixed values does not
			// overwrite every object.
			if (!comp.getText().isEmpty()) {
				if( comp.isModified() && comp.validateData(false, true)) {
					EvdatorData md = EvdatorApp.getApp().getData();
					assert(md != null);
					setProp(prop, objs, comp.getValue());
					comp.setModified(false);
				}
			}
			// Text is reselected after every attempt, whether or not it was written.
			comp.selectAll();
		}
		
		public void setProp(TypedProp<String> prop, Collection<? extends IMerlinObj> objs, String newText)
		{
			EvdatorData md = EvdatorApp.getApp().getData();
			Undo.begin(Intl.intl("Set Property"));
			// The restore entry records each object's old value before setValue, so one undo puts
			// back differing values.
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			CompositePropertyUtil.setValue(prop, newText, objs);
			Undo.end(md);
		}
	}

	/** Property editor connection for guiTextField controls.
	 * Support editing a single property.
	 */
	public static class TextPropConnection extends 
			ASinglePropConnection<guiTextField, CompElementActions.IObjectProp<IMerlinObj, String>>
	{
		public TextPropConnection(TypedProp<String> prop, guiTextField control)
		{
			this(new CompElementActions.DefProp(prop), control);
		}
		public TextPropConnection(CompElementActions.IObjectProp<IMerlinObj, String> prop, guiTextField control)
		{
			super(prop, control);
			control.addFocusListener(this);
			control.addKeyListener(this);
		}

		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, String> prop, Collection<? extends IMerlinObj> objs, guiTextField comp)
		{
			EvdatorData vd = EvdatorApp.getAppData();
			PropValue<String> val = prop.get(vd, objs);
			if (val.isUniform()) {
				String s = val.get();
				comp.setValue(s);
				//position to top/left
				comp.setCaretPosition(0);
			} else {
				comp.setText("");
			}
			comp.setModified(false);
		}
		
		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, String> prop, Collection<? extends IMerlinObj> objs, guiTextField comp)
		{
			// Empty text is never written, so a field left blank for mixed values does not
			// overwrite every object.
			if (!comp.getText().isEmpty()) {
				if( comp.isModified() && comp.validateData(false, true)) {
					EvdatorData md = EvdatorApp.getApp().getData();
					assert(md != null);
					setProp(prop, objs, comp.getValue());
					comp.setModified(false);
				}
			}

			comp.selectAll();
		}
		
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, String> prop, Collection<? extends IMerlinObj> objs, String newText)
		{
			EvdatorData md = EvdatorApp.getApp().getData();
			Undo.begin(Intl.intl("Set Property"));
			prop.set(md, objs, newText);
			Undo.end(md);		
		}
	}
	
	/** Property connection for guiTextField property editor for naming objects.
	 * Support editing a single property.
	 */
	public static class NamePropConnection extends TextPropConnection
	{
		public NamePropConnection(guiTextField control)
		{
			super(NamedMerlinObj.NAME, control);
		}
		
		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, String> prop, Collection<? extends IMerlinObj> objs, String newText)
		{
			//NamePropConnection will override setting names and instead update rename all named objects 
			//  (object IMerlinObj that do not have names will be silently ignored)
			EvdatorApp app = EvdatorApp.getApp();
			EvdatorData md = app != null ? app.getData() : null;
			Window parent = app != null ? app.getActiveFrame() : null;
			
			// Only INamed objects are renamed. If the rename is not applied, the control is
			// reloaded so the rejected name does not stay shown. With no app, md and parent are
			// passed as null.
			boolean updateAll = RenameAction.rename(md, parent, theUtil.filter(objs, INamed.class), newText);
			
			if (!updateAll) {
				//restore the control from the current property value
				initFromProp(prop, objs, getControl());
			}
		}
	}
	
	/** Property connection for "selectable" objects.
	 * 
	 */
	public static class SelectNamedPropConnection extends 
			ASinglePropConnection<HTMLBtn, TypedProp<? extends INamed>>
	{
		public SelectNamedPropConnection(TypedProp<? extends INamed> prop, HTMLBtn control)
		{
			super(prop, control);
			control.addFocusListener(this);
			control.addKeyListener(this);
		}
		
		@Override
		public void setProp(TypedProp<? extends INamed> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
			//nothing here because usage below only has behavior that "links" an object to an action.
		}
		
		@Override
		public void initFromProp(TypedProp<? extends INamed> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp)
		{			
			PropValue<? extends INamed> val = CompositePropertyUtil.getValue(prop, objs);
			// The button is blank and hidden unless every bound object shares one named value.
			comp.setText("");
			comp.setVisible(false);
			
			if (d_selectAction != null) {
				comp.removeActionListener(d_selectAction);
				d_selectAction = null;
			}
			if (val.isUniform()) {
				INamed named = val.get();
				comp.setText(named.getName());
				comp.setVisible(true);
				d_selectAction = new SelectNamedAction(named);
				comp.addActionListener(d_selectAction);
			}
		}
		
		private SelectNamedAction d_selectAction;
	
		/** Action that runs that makes a named object selected
		 *
		 */
		private static class SelectNamedAction extends AMerlinOp implements ActionListener
		{
			private INamed d_named;
			
			public SelectNamedAction(INamed named) {
				d_named = named;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				UIHook.run(UIHook.getComponent(e), "SelectNamedAction", this, 0);
			}
			
			@Override
			public void run(EvdatorApp va, EvdatorData md) {
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					Undo.begin(Intl.intl("Select Object"));
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.set(d_named);
					Undo.end(md);
				}
			}
		}
	}

	
	/** Property connection for guiComboBox controls.
	 * 
	 */
	public static class ComboPropConn<T> extends 
			ASinglePropConnection<guiComboBox<T>, CompElementActions.IObjectProp<IMerlinObj,T>>
	{
		private final String d_actionName;
		
		/** Object property connection
		 * @param prop Property that this should be bound to
		 * @param control GUI object control
		 */
		public ComboPropConn(CompElementActions.IObjectProp<IMerlinObj,T> prop, guiComboBox<T> control) {
			this(Intl.intl("Set Property"), prop, control);
		}
		public ComboPropConn(String actionName, CompElementActions.IObjectProp<IMerlinObj,T> prop, guiComboBox<T> control) {
			super(prop, control);
			d_actionName = actionName;
			control.addItemListener(this);
			
			if (control instanceof MerlinComboBox) {
				// A MerlinComboBox supplies its own semaphore, so its internal updates and this
				// connection's commits and refreshes exclude each other.
				setUpdateLock(((MerlinComboBox)control).getUpdateLock());
			}
		}
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Only SELECTED events act, so the DESELECTED event for the previous item does not
			// cause a second commit.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Selection changes that arrive while the shared lock is held, such as during
				// initFromProp, are ignored and never commit.
				if(isLocked()) {
					return;
				}
				
				// The commit is deferred to a later event so the combo has finished its selection
				// change before setProp reads it.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						onControlChanged();
					}
				});
			}
		}
		
		/** Set GUI control value to the current property value
		 */
		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, guiComboBox<T> comp)
		{
			// Listeners are stripped while the selection is loaded, so setSelectedItem does not
			// fire itemStateChanged and commit the loaded value back to the data; they are
			// restored afterward.
			IListenerStripper ls = guiUtil.stripListeners(comp);
			PropValue<T> val = prop.get(EvdatorApp.getApp().getData(), objs);
			// An empty value clears the selection.
			if (val.isEmpty()) {
				comp.setSelectedItem(null);
			} else {
				comp.setSelectedItem(val.get());
			}
			comp.setModified(false);
			ls.restore();
		}

		/** Set the property of objs the associated value of the current GUI selection.
		 */
		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj,T> prop, Collection<? extends IMerlinObj> objs, guiComboBox<T> comp)
		{
			// A non-editable combo with nothing selected (index -1) writes nothing; an editable
			// combo commits whatever getSelectedItem returns.
			if( !comp.isEditable() && comp.getSelectedIndex() < 0) {
				return;
			}
			setPropRecursive(d_actionName, prop, objs, comp.getSelectedItem());
			
			// Reloads after the set so the control shows the stored value.
			initFromProp(prop, objs, comp);
		}
	}
	
	/**
	 * Connection for value fields; a blank field stands for mixed values and never writes.
	 */
	public static class NumberPropConn<NT> extends 
			ASinglePropConnection<guiValueField<NT>, CompElementActions.IObjectProp<IMerlinObj,NT>>
	{		
		private final Class<NT> d_type;
		
		public NumberPropConn(CompElementActions.IObjectProp<IMerlinObj,NT> prop,guiValueField<NT> control, Class<NT> type) {
			super(prop, control);
			d_type = type;
			// Empty input is allowed so mixed values can show as a blank field.
			control.setEmptyAllowed(true);
			control.addFocusListener(this);
			control.addKeyListener(this);
		}

		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,NT> prop, Collection<? extends IMerlinObj> objs, guiValueField<NT> comp)
		{
			PropValue<NT> val = prop.get(EvdatorApp.getApp().getData(), objs);
			initFromVal(val, comp);
		}
		public void initFromVal(PropValue<NT> val, guiValueField<NT> comp)
		{
			if (val.isUniform()) {
				comp.setValue(val.get());
			} else {
				comp.setValue(null);
			}
			comp.setModified(false);
		}

		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj,NT> prop, Collection<? extends IMerlinObj> objs, guiValueField<NT> comp)
		{
			if (comp.validateData(false, true)) {
				// A blank field, as left for mixed values, writes nothing.
				if (comp.getValue() != null) {
					apply(prop, objs, comp.getValue());
					initFromProp(prop, objs, comp);
				}
			} else {
				// On invalid input the control is reset with its own current value instead of
				// writing.
				comp.setValue(comp.getValue());
			}
			comp.selectAll();
		}
		
		protected void apply(CompElementActions.IObjectProp<IMerlinObj,NT> prop, Collection<? extends IMerlinObj> objs, NT val) {
			setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
		}
	}
	
	/** Exposes a Double property as a UnitDouble property in the given storage unit.
	 * @param <ObjT> Data object type
	 */
	public static class DToUDProp<ObjT> implements CompElementActions.IObjectProp<ObjT, UnitDouble>
	{
		private final Unit d_storageUnit;
		private final CompElementActions.IObjectProp<ObjT,Double> d_dProp;
		
		public DToUDProp(Unit storageUnit, CompElementActions.IObjectProp<ObjT,Double> dProp) {
			d_storageUnit = storageUnit;
			d_dProp = dProp;
		}

		@Override
		public PropValue<UnitDouble> get(EvdatorData md, Collection<? extends ObjT> objs)
		{
			// The stored double is read back as a UnitDouble in the storage unit.
			return d_dProp.get(md, objs).map(v->new UnitDouble(v,d_storageUnit));
		}

		@Override
		public void set(EvdatorData md, Collection<? extends ObjT> objs, UnitDouble newVal) {
			// Converts to the storage unit before storing: with metres as the storage unit, 2.5 km
			// is stored as 2500.0.
			d_dProp.set(md, objs, newVal.getValue(d_storageUnit));
		}
	}
	
	/** Controls connection to edit UnitDouble values.
	 */
	public static class UDPropConnection extends NumberPropConn<UnitDouble>
	{		
		public UDPropConnection(CompElementActions.IObjectProp<IMerlinObj,UnitDouble> prop, guiUnitDoubleField control) {
			super(prop, (guiValueField) control, UnitDouble.class);
		}
	}
	
	public static class DoublePropConn extends NumberPropConn<Double>
	{		
		public DoublePropConn(CompElementActions.IObjectProp<IMerlinObj,Double> prop, guiDoubleField control) {
			super(prop, (guiValueField) control, Double.class);
		}
	}

	public static class IntPropConn extends NumberPropConn<Integer>
	{		
		public IntPropConn(CompElementActions.IObjectProp<IMerlinObj,Integer> prop, guiIntField control) {
			super(prop, (guiValueField) control, Integer.class);
		}
	}

	//single material property only
	public static class MaterialConn 
		extends ASinglePropConnection<MaterialBtn, CompElementActions.IObjectProp<IMerlinObj,IMaterial[]>> 
		implements IObserver
	{
		public MaterialConn(MaterialBtn btn)
		{
			super(new CompElementActions.DefProp<>(EvdatorData.MATERIAL), btn);
			btn.addObserver(this, true);
		}

		public void update(IObservable source, Object arg) {
			onControlChanged();
		}
		
		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj,IMaterial[]> prop, Collection<? extends IMerlinObj> objs, MaterialBtn comp)
		{
			// Only a Material can be stored, as the single entry of a new array, replacing any
			// longer array on the objects.
			Material mat = (Material) comp.getMaterial();
			setPropRecursive(Intl.intl("Set Material"), prop, objs, new IMaterial[] {mat});
		}
		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,IMaterial[]> prop, Collection<? extends IMerlinObj> objs, MaterialBtn comp)
		{
			//if material property object hasn't been defined yet, this can return a null list...
			PropValue<IMaterial[]> val = prop.get(EvdatorApp.getApp().getData(), objs);
			// Shows a single material only when all objects agree, their array is non-empty and
			// its first entry is null or a Material. Otherwise the button shows multiple. Only the
			// first entry is checked: {matA, matB} on every object shows matA.
			PropValue<Material> uniformMat = val
					.filter(theUtil::isUniform, PropValue.nonUniform())
					.filter(mats->val.get().length > 0, PropValue.nonUniform())
					.flatMap(mats->PropValue.of(mats[0]))
					.filter((IMaterial m)->m == null || m instanceof Material, PropValue.nonUniform())
					.map((m)->(Material)m);
			
			if (uniformMat.isPresent()) {
				comp.setMaterial(uniformMat.get());
			} else {
				comp.setMultiple();
			}
			comp.setModified(false);
		}
	}
	/**
	 * Checkbox connection whose set shows or hides the objects through Visibility instead of
	 * storing the flag.
	 */
	public static class VisPropConnection extends BoolPropConnection
	{
		public VisPropConnection(guiMultiStateCheckBox control)
		{
			super(new CompElementActions.DefProp<IMerlinObj,Boolean>(EvdatorData.VISIBILITY) {
					@Override
					public void set(EvdatorData md, Collection<? extends IMerlinObj> objs, Boolean newVal) {
						// True shows every bound object and false hides every one; the other list
						// stays empty.
						Collection<?> toShow = Collections.EMPTY_LIST;
						Collection<?> toHide = Collections.EMPTY_LIST;
						if (newVal) {
							toShow = objs;
						} else {
							toHide = objs;
						}

						Visibility.setVisibility(EvdatorApp.getApp().getData(), toShow, toHide, true);
					}
				}, 
				control);
		}
	}
	
	/**
	 * Tri-state checkbox connection; state 2 stands for mixed values.
	 */
	public static class BoolPropConnection extends 
		ASinglePropConnection<guiMultiStateCheckBox, CompElementActions.IObjectProp<IMerlinObj,Boolean>>
	{
		public BoolPropConnection(CompElementActions.IObjectProp<IMerlinObj,Boolean> prop, guiMultiStateCheckBox control)
		{
			super(prop, control);
			control.addItemListener(this);
		}

		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj,Boolean> prop, Collection<? extends IMerlinObj> objs, guiMultiStateCheckBox comp)
		{
			// State 2 is the indeterminate state that initFromProp sets for mixed values, so a
			// mixed checkbox never writes.
			if (comp.getState() != 2) {
				Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;
				apply(prop, objs, newval);
			}
		}
		
		public void apply(CompElementActions.IObjectProp<IMerlinObj,Boolean> prop, Collection<? extends IMerlinObj> objs, Boolean val)
		{
			setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
		}
		
		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,Boolean> prop, Collection<? extends IMerlinObj> objs, guiMultiStateCheckBox comp)
		{
			PropValue<Boolean> val = prop.get(EvdatorApp.getApp().getData(), objs);
			
			if( val.isUniform()) {
				comp.setMode(0);
				Boolean b = val.get();
				comp.setSelected(b);
			} else {
				comp.setMode(1);
				comp.setState(2);
				// This connection is among the item listeners, so its own itemStateChanged and
				// onControlChanged run here too; setProp writes nothing while the state is 2.
				ItemEvent evt = new ItemEvent(comp.getModel(), 2000, comp.getModel(), 2);
				for(ItemListener il: comp.getItemListeners()) {
					il.itemStateChanged(evt);
				}
			}
			comp.setModified(false);
		}
	}

	/** Connection for controls that edit in IValues
	 */
	public static class ValEditorConn<T, CompT extends JComponent> extends 
			ASinglePropConnection<JComponent, CompElementActions.IObjectProp<IMerlinObj,IFunction1d>> 
		implements Observer
	{
		private final IValEditor<T> d_editor;
		
		/** Creates IValEditor connection.
		 * @param prop Object property to set it to
		 * @param editor Value editor providing the GUI control
		 */
		public ValEditorConn(CompElementActions.IObjectProp<IMerlinObj,IFunction1d> prop, IValEditor<T> editor)
		{
			super(prop, editor.getComponent());
			d_editor = editor;
			// Every data event triggers onControlChanged, which commits only if the control is
			// modified.
			EvdatorApp.getApp().getData().getEvents().addObserver(this);
		}
		
		@Override
		public void update(Observable o, Object arg) {
			onControlChanged();
		}
		
		@Override
		public void bind(Collection<IMerlinObj> objs) {
			EvdatorApp.getApp().getData().getEvents().addObserver(this);
			super.bind(objs);
		}
		
		@Override
		public void release() {
			EvdatorApp.getApp().getData().getEvents().removeObserver(this);
			super.release();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,IFunction1d> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
			PropValue<IFunction1d> obj = prop.get(EvdatorApp.getApp().getData(), objs);

			Class<T> type = d_editor.getType();
			// A missing value, or one not of the editor's type, loads the editor with null.
			d_editor.setValue((T)obj
					.map((IFunction1d func) -> type.isInstance(func) ? type.cast(func) : null)
					.orElse(null));
			
			if (comp instanceof Modifiable) {
				((Modifiable)comp).setModified(false);
			}
		}
		
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, IFunction1d> prop, Collection<? extends IMerlinObj> objs, Object val) {
			// A null editor value writes nothing.
			if (val != null) {
				SelectionEditorPanel.setPropRecursive(Intl.intl("Edit Property"), prop, objs, val);
			}
		}
		
		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj,IFunction1d> prop, Collection<? extends IMerlinObj> objs, JComponent comp) {
			setProp(prop, objs, d_editor.getValue());
		}
	}
	
	
	/**
	 * Button connection that edits a variant in a modal dialog and commits when the result
	 * differs.
	 */
	public static class VariantProp<ValType>
		extends ASinglePropConnection<HTMLBtn, CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>>>
	{
		private final String d_propDesc;
		private final IVariantEditor<ValType> d_varEditor;
		private IVariant<ValType> d_currVal;
		private boolean d_modified;
		
		/** Object property connection using a button control to edit.
		 * @param propDesc Property description used in the editor title
		 * @param prop Property that this should be bound to
		 * @param btn GUI button control
		 * @param varEditor Editor for the variant value
		 */
		public VariantProp(String propDesc, CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>> prop, HTMLBtn btn, IVariantEditor<ValType> varEditor) {
			super(prop, btn);
			d_varEditor = varEditor;
			d_propDesc = propDesc;
			d_modified = false;
			
			btn.addActionListener(e->edit(prop));
		}
		
		private void edit(CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>> prop) {
			guiPanel editorPnl = d_varEditor.getEditorPanel(UnitSystem.getType(1,true));
			d_varEditor.load(editorPnl, d_currVal);
			
			JFrame parent = Application.getApp() != null ? Application.getApp().getActiveFrame() : null;
			final String title = String.format(Intl.intl("Edit %s"), d_propDesc);
			guiDialog dlg = new guiDialog(parent, title, 9);
			
			guiPanel c = dlg.getDialogPane();
			c.setLayout( new BorderLayout() );
			c.add(editorPnl, BorderLayout.CENTER);
			
			// A new value is taken only when doModal returns 1 and the dialog reports changes. A
			// null or equal result leaves the data untouched.
			if( dlg.doModal() == 1 && dlg.isModified() ) {
				IVariant<ValType> newVal = d_varEditor.save(editorPnl);
				if( newVal != null && !Objects.equals(d_currVal, newVal)) {
					d_modified = true;
					d_currVal = newVal;
					onControlChanged();
					//readback value to show post processed 
					initFromProp();
				}
			}
		}

		/**
		 * HTMLBtn has no modified state of its own, so the flag is kept here; edit sets it before
		 * committing.
		 */
		@Override protected boolean isModified(HTMLBtn comp) {
			return d_modified;
		}
		@Override protected void setModified(HTMLBtn comp, boolean modified) {
			d_modified = modified;
		}
		
		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>> prop,
							Collection<? extends IMerlinObj> objs,
							HTMLBtn comp) 
		{
			SelectionEditorPanel.setPropRecursive(String.format(Intl.intl("Edit %s"), d_propDesc), prop, objs, d_currVal);
		}
	
		/** Set GUI control value to the current property value
		 */
		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,IVariant<ValType>> prop,
								 Collection<? extends IMerlinObj> objs,
								 HTMLBtn comp) 
		{
			PropValue<IVariant<ValType>> value = prop.get(EvdatorApp.getApp().getData(), objs);
			// Mixed values leave d_currVal null and show an escaped "<varies>" label.
			d_currVal = value.orElse(null);

			if (d_currVal != null) {
				comp.setText(d_varEditor.describe(d_currVal));
			} else {
				comp.setText("&lt;" + Intl.intl("varies") + "&gt;");
			}
			
			setModified(comp, false);
		}
	}


	/**
	 * Schedule field connection that commits every value change at once.
	 */
	public static class ScheduleProp
		extends ASinglePropConnection<ScheduleField, CompElementActions.IObjectProp<IMerlinObj,Schedule>>
	{
		private final ScheduleField d_varEditor;
		private boolean d_modified;
		
		/** Object property connection using a schedule field to edit.
		 * @param prop Property that this should be bound to
		 * @param varEditor Schedule field control
		 */
		public ScheduleProp(CompElementActions.IObjectProp<IMerlinObj,Schedule> prop, ScheduleField varEditor) {
			super(prop, varEditor);
			d_varEditor = varEditor;
			d_modified = false;
			
			// Any "value" change marks the field modified and commits at once.
			varEditor.addPropertyChangeListener("value", e->{
				d_modified = true;
				onControlChanged();
				//readback value to show post processed 
				initFromProp();
			});
		}

		/**
		 * Modification is tracked here from value change events, not from the field.
		 */
		@Override protected boolean isModified(ScheduleField comp) {
			return d_modified;
		}
		@Override protected void setModified(ScheduleField comp, boolean modified) {
			d_modified = modified;
		}
		
		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj,Schedule> prop,
							Collection<? extends IMerlinObj> objs,
							ScheduleField comp) 
		{
			SelectionEditorPanel.setPropRecursive(String.format(Intl.intl("Edit %s"), d_varEditor.getPropName()), prop, objs, d_varEditor.getValue());
		}
	
		/** Set GUI control value to the current property value
		 */
		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,Schedule> prop,
								 Collection<? extends IMerlinObj> objs,
								 ScheduleField comp) 
		{
			PropValue<Schedule> value = prop.get(EvdatorApp.getAppData(), objs);
			Schedule d_currVal = value.orElse(null);
			d_varEditor.setValue(d_currVal);
			setModified(comp, false);
		}
	}



	/**
	 * Wraps prop.set over all objects in one undo step, so a multi-object change undoes as one
	 * action.
	 */
	public static <ObjT extends IMerlinObj, PropT> 
				void setPropRecursive(String actionName, CompElementActions.IObjectProp<ObjT,PropT> prop, Collection<? extends ObjT> objs, PropT newVal) {
		Undo.begin(actionName);
		EvdatorData md = EvdatorApp.getApp().getData();
		prop.set(md, objs, newVal);
		Undo.end(EvdatorApp.getApp().getData());
	}
	
	
	/** Connection between a ColorButton and a Color property.
	 */
	public static class ColorConn extends 
			ASinglePropConnection<ColorButton, CompElementActions.IObjectProp<IMerlinObj,Color>>
		implements Observer
	{
		public ColorConn(ColorButton cb) {
			this(cb, EvdatorData.COLOR);
		}
		
		public ColorConn(ColorButton cb, TypedProp<Color> prop) {
			super(new CompElementActions.DefProp<>(prop), cb);
			cb.addObserver(this);
		}

		@Override
		public void update(Observable o, Object arg) {
			onControlChanged();
		}
		
		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj,Color> prop,
								 Collection<? extends IMerlinObj> objs, ColorButton comp)
		{
			PropValue<Color> val = prop.get(EvdatorApp.getApp().getData(), objs);
			if (val.isUniform()) {
				// A uniform null color is shown as white; mixed values show a null color.
				if (val.get() == null) {
					comp.setColor(Color.WHITE);
				} else {
					comp.setColor(val.get());
				}
			} else {
				comp.setColor(null);
			}
			comp.setModified(false);
		}

		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj,Color> prop, Collection<? extends IMerlinObj> objs, ColorButton comp) {
			Color color = comp.getColor();
			// A null color, as shown for mixed values, writes nothing.
			if (color != null) {
				setPropRecursive(Intl.intl("Set Color"), prop, objs, color);
			}
		}
	}


	/** Connection between a guiRadioButton and a Boolean type selection property.
	 * This is used for selecting one of these buttons sets the associated property and clears it for the set of ibjects
	 * ie, choosing on in a button group sets the prop to "true" and clears to "false" for the same-named prop value.
	 */
	public static class BoolRadioPropConn extends ASinglePropConnection<guiRadioButton, CompElementActions.IObjectProp<IMerlinObj,Boolean>>
	{
		private final boolean d_valueWhenSelected;
		
		public BoolRadioPropConn(TypedProp<Boolean> prop, guiRadioButton control, boolean valueWhenSelected)
		{
			super(new CompElementActions.DefProp<>(prop), control);
			d_valueWhenSelected = valueWhenSelected;
			control.addItemListener(this);
		}

		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, guiRadioButton comp) {
			// With no bound objects nothing is written or loaded.
			if (objs.isEmpty() ) {
				return;
			}
			
			// Only the selected button writes, so the deselect event of the other button in the
			// group does not write its opposite value.
			if (!comp.isSelected()) {
				return;
			}
			
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Wind Pressure"), prop, objs, d_valueWhenSelected);
			comp.setModified(false);
		}

		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, guiRadioButton comp) {
			if (objs.isEmpty() ) {
				return;
			}
			
			PropValue<Boolean> value = prop.get(EvdatorApp.getAppData(), objs);
			if (!value.isUniform()) {
				// Mixed values clear the whole group so no button appears chosen.
				ButtonGroup group = comp.getModel().getGroup();
				if (group != null) {
					group.clearSelection();
				}
			}
			// With valueWhenSelected false and every object false, this button is selected; a
			// mixed value leaves it unselected.
			comp.setSelected(value.map(b -> b == d_valueWhenSelected).orElse(false));
			comp.setModified(false);
		}
	}
	
	
	/**
	 * Button showing the referenced object; clicking it selects the referenced objects instead of
	 * editing the property.
	 */
	public static class ObjectPropConn<T extends IMerlinObj> extends ASinglePropConnection<HTMLBtn, CompElementActions.IObjectProp<IMerlinObj,T>>
	{
		private final TypedProp<T> d_prop;
		private final Predicate<? super T> d_selectable;
		private final Function<EvdatorData, ? extends ObjSource<T>> d_source;

		public ObjectPropConn(TypedProp<T> prop, HTMLBtn control, Function<EvdatorData,? extends ObjSource<T>> source, Predicate<? super T> testSelectable)
		{
			super(new CompElementActions.DefProp<>(prop), control);
			d_prop = prop;
			control.addActionListener(this);
			d_selectable = testSelectable;
			d_source = source;
		}

		@Override
		public void setProp(CompElementActions.IObjectProp<IMerlinObj, T> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp)
		{
			// do nothing, this has no direct GUI property, rather it selects the bound property of the object
		}

		@Override
		public void initFromProp(CompElementActions.IObjectProp<IMerlinObj, T> prop, Collection<? extends IMerlinObj> objs, HTMLBtn comp) {
			// Listeners are cleared on each refresh so only the action for the current values
			// stays attached.
			comp.clearListeners();

			Set<T> values = getUniqueValues(objs);

			// No values, from no objects or none uniform, also show as mixed.
			if (values.size() != 1) {
				comp.setText(Intl.intl("&lt;mixed&gt;"));
			} else {
				EvdatorData vd = EvdatorApp.getAppData();
				T obj = values.iterator().next();
				String text = d_source.apply(vd).format().apply(obj, false);
				comp.setText(guiUtil.escapeHTML(text));
			}

			// Null values and values failing the selectable test are left out; with none left the
			// button gets no action.
			List<T> selectable = values.stream().filter(obj -> obj != null && d_selectable.test(obj)).toList();

			if (!selectable.isEmpty()) {
				comp.addActionListener(evt -> {
					var op = new MerlinOpImpl((va, md) -> {
						try (var lock = md.lockWrite()) {
							String undoName = Intl.intl("Select Objects");

							// A single target names the undo step after its category instead of
							// the generic label.
							if (selectable.size() == 1) {
								T obj = selectable.iterator().next();
								EntryPoint<T> ep = EntryPointFactory.get(obj);
								undoName = String.format(Intl.intl("Select %s"), ep.getCategoryName(md, obj));
							}

							Undo.begin(undoName);
							Undo.insertUndoEntry_restoreSelection(md);
							md.selection.set(selectable);
							Undo.end(md);
						}
					});
					UIHook.run(UIHook.getComponent(evt), "FlowPathRibbon.ObjectPropConn.initFromProp", op, 0);
				});
			}
		}

		private Set<T> getUniqueValues(Collection<? extends IMerlinObj> objs) {
			// No objects give an immutable empty set.
			if (objs.isEmpty()) {
				return Set.of();
			}
			Set<T> values = new LinkedHashSet<>();

			// Values are read from the locally defined objects, and only uniform ones are kept.
			// The LinkedHashSet drops duplicates and keeps first-seen order: objects referring to
			// A, A and B give {A, B}, which shows as mixed.
			List<IMerlinObj> ldefObjs = CompElementActions.flattenToLocallyDefined(d_prop, objs);

			for (IMerlinObj obj : ldefObjs) {
				PropValue<T> val = obj.getWithDetails(d_prop);
				if (val.isUniform()) {
					values.add(val.get());
				}
			}

			return values;
		}
	}
}
