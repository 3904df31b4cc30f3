/* Stand-in for the 3D scene framework's geometry preview (thunderheadeng.scene3d.transformpreview): moves the displays by the
   transform (or copies of them, in copy mode) through the app's hook, and puts everything back on end(). */
package thunderheadeng.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.util.Pair;

public class GeomDispTransformPreview<T, D> implements ITransformPreview
	{
	public static final PrimTransformAnim IDENTITY_ANIM = new PrimTransformAnim (identity());

	/** How the preview reaches the app's displays. */
	public interface IAppHook<T, D>
		{
		void setDispAnim (IDisplayMgr<T> mgr, Collection<? extends D> displays, Function<D, PrimTransformAnim> anims);
		void transformUpdated (IDisplayMgr<T> mgr);
		void copyVis (IDisplayMgr<T> srcMgr, IDisplayMgr<T> destMgr, Collection<Pair<D, D>> displays);
		void hide (IDisplayMgr<T> mgr, Collection<? extends D> displays);
		D getDisplay (IDisplayMgr<T> mgr, T obj);
		}

	private final IDisplayMgr<T> d_mgr;
	private final IDisplayMgr<T> d_copyMgr;
	private final List<T> d_objs;
	private final IAppHook<T, D> d_hook;
	private boolean d_copyMode;
	private boolean d_copiesShown;
	private PrimTransformAnim d_anim = IDENTITY_ANIM;

	@SuppressWarnings ("unchecked")
	public GeomDispTransformPreview (IDisplayMgr<T> mgr, IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs, boolean copyMode, IAppHook<T, D> hook)
		{
		d_mgr = mgr;
		d_copyMgr = (IDisplayMgr<T>) copyMgr;
		d_objs = List.copyOf (objs);
		d_hook = hook;
		setCopyMode (copyMode);
		}

	private static Matrix4d identity()
		{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
		}

	private List<D> displays (IDisplayMgr<T> mgr)
		{
		List<D> result = new ArrayList<>();
		for (T o : d_objs)
			{
			D d = d_hook.getDisplay (mgr, o);
			if (d != null)
				result.add (d);
			}
		return result;
		}

	private IDisplayMgr<T> target() { return d_copyMode && d_copyMgr != null ? d_copyMgr : d_mgr; }

	@Override
	public void setTransform (Matrix4d xform)
		{
		d_anim = new PrimTransformAnim (xform);
		d_hook.setDispAnim (target(), displays (target()), d -> d_anim);
		d_hook.transformUpdated (target());
		}

	@Override
	public void setCopyMode (boolean copyMode)
		{
		d_copyMode = copyMode;
		if (copyMode && d_copyMgr != null && !d_copiesShown)
			{
			d_copyMgr.addDisplays (d_objs);
			List<Pair<D, D>> pairs = new ArrayList<>();
			for (T o : d_objs)
				{
				D src = d_hook.getDisplay (d_mgr, o), copy = d_hook.getDisplay (d_copyMgr, o);
				if (src != null && copy != null)
					pairs.add (new Pair<> (src, copy));
				}
			d_hook.copyVis (d_mgr, d_copyMgr, pairs);
			d_copiesShown = true;
			d_hook.setDispAnim (d_mgr, displays (d_mgr), d -> IDENTITY_ANIM);
			}
		else if (!copyMode && d_copiesShown)
			removeCopies();
		d_hook.setDispAnim (target(), displays (target()), d -> d_anim);
		}

	/** Takes the copies away (those the copy manager still shows: its owner may have cleared it first). */
	private void removeCopies()
		{
		d_hook.hide (d_copyMgr, displays (d_copyMgr));
		d_copyMgr.removeDisplays (d_objs.stream().filter (o -> d_hook.getDisplay (d_copyMgr, o) != null).toList());
		d_copiesShown = false;
		}

	@Override
	public void end()
		{
		d_hook.setDispAnim (d_mgr, displays (d_mgr), d -> IDENTITY_ANIM);
		if (d_copiesShown)
			removeCopies();
		d_hook.transformUpdated (d_mgr);
		}
	}
