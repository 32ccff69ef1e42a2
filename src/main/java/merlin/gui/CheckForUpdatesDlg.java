/*
 * Update-check dialog for the main frame: it passes the base dialog the application icon, a
 * version supplier from PathfinderLM and a fixed current-version string. When the user skips an
 * update, the callback turns on SKIP_UPDATE and stores the skipped version, both as app
 * preferences.
 */
package merlin.gui;

import common.PathfinderLM;

import java.util.concurrent.CompletableFuture;

import merlin.MerlinApp;
import merlin.MerlinPrefs;

import thunderheadeng.util.VersionUtil;

public class CheckForUpdatesDlg extends VersionUtil.CheckForUpdatesDlg
{
    private static final long serialVersionUID = -8682209765937249744L;

    public CheckForUpdatesDlg(MerlinApp app, boolean isCheckOnStart,
            CompletableFuture<? extends VersionUtil.IVersionSource> versionSource)
    {
        super(app.getMainFrame(), (CompletableFuture) versionSource, isCheckOnStart,
            guiUtil.loadMerlinIcon("pathfinderSplash2.png"),
            VersionUtil.getVersionSupplier(PathfinderLM.getInstance()),
            "2026.1.211",
            skipVersion ->
        {
            MerlinApp.setPref(MerlinPrefs.SKIP_UPDATE, true);
            MerlinApp.setPref(MerlinPrefs.SKIP_UPDATE_VERSION, skipVersion);
        });
    }
}
