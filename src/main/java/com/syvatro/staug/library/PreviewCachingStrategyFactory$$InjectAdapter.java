package com.syvatro.staug.library;

import com.syvatro.staug.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PreviewCachingStrategyFactory>} implementation that creates
 * {@code PreviewCachingStrategyFactory} instances and injects their members.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements MembersInjector<PreviewCachingStrategyFactory>, Provider<PreviewCachingStrategyFactory> {

	private Binding<FolioPreviewProvider> _folioPreviewProvider;

	public PreviewCachingStrategyFactory$$InjectAdapter() {
		// IS_SINGLETON means the graph creates one factory and shares it, together with its
		// preview provider.
		super("com.syvatro.staug.library.PreviewCachingStrategyFactory",
										"members/com.syvatro.staug.library.PreviewCachingStrategyFactory",
										IS_SINGLETON, PreviewCachingStrategyFactory.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Looked up by fully qualified name, so renaming or moving FolioPreviewProvider breaks
		// linking at run time.
		_folioPreviewProvider = (Binding<FolioPreviewProvider>)linker.requestBinding("com.syvatro.staug.library.preview.FolioPreviewProvider",
																						PreviewCachingStrategyFactory.class);
	}

	/**
	 * Used internally obtain dependency information, such as for cyclical
	 * graph detection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// A members-injection dependency, because the provider is set as a field after the
		// no-argument constructor runs.
		injectMembersBindings.add(_folioPreviewProvider);
	}


	@Override
	public PreviewCachingStrategyFactory get() {
		// Built first, then injected; create() fails if it is called on an instance that skipped
		// injection.
		PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
		injectMembers(result);
		return result;
	}


	/**
	 * Injects the fields of the given PreviewCachingStrategyFactory.
	 */
	@Override
	public void injectMembers(PreviewCachingStrategyFactory object) {
		object._folioPreviewProvider =  _folioPreviewProvider.get();
	}


}
