package de.renlezo.generalclasses.bl;

/**
 * Told by EasyProcess of its progress, a pause and a cancel.
 */
public interface EasyProcessListener {

    void processProgressChanged(long numberOfSteps, long numberOfStepsDone, double percentDone);

    void processPausedChanged(boolean paused);

    void processWasCanceled();
}
