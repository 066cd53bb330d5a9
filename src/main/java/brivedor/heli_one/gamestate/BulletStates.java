/*
 * Keeps a fixed pool of bullet slots and advances their flight each frame. addBullet claims the
 * first free slot and fills it with per-type speed, range and impact values. free() only flags a
 * slot, and the next onFrameUpdate releases it, so a freed slot cannot be reused within the same
 * frame. onFrameUpdate saves the previous position, applies gravity to ballistic bullets, moves
 * each bullet by its own velocity plus the shooter's, and releases bullets that pass their range
 * or leave the world. Bullets are not persisted: serialization writes nothing, deserialization
 * rebuilds an empty pool, and the renderer is created lazily on request.
 */
package brivedor.heli_one.gamestate;

import brivedor.heli_one.gamestate.world.WorldState;
import brivedor.heli_one.renderer.BulletsRenderer;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class BulletStates implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The heli and vehicle factors are the values set() assigns to HELI_ATTACK_GUN and HUMVEE_GUN.
     */
    public static final float IMPACT_FACTOR_HELI_NORMAL = 1.5f;
    public static final float IMPACT_FACTOR_VEHICLE_NORMAL = 2.0f;
    public static final float IMPACT_FACTOR_AIRSHIP_NORMAL = 1.6f;
    /**
     * Pool size; when every slot is held, addBullet logs an error and drops the new bullet.
     */
    public static final int MAX_NUM_BULLETS = 500;

    private BulletsRenderer bulletsRenderer_;
    
    public BulletInfo[] bulletInfos_;
    
    /**
     * One pool slot. allocated_ marks it as in use, and toRemove_ marks it for release on the next
     * onFrameUpdate, so isAllocated() is false for a freed bullet even while its slot is still
     * held.
     */
    public class BulletInfo {
        protected boolean allocated_;
        protected boolean toRemove_;
        public BulletType type_;
        public boolean ballistic_;
        public float impactFactor_;
        public boolean firedByActor_;
        public float posX_;
        public float posY_;
        protected float lastPosX_;
        protected float lastPosY_;
        /**
         * Launch point truncated to int. onFrameUpdate measures range against it on each axis
         * separately, so the limit is a square around the launch point, not a circle.
         */
        protected int initialPosX_;
        protected int initialPosY_;
        /**
         * Own velocity from speed_ and pitch. Gravity changes only velY_; the shooter velocity
         * stays constant and is added on top when moving.
         */
        public float velX_;
        public float velY_;
        public float shooterVelX_; // for emulating the bullet has initial momentum aligned with the shooting helicopter.
        public float shooterVelY_;
        public float pitchDeg_;
        public int maxTravelDist_;
        public float speed_;
        public UnitStateBase.Race raceOwner_;
        
        private BulletInfo() {
            allocated_ = false;
        }
        
        /**
         * Claims the slot and clears the removal flag before choosing speed_, maxTravelDist_ and
         * impactFactor_ by type; for example, ENEMY_LAV_GUN gets the longest range, 300, and an
         * impact factor of 8.
         */
        private void set(BulletType bulletType, boolean ballistic) {
            allocated_ = true;
            toRemove_ = false;
            type_ = bulletType;
            ballistic_= ballistic;
            switch (type_) {
            case HELI_PRACTICE_GUN:
                speed_ = 150.0f;
                maxTravelDist_ = 180;
                impactFactor_ = 1.0f;
                break;
            case HELI_ATTACK_GUN:
                speed_ = 150.0f;
                maxTravelDist_ = 190;
                impactFactor_ = IMPACT_FACTOR_HELI_NORMAL;
                break;
            case HELI_CHEAT_GUN:
                speed_ = 200.0f;
                maxTravelDist_ = 220;
                impactFactor_ = 15.0f;
                break;
            case HELIPORTER_GUN:
                speed_ = 120.0f;
                maxTravelDist_ = 210;
                impactFactor_ = 2.0f;
                break;
            case HUMVEE_GUN:
                speed_ = 120.0f;
                maxTravelDist_ = 200;
                impactFactor_ = IMPACT_FACTOR_VEHICLE_NORMAL;
                break;
            case AIRSHIP_GUN:
                speed_ = 90.0f;
                maxTravelDist_ = 220;
                impactFactor_ = 1.6f;
                break;
            case ENEMY_BASE_CAMP_GUN:
                speed_ = 90.0f;
                maxTravelDist_ = 270;
                impactFactor_ = 3.0f;
                break;
            case ENEMY_JEEP_GUN:
                speed_ = 120.0f;
                maxTravelDist_ = 180;
                impactFactor_ = 2.0f;
                break;
            case ENEMY_LAV_GUN:
                speed_ = 140.0f;
                maxTravelDist_ = 300;
                impactFactor_ = 8.0f;
                break;
            default:
                throw new RuntimeException();
            }
        }
        
        /**
         * 
         * @return true if this bullet moved at the last onFrameUpdate(), false otherwise.
         */
        public boolean didBulletTravel() {
            // addBullet seeds lastPos with the launch position, so this is false until the
            // bullet's first update.
            if (posX_ == lastPosX_ && posY_ == lastPosY_) {
                return false;
            }
            return true;
        }
        
        public boolean isAllocated() {
            return allocated_ && !toRemove_;
        }
        
        public void free() {
            toRemove_ = true;
        }
    }
    
    public enum BulletType {
        HELI_PRACTICE_GUN,
        HELI_ATTACK_GUN,
        HELI_CHEAT_GUN,
        HELIPORTER_GUN,
        HUMVEE_GUN,
        AIRSHIP_GUN,
        ENEMY_BASE_CAMP_GUN,
        ENEMY_JEEP_GUN,
        ENEMY_LAV_GUN;
    }

    public BulletStates() {
        initBulletStates();
        resetState();
    }

    /**
     * Writes no fields, so bullets in flight are not saved; readObject reads nothing in return.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
    }

    private void readObject(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException {
        // Restores an empty pool of unallocated slots; bulletsRenderer_ stays null until
        // getBulletsRenderer is called.
        initBulletStates();
    }

    private void initBulletStates() {
        bulletInfos_ = new BulletInfo[MAX_NUM_BULLETS];
        for (int i = 0; i < BulletStates.MAX_NUM_BULLETS; i++) {
            bulletInfos_[i] = new BulletInfo();
        }
    }
    
    /**
     * Clears allocated_ only; old field values remain until set() and addBullet overwrite them on
     * reuse.
     */
    public void resetState() {
        for (int i = 0; i < BulletStates.MAX_NUM_BULLETS; i++) {
            bulletInfos_[i].allocated_ = false;
        }
    }
    
    /**
     * 
     * @param ballistic whether the bullet is affected by gravity.
     * @param posX the bullet's initial position.
     * @param posY the bullet's initial position.
     * @param pitchRadian the aiming angle of this bullet. in radian.
     * @param shooterVelX shooter's speed. Used to emulate the bullet has initial momentum aligned with the shooting helicopter.
     * @param shooterVelY shooter's speed. Used to emulate the bullet has initial momentum aligned with the shooting helicopter.
     * @param raceOwner the race who fired this bullet.
     */
    public void addBullet(BulletType bulletType, boolean ballistic, float posX, float posY, float pitchRadian, float shooterVelX, float shooterVelY, UnitStateBase.Race raceOwner, boolean firedByActor) {
        // Linear scan for the first slot with allocated_ false; slots freed this frame still count
        // as allocated here.
        for (int i = 0; i < BulletStates.MAX_NUM_BULLETS; i++) {
            BulletInfo bulletInfo = bulletInfos_[i];
            if (bulletInfos_[i].allocated_) {
                continue;
            }
            bulletInfo.set(bulletType, ballistic);
            bulletInfo.posX_ = posX;
            bulletInfo.posY_ = posY;
            bulletInfo.lastPosX_ = posX;
            bulletInfo.lastPosY_ = posY;
            bulletInfo.initialPosX_ = (int) posX;
            bulletInfo.initialPosY_ = (int) posY;
            // Example: HELI_ATTACK_GUN at pitch 0 gets velX_ 150 and velY_ 0; at pitch π/2 all 150
            // goes to velY_.
            bulletInfo.velX_ = bulletInfo.speed_ * (float) Math.cos(pitchRadian);
            bulletInfo.velY_ = bulletInfo.speed_ * (float) Math.sin(pitchRadian);
            bulletInfo.shooterVelX_ = shooterVelX;
            bulletInfo.shooterVelY_ = shooterVelY;
            bulletInfo.pitchDeg_ = (float) Math.toDegrees(pitchRadian);
            bulletInfo.raceOwner_ = raceOwner;
            bulletInfo.firedByActor_ = firedByActor;
            return;
        }
        Logger.logInfo("BulletStates, Error: could not add bullet");
    }
    
    public void onFrameUpdate(int frameLengthMsec, WorldState worldState) {
        for (int i = 0; i < BulletStates.MAX_NUM_BULLETS; i++) {
            BulletInfo bulletInfo = bulletInfos_[i];
            // A bullet flagged by free() is released here without moving, on the first update
            // after the call.
            if (bulletInfo.allocated_ && bulletInfo.toRemove_) {
                bulletInfo.allocated_ = false;
                continue;
            }
            // Saved before moving so that didBulletTravel compares against the position at the
            // start of this frame.
            bulletInfo.lastPosX_ = bulletInfo.posX_;
            bulletInfo.lastPosY_ = bulletInfo.posY_;
            float frameLengthSec = frameLengthMsec / 1000.0f;
            if (bulletInfo.ballistic_) {
                // Example: a 20 ms frame gives frameLengthSec 0.02, so velY_ drops by 0.196 and
                // pitchDeg_ turns by 0.1 degrees, downward for a bullet moving right (velX_ > 0)
                // and upward otherwise.
                bulletInfo.velY_ -= 9.8f * (frameLengthSec);
                float pitchDeg = bulletInfo.pitchDeg_;
                bulletInfo.pitchDeg_ = pitchDeg + (5.0f * (frameLengthSec)) * (bulletInfo.velX_ > 0.0f ? -1 : 1);
            }
            // With a 20 ms frame, a level HELI_ATTACK_GUN bullet from a still shooter moves 3
            // units.
            bulletInfo.posX_ += (bulletInfo.shooterVelX_ + bulletInfo.velX_) * (frameLengthSec);
            bulletInfo.posY_ += (bulletInfo.shooterVelY_ + bulletInfo.velY_) * (frameLengthSec);
            // The range check comes first: HELI_ATTACK_GUN fired from x 100.7 has initialPosX_ 100
            // and maxTravelDist_ 190, so it is released once x passes 290. Otherwise, a bullet
            // with x outside (0, world size) or y outside (0, 100) is released, with the endpoints
            // themselves counting as outside.
            if (Math.abs(bulletInfo.posX_ - bulletInfo.initialPosX_) > bulletInfo.maxTravelDist_
                    || Math.abs(bulletInfo.posY_ - bulletInfo.initialPosY_) > bulletInfo.maxTravelDist_) {
                bulletInfo.allocated_ = false;
            } else if (bulletInfo.posX_ >= worldState.getWorldSize() || bulletInfo.posX_ <= 0.0f || bulletInfo.posY_ >= 100.0f || bulletInfo.posY_ <= 0.0f) {
                // left the world bounds
                bulletInfo.allocated_ = false;
            }
        }
    }

    public boolean canSkipRenderingBullet(int numTotalBullets, BulletInfo bulletInfo) {
        return true;
    }

    /**
     * Creates the renderer once, on the first call with non-null meshes. Until then it returns
     * null, and afterwards the meshes argument is ignored.
     */
    public BulletsRenderer getBulletsRenderer(PaintPathMeshes meshes) {
        if (bulletsRenderer_ == null && meshes != null) {
            bulletsRenderer_ = new BulletsRenderer(this, meshes);
        }
        return bulletsRenderer_;
    }
}
