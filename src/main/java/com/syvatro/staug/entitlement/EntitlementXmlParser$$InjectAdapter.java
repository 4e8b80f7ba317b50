/*
 * Lets the Dagger 1 graph build an EntitlementXmlParser with its no-argument constructor. It then
 * fills the fields inherited from BaseXmlParser by delegating to that class's members injector.
 * attach must run before get or injectMembers so that the supertype binding is set.
 */
package com.syvatro.staug.entitlement;

import com.syvatro.staug.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

//===========================================================================
/**
 * Injection adapter for the entitlement XML parser.
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser>
implements 
	MembersInjector<EntitlementXmlParser>,
	Provider<EntitlementXmlParser> {
//---------------------------------------------------------------------------

  private Binding<BaseXmlParser> supertype;
  
	public EntitlementXmlParser$$InjectAdapter() {
		super(
		        "com.syvatro.staug.entitlement.EntitlementXmlParser", 
		        "members/com.syvatro.staug.entitlement.EntitlementXmlParser", 
		        true, 
		        EntitlementXmlParser.class
		       );
	}

	@Override
	public void attach(Linker linker) {
	  
	    // The members/ key asks for BaseXmlParser's field injector rather than a provider of it,
	    // which is why injectMembers below can apply it to this subclass.
	    supertype =
            (Binding<BaseXmlParser>)linker.requestBinding(
                    "members/com.syvatro.staug.utils.BaseXmlParser", 
                    EntitlementXmlParser.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
	  
	    // Listed only as a field dependency, since the constructor takes no arguments.
	    set1.add(supertype);
	}

	@Override
	public EntitlementXmlParser get() {
	  
		EntitlementXmlParser xmlParser = new EntitlementXmlParser();
	    injectMembers(xmlParser);
	    return xmlParser;
	}

	@Override
	public void injectMembers(EntitlementXmlParser xmlParser) {
	    // The inherited fields are the only ones this adapter fills.
	    supertype.injectMembers(xmlParser);
	}
}
//===========================================================================
