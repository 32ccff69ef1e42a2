// Replacement for the outside framework's thunderheadeng.geometry.ShapeUtil, holding only the members the program calls.
package thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Writes shapes to object streams as their paths; an Area reads back as an Area. */
public final class ShapeUtil {
	private ShapeUtil() {
	}

	public static void writeShape(ObjectOutputStream oos, Shape shape) throws IOException {
		oos.writeBoolean(shape instanceof Area);
		oos.writeObject(new SerPathIterator(shape.getPathIterator(null)));
	}

	public static Shape readShape(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		boolean area = ois.readBoolean();
		SerPathIterator path = (SerPathIterator) ois.readObject();
		return area ? new Area(path.toPath()) : path.toPath();
	}
}
