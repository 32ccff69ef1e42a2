package merlin.actions.copypaste;

import thunderheadeng.gui.IDomainObject;

/**
 * An object to paste: the copy, the class name of the model root it was copied from, the group it
 * goes into and the handler's hints.
 */
public record PasteEntry(IDomainObject<?> pasteObj, String mdRootClassName, IDomainObject<?> pasteLoc, PasteHints hints) {
}
