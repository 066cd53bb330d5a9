/*
 * Tracks short-lived explosion effects on the playing field. addXplosion appends an XplosionInfo
 * to xplosions_. getEntity builds that explosion's paint entity on first request, either from a
 * named mesh or from a randomly generated mesh of expanding circles. onFrameUpdate advances every
 * explosion's time, drives its expand animation and fade effect, and drops the ones that are done.
 * Removal goes through the shared xplosionsToRemove_ list, which is filled and emptied within a
 * single onFrameUpdate call.
 */
package brivedor.heli_one.gamestate;

import android.graphics.Color;
import android.graphics.Paint;

import brivedor.mesh_entity_paint.PaintPathElement;
import brivedor.mesh_entity_paint.PaintPathEntity;
import brivedor.mesh_entity_paint.PaintPathMesh;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.mesh_entity_paint.PaintPathSubmesh;
import brivedor.util.MathUtil;

import java.util.LinkedList;
import java.util.ListIterator;

public class XplosionStates {

	public enum XplosionType { MESH_BASED_BULLET, MESH_BASED_SMALL, MESH_BASED_MEDIUM,
		                       PROG_IRREGULAR_SMALL };

    public XplosionStates() {
    	xplosions_ = new Xplosions();
    	xplosionsToRemove_ = new Xplosions();
    }

    /**
     * The new explosion has no entity yet and gets one only when getEntity is called; if that
     * never happens, onFrameUpdate drops it after half a second.
     */
    public void addXplosion(int posX, int posY, XplosionType type) {
    	XplosionInfo newInfo = new XplosionInfo(posX, posY, type);
    	xplosions_.add(newInfo);
    }

    // state of a single xplosion, with its expansion animation time pos
    public class XplosionInfo {
    	public XplosionInfo(int posX, int posY, XplosionType type) {
    		posX_ = posX;
    		posY_ = posY;
    		type_ = type;
    		entity_ = null;
    		fadePercent_ = 0;
    		expandTimePos_ = 0f;
    	}

    	// accommodate xplosion for cameraPosition
    	public boolean isVisible(int visibleAreaLeft, int visibleAreaRight) {
    		// xplosion size of 20
    		int width = 20;
    		// Only the horizontal extent is tested, with a margin of 20 on each side: for posX_
    		// 100 and an area from 110 to 300, 120 >= 110 and 80 <= 300, so the explosion counts
    		// as visible.
    		return (posX_ + width) >= visibleAreaLeft &&
	               (posX_ - width) <= visibleAreaRight;
    	}

    	// get entity or create one
    	public PaintPathEntity getEntity(PaintPathMeshes meshes, GameState gameState) {
    		// The entity is built once and then reused, so a randomized explosion keeps the same
    		// shape for its whole life.
    		if (entity_ == null ) {
    			PaintPathMesh mesh = null;

    		    float xplosionRandomPositionRatio = 0.4f;

    			switch (type_) {
    			  case MESH_BASED_BULLET: {
    			    	// Mesh names are the prefix plus a suffix, here "xplosion_bullet"; a name
    			    	// the meshes collection does not hold ends in the null check below.
    			    	mesh = meshes.getMesh(meshNamePrefix + "_" + "bullet");
    			    	break;
    			  }
    			  case MESH_BASED_SMALL: {
    			    	mesh = meshes.getMesh(meshNamePrefix + "_" + "small");
    			    	break;
    			  }
    			  case MESH_BASED_MEDIUM: {
    			    	mesh = meshes.getMesh(meshNamePrefix + "_" + "medium");
    			    	break;
    			  }

    			  // draw it programatically!
    			  case PROG_IRREGULAR_SMALL: {
    				  int numSubmeshes = 2;
    				  // Fewer circles are generated when the frame rate is worse: 4 for good, 3
    				  // for okay, 2 for anything else.
    				  if (gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_GOOD) {
    					  numSubmeshes = 4;
    				  } else if (gameState.frameRateHealth_ == GameState.FrameRateHealth.FRAME_RATE_OKAY) {
    					  numSubmeshes = 3;
    				  }

    					// Maximum radius 3, jitter ratio 0.4 and half a second of animation; the
    					// mesh is built fresh for each explosion, so each one looks different.
    					mesh = createRandomizedMesh(
    					  3, 	xplosionRandomPositionRatio,
    					  numSubmeshes, 0.5f);

    					break;
    			  }
    		      default:  {
    		        	throw new RuntimeException("unhandled xplosion type " + type_);
		          }
		    }

    			// Only the mesh-based types can reach this, since the generated path always
    			// assigns a new mesh and the default case throws.
    			if (mesh == null) {
    				throw new RuntimeException("Xplosion: got null mesh for type " + type_);
    			}

    			entity_ = new PaintPathEntity(mesh);
    		}

    		return entity_;
    	}

    	// builds a new mesh of irregular circles that expand and fade out
    	private PaintPathMesh createRandomizedMesh(float maxRadius,
    											   float posRandomRatio,
    			                                   int numSubmeshes, float animLen) {
    		PaintPathMesh newMesh = new PaintPathMesh();

    		// set up animation track
    		newMesh.addEmptyAnimTrack(animTrackExpand_);
    		PaintPathMesh.AnimTrack newAnimTrack = newMesh.getAnimTrack(animTrackExpand_);
    		// The track gets one item list at time 0 and another at animLen; only the second
    		// receives items, pairing each submesh with its scale-3 key.
    		newAnimTrack.addEmptyAnimTrackItemList(0);
    		PaintPathMesh.AnimTrackItemList animTrackItemList = newAnimTrack.addEmptyAnimTrackItemList(animLen);

    		// set up fading effect
    		final String fadeOutEffectName = "fadeOut";
    		PaintPathMesh.Effect newEffect = newMesh.addEmptyEffect(fadeOutEffectName);
    		newEffect.type_ = PaintPathMesh.EffectType.SUBENTITY_COLOR_MUL;
    		// These multiplier parameters are passed on to the effect unchanged, while param2_
    		// collects the space-separated names of the submeshes it applies to, as built in the
    		// loop.
    		newEffect.param1_ = ".1 1.5 .5 .5";
    		newEffect.param2_ = ""; // submesh names

    		for (int subIndex = 0; subIndex < numSubmeshes; subIndex++) {
    		  PaintPathSubmesh newSubmesh = new PaintPathSubmesh();
    		  // Later submeshes are lighter and more transparent: subIndex 0 gives alpha 150 and
    		  // gray 150, and subIndex 3 gives alpha 60 and gray 210.
    		  newSubmesh.color_ = Color.argb(150 - subIndex * 30, (subIndex * 20) + 150, (subIndex * 20) + 150, (subIndex * 20) + 150);
    		  newSubmesh.paintStyle_ = Paint.Style.FILL;
    		  newSubmesh.strokeWidth_ = 0;

    		  // each submesh will be one circle expanding in size and fading out
    		  // each submesh smaller and with less elements
    		  float numElems = 16 - (subIndex * 2);
    		  // With maxRadius 3 the radii are 3, 1.5, 1 and 0.75, and numElems gives 16, 14, 12
    		  // and 10 points.
    		  float radius = maxRadius / (subIndex + 1);
			  // For subIndex 0 this is 10 * 3 * 0.4 = 12 tenths, so each coordinate is shifted by
			  // the random factor times 12.
			  float posRandomRatioDeci = 10.f * radius * posRandomRatio;  // * 10 for deci points conversion later

    		  // draw initial big circle, randomize positions to make it irregulars
    		  for (int elemIndex = 0; elemIndex < numElems; elemIndex++) {
    			double angleDegree = (double) elemIndex * 360.0 / numElems;
    			double angleRadian = Math.toRadians(angleDegree);

    		    // Coordinates are stored as integer tenths, and scaling before the cast keeps the
    		    // circle's shape: at 22.5 degrees with radius 3, sin is about 0.383, which gives
    		    // 11 tenths instead of 1 whole unit after truncation.
    		    final float deci_factor = 10f;

    			// MUST CONVERT TO deci before float to int conversion
    			int xOriginal = (int) (deci_factor * radius * (float) Math.sin(angleRadian)
    					+ MathUtil.getRandomFloat(-.5f, .5f) * posRandomRatioDeci);
      			int yOriginal = (int) (deci_factor * radius * (float) Math.cos(angleRadian)
      					+ MathUtil.getRandomFloat(-.5f, .5f) * posRandomRatioDeci);

   	            // The first point starts the path and every later one draws a line to it; angle 0
   	            // lies at (0, 30) before jitter for radius 3.
   	            newSubmesh.appendElement(elemIndex == 0 ? PaintPathElement.PathType.MOVE_TO : PaintPathElement.PathType.LINE_TO,
  					             xOriginal,
  					             yOriginal);
    		  }

    		  // adding the animKeys to submeshes and animTrackItemList
    		  PaintPathSubmesh.AnimKey newAnimKey = newSubmesh.addNewAnimKey(animKeyExpandName);
      		  // Each submesh's expand key scales it threefold on both axes.
      		  newAnimKey.scaleX_ = 3f;
    		  newAnimKey.scaleY_ = 3f;

    		  final String submeshNamePrefix = "submesh_";
    		  String submeshName = submeshNamePrefix + subIndex;  // string concatenate

    		  newMesh.addSubmesh(submeshName, newSubmesh);
    		  animTrackItemList.addNewItem(submeshName, animKeyExpandName);

    		  // add submesh to effect
    		  newEffect.param2_ += submeshName;
    		  // A separator goes between names but not after the last one, so three submeshes give
    		  // "submesh_0 submesh_1 submesh_2".
    		  if (subIndex < numSubmeshes - 1) {
    			newEffect.param2_ += " ";
    		  }
    		}

    		return newMesh;
    	}

    	// xplosion fields
    	public int posX_;
    	public int posY_;
    	public float fadePercent_;  // 0 - 100
    	public XplosionType type_;
    	/**
    	 * Seconds since the explosion was added, advanced by onFrameUpdate.
    	 */
    	public float expandTimePos_;

    	// xplosion entity - per xplosion info
    	private PaintPathEntity entity_;
    }

    /**
     * A named list type, so both explosion lists share one declared type.
     */
    public class Xplosions extends LinkedList<XplosionInfo> {
    	private static final long serialVersionUID = 1L;
    }

    public Xplosions xplosions_;

    public void onFrameUpdate(int frameLengthMsec) {
    	// Frame time in seconds; for example, 16 ms becomes 0.016.
    	float frameLengthSec = (float) frameLengthMsec / 1000f;

  	    ListIterator<XplosionInfo> iter = xplosions_.listIterator();
  	    while (iter.hasNext()) {
  	      XplosionInfo info = iter.next();
  	      info.expandTimePos_ += frameLengthSec;

  	      if (info.entity_ != null) {
		    PaintPathMesh.AnimTrack xPlosionAnimTrack = info.entity_.getAnimTrackFromMesh(animTrackExpand_);
		    // Animation and fading run only while the time is inside the track length; after that
		    // the explosion is queued for removal.
		    if (info.expandTimePos_ < xPlosionAnimTrack.getTimeLength()) {
			  info.entity_.applyAnimTrackFromMesh(animTrackExpand_,
					  info.expandTimePos_,
					  true);

			  // fading effect
			  info.fadePercent_ = 100.f / xPlosionAnimTrack.getTimeLength() * info.expandTimePos_;
			  // The fade is the elapsed share of the track as a percentage: with the generated 0.5
			  // second track and 0.25 seconds elapsed, fadePercent_ is 50, and it is passed on
			  // truncated to an int.
			  info.entity_.applyEffect("fadeOut", (int) info.fadePercent_);

		    } else {
			  xplosionsToRemove_.add(info);
		    }
	      }

	      // time out for xplosions without an entity
          else {
      	    // Explosions whose entity was never requested are dropped once more than half a second
      	    // has passed.
      	    if (info.expandTimePos_ > .5f) {
      	      xplosionsToRemove_.add(info);
      	    }
          }
  	    }

  	    // remove those who's done expanding
  	    ListIterator<XplosionInfo> iterToRemove = xplosionsToRemove_.listIterator();
  	    while (iterToRemove.hasNext()) {
  		  XplosionInfo info = iterToRemove.next();
  		  // Removal runs after the main loop, so xplosions_ is not changed while its iterator is
  		  // in use; the queue is then cleared so the next frame starts empty.
  		  xplosions_.remove(info);
  	    }
  	    xplosionsToRemove_.clear();
    }

    public Xplosions xplosionsToRemove_;
    public static final String meshNamePrefix = "xplosion";
    /**
     * Name of the track that createRandomizedMesh builds and that onFrameUpdate looks up on every
     * entity, including those made from named meshes.
     */
    private static final String animTrackExpand_ = "xplosionExpand";
    private static final String animKeyExpandName = "expand";

}
