/*
 * Dagger binding that can both construct and member-inject SectionUpdate. attach requests
 * FolioFactory and the BaseSectionDownload members binding, and get builds a new instance before
 * running injectMembers on it.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate> implements
		MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
	private Binding<FolioFactory> _folioFactory;
	private Binding<BaseSectionDownload> superBinding;

	public SectionUpdate$$InjectAdapter() {
		// Giving a provider key alongside the members key lets this binding supply new instances,
		// not only inject existing ones.
		super("com.syvatro.staug.library.operation.SectionUpdate",
				"members/com.syvatro.staug.library.operation.SectionUpdate", false,
				SectionUpdate.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_folioFactory = (Binding<FolioFactory>) linker.requestBinding(
				"com.syvatro.staug.model.FolioFactory", SectionUpdate.class);
		superBinding = (Binding<BaseSectionDownload>) linker.requestBinding(
				"members/com.syvatro.staug.library.operation.BaseSectionDownload",
				SectionUpdate.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
		injectBindings.add(_folioFactory);
		injectBindings.add(superBinding);
	}

	@Override
	public SectionUpdate get() {
		// Uses the package-private no-argument constructor, so postConstruct-style setup is left
		// to the caller.
		SectionUpdate result = new SectionUpdate();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(SectionUpdate object) {
		object._folioFactory = _folioFactory.get();
		// The subclass field is set before the BaseSectionDownload members are injected.
		superBinding.injectMembers(object);
	}
}
