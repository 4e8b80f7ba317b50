/*
 * Lets Dagger fill the injected fields of ArticleContentViewController. attach asks the Linker for
 * one binding per dependency, keyed by the dependency's fully qualified class name.
 * getDependencies hands those bindings back as members-injection dependencies, and injectMembers
 * pulls a value from each binding and writes it straight into the controller's matching field.
 * attach has to run before the other two methods, because until then every binding field is null.
 */
package com.syvatro.staug.folioview.controller;

import com.syvatro.staug.analytics.AnalyticsFolioController;
import com.syvatro.staug.content.ContentFactory;
import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.content.overlays.OverlayFactory;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ArticleContentViewController>} implementation which injects
 * the members of {@link ArticleContentViewController}.
 */
public final class ArticleContentViewController$$InjectAdapter extends Binding<ArticleContentViewController>
        implements MembersInjector<ArticleContentViewController> {
    /**
     * Each field holds the Linker's binding for one dependency of the controller, and all eight
     * stay null until attach assigns them.
     */
    private Binding<ViewFactory> _viewFactory;
    private Binding<ContentFactory> _contentFactory;
    private Binding<OverlayFactory> _overlayFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<AnalyticsFolioController> _analyticsFolioController;
    private Binding<SignalFactory> _signalFactory;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;

    /**
     * Registers under a members key only, with a null provide key, so this binding fills the
     * fields of an existing instance rather than constructing one; false marks it non-singleton,
     * and the controller class is passed as the requiring object.
     */
    public ArticleContentViewController$$InjectAdapter() {
        super(null, "members/com.syvatro.staug.folioview.controller.ArticleContentViewController", false,
                ArticleContentViewController.class);
    }

    /**
     * Attach this binding, obtaining bindings for all dependencies of
     * {@code ArticleContentViewController}.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Passing the controller class as the requester ties any key that cannot be resolved back
        // to the type that needed it.
        _viewFactory = (Binding<ViewFactory>) linker
                .requestBinding("com.syvatro.staug.utils.factories.ViewFactory",
                        ArticleContentViewController.class);
        _contentFactory = (Binding<ContentFactory>) linker
                .requestBinding("com.syvatro.staug.content.ContentFactory",
                        ArticleContentViewController.class);
        _overlayFactory = (Binding<OverlayFactory>) linker
                .requestBinding("com.syvatro.staug.content.overlays.OverlayFactory",
                        ArticleContentViewController.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker
                .requestBinding(
                        "com.syvatro.staug.folioview.controller.FolioViewUtils",
                        ArticleContentViewController.class);
        _analyticsFolioController = (Binding<AnalyticsFolioController>) linker
                .requestBinding("com.syvatro.staug.analytics.AnalyticsFolioController",
                        ArticleContentViewController.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.syvatro.staug.signal.SignalFactory",
                ArticleContentViewController.class);
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding(
                "com.syvatro.staug.content.MemoryManager",
                ArticleContentViewController.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "com.syvatro.staug.utils.concurrent.ThreadUtils",
                ArticleContentViewController.class);
    }

    /**
     * Invoked by a factory to collect the other bindings this binding depends
     * on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
        // All eight go into injectMembers, and the get set is left as passed in, because nothing
        // here is needed to construct the controller.
        injectMembers.add(_viewFactory);
        injectMembers.add(_contentFactory);
        injectMembers.add(_overlayFactory);
        injectMembers.add(_folioViewUtils);
        injectMembers.add(_analyticsFolioController);
        injectMembers.add(_signalFactory);
        injectMembers.add(_memoryManager);
        injectMembers.add(_threadUtils);
    }

    /**
     * Inject the dependencies defined for {@code object}.
     */
    @Override
    public void injectMembers(ArticleContentViewController object) {
        // Writes the fields directly, so they must stay visible from this package. Each get() is
        // called once per injection, and the dependency's own binding decides whether it returns a
        // shared or a fresh instance.
        object._viewFactory = _viewFactory.get();
        object._contentFactory = _contentFactory.get();
        object._overlayFactory = _overlayFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._analyticsFolioController = _analyticsFolioController.get();
        object._signalFactory = _signalFactory.get();
        object._memoryManager = _memoryManager.get();
        object._threadUtils = _threadUtils.get();
    }
}
