/*
 * Specializes the licensing library's activation dialog for this application, supplying the
 * localized title, the product strings, a top banner with a light green colour and icon, and the
 * application preferences plus the keys under which the license directory, license server and
 * server password are stored.
 */
package merlin.gui;

import common.PathfinderLM;

import java.awt.Color;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;

import thunderheadeng.license3.TopBanner;

public class ActivationDlg extends thunderheadeng.license3.ActivationDlg
{
    private static final long serialVersionUID = 128935243219437023L;
    
    public ActivationDlg(JFrame owner, PathfinderLM lm)
    {
        super(owner, lm, Intl.intl("Licensing and Activation"),
                "Pathfinder",
                "Pathfinder 2026.1.211",
                new TopBanner("Pathfinder 2026.1.211",
                        "", new Color(.61f, .93f, .76f),
                        guiUtil.loadMerlinIcon("pathfinder_40x40.png")),
                MerlinApp.getApp().getPrefs(),
                MerlinPrefs.KEY_LICENSEDIR_PROP,
                MerlinPrefs.KEY_LICENSESERVER_PROP,
                MerlinPrefs.KEY_LICENSESERVERPWD_PROP);
    }
}
