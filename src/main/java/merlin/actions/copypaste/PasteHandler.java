package merlin.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

/** Pastes the objects copied from one kind of model root. */
@SuppressWarnings("rawtypes")
public interface PasteHandler {
	/** True when the handler pastes the object, copied from the root of the given class name. */
	public boolean isHandlerFor(IDomainObject obj, String mdRootClassName);

	/** What pasting the object calls for (such as moving its geometry). */
	public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj);

	/**
	 * The group the object goes into: the deepest group that can hold it, among the default root
	 * and the selected groups and objects; null when there is none.
	 */
	public default IDomainObject getPasteLocation(MerlinData md, Composite<IMerlinObj> defaultRoot, IDomainObject pasteObj,
			Collection<Composite<IMerlinObj>> selectedComposites, Collection<IMerlinObj> selectedLeaves) {
		return CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites, selectedLeaves);
	}

	/**
	 * Pastes the entries; each pasted object is told to allPastedObjs, each problem to warnings.
	 * isPasteObj tells the objects being pasted.
	 */
	public void pasteApply(MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj,
			Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings, Collection<? extends PasteEntry> entries);
}
