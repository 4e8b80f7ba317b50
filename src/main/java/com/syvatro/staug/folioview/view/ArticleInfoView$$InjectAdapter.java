/*
 * Dagger members injector for ArticleInfoView: attach asks the linker for the
 * ScheduledExecutorService binding, getDependencies reports it as a members-injection dependency,
 * and injectMembers writes the resolved instance into the view's _executor field.
 */
package com.syvatro.staug.folioview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView> implements MembersInjector<ArticleInfoView> {
  private Binding<ScheduledExecutorService> _executor;

  public ArticleInfoView$$InjectAdapter() {
    super(null, "members/com.syvatro.staug.folioview.view.ArticleInfoView", false, ArticleInfoView.class);
  }

  @Override public void attach(Linker linker) {
    _executor = (Binding<ScheduledExecutorService>) linker.requestBinding("java.util.concurrent.ScheduledExecutorService", ArticleInfoView.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }

  @Override public void injectMembers(ArticleInfoView object) {
    // attach must have linked _executor before this runs, or the binding here is still null.
    object._executor = _executor.get();
  }
}
