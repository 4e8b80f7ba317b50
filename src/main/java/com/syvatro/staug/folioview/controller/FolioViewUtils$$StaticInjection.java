/*
 * Fills the static DeviceUtils field of FolioViewUtils. attach looks up the binding by type name,
 * then inject, which must come after attach, writes its value into the field shared by every
 * FolioViewUtils instance.
 */
package com.syvatro.staug.folioview.controller;

import com.syvatro.staug.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static fields of {@link FolioViewUtils}.
 */
public final class FolioViewUtils$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  public FolioViewUtils$$StaticInjection() {
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", FolioViewUtils.class);
  }

  @Override
  public void inject() {
    FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
