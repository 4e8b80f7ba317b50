/*
 * Fills the static DeviceUtils field of BitmapFactory, which every instance shares. attach
 * requests the binding from the linker, and inject, which needs attach to have run first, assigns
 * that binding's value to the static field.
 */
package com.syvatro.staug.image;

import com.syvatro.staug.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A helper to inject the static fields of {@link BitmapFactory}.
 */
public final class BitmapFactory$$StaticInjection extends StaticInjection {
    private Binding<DeviceUtils> _deviceUtils;

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
      _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", BitmapFactory.class);
    }
    
    @Override public void inject() {
      BitmapFactory._deviceUtils = _deviceUtils.get();
    }
  }
