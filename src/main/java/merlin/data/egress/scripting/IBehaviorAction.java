/*
 * Sets the contract shared by scripted behavior actions: cloning, three scheduling flags and a
 * name. It also defines the root property set, whose read-only NAME property reads getName.
 */
package merlin.data.egress.scripting;

import java.util.stream.Stream;

import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.ISurrogate;

public interface IBehaviorAction extends IMerlinObj, Cloneable, ISurrogate {
  public static final PropertyDefs<IBehaviorAction> PROP_TYPES = PropertyDefs.defsRoot(
      IBehaviorAction.class,
      PropertyDefsFramework.none());

  public static final DisplayProp<String> NAME = PROP_TYPES.storeAsReadOnly(NamedMerlinObj.NAME)
      .attrGetter(IBehaviorAction::getName, Stream.empty()).attrFinish();

  @Override
  public Object clone();

  public boolean mustBeLast();

  public boolean isTerminal();

  public boolean isImmediate();

  @Override
  public String getName();

}
