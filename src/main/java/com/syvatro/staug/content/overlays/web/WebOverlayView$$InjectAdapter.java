/*
 * Dagger 1 members-injection binding for WebOverlayView. The linker calls attach to resolve two
 * bindings: one for the lifecycle delegate factory and one for the superclass members, and
 * getDependencies reports both as member dependencies. injectMembers then writes the factory into
 * the view's package-private field and hands the same instance to the DpsAbstractWebView binding
 * for the inherited fields. attach must run before injectMembers, since both binding fields are
 * null until then.
 */
package com.syvatro.staug.content.overlays.web;

import com.syvatro.staug.content.delegates.ContentLifecycleDelegateFactory;
import com.syvatro.staug.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of WebOverlayView that also injects the members of its
 * superclass.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
    /**
     * Resolved in attach; its get() supplies the value written into the view's factory field.
     */
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<DpsAbstractWebView> superBinding;

    public WebOverlayView$$InjectAdapter(){
        // Only a members key is given (null provide key), so this binding fills fields of an
        // existing instance and never constructs one; false marks it non-singleton.
        super(null, "members/com.syvatro.staug.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding(
            "com.syvatro.staug.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);

        // Requested by the superclass's members-only key, so only the inherited fields are
        // injected and no new DpsAbstractWebView is created.
        superBinding = (Binding<DpsAbstractWebView>) linker
                .requestBinding("members/com.syvatro.staug.webview.DpsAbstractWebView",
                                WebOverlayView.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(superBinding);
    }

    @Override
    public void injectMembers(WebOverlayView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();

        // now call on the bindings for all inherited members
        superBinding.injectMembers(object);
    }
}
