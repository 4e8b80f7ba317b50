package com.syvatro.staug.library;

import com.syvatro.staug.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioOpenController>} implementation that creates
 * {@code FolioOpenController} instances and injects their members.
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements MembersInjector<FolioOpenController>, Provider<FolioOpenController> {

	private Binding<SettingsService> _settingsService;

	public FolioOpenController$$InjectAdapter() {
		// Both provide and members keys are set, so the graph can construct this class and inject
		// it; IS_SINGLETON keeps one shared instance.
		super("com.syvatro.staug.library.FolioOpenController",
										"members/com.syvatro.staug.library.FolioOpenController",
										IS_SINGLETON, FolioOpenController.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Looked up by fully qualified name, so renaming or moving SettingsService breaks linking
		// at run time.
		_settingsService = (Binding<SettingsService>)linker.requestBinding("com.syvatro.staug.configuration.SettingsService",
																						FolioOpenController.class);
	}

	/**
	 * Used internally obtain dependency information, such as for cyclical
	 * graph detection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_settingsService);
	}


	@Override
	public FolioOpenController get() {
		// The constructor takes no arguments, so every dependency arrives afterwards through
		// injectMembers.
		FolioOpenController result = new FolioOpenController();
		injectMembers(result);
		return result;
	}


	/**
	 * Injects the fields of the given FolioOpenController.
	 */
	@Override
	public void injectMembers(FolioOpenController object) {
		// Injected after construction, so the field is null inside the constructor.
		object._settingsService =  _settingsService.get();
	}


}
