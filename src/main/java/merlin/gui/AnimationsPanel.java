/*
 * Provides the editor panel for one Animation. It shows a read-only name, a read-only type, an
 * editable tag field and a card for each animation type, picking the card by the type's jsonName.
 * init loads every card from the animation. commit runs a write-locked operation that copies the
 * current type's card back into the animation, saves it to the database and then reloads the
 * panel. The idle card edits a single clip with plain fields. The move and pivot cards edit a set
 * of direction checkboxes and a table of clip property sets whose file and transform cells open
 * pop-up editors. On commit, each clip's retarget mode is set from whether a base pose path is
 * present.
 */
package merlin.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.animation.AAnimationClip;
import merlin.data.animation.AnimDirection;
import merlin.data.animation.AnimRetargetMode;
import merlin.data.animation.AnimType;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationTransform;
import merlin.data.animation.IdleAnimationClip;
import merlin.data.animation.IdlePlayback;
import merlin.data.animation.MoveAnimationClip;
import merlin.data.animation.PivotAnimationClip;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.table.ObjectTableModel;
import thunderheadeng.gui.table.PopupTableCell;
import thunderheadeng.gui.table.TableColProp;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;

/**
 * A editor panel/pane component for animations.
 */
public class AnimationsPanel extends guiPanel implements IEditor<Animation>{
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	
	/** Warning for when Retarget Mode is implicit because the base pose source is not specified. */
	private static final String EMPTY_BASE_POSE_WARNING = String.format(
			Intl.intl("WARNING: Only leave %s blank if you're sure the animation file also contains the avatar or the avatar's T-pose."),
			AAnimationClip.RETARGET_SOURCE.name
	);
	
	/** Warning for when a manually specified retarget mode will be overridden. */
	private static final String RETARGET_MODE_WARNING = Intl.intl("WARNING: Manually specified retarget mode will be overridden by changes.");
	
	/** Name field. */
	private final NameField d_name = new NameField();
	
	/** Type selector. */
	private final guiComboBox<AnimType> d_type;
	
	/** Tags field. */
	private final StrTagsField d_tags;
	
	/** Card layout for type-specific panels. */
	private final CardLayout d_cardLayout;
	
	/** Card panel. */
	private final JPanel d_cardPanel;
	
	/** Idle clip panel. */
	private final IdleClipPanel d_idleClipPnl;
	
	/** Move clip panel. */
	private final MoveClipPanel d_moveClipPnl;
	
	/** Pivot clip panel. */
	private final PivotClipPanel d_pivotClipPnl;
	
	/**
	 * Constructs an {@code AnimationsPanel}.
	 * @param owner the window this panel will be in
	 */
	public AnimationsPanel(Window owner){
		// Fields
		d_name.setEditable(false);
		
		// The combo is filled from every AnimType except PIVOT, and each entry shows its display
		// name with its description as the second element of the pair. A pivot type therefore
		// cannot be picked from this list.
		d_type = guiUtil.newCombo(t -> new Pair<>(t.displayName, t.description), Arrays.stream(AnimType.values())
				.filter(t -> t != AnimType.PIVOT).collect(Collectors.toList()));
		// The type is shown here but cannot be edited, yet commitAnimation still writes the
		// selected item back to the animation.
		d_type.setEnabled(false);
		
		// The tag field rejects both an empty value and a null value.
		d_tags = new StrTagsField();
		// Together with the next line, this makes a blank tag entry fail the field's own
		// validation instead of being stored.
		d_tags.setEmptyAllowed(false);
		d_tags.setNullAllowed(false);
		
		// Card Panels
		Border border = BorderFactory.createEmptyBorder(12, 12, 12, 12); // Add padding to panels
		// All three cards get the same 12-pixel empty border on every side, so their content sits
		// inset from the card panel's edge.
		d_idleClipPnl = new IdleClipPanel();
		d_idleClipPnl.setBorder(border);
		d_moveClipPnl = new MoveClipPanel();
		d_moveClipPnl.setBorder(border);
		d_pivotClipPnl = new PivotClipPanel();
		d_pivotClipPnl.setBorder(border);
		d_cardLayout = new CardLayout();
		d_cardPanel = new JPanel(d_cardLayout);
		// Each card is registered under its type's jsonName. The item listener and init both call
		// show with that same key, so these keys must stay in step with AnimType.jsonName.
		d_cardPanel.add(d_idleClipPnl, AnimType.IDLE.jsonName);
		d_cardPanel.add(d_moveClipPnl, AnimType.MOVE.jsonName);
		d_cardPanel.add(d_pivotClipPnl, AnimType.PIVOT.jsonName);
		
		// Panel
		d_type.addItemListener(ie -> d_cardLayout.show(d_cardPanel, d_type.getSelectedItem().jsonName));
		
		// This is a two-column grid: labels in the first column and stretching fields in the
		// second. Only the fourth row grows, so the card panel added last takes all the spare
		// height.
		setLayout(new MigLayout("insets 0, gap 6, wrap 2", "[fill][fill,grow]", "[][][][grow]"));
		add(guiUtil.lblProp(Intl.intl("Name"), Intl.intl("The name of the animation.")));
		add(d_name);
		add(guiUtil.lblProp(Animation.TYPE.getDisplayName(), Animation.TYPE.getDisplayDesc()));
		add(d_type);
		add(guiUtil.lblProp(Animation.TAGS.getDisplayName(), Animation.TAGS.getDisplayDesc()));
		add(d_tags);
		// The card panel spans both columns and grows, so the type-specific editors use the full
		// width below the name, type and tag rows.
		add(d_cardPanel, "span, grow");
	}

	/*================================*
	 *          IEDITOR IMPL          *
	 *================================*/
	
	@Override public guiPanel getEditorPanel(){ return this; }
	/**
	 * Passing null hides the panel. Otherwise the panel loads name, tags and type, and then
	 * initialises all three cards whatever the type is. Both paths end by clearing the modified
	 * flag, so the loading itself is not counted as a user edit.
	 */
	@Override public void init(Animation anim){
		if(anim != null){
			setVisible(true);
			
			// The name field is read-only, so this value is only for display and is never read
			// back in commitAnimation.
			d_name.setValue(anim.getName());
			d_tags.setValue(anim.getTags());
			// Changing the selection fires the item listener, which switches cards. That listener
			// runs only when the selection actually changes, which is why the card is shown again
			// explicitly after the cards are loaded.
			d_type.setSelectedItem(anim.getType());
			
			// Every card reads its own clip data from the same animation. The idle card
			// dereferences getIdleClip without a null check, so the animation must supply an idle
			// clip even when its type is not idle.
			d_idleClipPnl.init(anim);
			d_moveClipPnl.init(anim);
			d_pivotClipPnl.init(anim);
			
			// This shows the card for the animation's type even if setting the combo fired no item
			// event, for example when the type was already selected.
			d_cardLayout.show(d_cardPanel, anim.getType().jsonName);
		}else{
			setVisible(false);
		}
		// The flag is cleared in both branches, so both a freshly loaded panel and a hidden panel
		// start out unmodified.
		setModified(false);
	}
	/**
	 * A null animation skips the save entirely and only calls init(null), which hides the panel.
	 * Otherwise a MerlinOpImpl is built that takes the data's write lock and, inside it, commits
	 * and saves. The method returns the same instance it was given.
	 */
	@Override public Animation commit(Animation anim){
		if(anim != null){
			MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
				// Because try-with-resources is used, the write lock is released whether the save
				// succeeds or throws IOException.
				try(MerlinData.WriteLock lock = md.lockWrite()){
					// Save
					Undo.insertEntry_breakChain(md);
					
					// This passes true for changeModified. The per-card commit methods accept the
					// flag but do not read it.
					commitAnimation(anim, true);
					// saveToDB is called with false as its second argument. If it throws
					// IOException, the animation has already been changed in memory, and the error
					// text goes into a message dialog over the application's active frame.
					md.animations.saveToDB(anim, false);
				}catch(IOException e){
					// The message is the exception's localized text, placed after a translated
					// prefix inside a translated format string.
					JOptionPane.showMessageDialog(
							Application.getApp().getActiveFrame(),
							String.format(Intl.intl("Error saving animation to the database:\n\t%s"),
									e.getLocalizedMessage()),
							Intl.intl("Animation Database Error"), JOptionPane.ERROR_MESSAGE);
				}
			});
			// The operation is handed to UIHook.run under the label "AnimationsPanel.commit", with
			// 0 as the last argument.
			UIHook.run(this, "AnimationsPanel.commit", op, 0);
		}
		// The fields are reloaded from the animation and the modified flag is cleared, both for a
		// null argument and after scheduling the save.
		init(anim);
		return anim;
	}
	
	/**
	 * Commits the animation data in this panel to the provided animation.
	 * @param anim the animation to commit to
	 * @param changeModified whether or not to clear the is modified flag after committing
	 */
	private void commitAnimation(Animation anim, boolean changeModified){
		// A null animation is ignored, so a caller may pass null without any check.
		if(anim == null){ return; }
		
		// Type and tags are always written back. After that, only the card for the resulting type
		// commits, so edits made in any other card are dropped.
		anim.setType(d_type.getSelectedItem());
		anim.setTags(d_tags.getValue());
		
		// The switch uses the type just set from the combo, so the card chosen here matches the
		// selected combo item.
		switch(anim.getType()){
			case IDLE:{
				d_idleClipPnl.commit(anim, changeModified);
				break;
			}
			case MOVE:{
				d_moveClipPnl.commit(anim, changeModified);
				break;
			}
			case PIVOT:{
				d_pivotClipPnl.commit(anim, changeModified);
				break;
			}
		}
	}
	
	/*================================*
	 *         VALIDATABLE IMPL       *
	 *================================*/
	
	@Override public boolean validateData(boolean showWarn, boolean allowModify){
		// The panel adds no checks of its own beyond the base class validation. Each card's rules
		// are in that card's own validateData.
		if(!super.validateData(showWarn, allowModify)){ return false; }
		
		// Done
		return true;
	}
	
	/*================================*
	 *             HELPERS            *
	 *================================*/
	
	/**
	 * A convenience method that makes a FileChooserField initialized for fields suitable for animation files.
	 * @return a new FileChooserField
	 */
	public static FileChooserField newClipField(){
		// This creates a field that does not accept empty input. Its file dialog offers one
		// combined filter for fbx and md5anim files, and the field's text is checked by
		// PathFilter, which requires an existing regular file.
		return new FileChooserField(false,
									new FileChooser.ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.md5anim"),
									FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_MD5ANIM);
	}
	
	/**
	 * A convenience method that makes a FileChooserField initialized for fields suitable for base pose files.
	 * @return a new FileChooserField
	 */
	public static FileChooserField newBasePoseField(){
		// This is the same as newClipField except for the extensions accepted: fbx, glb, gltf and
		// md5mesh, offered together as the first dialog filter.
		return new FileChooserField(false,
									new FileChooser.ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.glb", "*.gltf", "*.md5mesh"),
									FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_GLB, FileFilters.EXT_FILTER_GLTF, FileFilters.EXT_FILTER_MD5MESH);
	}
	
	/**
	 * A convenience method that makes a guiCheckBox intended to indicate whether or not the animation file contains the base pose.
	 * @return a new guiCheckBox
	 */
	public static guiCheckBox newAnimHasBasePoseCheckbox(){
		// Each call returns a new checkbox, so each panel that uses it owns its own instance.
		guiCheckBox d_animationHasBasePose = new guiCheckBox(Intl.intl("Clip file also contains avatar or base pose"));
		// The tooltip inserts the retarget source property's name, so the field it names matches
		// the label that guiUtil.lblProp shows next to the base pose field.
		d_animationHasBasePose.setToolTipText(String.format(
				Intl.intl("Indicates that the animation file also contains a T-pose or A-pose for the animation's avatar.\nThis is usually the case if the animation file also contains the avatar itself. If this is\nunchecked, %s must be specified."),
				AAnimationClip.RETARGET_SOURCE.name
		));
		// The idle card adds the returned checkbox to its layout and links it to the base pose
		// controls.
		return d_animationHasBasePose;
	}
	
	/*================================*
	 *          IDLE CLIP PANEL       *
	 *================================*/
	
	/**
	 * Panel for editing Idle clips.
	 */
	private static class IdleClipPanel extends guiPanel{
		/** Serialization UID */
		private static final long serialVersionUID = 1L;
		
		/** File field. */
		private final FileChooserField d_clip;
		
		/** Playback mode selector. */
		private final guiComboBox<IdlePlayback> d_idlePlayback;
		
		/** Frame offset selector. */
		private final guiUnitDoubleField d_frameOffset;
		
		/** Animation has base pose checkbox. */
		private final guiCheckBox d_animationHasBasePose;
		
		/** Base pose source. */
		private final FileChooserField d_basePoseSource;
		
		/** Scale factor of the animation. */
		private final guiUnitDoubleField d_scale;
		
		/** X component of the translation. */
		private final guiUnitDoubleField d_xOffset;
		
		/** Y component of the translation. */
		private final guiUnitDoubleField d_yOffset;
		
		/** Z component of the translation. */
		private final guiUnitDoubleField d_zOffset;
		
		/** X component of the rotation axis. */
		private final guiUnitDoubleField d_rotXAxis;
		
		/** Y component of the rotation axis. */
		private final guiUnitDoubleField d_rotYAxis;
		
		/** Z component of the rotation axis. */
		private final guiUnitDoubleField d_rotZAxis;
		
		/** The amount of rotation around the axis. */
		private final guiUnitDoubleField d_rotAngle;
		
		/** Retarget mode warning. */
		private final JLabel d_retargetModeWarning;
		
		/**
		 * Constructs a {@code IdleClipPanel}.
		 */
		public IdleClipPanel(){
			// Fields
			d_clip = newClipField();
			// The playback combo lists every IdlePlayback value, each shown with its display name
			// and description.
			d_idlePlayback = guiUtil.newCombo(t -> new Pair<>(t.displayName, t.description), IdlePlayback.values());
			// The frame offset is dimensionless and bounded below at zero.
			d_frameOffset = new MerlinUDF(Unit.ONE, DoubleVR.above(0d, true));
			// The checkbox decides in commit whether the base pose path is stored or replaced with
			// null.
			d_animationHasBasePose = newAnimHasBasePoseCheckbox();
			// The base pose field uses the base pose extensions: fbx, glb, gltf and md5mesh.
			d_basePoseSource = newBasePoseField();
			// The scale is dimensionless and bounded below at zero, the same lower bound as the
			// frame offset but with the other flag value.
			d_scale = new MerlinUDF(Unit.ONE, DoubleVR.above(0d, false));
			// The translation components are entered as lengths in metres, with no range limit.
			d_xOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
			d_yOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
			d_zOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
			// Each rotation-axis component is an unbounded plain number. A vector of all zeros is
			// rejected in validateData, and commit normalises the vector to unit length.
			d_rotXAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
			d_rotYAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
			d_rotZAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
			// The rotation angle is in radians, limited to the range from 0 to 2π.
			d_rotAngle = new MerlinUDF(SI.RADIAN, DoubleVR.between(0d, 2d * Math.PI));
			
			// The retarget mode warning starts visible; init sets its visibility from the loaded
			// clip.
			d_retargetModeWarning = new guiLabel(RETARGET_MODE_WARNING);
			
			// Linking
			guiLabel basePoseSrcLbl = guiUtil.lblProp(AAnimationClip.RETARGET_SOURCE.getDisplayName(), AAnimationClip.RETARGET_SOURCE.getDisplayDesc());
			// The base pose label is built into a local variable rather than inline because
			// guiUtil.link needs it as well as the base pose field.
			guiUtil.link(d_animationHasBasePose, true, basePoseSrcLbl, d_basePoseSource);
			
			// Panel
			setLayout(new MigLayout("insets 0, gap 6"));
			// This first row holds the clip file label, followed by the file field, which spans
			// the rest of the row and wraps.
			add(add(guiUtil.lblProp(AAnimationClip.FILE.getDisplayName(), AAnimationClip.FILE.getDisplayDesc())));
			add(d_clip, "wrap, span, grow");
			add(d_animationHasBasePose, "wrap, span");
			add(basePoseSrcLbl);
			add(d_basePoseSource, "wrap, span, grow");
			// Rows that end with wrap, span and grow put one full-width field after each label.
			// The rotation and offset rows below instead pack several small fields into one line.
			add(guiUtil.lblProp(IdleAnimationClip.IDLE_PLAYBACK.getDisplayName(), IdleAnimationClip.IDLE_PLAYBACK.getDisplayDesc()));
			add(d_idlePlayback, "wrap, span, grow");
			add(guiUtil.lblProp(AAnimationClip.FRAME_OFFSET.getDisplayName(), AAnimationClip.FRAME_OFFSET.getDisplayDesc()));
			add(d_frameOffset, "wrap, span, grow");
			add(guiUtil.lblProp(Intl.intl("Scale"), Intl.intl("Scale applied to the model during animation.")));
			add(d_scale, "wrap, span, grow");
			// The rotation row holds the angle followed by the X, Y and Z axis components, and
			// wraps after Z.
			add(guiUtil.lblProp(Intl.intl("Rotation"), Intl.intl("Rotation about an axis applied to the model during animation using the right-hand rule.")));
			add(d_rotAngle);
			add(guiUtil.lblProp(Intl.intl("X"), Intl.intl("X-Component of the rotation axis.")));
			add(d_rotXAxis);
			add(guiUtil.lblProp(Intl.intl("Y"), Intl.intl("Y-Component of the rotation axis.")));
			add(d_rotYAxis);
			add(guiUtil.lblProp(Intl.intl("Z"), Intl.intl("Z-Component of the rotation axis.")));
			add(d_rotZAxis, "wrap");
			// The offset label spans two cells, which lines its X, Y and Z fields up under the
			// axis fields of the row above.
			add(guiUtil.lblProp(Intl.intl("Offset"), Intl.intl("Translational offset applied to the model during animation.")), "span 2, grow");
			add(guiUtil.lblProp(Intl.intl("X"), Intl.intl("X-Component of the translation.")));
			add(d_xOffset);
			add(guiUtil.lblProp(Intl.intl("Y"), Intl.intl("Y-Component of the translation.")));
			add(d_yOffset);
			add(guiUtil.lblProp(Intl.intl("Z"), Intl.intl("Z-Component of the translation.")));
			add(d_zOffset, "wrap");
			// The warning takes a full-width row at the bottom of the card.
			add(d_retargetModeWarning, "wrap, span, grow");
		}
		
		/**
		 * Initializes values for the specified animation.
		 * @param anim the animation to load values from
		 */
		@SuppressWarnings("null")
		public void init(Animation anim){
			// The clip is dereferenced directly, so the animation must provide an idle clip.
			final IdleAnimationClip idleClip = anim.getIdleClip();
			d_clip.setSelectedFile(idleClip.getPath());
			d_idlePlayback.setSelectedItem(idleClip.getIdlePlayback());
			d_frameOffset.setValue(idleClip.getFrameOffset());
			// The box is checked when the retarget mode does not need an external base pose, or
			// when the stored source is null or empty. For example, a mode that needs an external
			// source with a source of "" is shown checked, while the same mode with "pose.fbx" is
			// shown unchecked.
			d_animationHasBasePose.setSelected(!idleClip.getRetargetMode().requiresExternalBasePoseSource || idleClip.getRetargetSource() == null || idleClip.getRetargetSource().isEmpty());
			// The base pose path is loaded even when the box ends up checked, so the stored text
			// stays visible in the field.
			d_basePoseSource.setSelectedFile(idleClip.getRetargetSource());
			
			// The transform is split into separate scale, angle, axis and offset fields. commit
			// puts them back together into a new AnimationTransform.
			AnimationTransform transform = idleClip.getTransform();
			d_scale.setValue(transform.getScale());
			d_rotAngle.setValue(transform.getRotation());
			// Each axis component is wrapped as a dimensionless UnitDouble, because the axis
			// fields use Unit.ONE.
			Vector3d rotAxis = transform.getRotationAxis();
			d_rotXAxis.setValue(new UnitDouble(rotAxis.x, Unit.ONE));
			d_rotYAxis.setValue(new UnitDouble(rotAxis.y, Unit.ONE));
			d_rotZAxis.setValue(new UnitDouble(rotAxis.z, Unit.ONE));
			// The translation's components are read as unit-bearing values, so the fields receive
			// the stored unit as it is.
			UnitPoint3D offset = transform.getTranslation();
			d_xOffset.setValue(offset.xu());
			d_yOffset.setValue(offset.yu());
			d_zOffset.setValue(offset.zu());
			
			// The warning is shown only when the clip's stored retarget mode was created manually,
			// because commit always replaces the mode with OTHER or SELF.
			d_retargetModeWarning.setVisible(idleClip.getRetargetMode().manuallyCreated);
		}
		
		/**
		 * Commits this panel's data to the given animation.
		 * @param anim the animation to commit data to
		 * @param changeModified whether or not to clear the is modified flag after committing
		 */
		@SuppressWarnings("null")
		public void commit(Animation anim, boolean changeModified){
			// The clip's property set is edited with the panel's values and then wrapped in a new
			// IdleAnimationClip, which replaces the animation's idle clip.
			PropertySet idleClip = anim.getIdleClip().getValues();
			// An empty file field gives null here, because getSelectedFile returns null when the
			// field has no value.
			idleClip.set(IdleAnimationClip.FILE, d_clip.getSelectedFile());
			idleClip.set(IdleAnimationClip.IDLE_PLAYBACK, d_idlePlayback.getSelectedItem());
			idleClip.set(IdleAnimationClip.FRAME_OFFSET, d_frameOffset.getValue());
			// A checked box stores null, whatever the base pose field currently shows.
			idleClip.set(IdleAnimationClip.RETARGET_SOURCE, d_animationHasBasePose.isSelected() ? null : d_basePoseSource.getSelectedFile());
			
			UnitPoint3D translation = new UnitPoint3D(d_xOffset.getValue(), d_yOffset.getValue(), d_zOffset.getValue());
			// The axis is built from the raw numbers and scaled to unit length. For example, (0,
			// 0, 2) becomes (0, 0, 1). A zero vector cannot be normalised, which is why
			// validateData rejects it.
			Vector3d rotAxis = new Vector3d(d_rotXAxis.getValue().getRawValue(), d_rotYAxis.getValue().getRawValue(), d_rotZAxis.getValue().getRawValue());
			rotAxis.normalize();
			idleClip.set(IdleAnimationClip.TRANSFORM,
						 new AnimationTransform(d_scale.getValue(), d_rotAngle.getValue(), rotAxis, translation)
			);
			
			// The retarget mode is derived: a non-empty base pose path gives OTHER, and a null or
			// empty path gives SELF. A checked box stores null above, so it always leads to SELF.
			if(idleClip.get(IdleAnimationClip.RETARGET_SOURCE) != null && !idleClip.get(IdleAnimationClip.RETARGET_SOURCE).isEmpty()){
				idleClip.set(IdleAnimationClip.RETARGET_MODE, AnimRetargetMode.OTHER);
			}else{
				idleClip.set(IdleAnimationClip.RETARGET_MODE, AnimRetargetMode.SELF);
			}
			
			// The edited set is wrapped in a new clip instead of being applied to the existing
			// clip object.
			anim.setIdleClip(new IdleAnimationClip(idleClip));
		}
		
		/*================================*
		 *         VALIDATABLE IMPL       *
		 *================================*/
		
		@Override public boolean validateData(boolean showWarn, boolean allowModify){
			// Base validation runs first, and a failure there returns before the axis check.
			if(!super.validateData(showWarn, allowModify)){ return false; }
			
			// The axis is checked before any normalisation, using the same raw values that commit
			// will use.
			Vector3d rotAxis = new Vector3d(d_rotXAxis.getValue().getRawValue(), d_rotYAxis.getValue().getRawValue(), d_rotZAxis.getValue().getRawValue());
			if(Util3D.isVecZero(rotAxis)){
				// The dialog appears only when showWarn is set, but a zero axis always returns
				// false.
				if(showWarn){
					JOptionPane.showMessageDialog(
							SwingUtilities.getWindowAncestor(this),
							Intl.intl("Rotation axis cannot be zero."),
							Intl.intl("Invalid data"),
							JOptionPane.ERROR_MESSAGE
					);
				}
				return false;
			}
			
			// Done
			return true;
		}
		
	}
	
	/*================================*
	 *          MOVE CLIP PANEL       *
	 *================================*/
	
	/**
	 * Panel for editing Move clips.
	 */
	private static class MoveClipPanel extends guiPanel{
		/** Serialization UID */
		private static final long serialVersionUID = 1L;
		
		// UI Components
		/** The direction checkboxes. */
		private final HashMap<AnimDirection, guiCheckBox> d_directions = new HashMap<>(AnimDirection.values().length);
		
		/** The table model backing this panel. */
		private final ObjectTableModel<PropertySet> d_tableModel;
		
		/** The table component backing this panel. */
		private final guiTable d_table;
		
		/** The table's editor. */
		private final guiTableEditor d_tableEditor;
		
		/** Empty base pose warning label. */
		private final MultiLineLabel d_emptyBasePoseWarningLbl;
		
		/** Retarget mode warning. */
		private final MultiLineLabel d_retargetModeWarning;
		
		/**
		 * Constructs a {@code MoveClipPanel}.
		 */
		public MoveClipPanel(){
			// Fields/Table model
			for(AnimDirection dir : AnimDirection.values()){
				// Selecting a direction's checkbox disables the checkbox for its opposite
				// direction, and clearing it enables the opposite again. For example, checking
				// FORWARD greys out BACKWARD.
				guiCheckBox cb = new guiCheckBox(dir.displayName);
				// The opposite's checkbox is looked up when the action fires, not while the loop
				// runs, so it exists even if that direction is added to the map later in the loop.
				cb.addActionListener(ae -> d_directions.get(dir.opposite()).setEnabled(!cb.isSelected()));
				
				d_directions.put(dir, cb);
			}
			
			// Table Model
			PopupTableCell<String> clipEditor = makeFileChooserCellEditor(
					new FileChooser.ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.md5anim"),
					FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_MD5ANIM
			);
			// Frame offset cells take a dimensionless value. Every value passes the filter, and
			// the cell may not be left blank.
			guiTable.UnitDoubleEditor frameEditor = new guiTable.UnitDoubleEditor(
					Unit.ONE, Filters.acceptAll(), /*blank*/false
			);
			// Natural speed cells use the application's length unit divided by its time unit and
			// may not be left blank. validateData still checks each row for a null speed.
			guiTable.UnitDoubleEditor naturalSpeedEditor = new guiTable.UnitDoubleEditor(
					MerlinApp.getApp().getUnitSystem().getLength().divide(MerlinApp.getApp().getUnitSystem().getTime()),
					Filters.acceptAll(), /*blank*/false
			);
			// Top speed cells may be left blank. The column's setter turns a blank, non-UnitDouble
			// value into positive infinity.
			guiTable.UnitDoubleEditor topSpeedEditor = new guiTable.UnitDoubleEditor(
					MerlinApp.getApp().getUnitSystem().getLength().divide(MerlinApp.getApp().getUnitSystem().getTime()),
					Filters.acceptAll(), /*blank*/true
			);
			// The base pose column's chooser offers the same mesh extensions as newBasePoseField.
			PopupTableCell<String> meshEditor = makeFileChooserCellEditor(
					new FileChooser.ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.glb", "*.gltf", "*.md5mesh"),
					FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_GLB, FileFilters.EXT_FILTER_GLTF, FileFilters.EXT_FILTER_MD5MESH
			);
			// The transform editor is given this panel so that its modal dialog finds this panel's
			// window as its parent.
			PopupTableCell<AnimationTransform> xformEditor = makeAnimTransformCellEditor(this);
			
			// Each row is a PropertySet, and new rows come from MoveAnimationClip::getDefaults.
			// Setters replace values of the wrong type with a fallback: "" for paths, 0 for frame
			// offset and a default transform. The top speed getter shows an infinite speed as a
			// blank cell, and its setter stores a blank cell as infinity in the row's current
			// unit.
			Pair<guiTable, ObjectTableModel<PropertySet>> pair = guiTableUtil.objectTable(MoveAnimationClip::getDefaults, List.of(
					new TableColProp(AAnimationClip.FILE.getDisplayName(), AAnimationClip.FILE.getDisplayDesc(), String.class,
						 clip -> clip.get(MoveAnimationClip.FILE), (clip, val) -> clip.set(MoveAnimationClip.FILE, val instanceof String ? (String)val : ""), clipEditor),
					new TableColProp(AAnimationClip.RETARGET_SOURCE.getDisplayName(), AAnimationClip.RETARGET_SOURCE.getDisplayDesc(), String.class,
						 clip -> clip.get(MoveAnimationClip.RETARGET_SOURCE), (clip, val) -> clip.set(MoveAnimationClip.RETARGET_SOURCE, val instanceof String ? (String)val : ""), meshEditor),
					new TableColProp(AAnimationClip.FRAME_OFFSET.getDisplayName(), AAnimationClip.FRAME_OFFSET.getDisplayDesc(), UnitDouble.class,
						 clip -> clip.get(MoveAnimationClip.FRAME_OFFSET), (clip, val) -> clip.set(MoveAnimationClip.FRAME_OFFSET, val instanceof UnitDouble ? (UnitDouble)val : new UnitDouble(0.0, Unit.ONE)), frameEditor, new DefaultTableCellRenderer()),
					new TableColProp(MoveAnimationClip.NATURAL_SPEED.getDisplayName(), MoveAnimationClip.NATURAL_SPEED.getDisplayDesc(), UnitDouble.class,
								 clip -> clip.get(MoveAnimationClip.NATURAL_SPEED), (clip, val) -> clip.set(MoveAnimationClip.NATURAL_SPEED, (UnitDouble)val), naturalSpeedEditor, new DefaultTableCellRenderer()),
					new TableColProp(MoveAnimationClip.TOP_SPEED.getDisplayName(), MoveAnimationClip.TOP_SPEED.getDisplayDesc(), UnitDouble.class,
						 		 clip -> clip.get(MoveAnimationClip.TOP_SPEED).isInfinite() ? null : clip.get(MoveAnimationClip.TOP_SPEED),
						 		 (clip, val) -> clip.set(MoveAnimationClip.TOP_SPEED, val instanceof UnitDouble ? (UnitDouble)val :
						 									  new UnitDouble(Double.POSITIVE_INFINITY, clip.get(MoveAnimationClip.TOP_SPEED).getUnit())),
						 		 topSpeedEditor, new DefaultTableCellRenderer()),
					new TableColProp(AAnimationClip.TRANSFORM.getDisplayName(), AAnimationClip.TRANSFORM.getDisplayDesc(), AnimationTransform.class,
							 clip -> clip.get(MoveAnimationClip.TRANSFORM), (clip, val) -> clip.set(MoveAnimationClip.TRANSFORM, val instanceof AnimationTransform ? (AnimationTransform)val : new AnimationTransform()), xformEditor)
			), 24);
			// The utility returns the table and its model as a pair. The model holds the row sets
			// that init, commit and validateData work on.
			d_table = pair.v1;
			d_tableModel = pair.v2;
			// Columns cannot be dragged into a new order, so the on-screen column order stays the
			// same as the order of the column list.
			d_table.getTableHeader().setReorderingAllowed(false);
			d_tableEditor = new guiTableEditor(d_table, /*buttonSpace*/30);
			// Columns are auto-sized using the table's preferred viewport height. After that, the
			// editor's preferred height is fixed at 200 while it keeps its preferred width.
			d_table.autoSizeColumns(d_table.getPreferredScrollableViewportSize().height);
			d_tableEditor.setPreferredSize(new Dimension(d_tableEditor.getPreferredSize().width, 200));
			
			// UI Components
			d_emptyBasePoseWarningLbl = new MultiLineLabel(EMPTY_BASE_POSE_WARNING);
			// The retarget mode warning is a MultiLineLabel, as the empty base pose warning is, so
			// long text can wrap.
			d_retargetModeWarning = new MultiLineLabel(RETARGET_MODE_WARNING);
			
			// Panel
			setLayout(new MigLayout("insets 0, gap 6", "[][][][][][fill, grow]", "[][][grow][]"));
			// The direction grid is two rows. The first row has the label, then FORWARD, UP and
			// LEFT. The second row skips the label column, then has BACKWARD, DOWN and RIGHT.
			add(guiUtil.lblProp(Animation.DIRECTION.getDisplayName(), Animation.DIRECTION.getDisplayDesc()));
			add(d_directions.get(AnimDirection.FORWARD));
			add(d_directions.get(AnimDirection.UP));
			add(d_directions.get(AnimDirection.LEFT));
			// The note spans two columns and two rows, so it sits beside both rows of direction
			// checkboxes.
			add(guiUtil.lblHtml(Intl.intl("NOTE: This animation may be used for other directions\n"
							+ "if no animation with the same tags exists for those directions."), ""), "span 2 2, grow, wrap");
			
			// The skip constraint leaves the label column empty, which lines BACKWARD up under
			// FORWARD.
			add(d_directions.get(AnimDirection.BACKWARD), "skip");
			add(d_directions.get(AnimDirection.DOWN));
			add(d_directions.get(AnimDirection.RIGHT), "wrap");
			add(guiUtil.lblProp(Animation.MOVE_CLIPS.getDisplayName(), Animation.MOVE_CLIPS.getDisplayDesc()), "top");
			add(d_tableEditor, "wrap, span, grow");
			// A minimum width of zero lets these warnings wrap inside the available width instead
			// of forcing the panel wider.
			add(d_retargetModeWarning, "wrap, span, grow, w 0::");
			// The listener registered after this line runs syncDynamicLabels on every table model
			// change, so the empty base pose warning follows row edits, additions and removals.
			add(d_emptyBasePoseWarningLbl, "wrap, span, grow, w 0::");
			
			// Listeners
			d_tableModel.addTableModelListener(tme -> syncDynamicLabels());
		}
		
		/**
		 * Initializes values for the specified animation.
		 * @param anim the animation to load values from
		 */
		public void init(Animation anim){
			// Each direction's selection is set from the animation. Its opposite is then disabled
			// when that direction is present, so if both members of a pair are present, both boxes
			// end up disabled.
			for(AnimDirection dir : AnimDirection.values()){
				d_directions.get(dir).setSelected(anim.getDirections().contains(dir));
				d_directions.get(dir.opposite()).setEnabled(!anim.getDirections().contains(dir));
			}
			// Each clip's property set becomes one table row. Editing the cells then changes these
			// sets.
			List<PropertySet> clips = anim.getMoveClips().stream().map(m -> m.getValues()).collect(Collectors.toList());
			d_tableModel.setRows(clips);
			
			// The warning is cleared first and then shown if any clip's retarget mode was created
			// manually. With no clips it stays hidden.
			d_retargetModeWarning.setVisible(false);
			for(MoveAnimationClip clip : anim.getMoveClips()){
				if(clip.getRetargetMode().manuallyCreated){
					d_retargetModeWarning.setVisible(true);
				}
			}
			
			// The label state is synced straight after loading, which does not depend on whether
			// setRows notifies the table model listener.
			syncDynamicLabels();
		}
		
		/**
		 * Synchronizes the visibility of the dynamic labels with the current data.
		 */
		private void syncDynamicLabels(){
			// The warning is visible when at least one row has a null, empty or whitespace-only
			// base pose path. An empty table hides it.
			d_emptyBasePoseWarningLbl.setVisible(d_tableModel.getRows().stream()
																  .anyMatch(c -> c.get(MoveAnimationClip.RETARGET_SOURCE) == null ||
																  c.get(MoveAnimationClip.RETARGET_SOURCE).trim().isEmpty())
			);
		}
		
		/**
		 * Commits this panel's data to the given animation.
		 * @param anim the animation to commit data to
		 * @param changeModified whether or not to clear the is modified flag after committing
		 */
		@SuppressWarnings("null")
		public void commit(Animation anim, boolean changeModified){
			// Only the checked directions are collected, in a fresh set that replaces the
			// animation's directions.
			Set<AnimDirection> directions = new HashSet<>();
			for(AnimDirection dir : AnimDirection.values()){
				if(d_directions.get(dir).isSelected()){
					directions.add(dir);
				}
			}
			anim.setDirections(directions);
			
			// The retarget mode is written into each row set before that set is wrapped in a new
			// MoveAnimationClip, so the rows also hold the derived mode afterwards.
			List<PropertySet> clipVals = d_tableModel.getRows();
			List<MoveAnimationClip> clips = new ArrayList<>(clipVals.size());
			for(PropertySet clip : clipVals){
				// A row with base pose "pose.fbx" gets OTHER, while a row with null or "" gets
				// SELF. Any mode set manually is overwritten, which is what the retarget mode
				// warning says.
				if(clip.get(MoveAnimationClip.RETARGET_SOURCE) != null && !clip.get(MoveAnimationClip.RETARGET_SOURCE).isEmpty()){
					clip.set(MoveAnimationClip.RETARGET_MODE, AnimRetargetMode.OTHER);
				}else{
					clip.set(MoveAnimationClip.RETARGET_MODE, AnimRetargetMode.SELF);
				}
				clips.add(new MoveAnimationClip(clip));
			}
			anim.setMoveClips(clips);
		}
		
		/*================================*
		 *         VALIDATABLE IMPL       *
		 *================================*/
		
		@Override public boolean validateData(boolean showWarn, boolean allowModify){
			// The checks run in a fixed order: at least one direction, at least one row, every
			// clip file, then every natural speed. The first failure shows its dialog if requested
			// and returns false.
			if(!super.validateData(showWarn, allowModify)){ return false; }
			
			boolean hasDirection = false;
			for(guiCheckBox checkBox : d_directions.values()){
				if(checkBox.isSelected()){
					hasDirection = true;
					break;
				}
			}
			if(!hasDirection){
				if(showWarn){
					JOptionPane.showMessageDialog(
							SwingUtilities.getWindowAncestor(this),
							Intl.intl("At least one direction must be selected."),
							Intl.intl("Invalid data"),
							JOptionPane.ERROR_MESSAGE
					);
				}
				return false;
			}
			
			// An empty table fails validation even though commit would accept an empty list.
			if(d_tableModel.getRowCount() <= 0){
				if(showWarn){
					JOptionPane.showMessageDialog(
							SwingUtilities.getWindowAncestor(this),
							Intl.intl("At least one animation clip must be added."),
							Intl.intl("Invalid data"),
							JOptionPane.ERROR_MESSAGE
					);
				}
				return false;
			}
			
			for(PropertySet clip : d_tableModel.getRows()){
				// A null path counts as missing. Any other path must exist and be a regular file,
				// so a directory or a path that does not exist fails.
				Path clipPath = clip.get(MoveAnimationClip.FILE) != null ? Paths.get(clip.get(MoveAnimationClip.FILE)) : null;
				if(clipPath == null || !Files.exists(clipPath) || !Files.isRegularFile(clipPath)){
					if(showWarn){
						JOptionPane.showMessageDialog(
								SwingUtilities.getWindowAncestor(this),
								Intl.intl("Animation clip file must be selected."),
								Intl.intl("Invalid data"),
								JOptionPane.ERROR_MESSAGE
						);
					}
					return false;
				}
			}
			
			for(PropertySet clip : d_tableModel.getRows()){
				// A null natural speed can only come from the column setter's plain cast, since
				// that column has no fallback value.
				if(clip.get(MoveAnimationClip.NATURAL_SPEED) == null){
					if(showWarn){
						JOptionPane.showMessageDialog(
								SwingUtilities.getWindowAncestor(this),
								Intl.intl("Natural speed must be specified."),
								Intl.intl("Invalid data"),
								JOptionPane.ERROR_MESSAGE
						);
					}
					return false;
				}
			}
			
			// Done
			return true;
		}
		
	}
	
	/*================================*
	 *         PIVOT CLIP PANEL       *
	 *================================*/
	
	/**
	 * Panel for editing pivot clips.
	 */
	private static class PivotClipPanel extends guiPanel{
		/** Serialization UID */
		private static final long serialVersionUID = 1L;
		
		// UI Components
		/** The direction checkboxes. */
		private final HashMap<AnimDirection, guiCheckBox> d_directions = new HashMap<>(AnimDirection.values().length);
		
		/** The table model backing this panel. */
		private final ObjectTableModel<PropertySet> d_tableModel;
		
		/** The table component backing this panel. */
		private final guiTable d_table;
		
		/** The table's editor. */
		private final guiTableEditor d_tableEditor;
		
		/** Empty base pose warning label. */
		private final MultiLineLabel d_emptyBasePoseWarningLbl;
		
		/** Retarget mode warning. */
		private final MultiLineLabel d_retargetModeWarning;
		
		/**
		 * Constructs a {@code PivotClipPanel}.
		 */
		public PivotClipPanel(){
			// Fields
			for(AnimDirection dir : AnimDirection.values()){
				// This matches the move card: toggling a direction disables or enables the
				// checkbox for its opposite, and the opposite is looked up when the action fires.
				guiCheckBox cb = new guiCheckBox(dir.displayName);
				cb.addActionListener(ae -> d_directions.get(dir.opposite()).setEnabled(!cb.isSelected()));
				
				d_directions.put(dir, cb);
			}
			
			// Table Model
			PopupTableCell<String> clipEditor = makeFileChooserCellEditor(
					new FileChooser.ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.md5anim"),
					FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_MD5ANIM
			);
			// Frame offset cells are dimensionless and may not be left blank, the same as in the
			// move card.
			guiTable.UnitDoubleEditor frameEditor = new guiTable.UnitDoubleEditor(
					Unit.ONE, Filters.acceptAll(), /*blank*/false
			);
			// Pivot speeds use the application's angle unit divided by its time unit, where the
			// move card uses length over time.
			guiTable.UnitDoubleEditor naturalSpeedEditor = new guiTable.UnitDoubleEditor(
					MerlinApp.getApp().getUnitSystem().getAngle().divide(MerlinApp.getApp().getUnitSystem().getTime()),
					Filters.acceptAll(), /*blank*/false
			);
			// A blank top speed is stored as positive infinity by the column setter, in the row's
			// current unit.
			guiTable.UnitDoubleEditor topSpeedEditor = new guiTable.UnitDoubleEditor(
					MerlinApp.getApp().getUnitSystem().getAngle().divide(MerlinApp.getApp().getUnitSystem().getTime()),
					Filters.acceptAll(), /*blank*/true
			);
			PopupTableCell<String> meshEditor = makeFileChooserCellEditor(
					new FileChooser.ExtensionFilter(Intl.intl("Allowed Files"), "*.fbx", "*.glb", "*.gltf", "*.md5mesh"),
					FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_GLB, FileFilters.EXT_FILTER_GLTF, FileFilters.EXT_FILTER_MD5MESH
			);
			// The transform cell's modal dialog is parented to this panel's window.
			PopupTableCell<AnimationTransform> xformEditor = makeAnimTransformCellEditor(this);
			
			// The columns and their setter fallbacks match the move card, but rows come from
			// PivotAnimationClip::getDefaults and use the pivot clip's property keys.
			Pair<guiTable, ObjectTableModel<PropertySet>> pair = guiTableUtil.objectTable(PivotAnimationClip::getDefaults, List.of(
					new TableColProp(AAnimationClip.FILE.getDisplayName(), AAnimationClip.FILE.getDisplayDesc(), String.class,
									 clip -> clip.get(PivotAnimationClip.FILE), (clip, val) -> clip.set(PivotAnimationClip.FILE, val instanceof String ? (String)val : ""), clipEditor),
					new TableColProp(AAnimationClip.RETARGET_SOURCE.getDisplayName(), AAnimationClip.RETARGET_SOURCE.getDisplayDesc(), String.class,
									 clip -> clip.get(PivotAnimationClip.RETARGET_SOURCE), (clip, val) -> clip.set(PivotAnimationClip.RETARGET_SOURCE, val instanceof String ? (String)val : ""),	meshEditor),
							   new TableColProp(AAnimationClip.FRAME_OFFSET.getDisplayName(), AAnimationClip.FRAME_OFFSET.getDisplayDesc(), UnitDouble.class,
									 clip -> clip.get(PivotAnimationClip.FRAME_OFFSET), (clip, val) -> clip.set(PivotAnimationClip.FRAME_OFFSET, val instanceof UnitDouble ? (UnitDouble)val : new UnitDouble(0.0, Unit.ONE)), frameEditor, new DefaultTableCellRenderer()),
					new TableColProp(PivotAnimationClip.NATURAL_SPEED.getDisplayName(), PivotAnimationClip.NATURAL_SPEED.getDisplayDesc(), UnitDouble.class,
									 clip -> clip.get(PivotAnimationClip.NATURAL_SPEED), (clip, val) -> clip.set(PivotAnimationClip.NATURAL_SPEED, (UnitDouble)val), naturalSpeedEditor, new DefaultTableCellRenderer()),
					new TableColProp(PivotAnimationClip.TOP_SPEED.getDisplayName(), PivotAnimationClip.TOP_SPEED.getDisplayDesc(), UnitDouble.class,
						 		 clip -> clip.get(PivotAnimationClip.TOP_SPEED).isInfinite() ? null : clip.get(PivotAnimationClip.TOP_SPEED),
						 		 (clip, val) -> clip.set(PivotAnimationClip.TOP_SPEED, val instanceof UnitDouble ? (UnitDouble)val :
						 									  new UnitDouble(Double.POSITIVE_INFINITY, clip.get(PivotAnimationClip.TOP_SPEED).getUnit())),
						 		 topSpeedEditor, new DefaultTableCellRenderer()),
					new TableColProp(AAnimationClip.TRANSFORM.getDisplayName(), AAnimationClip.TRANSFORM.getDisplayDesc(), AnimationTransform.class,
									 clip -> clip.get(PivotAnimationClip.TRANSFORM), (clip, val) -> clip.set(PivotAnimationClip.TRANSFORM, val instanceof AnimationTransform ? (AnimationTransform)val : new AnimationTransform()), xformEditor)
			), 24);
			// The table, its model and its editor are set up the same way as in the move card:
			// fixed column order, auto-sized columns and a preferred height of 200.
			d_table = pair.v1;
			d_tableModel = pair.v2;
			d_table.getTableHeader().setReorderingAllowed(false);
			d_tableEditor = new guiTableEditor(d_table, /*buttonSpace*/30);
			d_table.autoSizeColumns(d_table.getPreferredScrollableViewportSize().height);
			d_tableEditor.setPreferredSize(new Dimension(d_tableEditor.getPreferredSize().width, 200));
			
			// UI Components
			d_emptyBasePoseWarningLbl = new MultiLineLabel(EMPTY_BASE_POSE_WARNING);
			d_retargetModeWarning = new MultiLineLabel(RETARGET_MODE_WARNING);
			
			// Panel
			setLayout(new MigLayout("insets 0, gap 6", "[][][][][fill, grow]", "[][][grow][]"));
			add(guiUtil.lblProp(Animation.DIRECTION.getDisplayName(), Animation.DIRECTION.getDisplayDesc()));
			add(d_directions.get(AnimDirection.FORWARD));
			add(d_directions.get(AnimDirection.UP));
			// Unlike the move card, LEFT ends the first row, because no note fills the remaining
			// cells.
			add(d_directions.get(AnimDirection.LEFT), "wrap");
			
			// The skip constraint keeps the label column empty so each checkbox lines up under the
			// one above it.
			add(d_directions.get(AnimDirection.BACKWARD), "skip");
			add(d_directions.get(AnimDirection.DOWN));
			add(d_directions.get(AnimDirection.RIGHT), "wrap");
			add(guiUtil.lblProp(Animation.PIVOT_CLIPS.getDisplayName(), Animation.PIVOT_CLIPS.getDisplayDesc()), "top");
			add(d_tableEditor, "wrap, span, grow");
			add(d_retargetModeWarning, "wrap, span, grow, w 0::");
			// The table model listener registered after this line keeps the empty base pose
			// warning in step with the rows.
			add(d_emptyBasePoseWarningLbl, "wrap, span, grow, w 0::");
			
			// Listeners
			d_tableModel.addTableModelListener(tme -> syncDynamicLabels());
		}
		
		/**
		 * Synchronizes the visibility of the dynamic labels with the current data.
		 */
		private void syncDynamicLabels(){
			// The warning is shown when any row's base pose path is null or blank after trimming,
			// and hidden when there are no rows.
			d_emptyBasePoseWarningLbl.setVisible(d_tableModel.getRows().stream()
					.anyMatch(c -> c.get(PivotAnimationClip.RETARGET_SOURCE) == null ||
					c.get(PivotAnimationClip.RETARGET_SOURCE).trim().isEmpty()));
		}
		
		/**
		 * Initializes values for the specified animation.
		 * @param anim the animation to load values from
		 */
		public void init(Animation anim){
			// Selection and enabled state are set for every direction, using the same pairing rule
			// as the checkbox listeners.
			for(AnimDirection dir : AnimDirection.values()){
				d_directions.get(dir).setSelected(anim.getDirections().contains(dir));
				d_directions.get(dir.opposite()).setEnabled(!anim.getDirections().contains(dir));
			}
			// The pivot clips' property sets become the table rows.
			List<PropertySet> clips = anim.getPivotClips().stream().map(m -> m.getValues()).collect(Collectors.toList());
			d_tableModel.setRows(clips);
			
			// The warning is shown if any pivot clip's stored retarget mode was created manually.
			d_retargetModeWarning.setVisible(false);
			for(PivotAnimationClip clip : anim.getPivotClips()){
				if(clip.getRetargetMode().manuallyCreated){
					d_retargetModeWarning.setVisible(true);
				}
			}
			
			// The empty base pose warning is synced straight after loading.
			syncDynamicLabels();
		}
		
		/**
		 * Commits this panel's data to the given animation.
		 * @param anim the animation to commit data to
		 * @param changeModified whether or not to clear the is modified flag after committing
		 */
		@SuppressWarnings("null")
		public void commit(Animation anim, boolean changeModified){
			// The checked directions replace the animation's direction set.
			Set<AnimDirection> directions = new HashSet<>();
			for(AnimDirection dir : AnimDirection.values()){
				if(d_directions.get(dir).isSelected()){
					directions.add(dir);
				}
			}
			anim.setDirections(directions);
			
			// Each row's retarget mode is derived from its base pose path (non-empty gives OTHER,
			// otherwise SELF) before the row is wrapped in a new PivotAnimationClip.
			List<PropertySet> clipVals = d_tableModel.getRows();
			List<PivotAnimationClip> clips = new ArrayList<>(clipVals.size());
			for(PropertySet clip : clipVals){
				if(clip.get(PivotAnimationClip.RETARGET_SOURCE) != null && !clip.get(PivotAnimationClip.RETARGET_SOURCE).isEmpty()){
					clip.set(PivotAnimationClip.RETARGET_MODE, AnimRetargetMode.OTHER);
				}else{
					clip.set(PivotAnimationClip.RETARGET_MODE, AnimRetargetMode.SELF);
				}
				clips.add(new PivotAnimationClip(clip));
			}
			anim.setPivotClips(clips);
		}
		
		/*================================*
		 *         VALIDATABLE IMPL       *
		 *================================*/
		
		@Override public boolean validateData(boolean showWarn, boolean allowModify){
			// The checks run in the same order as in the move card, and the first failure stops
			// validation.
			if(!super.validateData(showWarn, allowModify)){ return false; }
			
			boolean hasDirection = false;
			for(guiCheckBox checkBox : d_directions.values()){
				if(checkBox.isSelected()){
					hasDirection = true;
					break;
				}
			}
			if(!hasDirection){
				if(showWarn){
					JOptionPane.showMessageDialog(
							SwingUtilities.getWindowAncestor(this),
							Intl.intl("At least one direction must be selected."),
							Intl.intl("Invalid data"),
							JOptionPane.ERROR_MESSAGE
					);
				}
				return false;
			}
			
			if(d_tableModel.getRowCount() <= 0){
				if(showWarn){
					JOptionPane.showMessageDialog(
							SwingUtilities.getWindowAncestor(this),
							Intl.intl("At least one animation clip must be added."),
							Intl.intl("Invalid data"),
							JOptionPane.ERROR_MESSAGE
					);
				}
				return false;
			}
			
			for(PropertySet clip : d_tableModel.getRows()){
				Path clipPath = clip.get(PivotAnimationClip.FILE) != null ? Paths.get(clip.get(PivotAnimationClip.FILE)) : null;
				// A clip path passes when it exists and is not a directory.
				if(clipPath == null || !Files.exists(clipPath) || Files.isDirectory(clipPath)){
					if(showWarn){
						JOptionPane.showMessageDialog(
								SwingUtilities.getWindowAncestor(this),
								Intl.intl("Animation clip file must be selected."),
								Intl.intl("Invalid data"),
								JOptionPane.ERROR_MESSAGE
						);
					}
					return false;
				}
			}
			
			for(PropertySet clip : d_tableModel.getRows()){
				// Every row needs a natural speed, and the first row without one fails validation.
				if(clip.get(PivotAnimationClip.NATURAL_SPEED) == null){
					if(showWarn){
						JOptionPane.showMessageDialog(
								SwingUtilities.getWindowAncestor(this),
								Intl.intl("Natural speed must be specified."),
								Intl.intl("Invalid data"),
								JOptionPane.ERROR_MESSAGE
						);
					}
					return false;
				}
			}
			
			// Done
			return true;
		}
		
	}
	
	/*================================*
	 *          MISC. COMPONENTS      *
	 *================================*/
	
	/**
	 * {@code ValueField} implementation for animation names.
	 */
	public static class NameField extends ValueField<String>{
		/** Serialization UID */
		private static final long serialVersionUID = 1L;
		
		/**
		 * Creates a {@code NameField}.
		 */
		public NameField(){ this(""); }
		
		/**
		 * Creates a {@code NameField}.
		 * @param defValue the default value
		 */
		public NameField(String defValue){ super(getFormatterFactory(false), defValue); }
		
		/**
		 * Gets a suitable formatter factory.
		 * @param allowEmpty whether or not to allow the field to be empty
		 * @return the formatter factory
		 */
		private static JFormattedTextField.AbstractFormatterFactory getFormatterFactory(boolean allowEmpty){
			// The formatter parses through NameFormat and rejects text that NAME_FILTER refuses.
			// The constructors always pass false, so null is not accepted.
			guiFormattedFld.Formatter<String> formatter = new guiFormattedFld.Formatter<>(new NameFormat());
			formatter.setNullAllowed(allowEmpty);
			// NAME_FILTER is a static field of the enclosing class, so it has its value before any
			// NameField is constructed.
			formatter.setFilter(NAME_FILTER);
			return new DefaultFormatterFactory(formatter);
		}
		
		/**
		 * Formatter for {@code NameField}.
		 */
		private static class NameFormat extends AFormat<String>{
			private static final long serialVersionUID = 1L;

			@Override protected String parse(String text) throws ParseException{
				// Parsing passes the typed text through FilenameManager.formatFilename, and the
				// formatted result is the value stored.
				return FilenameManager.formatFilename(text);
			}
			@Override protected String toString(String val){
				// The value is shown exactly as stored, with no further formatting.
				return val;
			}
		}
		
	}
	
	/**
	 * Filter for {@link NameField}.
	 */
	private static class NameFilter implements Predicate<String>{
		@Override
		public boolean test(String t){
			// A name is accepted when the default file system can turn it into a Path. Text with
			// characters that the platform rejects in paths throws InvalidPathException and fails.
			try{
				Paths.get(t);
				return true;
			}catch(InvalidPathException e){
				return false;
			}
		}
		@Override
		public String toString(){ return Intl.intl("A valid name must be specified."); }
	}
	
	/**
	 * Name field filter.
	 */
	public static final Predicate<String> NAME_FILTER = new NameFilter();
	
	/**
	 * Component for choosing files.
	 */
	public static class FileChooserField extends guiPanel{
		/** Serialization UID */
		private static final long serialVersionUID = 1L;
		
		// UI components
		/** The field that actually contains the path. */
		private final ValueField<Path> d_field;
		
		/** Button to open the dialog. */
		private final JButton d_browseButton;
		
		/**
		 * Creates a {@code FileChooserField}.
		 * @param allowEmpty whether or not to allow the field to be empty
		 * @param filters the filters to apply to the file chooser
		 */
		public FileChooserField(boolean allowEmpty, FileChooser.ExtensionFilter... filters){
			// Fields
			d_field = new ValueField<>(getFormatterFactory(allowEmpty), null);
			d_field.setAccurateValidate(true);
			d_browseButton = new JButton("...");
			
			// Listeners
			d_browseButton.addActionListener(ae -> {
				// The dialog opens on the current file name and its parent folder. If there is no
				// current path, it opens in the folder saved in MerlinPrefs. Cancelling returns
				// null and changes nothing. A chosen file updates the saved folder, fills the
				// field and marks this panel modified.
				Path path = d_field.getValue();
				guiJFXFileChooser chooser = new guiJFXFileChooser(
						path != null && path.getFileName() != null ? path.getFileName().toString() :  null,
						path != null && path.getParent() != null ? path.getParent().toString() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
						null, false, false, false, filters
				);
				File f = chooser.showOpenDialog();
				if(f == null){ return; }
				
				// The chosen file's parent folder is stored in MerlinPrefs, so the next dialog
				// that has no current path opens there.
				MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
				setSelectedFile(f.getPath());
				setModified(true);
			});
			
			// Panel
			setLayout(new MigLayout("insets 0, gap 6", "[fill,grow][fill]"));
			add(d_field);
			add(d_browseButton);
		}
		
		/**
		 * Gets a suitable formatter factory.
		 * @param allowEmpty whether or not to allow the field to be empty
		 * @return the formatter factory
		 */
		@SuppressWarnings("synthetic-access")
		private static JFormattedTextField.AbstractFormatterFactory getFormatterFactory(boolean allowEmpty){
			// Two formatters are built that differ only in display mode. DefaultFormatterFactory
			// uses the first while the field has focus and the second when it does not, so a
			// focused field shows the full path and an unfocused one shows only the file name.
			Function<Boolean, guiFormattedFld.Formatter<Path>> newFormatter = (dispFormat) -> {
				guiFormattedFld.Formatter<Path> formatter = new guiFormattedFld.Formatter<>(new PathFormat(dispFormat.booleanValue()));
				formatter.setNullAllowed(allowEmpty);
				formatter.setFilter(new PathFilter());
				// When the formatter installs its text, the field scrolls to its right end and the
				// caret keeps its distance from the end of the text. For example, with an old
				// length of 20 and the caret at 15 (5 from the end), new text of length 8 puts the
				// caret at 3.
				formatter.setCursorInstallPosition((field, oldLength, oldPosition) -> {
					JFormattedTextField ftf = (JFormattedTextField)field;
					// Force-scroll the field to the rightmost position
					BoundedRangeModel hrange = ftf.getHorizontalVisibility();
					ftf.setScrollOffset(hrange.getMaximum());
					// Move the cursor keeping the position relative to end the same
					int oldPosFromEnd = oldLength.intValue() - oldPosition.intValue();
					int newPos = ftf.getDocument().getLength() - oldPosFromEnd;
					// If keeping the distance would put the caret before the start, it moves to
					// the end instead. For example, new text of length 3 would give -2, so the
					// caret goes to 3.
					if(newPos >= 0 && newPos <= ftf.getDocument().getLength()){
						ftf.setCaretPosition(newPos);
					}else{
						ftf.setCaretPosition(ftf.getDocument().getLength());
					}
				});
				
				return formatter;
			};
			guiFormattedFld.Formatter<Path> defFormatter = newFormatter.apply(false);
			guiFormattedFld.Formatter<Path> displayFormatter = newFormatter.apply(true);
			return new DefaultFormatterFactory(defFormatter, displayFormatter);
		}
		
		/**
		 * Gets the selected file.
		 * @return the selected file
		 */
		public String getSelectedFile(){
			// An empty field returns null instead of an empty string.
			return d_field.getValue() != null ? d_field.getValue().toString() : null;
		}
		
		/**
		 * Sets the selected file.
		 * @param path the new path
		 */
		public void setSelectedFile(String path){
			// Null, empty or whitespace-only text clears the field instead of creating an empty
			// Path.
			d_field.setValue(path != null && !path.trim().isEmpty() ? Paths.get(path) : null);
		}
		
		private static class PathFilter implements Predicate<Path>{
			@Override
			public boolean test(Path t){
				// Only paths that exist and are regular files pass, so directories and missing
				// files are rejected.
				return Files.exists(t) && Files.isRegularFile(t);
			}
			@Override
			public String toString(){ return Intl.intl("A valid path must be specified."); }
		}
		private static class PathFormat extends AFormat<Path>{
			/** Serialization UID */
			private static final long serialVersionUID = 1L;
			
			/** Whether this format displays just the filename or the full path. */
			private final boolean d_display;
			
			/**
			 * Creates a {@code PathFormat}.
			 * @param display whether this format displays just the filename or the full path
			 */
			private PathFormat(boolean display){
				// true selects display mode, which shows only the file name; false shows the full
				// path.
				d_display = display;
			}
			
			@Override protected Path parse(String text) throws ParseException{
				try{
					// The empty varargs array means the text is used as one whole path string.
					return Paths.get(text, new String[0]);
				}catch(InvalidPathException e){
					// InvalidPathException is turned into a ParseException at offset 0, so the
					// formatter treats bad path text as an ordinary parse failure.
					throw new ParseException(e.getLocalizedMessage(), /*errorOffset*/0);
				}
			}
			@Override protected String toString(Path val){
				// In display mode "/anims/walk.fbx" is shown as "walk.fbx", and a path with no
				// file name part, such as a root, is shown as "".
				return d_display ? Optional.ofNullable(val.getFileName()).map(p -> p.toString()).orElse("") : val.toString();
			}
		}
		
	}
	
	/*================================*
	 *            MISC. HELPERS       *
	 *================================*/
	
	/**
	 * Makes a {@link PopupTableCell} initialized with a guiJFXFileChooser.
	 * @param filters the extension filters for the file chooser
	 * @return the new PopupTableCell
	 */
	private static PopupTableCell<String> makeFileChooserCellEditor(FileChooser.ExtensionFilter... filters){
		// The first function opens a file dialog starting from the cell's current path, or from
		// the saved folder if there is none, and returns the chosen path. A cancelled dialog
		// yields null.
		return new PopupTableCell<>(
				curr -> {
					Path currPath = curr != null ? Paths.get(curr) : null;
					guiJFXFileChooser chooser = new guiJFXFileChooser(
							currPath != null && currPath.getFileName() != null ? currPath.getFileName().toString() :  null,
							currPath != null && currPath.getParent() != null ? currPath.getParent().toString() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
							null, false, false, false, filters
					);
					File result = chooser.showOpenDialog();
					if(result == null){ return null; }
					else{ return result.toString(); }
				},
				f -> f != null ? Paths.get(f).getFileName().toString() : ""
		);
	}
	
	/**
	 * Makes a {@link PopupTableCell} that edits an animation transform in a modal dialog.
	 * @param parent the parent container for modal dialogs
	 * @return the new PopupTableCell
	 */
	private static PopupTableCell<AnimationTransform> makeAnimTransformCellEditor(Component parent){
		return new PopupTableCell<>(
				curr -> {
					// The dialog is owned by the parent's window. The panel is loaded with the
					// current transform, or with a default transform when the cell is empty,
					// because setValue dereferences its argument.
					guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(parent), Intl.intl("Animation Transform"), 9);
					AnimationTransformPanel panel = new AnimationTransformPanel();
					panel.setValue(curr != null ? curr : new AnimationTransform());
					dlg.setDialogComponent(panel);
					// Only a doModal result of 1 returns the edited transform; any other result
					// returns null.
					if(dlg.doModal() == 1){
						return panel.getAnimationTransform();
					}
					return null;
				},
				xform -> {
					if(xform != null){
						// The cell reads as "x<scale>, <rotation> about <axis>, <translation>",
						// with the translation converted to the application's length unit.
						return String.format(Intl.intl("x%s, %s about %s, %s"),
								xform.getScale().get(Unit.ONE), xform.getRotation().toString(), xform.getRotationAxis().toString(),
								xform.getTranslation().convert(MerlinApp.getApp().getUnitSystem().getLength()).toString());
					}
					// An empty cell shows an empty string.
					return "";
				}
		);
	}
	
	/**
	 * Panel for editing animation transforms.
	 */
	private static class AnimationTransformPanel extends guiPanel{
		/** Serialization UID */
		private static final long serialVersionUID = 1L;
		
		/** Scale factor of the animation. */
		private final guiUnitDoubleField d_scale = new MerlinUDF(Unit.ONE, DoubleVR.above(0d, false));
		
		/** X component of the translation. */
		private final guiUnitDoubleField d_xOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
		
		/** Y component of the translation. */
		private final guiUnitDoubleField d_yOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
		
		/** Z component of the translation. */
		private final guiUnitDoubleField d_zOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
		
		/** X component of the rotation axis. */
		private final guiUnitDoubleField d_rotXAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
		
		/** Y component of the rotation axis. */
		private final guiUnitDoubleField d_rotYAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
		
		/** Z component of the rotation axis. */
		private final guiUnitDoubleField d_rotZAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
		
		/** The amount of rotation around the axis. */
		private final guiUnitDoubleField d_rotAngle = new MerlinUDF(SI.RADIAN, DoubleVR.between(0d, 2d * Math.PI));
		
		/**
		 * Constructs an {@code AnimationTransformPanel}.
		 */
		public AnimationTransformPanel(){
			// The rows use the same layout as the transform rows of the idle card: scale, then
			// angle with the axis components, then the offset components.
			setLayout(new MigLayout("insets 0, gap 6"));
			add(guiUtil.lblProp(Intl.intl("Scale"), Intl.intl("Scale applied to the model during animation.")));
			add(d_scale, "wrap, span, grow");
			add(guiUtil.lblProp(Intl.intl("Rotation"), Intl.intl("Rotation about an axis applied to the model during animation using the right-hand rule.")));
			add(d_rotAngle);
			add(guiUtil.lblProp(Intl.intl("X"), Intl.intl("X-Component of the rotation axis.")));
			add(d_rotXAxis);
			add(guiUtil.lblProp(Intl.intl("Y"), Intl.intl("Y-Component of the rotation axis.")));
			add(d_rotYAxis);
			add(guiUtil.lblProp(Intl.intl("Z"), Intl.intl("Z-Component of the rotation axis.")));
			add(d_rotZAxis, "wrap");
			add(guiUtil.lblProp(Intl.intl("Offset"), Intl.intl("Translational offset applied to the model during animation.")), "span 2, grow");
			add(guiUtil.lblProp(Intl.intl("X"), Intl.intl("X-Component of the translation.")));
			add(d_xOffset);
			add(guiUtil.lblProp(Intl.intl("Y"), Intl.intl("Y-Component of the translation.")));
			add(d_yOffset);
			add(guiUtil.lblProp(Intl.intl("Z"), Intl.intl("Z-Component of the translation.")));
			add(d_zOffset, "wrap");
		}
		
		/**
		 * Gets the animation transform.
		 * @return the animation transform built from the current field values
		 */
		public AnimationTransform getAnimationTransform(){
			// The axis is normalised before the transform is built, so (3, 0, 4) becomes (0.6, 0,
			// 0.8). validateData rejects a zero axis first.
			UnitPoint3D translation = new UnitPoint3D(d_xOffset.getValue(), d_yOffset.getValue(), d_zOffset.getValue());
			Vector3d rotAxis = new Vector3d(d_rotXAxis.getValue().getRawValue(), d_rotYAxis.getValue().getRawValue(), d_rotZAxis.getValue().getRawValue());
			rotAxis.normalize();
			return new AnimationTransform(d_scale.getValue(), d_rotAngle.getValue(), rotAxis, translation);
		}
		/**
		 * Sets the animation transform.
		 * @param xform the new animation transform
		 */
		public void setValue(AnimationTransform xform){
			// The argument must not be null; makeAnimTransformCellEditor substitutes a default
			// transform when the cell is empty.
			d_scale.setValue(xform.getScale());
			d_rotAngle.setValue(xform.getRotation());
			Vector3d rotAxis = xform.getRotationAxis();
			// Axis components are loaded as dimensionless numbers, matching the Unit.ONE fields.
			d_rotXAxis.setValue(new UnitDouble(rotAxis.x, Unit.ONE));
			d_rotYAxis.setValue(new UnitDouble(rotAxis.y, Unit.ONE));
			d_rotZAxis.setValue(new UnitDouble(rotAxis.z, Unit.ONE));
			UnitPoint3D offset = xform.getTranslation();
			// Offset components keep the unit that the translation stores.
			d_xOffset.setValue(offset.xu());
			d_yOffset.setValue(offset.yu());
			d_zOffset.setValue(offset.zu());
		}
		
		/*================================*
		 *         VALIDATABLE IMPL       *
		 *================================*/
		
		@Override public boolean validateData(boolean showWarn, boolean allowModify){
			// Base validation runs before the zero-axis check.
			if(!super.validateData(showWarn, allowModify)){ return false; }
			
			Vector3d rotAxis = new Vector3d(d_rotXAxis.getValue().getRawValue(), d_rotYAxis.getValue().getRawValue(), d_rotZAxis.getValue().getRawValue());
			// The raw axis is tested before normalisation. An all-zero vector returns false, and
			// its dialog appears only when showWarn is set.
			if(Util3D.isVecZero(rotAxis)){
				if(showWarn){
					JOptionPane.showMessageDialog(
							SwingUtilities.getWindowAncestor(this),
							Intl.intl("Rotation axis cannot be zero."),
							Intl.intl("Invalid data"),
							JOptionPane.ERROR_MESSAGE
					);
				}
				return false;
			}
			
			// Done
			return true;
		}
		
	}
	
}
