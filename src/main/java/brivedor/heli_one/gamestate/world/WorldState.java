/*
 * Describes the game world's horizontal extent and its scenery doodads (trees, rocks, clouds and
 * sky boundaries). The world width must be set with setWorldSize before generateAllDoodads fills
 * the doodad list for a world type. Renderers read the list through getDoodadInfoIter, and a
 * WorldRenderer is created lazily once the size is known. Custom serialization saves only the
 * width and the full doodad list. Reading rebuilds the empty visible-doodad list.
 */
package brivedor.heli_one.gamestate.world;

import android.content.res.Resources;

import brivedor.heli_one.Config;
import brivedor.heli_one.renderer.world.WorldRenderer;
import brivedor.mesh_entity_paint.PaintPathMeshes;
import brivedor.util.Logger;
import brivedor.util.MathUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class WorldState implements Serializable{
	private static final long serialVersionUID = 1L;
	private WorldRenderer worldRenderer_;
	public static enum WorldType { COMBAT_TUTORIAL, COMBAT, RESCUE_TUTORIAL };
	public WorldType worldType_;
	public static enum DoodadType { 
		PINE_TREE, SMALL_TREE_1, SMALL_TREE_2, SMALL_TREE_3, SMALL_TREE_4, SMALL_TREE_5, 
		SMALL_ROCK_1, SMALL_ROCK_2, SMALL_ROCK_3, SMALL_ROCK_4, SMALL_ROCK_5,
		SKY_BOUNDARY, CLOUD_1, CLOUD_2 
	};
	/**
	 * A named Vector subclass so readObject can cast the deserialized object back to a known type.
	 */
	public class DoodadInfoVector extends Vector<DoodadInfo> {
		private static final long serialVersionUID = 1L;
	}
	public DoodadInfoVector visibleDoodadInfos_;

	private int worldSizeX_;
	/**
	 * Every constructor sets width_ to 10. posY_ stays 0 unless the five-argument form is used,
	 * which the clouds use.
	 */
	public class DoodadInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public DoodadType type_ = null;
		public int posX_ = 0;
		public int posY_ = 0;
		public float scaleX_ = 0;
		public float scaleY_ = 0;
		public int width_ = 0;
		public DoodadInfo( DoodadType Type, int PosX ) {
			type_ = Type;
			posX_ = PosX;
			scaleX_ = 1.0f;
			scaleY_ = 1.0f;
			width_ = 10;
		}
		public DoodadInfo( DoodadType Type, int PosX, float ScaleX, float ScaleY ) {
			type_ = Type;
			posX_ = PosX;
			scaleX_ = ScaleX;
			scaleY_ = ScaleY;
			width_ = 10;
		}
		public DoodadInfo( DoodadType Type, int PosX, int PosY, float ScaleX, float ScaleY ) {
			type_ = Type;
			posX_ = PosX;
			posY_ = PosY;
			scaleX_ = ScaleX;
			scaleY_ = ScaleY;
			width_ = 10;
		}
	}
	/**
	 * The list is created at declaration, so it already exists when the constructor's
	 * resetWorldState clears it.
	 */
	private DoodadInfoVector doodadInfos_ = new DoodadInfoVector();

	public WorldState() {
		resetWorldState();
		initWorldState();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		Logger.logInfo( "  WorldState, writeObject numDoodads: " + doodadInfos_.size() );
		// This log line needs at least one doodad: firstElement throws NoSuchElementException on
		// an empty list. A generated world always has the two sky boundaries.
		Logger.logInfo( "  WorldState, writeObject first Doodad type: " + doodadInfos_.firstElement().type_ );
		oos.writeInt( worldSizeX_ );
		oos.writeObject( doodadInfos_ );
	}	
	
	private void readObject(ObjectInputStream ois) throws OptionalDataException,
			ClassNotFoundException, IOException {
		worldSizeX_ = ois.readInt();
		doodadInfos_ = (DoodadInfoVector) ois.readObject();
		Logger.logInfo( "  WorldState, readObject numDoodads: " + doodadInfos_.size() );
		Logger.logInfo( "  WorldState, writeObject first Doodad type: " + doodadInfos_.firstElement().type_ );
		// visibleDoodadInfos_ is not in the stream, so it is recreated empty here. worldRenderer_
		// is not read either, so it stays null until getWorldRenderer builds one.
		initWorldState();
	}	
	
	private void initWorldState() {
		visibleDoodadInfos_ = new DoodadInfoVector();
	}

	/**
	 * Clears only the doodads and the width; worldType_ and the visible list are left as they are.
	 */
	public void resetWorldState() {
		doodadInfos_.clear();
		worldSizeX_ = 0;
	}
	
	// tests whether world size is set
	public boolean isValid() {
		return worldSizeX_ > 0;
	}
	
	// Must be called after setWorldSize.
	public void generateAllDoodads( WorldType WorldT ) {
		// A width of 0 means setWorldSize has not succeeded yet, because setWorldSize rejects
		// values of 0 or less.
		if ( worldSizeX_ == 0 ) {
			throw new RuntimeException();
		}
		worldType_ = WorldT;

		if ( WorldT == WorldType.COMBAT_TUTORIAL ) {
			for ( int i=0;  i < 8;  i++ ) {
				// The trees are spaced roughly 30 apart from x 0, e.g. i = 3 gives 90 plus a
				// random offset. The tutorial placement does not depend on worldSizeX_.
				int posX1 = i * 30 + MathUtil.getRandomInt(10);
				float scale = 0.2f + (float)MathUtil.getRandomInt(4) / 10.0f;
				DoodadInfo newTree = new DoodadInfo( DoodadType.PINE_TREE, posX1, scale, scale );
				doodadInfos_.add( newTree );
			}
		}
		else if ( WorldT == WorldType.COMBAT ) {
			// generate trees, each with a random scale
			final int BUFFER_X = 100;		// don't put objects near ends of world
			int posX = 0;
			// The spacing grows quadratically. With a width of 1000, i runs from 0 to 9; i = 9
			// gives (45 + 30) * 9 + 150 = 825 plus 0 to 40, which stays under the 900 limit.
			for ( int i=0;  i < worldSizeX_ / BUFFER_X;  i++ ) {
				posX = (i * 5 + 30) * i + BUFFER_X + 50 + MathUtil.getRandomInt(0, 40);
				// Trees past width minus 100 are skipped rather than clamped, so a late index can
				// produce no tree.
				if ( posX > worldSizeX_ - BUFFER_X ) { // overflow; ignore
					continue;
				}
				float scale = 2.0f + (float)MathUtil.getRandomInt(1, 60) / 10.0f;
				// choose one of the 5 small tree types
				int treeNum = MathUtil.getRandomInt(5);
				// The index arithmetic relies on SMALL_TREE_1 to SMALL_TREE_5 being declared
				// consecutively in DoodadType. Reordering the enum changes which doodads are
				// picked.
				DoodadType doodadType = DoodadType.values()[ DoodadType.SMALL_TREE_1.ordinal() + treeNum ];
				DoodadInfo newTree = new DoodadInfo( doodadType, posX, scale, scale );
				doodadInfos_.add( newTree );
			}
	
			// generate rocks, spaced a random 20-30 apart
			for ( posX = 10; 
				  posX < worldSizeX_ - 10; 
				  posX += MathUtil.getRandomInt(20, 30) ) 
			{			
				// The rocks cover the whole width from x 10 to width minus 10, unlike the trees,
				// which keep a 100-unit margin at each end.
				float scale = 0.5f + (float)MathUtil.getRandomInt(1, 50) / 10.0f;
				// choose one of the 5 small rock types
				int rockNum = MathUtil.getRandomInt(5);
				DoodadType doodadType = DoodadType.values()[DoodadType.SMALL_ROCK_1.ordinal() + rockNum];
				DoodadInfo newRock = new DoodadInfo( doodadType, posX, scale, scale );
				doodadInfos_.add(newRock);
			}
	
			// clouds too
			for ( int i=2;  i < worldSizeX_ / 70 - 1;  i++ ) {
				float sizeXy = 1.0f + MathUtil.getRandomFloat(0.7f);
				DoodadType doodadType = DoodadType.CLOUD_1;
				if ( MathUtil.getRandomInt(100) > 50 ) {
					doodadType = DoodadType.CLOUD_2;
				}
				int posX2 = 70 * i + MathUtil.getRandomInt(-10, 10);
				int posY2 = 100 + MathUtil.getRandomInt(-20, 20);
				DoodadInfo newCloud = new DoodadInfo( doodadType, posX2, posY2, sizeXy, sizeXy );
				doodadInfos_.add(newCloud);
			}
		}

		// lines beyond left border of world
		DoodadInfo newBorder = new DoodadInfo( DoodadType.SKY_BOUNDARY, 0 - 10 );
		// The boundaries are added for every world type, so RESCUE_TUTORIAL gets only these two. A
		// second call appends to the existing list; resetWorldState must run first to regenerate.
		doodadInfos_.add( newBorder );
		// and beyond right border
		newBorder = new DoodadInfo( DoodadType.SKY_BOUNDARY, worldSizeX_ + 10 );
		doodadInfos_.add( newBorder );
	}
	
	public WorldRenderer getWorldRenderer( PaintPathMeshes FileMesh, Resources Res ) {
		if ( worldSizeX_ == 0 ) {
			throw new RuntimeException( "worldSizeX_ is 0" );
		}
		if ( worldRenderer_ == null ) {
			// FileMesh and Res are used only on the first call; later calls return the cached
			// renderer.
			worldRenderer_ = new WorldRenderer( FileMesh, Res );
		}
		return worldRenderer_;
	}
	
	public final Iterator<DoodadInfo> getDoodadInfoIter() {
		// Returns a live iterator over the internal list. Vector's iterator is fail-fast, so
		// adding or removing doodads during iteration throws ConcurrentModificationException.
		return doodadInfos_.iterator();
	}

	// must be called before generateAllDoodads
	public void setWorldSize( int WorldSizeX ) {
		if ( WorldSizeX <= 0 ) {
			throw new RuntimeException( "worldSize " + WorldSizeX + " too small" );
		}
		if ( WorldSizeX > Config.getSingleton().MAX_WORLD_SIZE_X ) {
			throw new RuntimeException( "worldSize " + WorldSizeX + " is larger than MAX_WORLD_SIZE_X" );
		}

		// The width must be an exact multiple of the collision bucket width, e.g. 1000 passes with
		// a bucket width of 50 and fails with 300.
		if ( WorldSizeX % Config.getSingleton().COLL_DET_BUCKET_WIDTH != 0 ) {
			throw new RuntimeException( 
				"world size % bucket width must(?) be 0: " + WorldSizeX );
		}
		
		// move doodads sitting exactly at the old world size to the new one
		Iterator<DoodadInfo> iter = doodadInfos_.iterator();
		while ( iter.hasNext() ) {
			DoodadInfo doodad = iter.next();
			// For example, resizing from 1000 to 1200 moves a doodad at x 1000 to x 1200; doodads
			// at any other x keep their positions.
			if ( doodad.posX_ == worldSizeX_ ) {
				doodad.posX_ = WorldSizeX;
			}
		}
		worldSizeX_ = WorldSizeX;
	}

	// return current world size (in world coords)
	public int getWorldSize() {
		return worldSizeX_;
	}

}
