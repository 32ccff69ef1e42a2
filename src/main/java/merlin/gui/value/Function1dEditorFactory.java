/*
 * Builds value editors for one-dimensional function properties by assembling MultiValEditor
 * entries, one per way of entering the function. Each Type constant carries a GetEntries callback
 * that pushes its entries into a consumer. getEntries walks a chosen EnumSet of types and collects
 * those entries into a list, which nonNullable wraps directly and nullable prefixes with an entry
 * for a null value. Table, per-occupant and scheduled entries either embed their editor or hide it
 * behind a popup button labelled by format, depending on the verbose flag. Every non-null entry
 * converts an incoming function to its own kind, first replacing null with the caller's supplier
 * value.
 */
package merlin.gui.value;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;

import thunderheadeng.gui.value.FixedValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.MultiValEditor;
import thunderheadeng.gui.value.PopupValEditor;
import thunderheadeng.util.theUtil;

public class Function1dEditorFactory {
  /**
   * The two flags decide membership in GENERAL_TYPES (constant, varying, predefined) and
   * OCC_FLOWRATE_TYPES (constant, varying, per-occupant, scheduled). Declaration order is also the
   * order in which entries appear, because EnumSet iterates in that order.
   */
  public static enum Type {
    CONSTANT(true,true,(Function1dProp prop,boolean verbose,Supplier<IFunction1d> nullSupplier,Consumer<? super MultiValEditor.Entry<IFunction1d,? extends IFunction1d>> result)->{
      result.accept(getConstEntry(prop,nullSupplier));
    }),
    VARYING(true,true,(Function1dProp prop,boolean verbose,Supplier<IFunction1d> nullSupplier,Consumer<? super MultiValEditor.Entry<IFunction1d,? extends IFunction1d>> result)->{
      // verbose is inverted into the popup flag, so verbose shows the table editor inline and
      // otherwise it sits behind a popup button; PER_OCC and SCHEDULED do the same.
      result.accept(getPiecewiseEntry(prop,!verbose,nullSupplier));
    }),
    PREDEF(false,true,(Function1dProp prop,boolean verbose,Supplier<IFunction1d> nullSupplier,Consumer<? super MultiValEditor.Entry<IFunction1d,? extends IFunction1d>> result)->{
      // Emits one entry per predefined function of the property, so this type can add no entries
      // or several.
      getPredefEntries(prop,result);
    }),
    PER_OCC(true,false,(Function1dProp prop,boolean verbose,Supplier<IFunction1d> nullSupplier,Consumer<? super MultiValEditor.Entry<IFunction1d,? extends IFunction1d>> result)->{
      result.accept(getPerOccEntry(prop,!verbose,nullSupplier));
    }),
    SCHEDULED(true,false,(Function1dProp prop,boolean verbose,Supplier<IFunction1d> nullSupplier,Consumer<? super MultiValEditor.Entry<IFunction1d,? extends IFunction1d>> result)->{
      result.accept(getRandomizedFlowrateEntry(prop,!verbose,nullSupplier));
    });

    public final boolean occFlowrate;
    public final boolean general;
    public final GetEntries getEntries;
    Type(boolean occFlowrate,boolean general,GetEntries getEntries) {
      this.occFlowrate=occFlowrate;
      this.general=general;
      this.getEntries=getEntries;
    }
  }
 /**
  * Callback each Type uses to push its entries into the consumer; PREDEF ignores verbose and
  * nullSupplier.
  */
 public static interface GetEntries {
   public void get(Function1dProp prop,boolean verbose,Supplier<IFunction1d> nullSupplier,Consumer<? super MultiValEditor.Entry<IFunction1d,? extends IFunction1d>> entries);
 }
  public static final EnumSet<Type> GENERAL_TYPES=theUtil.filterEnum(Type.class,t->t.general);
  public static final EnumSet<Type> OCC_FLOWRATE_TYPES=theUtil.filterEnum(Type.class,t->t.occFlowrate);

  public static IValEditor<IFunction1d> nonNullable(Function1dProp prop,
      boolean verbose,
      Supplier<IFunction1d> nullConverter,
      EnumSet<Type> types)
      {
    return new MultiValEditor<IFunction1d>(IFunction1d.class,getEntries(prop,verbose,nullConverter,types),false);
  }

  public static IValEditor<IFunction1d> nullable(Function1dProp prop,
      boolean verbose,
      String nullName,
      String nullDesc,
      Supplier<IFunction1d> nullConverter,
      EnumSet<Type> types)
      {
    List<MultiValEditor.Entry<IFunction1d,? extends IFunction1d>> entries=new ArrayList<>();
    FixedValEditor<IFunction1d> nullEditor=new FixedValEditor<>(IFunction1d.class,null);
    // Its editor is fixed at null, it matches only a null value, and its converter discards the
    // incoming function and yields null. It is added first so it heads the list.
    entries.add(new MultiValEditor.Entry<IFunction1d,IFunction1d>(nullName,nullDesc,nullEditor,o->o==null,()->true,o->null));
    entries.addAll(getEntries(prop,verbose,nullConverter,types));

    return new MultiValEditor<IFunction1d>(IFunction1d.class,entries,false);
  }

  public static List<MultiValEditor.Entry<IFunction1d,? extends IFunction1d>> getEntries(Function1dProp prop,
      boolean verbose,
      Supplier<IFunction1d> nullSupplier,
      EnumSet<Type> types)
      {
    List<MultiValEditor.Entry<IFunction1d,? extends IFunction1d>> entries=new ArrayList<>();
    // With GENERAL_TYPES this yields the constant entry, then the table entry, then one entry per
    // predefined function.
    for (Type type : types)
      type.getEntries.get(prop,verbose,nullSupplier,entries::add);
    return entries;
  }

  private static void getPredefEntries(Function1dProp prop, Consumer<? super MultiValEditor.Entry<IFunction1d,? extends IFunction1d>> entries) {
    for (Function1dProp.PredefFunction predef : prop.predef) {
      // getFunction is called with a null Component every time a value is needed (the fixed editor
      // value, the match test and the conversion), rather than once and cached.
      FixedValEditor<IFunction1d> editor=new FixedValEditor<>(IFunction1d.class,predef.getFunction.apply(null));
      MultiValEditor.Entry<IFunction1d,IFunction1d> entry=
          new MultiValEditor.Entry<IFunction1d,IFunction1d>(predef.shortDesc,predef.longDesc,editor,
              f->safeEquals(predef.getFunction,f),
              ()->true,f->predef.getFunction.apply(null));
      entries.accept(entry);
    }
  }

  /**
   * Compares a predefined function's value with f, treating two nulls as equal so that equals is
   * never called on a null predefined value.
   */
  private static boolean safeEquals(Function<Component,IFunction1d> func, IFunction1d f) {
    IFunction1d other=func.apply(null);
    if (other==null)
      return f==null;
    else
      return other.equals(f);
  }

  private static MultiValEditor.Entry<IFunction1d,PiecewiseFunction1d> getPiecewiseEntry(Function1dProp prop,boolean popup,Supplier<IFunction1d> nullSupplier) {
    return getOptionalPopupEntry(prop,popup,nullSupplier,
        ()->new PiecewiseFunction1dEditor(prop),
        PiecewiseFunction1d.class,
        Intl.intl("From Table"),
        "<html>"+String.format(Intl.intl("Enter <b>%1$s</b> as a function of <b>%2$s</b>."),prop.y.desc,prop.x.desc),
        f->f.toPiecewise(prop));
  }

  private static MultiValEditor.Entry<IFunction1d,ImpulseFunction1d> getPerOccEntry(Function1dProp prop,boolean popup,Supplier<IFunction1d> nullSupplier) {
    return getOptionalPopupEntry(prop,popup,nullSupplier,
        ()->new ByTimeFlowrateEditor(prop),
        ImpulseFunction1d.class,
        Intl.intl("By Time"),
        "<html>"+String.format(Intl.intl("Enter the time at which each occupant enters the simulation.")),
        f->f.toImpulse(prop));
  }

  private static MultiValEditor.Entry<IFunction1d,RandomizedImpulseFunction1d> getRandomizedFlowrateEntry(Function1dProp prop,boolean popup,Supplier<IFunction1d> nullSupplier) {
    return getOptionalPopupEntry(prop,popup,nullSupplier,
        ()->new ScheduledFlowrateEditor(prop),
        RandomizedImpulseFunction1d.class,
        Intl.intl("Scheduled"),
        "<html>"+String.format(Intl.intl("Enter timed insertion intervals with optional random distributions.")),
        f->f.toRandomizedImpulse(prop));
  }

  private static <T extends IFunction1d> MultiValEditor.Entry<IFunction1d,T> getOptionalPopupEntry(Function1dProp prop,
      boolean popup,
      Supplier<IFunction1d> nullSupplier,
      Supplier<? extends IValEditor<T>> popupEditor,
      Class<T> type,
      String label,
      String desc,
      Function<IFunction1d,T> convert) {
    // The popup variant's edit action opens the popup editor and returns its result; the inline
    // variant always returns true.
    BooleanSupplier edit;
    IValEditor<T> editor;
    if (popup) {
      PopupValEditor<T> popupValEditor=new PopupValEditor<T>(PopupValEditor.Mode.HTML,
          type,
          prop.desc,
          popupEditor,
          f->format(prop,f));
      edit=()->popupValEditor.editValue();
      editor=popupValEditor;
    } else {
      // Inline mode builds the editor once, up front, instead of on demand through the supplier.
      editor=popupEditor.get();
      edit=()->{return true;};
    }
    return new MultiValEditor.Entry<>(label,desc,editor,
        v->v!=null,
        edit,
        f->{
          // A null incoming function is replaced by the caller's default before conversion. For
          // example, switching a null value to the table kind applies toPiecewise to whatever
          // nullSupplier returns.
          if (f==null)
            f=nullSupplier.get();
          return convert.apply(f);
        });
  }

  private static MultiValEditor.Entry<IFunction1d,ConstFunction1d> getConstEntry(Function1dProp prop,Supplier<IFunction1d> nullSupplier) {
    // Constant entries never use a popup: the constant editor is inline whatever verbose is.
    IValEditor<ConstFunction1d> editor=new ConstFunction1dEditor(prop);
    return new MultiValEditor.Entry<IFunction1d,ConstFunction1d>(Intl.intl("Constant"),"<html>"+String.format(Intl.intl("Enter <b>%s</b> as a constant value."),prop.y.desc),
        editor,
        v->v!=null,
        ()->true,
        f->{
          if (f==null)
            f=nullSupplier.get();
          return f.toConstant(prop);
        });
  }

  /**
   * Produces HTML-escaped text for the popup button. Null gives a mixed marker, a value equal to a
   * predefined function gives that function's short description in angle brackets, and anything
   * else gives an edit marker. Entities are used because the popup renders in HTML mode.
   */
  public static String format(Function1dProp prop,IFunction1d val) {
    if (val==null)
      return Intl.intl("&lt;mixed&gt;");
    for (Function1dProp.PredefFunction predef : prop.predef)
      if (safeEquals(predef.getFunction,val))
        return "&lt;"+predef.shortDesc+"&gt;";
    return Intl.intl("&lt;edit&gt;");
  }
}
