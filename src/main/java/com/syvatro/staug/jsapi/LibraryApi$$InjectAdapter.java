package com.syvatro.staug.jsapi;

import com.syvatro.staug.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LibraryApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the {@code @Inject} constructor.
 * <li>Delegating to the super class for other members.
 * </ul>
 * This binding acts as both a {@code Provider<LibraryApi>} and a {@code
 * MembersInjector<LibraryApi>} so we can delegate to the super
 * class's MembersInjector.
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements Provider<LibraryApi>, MembersInjector<LibraryApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    // Provide key matches the class name that mediators request, and true marks it singleton,
    // matching @Singleton.
    super("com.syvatro.staug.jsapi.LibraryApi", "members/com.syvatro.staug.jsapi.LibraryApi", true, LibraryApi.class);
  }

  @Override
  public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryModel", LibraryApi.class);
    // Fields declared in FolioApiService are injected through that class's own members binding.
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.syvatro.staug.jsapi.FolioApiService", LibraryApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> complete) {
    // The LibraryModel binding is a constructor argument, so it goes in the first set; the
    // superclass members binding goes in the second.
    bindings.add(libraryModel);
    complete.add(supertype);
  }

  @Override
  public LibraryApi get() {
    // The constructor runs first, then superclass members are injected into the new instance.
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }
}
