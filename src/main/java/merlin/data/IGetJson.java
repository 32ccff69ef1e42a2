package merlin.data;

/** An object that gives a snippet of the simulator's JSON input. */
public interface IGetJson {
	public String getJson();
}
