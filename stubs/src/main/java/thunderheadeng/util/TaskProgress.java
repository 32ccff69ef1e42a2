// Replacement for the outside framework's thunderheadeng.util.TaskProgress, holding only the members the program calls.
package thunderheadeng.util;

/** The progress of a long task, which the program hands to whoever runs the task. */
public class TaskProgress {
}
