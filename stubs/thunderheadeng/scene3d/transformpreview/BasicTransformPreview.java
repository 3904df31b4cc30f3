/* Stand-in for the 3D scene framework's basic preview (thunderheadeng.scene3d.transformpreview): in copy mode the objects get
   displays in the copy manager for as long as the preview runs; the transform itself is not shown. */
package thunderheadeng.scene3d.transformpreview;

import java.util.List;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.IDisplayMgr;

public class BasicTransformPreview<T> implements ITransformPreview
	{
	private final IDisplayMgr<? super T> d_copyMgr;
	private final List<T> d_objs;
	private boolean d_copyMode;
	private boolean d_copiesShown;

	public BasicTransformPreview (IDisplayMgr<T> mgr, IDisplayMgr<? super T> copyMgr, java.util.Collection<? extends T> objs, boolean copyMode)
		{
		d_copyMgr = copyMgr;
		d_objs = List.copyOf (objs);
		setCopyMode (copyMode);
		}

	@Override public void setTransform (Matrix4d xform) { }

	@Override
	public void setCopyMode (boolean copyMode)
		{
		d_copyMode = copyMode;
		showCopies (copyMode);
		}

	private void showCopies (boolean show)
		{
		if (d_copyMgr == null || show == d_copiesShown)
			return;
		if (show)
			d_copyMgr.addDisplays (d_objs);
		else
			d_copyMgr.removeDisplays (d_objs);
		d_copiesShown = show;
		}

	@Override public void end() { showCopies (false); }
	}
