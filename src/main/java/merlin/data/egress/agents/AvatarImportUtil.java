/*
 * Imports an avatar model file chosen by the user into the first avatar directory for the given
 * type. The file is copied into a new subfolder, a JSON descriptor pointing at the mesh is written
 * beside it, and the type's default preview image is added. Success shows a dialog whose link
 * opens the folder, and an I/O failure shows an error dialog. The caller gets back the model name,
 * or null.
 */
package merlin.data.egress.agents;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.UUID;
import java.util.logging.Logger;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.gui.guiUtil;

import org.json.simple.JSONObject;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;

public class AvatarImportUtil {

    private static final Logger LOGGER = Logger.getLogger(AvatarImportUtil.class.getSimpleName());

    /**
     * 
     * @param parent the parent component for any forms or menus
     * @return the name of the imported model, or null if there was an error or no file was imported.
     */
    public static String importAvatarModel(Component parent, ResourceAvatar.Type type) {        
        //get file                
        guiJFXFileChooser gjFC = new guiJFXFileChooser( 
                null, (String)MerlinPrefs.get(MerlinPrefs.AVATAR_IMPORT_DIR_PREF), null, true, true, false, type.fileFilters);                
        File srcFile = gjFC.showOpenDialog();
        // A cancelled dialog ends the import before any preference or file changes.
        if (srcFile == null) return null;
        // The chosen folder is remembered before copying, so a later failure still updates the
        // next starting directory.
        MerlinPrefs.set(MerlinPrefs.AVATAR_IMPORT_DIR_PREF, srcFile.getParent()); 
        try {
            System.out.println("importing "+srcFile.getAbsolutePath());
            String fileNameWithExtension = srcFile.getName();
            // The first part returned by splitFilename names both the subfolder and the
            // descriptor. If it is walker for walker.fbx, the result is
            // importDir/walker/walker.fbx plus importDir/walker/walker.json.
            String toCopyfileName = FilenameManager.splitFilename(fileNameWithExtension)[0];
            String importedModelName = toCopyfileName;
            File importDir = (File) ResourceAvatar.getAvatarDirs(true, type).get(0);
            File newFileDir = new File(importDir, toCopyfileName);
            File targetFile = new File(newFileDir, fileNameWithExtension);
            // Must run first, because it creates the subfolder that the descriptor and the preview
            // image are written into.
            copyAvatarFile(newFileDir, srcFile, targetFile);
            writeAvatarFile(fileNameWithExtension, newFileDir, toCopyfileName, type);
            addPreviewImage(type.defPreviewImg, newFileDir);
            HyperlinkListener hyperlinkHandler = e -> {
                // Hover events are ignored, so only a click opens the folder. Failures to open it
                // are logged rather than shown.
                if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
                try {
                    Desktop.getDesktop().open(newFileDir);                    
                }
                catch (Throwable t) { TeciLogging.log(LOGGER, t); }                                    
            };                
            String htmlStr = "<p>Files copied to local <a href=directory>directory.</a></p>";
            guiUtil.showHTMLMessageDialog(parent, Intl.intl("Import Successful"), htmlStr,
                hyperlinkHandler);
            return importedModelName;
        }
        catch (IOException e) {
            guiUtil.showError(parent, Intl.intl("An error occurred while importing the model."), 
                    thunderheadeng.Intl.intl("Import Error"), e);            
            return null;
        }
    }

    private static void copyAvatarFile(File newDir, File src, File target) throws IOException {
        if (!newDir.exists()) newDir.mkdirs();
        CopyFile.copy(src, target);
    }
    
    private static void writeAvatarFile(String avatarName, File targetDir, String targetName, 
            ResourceAvatar.Type type) throws IOException {
        JSONObject jobj = toJson(avatarName, type);
        File newAvatarTarget = new File(targetDir, targetName+".json");
        // The descriptor is written as UTF-8, and try-with-resources closes the stream even if
        // writing fails.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(newAvatarTarget), "utf-8"))) {
            jobj.writeJSONString(writer);
        }
    }
    
    /**
     * Builds the json descriptor for an imported avatar.
     * @param fileNameWithExt the mesh file referenced by the descriptor
     * @param type the type of avatar
     * @return the json object
     */
    private static JSONObject toJson(String fileNameWithExt, ResourceAvatar.Type type) {
        JSONObject jroot = new JSONObject();
        JSONObject jmesh = new JSONObject();
        jmesh.put("path", fileNameWithExt);
        // A fresh random UUID is used each time, so importing the same file twice gives
        // descriptors with different ids.
        jmesh.put("uuid", UUID.randomUUID().toString());
        jroot.put("mesh", jmesh);    
        //anchor/scaling is not added for imported avatars
        return jroot;
    }    
    
    private static void addPreviewImage(File defaultPreview, File targetDir) throws IOException {
        // The preview always goes in under the fixed name preview.png.
        File targetFile = new File(targetDir, "preview.png");
        CopyFile.copy(defaultPreview, targetFile);
    }

}
