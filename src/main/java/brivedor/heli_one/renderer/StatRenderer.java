/*
 * Draws short-lived status lines on a Canvas, each shown as "key: message" in key order. Any
 * thread can post a line through the static setMiscStatMsg, which sets or refreshes it to expire 5
 * seconds later, and each draw pass removes lines that have expired. The map and its lock flag are
 * static and shared by every instance. Each constructor call replaces the map, which drops earlier
 * lines, and posts made before any instance exists are ignored.
 */
package brivedor.heli_one.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

import brivedor.heli_one.gamestate.GameState;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public class StatRenderer {

	private static final long MISC_STAT_LIFE_MSEC = 5000;
	private static MiscStatMsgMap miscStatMsgMap_;
	/**
	 * volatile so that the plain reset to false in the finally blocks is seen by other threads
	 * without taking the class lock.
	 */
	private static volatile boolean miscStatMsgLocked_ = false;

	private GameState gameState_;

	private static class MiscStatMsgMap extends
			TreeMap<String, MiscStatMsgData> {
		private static final long serialVersionUID = 1L;
	}

	private static class MiscStatMsgData {
		private String msg_;
		private long expireMsec_;

		public MiscStatMsgData(String msg, long expireMsec) {
			msg_ = msg;
			expireMsec_ = expireMsec;
		}

		public String getMsg() {
			return msg_;
		}

		/**
		 * The comparison is strict, so a line is still drawn at exactly its expiry millisecond.
		 */
		public boolean isExpired(long curMsec) {
			return curMsec > expireMsec_;
		}
	}

	// ------------------------------------------------------------------------

	public StatRenderer(GameState gameState) {
		miscStatMsgMap_ = new MiscStatMsgMap();

		gameState_ = gameState;
	}

	// ------------------------------------------------------------------------

	public void drawAllStats(Canvas canvas, Paint paint) {
		drawMiscStatMsgs(canvas, paint);
	}

	// ------------------------------------------------------------------------

	private static synchronized boolean tryLockMiscStatMsgMap() {
		if (miscStatMsgLocked_) {
			return false;
		}
		miscStatMsgLocked_ = true;
		return true;
	}

	public static void setMiscStatMsg(String key, String msg) {
		if (miscStatMsgMap_ != null) {
			// elapsedRealtime counts from boot and does not jump when the wall clock changes. The
			// expiry is computed before waiting for the lock.
			long newExpireTime = SystemClock.elapsedRealtime()
					+ MISC_STAT_LIFE_MSEC;

			// busy-wait until the map is no longer in use
			while (!tryLockMiscStatMsgMap()) {
			}

			try {

				// An existing key is updated in place, which keeps its row and restarts its
				// 5-second life.
				if (miscStatMsgMap_.containsKey(key)) {
					MiscStatMsgData data = miscStatMsgMap_.get(key);
					data.msg_ = msg;
					data.expireMsec_ = newExpireTime;
				} else {
					MiscStatMsgData data = new MiscStatMsgData(msg,
							newExpireTime);
					miscStatMsgMap_.put(key, data);
				}
			} finally {
				miscStatMsgLocked_ = false;
			}
		}
	}

	// ------------------------------------------------------------------------

	private void renderMsg(Canvas canvas, Paint paint, int row, String msg) {
		int startX, startY;
		int lastRowOffset = 5;

		paint.setColor(Color.rgb(200, 200, 200));
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setTextSize(10.0f);

		startX = 5;
		startY = 0;
		// The text starts below the move-control rectangle plus 5 px when that control is shown,
		// otherwise 5 px from the top. Rows are 14 px apart, and row 1 puts the first baseline at
		// start+14.
		if (gameState_.isButtonControlMoveEnabled()) {
			startY = gameState_.controlMoveRect_.bottom + 5;
		} else {
			startY = lastRowOffset;
		}

		canvas.drawText(msg, startX, startY + row * 14, paint);
	}

	// ------------------------------------------------------------------------

	private void drawMiscStatMsgs(Canvas canvas, Paint paint) {
		// If a setter holds the lock, this frame skips the messages instead of waiting on the
		// drawing thread.
		if (tryLockMiscStatMsgMap()) {

			try {

				Set<String> keySet = miscStatMsgMap_.keySet();
				Iterator<String> iter = keySet.iterator();

				int row = 1;
				long curTime = SystemClock.elapsedRealtime();
				while (iter.hasNext()) {
					String key = iter.next();
					MiscStatMsgData data = miscStatMsgMap_.get(key);

					if (data.isExpired(curTime)) {
						// Removing through the iterator lets the TreeMap shrink during iteration
						// without a ConcurrentModificationException.
						iter.remove(); // remove from map
					} else {
						renderMsg(canvas, paint, row, key + ": " + data.getMsg());
					}
					// The row also advances for a removed line, so later lines keep their position
					// in that frame and move up on the next one.
					++row;
				}
			} finally {
				miscStatMsgLocked_ = false;
			}
		}

	}

	// ------------------------------------------------------------------------

}
