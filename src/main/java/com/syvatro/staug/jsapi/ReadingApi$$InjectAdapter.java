package com.syvatro.staug.jsapi;

import com.syvatro.staug.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ReadingApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the {@code @Inject} constructor.
 * <li>Delegating to the super class for other members.
 * </ul>
 * This binding acts as both a {@code Provider<ReadingApi>} and a {@code
 * MembersInjector<ReadingApi>} so we can delegate to the super
 * class's MembersInjector.
 */
public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements Provider<ReadingApi>, MembersInjector<ReadingApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    // Provide key is the class name, and true marks it singleton, matching @Singleton.
    super("com.syvatro.staug.jsapi.ReadingApi", "members/com.syvatro.staug.jsapi.ReadingApi", true, ReadingApi.class);
  }

  @Override
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", ReadingApi.class);
    // FolioApiService fields are injected through that class's own members binding.
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.syvatro.staug.jsapi.FolioApiService", ReadingApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> complete) {
    // FolioViewModel is a constructor argument and goes in the first set; the superclass members
    // binding goes in the second.
    bindings.add(folioViewModel);
    complete.add(supertype);
  }

  @Override
  public ReadingApi get() {
    // Builds the instance with the view model, then injects superclass members.
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReadingApi object) {
    supertype.injectMembers(object);
  }
}
