package com.syvatro.staug.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for {@link FolioViewUtils}.
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils> implements Provider<FolioViewUtils> {
  public FolioViewUtils$$InjectAdapter() {
    super("com.syvatro.staug.folioview.controller.FolioViewUtils",
        "members/com.syvatro.staug.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);
  }

  /**
   * Returns an instance of {@link FolioViewUtils}.
   */
  @Override
  public FolioViewUtils get() {
    return new FolioViewUtils();
  }
}
