/*
 * Creates Folio, Article, OtherFolioPart, Section and Subscription objects, each in three steps:
 * construct it from its descriptor or receipt, inject its fields through applicationGraph, then
 * call postConstruct. Because of that order, postConstruct runs with the injected fields already
 * set. Each create method needs applicationGraph to be injected already, so a factory built with a
 * bare new cannot create anything.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.model.vo.SectionDescriptor;
import com.syvatro.staug.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory {
	@Inject
	ObjectGraph applicationGraph;

	@Inject
	public FolioFactory() {
	}

	public Folio createFolio(final FolioDescriptor folioDescriptor) {
		final Folio folio = new Folio(folioDescriptor, this);
		// Injection happens after construction, so constructors cannot use injected fields.
		applicationGraph.inject(folio);
		folio.postConstruct();
		return folio;
	}

	public Article createArticle(final ArticleDescriptor articleDescriptor, final Folio parentFolio) {
		final Article article = new Article(articleDescriptor, parentFolio);
		applicationGraph.inject(article);
		article.postConstruct();
		return article;
	}

	public OtherFolioPart createOtherFolioPart(final ArticleDescriptor articleDescriptor, final Folio parentFolio) {
		OtherFolioPart otherFolioPart = new OtherFolioPart(articleDescriptor, parentFolio);
		applicationGraph.inject(otherFolioPart);
		otherFolioPart.postConstruct();
		return otherFolioPart;
	}

	public Section createSection(final SectionDescriptor sectionDescriptor, final Folio parentFolio) {
		final Section section = new Section(sectionDescriptor, parentFolio);
		applicationGraph.inject(section);
		section.postConstruct();
		return section;
	}

	public Subscription createSubscription(final Receipt receipt) {
		final Subscription subscription = new Subscription(receipt);
		applicationGraph.inject(subscription);
		subscription.postConstruct();
		return subscription;
	}
}
