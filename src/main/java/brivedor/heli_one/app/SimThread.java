/*
 * Runs the game's simulation and drawing on its own thread as a state machine. Callers on other
 * threads set simThreadState_ through the schedule, pause and resume methods, and run() checks it
 * on each loop pass to create managers, step and render frames, save or load the game, commit
 * preferences, or idle while paused. Frames are paced to about 33 ms, and each interval is clamped
 * to 500 ms before it goes to the input mapper and the game state manager. Saved games go to one
 * private file that holds the version name, a short description and the serialized game state.
 * Pausing and resuming also drive a screen wake lock and a static sim clock that leaves out paused
 * time.
 */
package brivedor.heli_one.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.GameStateManager;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.heli_one.renderer.RendererManager;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.StatRenderer;
import brivedor.mesh_entity_paint.PaintPathEditor;
import brivedor.util.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class SimThread extends Thread {

	/**
	 * Target frame interval. run() sleeps off the remainder when a frame comes more than 5 ms
	 * early, which gives roughly 30 frames per second.
	 */
	public static final int MIN_FRAME_EVENT_INTERVAL_MSEC = 33;

	// For some frames, it took even longer, limit it to 500msec (2FPS)
	// to avoid self-over-acceleration
	public static final int MAX_FRAME_EVENT_INTERVAL_MSEC = 500;
	public static final int OKAY_FRAME_PER_SEC = 18;  // okay to have low FPS
	public static final int GOOD_FRAME_PER_SEC = 24;
	public static final int MAX_FRAME_PER_SEC = 30;

	public static final int MIN_EXCESSIVE_ELAPSED_MSEC_TO_SLEEP = 5;
	
	/**
	 * Name of the app-private file that saveStateToFile writes and both readers open, so there is
	 * a single save slot.
	 */
	public static final String STATE_SAVE_FILE_NAME = "save_instance_state";
	
	private SurfaceView surfaceView_; 
	/**
	 * Start of the current one-second FPS window in frameUpdateSimRunning; it stays zero until the
	 * first running frame.
	 */
	private long lastWaitSecEventTime_;
	/**
	 * Counts one-second windows so the FPS is logged every tenth one.
	 */
	private long tenSecCount_;
	/**
	 * Time of the previous rendered frame. Zero means the next frame uses the default 33 ms
	 * interval instead of a measured one.
	 */
	private long lastFrameEventTime_;
	/**
	 * Frame count of the last completed one-second window, passed to the game state on each frame.
	 */
	private int framePerSec_;             
	private int totalFrameUpdatePerSec_;  // State gets updated
	private int totalSleepTimePerSec_;
	private int totalNumSleepPerSec_;
	
	/**
	 * Volatile because onSurfaceStateInvalidated writes it from another thread while run() reads
	 * it as its loop condition. Once it is false the loop ends, and so does the thread.
	 */
	private volatile boolean surfaceValid_;
	private GameViewWidgetWrapper gameViewWidgetWrapper_;
	private RendererManager rendererManager_;
	private GameStateManager gameStateManager_;
	private SoundManager soundManager_;
	private UserInputMapper userInputMapper_;
	private PaintPathEditor paintPathEditor_;
	/**
	 * Set by createManagersAndMeshes before the state change that makes run() read it.
	 */
	private Boolean alsoLoadSavedState_;
	private PowerManager.WakeLock powerWakeLock_;

	protected enum SimThreadState {
		CREATED,
		TO_CREATE_MANAGERS_AND_MESHES,
		TO_LOAD_STATE_AND_PAUSE,
		CREATING_MANAGERS_AND_MESHES,
		RUNNING,
		SERIALIZING_MESHES,
		TO_SAVE_AND_PAUSE,
		TO_SAVE_AND_RETURN_TO_MENU,
		TO_COMMIT_PREFERENCES_AND_PAUSE,
		TO_COMMIT_PREFERENCES_AND_RESUME,
		PAUSED,
	}
	/**
	 * Volatile because the public schedule, pause and resume methods write it from the caller's
	 * thread and run() reads it on every pass; the last write wins.
	 */
	protected volatile SimThreadState simThreadState_;
	public Resources resources_;
	/**
	 * Static, so all instances share the sim clock and each constructor resets it.
	 */
	private static long simStartClockTime_;
	private static long totalPausedClockTime_;
	private static long pauseStartClockTime_;
	
	/**
	 * Leaves the thread in CREATED, with the sim clock starting now and no pause pending. run()
	 * does no work until createManagersAndMeshes moves it on.
	 */
	public SimThread(SurfaceView surfaceView, Resources resources) {
		surfaceView_ = surfaceView;
		resources_ = resources;
		gameViewWidgetWrapper_ = new GameViewWidgetWrapper();
		soundManager_ = null;
		surfaceValid_ = true;
		alsoLoadSavedState_ = false;
		lastWaitSecEventTime_ = 0;
		tenSecCount_ = 0;
		lastFrameEventTime_ = 0;
		framePerSec_ = 0;
		totalFrameUpdatePerSec_ = 0;
		totalSleepTimePerSec_ = 0;
		totalNumSleepPerSec_ = 0;
		powerWakeLock_ = null;
		
		simThreadState_ = SimThreadState.CREATED;
		simStartClockTime_ = SystemClock.elapsedRealtime(); 
		totalPausedClockTime_ = 0;
		pauseStartClockTime_ = 0; 
		Logger.logInfo("SimThread created");
	}

	/**
	 * Only sets the state. run() saves on its own thread and then pauses, so the caller returns
	 * before the file is written.
	 */
	public void scheduleToWriteStateToFileAndPause() {
		Logger.logInfo("SimThread writeStateToFile - scheduled to save and pause");
		
		simThreadState_ = SimThreadState.TO_SAVE_AND_PAUSE;
	}
	
    /**
     * Works like the save-and-pause request, but after saving run() also tells the widgets that
     * saving is done and asks the game state manager to show the main menu.
     */
    public void scheduleToWriteStateToFileAndReturnToMenu() {
		Logger.logInfo("SimThread writeStateToFile - scheduled to save and return to menu");
		
		simThreadState_ = SimThreadState.TO_SAVE_AND_RETURN_TO_MENU;
	}
	
	/**
	 * Only schedules the load. run() loads the file and pauses on success, or pauses and reports a
	 * loading error on failure.
	 */
	public void loadStateAndPauseSim() {
		Logger.logInfo("SimThread loadStateAndPauseSim - scheduled to load and pause");
		
		simThreadState_ = SimThreadState.TO_LOAD_STATE_AND_PAUSE;
	}
	
	/**
	 * If resumeSim arrives before run() commits, the state becomes
	 * TO_COMMIT_PREFERENCES_AND_RESUME, and run() resumes after the commit instead of pausing.
	 */
	public void scheduleToCommitPreferencesAndPause(String reason) {
		Logger.logInfo("SimThread scheduleToCommitPreferencesAndPause" +
				", currentState: " + simThreadState_ + ", reason: " + reason);
		
		simThreadState_ = SimThreadState.TO_COMMIT_PREFERENCES_AND_PAUSE;
	}
	
	/**
	 * The flag is stored before the state, so run() reads the new value when it sees
	 * TO_CREATE_MANAGERS_AND_MESHES.
	 */
	synchronized public void createManagersAndMeshes(boolean alsoLoadSavedState) {

		Logger.logInfo("SimThread createManagersAndMeshes" +
				", change state from " + simThreadState_ +
				" to TO_CREATE_MANAGERS_AND_MESHES" +
				", alsoLoadSavedState_: " + alsoLoadSavedState);

		alsoLoadSavedState_ = alsoLoadSavedState; // pass param to thread
		simThreadState_ = SimThreadState.TO_CREATE_MANAGERS_AND_MESHES;
	}

	// Forwards surface changes to the renderer
	public void onSurfaceChanged() {
		// The renderer is null until run() creates the managers, so earlier surface changes are
		// dropped. Holding the holder lock keeps this from overlapping the draw in run(), which
		// uses the same lock.
		if (rendererManager_ != null) {
			synchronized(surfaceView_.getHolder()) {
				rendererManager_.onSurfaceChanged();
			}
		}
	}

	public void resumeSim(String reason) {

		Logger.logInfo("SimThread resumeSim, reason: " + reason +
				", simThreadState: " + simThreadState_);
		// While a commit is in progress, run() keeps control of the state. Marking it RESUME lets
		// run() switch to RUNNING once the commit is done. This path leaves the wake lock as it
		// is.
		if (simThreadState_ == SimThreadState.TO_COMMIT_PREFERENCES_AND_PAUSE) {
			
			Logger.logInfo("SimThread   --> schedule to resume after committing preferences");
			simThreadState_ = SimThreadState.TO_COMMIT_PREFERENCES_AND_RESUME;
		} else { // resume immediately
			
			startScreenBrightWakeLock();

			synchronized(surfaceView_.getHolder()) {
				gameViewWidgetWrapper_.hidePauseStatusMsg();
				simThreadState_ = SimThreadState.RUNNING;
				// A nonzero last frame time is moved to about now, so the next frame's measured
				// interval leaves out the paused time. pauseSim normally zeroes it, and then the
				// next frame uses the default interval.
				if (lastFrameEventTime_ != 0) {
					float avgFrameLen = (framePerSec_ == 0 ? 1.0f / MAX_FRAME_PER_SEC : 1.0f / framePerSec_);
					lastFrameEventTime_ = SystemClock.elapsedRealtime() - (long)avgFrameLen;
				}
			}
		}
		// Zero means no pause is pending since the constructor or the last resume, so there is
		// no paused span to subtract yet. Both ways of resuming end the pending pause.
		if (pauseStartClockTime_ > 0) {
			// exclude the paused duration from the sim clock
			totalPausedClockTime_ += SystemClock.elapsedRealtime() - pauseStartClockTime_;
			pauseStartClockTime_ = 0;
		}
	}
	
    /**
     * RUNNING, loading, creating and saving states become PAUSED. PAUSED only shows the message
     * again, and any other state is left as it is. Input, music, the pause start time and the wake
     * lock are handled in every case.
     */
    public void pauseSim(boolean showPausedStatMsg, String reason, boolean showPausedMessage) {
		Logger.logInfo("SimThread pauseSim, current state: " + simThreadState_ +
				", reason: " + reason + ", showPausedMessage: " + showPausedMessage);
		if (simThreadState_ != SimThreadState.RUNNING &&
				simThreadState_ != SimThreadState.TO_LOAD_STATE_AND_PAUSE &&
				simThreadState_ != SimThreadState.CREATING_MANAGERS_AND_MESHES &&
				simThreadState_ != SimThreadState.TO_SAVE_AND_PAUSE &&
				simThreadState_ != SimThreadState.TO_SAVE_AND_RETURN_TO_MENU) {

			if (simThreadState_ == SimThreadState.PAUSED) {
				if (!gameViewWidgetWrapper_.isPauseStatusMsgShown() && showPausedMessage) {
					gameViewWidgetWrapper_.showPauseStatusMsg(resources_.getString(R.string.paused_label));
				}
				lastFrameEventTime_ = 0; // first frame after resume uses the default interval
			}
			else if (simThreadState_ == SimThreadState.TO_COMMIT_PREFERENCES_AND_PAUSE) {
				
				// no action needed, committing code will change state to fully pause
			}
		}
		else {

			// Both flags must be true to show the message. The save paths pass false for both, so
			// saving pauses silently.
			if (showPausedStatMsg && 
					!gameViewWidgetWrapper_.isPauseStatusMsgShown() &&
					showPausedMessage) {

				gameViewWidgetWrapper_.showPauseStatusMsg(resources_.getString(R.string.paused_label));
			}
			simThreadState_ = SimThreadState.PAUSED;
			lastFrameEventTime_ = 0; // first frame after resume uses the default interval
		}
		// Null until the managers are created successfully, so pausing before then skips the
		// sensors.
		if (userInputMapper_ != null) {
			SensorManager sensorManager = (SensorManager) surfaceView_.getContext().
					getSystemService(Context.SENSOR_SERVICE);

			userInputMapper_.onPaused(sensorManager);
		}
		if (soundManager_ != null) {
			soundManager_.pauseAllMusic();
		}
		// This is recorded only when no pause is pending, so repeated calls keep the earliest
		// start. resumeSim adds the span since then to the paused total.
		if (pauseStartClockTime_ == 0) {
			pauseStartClockTime_ = SystemClock.elapsedRealtime();
		}
		endScreenBrightLock();
	}
	public SimThreadState getSimThreadState() {
		return simThreadState_;
	}
	
	/**
	 * Runs on the sim thread, and the order matters. The game state manager needs the sound
	 * manager, the combat configs are filled before init, and the renderer is initialised from the
	 * game state that init builds. If renderer init fails, the input mapper is not created and the
	 * state stays CREATING_MANAGERS_AND_MESHES until another call changes it.
	 */
	private void createManagersAndRestoreMeshes() {
		simThreadState_ = SimThreadState.CREATING_MANAGERS_AND_MESHES;
		long ratingViewStartTime = SystemClock.elapsedRealtime();
		Logger.logInfo("SimThread createManagersAndRestoreMeshes, alsoLoadSavedState_: " + 
				alsoLoadSavedState_);

		rendererManager_ = new RendererManager(resources_, gameViewWidgetWrapper_);
		soundManager_ = new SoundManager(surfaceView_.getContext());
		gameStateManager_ = new GameStateManager(resources_, gameViewWidgetWrapper_, soundManager_);
		// populate the combat config item lists
		MainActivityBase.combatConfig1_.populateAllItems(gameStateManager_, gameViewWidgetWrapper_);
		MainActivityBase.combatConfig2_.populateAllItems(gameStateManager_, gameViewWidgetWrapper_);
		
		gameStateManager_.init();
		
		int renderInitResultStrId = rendererManager_.init(gameStateManager_.getGameState());
		// A nonzero result is a string resource id that describes the failure.
		if (renderInitResultStrId != 0) { // loading failed
			gameViewWidgetWrapper_.notifyLoadingFailed(renderInitResultStrId);
		} else {
			userInputMapper_ = new UserInputMapper(gameStateManager_, rendererManager_,
												   gameViewWidgetWrapper_, 
												   gameStateManager_.getGameState().ctaManager_);
			
			Logger.logInfo("SimThread start deserializing meshes");
			boolean loadingSuccess = rendererManager_.deserializeMeshes();
			Logger.logInfo("SimThread after deserializing meshes" +
					", loadingSuccess: " + loadingSuccess);

			long deserializationDuration = SystemClock.elapsedRealtime() - ratingViewStartTime;
			// Keeps the rating image up for at least the configured minimum, counted from the
			// start of this method. For example, with a 3000 ms minimum and 1200 ms of work the
			// thread sleeps 1800 ms; with 3500 ms of work it does not sleep.
			long ratingViewSleepTime = Config.KOREA_RATING_MIN_VIEW_MSEC - deserializationDuration;
			if (ratingViewSleepTime > 0) {
				
				Logger.logInfo("SimThread start sleeping " + ratingViewSleepTime + 
						"msec for mandatory rating view");
				try {
					sleep(ratingViewSleepTime);
				} catch (InterruptedException e) {
				}
				Logger.logInfo("SimThread done sleeping for rating view");
			}
			// update GUI to remove rating image
			gameViewWidgetWrapper_.notifyHideRating();

			if (loadingSuccess) {
				// The load result, true or false, goes to the widgets along with the news that the
				// meshes are loaded.
				if (alsoLoadSavedState_) {
				
					// notify that the loading is completed and the saved game info
					gameViewWidgetWrapper_.notifyLoadedMeshAndState(loadStateFromFile());
				} else {
					gameViewWidgetWrapper_.notifyLoadedMeshOnly();
				}
			} else {
				
				gameViewWidgetWrapper_.notifyLoadingFailed(
						R.string.mainMenu_button_loading_error);
			}
			soundManager_.playMusic(SoundManager.MUSIC_NAME.DEAR_GENERAL, false);
		}
	}

	/**
	 * Returns false without resuming when the level cannot be created. gameStateManager_ must
	 * already exist, so this can only be called after the managers are created.
	 */
	public boolean createInitialLevelAndResumeSim(int mainMenuButtonResId,
			int combatConfigIndex, int difficulty) {

		boolean createLevelReturn = gameStateManager_.createInitialLevel(
				mainMenuButtonResId, combatConfigIndex, difficulty);
		
		Logger.logInfo("SimThread createInitialLevelAndResumeSim" +
				", create level result: " + createLevelReturn);

		if (createLevelReturn == false) {
			return false;
		}
		else {
			resumeSim("SimThread start button clicked, resource id: " +
					mainMenuButtonResId + " combat config: " 
					+ combatConfigIndex + "-" + difficulty);

			return true;
		}
	}

	@Override
	public void run() {
		
		// Each pass handles the current state once. States that finish their work set the next
		// state themselves, directly or through pauseSim.
		while (surfaceValid_) {
			Canvas canvas = null;
			if (simThreadState_ == SimThreadState.CREATED) {

				// stay created until createManagersAndMeshes changes the state
			} else if (simThreadState_ == SimThreadState.TO_CREATE_MANAGERS_AND_MESHES) {
				createManagersAndRestoreMeshes();
			} else if (simThreadState_ == SimThreadState.RUNNING) {
			
				long frameStartTime = SystemClock.elapsedRealtime();
				long frameEventElapsedMsec;
				// At the start or after a pause the interval is not measured, since the gap would
				// include the paused time.
				if (lastFrameEventTime_ == 0) { // first time
					frameEventElapsedMsec = MIN_FRAME_EVENT_INTERVAL_MSEC;
				} else {
					frameEventElapsedMsec = frameStartTime - lastFrameEventTime_;
					// Frames that come more than 5 ms early are held back: a frame 20 ms after the
					// last one sleeps 13 ms, while one at 30 ms runs at once. The time is read
					// again after sleeping, so the interval passed on is the real one.
					if (frameEventElapsedMsec < MIN_FRAME_EVENT_INTERVAL_MSEC - 5) {
						long sleepTime =
								MIN_FRAME_EVENT_INTERVAL_MSEC - frameEventElapsedMsec;
						try {
							sleep(sleepTime);
						} catch (InterruptedException e) {
						}
						totalSleepTimePerSec_ += sleepTime;
						totalNumSleepPerSec_++;
						frameStartTime = SystemClock.elapsedRealtime();
						frameEventElapsedMsec = frameStartTime - lastFrameEventTime_;
					}
					// Counts only measured frames; frameUpdateSimRunning turns this count into the
					// per-second rate.
					totalFrameUpdatePerSec_++;
				}
				// Clamping keeps one long stall from moving the game forward by a huge step: a
				// 1200 ms gap is passed on as 500 ms.
				if (frameEventElapsedMsec > MAX_FRAME_EVENT_INTERVAL_MSEC) {
					frameEventElapsedMsec = MAX_FRAME_EVENT_INTERVAL_MSEC;
				}
				frameUpdateSimRunning(frameStartTime, frameEventElapsedMsec);

				try {
					// lockCanvas returns null when the surface is not ready. In that case the
					// frame is simulated but not drawn.
					canvas = surfaceView_.getHolder().lockCanvas(null);
					if (canvas != null) {
						// Uses the same lock as onSurfaceChanged and resumeSim, so the renderer is
						// not changed while it draws.
						synchronized (surfaceView_.getHolder()) {
						
							rendererManager_.renderFrameToCanvas(canvas);
						}
					}
				} finally {

					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (canvas != null) {
						surfaceView_.getHolder().unlockCanvasAndPost(canvas);
					}
				}
				// Uses the frame start rather than the end, so drawing time counts toward the next
				// interval.
				lastFrameEventTime_ = frameStartTime;
			} else if (simThreadState_ == SimThreadState.TO_SAVE_AND_PAUSE) {
				
				Logger.logInfo("SimThread start saving state to file");
				// The result is only logged; the sim pauses whether or not the save worked.
				boolean success = saveStateToFile();
				Logger.logInfo("SimThread save state to file result: " + success);
				
				// finished saving, pause the sim and allow users to stop the pause and continue
				pauseSim(false, "finished saving state to file", false);
			} else if (simThreadState_ == SimThreadState.TO_SAVE_AND_RETURN_TO_MENU) {
				
				Logger.logInfo("SimThread start saving state to file");
				boolean success = saveStateToFile();
				Logger.logInfo("SimThread save state to file result: " + success);
				
				// finished saving, pause the sim and allow users to stop the pause and continue
				pauseSim(false, "finished saving state to file", false);
				
				gameViewWidgetWrapper_.notifyFinishedSaving();
				// pauseSim has already set PAUSED, so the loop idles after the menu is shown.
				gameStateManager_.stopPlayingAndShowMainMenu();
			} else if (simThreadState_ == SimThreadState.TO_LOAD_STATE_AND_PAUSE) {
				
				Logger.logInfo("SimThread start loading state to resume");
				boolean success = loadStateFromFile();
				Logger.logInfo("SimThread load state from file result: " + success);
				
				// On success pauseSim shows the paused message. On failure the state is set to
				// PAUSED directly, with no message, and the error is reported instead.
				if (success) {
					pauseSim(true, "finished loading state from file", true);
				} else {
					simThreadState_ = SimThreadState.PAUSED;
					gameViewWidgetWrapper_.notifyLoadingFailed(
							R.string.mainMenu_button_loading_error);
				}
			} else if (simThreadState_ == SimThreadState.SERIALIZING_MESHES) {
			
				gameViewWidgetWrapper_.setTimedGameStatusMsg(resources_.getString(
						R.string.mainMenu_saving_message), 60); // to keep the message
				// An empty result counts as success. The editor is dropped either way, and the sim
				// goes back to running.
				String errorMsg = paintPathEditor_.finishEditing();
				paintPathEditor_ = null;
				simThreadState_ = SimThreadState.RUNNING; // done, back to running state
				if (errorMsg.length() == 0) {
					gameViewWidgetWrapper_.clearMessage(
							R.id.GameStatusText);
				} else {
					gameViewWidgetWrapper_.setTimedGameStatusMsg(
							"Error: " + errorMsg, 0); // no duration, keep showing
				}
			} else if (simThreadState_ == SimThreadState.TO_COMMIT_PREFERENCES_AND_PAUSE) {
				
				Logger.logInfo("SimThread TO_COMMIT_PREFERENCES_AND_PAUSE" +
						", simThreadState: " + simThreadState_);
				gameViewWidgetWrapper_.notifyStartSaving();
				// The commit blocks this thread until the preferences are written, between the
				// start-saving and finished-saving notices.
				MainActivityBase.sharedPreferencesEditor_.commit();
				gameViewWidgetWrapper_.notifyFinishedSaving();
				Logger.logInfo("SimThread   --> finished committing shared preferences" + 
						", simThreadState: " + simThreadState_);
				// The state is read again because resumeSim may have changed it to
				// TO_COMMIT_PREFERENCES_AND_RESUME while the commit ran.
				if (simThreadState_ == SimThreadState.TO_COMMIT_PREFERENCES_AND_PAUSE) {
					
					simThreadState_ = SimThreadState.PAUSED;  // just pause, wait for the user to resume
				} else if (simThreadState_ == SimThreadState.TO_COMMIT_PREFERENCES_AND_RESUME) {
					
					simThreadState_ = SimThreadState.RUNNING; // fully resume if scheduled
				}
			} else if (simThreadState_ == SimThreadState.PAUSED) {
			
				try {
					// Sleeps in short steps, so a resume or a lost surface is noticed within about
					// 30 ms.
					sleep(30);
				} catch (InterruptedException e) {
				}
				// no need to do anything
			}
		}
	}
	
	/**
	 * Writes the version name, the short description and then the game state, in the order that
	 * loadStateFromFile and getStateFileShortDescription read them back. An empty description
	 * means there is nothing to save, so it returns false without touching the file. Any I/O
	 * failure also returns false.
	 */
	private boolean saveStateToFile() {
		String stateShortDescription = gameStateManager_.getGameState().getShortDescription();
		Logger.logInfo("SimThread, start saveStateToFile" +
				", stateShortDescription: " + stateShortDescription);
		if (stateShortDescription.length() == 0) {
			return false;
		}
		else {
			try {
				FileOutputStream fos = surfaceView_.getContext().
					openFileOutput(STATE_SAVE_FILE_NAME,
								   Context.MODE_PRIVATE);
				Logger.logInfo("======= file opened " + STATE_SAVE_FILE_NAME + " =======");
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeUTF(resources_.getString(R.string.version_name));
				// write description first so that can be quickly read
				oos.writeUTF(stateShortDescription);
				gameStateManager_.writeStates(oos);
				oos.close();
				fos.close();
				Logger.logInfo("SimThread, finished serializing and writing");
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Reads only the two leading strings and skips the version, so the saved game can be described
	 * without loading it. Returns an empty string when the file is missing or cannot be read.
	 */
	public String getStateFileShortDescription() {
		Logger.logInfo("SimThread getStateFileShortDescription");
		
		String stateShortDescription = "";
		try {
			FileInputStream fis =
				surfaceView_.getContext().openFileInput(STATE_SAVE_FILE_NAME);
			ObjectInputStream ois = new ObjectInputStream(fis);

			ois.readUTF(); // read version
			stateShortDescription = ois.readUTF();

			ois.close();
			fis.close();
		} catch (FileNotFoundException e) {
			Logger.logInfo(
				"state save file with name " + STATE_SAVE_FILE_NAME + " not found");
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Logger.logInfo("read: " + stateShortDescription);
		return stateShortDescription;
	}

	/**
	 * On success the renderer is initialised again from the restored game state. Returns false for
	 * a missing file, a read error or a state that readStates refuses. The version string is only
	 * logged, not compared.
	 */
	private boolean loadStateFromFile() {
		Logger.logInfo("SimThread, loadStateFromFile");
		try {
			FileInputStream fis =
				surfaceView_.getContext().openFileInput(STATE_SAVE_FILE_NAME);
			ObjectInputStream ois = new ObjectInputStream(fis);

			String version = ois.readUTF();
			String stateShortDescription = ois.readUTF();
			Logger.logInfo("====== Saved state ======");
			Logger.logInfo("  version: " + version +
					", stateShortDescription: " + stateShortDescription);
			
			boolean success = gameStateManager_.readStates(ois, soundManager_);
			
			if (!success) {
		
				ois.close();
				fis.close();
				return false;
			} else {
			
				rendererManager_.init(gameStateManager_.getGameState());
				ois.close();
				fis.close();
				Logger.logInfo("SimThread loadStateFromFile(): return with load success");
				return true;
			}
		} catch (FileNotFoundException e) {
			Logger.logInfo(
				"state save file with name " + STATE_SAVE_FILE_NAME + " not found");
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Logger.logInfo("SimThread loadStateFromFile(): return with load failure");
		return false;
	}

	private void frameUpdateSimRunning(long frameStartTime, long frameEventElapsedMsec) {
		// The first running frame only starts the window. After that, once more than 1000 ms have
		// passed, the frame count becomes framePerSec_ and the counters restart; for example, 28
		// measured frames in the window give an FPS of 28.
		if (lastWaitSecEventTime_ > 0) {
			if (frameStartTime - lastWaitSecEventTime_ > 1000) {
				rendererManager_.onOneSecondElapsed();
				lastWaitSecEventTime_ = frameStartTime;
				framePerSec_ = totalFrameUpdatePerSec_;
				// The FPS line is shown only when the show_fps option is on.
				if (Config.getSingleton().getOptionsItemBoolean("show_fps")) {
					StatRenderer.setMiscStatMsg("FPS", "" + framePerSec_);
				}
				tenSecCount_++;
				if (tenSecCount_ == 10) {
					Logger.logInfo("FPS: " + totalFrameUpdatePerSec_);
					tenSecCount_ = 0;
				}
				totalFrameUpdatePerSec_ = 0;
				totalSleepTimePerSec_ = 0;
				totalNumSleepPerSec_ = 0;
			}
		} else {
			lastWaitSecEventTime_ = frameStartTime;
		}
		// Input is applied before the game state steps, and both use the same clamped interval.
		userInputMapper_.onFrameUpdate((int) frameEventElapsedMsec);
		gameStateManager_.onFrameUpdate((int) frameEventElapsedMsec, framePerSec_);

		// If the flag is set but no editor exists, it is cleared here.
		if (Config.getSingleton().runningPaintPathEditor_) {
			if (paintPathEditor_ == null) {
				
				Config.getSingleton().runningPaintPathEditor_ = false;
			} else {
				
				paintPathEditor_.onFrameUpdate((int) frameEventElapsedMsec);
			}
		}
	}


	/**
	 * Cleans up sound and ends the loop in run(). The loop first finishes its current pass, and
	 * the thread cannot be started again.
	 */
	public void onSurfaceStateInvalidated() {
		Logger.logInfo("SimThread onSurfaceStateInvalidated");
		if (soundManager_ != null) {
			soundManager_.cleanUp();
		}
		surfaceValid_ = false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		Logger.logInfo("SimThread onKeyDown " + keyCode);		
		
		// Back resumes a paused game while the main menu is hidden, and asks before quitting a
		// running game. In other cases, and for other keys, the input mapper decides.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (simThreadState_ == SimThreadState.PAUSED &&
					MainActivityBase.mainMenu_Layout_.getVisibility() != View.VISIBLE) {
				
				resumeSim("pressed back key when game is paused");
				return true;
			} else if (simThreadState_ == SimThreadState.RUNNING) {
			
				WidgetUtil.showExitWithoutSaveDialog(surfaceView_.getContext(),
						resources_.getString(R.string.exit_without_saving_q),
						gameStateManager_, this);
				return true;
			}
		}
		if (userInputMapper_ != null) {
			return userInputMapper_.onKeyDown(keyCode, msg);
		}
		else {
			return false;
		}
	}

	public void togglePaintPathEditor() {
		// The first call opens the editor. A second call hands the finish to run(), which saves
		// the edits on the sim thread through the SERIALIZING_MESHES state and then returns to
		// RUNNING.
		if (paintPathEditor_ == null) {
			Logger.logInfo("create PaintPathEditor");
			paintPathEditor_ = new PaintPathEditor(surfaceView_.getContext(), 
					rendererManager_, gameViewWidgetWrapper_);
			
			// force disable the control so that it won't disturb the operation
			gameStateManager_.getGameState().forceButtonControlMove_ =
					GameState.ControlMoveForceType.FORCE_DISABLE; 
			
			// always show ground so that you can get feeling of where you are
			Config.getSingleton().setOptionsItemBoolean(
					"camera_always_show_ground", true);
			paintPathEditor_.startEditing();
		} else { // already running, finish editing
			
			simThreadState_ = SimThreadState.SERIALIZING_MESHES;
		}
	}

	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (userInputMapper_ != null) {
		
			return userInputMapper_.onKeyUp(keyCode, msg);
		}
		else {
			return false;
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Only a press, not a move or a release, resumes a paused game, and only while the main
		// menu is hidden. That touch is used up and not passed on as input.
		if (event.getAction() == MotionEvent.ACTION_DOWN &&
				simThreadState_ == SimThreadState.PAUSED &&
				MainActivityBase.mainMenu_Layout_.getVisibility() != View.VISIBLE) {

			resumeSim("on touch event when game is paused");
			return true;
		} else if (userInputMapper_ != null) {

			return userInputMapper_.onGameViewTouchEvent(event);
		} else {
			return false;
		}
	}
	public GameStateManager getGameStateManager() {
		return gameStateManager_;
	}
	public GameViewWidgetWrapper getGameViewWidgetWrapper() {
		return gameViewWidgetWrapper_;
	}
	
	/**
	 * The lock is created once and reused. Checking isHeld keeps it from being acquired twice, and
	 * pauseSim releases it.
	 */
	private void startScreenBrightWakeLock() {

		// keep the screen bright while the sim runs
		if (powerWakeLock_ == null) {

			PowerManager pm = (PowerManager)surfaceView_.getContext().
				getSystemService(Context.POWER_SERVICE);
			powerWakeLock_ =
				pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "HeliOneScreen");
		}
		if (!powerWakeLock_.isHeld()) {

			powerWakeLock_.acquire();
			Logger.logInfo("startScreenBrightWakeLock");
		}
	}
	private void endScreenBrightLock() {
		if (powerWakeLock_ != null && powerWakeLock_.isHeld()) {
			
			powerWakeLock_.release();
			Logger.logInfo("endScreenBrightLock");
		}
	}
	
	// Sim clock time based on elapsedRealtime, excluding the time spent paused
	public static long getElapsedSimClockTime() {
		// For example, a start at 10000 ms, a current time of 70000 ms and 15000 ms of finished
		// pauses give 45000 ms. A pending pause is not subtracted yet, so the value keeps growing
		// while paused until resumeSim adds that span.
		return SystemClock.elapsedRealtime() - simStartClockTime_ - totalPausedClockTime_;
	}
}
