/*
 * Callback contract for an iterator process run. Each method is handed the process that fired it,
 * so one listener can serve several runs. Calls report the start, progress, pause changes,
 * warnings, and a failure, cancel or success.
 */
package de.renlezo.generalclasses.bl;

/**
 * Told by EasyIteratorProcess of each step of its run.
 */
public interface EasyIteratorProcessListener<K> {

    void processStarted(EasyIteratorProcess<K> process);

    void processProgressChanged(EasyIteratorProcess<K> process, long numberOfSteps, long numberOfStepsDone, double percentDone);

    void processPausedChanged(EasyIteratorProcess<K> process, boolean paused);

    void processWarningOccured(EasyIteratorProcess<K> process, String warning);

    void processFailed(EasyIteratorProcess<K> process, Exception e);

    void processWasCanceled(EasyIteratorProcess<K> process);

    void processFinishedSuccessfully(EasyIteratorProcess<K> process);
}
