package com.syvatro.staug.folioview.cache;

import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ArticleCacheUtilities>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * - Injecting the annotated dependencies.
 * - Providing the corresponding output provider.
 * - Static linking the provider with those of its dependencies.
 */
public final class ArticleCacheUtilities$$InjectAdapter extends Binding<ArticleCacheUtilities>
    implements Provider<ArticleCacheUtilities>, MembersInjector<ArticleCacheUtilities> {
  private Binding<FileUtils> _fileUtils;
  private Binding<StreamFactory> _streamFactory;

  public ArticleCacheUtilities$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on the
    // class.
    super("com.syvatro.staug.folioview.cache.ArticleCacheUtilities", "members/com.syvatro.staug.folioview.cache.ArticleCacheUtilities", true, com.syvatro.staug.folioview.cache.ArticleCacheUtilities.class);
  }

  /**
   * Used internally to link bindings/provides together.
   */
  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", com.syvatro.staug.folioview.cache.ArticleCacheUtilities.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.syvatro.staug.utils.factories.StreamFactory", com.syvatro.staug.folioview.cache.ArticleCacheUtilities.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are injected fields. The @Inject constructor takes no arguments, so
    // getBindings stays empty.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_streamFactory);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<ArticleCacheUtilities>}.
   */
  @Override
  public ArticleCacheUtilities get() {
    ArticleCacheUtilities result = new ArticleCacheUtilities();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<ArticleCacheUtilities>}.
   */
  @Override
  public void injectMembers(ArticleCacheUtilities object) {
    // Direct assignment requires both fields to stay non-private. There is no superclass binding,
    // since ArticleCacheUtilities declares no superclass.
    object._fileUtils = _fileUtils.get();
    object._streamFactory = _streamFactory.get();
  }

}
