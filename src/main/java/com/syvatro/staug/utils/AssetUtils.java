/*
 * Checks whether the packaged assets include an index.html page in the banner folder or the
 * library folder, using the Context's AssetManager. An IOException while listing a folder is
 * logged and reported as false.
 */
package com.syvatro.staug.utils;

import android.content.Context;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils
{
	private Context _context;

	@Inject
	public AssetUtils(Context context)
	{
		_context = context;
	}

	public boolean evaluateBannerAvailability()
	{
		try
		{
			// Only the direct entries of the folder are listed, so an index.html inside a
			// subfolder does not count. An empty folder returns false.
			for (String filename : _context.getAssets().list("banner"))
			{
				if ("index.html".equals(filename))
				{
					return true;
				}
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
		}
		return false;
	}

	/**
	 * Checks to see if there is an "index.html" page in the assets/library folder
	 * @return can it be viewed
	 */
	public boolean isHtmlLibraryAvailable()
	{
		try
		{
			List<String> files = Arrays.asList(_context.getAssets().list("library"));
			return files.contains("index.html");
		}
		catch (IOException e)
		{
 			DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
		}
		return false;
	}

}
