package brivedor.mesh_entity_paint;

import android.content.Context;

import brivedor.heli_one.Config;
import brivedor.heli_one.renderer.GameViewWidgetWrapper;
import brivedor.heli_one.renderer.RendererManager;
import brivedor.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Mesh editing session: while it runs the camera zoom is free and the level logic is paused;
 * finishing writes the renderer's meshes to the app's files in the format PaintPathMeshes reads.
 */
public class PaintPathEditor
{
	private static final String MESHES_FILE_NAME = "meshes_anim_data";

	private final Context context_;
	private final RendererManager rendererManager_;
	private final GameViewWidgetWrapper gameViewWidgetWrapper_;
	private int editingTimeMsec_ = 0;

	public PaintPathEditor(Context context, RendererManager rendererManager,
			GameViewWidgetWrapper gameViewWidgetWrapper)
	{
		context_ = context;
		rendererManager_ = rendererManager;
		gameViewWidgetWrapper_ = gameViewWidgetWrapper;
	}

	public void startEditing()
	{
		editingTimeMsec_ = 0;
		Config.getSingleton().runningPaintPathEditor_ = true;
		int numMeshes = rendererManager_.meshes_ == null ? 0 : rendererManager_.meshes_.getNumMeshes();
		gameViewWidgetWrapper_.setTimedGameStatusMsg("Editing " + numMeshes + " meshes", 3);
	}

	public void onFrameUpdate(int msec)
	{
		editingTimeMsec_ += msec;
	}

	/**
	 * Writes the meshes to MESHES_FILE_NAME in the app's files. Returns "" on success, otherwise
	 * the error text.
	 */
	public String finishEditing()
	{
		PaintPathMeshes meshes = rendererManager_.meshes_;
		if (meshes == null)
			return "no meshes to save";

		File file = new File(context_.getFilesDir(), MESHES_FILE_NAME);
		try
		{
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			try
			{
				meshes.write(writer);
			}
			finally
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
			return "could not save meshes to " + file + ": " + e.getMessage();
		}
		Logger.logInfo("saved " + meshes.getNumMeshes() + " meshes to " + file
				+ " after " + editingTimeMsec_ / 1000 + " s of editing");
		return "";
	}
}
