/*
 * Builds input and output file paths for a run by appending fixed suffixes to a root file name
 * inside a given directory. Every getter concatenates rootFn with one SUFFIX_ constant and wraps
 * the result in a File, and nothing touches the file system, so the files need not exist. Only the
 * views and geometry getters choose the directory: they place the file one level up when a run has
 * more than one variation, so all variations share it.
 */
package common.io;

import java.io.File;

public class FileUtil {
	/**
	 * Each suffix carries its own leading underscore or dot because getters join it to rootFn with
	 * no separator; for example, rootFn "case" and SUFFIX_DOORS give "case_doors.csv".
	 */
	public static final String SUFFIX_DOORS                         = "_doors.csv";
	public static final String SUFFIX_ROOMS                         = "_rooms.csv";
	public static final String SUFFIX_OCCUPANTS                     = "_occupants.csv";
	public static final String SUFFIX_OCCUPANTS_DETAILED            = "_occupants_detailed.csv";
	public static final String SUFFIX_SD_TRANSIENT                  = "_sd_transient.csv";
	public static final String SUFFIX_SD_ACCUMULATED                = "_sd_accumulated.csv";
	public static final String SUFFIX_GROUP_INFO                    = "_groups.csv";
	public static final String SUFFIX_ATTRACTORS                    = "_triggers.csv";
    public static final String SUFFIX_OCCTARGETS                    = "_occtargets.csv";
    public static final String SUFFIX_DT_INFO                       = "_dt.csv";
    public static final String SUFFIX_OCCUPANT_PARAMS               = "_occupant_params.csv";
    public static final String SUFFIX_REGIONS                       = "_measurement-regions.csv";
	/**
	 * getOccFn appends this suffix unchanged, so the {id} placeholder stays literally in the
	 * returned name, and any per-occupant substitution has to happen on that name.
	 */
	public static final String SUFFIX_OCCUPANTS_INDIVIDUAL          = "_occupant_{id}.csv";
	public static final String SUFFIX_SUMMARY                       = "_summary.txt";
	public static final String SUFFIX_SUMMARY_JSON                  = "_summary.json";
	public static final String SUFFIX_PERFORMANCE                   = "_performance.txt";
	public static final String SUFFIX_STUCK                         = "_stuck.txt";
	/**
	 * The next four suffixes are bare extensions, so the results, history and geometry files use
	 * rootFn as their whole base name, e.g. "case.pfr".
	 */
	public static final String SUFFIX_RESULTS                       = ".pfr";
    public static final String SUFFIX_OCC_HISTORY                   = ".pfd";
    public static final String SUFFIX_GEOM_HISTORY                  = ".pfg";
    public static final String SUFFIX_GEOM                          = ".geom";
    public static final String SUFFIX_VIEWS                         = "_views.json";
	public static final String SUFFIX_DOORS_JSON                    = "_doors.json";
	public static final String SUFFIX_MEASUREMENT_REGIONS_JSON      = "_measurement-regions.json";
	public static final String SUFFIX_ROOMS_JSON                    = "_rooms.json";
	public static final String SUFFIX_SD_TRANSIENT_JSON             = "_sd_transient.json";
	public static final String SUFFIX_SD_ACCUMULATED_JSON           = "_sd_accumulated.json";
	public static final String SUFFIX_OCC_TARGETS_JSON              = "_occtargets.json";
	public static final String SUFFIX_ATTRACTORS_JSON               = "_triggers.json";
	public static final String SUFFIX_OCC_PARAMS_JSON               = "_occupant_params.json";
    public static final String SUFFIX_OCC_CUMMULATIVE_JSON          = "_occupants.json";
	public static final String SUFFIX_OCC_INDIVIDUAL_JSON           = "_occupant_{id}.json";
	public static final String SUFFIX_OCC_DETAILED_JSON             = "_occupants_detailed.json";
	public static final String SUFFIX_COMBINED_JSON                 = "_out.json";
	public static final String SUFFIX_GROUPS_JSON                   = "_groups.json";
    public static final String SUFFIX_SIMULATIONS                   = "_simulations.json";
    
    /**
     * The input file gets a plain .txt extension built inline rather than taken from a constant.
     */
    public static File getInputFn(File dir, String rootFn){
    	return new File(dir, rootFn + ".txt");
    }
    
    /**
     * With variationCount above 1 the file goes into dir's parent, so variations share one views
     * file. For example, dir "runs/v2", sharedRootFn "model" and count 3 give
     * "runs/model_views.json", while count 1, 0 or any negative gives "runs/v2/model_views.json".
     * If dir has no parent, getParent returns null and File resolves the name relative to the
     * working directory.
     */
    public static File getViewsFn(File dir, String sharedRootFn, int variationCount) {
    	if(variationCount > 1) {
    		return new File(dir.getParent(), sharedRootFn + SUFFIX_VIEWS);
    	}else {
    		return new File(dir, sharedRootFn + SUFFIX_VIEWS);
    	}
    }
    
    /**
     * Room data is stored under the _rooms.csv suffix even though the getter speaks of nodes.
     */
    public static File getNodesFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_ROOMS);
    }
    
    public static File getDoorsFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_DOORS);
    }
    
    public static File getRegionsFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_REGIONS);
    }
    
    /**
     * Gives the combined occupants CSV; getOccFn below gives the per-occupant template name
     * instead.
     */
    public static File getOccsFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_OCCUPANTS);
    }

    public static File getOccsDetailedFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_OCCUPANTS_DETAILED);
    }
    
    public static File getOccParamsFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_OCCUPANT_PARAMS);
    }
    
    public static File getOccFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_OCCUPANTS_INDIVIDUAL);
    }
    
    public static File getResultsFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_RESULTS);
    }

    /**
     * Returns the directory-plus-root path with no suffix at all, leaving callers to add their own
     * endings.
     */
    public static File getSnapshotBase(File dir, String rootFn){
        return new File(dir, rootFn);
    }
    
    public static File getOccHistFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_OCC_HISTORY);
    }
    
    public static File getGeomHistFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_GEOM_HISTORY);
    }
    
    public static File getSummaryFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_SUMMARY);
    }

    public static File getSummaryJsonFn(File dir, String rootFn){
        return new File(dir, rootFn + SUFFIX_SUMMARY_JSON);
    }
    
    public static File getPerformanceFn(File dir, String rootFn){
    	return new File(dir, rootFn + SUFFIX_PERFORMANCE);
    }
    
    /**
     * Follows the same parent-directory rule as getViewsFn, but with the .geom suffix.
     */
    public static File getVisFn(File dir, String sharedRootFn, int variationCount){
        if(variationCount > 1) {
            return new File(dir.getParent(), sharedRootFn + SUFFIX_GEOM);
        }else {
            return new File(dir, sharedRootFn + SUFFIX_GEOM);
        }
    }

    public static File getCombinedJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_COMBINED_JSON);
    }

    public static File getDoorsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_DOORS_JSON);
    }

    public static File getMeasurementRegionsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_MEASUREMENT_REGIONS_JSON);
    }

    public static File getRoomsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_ROOMS_JSON);
    }

    public static File getSdTransientJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_SD_TRANSIENT_JSON);
    }

    public static File getOccTargetsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCC_TARGETS_JSON);
    }

    public static File getAttractorsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_ATTRACTORS_JSON);
    }

    public static File getOccParamsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCC_PARAMS_JSON);
    }

    public static File getOccDetailedJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCC_DETAILED_JSON);
    }

    public static File getGroupsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_GROUPS_JSON);
    }

    /**
     * Generic form of the getters above; constants with no dedicated getter, such as SUFFIX_STUCK
     * or SUFFIX_SIMULATIONS, can be joined to rootFn here in the same way.
     */
    public static File getSuffixFn(File dir, String rootFn, String suffix) {
        return new File(dir, rootFn + suffix);
    }
}
