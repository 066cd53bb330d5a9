/*
 * Runs a heliporter unit once per frame and steers the player's heli through landing on it and
 * taking off from it. Every 300 ms it picks a movement state from the nearest enemy's horizontal
 * distance and, in one move type, from the actor heli's x position. Each frame it then moves along
 * x, repairs itself, or plays its destruction. It also advances the shared heliState.controlMode_
 * through USER_OR_AI, LANDING_TO_HELIPORT, LANDED_ON_HELIPORT and TAKING_OFF_FROM_HELIPORT,
 * repairing and reloading the heli while it is landed. generateAutoLandingCmd turns the heli's
 * offset from the landing point into movement inputs for the heli brain.
 */
package brivedor.heli_one.gamelogic.brain;

import brivedor.heli_one.gamestate.GameState;
import brivedor.heli_one.gamestate.UnitCollisionUtil;
import brivedor.heli_one.gamestate.UnitStateBase;
import brivedor.heli_one.gamestate.XplosionStates;
import brivedor.heli_one.gamestate.unit.HeliState;
import brivedor.heli_one.gamestate.unit.HeliporterState;
import brivedor.heli_one.renderer.SoundManager;
import brivedor.heli_one.renderer.unit.HeliporterRenderer;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ListIterator;

/**
 * Holds the heliporter's movement and destruction state; timed checks go through
 * elapsedFrameTimes_ from BrainBase, indexed by ElapsedTimes ordinals.
 */
public class HeliporterBrain extends BrainBase {
    
    /**
     * Hit points per second while in SELF_REPAIR; it is applied in 500 ms steps, so each step adds
     * 20 * 500 / 1000 = 10.
     */
    static private final float selfRepairHitpointRate_ = 20;
    
    static private final boolean SHOW_DEBUG_INFO = false;
    /**
     * Heli offsets below these two limits count as near enough to start auto landing, and they
     * also scale the landing signals in generateAutoLandingCmd.
     */
    static private int AUTO_LAND_START_HORZ_POS_DIFF = 20;  // pixel
    static private int AUTO_LAND_START_VERT_POS_DIFF = 20;  // pixel
    /**
     * Height in pixels above the landing point at which take-off counts as done; in USER_OR_AI it
     * is also the band inside which the heli is assumed to want to land.
     */
    static private int TAKEOFF_END_VERT_POS_DIFF = 5;  // pixel
    /**
     * Landing counts as finished once the heli is within 1 px horizontally and 0.5 px vertically
     * of the landing point.
     */
    static private float AUTO_LAND_HORZ_END_DIST = 1.0f;  // pixel
    static private float AUTO_LAND_VERT_END_DIST = 0.5f;  // pixel
    
    /**
     * Minimum and scale factors for the steering signals computed in generateAutoLandingCmd.
     */
    static private float AUTO_LAND_HORZ_MIN_SIGNAL = 0.4f;  // signal
    static private float AUTO_LAND_HORZ_MAX_SIGNAL = 0.8f;  // signal
    static private float AUTO_LAND_VERT_MIN_SIGNAL = 0.3f;  // signal
    static private float AUTO_LAND_VERT_MAX_SIGNAL = 0.9f;  // signal
    static private final int REPAIR_HELI_INTERVAL_MSEC = 300;
    static private final int RELOAD_HELI_INTERVAL_MSEC = 500;
    
    static private final boolean SHOW_AUTOLANDING_DEBUG_INFO = false;
    
    static private final int marginFromWorldBound_ = 30;  // pixel
    static private final int minEnemyUnitWeightToStop_ = 1000;  // to limit the number of enemy units to check for collision
    /**
     * Enemies farther than this are not returned by the closest-unit search used for move
     * decisions.
     */
    static private final int enemyDetectDist_ = 500;  // ignore the enemies more than this dist
    static private final int minDistFromActorHeliToMove_ = 20;  // pixel
    static private final int minDistFromAnyEnemyUnitToMoveForward_ = 500;  // pixel
    static private final int minDistFromAnyEnemyUnitToMoveBackward_ = 400;  // pixel
    static private final int CHECK_MOVE_TIME_INTERVAL_MSEC = 300;
    static private final int CHECK_ENEMY_NEARBY_TIME_INTERVAL_MSEC = 500;
    /**
     * Compared as hitPointMax_ * 70 / 100, so a maximum of 200 starts self repair below 140.
     */
    static private final int hitPointPercentToStartSelfRepair_ = 70;  // if hitPoint is below this percent, self repair is started
    static private final float BLOW_UP_100_PERCENT_TIME = 0.5f;  // in seconds
    
    public enum MoveType {
        PARKED,
        FORWARD_ONLY,  // keep moving forward (rightwards) till it approaches an enemy unit
        FORWARD_OR_BACKWARD,  // keep moving forward, backward and stop considering actor heli's x position and the nearest enemy
    }

    public enum State {
        STOPPED,
        MOVING_FORWARD,  // or rightwards
        MOVING_BACKWARD,  // or leftwards
        SELF_REPAIR,
        BLOWING_UP,
    }

    /**
     * One timer slot per constant; the constructor sizes BrainBase's timers from values().length,
     * so a new constant gets its own slot automatically.
     */
    private enum ElapsedTimes {
        checkAndChangeEnemyNearbyState,
        checkAndChangeMovingState,
        checkAndRepairHeli,
        checkAndReloadHeli,
        selfRepair,
    }
    
    static private final long serialVersionUID = 1L;

    /**
     * Set from repairAndReloadHeli while landed; only its change from false to true triggers the
     * fleet reload and bell.
     */
    public boolean reloadRepairComplete_;
    public State state_;
    private MoveType moveType_;
    /**
     * Destruction progress from 0 to 100; the unit is removed once it reaches 100.
     */
    private int blowUpPercent_;
    /**
     * True when the last 500 ms enemy check found an enemy within the auto-land range; while true,
     * auto landing cannot begin.
     */
    public boolean enemyNearby_;
    private float moveForwardSpeed_;
    private float moveBackwardSpeed_;

    public HeliporterBrain(HeliporterState unitState, State initialState, float moveForwardSpeed, MoveType moveType,
            float moveBackwardSpeed) {
        super(ElapsedTimes.values().length);
        initHeliporterBrain();
        state_ = initialState;
        moveType_ = moveType;
        enemyNearby_ = false;
        moveForwardSpeed_ = moveForwardSpeed;
        moveBackwardSpeed_ = moveBackwardSpeed;
    }

    private void initHeliporterBrain() {
        blowUpPercent_ = 0;
    }
    
    /**
     * Writes exactly five values; readObject must read them in the same order and types.
     * reloadRepairComplete_ and enemyNearby_ are not written, so after loading they hold Java's
     * default false.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        Logger.logInfo("    HeliporterBrain writeObject, state: " + state_);
        oos.writeObject(state_);
        oos.writeObject(moveType_);
        oos.writeInt(blowUpPercent_);
        oos.writeFloat(moveForwardSpeed_);
        oos.writeFloat(moveBackwardSpeed_);
    }
    
    private void readObject(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException {
        state_ = (State)ois.readObject();
        moveType_ = (MoveType)ois.readObject();
        blowUpPercent_ = ois.readInt();
        moveForwardSpeed_ = ois.readFloat();
        moveBackwardSpeed_ = ois.readFloat();
        Logger.logInfo("    HeliporterBrain readObject, state: " + state_ +
                ", moveType: " + moveType_);
        // Runs after the reads, so blowUpPercent_ is 0 after loading whatever value was stored.
        initHeliporterBrain();
    }
    
    @Override
    public void onFrameUpdate(int frameLengthMsec, UnitStateBase unitStateBase, final GameState gameState) {
        // Example: a 16 ms frame gives 0.016 s, which scales speeds and the blow-up rate below.
        final float frameLengthSec = (float)frameLengthMsec / 1000.0f;
        HeliporterState thisState = (HeliporterState)unitStateBase;
        HeliState heliState = gameState.heliStateCache_;
        HeliBrainActor heliBrain = (HeliBrainActor)heliState.getBrain();
        
        // The base update runs before any didTimeElapseMsec check in this frame.
        super.onFrameUpdate(frameLengthMsec, thisState, gameState);
        
        // Update move state
        if (moveType_ != MoveType.PARKED &&
            state_ != State.BLOWING_UP &&  // don't change state when blowing up
            elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.checkAndChangeMovingState.ordinal(),
                                                 CHECK_MOVE_TIME_INTERVAL_MSEC)) {
            
            // Check distance from any enemy unit horizontally
            final UnitStateBase.Race race = UnitStateBase.Race.ENEMY;
            final UnitStateBase.MovingType anyMovingType = UnitStateBase.MovingType.invalid_max;  // don't care about moving or resting
            final int weightMax = minEnemyUnitWeightToStop_;
            final UnitCollisionUtil.UnitRelDirection relDir = UnitCollisionUtil.UnitRelDirection.BOTH;
            final boolean checkDisabledUnits = false;
            // The same search settings are repeated further down for the enemy-nearby check, but
            // with different distance arguments.
            final UnitStateBase.UnitDistanceInfo unitDistInfo = UnitCollisionUtil.getClosestUnit(
                    thisState, gameState, race, anyMovingType, weightMax,
                    enemyDetectDist_, 100, relDir, checkDisabledUnits);
            
            // FORWARD_ONLY never moves backward; it only switches between stopped and moving
            // right.
            if (moveType_ == MoveType.FORWARD_ONLY) {
                
                // Check if it needs to start self repair
                if (thisState.hitPoint_ < thisState.hitPointMax_ * hitPointPercentToStartSelfRepair_ / 100 &&  // hitpoint is low
                    state_ != State.SELF_REPAIR) {
                    // Self repair overrides moving; it lasts until hit points are exactly full.
                    state_ = State.SELF_REPAIR;
                }
                
                // Pick the right state
                if (state_ == State.SELF_REPAIR) {
                    if (thisState.hitPoint_ == thisState.hitPointMax_) {  // hit point is full, stop repairing
                        state_ = State.STOPPED;
                    }                    
                } else if (state_ == State.STOPPED) {
                    // At exactly 500 px neither branch applies, so a stopped unit stays stopped
                    // and a moving one keeps moving.
                    if (!unitDistInfo.isValid() ||  // any enemy unit is not nearby
                        (unitDistInfo.isValid() &&  // or
                         unitDistInfo.horzAabbDistAbs_ > minDistFromAnyEnemyUnitToMoveForward_)) {  // the nearest enemy unit is far enough in the horizontal direction
                        state_ = State.MOVING_FORWARD;
                    }
                } else if (state_ == State.MOVING_FORWARD &&
                           unitDistInfo.isValid() &&  // there is any enemy unit nearby
                           unitDistInfo.horzAabbDistAbs_ < minDistFromAnyEnemyUnitToMoveForward_) {  // the nearest enemy unit is close
                    state_ = State.STOPPED;
                }
            } else if (moveType_ == MoveType.FORWARD_OR_BACKWARD) {
                // Positive when the actor heli is to the right of the heliporter.
                int distToActorHeli = heliState.getIntPosX() - thisState.getIntPosX();
                
                // Check if it needs to start self repair
                if (thisState.hitPoint_ < thisState.hitPointMax_ * hitPointPercentToStartSelfRepair_ / 100 &&  // hitpoint is low
                    state_ != State.SELF_REPAIR) {
                    // Example: with hitPointMax_ 100, hit points of 69 or less start repair here,
                    // and repair then runs until they reach 100.
                    state_ = State.SELF_REPAIR;
                }
                
                // Pick the right state
                if (state_ == State.SELF_REPAIR) {
                    if (thisState.hitPoint_ == thisState.hitPointMax_) {  // hit point is full, stop repairing
                        state_ = State.STOPPED;
                    }                    
                    
                } else if (unitDistInfo.isValid() &&  // any enemy unit is nearby, and 
                           unitDistInfo.horzAabbDistAbs_ < minDistFromAnyEnemyUnitToMoveBackward_ &&  // the nearest enemy unit is close, and
                           unitDistInfo.horzDist_ > 0) {  // the enemy is on the right side of this heliporter
                    
                    // Reverse direction
                    state_ = State.MOVING_BACKWARD;
                } else if (unitDistInfo.isValid() &&  // any enemy unit is nearby, and 
                        unitDistInfo.horzAabbDistAbs_ < minDistFromAnyEnemyUnitToMoveBackward_ &&  // the nearest enemy unit is close, and
                        unitDistInfo.horzDist_ < 0) {  // the enemy is on the left side of this heliporter
                    
                    // Don't reverse
                    state_ = State.MOVING_FORWARD;
                } else if (distToActorHeli > minDistFromActorHeliToMove_) {
                    state_ = State.MOVING_FORWARD;
                } else if (distToActorHeli < -minDistFromActorHeliToMove_) {
                    state_ = State.MOVING_BACKWARD;
                } else {
                    state_ = State.STOPPED;
                }
            }
        }
        
        // Checked every frame, even for PARKED units; the state guard makes onUnitDestroyed and
        // the explosion happen once.
        if (state_ != State.BLOWING_UP &&
            thisState.hitPoint_ == 0) {  // In case hitpoint is 0
            state_ = State.BLOWING_UP;
            blowUpPercent_ = 0;
            gameState.onUnitDestroyed(unitStateBase);
            
            // Create explosion effect
            gameState.xplosionStates_.addXplosion(thisState.getIntPosX(), thisState.getIntPosY(), XplosionStates.XplosionType.MESH_BASED_SMALL);
            
            // Release the heli from heliport control
            if (heliState.controlMode_ == HeliState.ControlMode.LANDED_ON_HELIPORT ||
                heliState.controlMode_ == HeliState.ControlMode.LANDING_TO_HELIPORT ||
                heliState.controlMode_ == HeliState.ControlMode.TAKING_OFF_FROM_HELIPORT) {
                // Without this, a heli that is landed, landing or taking off would stay under
                // heliport control after the heliporter is gone.
                heliState.controlMode_ = HeliState.ControlMode.USER_OR_AI;
            }
        } else if (state_ == State.MOVING_FORWARD || state_ == State.MOVING_BACKWARD) {
            
            // Check the distance to actor heli
            float distToHeliX = heliState.getFloatPosX() - thisState.getFloatPosX();
            float distToHeliY = heliState.getFloatPosY() - thisState.getFloatPosY();
            if (heliState.getUnitClass() != HeliState.UnitClass.INVALID) {
                float posDiffX = 0.0f;
                // Don't move while the actor heli is close enough for auto landing
                if (!(distToHeliY < AUTO_LAND_START_VERT_POS_DIFF) ||
                    !(Math.abs(distToHeliX) < AUTO_LAND_START_HORZ_POS_DIFF)) {
                    
                    // Get moving speed and its direction
                    if (state_ == State.MOVING_FORWARD) {  
                        // Check if the unit is approaching to the edge of the world
                        int advanceDistPercent = thisState.getIntPosX() * 100 / gameState.worldState_.getWorldSize();
                        if (advanceDistPercent < thisState.maxAdvanceDistPercent_) { // not reached to the end yet
                            posDiffX = frameLengthSec * moveForwardSpeed_;
                        }
                    } else if (state_ == State.MOVING_BACKWARD) {
                        // Backward motion has no percent limit; only the margin clamp below stops
                        // it.
                        posDiffX = frameLengthSec * -moveBackwardSpeed_;
                    }
                    
                    // Move X pos
                    thisState.setFloatPosX(thisState.getFloatPosX() + posDiffX);
                    
                    
                    // Clamp X pos
                    if (thisState.getIntPosX() < marginFromWorldBound_) {
                        // Keeps the unit at least 30 px inside both world edges, whichever
                        // direction it moved.
                        thisState.setIntPosX(marginFromWorldBound_);
                    } else if (thisState.getIntPosX() > gameState.worldState_.getWorldSize() - marginFromWorldBound_) {
                        thisState.setIntPosX(gameState.worldState_.getWorldSize() - marginFromWorldBound_);
                    }
                }
            }
        } else if (state_ == State.SELF_REPAIR) {
            // Self repair steps on the 500 ms reload interval, giving the 10-point steps noted at
            // selfRepairHitpointRate_.
            if (elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.selfRepair.ordinal(),
                                                     RELOAD_HELI_INTERVAL_MSEC)) {
                thisState.hitPoint_ += selfRepairHitpointRate_ * RELOAD_HELI_INTERVAL_MSEC / 1000;
                thisState.hitPoint_ = Math.min(thisState.hitPoint_, thisState.hitPointMax_);
                thisState.renderHitPoint_ = true;
            }
        } else if (state_ == State.BLOWING_UP) {
            if (blowUpPercent_ < 100) {
                // 200 percent per second reaches 100 in about half a second; since blowUpPercent_
                // is an int, a 16 ms frame adds (int)3.2 = 3, so it takes about 34 frames.
                blowUpPercent_ += 200 * frameLengthSec;
                if (blowUpPercent_ >= 100) {  // renderer can't access invalidated object so the container of this object must do that
                    // Returning right after removal skips the renderer effect and the heliport
                    // section below for this unit.
                    gameState.removeUnit(thisState);
                    return;
                }
                
                // Animate unit
                HeliporterRenderer heliporterRenderer = (HeliporterRenderer)thisState.getUnitRenderer(null);
                // The renderer or its entity can still be null during the first frames.
                if (heliporterRenderer != null && heliporterRenderer.entity_ != null) {  // Render may not have run yet
                    heliporterRenderer.entity_.applyEffect("tornApart", blowUpPercent_);
                }
            }
        }
        
        // Update reload and repair
        if (state_ != State.BLOWING_UP) {
            // The enemy-nearby flag is refreshed only every 500 ms, so landing can begin up to one
            // interval after an enemy arrives.
            if (elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.checkAndChangeEnemyNearbyState.ordinal(),
                                                     CHECK_ENEMY_NEARBY_TIME_INTERVAL_MSEC)) {
                final UnitStateBase.Race race = UnitStateBase.Race.ENEMY;
                final UnitStateBase.MovingType anyMovingType = UnitStateBase.MovingType.invalid_max;  // don't care about moving or resting
                final int weightMax = minEnemyUnitWeightToStop_;
                final UnitCollisionUtil.UnitRelDirection relDir = UnitCollisionUtil.UnitRelDirection.BOTH;
                final boolean checkDisabledUnits = false;
                final UnitStateBase.UnitDistanceInfo unitDistInfo = UnitCollisionUtil.getClosestUnit(
                        thisState, gameState, race, anyMovingType, weightMax,
                        thisState.minDistFromAnyEnemyUnitToAutoLand_, enemyDetectDist_, relDir, checkDisabledUnits);
                enemyNearby_ = unitDistInfo.isValid();
            }
            
            // While landed, repair and reload run every frame. The bell plays and the allied AI
            // helis are refilled only on the frame when everything first becomes full.
            if (heliState.controlMode_ == HeliState.ControlMode.LANDED_ON_HELIPORT) {
                boolean reloadRepairCompleteBefore = reloadRepairComplete_;
                reloadRepairComplete_ = repairAndReloadHeli(thisState, heliState);
                if (!reloadRepairCompleteBefore && reloadRepairComplete_) {
                    reloadAllAiAssistHeli(gameState);
                    gameState.soundStates_.playSound(SoundManager.SOUND_NAME.WARNING_BELL, 0, 0.5f, 2.0f);
                }
                
                // The heli counts as lifting off once it is more than 0.5 px above the landing
                // point. The RELOAD sound started at touchdown must finish first, so take-off
                // cannot start until that sound ends.
                float vertDiff = heliState.getFloatPosY() - thisState.getHeliLandingPosY();
                if (vertDiff > AUTO_LAND_VERT_END_DIST && !gameState.soundStates_.isSoundPlaying(SoundManager.SOUND_NAME.RELOAD)) {
                    heliState.controlMode_ = HeliState.ControlMode.TAKING_OFF_FROM_HELIPORT;
                }
            } else if (heliState.controlMode_ == HeliState.ControlMode.TAKING_OFF_FROM_HELIPORT){
                // Take-off ends and control returns once the heli moves more than 20 px sideways
                // or more than 5 px above the landing point.
                int horzPosDiffAbs = Math.abs(heliState.getIntPosX() - (int)thisState.getHeliLandingPosX());
                float vertPosDiff = heliState.getFloatPosY() - thisState.getHeliLandingPosY();
                if (horzPosDiffAbs > AUTO_LAND_START_HORZ_POS_DIFF ||
                    vertPosDiff > TAKEOFF_END_VERT_POS_DIFF) {
                    heliState.controlMode_ = HeliState.ControlMode.USER_OR_AI;
                }
            } else if (heliState.controlMode_ == HeliState.ControlMode.USER_OR_AI) {
                int horzPosDiffAbs = Math.abs(heliState.getIntPosX() - (int)thisState.getHeliLandingPosX());
                int vertPosDiffAbs = Math.abs(heliState.getIntPosY() - (int)thisState.getHeliLandingPosY());
                // Within 5 px vertically the heli is treated as wanting to land. Farther away, it
                // must be descending (negative vertSpeed_).
                boolean userWantsToLand = true;
                if (vertPosDiffAbs > TAKEOFF_END_VERT_POS_DIFF) {
                    if (heliState.vertSpeed_ < 0.0f) {
                        userWantsToLand = true;
                    } else {
                        userWantsToLand = false;
                    }
                }
                
                // Begin auto-landing
                if (horzPosDiffAbs < AUTO_LAND_START_HORZ_POS_DIFF &&
                    vertPosDiffAbs < AUTO_LAND_START_VERT_POS_DIFF &&
                    heliState.needRepairOrReload() &&  // heli still needs repair or reload
                    userWantsToLand &&  // user wants to land
                    !enemyNearby_) {
                    
                    // Auto landing takes over, so any move-to and firing in progress are stopped
                    // first.
                    heliState.moveLinearToInfo_.isValid_ = false;  // stop move-linear-to in case it's in move-to
                    heliBrain.stopFire();
                    heliState.controlMode_ = HeliState.ControlMode.LANDING_TO_HELIPORT;
                    
                    // Give warning
                    gameState.soundStates_.playSound(SoundManager.SOUND_NAME.WARNING_BELL, 0, 0.5f, 2.0f);
                    
                    // Reset so the next full repair and reload triggers the fleet refill and the
                    // bell again.
                    reloadRepairComplete_ = false;  // start repair and reload
                }
            } else if (heliState.controlMode_ == HeliState.ControlMode.LANDING_TO_HELIPORT) {
                float horzDiffAbs = Math.abs(thisState.getHeliLandingPosX() - heliState.getFloatPosX());
                float vertDiffAbs = Math.abs(thisState.getHeliLandingPosY() - heliState.getFloatPosY());
                
                // End auto-landing
                if (horzDiffAbs <= AUTO_LAND_HORZ_END_DIST &&
                    vertDiffAbs <= AUTO_LAND_VERT_END_DIST) {
                    // Snapping to the exact height and zeroing vertical speed and pitch puts the
                    // heli flat on the pad before it is marked as landed.
                    heliState.setFloatPosY(thisState.getHeliLandingPosY());  // Set exact Y position
                    heliState.vertSpeed_ = 0.0f;
                    heliState.pitchDeg_ = 0.0f;
                    heliBrain.userInputMoveEnd();
                    heliState.controlMode_ = HeliState.ControlMode.LANDED_ON_HELIPORT;
                    
                    // Give warning
                    gameState.soundStates_.playSound(SoundManager.SOUND_NAME.RELOAD, 0, 0.5f, 1.0f);
                }
            }
        }
    }
    
    @Override
    public void inactivateBrain(UnitStateBase unitState) {
        
        // After this the moving-state update in onFrameUpdate never runs again, because it skips
        // PARKED units; the zero-hit-point check still does.
        if (moveType_ != MoveType.PARKED) {
            moveType_ = MoveType.PARKED;
        }
        
        // Stop movement
        state_ = State.STOPPED;
        super.inactivateBrain(unitState);
    }
    
    /**
     * Steps in priority order: climb at full strength if the heli is less than 0.5 px above the
     * landing point, otherwise line up horizontally, and descend only once within 1 px
     * horizontally. Horizontal signal is 0.4 + |dx| / 20 * 0.48, for example 0.64 at 10 px and
     * 0.88 at 20 px.
     */
    public void generateAutoLandingCmd(HeliState heliState, HeliporterState heliporterState, HeliBrainActor heliBrain) {
        float horzDiff = heliporterState.getHeliLandingPosX() - heliState.getFloatPosX();
        float horzSignal = AUTO_LAND_HORZ_MIN_SIGNAL +
                Math.abs(horzDiff) / AUTO_LAND_START_HORZ_POS_DIFF *
                (1.0f - AUTO_LAND_HORZ_MIN_SIGNAL) * AUTO_LAND_HORZ_MAX_SIGNAL;
        float vertDiff = heliState.getFloatPosY() - heliporterState.getHeliLandingPosY();
        if (vertDiff < AUTO_LAND_VERT_END_DIST) {
            // Ending the downward input first stops it from fighting the full climb input.
            heliBrain.moveDownEnd();
            heliBrain.moveUpStart(1.0f);
        } else if (horzDiff > AUTO_LAND_HORZ_END_DIST) {
            heliBrain.moveRightStart(horzSignal);
        } else if (horzDiff < -AUTO_LAND_HORZ_END_DIST) {
            heliBrain.moveLeftStart(horzSignal);
        } else if (vertDiff > AUTO_LAND_VERT_END_DIST) {
            // Example: 10 px above gives 0.3 + 0.5 * 0.63 = 0.615, and 20 px gives 0.93.
            float vertSignal = AUTO_LAND_VERT_MIN_SIGNAL +
                    Math.abs(vertDiff) / AUTO_LAND_START_VERT_POS_DIFF *
                    (1.0f - AUTO_LAND_VERT_MIN_SIGNAL) * AUTO_LAND_VERT_MAX_SIGNAL;
            heliBrain.moveUpEnd();
            heliBrain.moveDownStart(vertSignal);
        }
    }
    
    /**
     * Adds fixed amounts on separate timers, with each value capped at its maximum. It returns
     * true only when hit points, bullets and rockets are all full.
     */
    private boolean repairAndReloadHeli(HeliporterState heliporterState, HeliState heliState) {
        
        // Repair heli
        if (heliState.hitPoint_ < heliState.hitPointMax_ &&  // Need to repair
            elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.checkAndRepairHeli.ordinal(),
                                                 REPAIR_HELI_INTERVAL_MSEC)) {
            // Example: rate 10 gives 10 * 300 / 1000 = 3 hit points per step. Rate 2 gives 0.6,
            // which truncates to 0 and is raised to 1 on the next line.
            int hitPointDiff = (int)(heliporterState.heliRepairRate_ * (float)REPAIR_HELI_INTERVAL_MSEC / 1000.0f);
            hitPointDiff = Math.max(hitPointDiff, 1);  // for slow repair rate
            heliState.hitPoint_ += hitPointDiff;
            heliState.hitPoint_ = Math.min(heliState.hitPoint_, heliState.hitPointMax_);
        }
        
        if (elapsedFrameTimes_.didTimeElapseMsec(
                ElapsedTimes.checkAndReloadHeli.ordinal(), RELOAD_HELI_INTERVAL_MSEC)) {
            if (heliState.ammoBullet_ < heliState.ammoBulletMax_) {  // Need to reload
                // Bullets and rockets share the 500 ms timer; example: a rate of 30 gives 15 per
                // step.
                int ammoBulletDiff = (int)((float)heliporterState.heliReloadBulletsRate_ * (float)RELOAD_HELI_INTERVAL_MSEC / 1000);
                ammoBulletDiff = Math.max(ammoBulletDiff, 1);  // for slow reload rate
                heliState.ammoBullet_ += ammoBulletDiff;
                heliState.ammoBullet_ = Math.min(heliState.ammoBullet_, heliState.ammoBulletMax_);
            }
            if (heliState.ammoRocket_ < heliState.ammoRocketMax_) {  // Need to reload
                int ammoRocketDiff = (int)((float)heliporterState.heliReloadRocketsRate_ * (float)RELOAD_HELI_INTERVAL_MSEC / 1000);
                ammoRocketDiff = Math.max(ammoRocketDiff, 1);  // for slow reload rate
                heliState.ammoRocket_ += ammoRocketDiff;
                heliState.ammoRocket_ = Math.min(heliState.ammoRocket_, heliState.ammoRocketMax_);
            }
        }
        
        if (heliState.hitPoint_ == heliState.hitPointMax_ &&
            heliState.ammoBullet_ == heliState.ammoBulletMax_ &&
            heliState.ammoRocket_ == heliState.ammoRocketMax_) {
            return true;
        }
        return false;
    }
    
    /**
     * Runs when the actor heli finishes reloading on the pad: every living allied heli run by
     * HeliBrainAiAttack gets full ammo and is healed halfway to its maximum.
     */
    private void reloadAllAiAssistHeli(GameState gameState) {
        GameState.UnitList unitList = gameState.getConstUnitList();
        for (ListIterator<UnitStateBase> iter = unitList.listIterator(); iter.hasNext(); ) {
            UnitStateBase unitState = iter.next();
            
            // Filter Ally heli
            if (unitState.getRace() != UnitStateBase.Race.ALLY ||
                !(unitState instanceof HeliState)) continue;
            HeliState heliState = (HeliState)unitState;
            
            // Filter repairable heli only
            if (heliState.hitPoint_ == 0) continue;

            // Filter primary AI
            BrainBase brainBase = heliState.getBrain();
            if (!(brainBase instanceof HeliBrainAiAttack)) continue;
            Logger.logInfo("HeliporterBrain reloadAllAiAssistHeli " + heliState.unitName_ +
                           "before: " + heliState.ammoBullet_ + " & " + heliState.ammoRocket_ + 
                           " max: " + heliState.ammoBulletMax_ + " & " + heliState.ammoRocketMax_ + " HP: " + heliState.hitPoint_);
            heliState.ammoBullet_ = heliState.ammoBulletMax_;
            heliState.ammoRocket_ = heliState.ammoRocketMax_;
            // Closes half the missing hit points; example: 40 of 100 becomes 70.
            heliState.hitPoint_ = (heliState.hitPoint_ + heliState.hitPointMax_) / 2;
        }
    }
}
