package com.peltanor.loadcompare.core.service.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Utility class for consistent progress monitor handling across Load Compare core services.
 * Provides standardized methods for progress monitoring, cancellation checks, and 
 * progress reporting.
 * 
 */
public class ProgressMonitorUtil {

    /**
     * Creates a safe progress monitor that never returns null.
     * If the provided monitor is null, returns a NullProgressMonitor.
     * 
     * @param monitor The progress monitor to check
     * @return A safe progress monitor that can be used without null checks
     */
    public static IProgressMonitor safe(IProgressMonitor monitor) {
        // Callers that pass null get a fresh monitor per call, so no progress is shown and nothing
        // is shared between calls.
        return monitor != null ? monitor : new NullProgressMonitor();
    }

    /**
     * Creates a properly configured SubMonitor for hierarchical progress reporting.
     * 
     * @param monitor The parent progress monitor
     * @param taskName The name of the overall task
     * @param totalWork The total amount of work (recommended: 100 for percentage-based)
     * @return A configured SubMonitor ready for use
     */
    public static SubMonitor createSubMonitor(IProgressMonitor monitor, String taskName, int totalWork) {
        return SubMonitor.convert(safe(monitor), taskName, totalWork);
    }

    /**
     * Null-safe check for cancellation.
     * 
     * @param monitor The progress monitor to check (can be null)
     * @return true if the monitor is non-null and has been canceled
     */
    public static boolean isCanceled(IProgressMonitor monitor) {
    	// A null monitor counts as not canceled, so loops checking it keep running.
    	if (monitor != null && monitor.isCanceled() ) {
    		return true;
    	}
    	return false;
    }

    /**
     * Sets a task name with null-safe handling.
     * 
     * @param monitor The progress monitor
     * @param taskName The task name to set (can be null)
     */
    public static void setTaskName(IProgressMonitor monitor, String taskName) {

    	if (monitor != null && taskName != null) {
            monitor.setTaskName(taskName);
        }

    }

    /**
     * Sets a subtask with null-safe handling.
     * 
     * @param monitor The progress monitor
     * @param subTaskName The subtask name to set (can be null)
     */
    public static void subTask(IProgressMonitor monitor, String subTaskName) {
    	if (monitor != null && subTaskName != null) {
            monitor.subTask(subTaskName);
        }
    }

    /**
     * Reports work completion with bounds checking.
     * 
     * @param monitor The progress monitor
     * @param work The amount of work completed
     */
    public static void worked(IProgressMonitor monitor, int work) {
        // Zero or negative work is dropped rather than passed to the monitor.
        if (monitor != null && work > 0) {
            monitor.worked(work);
        }
    }

    /**
     * Completes a progress monitor with null-safe handling.
     * 
     * @param monitor The progress monitor to complete
     */
    public static void done(IProgressMonitor monitor) {
        if (monitor != null) {
            monitor.done();
        }
    }

    /**
     * Creates a percentage-based progress monitor for operations where specific
     * total work units are not known in advance.
     * 
     * @param monitor The parent progress monitor
     * @param taskName The task name
     * @return A PercentageProgressMonitor wrapper
     */
    public static PercentageProgressMonitor createPercentageMonitor(IProgressMonitor monitor, String taskName) {
        return new PercentageProgressMonitor(safe(monitor), taskName);
    }

    /**
     * Wrapper class for percentage-based progress monitoring.
     */
    public static class PercentageProgressMonitor {
        /**
         * Keeps its own completed count so the task name can show a percentage; totalWork stays
         * 100 until beginTask is called.
         */
        private final IProgressMonitor monitor;
        private final String baseTaskName;
        private int totalWork;
        private int workCompleted;

        private PercentageProgressMonitor(IProgressMonitor monitor, String baseTaskName) {
            this.monitor = monitor;
            this.baseTaskName = baseTaskName != null ? baseTaskName : "Processing";
            this.totalWork = 100;
            this.workCompleted = 0;
        }

        /**
         * Sets the total amount of work for this monitor.
         * 
         * @param totalWork The total work amount
         */
        public void beginTask(int totalWork) {
            // At least 1 so the percentage divisions below never divide by zero.
            this.totalWork = Math.max(1, totalWork);
            this.workCompleted = 0;
            this.monitor.beginTask(baseTaskName + " (0%)", this.totalWork);
        }

        /**
         * Reports completion of some work with percentage calculation.
         * 
         * @param work The amount of work completed
         */
        public void worked(int work) {
            // Completed work is capped at totalWork so the label never exceeds 100%. Integer
            // division rounds down: 1 of 3 units shows 33%.
            this.workCompleted = Math.min(this.workCompleted + work, this.totalWork);
            int percentage = (this.workCompleted * 100) / this.totalWork;
            this.monitor.setTaskName(baseTaskName + " (" + percentage + "%)");
            this.monitor.worked(work);
        }

        /**
         * Sets the completion as a percentage.
         * 
         * @param percentage The completion percentage (0-100)
         */
        public void setPercentage(int percentage) {
            percentage = Math.max(0, Math.min(100, percentage));
            // Converts a percentage to work units, e.g. 40% of 250 units is 100; only the
            // difference from work already reported is sent.
            int targetWork = (percentage * this.totalWork) / 100;
            int workToReport = targetWork - this.workCompleted;

            // Progress only moves forward; a percentage below the current one is ignored.
            if (workToReport > 0) {
                worked(workToReport);
            }
        }

        /**
         * Checks if the operation has been canceled.
         * 
         * @return true if canceled
         */
        public boolean isCanceled() {
            return this.monitor.isCanceled();
        }

        /**
         * Sets a subtask message.
         * 
         * @param subTaskName The subtask name
         */
        public void subTask(String subTaskName) {
            this.monitor.subTask(subTaskName);
        }

        /**
         * Marks the operation as complete.
         */
        public void done() {
            // Reports any remaining work first so the label reads 100% before done.
            setPercentage(100);
            this.monitor.done();
        }
    }

    /**
     * Creates a composite progress monitor that can handle multiple sub-operations
     * with different weights/priorities.
     * 
     * @param monitor The parent monitor
     * @param taskName The overall task name
     * @param subOperations Array of sub-operations with their relative weights
     * @return A CompositeProgressMonitor
     */
    public static CompositeProgressMonitor createCompositeMonitor(IProgressMonitor monitor, String taskName, SubOperation... subOperations) {
        return new CompositeProgressMonitor(safe(monitor), taskName, subOperations);
    }

    /**
     * Represents a sub-operation with a name and relative weight for composite monitoring.
     */
    public static class SubOperation {
        private final String name;
        private final int weight;

        public SubOperation(String name, int weight) {
            this.name = name;
            // Weights below 1 become 1 so every sub-operation gets a share of the bar.
            this.weight = Math.max(1, weight);
        }

        public String getName() { return name; }
        public int getWeight() { return weight; }
    }

    /**
     * Composite progress monitor that manages multiple sub-operations with different weights.
     */
    public static class CompositeProgressMonitor {
        private final SubMonitor monitor;
        private final SubOperation[] subOperations;
        private final int totalWeight;
        private int currentOperationIndex;

        private CompositeProgressMonitor(IProgressMonitor monitor, String taskName, SubOperation[] subOperations) {
            this.subOperations = subOperations != null ? subOperations : new SubOperation[0];
            // Must follow the assignment of subOperations, which calculateTotalWeight reads.
            this.totalWeight = calculateTotalWeight();
            this.monitor = SubMonitor.convert(monitor, taskName, this.totalWeight);
            this.currentOperationIndex = 0;
        }

        private int calculateTotalWeight() {
            int total = 0;
            for (SubOperation op : this.subOperations) {
                total += op.getWeight();
            }
            // At least 1 so an empty array still gives SubMonitor positive work. Example: weights
            // 2, 3 and 5 total 10, so the second operation takes 30% of the bar.
            return Math.max(1, total);
        }

        /**
         * Moves to the next sub-operation and returns a child monitor for it.
         * 
         * @return SubMonitor for the next sub-operation
         */
        public SubMonitor nextSubOperation() {
            // Past the last operation a zero-work child is returned, so callers need no bounds
            // check.
            if (this.currentOperationIndex >= this.subOperations.length) {
                return this.monitor.newChild(0); // No more operations
            }

            // The index advances here, so the current operation is always the one at index minus
            // 1.
            SubOperation operation = this.subOperations[this.currentOperationIndex++];
            this.monitor.setTaskName(operation.getName());
            return this.monitor.newChild(operation.getWeight());
        }

        /**
         * Reports the weight of the current sub-operation as completed work.
         */
        public void skipCurrentSubOperation() {
            // Does nothing before the first nextSubOperation or when there are no operations.
            if (this.currentOperationIndex > 0 && this.currentOperationIndex <= this.subOperations.length) {
                SubOperation operation = this.subOperations[this.currentOperationIndex - 1];
                this.monitor.worked(operation.getWeight());
            }
        }

        /**
         * Gets the name of the current sub-operation.
         * 
         * @return Current operation name, or null if no current operation
         */
        public String getCurrentOperationName() {
            if (this.currentOperationIndex > 0 && this.currentOperationIndex <= this.subOperations.length) {
                return this.subOperations[this.currentOperationIndex - 1].getName();
            }
            return null;
        }

        /**
         * Checks if there are more sub-operations to process.
         * 
         * @return true if more operations are available
         */
        public boolean hasMoreOperations() {
            return this.currentOperationIndex < this.subOperations.length;
        }

        /**
         * Checks if the parent operation has been canceled.
         * 
         * @return true if canceled
         */
        public boolean isCanceled() {
            return this.monitor.isCanceled();
        }

        /**
         * Completes all remaining work and marks the composite operation as done.
         */
        public void done() {
            this.monitor.done();
        }
    }
}
