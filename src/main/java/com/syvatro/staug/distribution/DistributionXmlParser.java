package com.syvatro.staug.distribution;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.model.vo.DownloadPriority;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.model.vo.SectionDescriptor;
import com.syvatro.staug.utils.BaseXmlParser;
import com.syvatro.staug.utils.Version;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the responses of the distribution (fulfillment) server.
 *
 * <h3>Wire format</h3>
 * Every value is the text of a child element named after the field of FolioDescriptor,
 * ArticleDescriptor or SectionDescriptor it fills. An absent or empty element leaves the field
 * null (the folio keeps its value); unknown elements are skipped. Types of the text:
 * <ul>
 * <li>boolean: the literal "true"; any other text is false;</li>
 * <li>integer, long: decimal digits; dates: ISO-8601 with Z or an offset, e.g. 2014-05-01T12:00:00Z;</li>
 * <li>version: "major.minor[.revision]", e.g. 2.0.0; target dimensions: "WIDExNARROW", e.g. 1024x768;</li>
 * <li>orientation(s): always | portrait | landscape | never; downloadPriority: low | medium | high.</li>
 * </ul>
 *
 * <b>Folio element</b> ({@code <issue>}, {@code <manifest>}, {@code <metadata>}): children id, issueId,
 * productId, magazineTitle, folioNumber, description, subpath (non-empty = stage folio), filter (text);
 * isFree, isRightBinding, hasSections (boolean); serverVersion, portraitPreviewVersion,
 * landscapePreviewVersion (integer); downloadSize (long, bytes); formatVersion, targetViewerVersion
 * (version); targetDimensions; orientation; date, coverDate, lastUpdated (date); and the lists
 * {@code <sections>} of {@code <section>} (name, serverVersion) and {@code <articles>} of
 * {@code <article>}.
 *
 * <b>Article element</b>: id, serverId, section (name of a listed section), md5 (lowercase hex of
 * the part zip), title, description, author, kicker, portraitThumbnail, landscapeThumbnail,
 * tocThumbnail (text); serverVersion, index, portraitPages, landscapePages (integer); downloadSize,
 * uncompressedSize (long); downloadPriority; orientations; targetDimensions; formatVersion,
 * targetViewerVersion; lastUpdated; hasPhoto, hasVideo, hasAudio, hasSlideshow, isAdvertisement,
 * hideFromToc, isPortraitSmoothscrolling, isLandscapeSmoothscrolling, alwaysDisplayOverlays,
 * enableZooming, isTrustedContent (boolean).
 *
 * <b>Responses</b> (root element required as named):
 * <ul>
 * <li>folio list ({@code /issues}, {@code /folios}): {@code <issues>} holding one {@code <issue>} per folio.
 * Each issue requires id, and should carry isFree (always), serverVersion, targetDimensions,
 * formatVersion and targetViewerVersion.</li>
 * <li>entitlement verification ({@code /catalog/v2/..}): {@code <entitlementVerification>} with
 * {@code <downloadCompleteNonce>} (required) and one {@code <issue>} (required, with its id).</li>
 * <li>manifest: {@code <manifest>}, a folio element listing the sections and every part (article or
 * HTMLResources) with id, serverId, serverVersion, downloadSize, uncompressedSize, md5, section,
 * downloadPriority, index; folio downloadSize is the sum of the part sizes.</li>
 * <li>article metadata: {@code <metadata>}, a folio element whose articles carry the descriptive
 * fields; it only updates parts the manifest created.</li>
 * <li>status ({@code /verifyPurchaseAllowed}, {@code /issueDownloadComplete}):
 * {@code <response><status>true</status></response>}; anything else means false.</li>
 * <li>ticket ({@code /signInWithCredentials}, {@code /renewTicket}):
 * {@code <response><ticket>T</ticket></response>}; no ticket means refused / expired.</li>
 * </ul>
 * Example folio list:
 * <pre>
 * &lt;issues&gt;
 *   &lt;issue&gt;
 *     &lt;id&gt;7f3c-0001&lt;/id&gt;&lt;issueId&gt;may2014&lt;/issueId&gt;&lt;productId&gt;com.example.may2014&lt;/productId&gt;
 *     &lt;magazineTitle&gt;Example&lt;/magazineTitle&gt;&lt;folioNumber&gt;May 2014&lt;/folioNumber&gt;
 *     &lt;isFree&gt;true&lt;/isFree&gt;&lt;serverVersion&gt;1&lt;/serverVersion&gt;&lt;downloadSize&gt;52340&lt;/downloadSize&gt;
 *     &lt;formatVersion&gt;2.0.0&lt;/formatVersion&gt;&lt;targetViewerVersion&gt;26.0.0&lt;/targetViewerVersion&gt;
 *     &lt;targetDimensions&gt;1024x768&lt;/targetDimensions&gt;&lt;orientation&gt;always&lt;/orientation&gt;
 *     &lt;date&gt;2014-05-01T00:00:00Z&lt;/date&gt;&lt;portraitPreviewVersion&gt;1&lt;/portraitPreviewVersion&gt;
 *   &lt;/issue&gt;
 * &lt;/issues&gt;
 * </pre>
 * Example manifest:
 * <pre>
 * &lt;manifest&gt;
 *   &lt;downloadSize&gt;52340&lt;/downloadSize&gt;
 *   &lt;sections&gt;&lt;section&gt;&lt;name&gt;&lt;/name&gt;&lt;serverVersion&gt;1&lt;/serverVersion&gt;&lt;/section&gt;&lt;/sections&gt;
 *   &lt;articles&gt;
 *     &lt;article&gt;&lt;id&gt;cover&lt;/id&gt;&lt;serverId&gt;a1&lt;/serverId&gt;&lt;serverVersion&gt;1&lt;/serverVersion&gt;&lt;index&gt;0&lt;/index&gt;
 *       &lt;downloadSize&gt;52340&lt;/downloadSize&gt;&lt;uncompressedSize&gt;90000&lt;/uncompressedSize&gt;
 *       &lt;md5&gt;9e107d9d372bb6826bd81d3542a419d6&lt;/md5&gt;&lt;downloadPriority&gt;high&lt;/downloadPriority&gt;&lt;/article&gt;
 *   &lt;/articles&gt;
 * &lt;/manifest&gt;
 * </pre>
 * Example verification:
 * {@code <entitlementVerification><downloadCompleteNonce>n-1</downloadCompleteNonce><issue><id>7f3c-0001</id><downloadSize>52340</downloadSize></issue></entitlementVerification>}
 */
public class DistributionXmlParser extends BaseXmlParser
{
    /**
     * The root must be <issues>, and children other than <issue> are skipped. Read errors come out
     * as DistributionParserException, including NumberFormatException from a bad number, since it
     * is an IllegalArgumentException. The stream is closed in every case.
     */
    public static List<FolioDescriptor> parseFolioCollectionXml(InputStream in) throws DistributionParserException
    {
        List<FolioDescriptor> descriptors = new ArrayList<>();
        try
        {
            XmlPullParser parser = openRoot(in, "issues");
            String name;
            while ((name = nextChild(parser)) != null)
            {
                if (name.equals("issue"))
                {
                    FolioDescriptor descriptor = parseFolio(parser);
                    // One issue without an id fails the whole list instead of being dropped.
                    if (Strings.isNullOrEmpty(descriptor.id))
                    {
                        throw new DistributionParserException("An issue of the folio list has no id.");
                    }
                    descriptors.add(descriptor);
                }
                else
                {
                    skipTag(parser);
                }
            }
        }
        catch (IOException | XmlPullParserException | ParseException | IllegalArgumentException e)
        {
            throw new DistributionParserException(e);
        }
        finally
        {
            close(in);
        }
        return descriptors;
    }

    /**
     * Never throws: a response that cannot be read counts as false.
     */
    public static boolean parseStatusResponse(InputStream in)
    {
        try
        {
            // Only IO and XML errors are caught here; each is logged and read as false.
            return convertToBoolean(readResponseText(in, "status"), false);
        }
        catch (IOException | XmlPullParserException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to read the status response.");
            return false;
        }
        finally
        {
            close(in);
        }
    }

    /**
     * The folio descriptor carries the id the server names, as Folio.updateWith requires.
     */
    public static EntitlementVerificationResponse parseEntitlementVerificationResponse(InputStream in) throws DistributionParserException
    {
        EntitlementVerificationResponse response = new EntitlementVerificationResponse();
        try
        {
            // The root must be <entitlementVerification>; children other than the nonce and the
            // issue are skipped.
            XmlPullParser parser = openRoot(in, "entitlementVerification");
            String name;
            while ((name = nextChild(parser)) != null)
            {
                if (name.equals("downloadCompleteNonce"))
                {
                    // If an element repeats, the last nonce and the last issue win.
                    response.downloadCompleteNonce = readXmlText(parser);
                }
                else if (name.equals("issue"))
                {
                    response.folioDescriptor = parseFolio(parser);
                }
                else
                {
                    skipTag(parser);
                }
            }
        }
        catch (IOException | XmlPullParserException | ParseException | IllegalArgumentException e)
        {
            throw new DistributionParserException(e);
        }
        finally
        {
            close(in);
        }

        // Checked after the stream is closed. A nonce or folio id that is missing or empty fails
        // the whole response.
        if (response.folioDescriptor == null || Strings.isNullOrEmpty(response.folioDescriptor.id)
                || Strings.isNullOrEmpty(response.downloadCompleteNonce))
        {
            throw new DistributionParserException("The entitlement verification names no folio id or no nonce.");
        }
        return response;
    }

    /**
     * Metadata only updates the parts the folio already has.
     */
    public static FolioDescriptor parseMetadataResponse(InputStream in) throws DistributionParserException
    {
        FolioDescriptor descriptor = parseFolioDocument(in, "metadata");
        // Set after parsing, so every metadata descriptor carries it whatever the document holds.
        descriptor.updateOnly = true;
        return descriptor;
    }

    public static FolioDescriptor parseManifestResponse(InputStream in) throws DistributionParserException
    {
        return parseFolioDocument(in, "manifest");
    }

    /**
     * @return the ticket, or null when the response holds none
     */
    public static String parseTicketResponse(InputStream in) throws DistributionParserException
    {
        try
        {
            // An absent or empty ticket gives null rather than an exception; only unreadable XML
            // throws.
            return readResponseText(in, "ticket");
        }
        catch (IOException | XmlPullParserException e)
        {
            throw new DistributionParserException(e);
        }
        finally
        {
            close(in);
        }
    }

    //----  Parsing helpers

    private static FolioDescriptor parseFolioDocument(InputStream in, String rootName) throws DistributionParserException
    {
        try
        {
            // parseFolio reads the root's children up to the root's end tag; nothing after that is
            // read.
            return parseFolio(openRoot(in, rootName));
        }
        catch (IOException | XmlPullParserException | ParseException | IllegalArgumentException e)
        {
            throw new DistributionParserException(e);
        }
        finally
        {
            close(in);
        }
    }

    private static XmlPullParser openRoot(InputStream in, String rootName) throws XmlPullParserException, IOException
    {
        XmlPullParser parser = createParser(in);
        // nextTag passes over leading white space. require throws XmlPullParserException when the
        // root has another name, and each caller turns that into its own result.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, rootName);
        return parser;
    }

    /**
     * The text of the last child named childName of a {@code <response>} document; null when it
     * has none or that child is empty.
     */
    private static String readResponseText(InputStream in, String childName) throws XmlPullParserException, IOException
    {
        String text = null;
        XmlPullParser parser = openRoot(in, "response");
        String name;
        while ((name = nextChild(parser)) != null)
        {
            if (name.equals(childName))
            {
                // Each match overwrites the text, so the last matching child wins.
                text = readXmlText(parser);
            }
            else
            {
                skipTag(parser);
            }
        }
        return text;
    }

    /**
     * Moves to the next child element of the element the parser stands in and returns its name;
     * null once the parser reaches that element's end tag. Text between children is passed over.
     */
    private static String nextChild(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // This relies on each caller consuming every child returned here up to the child's own end
        // tag, by reading or skipping it. The next END_TAG seen is then the parent's.
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
                return parser.getName();
        }
        return null;
    }

    /**
     * Reads the children of the folio element the parser stands on, up to its end tag.
     */
    private static FolioDescriptor parseFolio(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
    {
        FolioDescriptor folio = new FolioDescriptor();
        String name;
        while ((name = nextChild(parser)) != null)
        {
            // Every case consumes its whole element, and unknown names go to skipTag. A name given
            // twice is read twice, and the last value wins.
            switch (name)
            {
                case "id": folio.id = readXmlText(parser); break;
                case "issueId": folio.issueId = readXmlText(parser); break;
                case "productId": folio.productId = readXmlText(parser); break;
                case "magazineTitle": folio.magazineTitle = readXmlText(parser); break;
                case "folioNumber": folio.folioNumber = readXmlText(parser); break;
                case "description": folio.description = readXmlText(parser); break;
                case "subpath": folio.subpath = readXmlText(parser); break;
                case "filter": folio.filter = readXmlText(parser); break;
                case "isFree": folio.isFree = readBoolean(parser); break;
                case "isRightBinding": folio.isRightBinding = readBoolean(parser); break;
                case "hasSections": folio.hasSections = readBoolean(parser); break;
                case "serverVersion": folio.serverVersion = readInteger(parser); break;
                case "portraitPreviewVersion": folio.portraitPreviewVersion = readInteger(parser); break;
                case "landscapePreviewVersion": folio.landscapePreviewVersion = readInteger(parser); break;
                case "downloadSize": folio.downloadSize = readLong(parser); break;
                case "formatVersion": folio.formatVersion = readVersion(parser); break;
                case "targetViewerVersion": folio.targetViewerVersion = readVersion(parser); break;
                case "targetDimensions": folio.targetDimensions = readTargetDimension(parser); break;
                case "orientation": folio.orientation = readOrientations(parser); break;
                case "date": folio.date = readDate(parser); break;
                case "coverDate": folio.coverDate = readDate(parser); break;
                case "lastUpdated": folio.lastUpdated = readDate(parser); break;
                // Sections and articles are appended to the descriptor's lists, so two <sections>
                // elements add up.
                case "sections": parseSections(parser, folio.sectionDescriptors); break;
                case "articles": parseArticles(parser, folio.articleDescriptors); break;
                default: skipTag(parser);
            }
        }
        return folio;
    }

    private static void parseSections(XmlPullParser parser, List<SectionDescriptor> sections) throws XmlPullParserException, IOException
    {
        String name;
        while ((name = nextChild(parser)) != null)
        {
            if (!name.equals("section"))
            {
                skipTag(parser);
                continue;
            }

            SectionDescriptor section = new SectionDescriptor();
            // The inner loop ends on the section's end tag, and the outer loop then looks for the
            // next section.
            while ((name = nextChild(parser)) != null)
            {
                if (name.equals("name"))
                {
                    // The default section is named by the empty string.
                    section.name = readXmlTextNoFail(parser);
                }
                else if (name.equals("serverVersion"))
                {
                    section.serverVersion = readInteger(parser);
                }
                else
                {
                    skipTag(parser);
                }
            }
            // An absent <name> element gets the same empty name as an empty one.
            if (section.name == null)
            {
                section.name = "";
            }
            sections.add(section);
        }
    }

    private static void parseArticles(XmlPullParser parser, List<ArticleDescriptor> articles) throws XmlPullParserException, IOException, ParseException
    {
        String name;
        while ((name = nextChild(parser)) != null)
        {
            if (name.equals("article"))
            {
                articles.add(parseArticle(parser));
            }
            else
            {
                skipTag(parser);
            }
        }
    }

    private static ArticleDescriptor parseArticle(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
    {
        ArticleDescriptor article = new ArticleDescriptor();
        String name;
        while ((name = nextChild(parser)) != null)
        {
            switch (name)
            {
                case "id": article.id = readXmlText(parser); break;
                case "serverId": article.serverId = readXmlText(parser); break;
                case "section": article.section = readXmlText(parser); break;
                case "md5": article.md5 = readXmlText(parser); break;
                case "title": article.title = readXmlText(parser); break;
                case "description": article.description = readXmlText(parser); break;
                case "author": article.author = readXmlText(parser); break;
                case "kicker": article.kicker = readXmlText(parser); break;
                case "portraitThumbnail": article.portraitThumbnail = readXmlText(parser); break;
                case "landscapeThumbnail": article.landscapeThumbnail = readXmlText(parser); break;
                case "tocThumbnail": article.tocThumbnail = readXmlText(parser); break;
                case "serverVersion": article.serverVersion = readInteger(parser); break;
                case "index": article.index = readInteger(parser); break;
                case "portraitPages": article.portraitPages = readInteger(parser); break;
                case "landscapePages": article.landscapePages = readInteger(parser); break;
                case "downloadSize": article.downloadSize = readLong(parser); break;
                case "uncompressedSize": article.uncompressedSize = readLong(parser); break;
                case "downloadPriority": article.downloadPriority = DownloadPriority.fromString(trimmedText(parser)); break;
                case "orientations": article.orientations = readOrientations(parser); break;
                case "targetDimensions": article.targetDimensions = readTargetDimension(parser); break;
                case "formatVersion": article.formatVersion = readVersion(parser); break;
                case "targetViewerVersion": article.targetViewerVersion = readVersion(parser); break;
                case "lastUpdated": article.lastUpdated = readDate(parser); break;
                case "hasPhoto": article.hasPhoto = readBoolean(parser); break;
                case "hasVideo": article.hasVideo = readBoolean(parser); break;
                case "hasAudio": article.hasAudio = readBoolean(parser); break;
                case "hasSlideshow": article.hasSlideshow = readBoolean(parser); break;
                case "isAdvertisement": article.isAdvertisement = readBoolean(parser); break;
                case "hideFromToc": article.hideFromToc = readBoolean(parser); break;
                case "isPortraitSmoothscrolling": article.isPortraitSmoothscrolling = readBoolean(parser); break;
                case "isLandscapeSmoothscrolling": article.isLandscapeSmoothscrolling = readBoolean(parser); break;
                case "alwaysDisplayOverlays": article.alwaysDisplayOverlays = readBoolean(parser); break;
                case "enableZooming": article.enableZooming = readBoolean(parser); break;
                case "isTrustedContent": article.isTrustedContent = readBoolean(parser); break;
                default: skipTag(parser);
            }
        }
        return article;
    }

    /**
     * The element's text without surrounding white space; null when the element is empty.
     */
    private static String trimmedText(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = readXmlText(parser);
        // Example: " 42 " becomes "42", while "" and "   " become null, so an element holding only
        // white space counts as absent.
        return Strings.emptyToNull(text == null ? null : text.trim());
    }

    private static Boolean readBoolean(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = trimmedText(parser);
        // Null stays null, so an absent element leaves the field unset rather than false.
        return text == null ? null : convertToBoolean(text);
    }

    private static Integer readInteger(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = trimmedText(parser);
        // Non-digit text throws NumberFormatException, and so does text outside the int range,
        // such as 3000000000. The public methods that catch IllegalArgumentException wrap it.
        return text == null ? null : Integer.valueOf(text);
    }

    private static Long readLong(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = trimmedText(parser);
        // Sizes are read as long, so 3000000000 bytes fits here although readInteger would throw
        // on it.
        return text == null ? null : Long.valueOf(text);
    }

    private static Version readVersion(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = trimmedText(parser);
        return text == null ? null : Version.fromString(text);
    }

    private static TargetDimension readTargetDimension(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = trimmedText(parser);
        return text == null ? null : TargetDimension.fromString(text);
    }

    private static SupportedOrientations readOrientations(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = trimmedText(parser);
        return text == null ? null : SupportedOrientations.fromString(text);
    }

    private static Date readDate(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
    {
        return parseDateString(trimmedText(parser));
    }

    private static void close(InputStream in)
    {
        if (in != null)
        {
            try
            {
                // Errors on close are swallowed so they neither hide the parse exception nor
                // discard a parsed result.
                in.close();
            }
            catch (Exception ignored) { }
        }
    }
}
