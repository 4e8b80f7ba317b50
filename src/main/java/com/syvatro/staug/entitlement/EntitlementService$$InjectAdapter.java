/*
 * Tells the Dagger 1 object graph how to build and fill an EntitlementService. attach asks the
 * Linker for eight bindings by key. getDependencies reports them split into constructor and field
 * dependencies. get builds the service from the first three bindings, then hands it to
 * injectMembers, which assigns the other five to its fields. attach must run before get or
 * injectMembers, because until then every binding field is null, and the service sees its injected
 * fields only after its constructor has returned.
 */
package com.syvatro.staug.entitlement;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.HttpUtils;
import com.syvatro.staug.utils.SharedPreferencesFactory;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

//===========================================================================
/**
 * Injection adapter for the entitlement service.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService>
implements
		MembersInjector<EntitlementService>, Provider<EntitlementService> {
//---------------------------------------------------------------------------

    private Binding<SignalFactory> signalFactoryBinding;
    private Binding<BackgroundExecutor> backgroundExecutorBinding;
    private Binding<SharedPreferencesFactory> sharedPrefsFactoryBinding;

	/**
	 * These five are field dependencies that injectMembers sets after construction; the three
	 * above feed the constructor.
	 */
	private Binding<HttpUtils> httpUtilsBinding;
	private Binding<SettingsService> settingsServiceBinding;
	private Binding<EntitlementXmlParser> xmlParserBinding;
    private Binding<DeviceUtils> deviceUtilsBinding;
    private Binding<DirectEntitlementService> directEntitlementServiceBinding;

	public EntitlementService$$InjectAdapter() {
		// The first key is the fully qualified type name for provision, the second is the same
		// name with a members/ prefix for field injection, and true marks the binding as a
		// singleton so the graph keeps one instance.
		super(
		        "com.syvatro.staug.entitlement.EntitlementService", 
		        "members/com.syvatro.staug.entitlement.EntitlementService", 
		        true,
		        EntitlementService.class
	            );
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
	    
	    // Each request names the type by its string key and passes EntitlementService.class as the
	    // requester, so that a missing binding can be reported against this class.
	    signalFactoryBinding = 
            (Binding<SignalFactory>)linker.requestBinding(
	                "com.syvatro.staug.signal.SignalFactory", 
	                EntitlementService.class);
	    
        backgroundExecutorBinding = 
            (Binding<BackgroundExecutor>)linker.requestBinding(
                    "com.syvatro.staug.utils.concurrent.BackgroundExecutor", 
                    EntitlementService.class);
        
        sharedPrefsFactoryBinding =
                (Binding<SharedPreferencesFactory>)linker.requestBinding(
                        "com.syvatro.staug.utils.SharedPreferencesFactory", 
                        EntitlementService.class);
		
		httpUtilsBinding = 
            (Binding<HttpUtils>)linker.requestBinding(
		            "com.syvatro.staug.utils.HttpUtils", 
		            EntitlementService.class);
		
		settingsServiceBinding =
            (Binding<SettingsService>)linker.requestBinding(
                    "com.syvatro.staug.configuration.SettingsService", 
                    EntitlementService.class);
		
		xmlParserBinding =
            (Binding<EntitlementXmlParser>)linker.requestBinding(
                    "com.syvatro.staug.entitlement.EntitlementXmlParser", 
                    EntitlementService.class);
		
		deviceUtilsBinding =
            (Binding<DeviceUtils>)linker.requestBinding(
                    "com.syvatro.staug.utils.DeviceUtils", 
                    EntitlementService.class);

		directEntitlementServiceBinding =
            (Binding<DirectEntitlementService>)linker.requestBinding(
                    "com.syvatro.staug.entitlement.DirectEntitlementService", 
                    EntitlementService.class);
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        
	    // Constructor arguments go in the first set and field dependencies in the second; the
	    // split has to match get(), which passes only these three to the constructor.
	    getBindings.add(signalFactoryBinding);
	    getBindings.add(backgroundExecutorBinding);
	    getBindings.add(sharedPrefsFactoryBinding);
	    
	    // These five are reported as field dependencies because they are used only by
	    // injectMembers, never by the constructor.
	    injectMembersBindings.add(httpUtilsBinding);
	    injectMembersBindings.add(settingsServiceBinding);
	    injectMembersBindings.add(xmlParserBinding);
	    injectMembersBindings.add(deviceUtilsBinding);
	    injectMembersBindings.add(directEntitlementServiceBinding);
	}

	/* (non-Javadoc)
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public EntitlementService get() {
	    
		// The constructor receives only the three bindings reported as constructor dependencies;
		// the other five are not available to it.
		EntitlementService entitlementService = new EntitlementService(
	            signalFactoryBinding.get(),
	            backgroundExecutorBinding.get(),
	            sharedPrefsFactoryBinding.get()
	            );
	    
        // Fields are assigned only after the constructor returns, so code running in the
        // constructor finds them unset.
        injectMembers(entitlementService);
	    return entitlementService;
	}

	/* (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
	public void injectMembers(EntitlementService entitlementService) {

	    // Writes straight into the service's underscore-prefixed fields, so those fields must stay
	    // visible to this package for the adapter to compile.
	    entitlementService._httpUtils = httpUtilsBinding.get();
	    entitlementService._settingsService = settingsServiceBinding.get();
	    entitlementService._xmlParser = xmlParserBinding.get();
	    entitlementService._deviceUtils = deviceUtilsBinding.get();

	    // The direct entitlement service is injected the same way as the four fields above, after
	    // construction.
	    entitlementService._directEntitlementService = directEntitlementServiceBinding.get();
	}

}
//===========================================================================
