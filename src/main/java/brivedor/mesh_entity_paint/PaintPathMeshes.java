package brivedor.mesh_entity_paint;

import android.content.res.Resources;
import android.graphics.Paint;

import brivedor.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named meshes of the game, read from a line-based text file (res/raw/meshes_anim_data).
 * Tokens are separated by white space; empty lines and lines starting with '#' are skipped;
 * coordinates are integers in tenths of a world unit.
 * <pre>
 * mesh NAME                              starts a mesh; the lines below belong to it
 * sub NAME AARRGGBB STYLE STROKE POINTS  a submesh; STYLE is F, S or FS; POINTS are "x y" pairs,
 *                                        the first a move-to and the rest line-tos unless marked
 *                                        by a preceding "m" (move-to) or "l" (line-to)
 * key SUB NAME SCALEX SCALEY             an animation key of submesh SUB
 * track NAME                             an animation track; the "at" lines below belong to it
 * at TIME [SUB KEY]...                   an item list of the track, posing each SUB by its KEY
 * effect NAME TYPE A R G B [SUB]...      TYPE is ENTITY_COLOR_MUL or SUBENTITY_COLOR_MUL
 * </pre>
 */
public class PaintPathMeshes
{
	private final LinkedHashMap<String, PaintPathMesh> meshes_ = new LinkedHashMap<String, PaintPathMesh>();

	/**
	 * Returns null on a read or parse error, or when the resource holds no mesh.
	 */
	public static PaintPathMeshes createFromResource(Resources resources, int resId)
	{
		try
		{
			InputStream inputStream = resources.openRawResource(resId);
			try
			{
				PaintPathMeshes meshes = read(new BufferedReader(
						new InputStreamReader(inputStream, StandardCharsets.UTF_8)));
				return meshes.getNumMeshes() > 0 ? meshes : null;
			}
			finally
			{
				inputStream.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			Logger.logInfo("PaintPathMeshes: could not read meshes: " + e.getMessage());
			return null;
		}
	}

	public PaintPathMesh getMesh(String name)
	{
		return meshes_.get(name);
	}

	public int getNumMeshes()
	{
		return meshes_.size();
	}

	/**
	 * Throws IllegalArgumentException, naming the line, on a malformed line.
	 */
	static PaintPathMeshes read(BufferedReader reader) throws IOException
	{
		PaintPathMeshes meshes = new PaintPathMeshes();
		PaintPathMesh mesh = null;
		PaintPathMesh.AnimTrack track = null;
		int lineNumber = 0;
		String line;
		while ((line = reader.readLine()) != null)
		{
			lineNumber++;
			String[] tokens = line.trim().split("\\s+");
			if (tokens[0].length() == 0 || tokens[0].startsWith("#"))
				continue;
			try
			{
				if (tokens[0].equals("mesh"))
				{
					checkArgs(tokens, 2);
					if (meshes.meshes_.containsKey(tokens[1]))
						throw new IllegalArgumentException("duplicate mesh " + tokens[1]);
					mesh = new PaintPathMesh();
					track = null;
					meshes.meshes_.put(tokens[1], mesh);
				}
				else if (mesh == null)
				{
					throw new IllegalArgumentException("line before the first mesh");
				}
				else if (tokens[0].equals("sub"))
				{
					checkArgs(tokens, 5);
					mesh.addSubmesh(tokens[1], readSubmesh(tokens));
				}
				else if (tokens[0].equals("key"))
				{
					checkArgs(tokens, 5);
					PaintPathSubmesh.AnimKey key = getSubmesh(mesh, tokens[1]).addNewAnimKey(tokens[2]);
					key.scaleX_ = Float.parseFloat(tokens[3]);
					key.scaleY_ = Float.parseFloat(tokens[4]);
				}
				else if (tokens[0].equals("track"))
				{
					checkArgs(tokens, 2);
					mesh.addEmptyAnimTrack(tokens[1]);
					track = mesh.getAnimTrack(tokens[1]);
				}
				else if (tokens[0].equals("at"))
				{
					if (track == null || tokens.length < 2 || tokens.length % 2 != 0)
						throw new IllegalArgumentException("bad item list");
					PaintPathMesh.AnimTrackItemList itemList =
							track.addEmptyAnimTrackItemList(Float.parseFloat(tokens[1]));
					for (int i = 2; i < tokens.length; i += 2)
					{
						if (!getSubmesh(mesh, tokens[i]).animKeys_.containsKey(tokens[i + 1]))
							throw new IllegalArgumentException("unknown key " + tokens[i + 1]);
						itemList.addNewItem(tokens[i], tokens[i + 1]);
					}
				}
				else if (tokens[0].equals("effect"))
				{
					checkArgs(tokens, 7);
					PaintPathMesh.Effect effect = mesh.addEmptyEffect(tokens[1]);
					effect.type_ = PaintPathMesh.EffectType.valueOf(tokens[2]);
					for (int i = 3; i < 7; i++)
						Float.parseFloat(tokens[i]);
					effect.param1_ = joinTokens(tokens, 3, 7);
					effect.param2_ = joinTokens(tokens, 7, tokens.length);
				}
				else
				{
					throw new IllegalArgumentException("unknown keyword " + tokens[0]);
				}
			}
			catch (IllegalArgumentException e)
			{
				throw new IllegalArgumentException("meshes line " + lineNumber + ": " + e.getMessage(), e);
			}
		}
		return meshes;
	}

	/**
	 * Writes every mesh in the format read() parses.
	 */
	void write(Writer writer) throws IOException
	{
		for (Map.Entry<String, PaintPathMesh> meshEntry : meshes_.entrySet())
		{
			PaintPathMesh mesh = meshEntry.getValue();
			writer.write("mesh " + meshEntry.getKey() + "\n");
			for (int i = 0; i < mesh.submeshes_.size(); i++)
			{
				PaintPathSubmesh submesh = mesh.submeshes_.get(i);
				StringBuilder line = new StringBuilder("sub " + mesh.submeshNames_.get(i) + " "
						+ String.format("%08X", submesh.color_) + " " + styleToken(submesh.paintStyle_)
						+ " " + submesh.strokeWidth_);
				for (int e = 0; e < submesh.elements_.size(); e++)
				{
					PaintPathElement element = submesh.elements_.get(e);
					boolean moveTo = element.type_ == PaintPathElement.PathType.MOVE_TO;
					// the first point is a move-to unless marked
					if (moveTo != (e == 0))
						line.append(moveTo ? " m" : " l");
					line.append(" " + element.x_ + " " + element.y_);
				}
				writer.write(line + "\n");
			}
			for (int i = 0; i < mesh.submeshes_.size(); i++)
			{
				for (Map.Entry<String, PaintPathSubmesh.AnimKey> keyEntry : mesh.submeshes_.get(i).animKeys_.entrySet())
				{
					writer.write("key " + mesh.submeshNames_.get(i) + " " + keyEntry.getKey() + " "
							+ keyEntry.getValue().scaleX_ + " " + keyEntry.getValue().scaleY_ + "\n");
				}
			}
			for (Map.Entry<String, PaintPathMesh.AnimTrack> trackEntry : mesh.animTracks_.entrySet())
			{
				writer.write("track " + trackEntry.getKey() + "\n");
				for (PaintPathMesh.AnimTrackItemList itemList : trackEntry.getValue().itemLists_)
				{
					StringBuilder line = new StringBuilder("at " + itemList.time_);
					for (int i = 0; i < itemList.submeshNames_.size(); i++)
						line.append(" " + itemList.submeshNames_.get(i) + " " + itemList.animKeyNames_.get(i));
					writer.write(line + "\n");
				}
			}
			for (Map.Entry<String, PaintPathMesh.Effect> effectEntry : mesh.effects_.entrySet())
			{
				PaintPathMesh.Effect effect = effectEntry.getValue();
				if (effect.param1_.trim().split("\\s+").length != 4)
					throw new IOException("effect " + effectEntry.getKey() + " needs four multipliers");
				String line = "effect " + effectEntry.getKey() + " " + effect.type_ + " " + effect.param1_.trim();
				if (effect.param2_.trim().length() > 0)
					line += " " + effect.param2_.trim();
				writer.write(line + "\n");
			}
			writer.write("\n");
		}
	}

	private static PaintPathSubmesh readSubmesh(String[] tokens)
	{
		PaintPathSubmesh submesh = new PaintPathSubmesh();
		if (tokens[2].length() != 8)
			throw new IllegalArgumentException("colour must be AARRGGBB: " + tokens[2]);
		submesh.color_ = (int) Long.parseLong(tokens[2], 16);
		if (tokens[3].equals("F"))
			submesh.paintStyle_ = Paint.Style.FILL;
		else if (tokens[3].equals("S"))
			submesh.paintStyle_ = Paint.Style.STROKE;
		else if (tokens[3].equals("FS"))
			submesh.paintStyle_ = Paint.Style.FILL_AND_STROKE;
		else
			throw new IllegalArgumentException("unknown paint style " + tokens[3]);
		submesh.strokeWidth_ = Float.parseFloat(tokens[4]);

		int i = 5;
		while (i < tokens.length)
		{
			PaintPathElement.PathType type = submesh.elements_.isEmpty()
					? PaintPathElement.PathType.MOVE_TO : PaintPathElement.PathType.LINE_TO;
			if (tokens[i].equals("m") || tokens[i].equals("l"))
			{
				type = tokens[i].equals("m") ? PaintPathElement.PathType.MOVE_TO : PaintPathElement.PathType.LINE_TO;
				i++;
			}
			if (i + 1 >= tokens.length)
				throw new IllegalArgumentException("point without a y coordinate");
			submesh.appendElement(type, Integer.parseInt(tokens[i]), Integer.parseInt(tokens[i + 1]));
			i += 2;
		}
		return submesh;
	}

	private static PaintPathSubmesh getSubmesh(PaintPathMesh mesh, String name)
	{
		int index = mesh.getSubmeshIndex(name);
		if (index < 0)
			throw new IllegalArgumentException("unknown submesh " + name);
		return mesh.submeshes_.get(index);
	}

	private static void checkArgs(String[] tokens, int minNumTokens)
	{
		if (tokens.length < minNumTokens)
			throw new IllegalArgumentException("too few values for " + tokens[0]);
	}

	private static String joinTokens(String[] tokens, int begin, int end)
	{
		StringBuilder joined = new StringBuilder();
		for (int i = begin; i < end; i++)
		{
			if (i > begin)
				joined.append(' ');
			joined.append(tokens[i]);
		}
		return joined.toString();
	}

	private static String styleToken(Paint.Style style)
	{
		if (style == Paint.Style.STROKE)
			return "S";
		if (style == Paint.Style.FILL_AND_STROKE)
			return "FS";
		return "F";
	}
}
