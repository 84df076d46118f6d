/*
 * Base for a long task: the subclass implements run() and calls update() with its step count as it
 * goes, while this class supplies the worker thread, cancel, pause, delay and progress reporting.
 * start() runs run() on an inner thread, which then reports finished unless canceled, or failed on
 * a RuntimeException. Cancel, delay and pause take effect inside update(), and its false return
 * tells run() to stop.
 */
package de.renlezo.generalclasses.bl;

public abstract class EasyProcess {
	
	private EasyProcessThread thread = null;
	private long numberOfSteps = 0;
	private long numberOfStepsDone = 0;
	private volatile boolean wantToCancel = false;
	private volatile boolean wantToPause = false;
	private long delay = 0;
	private double percentDone = 0;
	private long lastProgressUpdateTime = 0;
	
	private EasyProcessListener listener;
	private boolean paused = false;
	private long startTime = 0;
	
	
	private class EasyProcessThread extends Thread{
		private EasyProcess task;
		
		public EasyProcessThread(EasyProcess task) {
			super();
			this.task = task;
		}

		public void run(){
			try {
				task.run();
				// A run() that ends after a cancel gets no finished callback; processWasCanceled
				// comes from update() instead.
				if (!wantToCancel) {
					listener.processFinished();
				}
			} catch (RuntimeException e) {
				listener.processFailed(e);
			}
		}
	}
	
	/**
	 * 
	 * @param listener The listener which will get all the informations: progress, exceptions, finished, paused etc.
	 */
	public EasyProcess(EasyProcessListener listener){
		thread = new EasyProcessThread(this);
		this.listener = listener;
	}

	public abstract void run();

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
		// Toggles the flag, so a second call resumes, whereas cancel() is one-way.
		wantToPause ^= true;
	}

	public void setDelay(long delay) {
		this.delay = Math.max(0, delay);
	}

	/**
	 * Blocks its caller during the delay and any pause, so it is called from run() on the worker
	 * thread.
	 */
	public boolean update(long numberOfStepsDone){
		this.numberOfStepsDone = numberOfStepsDone;

		Thread.yield();

		if (wantToCancel){
			listener.processWasCanceled();
			return false;
		}

		try{
			// The delay is slept in whole 1000 ms slices, then the rest, so a cancel is noticed within
			// about a second.
			// An interrupt ends the delay early.
			if (delay > 0){
				long sleepTime = 0;
				while (sleepTime + 1000 <= delay)
				{
					Thread.sleep(1000);
					sleepTime += 1000;
					if (wantToCancel)
					{
						listener.processWasCanceled();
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

		if (wantToPause){
			paused = true;
			long pauseOnTime = System.currentTimeMillis();
			this.getListener().processPausedChanged(true);
			while (wantToPause) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException exc) {
				}
				// A cancel during a pause clears paused but sends no processPausedChanged(false).
				if (wantToCancel) {
					listener.processWasCanceled();
					paused = false;
					return false;
				}
			}
			// Moves the start later by the pause length, e.g. 5000 ms, so the paused time is not
			// counted as elapsed time by the estimate helpers.
			startTime += System.currentTimeMillis() - pauseOnTime;
			paused = false;
			this.getListener().processPausedChanged(false);
		}

		if (numberOfSteps != 0)
		{
			percentDone = 100 * this.numberOfStepsDone / (double) numberOfSteps;
		}
		else
		{
			percentDone = 0;
		}

		// At most about one progress callback per second; the first update() always sends one
		// because the last time starts at 0.
		if (System.currentTimeMillis() - lastProgressUpdateTime > 1000)
		{
			lastProgressUpdateTime = System.currentTimeMillis();
			listener.processProgressChanged(this.numberOfSteps, this.numberOfStepsDone, percentDone);
		}
		return true;
	}

	public String getInfoText()
	{
		return getInfoText(true, true);
	}

	public String getInfoText(boolean includeEstimatedTimeRemaining, boolean includeEstimatedTimeFinished)
	{
		// Until setNumberOfSteps() gives a count, only "running" or "paused" is shown.
		if (numberOfSteps == 0)
		{
			if (paused)
			{
				return "paused";
			}
			return "running";
		}
		StringBuffer result = new StringBuffer("");
		if (paused)
		{
			result.append("paused  ");
		}
		result.append(numberOfStepsDone + " / " + numberOfSteps);
		result.append("  (" + ((int) percentDone) + "%)  ");
		if (includeEstimatedTimeRemaining)
		{
			result.append("  est. time remaining: " + EasyUtil.createTimeRemainingString(startTime, numberOfSteps, numberOfStepsDone));
		}
		
		if (includeEstimatedTimeFinished)
		{
			result.append("  est. time finished: " + EasyUtil.createTimeFinishedString(startTime, numberOfSteps, numberOfStepsDone));
		}
		return result.toString();
	}


	/**
	 * Needed for percentages and estimates; left at 0, update() reports 0 percent.
	 */
	public void setNumberOfSteps(long numberOfSteps){
		this.numberOfSteps = numberOfSteps;
	}

	public EasyProcessListener getListener(){
		return listener;
	}

}
