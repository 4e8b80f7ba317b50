/*
 * A singleton that builds a PreviewCachingStrategy for a given grid and passes in the injected
 * FolioPreviewProvider, so every strategy it creates shares that provider.
 */
package com.syvatro.staug.library;

import com.syvatro.staug.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory {
	@Inject public PreviewCachingStrategyFactory(){};
	@Inject FolioPreviewProvider _folioPreviewProvider;

	public PreviewCachingStrategy create(CoverGridView coverGridView) {
		return new PreviewCachingStrategy(
				coverGridView, 
				_folioPreviewProvider); 
	}
}
