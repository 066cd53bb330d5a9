/*
 * A SurfaceView that owns the game's simulation thread and ties that thread's lifetime to the
 * drawing surface. surfaceCreated builds one SimThread with a WidgetMessageHandler bound to it,
 * starts it, then asks it to create managers and meshes. surfaceChanged records the surface format
 * and size in static fields and forwards the change. surfaceDestroyed invalidates the thread's
 * surface state, joins the thread and drops the reference. Key, touch and menu input goes to the
 * thread while it exists, focus loss and activity pause pause the simulation, and two save methods
 * ask the thread to write its state, one of them blocking until the save finishes.
 */
package brivedor.heli_one.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import brivedor.heli_one.Config;
import brivedor.heli_one.app.dialogs.OptionsMenu;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.util.Logger;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Null until surfaceCreated and set back to null by surfaceDestroyed. Several methods below
     * use it without a null check, so they need a live surface.
     */
    private SimThread simThread_;

    /**
     * True from surfaceCreated until surfaceDestroyed.
     */
    public static boolean surfaceCreated_ = false;
    public static boolean screenNotWideEnough_ = false;
    /**
     * Reset to false by each constructor and read only when surfaceCreated builds the thread, so
     * it must be set before the surface is created to take effect.
     */
    public static boolean skipMenuAndResumeSavedState_;

    /**
     * These three are overwritten on every surfaceChanged, so they always hold the latest surface
     * values.
     */
    public static int surfaceFormat_;
    public static int surfaceWidth_;
    public static int surfaceHeight_;
    public float displayRefreshRate_;
    public float displayXdpi_;
    public float displayYdpi_;

    private Resources resources_;

    private OptionsMenu optionsMenu_;
    public static WidgetMessageHandler widgetMessageHandler_;

    public GameView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Logger.logInfo("GameView constructor");

        resources_ = context.getResources();
        optionsMenu_ = new OptionsMenu();

        skipMenuAndResumeSavedState_ = false; //fresh start by default.
        // If the window service is unavailable, the refresh rate and both dpi fields keep their
        // float default of 0.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            displayRefreshRate_ = display.getRefreshRate();
            displayXdpi_ = metrics.xdpi;
            displayYdpi_ = metrics.ydpi;
        }
        // Without this registration the surface callbacks never run, so no SimThread would ever be
        // created.
        getHolder().addCallback(this);
    }

    public void onMainActivityPause()
    {
        Logger.logInfo("GameView onMainActivityPause, simThreadState: " + simThread_.getSimThreadState());
        // Uses simThread_ directly, so this assumes surfaceCreated has already run.
        simThread_.pauseSim(true, "onMainActivityPause", true);
    }

    @Override
    public void onWindowVisibilityChanged (int visibility) {
        Logger.logInfo("GameView.onWindowVisibilityChanged to " + (visibility == View.VISIBLE));
        super.onWindowVisibilityChanged (visibility);
        // Each static widget reference from the activity is null-checked before it is touched.
        if (visibility == View.VISIBLE && MainActivityBase.zoom_SeekBar_ != null)
            MainActivityBase.zoom_SeekBar_.setIndeterminate(false);
        if (visibility == View.VISIBLE && MainActivityBase.dialog_scrollbar_ != null)
            MainActivityBase.dialog_scrollbar_.setVisibility(View.INVISIBLE);
        if (visibility == View.VISIBLE && (MainActivityBase.resourceIdViewMap_ != null)) {
            TextView textView = (TextView) MainActivityBase.resourceIdViewMap_.get(R.id.GameTutorialText);
            if (textView != null)
                textView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        Logger.logInfo("GameView onWindowFocusChanged to " + hasWindowFocus);
        if (!hasWindowFocus)
        {
            // Pauses only when a thread exists, the paint path editor is not running and the
            // thread is not already PAUSED, so repeated focus loss sends no repeated pause.
            if (simThread_ != null && !Config.getSingleton().runningPaintPathEditor_) {
                if (simThread_.getSimThreadState() != SimThread.SimThreadState.PAUSED)
                {
                    Logger.logInfo("GameView Pause simThread because lost focus");

                    simThread_.pauseSim(true, "window focus changed", true);
                }
            }
        }
        else {
            // Taking focus again lets key events reach onKeyDown and onKeyUp.
            requestFocus();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        surfaceFormat_ = format;
        surfaceWidth_ = width;
        surfaceHeight_ = height;
        Logger.logInfo("GameView surfaceChanged to format " + surfaceFormat_ + ", w" + surfaceWidth_ + ", h" + surfaceHeight_);

        // The size is stored even when no thread exists yet.
        if (simThread_ != null)
            simThread_.onSurfaceChanged();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Logger.logInfo("GameView surfaceCreated, skipMenuAndResumeSavedState_: " + skipMenuAndResumeSavedState_);
        surfaceCreated_ = true;

        // The handler is built before start(), and createManagersAndMeshes is called only after
        // start() returns.
        if (simThread_ == null)
        {
            simThread_ = new SimThread(this, resources_);
            widgetMessageHandler_ = new WidgetMessageHandler(this.getContext(), simThread_);
            simThread_.start();
            simThread_.createManagersAndMeshes(skipMenuAndResumeSavedState_);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Logger.logInfo("GameView surfaceDestroyed, threadState: " + simThread_.getState() + " simThreadState: " + simThread_.getSimThreadState());

        surfaceCreated_ = false;
        // The thread is told its surface is gone before this method waits on it.
        simThread_.onSurfaceStateInvalidated();

        // An already terminated thread needs no join, so only the reference is dropped.
        if (Thread.State.TERMINATED != simThread_.getState())
            terminateSimThread("GameView surface destroyed");
        else
            simThread_ = null;
    }

    private void terminateSimThread(String extraDescription)
    {
        Logger.logInfo("GameView terminateSimThread, reason: " + extraDescription + " simThread state: " + simThread_.getState());
        boolean retry = true;
        // The join is retried after each InterruptedException until it returns, so simThread_ is
        // cleared only once the thread has really ended. The caller blocks for the whole wait.
        while(retry)
        {
            try
            {
                simThread_.join();
                retry = false;
                Logger.logInfo("finished simThread_.join()");
            }
            catch (InterruptedException e)
            {
                String err = e.getMessage();
                Log.e("H", "surfaceDestroyed exception: " + err);
            }
        }
        simThread_ = null;
    }

    public boolean isSimThreadRunning()
    {
        boolean running = false;
        if (simThread_ == null)
            Logger.logInfo("GameView isSimThreadRunning, simThread_ is null");
        else {
            // The thread counts as running only in RUNNABLE, WAITING or TIMED_WAITING. NEW,
            // BLOCKED and TERMINATED all return false, and so does a null thread.
            if (Thread.State.RUNNABLE != simThread_.getState() &&
                    Thread.State.TIMED_WAITING != simThread_.getState() &&
                    Thread.State.WAITING != simThread_.getState())
                Logger.logInfo("GameView isSimThreadRunning, simThread_.getState() is " + simThread_.getState());
            else {
                Logger.logInfo("GameView isSimThreadRunning, simThreadState: " + simThread_.getSimThreadState());
                running = true;
            }
        }
        return running;
    }

    public boolean onOptionsMenuSelected(MenuItem item)
    {
        Logger.logInfo("GameView onOptionsMenuSelected, item: " + item);
        boolean handled = false;

        // Item ids are compared with SubMenuItemId ordinals. Only SUBMENU1 returns true; the other
        // branches act but still report the item as unhandled.
        if (MainActivityBase.SubMenuItemId.SUBMENU1.ordinal() == item.getItemId()) {
            startSaveStateAndReturnToMenu();
            handled = true;
        }
        else if (MainActivityBase.SubMenuItemId.SUBMENU2.ordinal() == item.getItemId()) {
            optionsMenu_.showOptionsMenu(this.getContext(), simThread_);
        }
        else if (MainActivityBase.SubMenuItemId.SUBMENU3.ordinal() == item.getItemId()) {
            // No calibration starts while the calibrate dialog is already shown.
            if (MainActivityBase.sensorOriEventListener_.state_ != SensorOriEventListener.State.CALIBRATE_DIALOG_SHOWN) {
                simThread_.getGameStateManager().calibrateTiltSensor(false);
            }
        }
        else if (MainActivityBase.SubMenuItemId.SUBMENU4.ordinal() == item.getItemId()) {
            optionsMenu_.showDebugOptionsMenu(this.getContext(), simThread_);
        }
        return handled;
    }

    public boolean startSaveStateAndWaitUntilComplete()
    {
        boolean wasPlayingGame = false;
        // Only RUNNING sets the result. A PAUSED thread is still saved, but the method returns
        // false.
        if (simThread_.getSimThreadState() == SimThread.SimThreadState.RUNNING)
            wasPlayingGame = true;

        if (simThread_.getSimThreadState() == SimThread.SimThreadState.RUNNING ||
                simThread_.getSimThreadState() == SimThread.SimThreadState.PAUSED)
        {
            WidgetUtil.showProgressDialog(this.getContext(),
                    resources_.getString(R.string.save_progress_dialog));

            Logger.logInfo("GameView - start waiting until sim thread finishes writing states, wasPlayingGame " + wasPlayingGame);
            simThread_.scheduleToWriteStateToFileAndPause();
            // The calling thread spins without sleeping until the sim thread moves its state off
            // TO_SAVE_AND_PAUSE. Only then is the progress dialog hidden.
            while (simThread_.getSimThreadState() == SimThread.SimThreadState.TO_SAVE_AND_PAUSE)
            {
                //block until the save is done.
            }
            Logger.logInfo("GameView detected save complete, simThreadState: " + simThread_.getSimThreadState());
            WidgetUtil.hideProgressDialog();
        }

        return wasPlayingGame;
    }

    public boolean startSaveStateAndReturnToMenu()
    {
        boolean wasPlayingGame = false;
        // Unlike startSaveStateAndWaitUntilComplete, PAUSED also counts as playing here. The
        // method returns at once without waiting, and the progress dialog it shows is not hidden
        // here.
        if (simThread_.getSimThreadState() == SimThread.SimThreadState.RUNNING ||
                simThread_.getSimThreadState() == SimThread.SimThreadState.PAUSED)
        {
            wasPlayingGame = true;

            Logger.logInfo("GameView - requesting SimThread to write states");
            simThread_.scheduleToWriteStateToFileAndReturnToMenu();

            WidgetUtil.showProgressDialog(this.getContext(),
                resources_.getString(R.string.save_progress_dialog));
        }

        return wasPlayingGame;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        Logger.logInfo("GameView onKeyDown " + keyCode);
        // Before any surface exists, key events are reported as unhandled.
        if (simThread_ == null)
            return false;

        return simThread_.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg)
    {
        if (simThread_ == null)
            return false;

        return simThread_.onKeyUp(keyCode, msg);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches are reported unhandled while no thread exists, or while the main menu layout is
        // in any state other than INVISIBLE.
        if (simThread_ == null)
            return false;
        // Only forward touches while the main menu is hidden.
        if (MainActivityBase.mainMenu_Layout_.getVisibility() == View.INVISIBLE)
        {
            return simThread_.onTouchEvent(event);
        }
        else
            return false;
    }
}
