package brivedor.heli_one.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import brivedor.heli_one.app.GameView;
import brivedor.heli_one.app.SimThread;
import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.app.ground_combat.MainActivityPackage;
import brivedor.heli_one.app.ground_combat.R;
import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.renderer.RendererManager;

/**
 * The host's part that Android plays for the game and Robolectric does not: the game view's
 * surface (created and changed with a landscape size, drawn into a Bitmap), the clock that the
 * sim thread reads, and the main looper that runs what the sim thread posts; and the player's
 * steps that the tests share.
 */
public class Host {
	public static final int WIDTH = 800;
	public static final int HEIGHT = 480;
	/** Host clock advanced per step; the sim thread runs about one frame per step. */
	public static final int STEP_MSEC = 100;

	public final ActivityController<MainActivityPackage> controller_;
	public final MainActivityPackage activity_;
	public GameView gameView_;

	private Host(ActivityController<MainActivityPackage> controller) {
		controller_ = controller;
		activity_ = controller.get();
	}

	/** Starts the launcher activity as a player does, from nothing or from a saved bundle. */
	public static Host start(Bundle savedInstanceState) {
		Host host = new Host(Robolectric.buildActivity(MainActivityPackage.class));
		// The host's media player plays what is registered with it: the music files, 0.2 s each.
		for (int music : new int[] { R.raw.music_dear_general, R.raw.music_start_play })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ host.activity_.getPackageName() + "/" + music), new ShadowMediaPlayer.MediaInfo(200, 0));
		if (savedInstanceState == null)
			host.controller_.setup();
		else
			host.controller_.setup(savedInstanceState);
		host.controller_.windowFocusChanged(true); // Android gives the shown window the focus
		host.idle();
		host.createSurface();
		return host;
	}

	/** Starts the program and waits for the main menu. */
	public static Host startToMenu() {
		Host host = start(null);
		host.waitFor(() -> host.isShown(R.id.ButtonStartGame), 20000);
		return host;
	}

	/** The activity's own preferences (Activity.getPreferences), as a returning player has them. */
	public static SharedPreferences storedPreferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivityPackage", Context.MODE_PRIVATE);
	}

	/** Adds the phone's accelerometer and magnetic sensor (in that order), before the activity registers for them. */
	public static Sensor[] addTiltSensors() {
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor[] sensors = { ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
				ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD) };
		for (Sensor sensor : sensors)
			shadowOf(sensorManager).addSensor(sensor);
		return sensors;
	}

	/**
	 * Readings of a phone held in landscape with the given pitch and roll (radians), from the
	 * sensors of addTiltSensors; the game's pitch is about the phone's long side.
	 */
	public void tilt(Sensor[] sensors, double pitch, double roll) {
		SensorManager sensorManager = (SensorManager) activity_.getSystemService(Context.SENSOR_SERVICE);
		float gravity = 9.81f;
		float[] accl = { (float) (-gravity * Math.sin(pitch) * Math.cos(roll)), (float) (gravity * Math.sin(roll)),
				(float) (gravity * Math.cos(pitch) * Math.cos(roll)) };
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensors[0]).setValues(accl).build());
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensors[1]).setValues(new float[] { 0, 30, -30 }).build());
		idle();
	}

	/** A main menu button (Combat Sim, Start Game), then Start on a card of the mission list (0 the first). */
	public void startMission(int menuButtonId, int card) {
		click(menuButtonId);
		waitFor(() -> LevelConfigMenu.dialog_ != null && LevelConfigMenu.dialog_.isShowing(), 5000);
		LinearLayout cards = LevelConfigMenu.dialog_.findViewById(R.id.LevelConfigContainerLinear);
		cards.getChildAt(card + 1).findViewById(R.id.LevelConfigStartButton).performClick();
		idle();
	}

	/** The game over summary dialog while it is shown, or null. */
	public static AlertDialog summaryDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.dialogSummaryLayout) != null)
				return (AlertDialog) dialog;
		return null;
	}

	/** OK to the tilt calibration dialog that a level's first frame shows (the level waits for it). */
	public void okTiltCalibration() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Gives the game view its surface, as Android does once the window shows it. */
	public void createSurface() {
		gameView_ = activity_.findViewById(R.id.GameView);
		HostSurfaceView.HostHolder holder = holder();
		holder.setSize(WIDTH, HEIGHT);
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
	}

	/** Takes the surface away again, as Android does when the window goes; ends the sim thread. */
	public void destroySurface() {
		HostSurfaceView.HostHolder holder = holder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceDestroyed(holder);
	}

	public HostSurfaceView.HostHolder holder() {
		return (HostSurfaceView.HostHolder) gameView_.getHolder();
	}

	/** Leaves the activity in Android's order: pause, the surface goes with the window, stop. */
	public void stop() {
		controller_.pause();
		idle();
		if (gameView_ != null)
			destroySurface();
		controller_.stop().destroy();
		idle();
	}

	/** The game view's sim thread, which the program keeps to itself. */
	public SimThread simThread() {
		return (SimThread) field(gameView_, "simThread_");
	}

	public GameState gameState() {
		return simThread().getGameStateManager().getGameState();
	}

	/** A private field of the program's, for what it offers no public way to. */
	public static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs what is due on the main looper now. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the host clock by msec in steps, letting the sim thread run its frames. */
	public void run(int msec) {
		for (int done = 0; done < msec; done += STEP_MSEC)
			step();
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MSEC));
		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		idle();
	}

	/** Steps until the condition holds; fails after maxMsec of host time. */
	public void waitFor(BooleanSupplier condition, int maxMsec) {
		long end = SystemClock.uptimeMillis() + maxMsec;
		while (!condition.getAsBoolean()) {
			if (SystemClock.uptimeMillis() > end)
				throw new AssertionError("condition not reached in " + maxMsec + " msec; screen: " + visibleTexts());
			step();
		}
	}

	public boolean isShown(int viewId) {
		View view = activity_.findViewById(viewId);
		return view != null && view.isShown();
	}

	public String text(int viewId) {
		return ((TextView) activity_.findViewById(viewId)).getText().toString();
	}

	public void click(int viewId) {
		activity_.findViewById(viewId).performClick();
		idle();
	}

	/** A touch down and up at a point of the game view. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the game view where the world point (x, y) is shown. */
	public void tapWorld(float x, float y) {
		Matrix worldToScreen = new Matrix();
		((RendererManager) field(simThread(), "rendererManager_")).getCamera().getInverseViewportTransform()
				.invert(worldToScreen);
		float[] point = { x, y };
		worldToScreen.mapPoints(point);
		tap(point[0], point[1]);
	}

	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		gameView_.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** A key press and release, sent to the focused view as the window does. */
	public void key(int keyCode) {
		activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/** The texts of every shown text view of the window, in tree order. */
	public List<String> visibleTexts() {
		List<String> texts = new ArrayList<>();
		collectTexts(activity_.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The screen: the last frame of the game surface under the window's views. */
	public Bitmap screen() {
		Bitmap frame = holder().lastFrame();
		Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.drawColor(Color.BLACK);
		if (frame != null)
			canvas.drawBitmap(frame, 0, 0, null);
		View decor = activity_.getWindow().getDecorView();
		Drawable background = decor.getBackground();
		decor.setBackground(null); // the window's background lies under the surface, not over it
		decor.draw(canvas);
		decor.setBackground(background);
		return screen;
	}

	public void writePng(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
