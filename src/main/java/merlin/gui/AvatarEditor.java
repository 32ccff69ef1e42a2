/*
 * Property editor that shows the chosen 3D models as text on an HTML button and opens an
 * AvatarChooser to change them. The chooser is built on the first click and reused after that;
 * each time it receives the editor's current value, and if doModal returns 1, the chooser's value
 * becomes the editor's. The option bits pass through to the chooser and also set its maximum,
 * while the minimum is always one. AvatarComparator sets the order used both in the chooser's grid
 * and in the button text.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.util.BitOptions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/** Editor for 3D models */
public class AvatarEditor extends AValEditor<PropValue<IUrn<IAvatar>>>
{
    private static final long serialVersionUID = -2561265429589894624L;
    /** Allow multiple models to be selected */
    public static final int OPT_MULTI_SELECT = 1;
    /** Allow No Model (null) to be selected */
    public static final int OPT_NULL_AVATAR = 1<<1;
    /** Allow shape model ("prism with local occupant shape") to be selected */
    public static final int OPT_SHAPE_AVATAR = 1<<2;

    private final HTMLBtn d_btn;
    private AvatarChooser d_chooser;
    private final BitOptions d_options;


    public AvatarEditor(int options, ResourceAvatar.Type type)
    {
        super(IUrn.class);
        d_options = new BitOptions(options);
        d_btn = new HTMLBtn("");
        d_chooser = null;
        d_btn.addActionListener(e ->
        {
            if (d_chooser == null)
            {
                // The dialog's owner is the window that holds the clicked button, or null when the
                // event source isn't a Component.
                Window parent = e.getSource() instanceof Component ?
                    SwingUtilities.getWindowAncestor((Component)e.getSource()) : null;
                int min = 1;
                // Multi-select allows any count (Integer.MAX_VALUE); otherwise the chooser is
                // single-selection.
                int max = d_options.get(AvatarEditor.OPT_MULTI_SELECT) ? Integer.MAX_VALUE : 1;
                d_chooser = new AvatarChooser(parent, min, max, options, type);
            }
            d_chooser.setValue(getValue());
            if (d_chooser.doModal() == 1)
            {
                setValue(d_chooser.getValue());
            }
        });
        d_btn.setPreferredWidth(100);
        d_btn.setWrapEnabled(false);
        GridBagHelper gb = new GridBagHelper(this);
        add(gb);
        gb.nextRow();
    }

    @Override
    public boolean isLive() { return true; }

    @Override
    public String formatNonLiveValue() { return ""; }

    /**
     * Orders null first, then the shape avatar, then names ignoring case; two shape avatars
     * compare equal.
     */
    public static class AvatarComparator implements Comparator<IAvatar>
    {
        @Override
        public int compare(IAvatar o1, IAvatar o2)
        {
            boolean o1null = o1 == null;
            boolean o2null = o2 == null;
            if (o1null && o2null) return 0;
            if (o1null) return -1;
            if (o2null) return 1;
            boolean o1shape = o1 instanceof ShapeAvatar;
            boolean o2shape = o2 instanceof ShapeAvatar;
            if (o1shape && o2shape) return 0;
            if (o1shape) return -1;
            if (o2shape) return 1;
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    @Override
    public void add(GridBagHelper gb)
    {
        gb.add(d_btn, 1.0);
    }

    @Override
    protected void loadValue(PropValue<IUrn<IAvatar>> value)
    {
        // The button text is HTML. Names are escaped, and placeholders use &lt; and &gt; so the
        // angle brackets show literally. An empty urn shows "none" and a mixed value shows
        // "multiple".
        if (value.isUniform())
        {
            List<IAvatar> values = new ArrayList<>();
            value.get().getUnique(values);
            // For example, models [Car, null, bus] show as "<hidden>, bus, Car".
            Collections.sort(values, new AvatarComparator());
            Collection<String> names = theUtil.map(values, avatar ->
            {
                if (avatar == null)
                    return "&lt;" + Intl.intl("hidden") + "&gt;";
                return guiUtil.escapeHTML(avatar.getName());
            });
            String txt = values.isEmpty() ?
                "&lt;" + Intl.intl("none") + "&gt;" :
                String.join(", ", names);
            d_btn.setText(txt);
        }
        else
            d_btn.setText("&lt;" + Intl.intl("multiple") + "&gt;");
    }


    @Override
    protected PropValue<IUrn<IAvatar>> saveValue(Mediator mediator)
    {
        // Returns the current value, which a click already updates through setValue when the
        // chooser closes with 1.
        return getValue();
    }
}
