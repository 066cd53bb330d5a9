package brivedor.heli_one.gamestate;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import brivedor.heli_one.renderer.Camera;
import brivedor.util.ColorScheme;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Holds the states for all the particles.
 */
public class ParticleStates {
	/** The number of preallocated primitive ovals. */
	private static final int NUM_PARTICLES_PREALLOCATED_OVAL = 200;
	private static final boolean SHOW_DEBUG_INFO = false;
	public enum ParticleType { PRIMITIVE_OVAL }

	/**
	 * The pool is filled once in the constructor and never grows or shrinks.
	 */
	public class Particles extends LinkedList<ParticleInfo> { private static final long serialVersionUID = 1L; }

	/** The list of particles. */
	public Particles particles_;

	/** Temporary cache used for computing the AABB for the ovals.
	 * Make them a member variable to minimize garbage collection. */
	private Rect rectTemp_;
	/** Temporary cache used for computing the AABB for the ovals.
	 * Make them a member variable to minimize garbage collection. */
	private RectF rectFloatTemp_;
	private int numActivePeak_ = 0;

	/**
	 * Describes a single particle object instance.
	 */
	public class ParticleInfo {
		public float posX_;
		public float posY_;
		public float velX_;
		public float velY_;
		public int color_;
		public float durationSec_;
		public float fadeOutTimeRatio_;
		public float expandRatio_;

		// Particle's runtime, working variables.
		public boolean active_;
		public float timeLivedSec_;
		public ParticleType primitiveType_;
		/** Cached base size of the shape. */
		public float sizeInitX_;
		/** Cached base size of the shape. */
		public float sizeInitY_;
		/** Size of the shape gets modified every frame as it expands within its lifetime. */
		private float sizeExpX_;
		/** Size of the shape gets modified every frame as it expands within its lifetime. */
		private float sizeExpY_;
		/** Initial alpha value of the particle. Alpha changes as it expands within its lifetime. */
		private float alphaInit_;

		// Rendering
		/** The underlying rendered type for primitive oval particles. */
		private ShapeDrawable shapeDrawable_;

		public ParticleInfo(ParticleType particleType) {
			primitiveType_ = particleType;
			switch(particleType) {
			case PRIMITIVE_OVAL:
				shapeDrawable_ = new ShapeDrawable(new OvalShape());
				break;
			default: throw new RuntimeException();
			}
			// Stays idle in the pool until activate is called.
			active_ = false;
		}

		public void activate(float posX, float posY, float sizeX, float sizeY, float velX, float velY,
				int color, float durationSec, float fadeOutTimeRatio, float expandRatio) {
			active_ = true;
			posX_ = posX;
			posY_ = posY;
			sizeInitX_ = sizeX;
			sizeInitY_ = sizeY;
			velX_ = velX;
			velY_ = velY;
			color_ = color;
			durationSec_ = durationSec;
			fadeOutTimeRatio_ = fadeOutTimeRatio;
			expandRatio_ = expandRatio;
			timeLivedSec_ = 0;
			sizeExpX_ = sizeInitX_;
			sizeExpY_ = sizeInitY_;
			// Kept separately because color_'s alpha is overwritten every frame.
			alphaInit_ = Color.alpha(color);
		}

		/**
		 * Tests only the horizontal extent, using the initial width.
		 */
		public boolean isVisible(int visibleAreaLeft, int visibleAreaRight) {
			if (((int) posX_ + sizeInitX_ < visibleAreaLeft) ||
				((int) posX_ - sizeInitX_ > visibleAreaRight)) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Renders the particle in its current state using the given camera.
		 */
		public void render(Canvas canvas, Camera camera) {
			shapeDrawable_.getPaint().setColor(ColorScheme.getBrightnessAdjustedColor(
				color_, true));
			Matrix aabbCameraTransform_ = camera.getViewportTransform(0, 0);
			// Top takes posY_ plus half the height because world y grows upward.
			rectFloatTemp_.set(posX_ - sizeExpX_/2, posY_ + sizeExpY_/2, posX_ + sizeExpX_/2, posY_ - sizeExpY_/2);
			aabbCameraTransform_.mapRect(rectFloatTemp_);
			// The temporaries belong to ParticleStates and are reused by every particle, so
			// rendering allocates nothing.
			rectFloatTemp_.round(rectTemp_);
			shapeDrawable_.setBounds(rectTemp_);
			shapeDrawable_.draw(canvas);
		}
	}

	public ParticleStates() {
		particles_ = new Particles();
		for (int i = 0; i < NUM_PARTICLES_PREALLOCATED_OVAL; i++) {
			particles_.add(new ParticleInfo(ParticleType.PRIMITIVE_OVAL));
		}
		rectFloatTemp_ = new RectF();
		rectTemp_ = new Rect();
		numActivePeak_ = 0;
	}

	/**
	 * Adds in a new particle.
	 */
	public void addParticle(ParticleType particleType,
		float posX, float posY, float sizeX, float sizeY, float velX, float velY,
		int color, float durationSec, float fadeOutTimeRatio, float expandRatio) {
		// Find an inactive in the pool with the particle type matching.
		ParticleInfo particle = getNextInactive(particleType);
		// When all 200 pooled ovals are active, the particle is silently dropped.
		if (particle != null) {
			particle.activate(posX, posY, sizeX, sizeY, velX, velY,
				color, durationSec, fadeOutTimeRatio, expandRatio);
		}
	}

	/**
	 * Linear scan that returns the first inactive particle of that type.
	 */
	private ParticleInfo getNextInactive(ParticleType particleType) {
		ListIterator<ParticleInfo> iter = particles_.listIterator();
		while (iter.hasNext()) {
			ParticleInfo particle = iter.next();
			if (particle.primitiveType_ == particleType) {
				if (!particle.active_) {
					return particle;
				}
			}
		}
		return null;
	}

	/**
	 * Updates the state by advancing the time by frameLengthSec.
	 * @param frameLengthMsec tells how much time has passed since last frame.
	 */
	public void onFrameUpdate(int frameLengthMsec) {
		int numActive = 0;
		// Update the states of the particles.
		float frameLengthSec = (frameLengthMsec / 1000f);
		ListIterator<ParticleInfo> iter = particles_.listIterator();
		while (iter.hasNext()) {
			ParticleInfo particle = iter.next();

			if (particle.active_ == false) {
				continue;
			}
			numActive++;

			particle.timeLivedSec_ += frameLengthSec;
			// An expired particle goes back to the pool but is still counted as active for this
			// frame.
			if (particle.timeLivedSec_ >= particle.durationSec_) {
				particle.active_ = false;
				continue;
			}

			// Grows linearly with age, e.g. expandRatio_ 2 gives 2x size at half life and 3x at
			// the end.
			float expandScale = 1 + (particle.timeLivedSec_ / particle.durationSec_) * particle.expandRatio_;
			// Simulate expand of particles over time.
			particle.sizeExpX_ = particle.sizeInitX_ * expandScale;
			particle.sizeExpY_ = particle.sizeInitY_ * expandScale;
			// Expand means surface gets bigger, so alpha should get smaller.
			float colorAlpha = particle.alphaInit_ / expandScale;

			// Fade out the particle based on its remaining life's duration.
			if (particle.timeLivedSec_ >= particle.durationSec_ * (1 - particle.fadeOutTimeRatio_)) {
				// durationSec_ - timeLivedSec_ determines alpha.
				colorAlpha *= (particle.durationSec_ - particle.timeLivedSec_) /
					(particle.durationSec_ * particle.fadeOutTimeRatio_);
			}
			// The cast truncates the alpha. Only the alpha channel changes, and RGB is kept.
			particle.color_ = Color.argb((int)colorAlpha, Color.red(particle.color_),
				Color.green(particle.color_), Color.blue(particle.color_));

			particle.posX_ += particle.velX_ * frameLengthSec;
			particle.posY_ += particle.velY_ * frameLengthSec;
		}
	}
}
