/*
 * A combo box that lists objects of one IMerlinObj type taken from a MerlinData. The convenience
 * constructors chain down to the ObjSource constructor. The filter defaults to accepting every
 * object and the sorter to null. Each cell is rendered through guiUtil.decorateComboRenderer.
 */
package merlin.gui;

import java.util.Comparator;
import java.util.function.Predicate;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.value.ObjComboBox;
import thunderheadeng.util.Predicates;

public class MerlinComboBox<T extends IMerlinObj> extends ObjComboBox<T> {
    private static final long serialVersionUID = 1L;
    
    public MerlinComboBox(MerlinData md, Class<T> type, T... specialValues) {
	this(md, type, Predicates.alwaysTrue(), specialValues);
    }
    
    public MerlinComboBox(MerlinData md, Class<T> type, Predicate<? super T> filter, T... specialValues) {
	this(md, type, filter, null, specialValues);
    }
    
    public MerlinComboBox(MerlinData md, Class<T> type, Predicate<? super T> filter, Comparator<T> sorter, T... specialValues) {
	// The special values are returned by the source's last function via List.of, which throws
	// NullPointerException if any of them is null.
	this(md, ObjSources.fromModelRobust(md, type, null, filter, o -> 0, sorter, data -> java.util.List.of(specialValues)));
    }
    
    public MerlinComboBox(MerlinData md, ObjSource<T> source) {
	// The renderer passes the model and the final true flag to guiUtil's shared combo decoration.
	super(md, source, (c,combo,list,formatObj,value,index,isSelected,cellHasFocus) -> {
	    return guiUtil.decorateComboRenderer(md, combo,list,formatObj,value,c,isSelected,cellHasFocus,true);
	});
    }

}
