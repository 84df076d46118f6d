/*
 * Callback contract for a process; unlike EasyIteratorProcessListener, its methods carry no
 * process argument to tell runs apart.
 */
package de.renlezo.generalclasses.bl;

/**
 * Told by EasyProcess of its progress, a pause, a cancel, its finish and an exception.
 */
public interface EasyProcessListener {

    void processProgressChanged(long numberOfSteps, long numberOfStepsDone, double percentDone);

    void processPausedChanged(boolean paused);

    void processWasCanceled();

    void processFinished();

    void processFailed(Exception exception);
}
