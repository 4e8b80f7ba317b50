/*
 * Dagger binding that builds InstantDownloadUtils instances and fills their five injected fields.
 * The linker first calls attach, which looks up a binding for each dependency by class name.
 * getDependencies then reports those bindings to the graph. get and injectMembers read the binding
 * fields that attach sets, so they only work after attach has run.
 */
package com.syvatro.staug.instantviewing;

import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<InstantDownloadUtils>} implementation which satisfies Dagger's required API, allowing
 * individual injections of {@code InstantDownloadUtils} instances.
 * 
 */
public final class InstantDownloadUtils$$InjectAdapter extends Binding<InstantDownloadUtils> implements
		MembersInjector<InstantDownloadUtils>, Provider<InstantDownloadUtils> {
	/**
	 * One binding per injected field of InstantDownloadUtils, all left null until attach runs.
	 */
	private Binding<InstantViewingUtils> _instantViewingUtils;
	private Binding<StreamFactory> _streamFactory;
	private Binding<FileUtils> _fileUtils;
	private Binding<FolioXmlReader> _folioXmlReader;
	private Binding<SignalFactory> _signalFactory;

	public InstantDownloadUtils$$InjectAdapter() {
		// The arguments are the provide key, the members-injection key, false so that it is not a
		// singleton and each get() builds a new instance, and the class that requires it.
		super("com.syvatro.staug.instantviewing.InstantDownloadUtils", "members/com.syvatro.staug.instantviewing.InstantDownloadUtils", false,
				InstantDownloadUtils.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override public void attach(Linker linker) {
		// Passing InstantDownloadUtils.class tells the linker which class requested each binding.
		_instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.syvatro.staug.instantviewing.InstantViewingUtils", InstantDownloadUtils.class);
		_streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.syvatro.staug.utils.factories.StreamFactory", InstantDownloadUtils.class);
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", InstantDownloadUtils.class);
		_folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.syvatro.staug.foliomodel.parser.FolioXmlReader", InstantDownloadUtils.class);
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", InstantDownloadUtils.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All five go into injectMembersBindings and none into getBindings, because the target is
		// built with its no-argument constructor and receives every dependency through its fields.
		injectMembersBindings.add(_instantViewingUtils);
		injectMembersBindings.add(_streamFactory);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_folioXmlReader);
		injectMembersBindings.add(_signalFactory);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see javax.inject.Provider#get()
	 */
	@Override public InstantDownloadUtils get() {
		// Construction and field injection are separate steps, so injectMembers can also fill an
		// instance that was built elsewhere.
		InstantDownloadUtils result = new InstantDownloadUtils();
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see dagger.MembersInjector#injectMembers(Object)
	 */
	@Override public void injectMembers(InstantDownloadUtils object) {
		// These assignments compile only because the target's fields are package-private and this
		// adapter is in the same package.
		object._instantViewingUtils = _instantViewingUtils.get();
		object._streamFactory = _streamFactory.get();
		object._fileUtils = _fileUtils.get();
		object._folioXmlReader = _folioXmlReader.get();
		object._signalFactory = _signalFactory.get();
	}
}
