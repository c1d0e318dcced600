/*
 * Runs a stage's frames on a daemon thread named after the stage path, calling threadRun until
 * stopped. The stop flag ends the loop only after the current pass, sleep included. A positive
 * runCount counts down once per pass and ends the loop at zero.
 */
package telbedor.lang.stage;

import telbedor.lang.executor.Executor;

public class StageExecuteThread implements Runnable {
	private static final String TAG = StageExecuteThread.class.getName();
	
	Stage stage;
	Thread thread;
	
	/**
	 * Volatile because the loop reads these on its own thread while Stage sets stop and reads
	 * finished to tell a dead thread from a live one.
	 */
	volatile boolean stop = false;
	volatile boolean finished = false;
	
	public StageExecuteThread(Stage stage){
		this.stage = stage;
	}
	
	public void start(){
		thread = new Thread(this, "Stage: " + stage.getThing().getMetadata().getPath());
		thread.setDaemon(true);
		thread.start();
	}
	
	public void stop(){
		stop = true;
	}
	
	public boolean isFinished(){
		return finished;
	}

	@Override
	public void run() {
		try {
			while(stop == false){
				stage.threadRun();
				if(stage.runCount > 0){
					stage.runCount--;
					if(stage.runCount == 0){
						stage.status = Stage.STATUS_STOPPED;
						break;
					}
				}
			}
		} catch (Exception e) {
			Executor.warn(TAG, "Stage running exception, stopped, thing=" + stage.getThing().getMetadata().getPath(), e);
		} finally {
			// Listeners get onStopped however the loop ends; after stop() they already had it there.
			finished = true;
			if(!stop) {
				stage.fireStopped();
			}
		}
	}
}
