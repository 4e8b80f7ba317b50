/*
 * Builds each library operation the same way: construct it with its inputs, optionally set an id,
 * let the application ObjectGraph inject its fields, then call postConstruct before returning it.
 * The graph is itself injected into the factory, so no create method works until that injection
 * has run. Overloads without an id pass null, which OperationManager.registerOperation later
 * replaces with a generated id. A few operations receive their folio or section through a setter
 * after postConstruct rather than through the constructor.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.FolioPart;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.model.Section;
import com.syvatro.staug.purchasing.PurchasingActivity;
import com.syvatro.staug.purchasing.PurchasingService;
import com.syvatro.staug.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationFactory {
    /**
     * Set by the Dagger adapter after construction and null until then, so calling a create method
     * earlier throws NullPointerException.
     */
    @Inject ObjectGraph _applicationGraph;

    @Inject
    public OperationFactory() {
    }

    public LibraryUpdate createUpdate(String id, LibraryModel library) {
        LibraryUpdate update = new LibraryUpdate(library);
        update.setId(id);
        // Injection comes before postConstruct so that postConstruct runs with the injected
        // dependencies already in place.
        _applicationGraph.inject(update);
        update.postConstruct();
        return update;
    }

    public GetFolioInfo createGetFolioInfo(String id, String productId, LibraryModel library) {
        GetFolioInfo getFolioInfo = new GetFolioInfo(library, productId);
        getFolioInfo.setId(id);
        _applicationGraph.inject(getFolioInfo);
        getFolioInfo.postConstruct();
        return getFolioInfo;
    }

    public LibraryUpdate createUpdate(LibraryModel library) {
        return createUpdate(null, library);
    }

    /**
     * Credentials go to the SignIn constructor; the id, if given, is set before injection, so
     * postConstruct can already see it.
     */
    public SignIn createSignIn(String id, String userName, String password) {
        SignIn signIn = new SignIn(userName, password);
        signIn.setId(id);
        _applicationGraph.inject(signIn);
        signIn.postConstruct();
        return signIn;
    }

    public SignIn createSignIn(String userName, String password) {
        return createSignIn(null, userName, password);
    }

    /**
     * SignOut carries no inputs beyond its optional id.
     */
    public SignOut createSignOut(String id) {
        SignOut signOut = new SignOut();
        signOut.setId(id);
        _applicationGraph.inject(signOut);
        signOut.postConstruct();
        return signOut;
    }

    public SignOut createSignOut() {
        return createSignOut(null);
    }

    /**
     * No id is set, so the operation keeps whatever id its own construction gives it.
     */
    public Subscribe createSubscribe(LibraryModel model, String productId, PurchasingService.PurchaseResponse response) {
        Subscribe subscribeOperation = new Subscribe(model, productId, response);
        _applicationGraph.inject(subscribeOperation);
        subscribeOperation.postConstruct();
        return subscribeOperation;
    }

    public FolioDownload createFolioDownload(String id, Folio folio) {
        FolioDownload folioDownload = new FolioDownload();
        folioDownload.setId(id);
        _applicationGraph.inject(folioDownload);
        folioDownload.postConstruct();
        // The folio is set only after postConstruct, so postConstruct runs while the download has
        // no folio from this call.
        folioDownload.setFolio(folio);
        return folioDownload;
    }

    public FolioDownload createFolioDownload(Folio folio) {
        return createFolioDownload(null, folio);
    }

    public FolioUpdate createFolioUpdate(Folio folio) {
        return createFolioUpdate(null, folio);
    }

    public FolioUpdate createFolioUpdate(String id, Folio folio) {
        FolioUpdate folioUpdate = new FolioUpdate();
        folioUpdate.setId(id);
        _applicationGraph.inject(folioUpdate);
        folioUpdate.postConstruct();
        // Same order as createFolioDownload: postConstruct sees no folio from this call.
        folioUpdate.setFolio(folio);
        return folioUpdate;
    }

    public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity activity) {
        return createFolioPurchase(null, folio, activity);
    }

    public FolioPurchase createFolioPurchase(String id, Folio folio, PurchasingActivity activity) {
        FolioPurchase purchase = new FolioPurchase(folio, activity);
        purchase.setId(id);
        _applicationGraph.inject(purchase);
        purchase.postConstruct();
        return purchase;
    }

    /**
     * Sets no id, unlike createFolioPurchase.
     */
    public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt) {
        RegisterReceipt purchase = new RegisterReceipt(folio, receipt);
        _applicationGraph.inject(purchase);
        purchase.postConstruct();
        return purchase;
    }

    public FolioArchive createFolioArchive(Folio folio) {
        return createFolioArchive(null, folio);
    }

    public FolioArchive createFolioArchive(String id, Folio folio) {
        FolioArchive folioArchive = new FolioArchive();
        folioArchive.setId(id);
        _applicationGraph.inject(folioArchive);
        folioArchive.postConstruct();
        folioArchive.setFolio(folio);
        return folioArchive;
    }

	/**
	 * Screen width and height go straight to the LoadPreview constructor; no range check is done
	 * here.
	 */
	public LoadPreview createLoadPreview(String id, Folio folio, Orientation orientation, int screenWidth, int screenHeight) {
        LoadPreview loadPreview = new LoadPreview(folio, orientation, screenWidth, screenHeight);
        loadPreview.setId(id);
        _applicationGraph.inject(loadPreview);
        loadPreview.postConstruct();
        return loadPreview;
	}

    public ViewFolio createViewFolio(String id, Folio folio) {
        ViewFolio viewFolio = new ViewFolio(folio);
        viewFolio.setId(id);
        _applicationGraph.inject(viewFolio);
        viewFolio.postConstruct();
        return viewFolio;
    }

    /**
     * Section operations take no id and receive their section only after postConstruct.
     */
    public SectionDownload createSectionDownload(Section section) {
        SectionDownload sectionDownload = new SectionDownload();
        _applicationGraph.inject(sectionDownload);
        sectionDownload.postConstruct();
        sectionDownload.setSection(section);
        return sectionDownload;
    }

    public SectionUpdate createSectionUpdate(Section section) {
        SectionUpdate sectionUpdate = new SectionUpdate();
        _applicationGraph.inject(sectionUpdate);
        sectionUpdate.postConstruct();
        sectionUpdate.setSection(section);
        return sectionUpdate;
    }

    /**
     * The part is passed through the constructor, so it is already present when postConstruct
     * runs.
     */
    public PartDownload createPartDownload(FolioPart<?> part) {
        PartDownload download = new PartDownload(part);
        _applicationGraph.inject(download);
        download.postConstruct();
        return download;
    }

    /**
     * numberOfLoadedArticles is passed through unchanged to FolioParse.
     */
    public FolioParse createFolioParse(Folio folio, int numberOfLoadedArticles) {
        FolioParse parse = new FolioParse(folio, numberOfLoadedArticles);
        _applicationGraph.inject(parse);
        parse.postConstruct();
        return parse;
    }

    /**
     * isRightBinding is passed through unchanged to ArticleParse; as with the other parse
     * operation, no id is set.
     */
    public ArticleParse createArticleParse(Article article, boolean isRightBinding) {
        ArticleParse parse = new ArticleParse(article, isRightBinding);
        _applicationGraph.inject(parse);
        parse.postConstruct();
        return parse;
    }
}
