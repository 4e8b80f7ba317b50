/*
 * Lets Dagger fill the three injected fields of a TocListView: the view model, the navigation
 * controller and the folio view utilities. attach resolves each binding through the linker by its
 * class-name key, getDependencies reports all three as members-injection dependencies, and
 * injectMembers copies one instance of each into the view. attach must run before injectMembers,
 * because until then the binding fields are null.
 */
package com.syvatro.staug.folioview.toc;

import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for the {@link TocListView} class.
 */
public final class TocListView$$InjectAdapter extends Binding<TocListView> implements
    MembersInjector<TocListView>
{
  private Binding<FolioViewModel> _viewModel;
  private Binding<NavigationController> _navController;
  private Binding<FolioViewUtils> _folioViewUtils;

  public TocListView$$InjectAdapter()
  {
    // A null provide key with the members key means this binding only injects the fields of an
    // existing view and is not a singleton.
    super(null, "members/com.syvatro.staug.folioview.toc.TocListView", false,
        TocListView.class);
  }

  @Override
  public void attach(final Linker linker)
  {
    // Each request names the binding by its fully qualified class-name key and records TocListView
    // as the class that requires it.
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel",
        TocListView.class);
    _navController = (Binding<NavigationController>) linker.requestBinding(
        "com.syvatro.staug.folioview.controller.NavigationController", TocListView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
        "com.syvatro.staug.folioview.controller.FolioViewUtils", TocListView.class);
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings,
      final Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_folioViewUtils);
  }

  @Override
  public void injectMembers(final TocListView object)
  {
    // TocListView's constructor reads _viewModel as soon as injection returns, so all three fields
    // must be assigned here before control goes back to it.
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
