/*
 * Dagger members-injection binding for PartDownload: attach resolves one binding per injected
 * field plus the members binding of Operation, getDependencies reports them all as field
 * dependencies, and injectMembers copies each provided value into the object's fields before
 * letting the Operation binding fill the inherited ones. It cannot create instances;
 * OperationFactory constructs the PartDownload with its part and then injects it through the
 * object graph.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.folioview.cache.ArticleCacheUtilities;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding for the PartDownload operation
 */
public final class PartDownload$$InjectAdapter extends Binding<PartDownload> implements MembersInjector<PartDownload> {
    private Binding<NavigationController> _navigationController;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DistributionService> _distributionService;
    private Binding<InstantViewingUtils> _instantViewingUtils;
    private Binding<StreamFactory> _streamFactory;
    private Binding<FileUtils> _fileUtils;
    private Binding<ArticleCacheUtilities> _articleCacheUtilities;
    private Binding<FolioXmlReader> _folioXmlReader;
    /**
     * Members binding of the Operation supertype, used to inject the fields declared there.
     */
    private Binding<Operation> _operation;

    public PartDownload$$InjectAdapter() {
        // A null provide key and a false singleton flag make this a members-only binding: the
        // graph can inject an existing PartDownload but cannot provide one.
        super(null, "members/com.syvatro.staug.library.operation.PartDownload", false, PartDownload.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each binding is looked up by the fully qualified name of the field's type, with
        // PartDownload recorded as the class requiring it.
        _navigationController = (Binding<NavigationController>) linker.requestBinding("com.syvatro.staug.folioview.controller.NavigationController", PartDownload.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", PartDownload.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("com.syvatro.staug.distribution.DistributionService", PartDownload.class);
        _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.syvatro.staug.instantviewing.InstantViewingUtils", PartDownload.class);
        _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.syvatro.staug.utils.factories.StreamFactory", PartDownload.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", PartDownload.class);
        _articleCacheUtilities = (Binding<ArticleCacheUtilities>) linker.requestBinding("com.syvatro.staug.folioview.cache.ArticleCacheUtilities", PartDownload.class);
        _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.syvatro.staug.foliomodel.parser.FolioXmlReader", PartDownload.class);
        // Requested by its members key, so this binding injects fields into an existing object
        // rather than constructing an Operation.
        _operation = (Binding<Operation>) linker.requestBinding("members/com.syvatro.staug.library.operation.Operation", PartDownload.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes to the members set because PartDownload receives them by field,
        // not by constructor; the Operation binding is listed too so the linker links it before
        // use.
        injectMembersBindings.add(_navigationController);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_instantViewingUtils);
        injectMembersBindings.add(_streamFactory);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_articleCacheUtilities);
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_operation);
    }

    @Override
    public void injectMembers(PartDownload object) {
        // The fields are assigned directly, so they must stay visible within this package.
        object._navigationController = _navigationController.get();
        object._executor = _executor.get();
        object._distributionService = _distributionService.get();
        object._instantViewingUtils = _instantViewingUtils.get();
        object._streamFactory = _streamFactory.get();
        object._fileUtils = _fileUtils.get();
        object._articleCacheUtilities = _articleCacheUtilities.get();
        object._folioXmlReader = _folioXmlReader.get();
        // Inherited Operation fields are injected last, after all PartDownload fields are set.
        _operation.injectMembers(object);
    }

}
