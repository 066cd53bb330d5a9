/*
 * Abstract base for per-unit AI behaviours that the game drives once per frame through
 * onFrameUpdate and can switch off through inactivatePlugin. Its serialization hooks write none of
 * its own fields, so each subclass must save and restore its own state.
 */
package brivedor.heli_one.gamelogic.brain_plugin;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitStateBase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public abstract class BrainPluginBase implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String debugMsg_; // for debugging purpose
	
	private void initBrainPluginBase() {
		debugMsg_ = "<empty>";
	}
	
	/**
	 * Writes nothing, so debugMsg_ is not saved; readObject puts back the "<empty>" placeholder
	 * instead.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {}
	
	private void readObject(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException {
		initBrainPluginBase();
	}
	
	public abstract void onFrameUpdate(int timeMsec, UnitStateBase unitState, GameState gameState);
	public abstract void inactivatePlugin();
	
	public String getPluginName() {
		return "unknownPlugin_";
	}
	
	public String getDebugMsg() {
		return debugMsg_;
	}
}
