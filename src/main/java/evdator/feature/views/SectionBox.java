/*
 * Represents a section box belonging to a view, stored as an axis-aligned BOUNDS property with a
 * colour and tags. Its geometry is an AABoxGeom built from BOUNDS, and it draws itself as an
 * edge-only mesh of the box's face outlines. Visibility is derived rather than stored: the box is
 * visible only while its parent is the active view. While in a domain it observes ViewRoot's
 * ACTIVE_VIEW so it can fire a visibility change when that switches. Static helpers compute padded
 * bounds from the model scene for new or reset boxes.
 */
package evdator.feature.views;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.geom.IMerlinGeomSrc;

public class SectionBox extends NamedMerlinObj implements Serializable, IMerlinGeomSrc, IDirectDependent<EvdatorData>, IEventObserver {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The definitions inherit NamedMerlinObj's properties and keep their values in d_properties.
	 */
	public static final PropertyDefs<SectionBox> PROP_TYPES 	= PropertyDefs.defsInheritPropsOnly(SectionBox.class,
		PropertyDefs.serializedOnly(obj -> obj.d_properties, obj -> obj.d_properties = new PropertySet()),
		NamedMerlinObj.PROP_TYPES	); 
	public static final DisplayProp<Set<Tag>> 	TAGS 			= TagsUtil.newTagsProp(PROP_TYPES);
	
	/**
	 * Defaults to a new empty AABox and is stored as plain data, like COLOR.
	 */
	public static final TypedProp<AABox>		BOUNDS			= TypedProps.build("SectionBox.BOUNDS", AABox.class, new AABox())
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	public static final DisplayProp<Color> 		COLOR 			= PROP_TYPES.storeAsPlainOldData(EvdatorData.COLOR).attrFinish();
	
	/** Property storage. */
	private PropertySet 						d_properties	= new PropertySet();
	
	/**
	 * New boxes start green; getColorSafe falls back to white only when COLOR is null.
	 */
	public SectionBox(AABox bounds) {
		super(Intl.intl("Section Box"));
		
		set(BOUNDS, bounds);
		set(COLOR, Color.GREEN);
	}
	
	
	/**
	 * The name stays the localized text passed by the constructor, since renaming is refused and
	 * no name info is offered.
	 */
	@Override
	public boolean isSetNameSupported() {
		return false;
	}

	@Override
	protected Optional<AMerlinObj.NameInfo> getNameInfo() {
		return Optional.empty();
	}
	
	public Color getColorSafe() {
		Optional<Color> color = Optional.ofNullable(get(COLOR));
		return color.orElse(Color.WHITE);
	}
	
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
		is.defaultReadObject();
	}
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
		return PROP_TYPES;
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		this.getGeom();
		
		PropsBuilder pb 		= new PropsBuilder();
		// Drawn as edges only, in the box colour with width 2.0.
		pb.add(new IPrimProps.Edge(getColorSafe(), 2.0, 0xF0F0, 0));
		
		List<Point3d> 				verts	= new ArrayList<>();
		List<Integer> 				ixes 	= new ArrayList<>();
		// Each face outline curve is split into segments at the display's curve error. Its indices
		// are then shifted by the number of vertices already gathered: if the first outline adds 4
		// vertices with indices 0 to 3, the second outline's 0 to 3 become 4 to 7.
		for (Pair<ICurve, Integer> edge : GeomUtil.getFaceOutlines(getGeom().flatten().getLocalGeom())) {
			Mesh segments = edge.v1.getSegments(props.getCurveError());
			
			int offset = verts.size();
			verts.addAll(Arrays.asList(segments.vertices));
			
			for(final int i : segments.indices) 
				ixes.add(i+offset);
		}
		
		final Mesh result		= new Mesh(theUtil.toArray(verts, Point3d.class), theUtil.toIntArray(ixes),(byte)1);
		return new DisplayGeom(GeomNodeUtil.newNode(result), pb);
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// Only an AABoxGeom changes BOUNDS; any other geometry is ignored, so the box stays
		// axis-aligned.
		setGeom(geom.flatten().getLocalGeom());
	}
	
	public void setGeom(IGeom geom) {
		if(geom instanceof AABoxGeom asAABox) 
			set(BOUNDS, asAABox.getBoundingBox(new AABox()));
	}

	@Override
	public IGeomNode getGeom() {
		// A new node is built from the current BOUNDS on every call.
		return GeomNodeUtil.newNode(getSectionBoxGeom());
	}

	private AABoxGeom getSectionBoxGeom() {
		return new AABoxGeom(get(BOUNDS));
	}

	@Override
	protected void addToDomain(EvdatorData domain, IMerlinObj parent) {
		super.addToDomain(domain, parent);
		
		// Listening for ACTIVE_VIEW changes on ViewRoot lets update report visibility changes.
		// removeFromDomain unregisters this observer before calling super.
		domain.getEvents().addObserverInDomain(this, ViewRoot.class, true, true, ViewRoot.ACTIVE_VIEW);
	}
	
	@Override
	protected void removeFromDomain(EvdatorData domain, IMerlinObj parent) {
		domain.getEvents().removeObserverInDomain(this);
		super.removeFromDomain(domain, parent);
	}
	
	@Override
	public void update(Events events) {
		final ViewRoot root = getRoot();
		// isVisible depends on the active view, so a switch is announced as a VISIBILITY change on
		// this box.
		if(root != null && events.isChanged(root, ViewRoot.ACTIVE_VIEW))
			changedEvt(EvdatorData.VISIBILITY);
	}

	private ViewRoot getRoot() {
		final EvdatorData domain = getDomain();
		if(domain == null)
			return null;
		
		return domain.getComponentData(ViewFeature.GUID);
	}
	
	@Override
	public boolean isVisible() {
		final ViewRoot root = getRoot();
		// Outside a domain there is no ViewRoot and the box counts as visible. Inside one, only a
		// box whose parent is the active view is visible.
		if(root == null)
			return true;
		else
			return getParent() == root.getActiveView();
	}
	
	@Override
	public void setVisible(boolean visible) { }
	
	@Override
	public SectionBox clone() {
		return (SectionBox) super.clone();
	}

	
	public static AABox generateSectionBoxBounds(EvdatorApp app) {
		// Bounds come from the model scene through the display manager and are then finalized.
		// ResetSectionBoxOp calls this once for each box it resets.
		final AABox bounds = finalizeSectionBounds(app.getModelView().getDisplayManager().getModelSceneBounds(false, true));
		return bounds;
	}
	
	/**
	 * ensureValidSize handles the zero-size case before padding. The result of scale is assigned
	 * back and returned: a box 10 units wide would come out 11.5 wide.
	 */
	public static AABox finalizeSectionBounds(AABox bounds) {
		// If the section box is 0-sized, expand it to a minimum size.
		bounds.ensureValidSize(1.0, 1.0);

		// Pad the bounds slightly
		bounds = bounds.scale(1.15);
		
		return bounds;
	}
}
