/*
 * Runs a list of items through subclass hooks on a worker thread and reports to a listener as it
 * goes. start() records the start time and launches the inner thread. That thread calls init() for
 * the items, then processStep() per item, then afterAllSteps() at the end, on cancel or after a
 * failed step. Between steps, update() stores the count, applies the cancel and pause flags set
 * from other threads, sleeps the configured delay and sends throttled progress. The getters read
 * the shared counters, flags and exceptions, so callers can poll status text and time estimates
 * while the thread runs.
 */
package de.renlezo.generalclasses.bl;

import java.util.Iterator;
import java.util.List;

/**
 * Easy multi-threaded process
 * When you want to do tasks that can be executed step by step (such as files in folders)
 * you can use this class to add more functionality.
 * There will be a separate thread for processing steps and the user interface will 
 * get all the features that are part of this class:
 * - listener will receive status updates (progress, paused, warning, finished etc.)
 * - can be paused / unpaused
 * - can be canceled
 * - time remaining can be calculated
 * - has delay option
 * @param K the type of objects that are processed by this process. (e.g. if you process files it can be "File" - that has to be implemented in the {@link #processStep(Object)}) 
 *
 */
public abstract class EasyIteratorProcess<K>{
	
	/**
	 * Created once in the constructor, so start() can be called only once per instance; a second
	 * Thread.start() throws IllegalThreadStateException.
	 */
	private EasyProcessThread thread = null;
	private long numberOfSteps = 0;
	private long numberOfStepsDone = 0;
	/**
	 * Written by cancel(), pause() and unpause() from the caller's thread and polled by the
	 * worker; volatile so the worker sees the change.
	 */
	private volatile boolean wantToCancel = false;
	private volatile boolean wantToPause = false;
	private long delay = 0;
	private double percentDone = 0;
	/**
	 * Starts at 0, so the first update() always sends progress.
	 */
	private long lastProgressUpdateTime = 0;
	private long id = 0;
	/**
	 * Shared counter behind getNextID(); ids start at 1, and equals() compares only this id.
	 */
	private static long lastID = 0;
	/**
	 * Milliseconds spent paused, added by doPause() and addPauseTime(). It is subtracted in
	 * getRunningTime() and added to startTime before the estimate helpers are called.
	 */
	private long pauseTime = 0;
	private Long parentID = null;
	
	private EasyIteratorProcessListener<K> listener;
	
	
	/**
	 * true when paused
	 */
	private boolean paused = false;
	
	private long startTime = 0;
	
	/**
	 * Set before processFailed is sent, so isFinished() is already true inside that callback.
	 */
	private Exception exception = null;
	private Exception warningException = null;
	/**
	 * Keeps only the latest warning; each new one overwrites the previous.
	 */
	private String warningMessage = null;
	
	private boolean finishedSuccessfully = false;
	private String label = null;
	private boolean running = false;
	
	@SuppressWarnings("rawtypes")
	private class EasyProcessThread extends Thread{
		private EasyIteratorProcess<K> task;
		
		public EasyProcessThread(EasyIteratorProcess<K> task) {
			super();
			this.task = task;
		}

		public void run(){
			task.run();
		}
	}
	
	/**
	 * 
	 * @param listener The listener which will get all the informations: progress, exceptions, finished, paused etc.
	 * @param name can be null
	 */
	public EasyIteratorProcess(String name, EasyIteratorProcessListener<K> listener){
		thread = new EasyProcessThread(this);
		this.listener = listener;
		id = getNextID();
		this.name = name;
	}
	
	/**
	 * Synchronized so processes constructed on different threads get distinct ids.
	 */
	private static synchronized long getNextID(){
		lastID++;
		return lastID;
	}

	/**
	 * Called first in the process thread and returns the items to process.
	 * Then processStep() is called for each item.
	 * After all processStep()-methods are done the afterAllSteps()-method gets called
	 */
	public abstract List<K> init() throws Exception;

	public abstract String processStep(K o) throws Exception;

	public abstract void afterAllSteps()throws Exception;

	private final void run(){
		running = true;
		listener.processStarted(this);
		
		List<K> allObjectsToProcess;
		try {
			allObjectsToProcess = init();
		} catch (Exception e) {
			exception = e;
			listener.processFailed(this, exception);
			running = false;
			return;
		}
		
		setNumberOfSteps(allObjectsToProcess.size());
		// An empty list skips the loop: afterAllSteps() runs directly and success is reported with
		// 0 steps.
		if (allObjectsToProcess.size() == 0) {
			try {
				afterAllSteps();
			} catch (Exception e) {
				exception = new Exception("Error after(!) processing all items", e);
				listener.processFailed(this, exception);
				running = false;
				return;
			}
			
			finishedSuccessfully = true;
			listener.processFinishedSuccessfully(this);
			running = false;
			return;
		}
		
		long index = 0;
		// Declared outside the try so the catch can name the item being processed; it is still
		// null if the failure happens before the first item is taken.
		Object object = null;
		try {
			Iterator<K> iter = allObjectsToProcess.iterator();
			while (iter.hasNext()) {
				object = iter.next();
				String stepWarningMessage = processStep((K)object);
				// A non-null return is a warning, not a failure: it goes to the listener and
				// processing continues.
				if (stepWarningMessage != null) {
					warningMessage = stepWarningMessage;
					listener.processWarningOccured(this, warningMessage);
				}
				
				// Counts completed steps, e.g. after the third of 10 items update(3) sets
				// percentDone to 30.0.
				index++;
				boolean continueProcess = update(index);
				// On cancel, afterAllSteps() still runs, but no finished or failed callback
				// follows; processWasCanceled was already sent by update().
				if (!continueProcess) {
					afterAllSteps();
					running = false;
					return;
				}
			}
		} catch (Exception e) {
			
			// A null item shows as null; other items are quoted, e.g. 'a.txt'.
			String objectName = "" + object;
			if(object != null){
				objectName = "'" + objectName + "'";
			}
			
			// Cleanup runs even after a failed step; its own error becomes only a warning, so the
			// step's exception is the one reported as the failure.
			try{
				afterAllSteps();
			}catch(Exception e1){
				warningMessage = "Error in method afterAllSteps() (" + e1.getMessage() + ") which was called because the process has failed";
				listener.processWarningOccured(this, warningMessage);
			}
			
			exception = new Exception("Error while processing item " + objectName, e);
			listener.processFailed(this, exception);
			running = false;
			return;
		}
		
		try {
			afterAllSteps();
		} catch (Exception e) {
			exception = new Exception("Error after(!) processing all items", e);
			listener.processFailed(this, exception);
			running = false;
			return;
		}
		
		finishedSuccessfully = true;
		listener.processFinishedSuccessfully(this);
		
		running = false;
	}

	public boolean wantToCancel(){
		return wantToCancel;
	}

	public boolean wantToPause(){
		return wantToPause;
	}

	public void start(){
		startTime = System.currentTimeMillis();
		thread.start();
	}

	public void cancel(){
		wantToCancel = true;
	}

	public void pause(){
		wantToPause = true;
	}

	public void setDelay(long delay) {
		System.out.println("<DB>EasyProcess.java.setDelay:set delay to " + delay);
		this.delay = Math.max(0, delay);
	}

	/**
	 * Runs on the worker after each step and returns false to stop the loop. The checks go cancel,
	 * then delay, then pause, then progress, so a cancel seen at any of them ends processing
	 * before the next item.
	 */
	private boolean update(long numberOfStepsDone){
		this.numberOfStepsDone = numberOfStepsDone;

		Thread.yield();

		if (wantToCancel){
			listener.processWasCanceled(this);
			return false;
		}

		try{
			// Sleeps one second at a time, checking cancel after each slice, until at least delay
			// ms have passed; an interrupt ends the wait early.
			if (delay > 0){
				long sleepTime = 0;
				while (sleepTime < delay)
				{
					Thread.sleep(1000);
					sleepTime += 1000;
					if (wantToCancel)
					{
						listener.processWasCanceled(this);
						return false;
					}
				}
				if (sleepTime < delay)
				{
					Thread.sleep(delay - sleepTime);
				}
			}
		}
		catch (InterruptedException exc)
		{
		}

		// doPause() blocks until unpause() or cancel(); on cancel it returns with paused still
		// true, so it is cleared here.
		if (wantToPause)
		{
			doPause();
			if (wantToCancel)
			{
				listener.processWasCanceled(this);
				paused = false;
				return false;
			}
		}

		// Guards against dividing by zero; e.g. 25 of 200 steps gives 100 * 25 / 200.0 = 12.5.
		if (numberOfSteps != 0)
		{
			percentDone = 100 * this.numberOfStepsDone / (double) numberOfSteps;
		}
		else
		{
			percentDone = 0;
		}

		// Progress goes to the listener at most about once per second, so fast steps do not flood
		// it.
		if (System.currentTimeMillis() - lastProgressUpdateTime > 1000)
		{
			lastProgressUpdateTime = System.currentTimeMillis();
			listener.processProgressChanged(this, numberOfSteps, this.numberOfStepsDone, percentDone);
		}
		return true;
	}

	public String getInfoText(){
		return getInfoText(true, true);
	}

	/**
	 * Example with 25 of 200 steps done and not paused: "25 / 200  (12%)  ", then the requested
	 * estimates, with the percentage cut off by the int cast. Before a step count exists, only
	 * "running" or "paused" is returned.
	 */
	public String getInfoText(boolean includeEstimatedTimeRemaining, boolean includeEstimatedTimeFinished){
		if (numberOfSteps == 0){
			if (paused){
				return "paused";
			}
			return "running";
		}
		StringBuffer result = new StringBuffer("");
		if (paused){
			result.append("paused  ");
		}
		result.append(numberOfStepsDone + " / " + numberOfSteps);
		result.append("  (" + ((int) percentDone) + "%)  ");
		if (includeEstimatedTimeRemaining){
			result.append("  est. time remaining: " + getEstimatedTimeRemainingString());
		}
		
		if (includeEstimatedTimeFinished){
			result.append("  est. time finished: " + EasyUtil.createTimeFinishedString(startTime + pauseTime, numberOfSteps, numberOfStepsDone));
		}
		return result.toString();
	}

	public String getEstimatedTimeRemainingString(){
		return EasyUtil.createTimeRemainingString(startTime + pauseTime, numberOfSteps, numberOfStepsDone);
	}

	public String getShortEstimatedTimeRemainingString(){
		return EasyUtil.createShortTimeRemainingString(startTime + pauseTime, numberOfSteps, numberOfStepsDone);
	}

	private void setNumberOfSteps(long numberOfSteps){
		this.numberOfSteps = numberOfSteps;
	}

	public long getNumberOfSteps(){
		return numberOfSteps;
	}

	public long getNumberOfStepsDone(){
		return numberOfStepsDone;
	}

	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * True after success or failure; a canceled run sets neither, so this normally stays false.
	 */
	public boolean isFinished(){
		return finishedSuccessfully || (exception != null);
	}
	
	public boolean didFinishSuccessfully(){
		return finishedSuccessfully;
	}

	public String getWarningMessage(){
		return warningMessage;
	}
	
	public Exception getWarningException(){
		return this.warningException;
	}
	
	public boolean didFinishWithException(){
		return exception != null;
	}

	public Exception getException(){
		return exception;
	}

	public long getProcessID(){
		return id;
	}

	private String name;
	
	public String getName(){
		return name;
	}

	public long getDelay(){
		return delay;
	}

	public void unpause()
	{
		wantToPause = false;
	}
	
	public void setListener(EasyIteratorProcessListener<K> listener){
		this.listener = listener;
	}

	@Override
	public boolean equals(Object obj){
		if (!(obj instanceof EasyIteratorProcess)){
			return false;
		}
		return ((EasyIteratorProcess<?>)obj).id == this.id;
	}

	/**
	 * Paused takes precedence over all other states. A warning from any step is shown only once
	 * the run has finished successfully.
	 */
	public String getStatusDescription(){
		if (this.isPaused()){
			return "Paused";
		}else if(this.didFinishWithException()){
			return "Error";
		}else if(this.didFinishSuccessfully()){
			if(this.getWarningMessage() != null){
				return "Warning: " + this.getWarningMessage();
			}else{
				return "Finished";
			}
		}else{
			return "Running";
		}
	}
	
	public void setLabel(String label){
		this.label = label;
	}
	
	public String getLabel(){
		return label;
	}

	@Override
	public String toString(){
		return "EasyIteratorProcess with ID " + id + ", class = '" + getClass() + "'";
	}
	
	public Long getParentID(){
		return parentID;
	}
	
	public boolean isRunning(){
		return running;
	}

	/**
	 * adds time to the pause time, which is not counted as running time
	 * @param pauseTime
	 */
	public void addPauseTime(int pauseTime) {
		this.pauseTime += pauseTime;
	}
	
	public long getRunningTime(){
		return System.currentTimeMillis() - startTime - pauseTime;
	}
	
	/**
	 * Blocks the calling thread in one-second sleeps while wantToPause is set. It adds each slept
	 * interval to pauseTime as it goes, so getRunningTime() stays current during the pause. On
	 * cancel it returns at once with paused still true and without sending
	 * processPausedChanged(false).
	 */
	public void doPause(){
		paused = true;
		long pauseOnTime = System.currentTimeMillis();
		listener.processPausedChanged(this, true);
		while (wantToPause) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException exc) {
			}
			if (wantToCancel) {
				return;
			}
			pauseTime += System.currentTimeMillis() - pauseOnTime;
			pauseOnTime = System.currentTimeMillis();
		}
		this.pauseTime += System.currentTimeMillis() - pauseOnTime;
		pauseOnTime = System.currentTimeMillis();
		
		paused = false;
		listener.processPausedChanged(this, false);
	}

}
