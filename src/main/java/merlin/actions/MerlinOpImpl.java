package merlin.actions;

import java.util.function.BiConsumer;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/** An operation given as a function of the application and its model. */
public class MerlinOpImpl extends AMerlinOp {
	private final BiConsumer<MerlinApp, MerlinData> d_run;

	public MerlinOpImpl(BiConsumer<MerlinApp, MerlinData> run) {
		d_run = run;
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		d_run.accept(app, md);
	}
}
