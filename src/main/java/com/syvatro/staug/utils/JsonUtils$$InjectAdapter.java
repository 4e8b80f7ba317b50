/*
 * Dagger binding for JsonUtils, which has no dependencies, so get only calls the no-argument
 * constructor.
 */
package com.syvatro.staug.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils>
    implements Provider<JsonUtils> {

  public JsonUtils$$InjectAdapter() {
    super("com.syvatro.staug.utils.JsonUtils", "members/com.syvatro.staug.utils.JsonUtils", true, JsonUtils.class);
  }

  @Override public JsonUtils get() {
    return new JsonUtils();
  }

}
