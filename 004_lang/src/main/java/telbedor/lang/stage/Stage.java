/*
 * Runs a stage described by a Thing. It keeps a list of Scene objects built from the thing's Scene
 * children and its registered scene things, and on each frame it calls update on every scene with
 * the elapsed time scaled by timeRate. Frames run in one of two ways: a StageExecuteThread loops
 * over threadRun, or, when the execute method is "executorService", each executeByExecutorService
 * run schedules the next one through submitTask. pause, resume and stop change status under
 * lockObj, and start, pause, resume and stop report to the thing's matching on-actions and to each
 * StageListener. checkUpdate reloads the thing after edits and rebuilds and reorders the scene
 * list. The static helpers resolve the stage for the context's 'self' thing through StageManager.
 */
package telbedor.lang.stage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.xmeta.Action;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.cache.ThingEntry;

import telbedor.lang.executor.Executor;
import telbedor.lang.executor.ExecutorService;
import telbedor.lang.stage.actors.event.Event;
import telbedor.lang.task.TaskManager;
import telbedor.lang.util.ThingGroup;
import telbedor.lang.util.TelbeDorUtils;

public class Stage {
	public static final String TAG = Stage.class.getName();
	/**
	 * Values held in status; executeByExecutorService treats STOPPING the same as STOPPED.
	 */
	public static final byte STATUS_INIT = 0;
	public static final byte STATUS_RUNNING = 1;
	public static final byte STATUS_PAUSED = 2;
	public static final byte STATUS_STOPPED = 3;
	public static final byte STATUS_STOPPING = 4;
	
	/**
	 * pause, resume and stop write this under lockObj; start, the frame runners and
	 * StageExecuteThread also write it directly.
	 */
	byte status = STATUS_INIT;
	/**
	 * Counter for nextSortWeight, reset to 0 each time checkUpdate renumbers the scenes.
	 */
	int sortWeight = 0;

	/**
	 * Tracks the stage thing so checkUpdate can detect edits and fetch the changed version.
	 */
	ThingEntry thingEntry;
	Thing thing;
	/**
	 * Context shared by the stage and scene actions; its global map holds 'stage', each created
	 * scene under its name, and values given to set.
	 */
	ActionContext actionContext;
	/**
	 * Target frame period in milliseconds; when frames are timed, zero or negative values are
	 * replaced by 100.
	 */
	long interval;
	/**
	 * 舞台的当前时间戳，按时间倍率推进
	 */
	long currentTimeMillis;
	/**
	 * Wall-clock start of the last frame; 0 marks the next frame as the first, which gets delta 0,
	 * and start resets it.
	 */
	long lastFrameTime = 0;
	/**
	 * 运行时间倍率
	 */
	float timeRate = 1;
	
	/**
	 * Frame thread, used only when executeMethod is not "executorService".
	 */
	StageExecuteThread executeThread;
	/**
	 * "executorService" selects scheduled tasks; any other value, including null, selects the
	 * dedicated thread.
	 */
	String executeMethod;
	
	/**
	 * 暂停开始时刻，用于计算暂停时差
	 */
	long pauseStartTime = 0;
	/**
	 * resume sets this; a nonzero value makes the next frame subtract the pause length from its
	 * delta, after which both pause times return to 0.
	 */
	long pauseEndTime = 0;
	/**
	 * Pending frame task in executorService mode; start and resume submit a new one only when this
	 * is null or done.
	 */
	Future<?> future;
	
	/**
	 * Copy-on-write, so a running frame can iterate it while checkUpdate adds, removes and sorts
	 * scenes.
	 */
	List<Scene> sceneList = new CopyOnWriteArrayList<Scene>();
	long delay;
	/**
	 * Extra time taken off each threadRun sleep.
	 */
	long waitTime;
	/** 创建时间**/
	Date createDate = new Date();

	long lastCheckUpdateTime = 0;
	/** 连续异常次数，达到阈值则停止舞台，避免反复失败 */
	static final int MAX_CONSECUTIVE_ERRORS = 20;
	/**
	 * Counts failures caught by the outer handler of executeByExecutorService; a frame whose
	 * execute call returns normally resets it to 0.
	 */
	private int consecutiveErrors = 0;
	
	/**
	 * Minimum milliseconds between unforced checkUpdate runs.
	 */
	long checkInterval = 10000;
	final Object lockObj = new Object();
	/**
	 * addListener keeps at most one entry per listener, compared by equals.
	 */
	List<StageListener> listeners = new ArrayList<StageListener>();
	telbedor.lang.stage.StageUIHandler uiHandler;
	ExecutorService executorService;
	
	/**
	 * Frames left before an automatic stop; any value at or below 0, such as the default -1, means
	 * no limit.
	 */
	int runCount = -1;
	
	/**
	 * Registers itself as 'stage' in a fresh context. It takes the stage clock from getCurrentTime
	 * when that parses as yyyy-MM-dd HH:mm:ss and from the system clock otherwise. It then reads
	 * the execute method, interval and time rate, builds the scenes with a forced checkUpdate and
	 * only then runs the thing's init action.
	 */
	public Stage(Thing thing){
		this.thing = thing;
		thingEntry = new ThingEntry(thing);
		actionContext = new ActionContext();
		actionContext.g().put("stage", this);
		
		String currentTime = (String)thing.doAction("getCurrentTime", actionContext);
		if(currentTime != null && !currentTime.isEmpty()){
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				currentTimeMillis = sf.parse(currentTime).getTime();
			} catch (Exception e) {
				Executor.warn(TAG, "parse time exception, thing=" + thing.getMetadata().getPath());
				currentTimeMillis = System.currentTimeMillis();
			}
		}else{
			currentTimeMillis = System.currentTimeMillis();
		}
		executeMethod = (String) thing.doAction("getExecuteMethod", actionContext);
		// The casts unbox the action results, so getInterval must return a Long and getTimeRate a
		// Float, never null.
		interval = (long)thing.doAction("getInterval", actionContext);
		timeRate = (float) thing.doAction("getTimeRate", actionContext);
		// A zero or negative rate would freeze or reverse stage time, so it falls back to 1.
		if(timeRate <= 0){
			timeRate = 1;
		}
		
		// Forced so the scene list is built now regardless of checkInterval.
		checkUpdate(true);
		thing.doAction("init", actionContext);
	}
	
	final Map<String, Event> eventMap = new HashMap<String, Event>();
	public Event getEvent(String name) {
		return eventMap.get(name);
	}
	
	public void putEvent(String name, Event event) {
		eventMap.put(name, event);
	}
	/**
	 * 返回舞台事物的autoStop属性
	 * @return
	 */
	public boolean isAutoStop() {
		return thing.getBoolean("autoStop");
	}
	
	public boolean isKeepAlive() {
		return thing.getBoolean("keepAlive");
	}
	
	/**
	 * Linear search by name in the current sort order; returns null when no scene matches.
	 */
	public Scene getSceneByName(String name) {
		for(Scene scene : sceneList){
			if(scene.getName().equals(name)){
				return scene;
			}
		}
		return null;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}
	
	public ExecutorService getExecutorService() {
		return executorService;
	}

	public void setUiHandler(telbedor.lang.stage.StageUIHandler uiHandler) {
		this.uiHandler = uiHandler;
	}
	
	public telbedor.lang.stage.StageUIHandler getUiHandler() {
		return uiHandler;
	}
	
	public void addListener(StageListener listener){
		if(listener == null){
			return ;
		}
		
		if(listeners.contains(listener) == false){
			listeners.add(listener);
		}
	}
	
	public boolean removeListener(StageListener listener){
		return listeners.remove(listener);
	}
	
	/**
	 * Does not touch sceneList: it marks the scene thing with index and register attributes naming
	 * this stage's path and saves it, then tells listeners at once.
	 */
	public void addScene(Thing scene){
		scene.set("th_createIndex", "true");
		scene.set("th_registThing", "scene|" + thing.getMetadata().getPath());
		scene.save();
		
		for(StageListener listener : listeners){
			listener.onChanged(this);
		}
	}
	
	public void fireChanged(){
		for(StageListener listener : listeners){
			listener.onChanged(this);
		}
	}
	
	/**
	 * Unless forced, this runs at most once per checkInterval. When the thing has changed, it
	 * reloads the thing and re-reads its settings. It then syncs sceneList with the Scene children
	 * and the registered scene things, lets each scene check its own thing, and re-sorts the
	 * scenes by their position in the thing group tree.
	 */
	public void checkUpdate(boolean force){
		if(force == false && System.currentTimeMillis() - lastCheckUpdateTime < checkInterval){
			return;
		}else{
			lastCheckUpdateTime = System.currentTimeMillis();
		}
		
		if(thingEntry.isChanged()){
			thing = thingEntry.getThing();
			String executeMethod = (String) thing.doAction("getExecuteMethod", actionContext);
			// Switching the execute method restarts a started stage, so listeners see onStopped and
			// then onStarted; a stage not yet started or stopped only takes the new method.
			if(executeMethod != null && !executeMethod.equals(this.executeMethod)) {
				//切换执行模式
				boolean restart = status != STATUS_INIT && status != STATUS_STOPPED;
				stop(); //停止当前执行线程
				this.executeMethod = executeMethod; //获取新执行模式
				if(restart) {
					start();	//开启新模式的线程
				}
			}
			
			interval = (long)thing.doAction("getInterval", actionContext);
			timeRate = (float) thing.doAction("getTimeRate", actionContext);
			if(timeRate <= 0){
				timeRate = 1;
			}
		}
		
		// Collects every scene that is still backed by a thing from either source.
		List<Scene> exists = new ArrayList<Scene>();
		checkSceneThings(thing.getChilds("Scene"), exists);
		
        List<Thing> sceneThings = TelbeDorUtils.searchRegistThings(thing, "scene", Collections.emptyList(), actionContext);
		checkSceneThings(sceneThings, exists);
		
		// Scenes whose thing appears in neither source are dropped from the list.
		sceneList.removeIf(item -> !exists.contains(item));
		
		for(Scene scene : sceneList){
			scene.checkThingUpdate();
		}
		
		// Weights follow a depth-first walk of the group tree: groups A (children B, C) then D
		// give A=1, B=2, C=3, D=4. Scenes not found in the tree keep their previous weight.
		List<ThingGroup> groups = TelbeDorUtils.getThingGroups(getSceneThingList(), thing.getMetadata().getPath());
		sortWeight = 0;
		for(ThingGroup group : groups){
			setSceneWeight(group);
		}
		
		// The sort is stable, so scenes with equal weight keep their current relative order.
		sceneList.sort(Comparator.comparingInt(o -> o.sortWeight));
	}
	
	protected int nextSortWeight() {
		sortWeight++;
		return sortWeight;
	}

	/**
	 * Pre-order: the group's own scene, matched by identity, takes the next weight before the
	 * child groups are visited.
	 */
	protected void setSceneWeight(ThingGroup thingGroup) {
		Thing thing = thingGroup.getThing();
		if(thing != null){
			for(Scene scene : sceneList){
				if(scene.getThing() == thing){
					scene.setSortWeight(nextSortWeight());
					break;
				}
			}
		}
		
		for(ThingGroup group : thingGroup.getChilds()){
			setSceneWeight(group);
		}
	}

	/**
	 * For each thing, reuses the scene already built for it (matched by identity) or creates one
	 * through the thing's create action. A thing listed both as a child and as registered is found
	 * again on the second pass, so exists can hold that scene twice, and contains still works.
	 */
	private void checkSceneThings(List<Thing> sceneThings, List<Scene> exists){
		if(sceneThings == null){
			return;
		}
		for(Thing sceneThing : sceneThings){
			boolean have = false;
			for(Scene scene : sceneList){
				if(scene.getThing() == sceneThing){
					exists.add(scene);
					have = true;
					break;
				}
			}
			
			if(have == false){
				// If create returns null, that thing has no scene, and the next check tries to
				// create it again.
				Scene scene = (Scene) sceneThing.doAction("create", actionContext);
				if(scene != null){
					sceneList.add(scene);
					actionContext.g().put(scene.getName(), scene);
					exists.add(scene);
				}
			}
		}
	}
	
	public boolean isStopped(){
		return status == STATUS_STOPPED;
	}
	
	public Date getCreateDate() {
		return createDate;
	}
	
	public String getName(){
		return thing.getMetadata().getName();
	}

	public String getLabel(){
		return thing.getMetadata().getLabel();
	}
	
	public String getDescription(){
		return thing.getMetadata().getDescription();
	}
	
	public String getIcon() {
		return TelbeDorUtils.getThingIcon(thing);
	}
	
	public List<Scene> getSceneList() {
		return sceneList;
	}
	
	/**
	 * Fresh list holding the scene things in the current scene order.
	 */
	public List<Thing> getSceneThingList(){
		List<Thing> things = new ArrayList<Thing>();
		for(Scene scene : sceneList){
			things.add(scene.getThing());
		}
		
		return things;
	}
	
	/**
	 * Acts only when running and records when the pause began. In thread mode the loop keeps
	 * sleeping one interval per pass. In executorService mode the next task finds the stage paused
	 * and schedules nothing, so resume must submit a new one.
	 */
	public void pause() {
		synchronized (lockObj) {
			if(status == STATUS_RUNNING){
				pauseStartTime = System.currentTimeMillis();
				status = STATUS_PAUSED;
				thing.doAction("onPaused", actionContext);
				
				for(StageListener listener : listeners){
					listener.onPaused(this);
				}
			}
		}
	}
	
	public synchronized void resume() {
		synchronized (lockObj) {
			if(status == STATUS_PAUSED){
				status = STATUS_RUNNING;
				pauseEndTime = System.currentTimeMillis();
				// Restarts the frame chain that ended during the pause, unless a task is still
				// pending.
				if ("executorService".equals(executeMethod)) {
					if (future == null || future.isDone()) {
						submitTask(System.currentTimeMillis());
					}
				}

				thing.doAction("onResumed", actionContext);
				for(StageListener listener : listeners){
					listener.onResumed(this);
				}
			}
		}
	}
	
	public byte getStatus() {
		return status;
	}
	
	/**
	 * One pass of the thread loop. If an executor service is set, it is pushed for this pass. When
	 * running, the pass computes the delta, advances the stage clock and updates the scenes. It
	 * then sleeps for whatever is left of the interval, so a paused stage still polls once per
	 * interval.
	 */
	void threadRun(){
		ExecutorService executorService = this.executorService;
		try {
			if(executorService != null) {
				Executor.push(executorService);
			}
			long time = System.currentTimeMillis();
			if(status == STATUS_RUNNING){
				// Only corrected while running; the corrected value of 100 ms is kept.
				if(interval <= 0){
					interval = 100;
				}
				float delta = 0;
				if(lastFrameTime == 0){ //run
					delta = 0;
				}else{ //running
					if(pauseEndTime > 0){
						// Example: last frame at 1000, paused from 1050 to 4050, this frame at
						// 4100 gives 4100 - 1000 - 3000 = 100.
						delta = time - lastFrameTime - (pauseEndTime - pauseStartTime);
						pauseStartTime = 0;
						pauseEndTime = 0;
					}else{
						delta = time - lastFrameTime;
					}
				}
				// Example: a 100 ms gap with timeRate 2 gives delta 200, so both the scenes and
				// currentTimeMillis move twice as fast.
				delta *= timeRate;
				lastFrameTime = time;
				// The cast truncates: a 33 ms gap at rate 1.5 gives delta 49.5, and the clock
				// advances by 49.
				currentTimeMillis += (long)delta;
				try{
					execute(delta);
				}catch(Exception ee){
					Executor.warn(TAG, "Stage running exception,  thing=" + thing.getMetadata().getPath(), ee);
				}
			}
			// Example: interval 100, frame took 30 ms, waitTime 0, so it sleeps 70. A frame longer
			// than the interval gives a negative delay, and the next pass starts at once.
			delay = interval - (System.currentTimeMillis() - time) - waitTime;
			if(delay > 0){
				try {
					Thread.sleep(delay);
				} catch(Exception e) {
					Executor.warn(TAG, "Error, path=" + thing.getMetadata().getPath(), e);
				}
			}
		} catch(Exception e) {
			Executor.warn(TAG, "Stage running exception, stopped, thing=" + thing.getMetadata().getPath(), e);
		} finally {
			if(executorService != null) {
				Executor.pop();
			}
		}
	}
	
	/**
	 * Reports onStopped to the thing and then to each listener; it does not change status.
	 */
	void fireStopped(){
		thing.doAction("onStopped", actionContext);
		
		for(StageListener listener : listeners){
			listener.onStopped(this);
		}
	}
	
	/**
	 * Runs one frame inside a pushed context level, which is popped even on failure. Scenes update
	 * in sort order, and an exception from one scene is logged without skipping the rest.
	 */
	private void execute(float delta) {
		actionContext.push();
		try{
			// Events last only for the frame being run.
			eventMap.clear();
			for(Scene scene : sceneList){
				try {
					scene.update(delta);
				} catch (Exception e) {
					Executor.warn(TAG, "Update scene exception, path=" + scene.getThing().getMetadata().getPath(), e);
				}
			}
		}finally{
			actionContext.pop();
		}
	}
	
	public long getInterval() {
		return interval;
	}

	/**
	 * Zero or negative becomes 100 ms; checkUpdate overwrites the value when the thing changes.
	 */
	public void setInterval(long interval) {
		if(interval <= 0) {
			interval = 100;
		}
		this.interval = interval;
	}

	/**
	 * One frame in executorService mode; each run schedules the next. The chain ends when a run
	 * finds the stage stopped, stopping or paused, when runCount reaches zero, or after
	 * MAX_CONSECUTIVE_ERRORS outer failures in a row. A stop seen here is completed: status
	 * becomes STOPPED and onStopped is reported.
	 */
	private void executeByExecutorService() {
		ExecutorService executorService = this.executorService;
		try {
			if(this.executorService != null) {
				Executor.push(this.executorService);
			}

			long time = System.currentTimeMillis();
			if(status == STATUS_STOPPED || status == STATUS_STOPPING) {
				status = STATUS_STOPPED;
				thing.doAction("onStopped", actionContext);
				for(StageListener listener : listeners){
					listener.onStopped(this);
				}
				return ;
			} else {
				
				if(status == STATUS_RUNNING){
					float delta = 0;
					if(lastFrameTime == 0){ //run
						delta = 0;
					}else{ //running
						if(pauseEndTime > 0){
							delta = time - lastFrameTime - (pauseEndTime - pauseStartTime);
							pauseStartTime = 0;
							pauseEndTime = 0;
						}else{
							delta = time - lastFrameTime;
						}
					}

					delta *= timeRate;
					currentTimeMillis += (long)delta;
					lastFrameTime = time;
					try{
						// Errors from execute are logged here and do not add to consecutiveErrors;
						// only failures outside it reach the outer handler.
						execute(delta);
						this.consecutiveErrors = 0;
					}catch(Throwable e){
						Executor.warn(TAG, "Execute stage scines excepiton, thing=" + thing.getMetadata().getPath(), e);
					}

				}
				if(status == STATUS_RUNNING) {	
					// Example: start(3) runs three frames; after the third, no further task is
					// scheduled and the stage stops.
					if(runCount > 0) {
						runCount--;
						if(runCount == 0) {
							status = STATUS_STOPPED;
							fireStopped();
							return;
						}
					}
					
					// The next frame is timed from this frame's start, so the work time comes off
					// the wait.
					submitTask(time);
				}
			}
		} catch(Throwable e) {
			// Example: the 20th failure in a row stops the stage. Errors from onStopped and the
			// listeners are swallowed so every listener is still called.
			this.consecutiveErrors++;
			Executor.warn(TAG, "Stage running exception（连续第" + this.consecutiveErrors + "次），thing=" + thing.getMetadata().getPath(), e);
			if (this.consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
				status = STATUS_STOPPED;
				try {
					thing.doAction("onStopped", actionContext);
				} catch (Throwable ignored) {
				}
				for (StageListener listener : listeners) {
					try {
						listener.onStopped(this);
					} catch (Throwable ignored) {
					}
				}
				return;
			}
			// A stop that arrived in the meantime ends the chain without another frame.
			if (status == STATUS_STOPPED || status == STATUS_STOPPING) {
				return;
			}
			// Otherwise the chain keeps going after a failure.
			try {
				submitTask(System.currentTimeMillis());
			} catch (Throwable ee) {
				Executor.warn(TAG, "Stage 重新安排下一帧失败：" + thing.getMetadata().getPath(), ee);
			}
		} finally {
			if(executorService != null) {
				Executor.pop();
			}
		}
	}
	
	/**
	 * 按运行间隔安排下一帧的执行
	 */
	private void submitTask(long lastFrameTime) {
		// Example: interval 100, frame began at 1000, now 1030, so the next run is scheduled in 70
		// ms. If 100 ms or more have already passed, it is submitted at once to the plain
		// executor.
		long delay = interval;
		if(delay <= 0) {
			delay = 100;
		}
		long currentTime = System.currentTimeMillis();
		delay -= (currentTime - lastFrameTime);
		if(delay > 0) {
			future = TaskManager.getScheduledExecutorService().schedule(this::executeByExecutorService, delay, TimeUnit.MILLISECONDS);
		} else {
			future = TaskManager.getExecutorService().submit(this::executeByExecutorService);
		}
	}
	
	public boolean isRunning(){
		return status == STATUS_RUNNING;
	}
	
	public boolean isPaused(){
		return status == STATUS_PAUSED;
	}
	
	/**
	 * Starts with no frame limit.
	 */
	public void start() {
		runCount = -1;
		start(-1);
	}
	
	/**
	 * Does nothing when already running. A paused stage is resumed first; in executorService mode
	 * resume already submits the next frame, so the branch below normally sees a pending task and
	 * skips. A paused stage therefore normally reports onResumed rather than onStarted.
	 */
	public void start(int runCount) {
		if(isRunning()){
			return;
		}

		this.runCount = runCount;
		
		if(isPaused()) {
			resume();
		}
		
		this.runCount = runCount;
		if ("executorService".equals(executeMethod)) {
			if (future == null || future.isDone()) {
				// Status is set before submitting so the first task sees RUNNING, and
				// lastFrameTime 0 gives it delta 0.
				status = STATUS_RUNNING;
				lastFrameTime = 0;
				future = TaskManager.getExecutorService().submit(this::executeByExecutorService);
				thing.doAction("onStarted", actionContext);
				for(StageListener listener : listeners){
					listener.onStarted(this);
				}
			}
		} else {
			// A new thread is created only when none exists or the previous one has finished its
			// loop.
			if(executeThread == null || executeThread.isFinished()) {
				status = STATUS_RUNNING;
				lastFrameTime = 0;
				executeThread = new StageExecuteThread(this);
				executeThread.start();

				thing.doAction("onStarted", actionContext);
				for(StageListener listener : listeners){
					listener.onStarted(this);
				}
			}
		}
	}
	
	public Scene getScene(String name) {
		for(Scene scene : sceneList) {
			if(scene.getName().equals(name)) {
				return scene;
			}
		}
		return null;
	}
	
	public Scene getScene(Thing thing) {
		for(Scene scene : sceneList) {
			if(scene.getThing() == thing) {
				return scene;
			}
		}
		return null;
	}
	
	/**
	 * Resolves the name through the context, so it also finds 'stage' and scenes published in the
	 * global map; the cast is unchecked.
	 */
	public <T> T get(String name) {
		return (T)actionContext.getObject(name);
	}
	
	public void set(String name, Object value) {
		actionContext.g().put(name, value);
	}
	
	public Thing getThing() {
		return thing;
	}
	
	/**
	 * 终止运行，但是不取消订阅
	 */
	public void stop() {
		// Does nothing before the first start or once stopped. Otherwise it sets the thread's stop
		// flag, and the loop exits after its current pass, or cancels the pending task. It then
		// sets STOPPED and reports onStopped; the flag keeps the thread from reporting a second
		// time.
		synchronized (lockObj) {
			if(status == STATUS_INIT || status == STATUS_STOPPED){
				return;
			}
			
			if(executeThread != null){
				executeThread.stop();
				executeThread = null;
			}
			if(future != null && !future.isDone()){
				future.cancel(true);
				future = null;
			}
			status = STATUS_STOPPED;
			fireStopped();
		}
	}
	
	/**
	 * Removes the stage from StageManager first, so a later getInstance for the same thing builds
	 * a new Stage; it then stops a running or paused stage and reports onDisposed.
	 */
	public void dispose(){
		StageManager.unregister(this);
		if(isRunning() || isPaused()){
			stop();
		}
		thing.doAction("onDisposed", actionContext);
		for(StageListener listener : listeners){
			listener.onDisposed(this);
		}
	}
	
	public ActionContext getActionContext() {
		return actionContext;
	}

	/**
	 * Thing actions: each takes the context's 'self' thing and acts on the single Stage that
	 * StageManager keeps for its path, creating it on first use.
	 */
	public static Stage start(ActionContext actionContext) throws ParseException {
		Thing self = (Thing) actionContext.getObject("self");
		Stage stage = getInstance(self);
		stage.start();
		return stage;
	}
	
	public static void stop(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Stage stage = getInstance(self);
		stage.stop();
	}
	
	public static void pause(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Stage stage = getInstance(self);
		stage.pause();
	}
	
	public static void resume(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Stage stage = getInstance(self);
		stage.resume();
	}
	
	public static void dispose(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Stage stage = getInstance(self);
		stage.dispose();
	}
	
	public static Stage getStage(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return getInstance(self);
	}
	
	/**
	 * Runs the context's 'openEditor' action with an id built from the stage path, so one stage
	 * always maps to the same editor id, and passes the thing as a parameter.
	 */
	public static void openStageEditor(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String id = "stage:" + self.getMetadata().getPath();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("thing", self);
		Action openEditor = (Action) actionContext.getObject("openEditor");
		openEditor.run(actionContext, new Object[]{"id",id, "params", params});
	}
	
	public static Stage getInstance(Thing thing){
		return StageManager.getStage(thing);
	}

}
