// Replacement for the outside framework's thunderheadeng.dependencies.IDirectDependent, holding only the members the program calls.
package thunderheadeng.dependencies;

/** An object that lists its own dependencies on other objects of the domain. */
public interface IDirectDependent<MedT> {
	public void takeDepSnapshot(DepList<MedT> deps);
}
