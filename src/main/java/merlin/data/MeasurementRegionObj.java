/*
 * MeasurementRegionObj holds a named axis-aligned box, plus enabled and visible flags and a tag
 * set, and exposes them through static property definitions registered in PROP_TYPES so that
 * generic property code can read and write them. The enabled, tag and visibility setters store the
 * value and fire a change event only when it differs. The box is turned into geometry on demand:
 * getGeom wraps it in a node, setGeom accepts only box geometry, and getDisplayGeom draws it as
 * twelve edges plus filled faces. getJson writes the corners and name, and getXYArea reports the
 * box's footprint in the X-Y plane.
 */
package merlin.data;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class MeasurementRegionObj extends NamedMerlinObj
	implements IMerlinGeomSrc, IGetJson, IDirectDependent<MerlinData>
{
	private static final long serialVersionUID = 1L;
	public static final PropertyDefs<MeasurementRegionObj> PROP_TYPES =
		PropertyDefs.defsInheritPropsOnly(MeasurementRegionObj.class, PropertyDefs.legacy(null), NamedMerlinObj.PROPS);

	/**
	 * Reads and writes go through getGeom and setGeom, so each read builds a new node, and a write
	 * whose flattened geometry is not a box is dropped.
	 */
	public static final TypedProp<IGeomNode> PROP_GEOM = TypedProps.build("GEOM", IGeomNode.class)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter((Function<MeasurementRegionObj, IGeomNode>) MeasurementRegionObj::getGeom, Stream.empty())
		.attrSetter((BiConsumer<MeasurementRegionObj, IGeomNode>) MeasurementRegionObj::setGeom, null)
		.attrFinish();
	/**
	 * Read-only value computed by getXYArea; it names PROP_GEOM as what it is derived from, so it
	 * follows changes to the box.
	 */
	public static final DisplayProp<UnitDouble> MSR_AREA = DisplayProps
		.build("MeasurementRegionObj.MSR_AREA", new UnitDouble(0, Geometry.AREA_UNIT), Intl.intl("Area"), "", 4)
		.attrStoreAsReadOnly(PROP_TYPES)
		.attrGetter(MeasurementRegionObj::getXYArea, PROP_GEOM)
		.attrComparisonEditor(PropComparisons.factory().unitdouble(4))
		.attrFinish();

	public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.buildTagsProp(PROP_TYPES)
		.attrGetter(MeasurementRegionObj::getTags, Stream.empty())
		.attrSetter(MeasurementRegionObj::setTags, null)
		.attrFinish();

	public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(MerlinData.ENABLED)
		.attrGetter(MeasurementRegionObj::isEnabled, Stream.empty())
		.attrSetter(MeasurementRegionObj::setEnabled, null)
		.attrFinish();
	private boolean d_enabled = true;

	/**
	 * Reads the raw d_visible flag, unlike VISIBILITY, which also folds in the enabled state.
	 * setVisible reports changes under this property.
	 */
	public static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build(
		"MeasurementRegionObj.STORED_VISIBILITY", true)
		.attrMarkers(MerlinData.VISIBILITY_MARKER)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(obj -> ((MeasurementRegionObj) obj).d_visible, Stream.empty())
		.attrSetter(MeasurementRegionObj::setVisible, null)
		.attrSurrogateEquals(null)
		.attrFinish();
	/**
	 * Reports isVisible, which is derived from ENABLED and STORED_VISIBILITY, the two properties
	 * listed here.
	 */
	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsPlainOldData(MerlinData.VISIBILITY)
		.attrGetter(MeasurementRegionObj::isVisible, Stream.of(ENABLED, STORED_VISIBILITY))
		.attrSetter(MeasurementRegionObj::setVisible, null)
		.attrFinish();
	private boolean d_visible = true;

	/**
	 * Starts as the shared empty set, which readObject also restores when deserialized data leaves
	 * it null.
	 */
	private Set<Tag> d_tags = Collections.emptySet();
	/**
	 * Set in the constructor and replaced by setGeom. It is read by the JSON, geometry and area
	 * methods without a null check.
	 */
	private AABox d_box;

	public MeasurementRegionObj(AABox box, String name)
	{
		super(name);
		d_box = box;
	}
	
	/**
	 * defaultReadObject leaves d_tags null when the serialized data has no value for it. Resetting
	 * it keeps getTags from returning null.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if (d_tags == null)
			d_tags = Collections.emptySet();
	}

	@SuppressWarnings("unchecked")
	private String constructJson()
	{
		// Produces {"density-regions":[{"min":...,"max":...,"name":...}]}, with each corner
		// written as its toString text rather than as numbers.
		JSONObject obj = new JSONObject();
		obj.put("min", d_box.getMin().toString());
		obj.put("max", d_box.getMax().toString());
		obj.put("name", getName());

		JSONArray list = new JSONArray();
		list.add(obj);

		JSONObject method = new JSONObject();
		method.put("density-regions", list);

		return method.toJSONString();
	}

	@Override
	public String getJson()
	{
		return constructJson();
	}

	
	
	//// NON-SELF PROPERTIES \\\\
	
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	

	//// ENABLED \\\\
	
	
	public boolean isEnabled()
	{
		return d_enabled;
	}

	public void setEnabled(boolean en)
	{
		if (en == d_enabled)
			return;
		d_enabled = en;
		// Enabling changes effective visibility too, so both VISIBILITY and ENABLED are reported.
		changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
	}

	
	
	//// TAGS \\\\
	
	
	public Set<Tag> getTags()
	{
		return d_tags;
	}

	public void setTags(Set<Tag> tags)
	{
		// Objects.equals compares set contents, so passing an equal set fires no event. Otherwise
		// the given set is stored as is.
		if (Objects.equals(tags, d_tags))
			return;
		d_tags = tags;
		changedEvt(TAGS);
	}

	
	
	//// VISIBLE \\\\
	
	
	@Override
	public void setVisible(boolean vis)
	{
		if (vis == d_visible)
			return;
		d_visible = vis;
		changedEvt(STORED_VISIBILITY);
	}

	@Override
	public boolean isVisible()
	{
		// A region must be both visible and enabled to show. For example, visible but disabled
		// gives false.
		return d_visible && d_enabled;
	}
	
	
	
	//// GEOM \\\\
	
	

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dp)
	{
		// Twelve edge styles, one for each line segment added below, followed by six translucent
		// red face styles (alpha 120 of 255) for the box's faces.
		PropsBuilder gprops = new PropsBuilder();
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		Color translucentRed = new Color(255, 0, 0, 120);
		gprops.add(new IPrimProps.Face(translucentRed, null, 0));
		gprops.add(new IPrimProps.Face(translucentRed, null, 0));
		gprops.add(new IPrimProps.Face(translucentRed, null, 0));
		gprops.add(new IPrimProps.Face(translucentRed, null, 0));
		gprops.add(new IPrimProps.Face(translucentRed, null, 0));
		gprops.add(new IPrimProps.Face(translucentRed, null, 0));
		AABoxGeom geom = getMeasureAreaGeom();
		
		Point3d min = geom.min;
		Point3d max = geom.max;
		
		// p1 to p4 go around the min-z face and p5 to p8 around the max-z face, in the same order,
		// so that pN and pN+4 share x and y. p1 and p7 reuse the box's own min and max points.
		Point3d p1 = geom.min;
		Point3d p2 = new Point3d(max.x, min.y, min.z);
		Point3d p3 = new Point3d(max.x, max.y, min.z);
		Point3d p4 = new Point3d(min.x, max.y, min.z);
		Point3d p5 = new Point3d(min.x, min.y, max.z);
		Point3d p6 = new Point3d(max.x, min.y, max.z);
		Point3d p7 = geom.max;
		Point3d p8 = new Point3d(min.x, max.y, max.z);
		
		List<LineSeg> lss = new ArrayList<>();
		// The first four segments close the bottom loop, the next four are the vertical edges, and
		// the last four close the top loop.
		lss.add(new LineSeg(p1, p2));
		lss.add(new LineSeg(p2, p3));
		lss.add(new LineSeg(p3, p4));
		lss.add(new LineSeg(p4, p1));
		lss.add(new LineSeg(p1, p5));
		lss.add(new LineSeg(p2, p6));
		lss.add(new LineSeg(p3, p7));
		lss.add(new LineSeg(p4, p8));
		lss.add(new LineSeg(p5, p6));
		lss.add(new LineSeg(p6, p7));
		lss.add(new LineSeg(p7, p8));
		lss.add(new LineSeg(p8, p5));
		
		List<IGeom> geoms = new ArrayList<>();
		geoms.addAll(lss);
		// The box itself is added after the twelve edges, and all thirteen shapes are grouped into
		// one node.
		geoms.add(geom);
		
		IGeom result = GeomUtil.group(geoms);

		return new DisplayGeom(GeomNodeUtil.newNode(result), gprops);
	}
	
	@Override
	public void setGeom(IGeomNode geom)
	{
		// The node is flattened first so that only its local geometry is checked. Any non-box
		// result, including null, returns without changing d_box or firing an event.
		IGeom g = geom.flatten().getLocalGeom();
		if(g instanceof AABoxGeom == false)
			return;
		Point3d min = ((AABoxGeom)g).min;
		Point3d max = ((AABoxGeom)g).max;
		d_box = new AABox(min, max);
		
		changedEvt(PROP_GEOM);
	}

	@Override
	public IGeomNode getGeom()
	{
		// Builds a new node from d_box on every call, so changes to the returned node do not reach
		// this object unless they are passed back through setGeom.
		return GeomNodeUtil.newNode(getMeasureAreaGeom());
	}
	
	private AABoxGeom getMeasureAreaGeom()
	{
		return new AABoxGeom(d_box);
	}
	
	
	//// Area \\\\
	
	
	public UnitDouble getXYArea()
	{
		Unit u = Geometry.AREA_UNIT;
		// Only X and Y count. A box from (0,0,0) to (3,2,5) gives 3 × 2 = 6, and an invalid box
		// gives 0 rather than a negative area.
		if(d_box.isValid())
			return new UnitDouble(
					(d_box.getMaxX() - d_box.getMinX()) * (d_box.getMaxY() - d_box.getMinY()), u);
		else
			return new UnitDouble(0, u);
		
	}
}
