package merlin.actions;

import java.util.List;
import java.util.function.Function;

import inferno.sim.Engine;

import merlin.Intl;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.RunSimDlg;

import org.jscience.physics.units.SI;

import thunderheadeng.util.Global;
import thunderheadeng.util.TeciProps;

/**
 * Runs simulations, one after another, in a thread of their own: each opens its engine, runs it
 * to the end and reports progress to the callback (the run dialog).
 */
public final class RunInferno {
	private RunInferno() {
	}

	/** A simulation to run: where its output goes, how its engine is opened and what follows its end. */
	public static class InfernoData {
		public final SimOutputDir outDir;
		public final Function<RunSimDlg, Engine> openEngine;
		public final Runnable afterRun;

		public InfernoData(SimOutputDir outDir, Function<RunSimDlg, Engine> openEngine, Runnable afterRun) {
			this.outDir = outDir;
			this.openEngine = openEngine;
			this.afterRun = afterRun;
		}
	}

	/** Told of the progress of the runs (from the runs' thread). */
	public interface IRunCallback {
		/** A run starts (index among count runs). */
		public void started(InfernoData data, int index, int count);

		/** The run reached the simulation time (seconds). */
		public void progress(InfernoData data, double time);

		/** A message for the log. */
		public void log(String message);

		/** The runs ended (all of them, or cancelled, or failed). */
		public void finished(boolean completed);
	}

	/** Controls the runs once they started. */
	public interface IRunApi {
		/** Stops the runs after the one under way. */
		public void cancel();

		public boolean isCancelled();

		public boolean isDone();
	}

	/**
	 * Starts the runs; answers their control. afterAll (when given) runs once every run completed.
	 * prefs are the application's preferences the runs are made with.
	 */
	public static IRunApi run(RunSimDlg dlg, IRunCallback callback, TeciProps prefs, List<InfernoData> runs, Runnable afterAll) {
		Api api = new Api();
		Thread thr = new Thread(() -> {
			boolean completed = false;
			try {
				for (int i = 0; i < runs.size(); i++) {
					if (api.isCancelled())
						break;
					InfernoData data = runs.get(i);
					callback.started(data, i, runs.size());
					callback.log(String.format(Intl.intl("Running %s"),
							ScenarioUtil.formatScenarioAndVariation(data.outDir.scenarioName(), data.outDir.variationIndex(), data.outDir.variationCount())));
					Engine engine = data.openEngine.apply(dlg);
					if (engine == null) {
						callback.log(Intl.intl("The simulation could not be started."));
						return;
					}
					engine.run(t -> {
						api.d_lastTime = t;
						callback.progress(data, t);
					});
					data.afterRun.run();
					callback.log(String.format(Intl.intl("Simulation ended at %s."), Global.format(api.d_lastTime, SI.SECOND)));
				}
				completed = !api.isCancelled();
				if (completed && afterAll != null)
					afterAll.run();
			}
			catch (RuntimeException e) {
				callback.log(String.format(Intl.intl("Error: %s"), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getSimpleName()));
			}
			finally {
				api.d_done = true;
				callback.finished(completed);
			}
		}, "Simulation");
		thr.setDaemon(true);
		thr.start();
		return api;
	}

	private static final class Api implements IRunApi {
		private volatile boolean d_cancelled;
		private volatile boolean d_done;
		private volatile double d_lastTime;

		@Override
		public void cancel() {
			d_cancelled = true;
		}

		@Override
		public boolean isCancelled() {
			return d_cancelled;
		}

		@Override
		public boolean isDone() {
			return d_done;
		}
	}
}
