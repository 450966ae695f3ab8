/*
 * Creates library operations so that each one leaves the factory with an id, its injected
 * dependencies and its postConstruct already run. Every create method goes through prepare, either
 * directly or through an overload that passes a null id, which means a generated id. Folio and
 * section operations receive their target through a setter only after prepare has returned.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.FolioPart;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.model.Section;
import com.telmevia.brochure.galapagos.purchasing.PurchasingActivity;
import com.telmevia.brochure.galapagos.purchasing.PurchasingService;

import java.util.UUID;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds every library operation. Each operation gets an id (the caller's, or a new random one),
 * is injected from the application graph and post-constructed, which registers it with the
 * OperationManager. Operations whose owner is given through a setter get it afterwards. The
 * factory never starts an operation; callers do that.
 */
@Singleton
public class OperationFactory {

    /**
     * The application object graph; it injects every operation created here.
     */
    @Inject
    ObjectGraph _applicationGraph;

    @Inject
    public OperationFactory() {
    }

    /**
     * Gives the operation its id, injects it and post-constructs it. The id has to be set first,
     * because postConstruct registers the operation under it.
     */
    private <O extends Operation<?>> O prepare(O operation, String id) {
        // A null id becomes "Native-" followed by a random UUID, so operations created without an
        // id do not share one.
        operation.setId(id != null ? id : "Native-" + UUID.randomUUID());
        // Injection comes before postConstruct, so the operation's injected fields are already
        // filled when postConstruct runs.
        _applicationGraph.inject(operation);
        // A caller-supplied id is used as given. Because OperationManager registers with a plain
        // map put, an id that is already live replaces that earlier entry.
        operation.postConstruct();
        return operation;
    }

    public LibraryUpdate createUpdate(LibraryModel libraryModel) {
        return createUpdate(null, libraryModel);
    }

    public LibraryUpdate createUpdate(String id, LibraryModel libraryModel) {
        return prepare(new LibraryUpdate(libraryModel), id);
    }

    public SignIn createSignIn(String username, String password) {
        return createSignIn(null, username, password);
    }

    public SignIn createSignIn(String id, String username, String password) {
        return prepare(new SignIn(username, password), id);
    }

    public SignOut createSignOut() {
        return createSignOut(null);
    }

    public SignOut createSignOut(String id) {
        return prepare(new SignOut(), id);
    }

    public Subscribe createSubscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response) {
        // Subscribe has no overload that takes an id, so it always gets a generated one.
        return prepare(new Subscribe(libraryModel, productId, response), null);
    }

    public LoadPreview createLoadPreview(String id, Folio folio, Orientation orientation, int xImageSize, int yImageSize) {
        return prepare(new LoadPreview(folio, orientation, xImageSize, yImageSize), id);
    }

    public FolioDownload createFolioDownload(Folio folio) {
        return createFolioDownload(null, folio);
    }

    public FolioDownload createFolioDownload(String id, Folio folio) {
        FolioDownload operation = prepare(new FolioDownload(), id);
        // The folio is set only after postConstruct, so postConstruct cannot see it. The same
        // holds for createFolioUpdate and createFolioArchive.
        operation.setFolio(folio);
        return operation;
    }

    public FolioUpdate createFolioUpdate(Folio folio) {
        return createFolioUpdate(null, folio);
    }

    public FolioUpdate createFolioUpdate(String id, Folio folio) {
        FolioUpdate operation = prepare(new FolioUpdate(), id);
        operation.setFolio(folio);
        return operation;
    }

    public FolioArchive createFolioArchive(Folio folio) {
        return createFolioArchive(null, folio);
    }

    public FolioArchive createFolioArchive(String id, Folio folio) {
        FolioArchive operation = prepare(new FolioArchive(), id);
        operation.setFolio(folio);
        return operation;
    }

    public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity activity) {
        return createFolioPurchase(null, folio, activity);
    }

    public FolioPurchase createFolioPurchase(String id, Folio folio, PurchasingActivity activity) {
        return prepare(new FolioPurchase(folio, activity), id);
    }

    public ViewFolio createViewFolio(String id, Folio folio) {
        return prepare(new ViewFolio(folio), id);
    }

    public SectionDownload createSectionDownload(Section section) {
        // Section-level operations never take a caller id; each one is registered under a fresh
        // random id.
        SectionDownload operation = prepare(new SectionDownload(), null);
        operation.setSection(section);
        return operation;
    }

    public SectionUpdate createSectionUpdate(Section section) {
        SectionUpdate operation = prepare(new SectionUpdate(), null);
        operation.setSection(section);
        return operation;
    }

    public PartDownload createPartDownload(FolioPart<?> part) {
        // Part downloads and article parses receive their target through the constructor, so it is
        // already in place when postConstruct runs.
        return prepare(new PartDownload(part), null);
    }

    public ArticleParse createArticleParse(Article article, boolean isRightBinding) {
        return prepare(new ArticleParse(article, isRightBinding), null);
    }
}
