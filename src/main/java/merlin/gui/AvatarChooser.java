/*
 * Shows a resizable dialog of image toggle buttons, one per available 3D model, and lets the user
 * pick between a minimum and a maximum number of them. The constructor builds the buttons through
 * loadModels and getSortedAvatars, lays out the dialog and seeds a default selection with
 * initSelection. setValue then applies a caller's value, and getValue returns either that same
 * object or a fresh Urn of the pressed buttons, depending on the modified flag. Preview images
 * come later: showing the dialog starts a thread that sets the icons, widens every button to the
 * widest one and scrolls to a chosen or selected model. Importing a model rebuilds the buttons and
 * restores the selection held before the import.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import merlin.Intl;
import merlin.data.egress.agents.AvatarImportUtil;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.util.BitOptions;

import thunderheadeng.gui.FilteredIcon;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ImageFilterToBufferedImageOp;
import thunderheadeng.gui.NoIcon;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

public class AvatarChooser extends guiDialog implements ComponentListener
{

    private static final long serialVersionUID = -3932208823487124374L;

    /**
     * Target icon height in pixels: preview images are scaled to this height with their aspect
     * ratio kept, and the button-text length estimate uses the width at this height.
     */
    private static final int IMAGE_HEIGHT = 200;

    private guiPanel d_selectorPanel;

    private JButton d_btnClearAll;
    private JButton d_btnImport;
    private guiLabel d_info;
    /**
     * Preferred size of the first button built; loadModels only sets it while it is null, except
     * when no models exist, where it measures a button that is not added.
     */
    private Dimension d_szBtn;
    private int d_vgap;
    private int d_hgap;
    /**
     * A LinkedHashMap keeps the sorted order from getSortedAvatars, so the default selection,
     * getSelectedModels and the scroll target all follow display order; the key is null for the
     * no-model entry.
     */
    private Map<IAvatar, ModelImageButton> d_buttonMap;
    /**
     * startImageThread only starts a thread while this is false.
     */
    private boolean d_loaded;

    /**
     * Selection bounds: d_max == 1 puts the buttons in d_btnGroup for single selection and hides
     * Clear All.
     */
    private final int d_min;
    private final int d_max;
    private final ButtonGroup d_btnGroup;
    private final JScrollPane d_imageScroll;
    /**
     * Value from the last setValue call; getValue returns it unchanged while nothing is modified,
     * which keeps a non-uniform value intact.
     */
    private PropValue<IUrn<IAvatar>> d_loadedValue;

    private boolean d_modified = false;
    private final BitOptions d_options;
    private final ResourceAvatar.Type d_type;
    private final Collection<File> d_modelDirs;
    private Thread d_imageThread;

    public AvatarChooser(Window owner, int minCount, int maxCount,
         int options, ResourceAvatar.Type type)
    {
        super(owner, Intl.intl("3D Model"), 9);
        d_type = type;
        d_options = new BitOptions(options);
        // The model directories are fixed here, and every loadModels call reuses them.
        d_modelDirs = ResourceAvatar.getAvatarDirs(false, type);
        assert minCount <= maxCount;
        assert maxCount >= 1;
        d_min = minCount;
        d_max = maxCount;
        d_btnGroup = new ButtonGroup();

        d_loaded = false;
        d_szBtn = null;
        d_hgap = 6;
        d_vgap = 4;
        d_buttonMap = new LinkedHashMap<>();
        d_selectorPanel = new guiPanel(new WrapLayout(
            FlowLayout.LEFT, d_hgap, d_vgap));

        // Must run before initSelection, which picks its default from d_buttonMap.
        loadModels();

        String info;
        if (d_max == 1)
            info = Intl.intl("Select a 3D model.");
        else
            info = Intl.intl("Click to enable or disable 3D models.");
        d_info = new guiLabel(info);

        d_btnClearAll = new JButton(new ClearAllAction());
        d_btnClearAll.setVisible(d_max > 1);
        d_btnImport = new JButton(new ImportModelAction(this));

        // The base dialog's button panel is moved into a new south panel so that Import sits at
        // the left, glue takes the spare width, and the dialog buttons stay at the right.
        super.getContentPane().remove(super.getButtonPanel());
        guiPanel southPnl = new guiPanel(new GridBagLayout());
        GridBagUtil.add(southPnl, d_btnImport, 0, 0, 1, 1,
            6, 12, 0, 12, GridBagConstraints.NONE, 0.0, 0.0);
        GridBagUtil.add(southPnl, Box.createGlue(), 1, 0, 1, 1,
            0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
        GridBagUtil.add(southPnl, getButtonPanel(), 2, 0, 1, 1,
            0, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0);
        super.getContentPane().add(southPnl, BorderLayout.SOUTH);

        pack();

        setPreferredWidth(d_selectorPanel, 640);
        setSize(640, 480);

        d_imageScroll = new JScrollPane(d_selectorPanel);
        d_imageScroll.getVerticalScrollBar().setUnitIncrement(16);

        guiPanel dialogPane = getDialogPane();
        dialogPane.setLayout(new GridBagLayout());
        GridBagUtil.add(dialogPane, d_info, 0, 0, 1, 1,
            0, 0, 6, 0, GridBagConstraints.NONE,
            0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(dialogPane, d_btnClearAll, 1, 0, 1, 1,
            0, 0, 6, 0, GridBagConstraints.NONE,
            0.0, 0.0, GridBagConstraints.EAST);
        // The scroll pane spans both columns and takes all extra space through its weights of 1.0.
        GridBagUtil.add(dialogPane, d_imageScroll, 0, 1, 2, 1,
            0, 0, 0, 0, GridBagConstraints.BOTH,
            1.0, 1.0, GridBagConstraints.WEST);

        setResizable(true);
        // The dialog listens to its own events: a resize passes the new width to the selector
        // panel, and showing starts image loading.
        addComponentListener(this);
        initSelection();
    }

    /**
     * Sets the component's actual size, not its preferred size, to the given width, with a
     * placeholder height of 1.
     */
    private void setPreferredWidth(Component c, int width)
    {
        c.setSize(new Dimension(width, 1));

    }

    /**
     * After base validation passes, fails if fewer than d_min buttons are pressed, with a singular
     * or plural message; only the lower bound is checked here.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
            return false;
        List<IAvatar> sel = getSelectedModels();
        if (sel.size() < d_min)
        {
            String msg;
            if (d_min == 1)
                msg = Intl.intl("Select at least one 3D model.");
            else
                msg = String.format(Intl.intl("Select at least %d 3D models."), d_min);
            showMessageBox(msg);
            return false;
        }
        return true;
    }

    public static List<IAvatar> getSortedAvailableAvatars(ResourceAvatar.Type type, boolean includeNull)
    {
        List<File> dirs = ResourceAvatar.getAvatarDirs(false, type);
        // Vehicles get the shape avatar and occupants don't; the switch has no default, so a new
        // Type constant needs a case here.
        boolean includeShape = switch(type)
        {
            case OCCUPANT -> false;
            case VEHICLE -> true;
        };
        return getSortedAvatars(dirs, includeNull, includeShape);
    }

    /**
     * Null and shape entries are added before sorting, and AvatarComparator puts null first, the
     * shape next and then names ignoring case; for example, with both flags set and models "bus"
     * and "Car", the result is [null, shape, bus, Car].
     */
    public static List<IAvatar> getSortedAvatars(Collection<File> modelDirs,
    boolean includeNull, boolean includeShape)
    {
        List<IAvatar> avatars = new ArrayList<>();
        if (includeNull)
            avatars.add(null);
        if (includeShape)
            avatars.add(ShapeAvatar.INSTANCE);
        avatars.addAll(ResourceAvatar.getValidAvatars(modelDirs));
        Collections.sort(avatars, new AvatarEditor.AvatarComparator());
        return avatars;
    }

    /**
     * Rebuilds every button from scratch in sorted order, with no images yet (loadImages sets them
     * later). The old selection is lost, so callers restore it with setValue.
     */
    public void loadModels()
    {
        List<IAvatar> avatars = getSortedAvatars(d_modelDirs,
            d_options.get(AvatarEditor.OPT_NULL_AVATAR),
            d_options.get(AvatarEditor.OPT_SHAPE_AVATAR));

        d_selectorPanel.removeAll();
        d_buttonMap.clear();

        for (IAvatar occModel: avatars)
        {
            ModelImageButton btn = newBtn(occModel);
            d_buttonMap.put(occModel, btn);
            d_selectorPanel.add(btn);

            if (d_szBtn == null)
                d_szBtn = btn.getPreferredSize();

            // Take the button out of the group when multiple selection is
            // allowed, since models may be reloaded after an import.
            if (d_max == 1)
                d_btnGroup.add(btn);
            else
                d_btnGroup.remove(btn);
        }
        // If no models found, at least add one so that the preferred size
        // of buttons can be read.
        if (avatars.isEmpty())
        {
            ModelImageButton btn = newBtn(null);
            d_szBtn = btn.getPreferredSize();
        }
    }

    /**
     * With d_min 0 the value is an empty Urn. Otherwise the first d_min keys in display order are
     * taken, capped at the number of buttons. With no buttons and a d_min above 0, nothing is set.
     */
    public void initSelection()
    {
        if (d_min == 0)
            setValue(PropValue.of(new Urn<IAvatar>()));
        // TODO: why the else here & then setValue below?
        else if (!d_buttonMap.keySet().isEmpty())
        {
            Iterator<? extends IAvatar> it = d_buttonMap.keySet().iterator();
            List<IAvatar> iniSel = new ArrayList<>();
            // Example: with d_min 1 and keys [null, shape, a], only the null entry is selected.
            for (int m = 0; m < Math.min(d_min, d_buttonMap.size()); m++)
                iniSel.add(it.next());
            setValue(PropValue.of(new Urn<>(iniSel)));
        }
    }

    /**
     * Clears the modified flag after selecting, so getValue hands back this same object until the
     * user clicks something. A non-uniform value leaves the set empty, which deselects every
     * button.
     */
    public void setValue(PropValue<IUrn<IAvatar>> models)
    {
        d_loadedValue = models;
        Set<IAvatar> avatars = new HashSet<IAvatar>();
        // only a uniform value can be shown as a selection
        if (models.isUniform())
            models.get().getUnique(avatars);
        selectModels(avatars);
        setModified(false);
    }

    private void selectModels(Set<? extends IAvatar> models)
    {
        // In single mode, only one entry from the set's iteration order is kept.
        if (d_max == 1 && models.size() > 1)
            models = Collections.singleton(models.iterator().next());
        // Buttons in a ButtonGroup can't be unselected one at a time through setSelected(false),
        // so the group is cleared instead.
        if (models.isEmpty() && (d_max == 1))
            d_btnGroup.clearSelection();
        else
        {
            for (Entry<IAvatar, ModelImageButton> entry: d_buttonMap.entrySet())
            {
                boolean select = models.contains(entry.getKey());
                entry.getValue().setSelected(select);
            }
        }
    }

    /**
     * Returns the button of the first non-null avatar in display order whose name matches exactly
     * (case-sensitive), or null if there is none; the no-model entry never matches.
     */
    public ModelImageButton getButtonFromName(String name)
    {
        List<IAvatar> validAvatars = d_buttonMap.keySet().stream()
                                     .filter(avatar -> avatar != null)
                                     .filter(avatar -> name.equals(avatar.getName()))
                                     .collect(Collectors.toList());
        if (validAvatars.size() == 0)
            return null;
        return d_buttonMap.get(validAvatars.get(0));
    }

    /**
     * While nothing is modified, returns the exact object given to setValue; otherwise returns a
     * new uniform Urn of the pressed models in display order.
     */
    public PropValue<IUrn<IAvatar>> getValue()
    {
        if (!isModified())
            return d_loadedValue;
        return PropValue.of(new Urn<IAvatar>(getSelectedModels()));
    }

    /**
     * Walks the map in display order; the list may contain null when the no-model button is
     * pressed.
     */
    private List<IAvatar> getSelectedModels()
    {
        List<IAvatar> selected = new ArrayList<>();
        for (Entry<IAvatar, ModelImageButton> entry: d_buttonMap.entrySet())
        {
            IAvatar avatar = entry.getKey();
            ModelImageButton btn = entry.getValue();
            if (btn.isSelected())
            {
                selected.add(avatar);
            }
        }
        return selected;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
        super.setModified(modified);
    }

    @Override
    public boolean isModified()
    {
        // True if either this dialog's flag or the base dialog's flag is set.
        return d_modified || super.isModified();
    }

    private ModelImageButton newBtn(final IAvatar avatar)
    {
        ModelImageButton btn = new ModelImageButton(avatar);
        // Any click, whether it selects or deselects, marks the dialog modified, so getValue
        // switches from the loaded value to the button state.
        btn.addActionListener(e -> setModified(true));
        return btn;
    }

    /**
     * A toggle button with the avatar's name under its preview; a null model shows
     * IAvatar.HIDDEN_NAME and a drawn icon instead of an image.
     */
    private static class ModelImageButton extends JToggleButton
    {
        private static final long serialVersionUID = -1593642505639935584L;

        public final IAvatar model;

        public ModelImageButton(IAvatar model)
        {
            super(model == null ? IAvatar.HIDDEN_NAME : model.getName());
            this.model = model;

            // Only real models get the tooltip, which keeps the full name because
            // shortenButtonText may replace the text.
            if (getText() != null && this.model != null)
            {
                this.setToolTipText(getText());
                this.shortenButtonText(this.model.getPreviewImage().getWidth(this),
                         this.model.getPreviewImage().getHeight(this));
            }
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);
            /** make the top margin match the side margins */
            Insets margin = getMargin();
            margin.top = margin.left;
            setMargin(margin);
        }

        /**
         * Scales the width to IMAGE_HEIGHT, then allows about one character per 5.26 pixels.
         * Example: a 200-pixel-high image that is 200 wide gives 38 characters, so a 45-character
         * name becomes its first 35 characters followed by "...".
         */
        public void shortenButtonText(int imageWidth, int imageHeight)
        {
            if (imageHeight != IMAGE_HEIGHT)
                imageWidth = (int)Math.round(((double) imageWidth/imageHeight) * IMAGE_HEIGHT);
            /* Approximate number of characters that fit under an image of
               this width. */
            int maxLength = (int)Math.round(imageWidth/5.26316);
            if (this.getToolTipText().length() <= maxLength)
                return;

            char[] shortenedText = new char[maxLength];
            for (int i=0; i < maxLength - 3; ++i)
                shortenedText[i] = getText().charAt(i);
            Arrays.fill(shortenedText, maxLength - 3, maxLength, '.');
            setText(new String (shortenedText));
        }

        /**
         * The null model gets two 100 by IMAGE_HEIGHT NoIcons: red when selected, and red run
         * through DISABLED_FILTER when not selected.
         */
        public void initImage()
        {
            //TODO: increase the size of the button text font
            if (model == null)
            {
                Function<Color, NoIcon> newIcon = c ->
                    new NoIcon(c, 100, IMAGE_HEIGHT);
                Color selColor = Color.RED;
                Color nselColor = new Color(thunderheadeng.gui.guiUtil.DISABLED_FILTER
                                               .filterRGB(0, 0, selColor.getRGB()));
                setIcons(newIcon.apply(selColor),
                         newIcon.apply(nselColor));
            }
            else
                setImage(model.getPreviewImage());
        }

        /**
         * Scales to IMAGE_HEIGHT with the aspect ratio kept; for example, a 400x300 image becomes
         * 267x200. The colour image is the selected icon and a gray-filtered copy is the
         * unselected one, so pressed buttons stand out in colour.
         */
        private void setImage(Image img)
        {
            int height = img.getHeight(this);
            if (height != IMAGE_HEIGHT)
            {
                int width = img.getWidth(this);
                width = (int)Math.round(((double)width/height) * IMAGE_HEIGHT);
                img = img.getScaledInstance(width, IMAGE_HEIGHT,
                    Image.SCALE_SMOOTH);
            }
            ImageFilter filter = getFilter();
            ImageProducer producer = new FilteredImageSource(img.getSource(),
                filter);
            Image blkWht = createImage(producer);
            setIcons(new ImageIcon(img), new ImageIcon(blkWht));
        }

        /**
         * Builds the unselected icon by gray-filtering the selected one through a BufferedImageOp
         * wrapper.
         */
        private void setIcons(Icon selectedIcon)
        {
            GrayFilter filter = getFilter();
            ImageFilterToBufferedImageOp op = new ImageFilterToBufferedImageOp(filter);
            FilteredIcon blkWht = new FilteredIcon(selectedIcon, op);
            setIcons(selectedIcon, blkWht);
        }

        private void setIcons(Icon selectedIcon, Icon notSelectedIcon)
        {
            // The plain icon shows the unselected state; Swing switches to the selected icon while
            // the button is pressed.
            setIcon(notSelectedIcon);
            setSelectedIcon(selectedIcon);
        }

        private static GrayFilter getFilter()
        {
            // Brightened gray at 50 percent; a new filter is made on each call.
            return new GrayFilter(true, 50);
        }
    }
    @Override
    public void componentHidden(ComponentEvent e)
    {
    }

    @Override
    public void componentMoved(ComponentEvent e)
    {
    }

    /**
     * Passes the dialog's full width to the selector panel so the panel tracks resizes.
     */
    @Override
    public void componentResized(ComponentEvent e)
    {
        Dimension szControlling = this.getSize();
        setPreferredWidth(d_selectorPanel, szControlling.width);
    }

    /**
     * Runs on the image thread and sets every button's icon there; all sizing is then queued on
     * the event thread.
     */
    private void loadImages(String modelToFocus)
    {
        for (ModelImageButton button: d_buttonMap.values())
            button.initImage();
        // Size the buttons and the dialog on the EDT once the images are set.
        EventQueue.invokeLater(() ->
        {
            // Every button gets the widest preferred width so the columns line up.
            int maxWidth = 0;
            for (ModelImageButton b: d_buttonMap.values())
                maxWidth = Math.max(maxWidth, b.getPreferredSize().width);
            System.out.println(maxWidth);
            for (ModelImageButton b: d_buttonMap.values())
                b.setPreferredSize(new Dimension(maxWidth,
                    b.getPreferredSize().height));

            // The width needed for two buttons per row is two buttons, three gaps, the scroll pane
            // insets and the scrollbar; for example, a maxWidth of 300 gives 618 plus insets and
            // scrollbar.
            int totalWidth = 2 * maxWidth
                    + d_hgap * 3
                    + d_imageScroll.getInsets().left
                    + d_imageScroll.getInsets().right
                    + d_imageScroll.getVerticalScrollBar().getWidth();
            // only resize the dialog if two buttons per row won't fit
            if (totalWidth > getSize().width)
            {
                d_imageScroll.setSize(
                    new Dimension(totalWidth, d_imageScroll.getSize().height));
                setSize(totalWidth, getHeight());
                pack();
            }

            d_selectorPanel.invalidate();
            // Queued as a further event so it runs after the events already pending. It scrolls to
            // the named model when one is given, and otherwise to the first selected one.
            final Runnable r = modelToFocus != null
                ? () -> scrollToModel(modelToFocus)
                : this::scrollToFirstSelected;
            EventQueue.invokeLater(r);
        });
    }

    /**
     * Does nothing when no button has that name or when the button's parent is not a JComponent.
     */
    private void scrollToModel(String modelName)
    {
        Optional<ModelImageButton> btn = Optional.ofNullable(getButtonFromName(modelName));
        if (btn.isPresent() && (btn.get().getParent() instanceof JComponent))
            ((JComponent)btn.get().getParent()).scrollRectToVisible(btn.get().getBounds());
    }

    /**
     * Scrolls to the first pressed button in display order; if none is pressed, the view stays as
     * it is.
     */
    private void scrollToFirstSelected()
    {
        d_buttonMap.values().stream()
                   .filter(AbstractButton::isSelected)
                   .findFirst()
                   .ifPresent(b ->
        {
            if (b.getParent() instanceof JComponent)
                ((JComponent)b.getParent()).scrollRectToVisible(b.getBounds());
        });
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
        // Every show requests a load, with no model to focus.
        startImageThread(null);
    }

    /**
     * Starts a new thread on each call while d_loaded is false; modelToFocus only chooses the
     * scroll target.
     */
    public void startImageThread(String modelToFocus)
    {
        if (!d_loaded)
        {
            d_imageThread = new Thread(() -> loadImages(modelToFocus));
            d_imageThread.start();
        }
    }

    private class ClearAllAction extends AbstractAction
    {
        private static final long serialVersionUID = -1804420023255887562L;

        public ClearAllAction()
        {
            super(Intl.intl("Clear All"));
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            // Deselects everything and marks the dialog modified, so getValue returns an empty
            // Urn.
            selectModels(Collections.emptySet());
            setModified(true);
        }
    }

    /**
     * A static class with an explicit parent reference, so it reaches the dialog's fields and
     * methods through d_parent.
     */
    private static class ImportModelAction extends AbstractAction
    {
        private static final long serialVersionUID = 3435434428599885663L;

        private final AvatarChooser d_parent;
        public ImportModelAction(AvatarChooser parent)
        {
            super(Intl.intl("Import..."));
            d_parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            String modelName = AvatarImportUtil.importAvatarModel(d_parent, d_parent.d_type);
            // A null name leaves the dialog unchanged.
            if (modelName != null)
            {
                // Captured first because, when modified, the value is built from the buttons that
                // loadModels is about to discard.
                PropValue<IUrn<IAvatar>> selState = d_parent.getValue();
                d_parent.loadModels();
                d_parent.startImageThread(modelName);
                // setValue overrides this default and resets the modified flag, so getValue then
                // returns selState itself; the imported model is scrolled to but not selected.
                d_parent.initSelection();
                d_parent.setValue(selState);
            }
        }
    }
}
