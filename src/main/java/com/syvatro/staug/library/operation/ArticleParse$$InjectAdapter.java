package com.syvatro.staug.library.operation;

import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ArticleParse>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields of an instance of {@code ArticleParse}
 *     when the framework asks for the members injector.
 * </ul>
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse> {
  /**
   * Member-only Dagger binding: ArticleParse is built with new by its callers, so this adapter
   * only fills its fields.
   */
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  /**
   * The Operation supertype's members are injected through its own binding.
   */
  private Binding<Operation> operationSupertype;

  public ArticleParse$$InjectAdapter() {
    // The null provider key means the graph cannot build ArticleParse, only inject into an
    // existing instance.
    super(null, "members/com.syvatro.staug.library.operation.ArticleParse", false, ArticleParse.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.syvatro.staug.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.syvatro.staug.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", ArticleParse.class);
    // The false and true arguments mark this as a library binding requested for a supertype, so
    // Operation's own @Inject fields are resolved as well.
    operationSupertype = (Binding<Operation>) linker.requestBinding("members/com.syvatro.staug.library.operation.Operation", ArticleParse.class, false, true);
  }

  /**
   * Used internally to get the dependencies of the bindings managed
   * by this adapter.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(operationSupertype);
  }

  /**
   * Injects any {@code @Inject} fields of the specified instance with
   * the appropriate dependencies.
   */
  @Override
  public void injectMembers(ArticleParse object) {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    // Supertype fields are filled last, after this class's own fields.
    operationSupertype.injectMembers(object);
  }
}
