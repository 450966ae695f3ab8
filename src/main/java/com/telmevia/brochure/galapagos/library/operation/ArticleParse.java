/*
 * Parses an article's Folio.xml manifest as an operation. The constructor stores the article and a
 * binding flag, and postConstruct registers the article as the operation's owner. doWork opens the
 * manifest under the article's root folder, reads it into an ArticleDescriptor and applies that
 * descriptor to the article. The injected file helper, stream factory and XML reader must be set
 * before doWork runs.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioReaderException;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void>
{
    private Article _article;

    @Inject
    FolioXmlReader _folioXmlReader;

    @Inject
    StreamFactory _streamFactory;

    @Inject
    FileUtils _fileUtils;

    @Inject
    PersistenceManager _persistenceManager;

    /**
     * Forwarded unchanged to readArticleFolioXml.
     */
    boolean _isRightBinding = false;

    public ArticleParse(Article article, final boolean isRightBinding)
    {
        super(true);

        _article = article;
        _isRightBinding = isRightBinding;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // Registers the article as this operation's owner, once the operation has its id.
        setOwner(_article);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable
    {
        File folioXmlFile = null;

        try
        {
            File articleRoot = _article.getRoot();

            // The path is the root's absolute path, then the platform separator, then "Folio.xml",
            // so the manifest must sit directly in the article's root folder.
            folioXmlFile = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
            InputStream fis = _streamFactory.createFileInputStream(folioXmlFile);
            ArticleDescriptor descriptor = _folioXmlReader.readArticleFolioXml(fis, articleRoot, _isRightBinding);

            // _key comes from the Operation superclass and is passed along with the parsed
            // descriptor.
            _article.updateWith(_key, descriptor);
        }
        catch (FileNotFoundException e)
        {
            // Both catch blocks log and then rethrow the same exception, so the operation still
            // fails and the caller sees the original exception type.
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", folioXmlFile);
            throw e;
        }
        catch (FolioReaderException e)
        {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }
    }
}
