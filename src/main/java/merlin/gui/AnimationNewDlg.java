/*
 * Collects what is needed to create a new animation, either by copying an existing animation
 * picked under "Based On" or by building a fresh one from a type, tags, a clip file and base-pose
 * settings. LinkStatus ties the enabled state of the fields to the two checkboxes, so the
 * fresh-animation fields follow the "Based On" choice and the base-pose file follows its own
 * checkbox. When an import file is given, its path pre-fills the clip field and the "Based On" row
 * is left out. The result is assembled only when getBaseObject is called, from whatever the
 * widgets hold at that moment.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.animation.AAnimationClip;
import merlin.data.animation.AnimDirection;
import merlin.data.animation.AnimRetargetMode;
import merlin.data.animation.AnimType;
import merlin.data.animation.Animation;
import merlin.data.animation.IdleAnimationClip;
import merlin.data.animation.MoveAnimationClip;
import merlin.data.animation.PivotAnimationClip;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

public class AnimationNewDlg extends guiDialog implements INewDlg<Animation>
{
    private static final long serialVersionUID = 1L;
    
    private final AnimationsPanel.NameField d_nameFld;
    private final guiCheckBox d_baseObjCheckBox;
    private final MerlinComboBox<Animation> d_baseCB;
    private final guiComboBox<AnimType> d_typeCB;
    private final StrTagsField d_tagsFld;
    private final AnimationsPanel.FileChooserField d_clipFld;
    private final AnimationsPanel.FileChooserField d_basePoseFld;
    private final guiCheckBox d_animationHasBasePoseCB;
    
    public AnimationNewDlg(Window owner, MerlinData md, String title, String suggestedName, Animation suggestedBasedOn)
    {
        // Delegates with no import file, so the "Based On" row is shown and a suggested base
        // animation can be preselected.
        this(owner, md, title, suggestedName, null, suggestedBasedOn);
    }
    
    public AnimationNewDlg(Window owner, MerlinData md, String title, String suggestedName, File importFile, Animation suggestedBasedOn)
    {
        super(owner,  title, 9);
        
        d_nameFld = new AnimationsPanel.NameField(suggestedName);
        d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
        d_baseCB = new MerlinComboBox<>(md, Animation.class);
        // The combo shows each type's display name with its description as a tooltip pair, and
        // PIVOT is filtered out of the offered types.
        d_typeCB = guiUtil.newCombo(type -> new Pair<>(type.displayName, type.description),
                Arrays.stream(AnimType.values())
                .filter(type -> type != AnimType.PIVOT)
                .collect(Collectors.toList()));
        d_tagsFld = new StrTagsField();
        // Tags are required: the field rejects both an empty set and null.
        d_tagsFld.setEmptyAllowed(false);
        d_tagsFld.setNullAllowed(false);
        guiLabel clipLbl = guiUtil.lblProp(AAnimationClip.FILE.name, AAnimationClip.FILE.desc);
        d_clipFld = AnimationsPanel.newClipField();
        guiLabel basePoseLbl = guiUtil.lblProp(AAnimationClip.RETARGET_SOURCE.name, AAnimationClip.RETARGET_SOURCE.desc);
        d_basePoseFld = AnimationsPanel.newBasePoseField();
        guiLabel tagsLbl = guiUtil.lblProp(Animation.TAGS.name, Animation.TAGS.desc);
        d_animationHasBasePoseCB = AnimationsPanel.newAnimHasBasePoseCheckbox();
        // An import file pre-fills the clip field with its absolute path.
        if (importFile != null)
            d_clipFld.setSelectedFile(importFile.getAbsolutePath());
        
        LinkStatus.link(d_baseObjCheckBox, d_baseCB);
        LinkStatus.link2(d_baseObjCheckBox, true,
                d_typeCB,
                tagsLbl,
                d_tagsFld,
                clipLbl, 
                d_clipFld, 
                d_animationHasBasePoseCB, 
                basePoseLbl,
                d_basePoseFld);
        
        LinkStatus.link2(d_animationHasBasePoseCB, true,
                basePoseLbl, 
                d_basePoseFld);
        
        // The suggestion is applied only when not importing, because the "Based On" row is hidden
        // in that case and a selected but hidden checkbox would silently override the imported
        // clip.
        if ((suggestedBasedOn != null) && (importFile == null))
        {
            d_baseObjCheckBox.setSelected(true);
            d_baseCB.setSelectedItem(suggestedBasedOn);
        }
        
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(new Object[] {Intl.intl("Name:"), d_nameFld, 1d});
        if (importFile == null)
            gb.addRow(new Object[] {d_baseObjCheckBox, d_baseCB, 1d});
        gb.addRow(new Object[] {guiUtil.lblProp(Animation.TYPE.getDisplayName(), Animation.TYPE.getDisplayDesc()), d_typeCB, 1d});
        gb.addRow(new Object[] {tagsLbl, d_tagsFld, 1d});
        gb.addRow(new Object[] {clipLbl, d_clipFld, 1d});
        gb.addRow(new Object[] {d_animationHasBasePoseCB, 0});
        gb.addRow(new Object[] {basePoseLbl, d_basePoseFld, 1d});
        gb.finalizeRows();
        
        // Focus goes to the checkbox, and the whole suggested name is selected so typing replaces
        // it.
        d_baseObjCheckBox.requestFocusInWindow();
        d_nameFld.selectAll();
    }
    
    @Override
    public String getName()
    {
        return (String) d_nameFld.getValue();
    }
    
    @Override
    public Animation getBaseObject()
    {
        // With "Based On" selected, the chosen existing animation is returned as is, and the type,
        // tags and clip fields are ignored.
        if (d_baseObjCheckBox.isSelected())
            return (Animation) d_baseCB.getSelectedItem();
        
        Animation anim =  new Animation();
        anim.setType((AnimType) d_typeCB.getSelectedItem());
        anim.setTags((Set) d_tagsFld.getValue());
        // Fills the clip properties shared by every clip type. If the animation carries its own
        // base pose, the retarget mode is SELF; otherwise it is OTHER, and only then is the
        // separate base-pose file stored as the retarget source.
        Consumer<PropertySet> initClip = props ->
        {
            props.set(AAnimationClip.FILE, d_clipFld.getSelectedFile());
            AnimRetargetMode retargetMode = (d_animationHasBasePoseCB.isSelected()) ? AnimRetargetMode.SELF : AnimRetargetMode.OTHER;
            props.set(AAnimationClip.RETARGET_MODE, retargetMode);
            if (!d_animationHasBasePoseCB.isSelected())
                props.set(AAnimationClip.RETARGET_SOURCE, d_basePoseFld.getSelectedFile());
        };
        switch (anim.getType())
        {
            case IDLE :
                // An idle clip starts from the values of the new animation's current idle clip, is
                // filled in, then replaces that clip with one built from the edited values.
                PropertySet vals = anim.getIdleClip().getValues();
                initClip.accept(vals);
                anim.setIdleClip(new IdleAnimationClip(vals));
                break;
            case MOVE :
                // A move animation gets a single forward direction and one clip from the move
                // defaults, with a natural speed of 1 m/s and a top speed of positive infinity,
                // leaving the top speed unbounded.
                anim.setDirections(Sets.fromArrayHS(AnimDirection.FORWARD));
                vals = MoveAnimationClip.getDefaults();
                initClip.accept(vals);
                vals.set(MoveAnimationClip.NATURAL_SPEED, new UnitDouble(1.0, SI.METER.divide(SI.SECOND)));
                vals.set(MoveAnimationClip.TOP_SPEED, new UnitDouble(Double.POSITIVE_INFINITY, SI.METER.divide(SI.SECOND)));
                MoveAnimationClip clip = new MoveAnimationClip(vals);
                anim.setMoveClips(List.of(clip));
                break;
            case PIVOT:
                // A pivot animation gets a single right direction and one clip from the pivot
                // defaults.
                anim.setDirections(Sets.fromArrayHS(AnimDirection.RIGHT));
                vals = PivotAnimationClip.getDefaults();
                initClip.accept(vals);
                PivotAnimationClip piv = new PivotAnimationClip(vals);
                anim.setPivotClips(List.of(piv));
                break;
            // Any other type returns an animation with only its type and tags set.
            default:
                break;
        }
        return anim;
    }
}
