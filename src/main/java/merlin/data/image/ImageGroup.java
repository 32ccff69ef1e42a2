/*
 * Groups raster images and nested composites under one node whose name is fixed. The inherited
 * NAME property is dropped from the definitions and replaced by one whose getter returns the
 * localized "Background Images", and isSetNameSupported reports false. As a result, the empty name
 * passed by the constructor is not what users see.
 */
package merlin.data.image;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;

public class ImageGroup extends GeomComposite<RasterImage> {
	public static final long serialVersionUID_old = -4652532199843815353L;
	public static final long serialVersionUID = 9212342643049677319L;
	
	public static final PropertyDefs<ImageGroup> PROP_TYPES =
			PropertyDefs.defsInheritStorageAndProps(
					ImageGroup.class,
					null,
					GeomComposite.PROP_TYPES,
					Filters.<TypedProp<?>>reject(NamedMerlinObj.NAME)
					);
	
	
	static final TypedProp<Set<IMerlinObj>> CHILDREN = GeomComposite.CHILDREN;
	
	// name is fixed for this class.
	public static final DisplayProp<String> NAME =
		buildCustomNameProp(PROP_TYPES)
		.attrGetter(obj -> Intl.intl("Background Images"), Stream.empty())
		.attrFinish();

	public ImageGroup(){
		super("");
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	/**
	 * Child type filter handed to GeomComposite through getFilter, built from RasterImage and
	 * GeomComposite.
	 */
	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(RasterImage.class, GeomComposite.class);
	
	@Override
	public Predicate<IMerlinObj> getFilter() {
		return s_filter;
	}
	
	@Override
	public boolean isSetNameSupported() {
		return false;
	}
}
