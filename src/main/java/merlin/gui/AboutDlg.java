package merlin.gui;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiURLLabel;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

public class AboutDlg extends guiDialog
{
    private static final long serialVersionUID = -6241127823308207924L;
    
    public AboutDlg(JFrame parent, PathfinderLM licenseMgr, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo)
    {
        super(parent, "Pathfinder 2026.1.211", 1);
        
        // build GUI panels
        guiPanel overlay = newCanvas(false);
        guiPanel inside = new guiPanel();
        // Alpha 0 lets the white canvas behind this panel show through, so the rows appear
        // directly on white.
        inside.setBackground(new Color(0, 0, 0, 0)); // transparent argb
        overlay.add(inside);
       
        GridBagHelper overlaygb = new GridBagHelper(inside, true);
        overlaygb.rowSpace = 0;
        overlaygb.addRow(new Object[] {String.format("%s: %s", Intl.intl("Revision"), "2026.1.211"), 0});
        addEmptyRow(overlaygb);
        overlaygb.addRow(new Object[] {new guiLabel(guiUtil.loadMerlinIcon("pathfinder_logo_title_48.png"))});
        addEmptyRow(overlaygb);
        String company = Intl.intl("Developed by Thunderhead Engineering Consultants, Inc.");
        Component address = init(new guiURLLabel("http://www.vendor.example"));
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        String copyright = String.format(Intl.intl("Copyright (c) 2008-%d All Rights Reserved."), thisYear);
        String localizationCredit = Intl.intl("Localization Credit");
        String license = licenseMgr.getDescription();
        Runtime rt = Runtime.getRuntime();
        // Each figure is bytes divided by 1024 twice with integer division, so 1,572,864,000 bytes
        // shows as 1500 MB, with any fraction dropped; the "limit" line is the current heap size
        // and "max" is the ceiling the JVM may grow to.
        String rtLbl = String.format(Intl.intl("Free Java Memory:  %d MB\nJava Memory Limit:  %d MB\nJava Max Memory:  %d MB"), 
                rt.freeMemory() / 1024 / 1024, rt.totalMemory() / 1024 / 1024, rt.maxMemory() / 1024 / 1024);
        overlaygb.addFilledRow(company);
        overlaygb.addFilledRow(address);
        addEmptyRow(overlaygb);
        overlaygb.addFilledRow(copyright);
        // The credit row is added only when the lookup returns something other than the key text
        // itself, i.e. when a localization supplies its own credit line.
        if (!localizationCredit.equals("Localization Credit")) {
            overlaygb.addFilledRow(localizationCredit);
        }
        // Passed through lbl so a license description containing newlines renders as several lines
        // rather than one.
        overlaygb.addFilledRow(lbl(license));
        addEmptyRow(overlaygb);
        overlaygb.addFilledRow(lbl(rtLbl));
        addEmptyRow(overlaygb);
        overlaygb.addTitle(Intl.intl("GPU Information"));
        addEmptyRow(overlaygb);
        GPUInfoPnl gpuPnl = new GPUInfoPnl(getRenderInfo, true);
        // The GPU panel goes in an indented row with a weight of 1, so it takes up spare width.
        overlaygb.addIdentRow(new Object[] {gpuPnl, 0, 1d});
        addEmptyRow(overlaygb);
        overlaygb.addRow(new Object[] {new guiLabel(thunderheadeng.gui.guiUtil.loadTeciIcon("teci_logo.png")), 0});
        addEmptyRow(overlaygb);
        overlaygb.finalizeRows();
        
        // setup dialog
        this.getDialogPane().add(overlay, BorderLayout.CENTER);
        JButton ok = getButton(1);
        JButton legal = new JButton(Intl.intl("Disclaimer"));
        legal.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                showDisclaimer();
            }
        });
        JButton credits = new JButton(Intl.intl("Credits"));
        credits.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showCredits();
            }
        });
        // The buttons appear in this order, with OK last.
        setButtons(legal, credits, ok);
        // Pressing Enter anywhere in the dialog activates OK.
        this.getRootPane().setDefaultButton(ok);
    }
    
    /**
     * Opens a second modal dialog owned by this one. Each library name is put on its own line
     * behind eight spaces, and lbl turns the newlines into HTML breaks so the list renders
     * indented.
     */
    private void showCredits()
    {
        guiDialog dlg = new guiDialog(this, Intl.intl("Credits"), 1);
        guiPanel canvas = newCanvas(true);
        
        GridBagHelper gb = new GridBagHelper(canvas, false);
        gb.rowSpace = 0;
        
        String[] libs = {"FreeImage v3.18.0", "FreeType v2.2.1", "FTGL v2.15", "VTK v6.3.0"};
        StringBuilder libStr = new StringBuilder(Intl.intl("Pathfinder uses the following open source libraries:\n"));
        for (String lib : libs)
        {
            libStr.append('\n');
            libStr.append("        ");
            libStr.append(lib);
        }
        gb.addFilledRow(lbl(libStr.toString()));
        
        addEmptyRow(gb);
        String ack = Intl.intl("Pathfinder includes textures, 3D models, and animations from the following:");
        gb.addFilledRow(ack);
        gb.addRow(new Object[] {"        ", new guiLabel(guiUtil.loadMerlinIcon("axyz_logo32.png")), "(aXYZ design)", 0});
        gb.addRow(new Object[] {"        ", "GameTextures.com"});
        gb.addRow(new Object[] {"        ", "Font Awesome"});
        
        gb.finalizeRows();
        dlg.getDialogPane().add(canvas, BorderLayout.CENTER);
        dlg.doModal();
    }
    
    /**
     * Only the title is localized; the message body is fixed English text whose embedded newlines
     * the option pane shows as line breaks.
     */
    private void showDisclaimer()
    {
        String msg = "Acme Software makes no warranty, expressed or implied, to \n" +
                "users of Pathfinder, and accepts no responsibility for its use. Users of Pathfinder\n" +
                "assume sole responsibility under Federal law for determining the appropriateness\n" +
                "of its use in any particular application, for any conclusions drawn from the\n" +
                "results of its use, and for any actions taken or not taken as a result of\n" +
                "analyses performed using these tools.";
        JOptionPane.showMessageDialog(this, msg, Intl.intl("Disclaimer"), JOptionPane.INFORMATION_MESSAGE);
    }
    
    private static void addEmptyRow(GridBagHelper gb)
    {
        gb.addRow(new Object[] {Box.createVerticalStrut(12), 0});
    }
    
    private static JComponent lbl(String msg)
    {
        // The "<html>" prefix makes the Swing label render HTML, and each newline becomes "<br>",
        // so "a\nb" becomes "<html>a<br>b".
        msg = "<html>" + msg.replaceAll("[\n]", "<br>");
        return new guiLabel(msg);
    }
    
    private static <T extends Component> T init(T comp)
    {
        // Fully transparent white, so the component takes on the colour of whatever it sits on.
        comp.setBackground(new Color(1f,1f,1f,0f));
        return comp;
    }
    
    /**
     * The canvas is white with a black line border; with indentBorder a 6-pixel empty inset is
     * added inside the line. The credits dialog asks for this inset, the main dialog does not.
     */
    private static guiPanel newCanvas(boolean indentBorder)
    {
        guiPanel overlay = new guiPanel();
        overlay.setBackground(Color.WHITE);
        Border border = BorderFactory.createLineBorder(Color.BLACK);
        if (indentBorder)
            border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(6,6,6,6));
        overlay.setBorder(border);
        return overlay;
    }
}
