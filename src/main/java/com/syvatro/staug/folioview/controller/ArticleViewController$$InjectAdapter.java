/*
 * Lets Dagger fill the seven injected fields of ArticleViewController, whose constructor asks the
 * application graph for this injection. attach resolves each dependency by its fully qualified
 * class name through the Linker. getDependencies reports the resulting bindings in the
 * members-injection set, and injectMembers copies a value from each binding into the field of the
 * same name. The binding fields are null until attach runs, so it must precede the other two
 * calls.
 */
package com.syvatro.staug.folioview.controller;

import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.folioview.cache.ArticleCacheUtilities;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ArticleViewController>} implementation which injects
 * the members of {@link ArticleViewController}.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController>
        implements MembersInjector<ArticleViewController> {
    /**
     * One binding per injected field of the controller, set by attach; _navController, for
     * example, is what the controller uses to move right-binding articles to a boundary.
     */
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<ViewFactory> _viewFactory;
    private Binding<ArticleCacheUtilities> _articleCacheUtilities;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<MemoryManager> _memoryManager;
    private Binding<NavigationController> _navController;

    /**
     * A null provide key plus the members key mean this binding only fills the fields of an
     * instance created elsewhere, here by the controller's own constructor; false marks it
     * non-singleton.
     */
    public ArticleViewController$$InjectAdapter() {
        super(null, "members/com.syvatro.staug.folioview.controller.ArticleViewController", false,
                ArticleViewController.class);
    }

    /**
     * Attach this binding, obtaining bindings for all dependencies of
     * {@code ArticleViewController}.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _controllerFactory = (Binding<ViewControllerFactory>) linker
                .requestBinding("com.syvatro.staug.folioview.controller.ViewControllerFactory",
                        ArticleViewController.class);
        _viewFactory = (Binding<ViewFactory>) linker
                .requestBinding("com.syvatro.staug.utils.factories.ViewFactory",
                        ArticleViewController.class);
        _articleCacheUtilities = (Binding<ArticleCacheUtilities>) linker
                .requestBinding("com.syvatro.staug.folioview.cache.ArticleCacheUtilities",
                        ArticleViewController.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker
                .requestBinding(
                        "com.syvatro.staug.folioview.controller.FolioViewUtils",
                        ArticleViewController.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "com.syvatro.staug.utils.concurrent.ThreadUtils",
                ArticleViewController.class);
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding(
                "com.syvatro.staug.content.MemoryManager",
                ArticleViewController.class);
        // NavigationController and ViewControllerFactory live in the same package as the
        // controller and are resolved like the others, by full class name.
        _navController = (Binding<NavigationController>) linker
                .requestBinding("com.syvatro.staug.folioview.controller.NavigationController",
                        ArticleViewController.class);
    }

    /**
     * Invoked by a factory to collect the other bindings this binding depends
     * on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
        // Listed only as members-injection dependencies, and the get set receives nothing.
        injectMembers.add(_controllerFactory);
        injectMembers.add(_viewFactory);
        injectMembers.add(_articleCacheUtilities);
        injectMembers.add(_folioViewUtils);
        injectMembers.add(_threadUtils);
        injectMembers.add(_memoryManager);
        injectMembers.add(_navController);
    }

    /**
     * Inject the dependencies defined for {@code object}.
     */
    @Override
    public void injectMembers(ArticleViewController object) {
        // Each get() result is assigned straight to the package-visible field, in the same order
        // the bindings were attached.
        object._controllerFactory = _controllerFactory.get();
        object._viewFactory = _viewFactory.get();
        object._articleCacheUtilities = _articleCacheUtilities.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._memoryManager = _memoryManager.get();
        object._navController = _navController.get();
    }
}
