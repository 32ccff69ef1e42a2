package merlin.gui;

import java.awt.Window;
import java.io.IOException;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.actions.EditObjects;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.animation.AnimationDB;
import merlin.data.animation.Animation;

import thunderheadeng.gui.guiDialog;

/**
 * The animation library: the animations found in the animations folder, with the editor of the
 * chosen one. The library is files, not part of the model: adding, editing and deleting
 * animations write the files at once and cannot be undone.
 */
public class AnimationsDlg extends ManagerDlg<Animation, ManagerDlg.IManager<Animation>> {
	private static final long serialVersionUID = 1L;
	/** The positions of the actions in d_actions: new, delete. */
	private static final int s_newActionIx = 0, s_deleteActionIx = 1;
	private final AnimationsPanel d_panel;

	public AnimationsDlg(JFrame owner) {
		super(owner, Intl.intl("Edit Animations"), Animation.class);
		d_panel = new AnimationsPanel(this);
		d_actions = new Action[] { newAction(e -> {
			Animation anim = newAnimation(this, d_md, getSelected());
			if (anim != null)
				getList().select(anim);
		}), new AbstractAction(Intl.intl("Delete")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				deleteSelected();
			}
		} };
		d_actions[s_deleteActionIx].putValue(Action.SHORT_DESCRIPTION, Intl.intl("Delete the chosen animation and the files no other animation uses"));
	}

	/** Lists the animations of the model's library, with the given one (or the first) chosen. */
	public void init(MerlinData md, Animation sel) {
		super.init(md, new EditObjects.CompositeManager<>(md, Animation.class, data -> data.animations, AnimationDB.class), d_panel, d_actions);
		if (sel != null)
			getList().select(sel);
		updateActions();
	}

	@Override
	public void updateActions() {
		updateActionEnabled(s_newActionIx, shouldEnableNew());
		updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
	}

	private void deleteSelected() {
		Animation anim = getSelected();
		if (anim == null || !commitEdits())
			return;
		UIHook.run(this, Intl.intl("Delete Animation"), new MerlinOpImpl((app, md) -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.insertEntry_breakChain(md);
				md.animations.remove(anim);
			}
		}), 0);
	}

	/**
	 * Asks for a new animation (a copy of basedOn is proposed) and adds it to the library of the
	 * model, its files copied into the animations folder. Answers it, or null when cancelled.
	 */
	public static Animation newAnimation(Window owner, MerlinData md, Animation basedOn) {
		AnimationNewDlg dlg = new AnimationNewDlg(owner, md, Intl.intl("New Animation"), Intl.intl("Animation"), basedOn);
		Animation base = dlg.doModal() == guiDialog.IDOK ? dlg.getBaseObject() : null;
		if (base == null)
			return null;
		final Animation anim = md.animations.contains(base) ? (Animation) base.clone() : base;
		if (anim != base)
			anim.setUuid(UUID.randomUUID());
		anim.setName(dlg.getName());
		UIHook.run(owner, Intl.intl("New Animation"), new MerlinOpImpl((app, data) -> {
			try (MerlinData.WriteLock lock = data.lockWrite()) {
				Undo.insertEntry_breakChain(data);
				data.animations.add(anim, true);
			}
			catch (IOException e) {
				JOptionPane.showMessageDialog(owner, String.format(Intl.intl("Error saving animation to the database:\n\t%s"), e.getLocalizedMessage()),
						Intl.intl("Animation Database Error"), JOptionPane.ERROR_MESSAGE);
			}
		}), 0);
		return anim;
	}
}
