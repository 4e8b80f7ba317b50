/*
 * Supplies FolioPreviewProviderDependencyFactory to the Dagger graph. It uses constructor
 * injection for six dependencies and field injection for _helper. attach resolves each binding by
 * its fully qualified key, and getDependencies separates the constructor dependencies from the
 * member one. get constructs the object and then fills _helper through injectMembers. attach has
 * to run first, because every binding field starts out null.
 */
package com.syvatro.staug.library.preview;

import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.persistence.ApplicationOpenHelper;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Binder} for {@link FolioPreviewProviderDependencyFactory}.
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
  private Binding<ApplicationOpenHelper> field__helper;
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<BackgroundExecutor> parameter_executor;
  private Binding<FileUtils> parameter_fileUtils;
  private Binding<BitmapFactory> parameter_bitmapFactory;
  private Binding<StreamFactory> parameter_streamFactory;
  private Binding<DistributionService> parameter_distributionService;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the @Singleton on the class.
    super("com.syvatro.staug.library.preview.FolioPreviewProviderDependencyFactory", "members/com.syvatro.staug.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    parameter_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    parameter_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.syvatro.staug.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.syvatro.staug.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_distributionService = (Binding<DistributionService>) linker.requestBinding("com.syvatro.staug.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    // This binding is requested like the others, but getDependencies reports it as a member
    // injection rather than a constructor argument.
    field__helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.syvatro.staug.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_executor);
    getBindings.add(parameter_fileUtils);
    getBindings.add(parameter_bitmapFactory);
    getBindings.add(parameter_streamFactory);
    getBindings.add(parameter_distributionService);
    // _helper goes in the members set because it is assigned after construction instead of being
    // passed to the constructor.
    injectMembersBindings.add(field__helper);
  }

  @Override
  public FolioPreviewProviderDependencyFactory get() {
    // The argument order must match the constructor: signal factory, executor, file utils, bitmap
    // factory, stream factory, then distribution service.
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(parameter_signalFactory.get(), parameter_executor.get(), parameter_fileUtils.get(), parameter_bitmapFactory.get(), parameter_streamFactory.get(), parameter_distributionService.get());
    // _helper is null inside the constructor and is only set here. createDiskCache reads it, so
    // the factory can build a disk cache only after this method returns.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    object._helper = field__helper.get();
  }

}
