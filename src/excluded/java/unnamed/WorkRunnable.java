/*
 * Runs a subclass's doWork and records either success or the thrown Throwable in a shared
 * OperationResult, so callers can observe the outcome. The static cancelWorkRecursive sets a work
 * item and all its transitive dependents to state 6 in the database, skipping those in state 3 or
 * 4. It then stops any live worker for the root id under the processor lock and tells each
 * scheduler to cancel that id.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

import java.util.LinkedList;
import java.util.List;

/**
 * Base for runnables whose outcome, success or failure, is recorded in {@link #resultFuture}.
 */
public abstract class WorkRunnable implements Runnable {

    public final OperationResult resultFuture = new OperationResult();

    /**
     * Cancels the given work and, breadth first, all work that depends on it.
     */
    public static void cancelWorkRecursive(WorkEngine workManager, String workSpecId) {
        WorkDatabase workDatabase = workManager.workDatabase;
        WorkStateDao workSpecDao = workDatabase.n();
        WorkDependencyDao dependencyDao = workDatabase.f();

        LinkedList<String> idsToProcess = new LinkedList<>();
        idsToProcess.add(workSpecId);
        // There is no visited set, so an id reachable through several parents is processed once
        // per path.
        while (!idsToProcess.isEmpty()) {
            String id = idsToProcess.remove();
            int currentState = workSpecDao.getState(id);
            // Items already in state 3 or 4 keep their state; every other item is set to 6.
            if (currentState != 3 && currentState != 4) {
                workSpecDao.setState(6, id);
            }

            List<String> childIds = dependencyDao.getDependentIds(id);
            idsToProcess.addAll(childIds);
        }
        WorkProcessor processor = workManager.processor;
        // Only the root id reaches the processor and schedulers; dependents are affected only
        // through their stored state.
        synchronized (processor.lock) {
            WorkLogger.get().log(WorkProcessor.TAG, "Processor cancelling " + workSpecId);
            processor.cancelledIds.add(workSpecId);
            WorkerTask remove = (WorkerTask) processor.foregroundWorkers.remove(workSpecId);
            // The foreground map is checked first, and the enqueued map only if that misses; only
            // a foreground removal triggers onForegroundWorkRemoved.
            boolean fgRunning = (remove != null);
            if (remove == null) {
                remove = (WorkerTask) processor.enqueuedWorkers.remove(workSpecId);
            }
            WorkProcessor.interruptWorker(workSpecId, remove);
            if (fgRunning) {
                processor.onForegroundWorkRemoved();
            }
        }
        for (WorkScheduler scheduler : (List<WorkScheduler>) workManager.schedulers) {
            scheduler.cancel(workSpecId);
        }
    }

    @Override
    public final void run() {
        OperationResult futureResult = resultFuture;
        // Catching Throwable records errors as well as exceptions as a failure instead of letting
        // them propagate out of run.
        try {
            doWork();
            futureResult.setState(OperationResult.SUCCESS);
        } catch (Throwable exception) {
            futureResult.setState(new OperationFailure(exception));
        }
    }

    public abstract void doWork();
}
