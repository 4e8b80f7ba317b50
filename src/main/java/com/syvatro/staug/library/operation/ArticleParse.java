/*
 * Parses an article's Folio.xml manifest from the article's root directory and applies the
 * resulting descriptor to the article. The constructor records the article, makes it the
 * operation's owner and stores the right-binding flag, which is handed to the XML reader. doWork
 * relies on the four injected fields having been set beforehand.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.parser.FolioReaderException;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void>{

    @Inject FolioXmlReader _folioXmlReader;
    @Inject StreamFactory _streamFactory;
    @Inject FileUtils _fileUtils;
    @Inject PersistenceManager _persistenceManager;

    boolean _isRightBinding = false;
    private Article _article;

    public ArticleParse(final Article article, boolean isRightBinding) {
        super(true);
        _article = article;
        _isRightBinding = isRightBinding;
        this.setOwner(article);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable {
        try {
            final File folioRoot = this._article.getRoot();
            // The path is the root's absolute path plus the platform separator plus "Folio.xml",
            // so a root of /data/art gives /data/art/Folio.xml.
            final File folioZipFile = _fileUtils.createFile(folioRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
            final InputStream is = _streamFactory.createFileInputStream(folioZipFile);
            ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(is, folioRoot, _isRightBinding);
            // Passes the operation's _key along with the parsed descriptor to the article.
            _article.updateWith(_key, articleDescriptor);
        }
        catch (FileNotFoundException ffe) {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, ffe, "Article manifest was not found %s", new Object[]{null});
            throw ffe;
        } catch (FolioReaderException e) {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }

    }

}
