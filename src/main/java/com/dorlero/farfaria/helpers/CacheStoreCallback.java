/*
 * Handles the per-page results of loading one story's media. Each page that loads is written into
 * the cache under the loader's media key and counted. The first failure abandons the whole story:
 * it drops the story from the file store's story list, deletes its file and runs the completion
 * callback. In the shown code the completion runnable is run only on that failure path.
 */
package com.dorlero.farfaria.helpers;

import android.util.Log;

import com.dorlero.farfaria.core.StoryCache;
import com.dorlero.farfaria.core.TaskRegistry;
import com.dorlero.farfaria.cache.CacheChain;
import com.dorlero.farfaria.cache.CacheSource;
import com.dorlero.farfaria.catalog.model.Story;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.loader.ResultListener;

import java.io.File;

public class CacheStoreCallback implements ResultListener<PageLoader, CacheChain>
{
	private final Story story;
	private final CacheSource cache;
	private final StoryCache fileStore;
	private final Runnable completion;
	/**
	 * Set by the first failure, so later failing pages of the same story don't repeat the removal
	 * and file delete or run the completion again.
	 */
	private boolean failed = false;
	private int retries = -1;
	private int storedCount = 0;

	public CacheStoreCallback(Story story, CacheSource cache, TaskRegistry taskRegistry, StoryCache fileStore, final Runnable completion)
	{
		this.story = story;
		this.cache = cache;
		this.fileStore = fileStore;
		this.completion = completion;
	}

	// rewrites the story file while keeping its modification time
	public void preserveModifiedTime()
	{
		File target = fileStore.getStoryFile(story);

		// When no file exists for the story, nothing is written, so this method never creates one.
		if (target.exists())
		{
			long date = target.lastModified();

			FileUtils.writeString(target, story.getRawJson());

			// Puts back the timestamp taken before the write, so rewriting the JSON leaves the
			// file's modification time unchanged.
			target.setLastModified(date);
		}
	}

	@Override
	public void onSuccess(final PageLoader loader, CacheChain result)
	{
		// Stored under the media key rather than the path; the path only goes to the log.
		cache.put(loader.getMediaKey(), result.getBytes());
		Log.i("SSA", "Stored " + loader.getPath());
		storedCount++;
	}

	@Override
	public void onFailure(final PageLoader loader, Exception e)
	{
		if (!failed)
		{
			failed = true;

			// loading failed, drop this story
			fileStore.getStories().remove(story);
			fileStore.getStoryFile(story).delete();

			// completion may be null; the story is then still dropped, but nothing is notified.
			if (completion != null)
				completion.run();
		}
	}
}
