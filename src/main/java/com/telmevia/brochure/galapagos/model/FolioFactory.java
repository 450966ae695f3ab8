/*
 * Singleton factory for model objects built from descriptors or a purchase receipt. Each create
 * method constructs the object, lets the injected ObjectGraph fill its injected fields, then calls
 * postConstruct. That order matters because postConstruct may use injected fields; ContentImpl's
 * postConstruct, for example, uses _signalFactory. A Folio receives this factory, while articles,
 * sections and other parts receive their owning Folio.
 */
package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;
import com.telmevia.brochure.galapagos.model.vo.SectionDescriptor;
import com.telmevia.brochure.galapagos.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@SuppressWarnings("unused")
public class FolioFactory {
    @Inject
    public FolioFactory() {
    }

    /**
     * Filled by the adapter's injectMembers after the constructor runs, so it is null inside the
     * constructor.
     */
    @Inject
    ObjectGraph applicationGraph;

    public Folio createFolio(FolioDescriptor descriptor) {
        Folio item = new Folio(descriptor, this);
        applicationGraph.inject(item);
        item.postConstruct();
        return item;
    }

    public Article createArticle(ArticleDescriptor descriptor, Folio owner) {
        Article item = new Article(descriptor, owner);
        applicationGraph.inject(item);
        item.postConstruct();
        return item;
    }

    public OtherFolioPart createOtherFolioPart(ArticleDescriptor descriptor, Folio owner) {
        OtherFolioPart item = new OtherFolioPart(descriptor, owner);
        applicationGraph.inject(item);
        item.postConstruct();
        return item;
    }

    public Section createSection(SectionDescriptor descriptor, Folio owner) {
        Section item = new Section(descriptor, owner);
        applicationGraph.inject(item);
        item.postConstruct();
        return item;
    }

    public Subscription createSubscription(Receipt purchase) {
        Subscription item = new Subscription(purchase);
        applicationGraph.inject(item);
        item.postConstruct();

        return item;
    }
}
