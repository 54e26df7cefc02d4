/*
 * Reads the emoji list from a raw resource once, in the constructor, and keeps each entry whose
 * drawable exists as a FaceEntity of its text code and image. Lines are trimmed and split on
 * whitespace; a missing drawable or a read failure only logs a warning, so the list may be partial
 * or empty.
 */
package com.renvovan.rainbowchat.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.FaceEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 表情数据的管理服务类.
 * <p>
 * The emoji set ships as res/raw/face_list.txt: one entry a line, "[/name] drawable_name"; lines
 * starting with "#" are comments.
 */
public class FaceDataProvider
{
	private final static String TAG = FaceDataProvider.class.getSimpleName();

	private final ArrayList<FaceEntity> faceDatas = new ArrayList<FaceEntity>();

	public FaceDataProvider(Context context)
	{
		load(context);
	}

	/**
	 * The emoji set in file order (never null).
	 */
	public ArrayList<FaceEntity> getFaceDatas()
	{
		return faceDatas;
	}

	private void load(Context context)
	{
		Resources res = context.getResources();
		// Drawable names are looked up in the package that owns the raw file.
		String pkg = res.getResourcePackageName(R.raw.face_list);
		try (BufferedReader r = new BufferedReader(new InputStreamReader(res.openRawResource(R.raw.face_list), "UTF-8")))
		{
			String line;
			while((line = r.readLine()) != null)
			{
				line = line.trim();
				if(line.isEmpty() || line.startsWith("#"))
					continue;
				// E.g. a line "[/a]   b" splits into "[/a]" and "b"; tokens after the second are
				// ignored.
				String[] parts = line.split("\\s+");
				if(parts.length < 2)
					continue;
				// getIdentifier returns 0 for an unknown name; that case and a null drawable both
				// skip the entry.
				int id = res.getIdentifier(parts[1], "drawable", pkg);
				Drawable image = (id != 0 ? ContextCompat.getDrawable(context, id) : null);
				if(image != null)
					faceDatas.add(new FaceEntity(parts[0], image));
				else
					Log.w(TAG, "No image for the emoji " + parts[0] + ".");
			}
		}
		catch (Exception e)
		{
			// A read error ends loading but keeps the entries read so far.
			Log.w(TAG, e);
		}
	}
}
