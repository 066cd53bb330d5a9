package brivedor.mesh_entity_paint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Shared vector art: named submeshes drawn in insertion order, named animation tracks and named
 * effects. All per-instance state lives in PaintPathEntity.
 */
public class PaintPathMesh
{
	public enum EffectType { SUBENTITY_COLOR_MUL, ENTITY_COLOR_MUL }

	/**
	 * A named colour effect. param1_ holds the "A R G B" multipliers at 100 percent, param2_ the
	 * space-separated submesh names for SUBENTITY_COLOR_MUL.
	 */
	public static class Effect
	{
		public EffectType type_ = EffectType.ENTITY_COLOR_MUL;
		public String param1_ = "1 1 1 1";
		public String param2_ = "";
	}

	/**
	 * The submeshes posed at one time of a track, each by one of its AnimKeys.
	 */
	public static class AnimTrackItemList
	{
		final float time_;
		final ArrayList<String> submeshNames_ = new ArrayList<String>();
		final ArrayList<String> animKeyNames_ = new ArrayList<String>();

		AnimTrackItemList(float time)
		{
			time_ = time;
		}

		public void addNewItem(String submeshName, String animKeyName)
		{
			submeshNames_.add(submeshName);
			animKeyNames_.add(animKeyName);
		}
	}

	/**
	 * Item lists kept sorted by time.
	 */
	public static class AnimTrack
	{
		final ArrayList<AnimTrackItemList> itemLists_ = new ArrayList<AnimTrackItemList>();

		public float getTimeLength()
		{
			return itemLists_.isEmpty() ? 0.0f : itemLists_.get(itemLists_.size() - 1).time_;
		}

		public AnimTrackItemList addEmptyAnimTrackItemList(float time)
		{
			AnimTrackItemList newList = new AnimTrackItemList(time);
			int index = itemLists_.size();
			while (index > 0 && itemLists_.get(index - 1).time_ > time)
				index--;
			itemLists_.add(index, newList);
			return newList;
		}
	}

	final ArrayList<String> submeshNames_ = new ArrayList<String>();
	final ArrayList<PaintPathSubmesh> submeshes_ = new ArrayList<PaintPathSubmesh>();
	private final HashMap<String, Integer> submeshIndices_ = new HashMap<String, Integer>();
	final LinkedHashMap<String, AnimTrack> animTracks_ = new LinkedHashMap<String, AnimTrack>();
	final LinkedHashMap<String, Effect> effects_ = new LinkedHashMap<String, Effect>();

	public PaintPathMesh()
	{
	}

	/**
	 * Adding under an existing name replaces that submesh in place, keeping the draw order.
	 */
	public void addSubmesh(String name, PaintPathSubmesh submesh)
	{
		Integer index = submeshIndices_.get(name);
		if (index != null)
		{
			submeshes_.set(index, submesh);
		}
		else
		{
			submeshIndices_.put(name, submeshes_.size());
			submeshNames_.add(name);
			submeshes_.add(submesh);
		}
	}

	public void addEmptyAnimTrack(String name)
	{
		animTracks_.put(name, new AnimTrack());
	}

	public AnimTrack getAnimTrack(String name)
	{
		return animTracks_.get(name);
	}

	public Effect addEmptyEffect(String name)
	{
		Effect newEffect = new Effect();
		effects_.put(name, newEffect);
		return newEffect;
	}

	// -1 when the mesh has no submesh of that name
	int getSubmeshIndex(String name)
	{
		Integer index = submeshIndices_.get(name);
		return index == null ? -1 : index;
	}
}
