/*
 * Places a chosen PNG or JPEG image as a background image on the active floor. It loads the file
 * and asks in one dialog for two pixel points, the model distance between them and the model
 * position of point A. It checks the entries and adds a BGImage, scaled and anchored from them, to
 * the end of the model's images as one selected undo step. The anchor's height is not entered: it
 * comes from the active floor's working z.
 */
package merlin.actions;

import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.geom.Geometry;

import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * File &gt; Import Background Image: a PNG or JPEG image placed on the active floor by two points of
 * the image (in pixels from its lower left corner), the distance between them in the model and the
 * model point of the first; the image keeps its orientation.
 */
public class ImportBGImage extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ImportBGImage(),
			Intl.intl("Import &Background Image...,-,Place an image on the active floor"));

	@Override
	public void run(MerlinApp app, MerlinData md) {
		JFrame parent = app.getActiveFrame();
		// The chooser opens in the stored open directory; this action reads that preference but
		// does not store the chosen folder.
		JFileChooser fc = new JFileChooser(MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF));
		fc.setFileFilter(new FileNameExtensionFilter(Intl.intl("Images (*.png, *.jpg, *.jpeg)"), "png", "jpg", "jpeg"));
		if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return;
		File file = fc.getSelectedFile();
		Image image;
		try {
			// A read failure is shown as an error and the action ends with the model unchanged.
			image = ImageManager.getImage(file.getPath(), 4, 0);
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(parent, String.format(Intl.intl("The image could not be read:\n%s"), e.getLocalizedMessage()),
					Intl.intl("Import Background Image"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Defaults put A at pixel (0, 0) and B at (width, 0) on the bottom edge, with a distance
		// of width/100 m: an 800-pixel-wide image gives 8.0 m, or 100 pixels per metre, with A at
		// the model origin.
		JTextField ax = new JTextField("0", 6), ay = new JTextField("0", 6), bx = new JTextField(String.valueOf(image.getWidth()), 6),
				by = new JTextField("0", 6), dist = new JTextField(String.valueOf(image.getWidth() / 100.0), 6), mx = new JTextField("0", 6),
				my = new JTextField("0", 6);
		// The three-column grid fills row by row as label, X, Y; the empty label in the distance
		// row pads its third column.
		JPanel panel = new JPanel(new GridLayout(0, 3, 6, 4));
		panel.add(new JLabel(String.format(Intl.intl("Image of %d x %d pixels:"), image.getWidth(), image.getHeight())));
		panel.add(new JLabel("X"));
		panel.add(new JLabel("Y"));
		panel.add(new JLabel(Intl.intl("Point A in the image (pixels):")));
		panel.add(ax);
		panel.add(ay);
		panel.add(new JLabel(Intl.intl("Point B in the image (pixels):")));
		panel.add(bx);
		panel.add(by);
		panel.add(new JLabel(Intl.intl("Distance from A to B (m):")));
		panel.add(dist);
		panel.add(new JLabel());
		panel.add(new JLabel(Intl.intl("Point A in the model (m):")));
		panel.add(mx);
		panel.add(my);
		if (JOptionPane.showConfirmDialog(parent, panel, Intl.intl("Place Background Image"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		Point2d a, b;
		double d;
		Point3d anchor;
		// If any field fails to parse, a is set to null so that the warning below is shown.
		try {
			a = new Point2d(num(ax), num(ay));
			b = new Point2d(num(bx), num(by));
			d = num(dist);
			anchor = new Point3d(num(mx), num(my), md.activeFloor().getWorkingZ().getValue(Geometry.LENGTH_UNIT));
		}
		catch (NumberFormatException e) {
			d = 0;
			a = b = null;
			anchor = null;
		}
		// !(d > 0) refuses zero, negative values and NaN, since any comparison with NaN is false;
		// equal points are refused as well.
		if (a == null || a.equals(b) || !(d > 0)) {
			JOptionPane.showMessageDialog(parent, Intl.intl("Points A and B must differ and their distance must be a number above 0."),
					Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		BGImage bg = new BGImage(file.getPath(), image);
		bg.setTransformInfo(a, new UnitPoint3D(anchor, Geometry.LENGTH_UNIT), a, b, new UnitDouble(d, Geometry.LENGTH_UNIT), null);
		String undoName = Intl.intl("Import Background Image");
		// The image is appended after the existing images and made the selection, all inside one
		// undo step under the write lock.
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(undoName);
			Undo.insertUndoEntry_restoreSelection(md);
			AddObject.add(md, md.images, md.images.size(), bg);
			md.selection.set(bg);
			Undo.end(md);
		}
	}

	/**
	 * Surrounding spaces are trimmed; empty or non-numeric text throws NumberFormatException,
	 * which run catches.
	 */
	private static double num(JTextField f) {
		return Double.parseDouble(f.getText().trim());
	}
}
