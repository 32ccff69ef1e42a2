/*
 * Works out where one scenario variation's simulation output lives on disk. The constructor stores
 * the inputs, resolves the current layout into current, then tries each alternate resolver in turn
 * and keeps only those that return a result in legacies. All three layouts share the application's
 * temp data directory for KB files. An InvalidPathException is rethrown as IOException.
 * ResolvedOutputDir then derives individual file paths from a directory and a basename.
 */
package merlin.data.scenario;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import merlin.actions.InfernoUtil;

import thunderheadeng.gui.Application;

public class SimOutputDir {
    /**
     * Holds the constructor inputs for the accessor methods below.
     */
    private final SimOutputDesc d_desc;

    public final ResolvedOutputDir current;
    /**
     * Unmodifiable. It holds the resolve2024_2Output result first, then the resolvePre2024_2Output
     * result, each only when that layout applies.
     */
    public final List<ResolvedOutputDir> legacies;

    public SimOutputDir(String pthFileName, String scenarioName,
                        int scenarioCount, int variationIndex, int variationCount) throws IOException {
        try {
            this.d_desc = new SimOutputDesc(pthFileName, scenarioName,
                    scenarioCount, variationIndex, variationCount);
            final Path kbOutputDir = Path.of(Application.getTempAppDataDir());
            this.current = resolve2025_1Output(d_desc, kbOutputDir);
            final List<ResolvedOutputDir> legacyDirs = new ArrayList<>();
            // A resolver returns null when its layout does not fit the description, and the result
            // is then skipped.
            Consumer<BiFunction<SimOutputDesc, Path, ResolvedOutputDir>> tryLegacyDir = resolver -> {
                ResolvedOutputDir resolved = resolver.apply(d_desc, kbOutputDir);
                if (resolved != null) {
                    legacyDirs.add(resolved);
                }
            };
            tryLegacyDir.accept(SimOutputDir::resolve2024_2Output);
            tryLegacyDir.accept(SimOutputDir::resolvePre2024_2Output);
            this.legacies = Collections.unmodifiableList(legacyDirs);
        } catch (InvalidPathException e) {
            throw new IOException(e);
        }
    }

    public String pthFileName() {
        return this.d_desc.pthFileName;
    }

    public String scenarioName() {
        return this.d_desc.scenarioName;
    }

    public int scenarioCount() {
        return this.d_desc.scenarioCount;
    }

    public int variationIndex() {
        return this.d_desc.variationIndex;
    }

    public int variationCount() {
        return this.d_desc.variationCount;
    }

    public static record ResolvedOutputDir(Path outputDir,
                                           Path outputFileBasename,
                                           Path sharedOutputFileBasename,
                                           Path visualizationFile,
                                           Path kbOutputDir) {
        /**
         * Appends suffix to the basename as text rather than as a path segment. For example,
         * basename "run" with ".pfr" gives outputDir/run.pfr.
         */
        public Path getFilePath(Path suffix) {
            return outputDir.resolve(outputFileBasename.toString() + suffix.toString());
        }

        public Path getSnapshotFile() {
            return getFilePath(Path.of(".snapshot"));
        }

        public Path getResultsFile() {
            return getFilePath(Path.of(".pfr"));
        }

        /**
         * The KB file sits in the shared temp directory, not in outputDir.
         */
        public Path getKBPath() {
            return kbOutputDir.resolve(outputFileBasename.toString() + ".kb");
        }

        /**
         * Names a sibling of outputDir after it. For example, dir/run_S gives dir/run_S.pth.
         */
        public Path getEquivalentPthFile() {
            return outputDir.getParent().resolve(
                    outputDir.getFileName().toString() + ".pth"
            );
        }
    }

    private static record SimOutputDesc(String pthFileName,
                                        String scenarioName,
                                        int scenarioCount,
                                        int variationIndex,
                                        int variationCount) {
    }

    /**
     * With root name R, scenario S, two scenarios and three variations at index 1, this yields
     * output dir parent/R/R_S/R_S_2 with basename R_S_2, shared basename R_S and visualization
     * file parent/R/R_S/R_S.pfrv. With one scenario and one variation, everything resolves to
     * parent/R with basename R.
     */
    private static ResolvedOutputDir resolve2025_1Output(SimOutputDesc desc,
                                                         Path kbOutputDir) {
        final Path pthParentPath = Paths.get(desc.pthFileName).getParent();
        final Path pthBaseName = Path.of(InfernoUtil.rootFn(desc.pthFileName));
        final String scenarioDirName = ScenarioUtil.scenarioDirectoryName(desc.scenarioName);
        final Path scenarioDir;
        if (desc.scenarioCount > 1) {
            scenarioDir = pthParentPath.resolve(pthBaseName).resolve(String.format("%s_%s",
                    pthBaseName, scenarioDirName));
        } else {
            scenarioDir = pthParentPath.resolve(pthBaseName);
        }
        final Path variationDir;
        if (desc.variationCount > 1) {
            variationDir = scenarioDir.resolve(String.format("%s_%s_%d",
                    pthBaseName, scenarioDirName, desc.variationIndex + 1));
        } else {
            variationDir = scenarioDir;
        }
        final Path visFilePath = scenarioDir.resolve(scenarioDir.getFileName().toString() + ".pfrv");
        return new ResolvedOutputDir(variationDir, variationDir.getFileName(),
                scenarioDir.getFileName(), visFilePath, kbOutputDir);
    }

    /**
     * Applies only with at most one variation. Multiple scenarios use parent/R/S, and a single
     * scenario uses parent/R. The basename is always R.
     */
    private static ResolvedOutputDir resolve2024_2Output(SimOutputDesc desc,
                                                         Path kbOutputDir) {
        if (desc.variationCount > 1) {
            return null;
        }
        final Path pthParentPath = Paths.get(desc.pthFileName).getParent();
        final Path pthBaseName = Path.of(InfernoUtil.rootFn(desc.pthFileName));
        final String scenarioDirName = ScenarioUtil.scenarioDirectoryName(desc.scenarioName);
        final Path scenarioDir;
        if (desc.scenarioCount > 1) {
            scenarioDir = pthParentPath.resolve(pthBaseName).resolve(scenarioDirName);
        } else {
            scenarioDir = pthParentPath.resolve(pthBaseName);
        }
        final Path visFilePath = scenarioDir.resolve(pthBaseName + ".pfrv");
        return new ResolvedOutputDir(scenarioDir, pthBaseName,
                pthBaseName, visFilePath, kbOutputDir);

    }

    /**
     * Applies only with a single scenario and a single variation. Output then goes beside the .pth
     * file, with basename R.
     */
    private static ResolvedOutputDir resolvePre2024_2Output(SimOutputDesc desc,
                                                            Path kbOutputDir) {
        if (desc.scenarioCount <= 1 && desc.variationCount <= 1) {
            final Path outpurDir = Paths.get(desc.pthFileName).getParent();
            final Path outputFileBasename = Paths.get(InfernoUtil.rootFn(desc.pthFileName));
            final Path visFilePath = outpurDir.resolve(outputFileBasename + ".pfrv");
            return new ResolvedOutputDir(outpurDir, outputFileBasename,
                    outputFileBasename, visFilePath, kbOutputDir);
        }
        return null;
    }
}
