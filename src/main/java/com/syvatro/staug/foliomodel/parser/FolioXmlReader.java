package com.syvatro.staug.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.AudioOverlay;
import com.syvatro.staug.foliomodel.BaseOverlayAction;
import com.syvatro.staug.foliomodel.BindableOverlay;
import com.syvatro.staug.foliomodel.ButtonOverlay;
import com.syvatro.staug.foliomodel.ChangeStateOverlayAction;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.HorizontalJustification;
import com.syvatro.staug.foliomodel.HtmlAsset;
import com.syvatro.staug.foliomodel.HyperlinkOverlay;
import com.syvatro.staug.foliomodel.IOverlayBinding;
import com.syvatro.staug.foliomodel.ImageOverlay;
import com.syvatro.staug.foliomodel.ImagePanOverlay;
import com.syvatro.staug.foliomodel.ImageSequenceOverlay;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.MatchOverlayBinding;
import com.syvatro.staug.foliomodel.MultiStateOverlay;
import com.syvatro.staug.foliomodel.NextStateOverlayAction;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.foliomodel.OpenLinkAction;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.OverlayAction;
import com.syvatro.staug.foliomodel.OverlayActionGroup;
import com.syvatro.staug.foliomodel.OverlayEvent;
import com.syvatro.staug.foliomodel.PauseOverlayAction;
import com.syvatro.staug.foliomodel.PdfAsset;
import com.syvatro.staug.foliomodel.PlaySlideshowOverlayAction;
import com.syvatro.staug.foliomodel.RasterAsset;
import com.syvatro.staug.foliomodel.ResetOverlayAction;
import com.syvatro.staug.foliomodel.ScalingBehavior;
import com.syvatro.staug.foliomodel.ScrollableFrameOverlay;
import com.syvatro.staug.foliomodel.SetPropertyOverlayAction;
import com.syvatro.staug.foliomodel.SleepOverlayAction;
import com.syvatro.staug.foliomodel.StartOverlayAction;
import com.syvatro.staug.foliomodel.StopOverlayAction;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.foliomodel.Tile;
import com.syvatro.staug.foliomodel.VerticalJustification;
import com.syvatro.staug.foliomodel.VideoOverlay;
import com.syvatro.staug.foliomodel.WebviewOverlay;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.utils.BaseXmlParser;
import com.syvatro.staug.utils.UriUtils;
import com.syvatro.staug.utils.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * THE ARTICLE MANIFEST FORMAT (Folio.xml, UTF-8, no namespaces)
 *
 * Attributes are named after the model field they set (ContentStack, the foliomodel overlay and
 * action classes); an attribute left out keeps the model's default. Unknown elements are skipped.
 * Values: a boolean is true only as "true"; numbers are integers unless marked float or (s) =
 * float seconds; times without a unit are milliseconds; rectangles are "x,y,width,height" in pixels;
 * points are "x,y"; colours are Color.parseColor strings ("#RRGGBB", "#AARRGGBB"); dates are ISO
 * 8601 ("2014-05-01T12:00:00Z"); versions are "major.minor". Paths (src, toc, the uri of audio,
 * video and webview overlays) are relative to the article folder, or absolute URIs. The uri of a
 * hyperlink or openLink is taken as written (navto://articleId, goto://..., http://...).
 *
 * <article> (root)
 *   id                  required; the article's id in its folio
 *   targetDimensions    required, "1024x768" in either order: the wide and narrow side of one page
 *   formatVersion, targetViewerVersion (default 20.0), lastUpdated
 *   orientation         never|always|portrait|landscape; default from which of <portrait>,
 *                       <landscape> are present
 *   layout              vertical|horizontal (vertical): pages stacked downwards or side by side
 *   smoothScrolling     never|always|portrait|landscape (never): orientations that scroll freely
 *                       instead of paging; a paged orientation needs every tile one page in size
 *   toc                 path of the table-of-contents image
 *   enableZooming (false), alwaysDisplayOverlays (true), isTrustedContent (false; also given to
 *   its webview overlays), hasPhoto, hasVideo, hasAudio, hasSlideshow, isAdvertisement,
 *   hideFromToc (false)
 *   children: <title> <description> <author> <kicker> <section> (text), <tag> and <intent>
 *   (text, repeated), <meta name="key">value</meta> (repeated), <portrait> and <landscape>
 *   (the tiles of that orientation), <overlay> (repeated).
 *
 * <tile> (in <portrait>/<landscape>, in reading order)
 *   <content type="raster|pdf|web" src= width= height= paginated=/>: type defaults to raster, the
 *   size to one page (portrait: narrow x wide, landscape: wide x narrow).
 *   <thumbnail src= width= height=/>: raster drawn while the content loads; PDF tiles need one.
 *   <scrubber src= width= height=/>. Thumbnail and scrubber sizes default to the tile's.
 *   paginated="true" on a pdf: the document holds that many consecutive pages, one tile each:
 *   its length along the layout axis divided by the page's (768x2048 in a portrait vertical
 *   article of 1024x768 = 2 pages); the n-th <thumbnail> and <scrubber> go with page n.
 *   Tiles are laid out from 0,0 along the layout axis. In a right-binding folio the tiles of a
 *   horizontal article are stored in reverse (tile 0 = last page) and every top-level overlay
 *   moves with the page holding its left edge.
 *
 * <overlay type= id= portraitBounds= landscapeBounds= contentDescriptionForAutomation=>
 *   type: image, hyperlink, button, webview, video, audio, "scrollable frame", 360, imagepan,
 *   container, slideshow (ad, panorama and application are skipped). id: required, unique in the
 *   article. The overlay exists in each orientation whose bounds are given. Top-level bounds are
 *   article content coordinates in reading order; bounds of child overlays are relative to their
 *   parent (to the scrollable area in a scrollable frame); slideshow displayBounds and button
 *   bounds are relative to the slideshow. Later overlays are drawn above earlier ones; a
 *   top-level overlay belongs to every tile its bounds intersect.
 *   Children:
 *   <asset src= type="raster|pdf|web" width= height= orientation="portrait|landscape" tag= id=/>
 *     type defaults to raster, orientation to both, the size to the overlay's bounds in that
 *     orientation; tag picks the role per type (left out = the main role); a pdf shows page 1.
 *   <binding event="click|doubleclick|enterview" target=>one action</binding>  (button, container,
 *     scrollable frame): runs the action when the owning overlay fires the event; the optional
 *     target is kept as OnEventOverlayBinding.target.
 *   <match target= attributeToMatch= valueToMatch= attributeToSet= valueToSetIfMatch=
 *     valueToSetIfNoMatch=/>: the owning overlay watches property attributeToMatch of overlay
 *     target (container and slideshow publish "state" = current state id) and sets its own
 *     attributeToSet (a button knows "selected").
 *   <overlay>: child overlays (container, scrollable frame).
 *   Per type (all attributes optional unless said):
 *   image: backgroundColor, pdfBackgroundColor, scalingBehavior isomorphic|anisomorphic|none,
 *     horizontalJustification left|right|center, verticalJustification top|bottom|center;
 *     assets: main, "thumbnail" (drawn while the main one loads).
 *   hyperlink: uri (required), uriDescription, requestNavigationConfirmation, openInApplication;
 *     assets: main (up look), "down".
 *   button: stateTransitionDuration; assets: main (normal), "down", "selected", "disabled".
 *   webview: uri (required), hasSoftBottom, autoStart, autoStartDelay, useTransparentBackground,
 *     userInteractionEnabled, scaleContentToFit.
 *   video: uri (required), playInContext, showControlsByDefault, autoStart, autoStartDelay,
 *     hideWhenFinishedPlaying, allowPause.
 *   audio: uri (required), autoStart, autoStartDelay, continuePlayingInBackground; assets: main
 *     (play frames, in order), "pause" (pause frames, in order).
 *   scrollable frame: showScrollIndicators, allowVerticalScroll, allowHorizontalScroll,
 *     portraitScrollableBounds, landscapeScrollableBounds (article coordinates; default the
 *     bounds).
 *   360: framesPerSecond (float), circularViewEnabled, swipeEnabled, tapEnabled, autoStart,
 *     autoStartDelay, loopCount, autoPlayStopAtLast, reverseImageOrder; assets: the frames.
 *   imagepan: anchorPoint ("0.5,0.5"), portraitInitialViewport, landscapeInitialViewport (in
 *     asset pixels); asset: main.
 *   container: defaultState, hiddenUntilTriggered, circularViewEnabled, stateTransitionDuration;
 *     <state id= overlays="childId childId"/> (repeated, in order; the children it shows);
 *     <event type="horizontalSwipe|verticalSwipe" handler="changeState|scroll" reverseDirection=/>
 *     (only changeState has an effect: that swipe changes the state). Shown as a multi-state
 *     overlay.
 *   slideshow: assets with an id: the looks named by a button, and the slides (all others, in
 *     order); crossFadeImages (true), crossFadeImageDelay (s, 0.5), defaultSelected (true),
 *     autoStart, autoStartDelay (s), loopCount (-1 = forever), autoTransitionDuration (s, 2),
 *     autoPlayStopAtLast, reverseImageOrder, tapEnabled (true: tap = next slide), swipeEnabled
 *     (true); <layout orientation="portrait|landscape" displayBounds=> <button bounds= defaultId=
 *     selectedId= targetId=/> </layout>. Shown as a multi-state overlay over displayBounds
 *     (default: the bounds) with one state per slide, plus one button overlay per <button>
 *     (id "slideshowId-p0", "-p1", ..., "-l0" in landscape) that shows slide targetId and looks
 *     selected while it is shown.
 *   Actions (element = action; each takes target= (overlay id; default the binding's overlay)
 *   and loopCount= (1)): <sequence> and <parallel> (child actions; loopCount 0 runs nothing,
 *   negative repeats), <start stopAtEnd=/>, <stop/>, <pause/>, <reset/>, <changeState state=/>,
 *   <nextState isForwardDirection="true" stopAtEnd=/>, <setProperty propertyName= propertyValue=/>,
 *   <sleep timeInMs=/>, <playSlideshow delayInMs= stopAtEnd= reverseDirection= toggle=/>,
 *   <openLink uri= requestConfirmation=/>.
 *
 * Example (portrait: a raster page and a two-page PDF; landscape: one HTML page):
 *
 * <article id="welcome" targetDimensions="1024x768" layout="vertical" toc="toc.png" hasSlideshow="true">
 *   <title>Welcome</title>  <kicker>Intro</kicker>  <author>Jane Doe</author>
 *   <description>What is in this issue.</description>  <section>News</section>
 *   <tag>intro</tag>  <meta name="colour">blue</meta>
 *   <portrait>
 *     <tile><content src="p/page1.jpg"/><thumbnail src="p/page1_t.jpg" width="192" height="256"/></tile>
 *     <tile>
 *       <content type="pdf" src="p/rest.pdf" width="768" height="2048" paginated="true"/>
 *       <thumbnail src="p/page2_t.jpg" width="192" height="256"/>
 *       <thumbnail src="p/page3_t.jpg" width="192" height="256"/>
 *     </tile>
 *   </portrait>
 *   <landscape><tile><content type="web" src="l/index.html"/></tile></landscape>
 *
 *   <overlay type="image" id="logo" portraitBounds="20,20,200,100" scalingBehavior="isomorphic">
 *     <asset src="img/logo.png" width="400" height="200"/>
 *   </overlay>
 *   <overlay type="hyperlink" id="next" portraitBounds="600,950,150,50" landscapeBounds="850,700,150,50"
 *       uri="navto://news"/>
 *   <overlay type="video" id="clip" portraitBounds="84,1100,600,338" uri="media/clip.mp4"/>
 *   <overlay type="audio" id="theme" portraitBounds="20,1500,64,64" uri="media/theme.mp3">
 *     <asset src="img/play.png"/>  <asset tag="pause" src="img/pause.png"/>
 *   </overlay>
 *   <overlay type="button" id="playClip" portraitBounds="100,1500,120,40">
 *     <asset src="img/btn.png"/>  <asset tag="down" src="img/btn_down.png"/>
 *     <binding event="click">
 *       <sequence><start target="clip"/><sleep timeInMs="5000"/><pause target="clip"/></sequence>
 *     </binding>
 *   </overlay>
 *   <overlay type="webview" id="poll" portraitBounds="84,1600,600,300" uri="web/poll.html" autoStart="true"/>
 *   <overlay type="360" id="spin" portraitBounds="84,2100,300,300" framesPerSecond="12" autoStart="true">
 *     <asset src="spin/0.jpg"/>  <asset src="spin/1.jpg"/>  <asset src="spin/2.jpg"/>
 *   </overlay>
 *   <overlay type="imagepan" id="map" portraitBounds="400,2100,300,300" portraitInitialViewport="0,0,600,600">
 *     <asset src="img/map.jpg" width="1200" height="1200"/>
 *   </overlay>
 *   <overlay type="scrollable frame" id="notes" portraitBounds="84,2450,600,200"
 *       portraitScrollableBounds="84,2450,600,800" allowVerticalScroll="true">
 *     <overlay type="image" id="notesText" portraitBounds="0,0,600,800"><asset src="img/notes.png"/></overlay>
 *   </overlay>
 *   <overlay type="container" id="facts" portraitBounds="84,2700,600,300" defaultState="one">
 *     <overlay type="image" id="fact1" portraitBounds="0,0,600,300"><asset src="img/fact1.png"/></overlay>
 *     <overlay type="image" id="fact2" portraitBounds="0,0,600,300"><asset src="img/fact2.png"/></overlay>
 *     <state id="one" overlays="fact1"/>  <state id="two" overlays="fact2"/>
 *     <event type="horizontalSwipe" handler="changeState"/>
 *     <binding event="doubleclick"><nextState stopAtEnd="true"/></binding>
 *   </overlay>
 *   <overlay type="button" id="showFactTwo" portraitBounds="700,2700,60,60">
 *     <asset src="img/dot.png"/>  <asset tag="down" src="img/dot_on.png"/>
 *     <binding event="click"><changeState target="facts" state="two"/></binding>
 *     <match target="facts" attributeToMatch="state" valueToMatch="two" attributeToSet="selected"/>
 *   </overlay>
 *   <overlay type="slideshow" id="gallery" portraitBounds="84,100,600,400" landscapeBounds="100,100,600,400"
 *       autoStart="true" autoTransitionDuration="3">
 *     <asset id="g1" src="gallery/1.jpg" width="600" height="340"/>
 *     <asset id="g2" src="gallery/2.jpg" width="600" height="340"/>
 *     <asset id="dot" src="img/dot.png" width="20" height="20"/>
 *     <asset id="dotOn" src="img/dot_on.png" width="20" height="20"/>
 *     <layout orientation="portrait" displayBounds="0,0,600,340">
 *       <button bounds="270,360,20,20" defaultId="dot" selectedId="dotOn" targetId="g1"/>
 *       <button bounds="310,360,20,20" defaultId="dot" selectedId="dotOn" targetId="g2"/>
 *     </layout>
 *     <layout orientation="landscape" displayBounds="0,0,600,340"/>
 *   </overlay>
 * </article>
 *
 * A SIDE-LOADED FOLIO (readFolio) is a folder whose subfolders, in name order, are the article
 * folders, each holding its Folio.xml. The folio's id and title are the folder name; its
 * orientation, target dimensions and versions come from the first article; it binds on the left.
 */

/**
 * Reads the manifest Folio.xml at the root of every article folder into an ArticleDescriptor, and a
 * folder of such article folders (a side-loaded folio) into a Folio.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {

	@Inject
	FolioFactory _folioFactory;
	@Inject
	PersistenceManager _persistenceManager;

	@Inject
	public FolioXmlReader() {
	}

	/**
	 * Reads one article manifest; the stream is closed afterwards.
	 * @param rootDir the article folder that relative paths resolve against
	 * @param isRightBinding whether the folio reads right to left (horizontal articles get their
	 *        tiles in reverse)
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream in, File rootDir, boolean isRightBinding) throws FolioReaderException {
		try {
			// The XML is first read into a ContentStack and only then turned into model tiles and
			// overlays. Tile bounds need the whole article's tile list.
			return toArticleDescriptor(readContentStack(createParser(in), rootDir), rootDir, isRightBinding);
		} catch (XmlPullParserException | IOException | ParseException | RuntimeException e) {
			// A malformed manifest (bad number, unknown literal, missing element) is reported as such.
			throw new FolioReaderException(e);
		} finally {
			// The stream is closed on success too. readFolio depends on this for the
			// FileInputStream it opens.
			try {
				in.close();
			} catch (Exception ex) {}
		}
	}

	/**
	 * Builds the folio of a side-loaded folio folder (see the format above).
	 */
	public Folio readFolio(File folioDir) throws FolioReaderException {
		// listFiles gives null when folioDir is not a directory or cannot be read.
		File[] articleDirs = folioDir.listFiles();
		if (articleDirs == null) {
			throw new FolioReaderException("Not a folio folder: " + folioDir);
		}
		// Sorting by path puts the articles in folder-name order, and their indexes follow that
		// order.
		Arrays.sort(articleDirs);

		FolioDescriptor folio = new FolioDescriptor();
		folio.id = folioDir.getName();
		folio.magazineTitle = folioDir.getName();
		folio.root = folioDir;
		for (File articleDir : articleDirs) {
			File manifest = new File(articleDir, "Folio.xml");
			// Entries without a Folio.xml, plain files included, are skipped and take no index.
			if (manifest.isFile()) {
				ArticleDescriptor article;
				try {
					// Side-loaded folios always read left to right. A missing file shows up as
					// FileNotFoundException, which is an IOException.
					article = readArticleFolioXml(new FileInputStream(manifest), articleDir, false);
				} catch (IOException e) {
					throw new FolioReaderException(e);
				}
				// Only the first article read sets the folio-wide fields, and later articles are
				// not compared with it.
				if (folio.articleDescriptors.isEmpty()) {
					folio.orientation = article.orientations;
					folio.targetDimensions = article.targetDimensions;
					folio.formatVersion = article.formatVersion;
					folio.targetViewerVersion = article.targetViewerVersion;
				}
				// The index is the position among the articles actually read, so skipped folders
				// leave no gaps.
				article.index = folio.articleDescriptors.size();
				folio.articleDescriptors.add(article);
			}
		}
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Read side-loaded folio %s with %d articles", folio.id, folio.articleDescriptors.size());
		return _folioFactory.createFolio(folio);
	}

	//---- Reading the XML into the intermediate model

	private ContentStack readContentStack(XmlPullParser parser, File root) throws XmlPullParserException, IOException, ParseException {
		// nextTag steps over whitespace and comments before the root. require throws if the root
		// is not <article>.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "article");
		Map<String, String> a = readAttributes(parser);

		// Both attributes are checked before anything is parsed, so a manifest without them fails
		// early.
		if (!a.containsKey("id") || !a.containsKey("targetDimensions")) {
			throw new XmlPullParserException("An article needs an id and targetDimensions");
		}
		ContentStack stack = new ContentStack();
		stack.id = a.get("id");
		stack.formatVersion = a.containsKey("formatVersion") ? Version.fromString(a.get("formatVersion")) : null;
		stack.targetViewerVersion = a.containsKey("targetViewerVersion") ? Version.fromString(a.get("targetViewerVersion"))
				: FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
		stack.targetDimensions = TargetDimension.fromString(a.get("targetDimensions"));
		// When orientation is absent it stays null here and is worked out after the tiles are
		// read.
		stack.orientation = a.containsKey("orientation") ? SupportedOrientations.fromString(a.get("orientation")) : null;
		if (a.containsKey("layout")) {
			stack.layout = LayoutType.fromString(a.get("layout"));
		}
		if (a.containsKey("smoothScrolling")) {
			stack.smoothScrolling = SupportedOrientations.fromString(a.get("smoothScrolling"));
		}
		stack.lastUpdated = parseDateString(a.get("lastUpdated"));
		stack.toc = resolve(root, a.get("toc"));
		// The defaults are the ContentStack's own initial values, so a missing attribute changes
		// nothing.
		stack.enableZooming = bool(a, "enableZooming", stack.enableZooming);
		stack.alwaysDisplayOverlays = bool(a, "alwaysDisplayOverlays", stack.alwaysDisplayOverlays);
		stack.isTrustedContent = bool(a, "isTrustedContent", stack.isTrustedContent);
		stack.hasPhoto = bool(a, "hasPhoto", false);
		stack.hasVideo = bool(a, "hasVideo", false);
		stack.hasAudio = bool(a, "hasAudio", false);
		stack.hasSlideshow = bool(a, "hasSlideshow", false);
		stack.isAdvertisement = bool(a, "isAdvertisement", false);
		stack.hideFromToc = bool(a, "hideFromToc", false);
		// An overlay with both bounds goes into both lists as the same object.
		stack.portraitOverlays = new ArrayList<Overlay>();
		stack.landscapeOverlays = new ArrayList<Overlay>();
		// The layout is known before any tiles are read because it is an attribute of the root.
		boolean horizontal = stack.layout == LayoutType.HORIZONTAL;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String name = parser.getName();
			if (name.equals("title")) {
				stack.title = readXmlTextNoFail(parser);
			} else if (name.equals("description")) {
				stack.description = readXmlTextNoFail(parser);
			} else if (name.equals("author")) {
				stack.author = readXmlTextNoFail(parser);
			} else if (name.equals("kicker")) {
				stack.kicker = readXmlTextNoFail(parser);
			} else if (name.equals("section")) {
				stack.section = readXmlTextNoFail(parser);
			} else if (name.equals("tag")) {
				stack.tags.add(readXmlTextNoFail(parser));
			} else if (name.equals("intent")) {
				stack.intents.add(readXmlTextNoFail(parser));
			} else if (name.equals("meta")) {
				String key = parser.getAttributeValue(null, "name");
				stack.otherMetadata.put(key, readXmlTextNoFail(parser));
			} else if (name.equals("portrait")) {
				// The page size comes from targetDimensions. A second <portrait> element replaces
				// the tiles of the first.
				stack.portraitAssets = readTiles(parser, root, pageSize(stack.targetDimensions, false), horizontal);
			} else if (name.equals("landscape")) {
				stack.landscapeAssets = readTiles(parser, root, pageSize(stack.targetDimensions, true), horizontal);
			} else if (name.equals("overlay")) {
				// Skipped types come back null and are dropped, as are overlays that have bounds
				// in neither orientation.
				Overlay overlay = readOverlay(parser, root, stack.isTrustedContent);
				if (overlay != null && overlay.portraitBounds != null) {
					stack.portraitOverlays.add(overlay);
				}
				if (overlay != null && overlay.landscapeBounds != null) {
					stack.landscapeOverlays.add(overlay);
				}
			} else {
				skipTag(parser);
			}
		}

		// Only the presence of <portrait> and <landscape> counts, even if they are empty. Portrait
		// alone gives PORTRAIT_ONLY, and neither gives NONE.
		if (stack.orientation == null) {
			stack.orientation = stack.portraitAssets != null
					? (stack.landscapeAssets != null ? SupportedOrientations.BOTH : SupportedOrientations.PORTRAIT_ONLY)
					: (stack.landscapeAssets != null ? SupportedOrientations.LANDSCAPE_ONLY : SupportedOrientations.NONE);
		}
		return stack;
	}

	/**
	 * A paginated PDF tile gives one entry per page, all sharing its content rendition.
	 */
	private static List<ContentStackAsset> readTiles(XmlPullParser parser, File root, Dimension page, boolean horizontal)
			throws XmlPullParserException, IOException {
		List<ContentStackAsset> tiles = new ArrayList<ContentStackAsset>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			if (!parser.getName().equals("tile")) {
				skipTag(parser);
				continue;
			}

			// A tile without <content> leaves this null, and the read then fails as a
			// FolioReaderException.
			AssetRendition content = null;
			List<AssetRendition> thumbnails = new ArrayList<AssetRendition>();
			List<AssetRendition> scrubbers = new ArrayList<AssetRendition>();
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				if (name.equals("content")) {
					content = readRendition(parser, root);
				} else if (name.equals("thumbnail")) {
					thumbnails.add(readRendition(parser, root));
				} else if (name.equals("scrubber")) {
					scrubbers.add(readRendition(parser, root));
				} else {
					skipTag(parser);
				}
			}

			int pages = 1;
			if (content.paginated && content.type == AssetType.PDF && content.size != null) {
				// The page count is the length along the layout axis divided by one page, rounded.
				// A 768x2048 PDF in a vertical portrait article of 1024x768 gives 2048/1024 = 2. A
				// height of 400 rounds to 0, so max raises it to 1.
				pages = Math.max(1, Math.round(horizontal ? (float) content.size.width / page.width : (float) content.size.height / page.height));
			}
			// Every page entry shares the same content object. buildTiles relies on that identity
			// to number the pages.
			for (int i = 0; i < pages; i++) {
				ContentStackAsset tile = new ContentStackAsset();
				tile.content = content;
				// The n-th thumbnail and scrubber belong to page n. Extra ones are ignored, and
				// missing ones are null.
				tile.thumbnail = i < thumbnails.size() ? thumbnails.get(i) : null;
				tile.scrubber = i < scrubbers.size() ? scrubbers.get(i) : null;
				tiles.add(tile);
			}
		}
		return tiles;
	}

	private static AssetRendition readRendition(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
		Map<String, String> a = readAttributes(parser);
		AssetRendition rendition = new AssetRendition();
		rendition.type = AssetType.fromString(str(a, "type", "raster"));
		rendition.size = size(a);
		rendition.paginated = bool(a, "paginated", false);
		rendition.source = resolve(root, a.get("src"));
		// Moving past the rest of the element lets the caller's loop resume at the next sibling.
		skipTag(parser);
		return rendition;
	}

	/**
	 * Returns the overlay of the element's type: the foliomodel class itself, or a ContainerOverlay
	 * or SlideshowOverlay that toArticleDescriptor turns into model overlays. Null for skipped types.
	 */
	private Overlay readOverlay(XmlPullParser parser, File root, boolean isTrustedContent) throws XmlPullParserException, IOException {
		// The attributes must be read now, because the child loop below moves the parser off this
		// start tag.
		Map<String, String> a = readAttributes(parser);
		String id = a.get("id");
		OverlayType type = OverlayType.fromString(a.get("type"));
		Rect portraitBounds = rect(a.get("portraitBounds"));
		Rect landscapeBounds = rect(a.get("landscapeBounds"));
		// The bounds are handed over so that assets without a size default to the overlay's size
		// in that orientation.
		AssetSelector assets = new AssetSelector(root, portraitBounds, landscapeBounds);
		List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
		List<Overlay> children = new ArrayList<Overlay>();
		LinkedHashMap<String, Set<String>> states = new LinkedHashMap<String, Set<String>>();
		List<OverlayEvent> events = new ArrayList<OverlayEvent>();
		// Index 0 is portrait and index 1 is landscape. A layout with no orientation, or any value
		// other than "landscape", lands in slot 0. A repeated layout replaces the earlier one.
		SlideshowOverlay.Layout[] layouts = new SlideshowOverlay.Layout[2];

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String name = parser.getName();
			if (name.equals("asset")) {
				assets.read(parser);
			} else if (name.equals("binding")) {
				OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(parser.getAttributeValue(null, "event")));
				binding.target = parser.getAttributeValue(null, "target");
				// Each child element is read as an action, but only the last one is kept.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						binding.action = readAction(parser);
					}
				}
				bindings.add(binding);
			} else if (name.equals("match")) {
				Map<String, String> m = readAttributes(parser);
				MatchOverlayBinding binding = new MatchOverlayBinding();
				binding.target = m.get("target");
				binding.attributeToMatch = m.get("attributeToMatch");
				binding.valueToMatch = m.get("valueToMatch");
				binding.attributeToSet = m.get("attributeToSet");
				binding.valueToSetIfMatch = m.get("valueToSetIfMatch");
				binding.valueToSetIfNoMatch = m.get("valueToSetIfNoMatch");
				bindings.add(binding);
				// The attributes are copied before skipTag moves the parser past the element.
				skipTag(parser);
			} else if (name.equals("overlay")) {
				Overlay child = readOverlay(parser, root, isTrustedContent);
				if (child != null) {
					children.add(child);
				}
			} else if (name.equals("state")) {
				// The list is trimmed before splitting on whitespace, so " fact1  fact2" gives
				// {fact1, fact2}. Duplicate ids collapse in the set.
				String overlays = str(parser.getAttributeValue(null, "overlays"), "").trim();
				// A repeated state id replaces the earlier set but keeps its first position in the
				// map.
				states.put(parser.getAttributeValue(null, "id"), new HashSet<String>(Arrays.asList(overlays.split("\\s+"))));
				skipTag(parser);
			} else if (name.equals("event")) {
				OverlayEvent event = new OverlayEvent();
				event.type = OverlayEvent.Type.fromString(parser.getAttributeValue(null, "type"));
				event.handler = OverlayEvent.Handler.fromString(parser.getAttributeValue(null, "handler"));
				event.reverseDirection = convertToBoolean(parser.getAttributeValue(null, "reverseDirection"));
				events.add(event);
				skipTag(parser);
			} else if (name.equals("layout")) {
				SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
				layout.displayBounds = rect(parser.getAttributeValue(null, "displayBounds"));
				layout.buttons = new ArrayList<SlideshowOverlay.Button>();
				layouts["landscape".equals(parser.getAttributeValue(null, "orientation")) ? 1 : 0] = layout;
				// Every child element of <layout> is read as a button, whatever its name.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						Map<String, String> b = readAttributes(parser);
						SlideshowOverlay.Button button = new SlideshowOverlay.Button();
						button.bounds = rect(b.get("bounds"));
						button.defaultId = b.get("defaultId");
						button.selectedId = b.get("selectedId");
						button.targetId = b.get("targetId");
						layout.buttons.add(button);
						skipTag(parser);
					}
				}
			} else {
				skipTag(parser);
			}
		}

		Overlay overlay;
		switch (type) {
			case IMAGE: {
				ImageOverlay o = new ImageOverlay(id);
				o.backgroundColor = color(a, "backgroundColor", o.backgroundColor);
				o.pdfBackgroundColor = color(a, "pdfBackgroundColor", o.pdfBackgroundColor);
				if (a.containsKey("scalingBehavior")) {
					o.scalingBehavior = ScalingBehavior.fromString(a.get("scalingBehavior"));
				}
				if (a.containsKey("horizontalJustification")) {
					o.horizontalJustification = HorizontalJustification.fromString(a.get("horizontalJustification"));
				}
				if (a.containsKey("verticalJustification")) {
					o.verticalJustification = VerticalJustification.fromString(a.get("verticalJustification"));
				}
				// The tag "" is the main role, matching the default tag AssetSelector gives.
				o.portraitAsset = assets.first("", false);
				o.landscapeAsset = assets.first("", true);
				o.portraitPdfThumbnail = assets.first("thumbnail", false);
				o.landscapePdfThumbnail = assets.first("thumbnail", true);
				overlay = o;
				break;
			}
			case HYPERLINK: {
				HyperlinkOverlay o = new HyperlinkOverlay(id);
				o.uri = Uri.parse(a.get("uri"));
				o.uriDescription = a.get("uriDescription");
				o.requestNavigationConfirmation = bool(a, "requestNavigationConfirmation", o.requestNavigationConfirmation);
				o.openInApplication = bool(a, "openInApplication", o.openInApplication);
				// A hyperlink has one set of looks, taken from portrait when portrait bounds exist
				// and otherwise from landscape.
				Asset up = assets.first("", portraitBounds == null);
				Asset down = assets.first("down", portraitBounds == null);
				o.upStateAssetUri = up != null ? up.uri : null;
				o.downStateAssetUri = down != null ? down.uri : null;
				overlay = o;
				break;
			}
			case BUTTON: {
				ButtonOverlay o = new ButtonOverlay(id);
				o.stateTransitionDuration = integer(a, "stateTransitionDuration", o.stateTransitionDuration);
				o.portraitNormalAsset = assets.first("", false);
				o.landscapeNormalAsset = assets.first("", true);
				o.portraitDownAsset = assets.first("down", false);
				o.landscapeDownAsset = assets.first("down", true);
				o.portraitSelectedAsset = assets.first("selected", false);
				o.landscapeSelectedAsset = assets.first("selected", true);
				o.portraitDisabledAsset = assets.first("disabled", false);
				o.landscapeDisabledAsset = assets.first("disabled", true);
				overlay = o;
				break;
			}
			case WEBVIEW: {
				WebviewOverlay o = new WebviewOverlay(id);
				o.uri = resolve(root, a.get("uri"));
				o.hasSoftBottom = bool(a, "hasSoftBottom", o.hasSoftBottom);
				o.autoStart = bool(a, "autoStart", o.autoStart);
				o.autoStartDelay = integer(a, "autoStartDelay", o.autoStartDelay);
				o.useTransparentBackground = bool(a, "useTransparentBackground", o.useTransparentBackground);
				o.userInteractionEnabled = bool(a, "userInteractionEnabled", o.userInteractionEnabled);
				o.scaleContentToFit = bool(a, "scaleContentToFit", o.scaleContentToFit);
				// A webview overlay inherits the article's trust flag and takes no attribute of
				// its own for it.
				o.isTrustedContent = isTrustedContent;
				overlay = o;
				break;
			}
			case VIDEO: {
				VideoOverlay o = new VideoOverlay(id);
				o.uri = resolve(root, a.get("uri"));
				o.playInContext = bool(a, "playInContext", o.playInContext);
				o.showControlsByDefault = bool(a, "showControlsByDefault", o.showControlsByDefault);
				o.autoStart = bool(a, "autoStart", o.autoStart);
				o.autoStartDelay = integer(a, "autoStartDelay", o.autoStartDelay);
				o.hideWhenFinishedPlaying = bool(a, "hideWhenFinishedPlaying", o.hideWhenFinishedPlaying);
				o.allowPause = bool(a, "allowPause", o.allowPause);
				overlay = o;
				break;
			}
			case AUDIO: {
				AudioOverlay o = new AudioOverlay(id);
				o.uri = resolve(root, a.get("uri"));
				o.autoStart = bool(a, "autoStart", o.autoStart);
				o.autoStartDelay = integer(a, "autoStartDelay", o.autoStartDelay);
				o.continuePlayingInBackground = bool(a, "continuePlayingInBackground", o.continuePlayingInBackground);
				o.portraitPlayAssets = assets.all("", false);
				o.landscapePlayAssets = assets.all("", true);
				o.portraitPauseAssets = assets.all("pause", false);
				o.landscapePauseAssets = assets.all("pause", true);
				overlay = o;
				break;
			}
			case SCROLLABLE_FRAME: {
				ScrollableFrameOverlay o = new ScrollableFrameOverlay(id);
				o.showScrollIndicators = bool(a, "showScrollIndicators", o.showScrollIndicators);
				o.allowVerticalScroll = bool(a, "allowVerticalScroll", o.allowVerticalScroll);
				o.allowHorizontalScroll = bool(a, "allowHorizontalScroll", o.allowHorizontalScroll);
				// Without the attribute, the scrollable bounds are the same Rect object as the
				// bounds. buildTiles relies on this when it shifts them.
				o.portraitScrollableBounds = a.containsKey("portraitScrollableBounds") ? rect(a.get("portraitScrollableBounds")) : portraitBounds;
				o.landscapeScrollableBounds = a.containsKey("landscapeScrollableBounds") ? rect(a.get("landscapeScrollableBounds")) : landscapeBounds;
				splitByOrientation(children, o.portraitChildren, o.landscapeChildren);
				overlay = o;
				break;
			}
			case IMAGE_SEQUENCE: {
				ImageSequenceOverlay o = new ImageSequenceOverlay(id);
				o.circularViewEnabled = bool(a, "circularViewEnabled", o.circularViewEnabled);
				o.swipeEnabled = bool(a, "swipeEnabled", o.swipeEnabled);
				o.tapEnabled = bool(a, "tapEnabled", o.tapEnabled);
				// A value that is not a float throws NumberFormatException, which is reported as a
				// malformed manifest.
				o.framesPerSecond = decimal(a, "framesPerSecond", o.framesPerSecond);
				o.autoStart = bool(a, "autoStart", o.autoStart);
				o.autoStartDelay = integer(a, "autoStartDelay", o.autoStartDelay);
				o.loopCount = integer(a, "loopCount", o.loopCount);
				o.autoPlayStopAtLast = bool(a, "autoPlayStopAtLast", o.autoPlayStopAtLast);
				o.reverseImageOrder = bool(a, "reverseImageOrder", o.reverseImageOrder);
				o.portraitAssets = assets.all("", false);
				o.landscapeAssets = assets.all("", true);
				overlay = o;
				break;
			}
			case IMAGE_PAN: {
				ImagePanOverlay o = new ImagePanOverlay(id);
				if (a.containsKey("anchorPoint")) {
					String[] xy = a.get("anchorPoint").split(",");
					o.anchorPoint = new PointF(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
				}
				o.portraitInitialViewport = rect(a.get("portraitInitialViewport"));
				o.landscapeInitialViewport = rect(a.get("landscapeInitialViewport"));
				o.portraitAsset = assets.first("", false);
				o.landscapeAsset = assets.first("", true);
				overlay = o;
				break;
			}
			case CONTAINER: {
				// This is an intermediate overlay. addConverted later replaces it with a
				// MultiStateOverlay.
				ContainerOverlay o = new ContainerOverlay(id);
				o.hiddenUntilTriggered = bool(a, "hiddenUntilTriggered", o.hiddenUntilTriggered);
				o.circularViewEnabled = bool(a, "circularViewEnabled", o.circularViewEnabled);
				o.stateTransitionDuration = integer(a, "stateTransitionDuration", o.stateTransitionDuration);
				o.defaultState = a.get("defaultState");
				o.overlayStates.putAll(states);
				o.overlayEvents.addAll(events);
				splitByOrientation(children, o.portraitChildren, o.landscapeChildren);
				overlay = o;
				break;
			}
			case SLIDESHOW: {
				SlideshowOverlay o = new SlideshowOverlay(id);
				o.crossFadeImages = bool(a, "crossFadeImages", o.crossFadeImages);
				o.crossFadeImageDelay = decimal(a, "crossFadeImageDelay", o.crossFadeImageDelay);
				o.defaultSelected = bool(a, "defaultSelected", o.defaultSelected);
				o.autoStart = bool(a, "autoStart", o.autoStart);
				o.autoStartDelay = decimal(a, "autoStartDelay", o.autoStartDelay);
				o.loopCount = integer(a, "loopCount", o.loopCount);
				o.autoTransitionDuration = decimal(a, "autoTransitionDuration", o.autoTransitionDuration);
				o.autoPlayStopAtLast = bool(a, "autoPlayStopAtLast", o.autoPlayStopAtLast);
				o.reverseImageOrder = bool(a, "reverseImageOrder", o.reverseImageOrder);
				o.tapEnabled = bool(a, "tapEnabled", o.tapEnabled);
				o.swipeEnabled = bool(a, "swipeEnabled", o.swipeEnabled);
				// The assets are keyed by id in document order. A repeated id keeps its first
				// position but holds the last asset.
				o.portraitAssets = assets.byId(false);
				o.landscapeAssets = assets.byId(true);
				o.portraitLayout = layouts[0];
				o.landscapeLayout = layouts[1];
				overlay = o;
				break;
			}
			default:
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Skipping overlay %s of unsupported type %s", id, type);
				// The children and bindings already read for this overlay are discarded with it.
				return null;
		}

		// The bounds are set after the switch so every type gets them, including the intermediate
		// container and slideshow.
		overlay.portraitBounds = portraitBounds;
		overlay.landscapeBounds = landscapeBounds;
		overlay.contentDescriptionForAutomation = a.get("contentDescriptionForAutomation");
		// Bindings on overlays that are not BindableOverlay are dropped.
		if (overlay instanceof BindableOverlay) {
			((BindableOverlay) overlay).bindings.addAll(bindings);
		}
		return overlay;
	}

	private static BaseOverlayAction readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
		String name = parser.getName();
		// The attributes are read before a group's child loop moves the parser.
		Map<String, String> a = readAttributes(parser);
		BaseOverlayAction action;
		if (name.equals("sequence") || name.equals("parallel")) {
			OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(name));
			group.actions = new ArrayList<BaseOverlayAction>();
			// Groups recurse, so a <sequence> may nest <parallel> and the reverse.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					group.actions.add(readAction(parser));
				}
			}
			action = group;
		} else {
			if (name.equals("start")) {
				StartOverlayAction start = new StartOverlayAction();
				start.stopAtEnd = bool(a, "stopAtEnd", start.stopAtEnd);
				action = start;
			} else if (name.equals("stop")) {
				action = new StopOverlayAction();
			} else if (name.equals("pause")) {
				action = new PauseOverlayAction();
			} else if (name.equals("reset")) {
				action = new ResetOverlayAction();
			} else if (name.equals("changeState")) {
				ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
				changeState.state = a.get("state");
				action = changeState;
			} else if (name.equals("nextState")) {
				// isForwardDirection defaults to true, so a bare <nextState/> moves forward.
				NextStateOverlayAction nextState = new NextStateOverlayAction(bool(a, "isForwardDirection", true));
				nextState.stopAtEnd = bool(a, "stopAtEnd", nextState.stopAtEnd);
				action = nextState;
			} else if (name.equals("setProperty")) {
				SetPropertyOverlayAction setProperty = new SetPropertyOverlayAction();
				setProperty.propertyName = a.get("propertyName");
				setProperty.propertyValue = a.get("propertyValue");
				action = setProperty;
			} else if (name.equals("sleep")) {
				SleepOverlayAction sleep = new SleepOverlayAction();
				sleep.timeInMs = integer(a, "timeInMs", sleep.timeInMs);
				action = sleep;
			} else if (name.equals("playSlideshow")) {
				PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
				play.stopAtEnd = bool(a, "stopAtEnd", play.stopAtEnd);
				play.delayInMs = integer(a, "delayInMs", play.delayInMs);
				play.reverseDirection = bool(a, "reverseDirection", play.reverseDirection);
				play.toggle = bool(a, "toggle", play.toggle);
				action = play;
			} else if (name.equals("openLink")) {
				action = new OpenLinkAction(Uri.parse(a.get("uri")), bool(a, "requestConfirmation", false));
			} else {
				// An unknown action name is reported by readArticleFolioXml as a
				// FolioReaderException.
				throw new IllegalArgumentException("Unknown action " + name);
			}
			((OverlayAction) action).target = a.get("target");
			skipTag(parser);
		}
		// This applies to groups as well as single actions. A missing attribute keeps the action's
		// default.
		action.loopCount = integer(a, "loopCount", action.loopCount);
		return action;
	}

	//---- Building the article descriptor

	private static ArticleDescriptor toArticleDescriptor(ContentStack stack, File root, boolean isRightBinding) {
		ArticleDescriptor descriptor = new ArticleDescriptor();
		descriptor.id = stack.id;
		descriptor.root = root;
		descriptor.formatVersion = stack.formatVersion;
		descriptor.targetViewerVersion = stack.targetViewerVersion;
		descriptor.targetDimensions = stack.targetDimensions;
		descriptor.orientations = stack.orientation;
		descriptor.lastUpdated = stack.lastUpdated;
		descriptor.title = stack.title;
		descriptor.description = stack.description;
		descriptor.author = stack.author;
		descriptor.kicker = stack.kicker;
		descriptor.section = stack.section;
		descriptor.tags = stack.tags;
		descriptor.intents = stack.intents;
		descriptor.otherMetadata = stack.otherMetadata;
		descriptor.hasPhoto = stack.hasPhoto;
		descriptor.hasVideo = stack.hasVideo;
		descriptor.hasAudio = stack.hasAudio;
		descriptor.hasSlideshow = stack.hasSlideshow;
		descriptor.isAdvertisement = stack.isAdvertisement;
		descriptor.hideFromToc = stack.hideFromToc;
		descriptor.isTrustedContent = stack.isTrustedContent;
		descriptor.enableZooming = stack.enableZooming;
		descriptor.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
		descriptor.tocThumbnail = stack.toc != null ? stack.toc.toString() : null;

		// Only horizontal articles in a right-binding folio are reversed, and vertical ones never
		// are.
		boolean reverse = isRightBinding && stack.layout == LayoutType.HORIZONTAL;
		// The map is shared by both orientations, so an overlay present in both is converted into
		// one set of objects.
		Map<Overlay, List<Overlay>> converted = new HashMap<Overlay, List<Overlay>>();
		descriptor.portraitTiles = buildTiles(stack, false, reverse, converted);
		descriptor.landscapeTiles = buildTiles(stack, true, reverse, converted);
		// -1 marks an orientation with no tile element. Otherwise the count is one per tile, and
		// each page of a paginated PDF counts as one.
		descriptor.portraitPages = descriptor.portraitTiles != null ? descriptor.portraitTiles.size() : -1;
		descriptor.landscapePages = descriptor.landscapeTiles != null ? descriptor.landscapeTiles.size() : -1;
		descriptor.portraitLayoutPolicy = stack.layout;
		descriptor.landscapeLayoutPolicy = stack.layout;
		// This is true only when smoothScrolling names this orientation or both.
		descriptor.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
				|| stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
		descriptor.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
				|| stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
		return descriptor;
	}

	private static List<Tile> buildTiles(ContentStack stack, boolean landscape, boolean reverse, Map<Overlay, List<Overlay>> converted) {
		List<ContentStackAsset> assets = landscape ? stack.landscapeAssets : stack.portraitAssets;
		if (assets == null) {
			return null;
		}
		Dimension page = pageSize(stack.targetDimensions, landscape);
		boolean horizontal = stack.layout == LayoutType.HORIZONTAL;

		// Bounds and assets in reading order; successive entries of one paginated PDF are its pages.
		int count = assets.size();
		// Worked example for a vertical portrait article of 1024x768 (page 768x1024) with three
		// tiles: the reading bounds are (0,0,768,1024), (0,1024,768,2048) and (0,2048,768,3072),
		// and the length is 3072.
		Rect[] reading = new Rect[count];
		Asset[][] parts = new Asset[count][];
		int length = 0;
		int pageIndex = 0;
		for (int i = 0; i < count; i++) {
			ContentStackAsset asset = assets.get(i);
			// Page numbers start at 1 and count up over consecutive entries that share one content
			// object. A two-page PDF after a raster page gives 1, 1, 2.
			pageIndex = (i > 0 && assets.get(i - 1).content == asset.content) ? pageIndex + 1 : 1;
			// Paginated or unsized content takes exactly one page, so each PDF page entry occupies
			// one page slot.
			Dimension size = (asset.content.paginated || asset.content.size == null) ? page : asset.content.size;
			reading[i] = horizontal ? new Rect(length, 0, length + size.width, size.height) : new Rect(0, length, size.width, length + size.height);
			length += horizontal ? size.width : size.height;
			// Thumbnails and scrubbers are always page 1 of their own file.
			parts[i] = new Asset[] { createAsset(asset.content, pageIndex, size), createAsset(asset.thumbnail, 1, size),
					createAsset(asset.scrubber, 1, size) };
		}

		// The overlays stay in document order, with containers and slideshows expanded into their
		// model overlays.
		List<Overlay> overlays = new ArrayList<Overlay>();
		for (Overlay overlay : landscape ? stack.landscapeOverlays : stack.portraitOverlays) {
			addConverted(overlay, landscape, overlays, converted);
		}
		if (reverse) {
			// Each overlay moves with the page holding its left edge.
			for (Overlay overlay : overlays) {
				Rect bounds = bounds(overlay, landscape);
				int k = 0;
				// This finds the first page whose right edge lies past the overlay's left edge. An
				// overlay beyond the last page stays with the last page.
				while (k < count - 1 && bounds.left >= reading[k].right) {
					k++;
				}
				// The page is mirrored so that its new left edge is length - right. With three
				// 1024-wide pages (length 3072), an overlay at left 100 on page 0 gets dx =
				// 3072-0-1024 = 2048 and moves to left 2148, at the same place inside that page.
				int dx = length - reading[k].left - reading[k].right;
				// The Rect is changed in place. Each orientation has its own bounds object, so
				// each one is shifted once. Child overlays are not moved because their bounds are
				// relative to the parent.
				bounds.offset(dx, 0);
				if (overlay instanceof ScrollableFrameOverlay) {
					ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlay;
					Rect scrollable = landscape ? frame.landscapeScrollableBounds : frame.portraitScrollableBounds;
					// When the scrollable bounds are the bounds object itself, they have already
					// moved, and shifting again would move them twice.
					if (scrollable != null && scrollable != bounds) {
						scrollable.offset(dx, 0);
					}
				}
			}
		}

		List<Tile> tiles = new ArrayList<Tile>();
		for (int i = 0; i < count; i++) {
			// When reversed, stored tile i is reading page count-1-i, so tile 0 is the last page.
			int k = reverse ? count - 1 - i : i;
			// Mirrored bounds: with length 3072, reading (2048,0,3072,768) becomes (0,0,1024,768).
			Rect bounds = reverse ? new Rect(length - reading[k].right, 0, length - reading[k].left, reading[k].bottom) : reading[k];
			Tile tile = new Tile(i, parts[k][0], bounds, parts[k][1], parts[k][2]);
			// The first overlay of a tile is drawn on top, so the document order is reversed.
			for (int j = overlays.size() - 1; j >= 0; j--) {
				// Rect.intersects needs real overlap, so an overlay that only touches a page edge
				// is not added to that page. One that spans two pages goes to both.
				if (Rect.intersects(bounds, bounds(overlays.get(j), landscape))) {
					tile.overlays.add(overlays.get(j));
				}
			}
			tiles.add(tile);
		}
		return tiles;
	}

	/**
	 * Adds the model overlays made from the given one that exist in the orientation; each overlay
	 * is converted once, so both orientations share the result.
	 */
	private static void addConverted(Overlay overlay, boolean landscape, List<Overlay> out, Map<Overlay, List<Overlay>> converted) {
		List<Overlay> result = converted.get(overlay);
		if (result == null) {
			result = new ArrayList<Overlay>();
			if (overlay instanceof ContainerOverlay) {
				// A container becomes a single multi-state overlay that covers both orientations.
				result.add(toMultiState((ContainerOverlay) overlay, converted));
			} else if (overlay instanceof SlideshowOverlay) {
				toMultiState((SlideshowOverlay) overlay, result);
			} else {
				if (overlay instanceof ScrollableFrameOverlay) {
					ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlay;
					// The frame's children are replaced in place by their converted overlays.
					replaceConverted(frame.portraitChildren, false, converted);
					replaceConverted(frame.landscapeChildren, true, converted);
				}
				result.add(overlay);
			}
			converted.put(overlay, result);
		}
		// Only converted overlays with bounds in this orientation are added. Slideshow buttons,
		// for example, exist in one orientation each.
		for (Overlay o : result) {
			if (bounds(o, landscape) != null) {
				out.add(o);
			}
		}
	}

	private static void replaceConverted(List<Overlay> children, boolean landscape, Map<Overlay, List<Overlay>> converted) {
		// The list is copied first, because addConverted appends to the list being rebuilt.
		List<Overlay> original = new ArrayList<Overlay>(children);
		children.clear();
		for (Overlay child : original) {
			addConverted(child, landscape, children, converted);
		}
	}

	private static MultiStateOverlay toMultiState(ContainerOverlay container, Map<Overlay, List<Overlay>> converted) {
		MultiStateOverlay overlay = new MultiStateOverlay(container.id);
		overlay.portraitBounds = container.portraitBounds;
		overlay.landscapeBounds = container.landscapeBounds;
		overlay.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
		overlay.bindings.addAll(container.bindings);
		overlay.hiddenUntilTriggered = container.hiddenUntilTriggered;
		overlay.circularViewEnabled = container.circularViewEnabled;
		overlay.stateTransitionDuration = container.stateTransitionDuration;
		// The last changeState event wins, and scroll handlers have no effect. Without one,
		// swipeBehavior keeps its default.
		for (OverlayEvent event : container.overlayEvents) {
			if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
				overlay.swipeBehavior = event.type == OverlayEvent.Type.HORIZONTAL_SWIPE
						? (event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL)
						: (event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL);
			}
		}
		// The states keep document order. A child named in no state is not shown by any state.
		for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
			MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), overlay);
			for (Overlay child : container.portraitChildren) {
				if (entry.getValue().contains(child.id)) {
					addConverted(child, false, state.portraitChildren, converted);
				}
			}
			for (Overlay child : container.landscapeChildren) {
				if (entry.getValue().contains(child.id)) {
					addConverted(child, true, state.landscapeChildren, converted);
				}
			}
			overlay.states.put(state.id, state);
		}
		// This is null when defaultState is missing or names no state.
		overlay.defaultState = overlay.states.get(container.defaultState);
		return overlay;
	}

	/**
	 * A slideshow becomes a multi-state overlay with one image per state, followed by its buttons.
	 */
	private static void toMultiState(SlideshowOverlay slideshow, List<Overlay> out) {
		MultiStateOverlay overlay = new MultiStateOverlay(slideshow.id);
		overlay.portraitBounds = displayBounds(slideshow.portraitBounds, slideshow.portraitLayout);
		overlay.landscapeBounds = displayBounds(slideshow.landscapeBounds, slideshow.landscapeLayout);
		overlay.contentDescriptionForAutomation = slideshow.contentDescriptionForAutomation;
		// When defaultSelected is false, the slideshow stays hidden until something triggers it.
		overlay.hiddenUntilTriggered = !slideshow.defaultSelected;
		overlay.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
		// The delay is in seconds, so 0.5 s becomes 500 ms. Without cross-fading there is no
		// transition.
		overlay.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;

		// The slide ids are the union of both orientations, portrait order first.
		Set<String> slides = new LinkedHashSet<String>(slideshow.portraitAssets.keySet());
		slides.addAll(slideshow.landscapeAssets.keySet());
		for (SlideshowOverlay.Layout layout : new SlideshowOverlay.Layout[] { slideshow.portraitLayout, slideshow.landscapeLayout }) {
			if (layout != null) {
				for (SlideshowOverlay.Button button : layout.buttons) {
					// Ids used as button looks are not slides. In the format's example, g1, g2,
					// dot and dotOn leave g1 and g2.
					slides.remove(button.defaultId);
					slides.remove(button.selectedId);
				}
			}
		}
		List<String> order = new ArrayList<String>(slides);
		if (slideshow.reverseImageOrder) {
			Collections.reverse(order);
		}
		for (String slide : order) {
			MultiStateOverlay.State state = new MultiStateOverlay.State(slide, overlay);
			// The image is named after the slideshow and the slide, for example "gallery-g1".
			ImageOverlay image = new ImageOverlay(slideshow.id + "-" + slide);
			image.portraitAsset = slideshow.portraitAssets.get(slide);
			image.landscapeAsset = slideshow.landscapeAssets.get(slide);
			if (image.portraitAsset != null && overlay.portraitBounds != null) {
				// The image fills the display area, since child bounds are relative to the parent.
				image.portraitBounds = new Rect(0, 0, overlay.portraitBounds.width(), overlay.portraitBounds.height());
				state.portraitChildren.add(image);
			}
			if (image.landscapeAsset != null && overlay.landscapeBounds != null) {
				image.landscapeBounds = new Rect(0, 0, overlay.landscapeBounds.width(), overlay.landscapeBounds.height());
				state.landscapeChildren.add(image);
			}
			overlay.states.put(slide, state);
		}

		if (slideshow.tapEnabled) {
			OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			tap.action = new NextStateOverlayAction(true);
			overlay.bindings.add(tap);
		}
		if (slideshow.autoStart) {
			PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
			// The value is in seconds, so 3 becomes 3000 ms.
			play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
			play.loopCount = slideshow.loopCount;
			play.stopAtEnd = slideshow.autoPlayStopAtLast;
			OnEventOverlayBinding enterView = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
			enterView.action = play;
			// A start delay is only added, as sleep then play, when it is above zero.
			if (slideshow.autoStartDelay > 0) {
				SleepOverlayAction sleep = new SleepOverlayAction();
				sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
				OverlayActionGroup delayed = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
				delayed.actions = Arrays.<BaseOverlayAction>asList(sleep, play);
				enterView.action = delayed;
			}
			overlay.bindings.add(enterView);
		}
		// The multi-state overlay is added before its buttons, so the buttons are drawn above it.
		out.add(overlay);
		addSlideshowButtons(slideshow, false, out);
		addSlideshowButtons(slideshow, true, out);
	}

	private static void addSlideshowButtons(SlideshowOverlay slideshow, boolean landscape, List<Overlay> out) {
		SlideshowOverlay.Layout layout = landscape ? slideshow.landscapeLayout : slideshow.portraitLayout;
		// Button bounds are relative to the slideshow's own bounds, not to displayBounds. A
		// slideshow at 84,100 puts a button at 270,360 at 354,460.
		Rect origin = bounds(slideshow, landscape);
		if (layout == null || origin == null) {
			return;
		}
		Map<String, Asset> looks = landscape ? slideshow.landscapeAssets : slideshow.portraitAssets;
		for (int i = 0; i < layout.buttons.size(); i++) {
			SlideshowOverlay.Button button = layout.buttons.get(i);
			// The ids follow the button's position in its layout: "gallery-p0", "gallery-p1", and
			// so on.
			ButtonOverlay overlay = new ButtonOverlay(slideshow.id + (landscape ? "-l" : "-p") + i);
			Rect bounds = new Rect(button.bounds);
			bounds.offset(origin.left, origin.top);
			if (landscape) {
				overlay.landscapeBounds = bounds;
				overlay.landscapeNormalAsset = looks.get(button.defaultId);
				// The selected look is stored as the button's down asset.
				overlay.landscapeDownAsset = looks.get(button.selectedId);
			} else {
				overlay.portraitBounds = bounds;
				overlay.portraitNormalAsset = looks.get(button.defaultId);
				overlay.portraitDownAsset = looks.get(button.selectedId);
			}

			ChangeStateOverlayAction show = new ChangeStateOverlayAction();
			show.target = slideshow.id;
			show.state = button.targetId;
			OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			click.action = show;
			overlay.bindings.add(click);

			// This keeps the button marked selected exactly while the slideshow's state is its
			// target slide.
			MatchOverlayBinding selected = new MatchOverlayBinding();
			selected.target = slideshow.id;
			selected.attributeToMatch = "state";
			selected.valueToMatch = button.targetId;
			selected.attributeToSet = "selected";
			selected.valueToSetIfMatch = "true";
			selected.valueToSetIfNoMatch = "false";
			overlay.bindings.add(selected);
			out.add(overlay);
		}
	}

	//---- Helpers

	/**
	 * Collects an overlay's asset elements and sorts them by tag and orientation.
	 */
	private static class AssetSelector {
		private final List<OverlayAsset> _assets = new ArrayList<OverlayAsset>();
		private final File _root;
		private final Rect _portraitBounds;
		private final Rect _landscapeBounds;

		AssetSelector(File root, Rect portraitBounds, Rect landscapeBounds) {
			_root = root;
			_portraitBounds = portraitBounds;
			_landscapeBounds = landscapeBounds;
		}

		void read(XmlPullParser parser) throws XmlPullParserException, IOException {
			Map<String, String> a = readAttributes(parser);
			String orientation = a.get("orientation");
			for (boolean landscape : new boolean[] { false, true }) {
				// An asset with no orientation yields one entry for each orientation.
				if (orientation == null || orientation.equals(landscape ? "landscape" : "portrait")) {
					OverlayAsset asset = new OverlayAsset();
					asset.id = a.get("id");
					asset.type = AssetType.fromString(str(a, "type", asset.type.toString()));
					asset.size = size(a);
					asset.source = a.get("src");
					// The tag "" is the main role, which first("") and all("") look for.
					asset.tag = str(a, "tag", "");
					asset.isLandscape = landscape;
					_assets.add(asset);
				}
			}
			skipTag(parser);
		}

		List<Asset> all(String tag, boolean landscape) {
			List<Asset> result = new ArrayList<Asset>();
			for (OverlayAsset asset : _assets) {
				// Tags must match exactly, so "thumbnail" or "pause" assets never count as the
				// main role.
				if (asset.isLandscape == landscape && asset.tag.equals(tag)) {
					result.add(toAsset(asset));
				}
			}
			return result;
		}

		Asset first(String tag, boolean landscape) {
			List<Asset> all = all(tag, landscape);
			return all.isEmpty() ? null : all.get(0);
		}

		LinkedHashMap<String, Asset> byId(boolean landscape) {
			LinkedHashMap<String, Asset> result = new LinkedHashMap<String, Asset>();
			for (OverlayAsset asset : _assets) {
				if (asset.isLandscape == landscape) {
					result.put(asset.id, toAsset(asset));
				}
			}
			return result;
		}

		private Asset toAsset(OverlayAsset asset) {
			Rect bounds = asset.isLandscape ? _landscapeBounds : _portraitBounds;
			// An asset without a size takes the overlay's bounds. portraitBounds "20,20,200,100"
			// gives 200x100, and with no bounds it is NULL.
			Dimension size = asset.size != null ? asset.size
					: bounds != null ? new Dimension(bounds.width(), bounds.height()) : Dimension.NULL;
			return createAsset(asset.type, resolve(_root, asset.source), 1, size);
		}
	}

	private static Asset createAsset(AssetRendition rendition, int page, Dimension size) {
		if (rendition == null) {
			return null;
		}
		// Paginated renditions always take the page size passed in, even when the element gives
		// its own size.
		return createAsset(rendition.type, rendition.source, page,
				rendition.size != null && !rendition.paginated ? rendition.size : size);
	}

	private static Asset createAsset(AssetType type, Uri uri, int page, Dimension size) {
		switch (type) {
			case PDF:
				return new PdfAsset(uri, page, size);
			case HTML:
				return new HtmlAsset(uri, size);
			// Every type other than PDF and HTML becomes a raster asset.
			default:
				return new RasterAsset(uri, size);
		}
	}

	private static void splitByOrientation(List<Overlay> overlays, List<Overlay> portrait, List<Overlay> landscape) {
		for (Overlay overlay : overlays) {
			if (overlay.portraitBounds != null) {
				portrait.add(overlay);
			}
			if (overlay.landscapeBounds != null) {
				landscape.add(overlay);
			}
		}
	}

	private static Rect displayBounds(Rect bounds, SlideshowOverlay.Layout layout) {
		if (bounds == null || layout == null || layout.displayBounds == null) {
			return bounds;
		}
		// The layout's Rect is copied so it is left unchanged. Display "0,0,600,340" in a
		// slideshow at 84,100 gives (84,100,684,440).
		Rect display = new Rect(layout.displayBounds);
		display.offset(bounds.left, bounds.top);
		return display;
	}

	private static Rect bounds(Overlay overlay, boolean landscape) {
		return landscape ? overlay.landscapeBounds : overlay.portraitBounds;
	}

	/**
	 * One page: narrow x wide in portrait, wide x narrow in landscape.
	 */
	private static Dimension pageSize(TargetDimension target, boolean landscape) {
		// With 1024x768, portrait is 768x1024 and landscape is 1024x768.
		return landscape ? new Dimension(target.wideDimension, target.narrowDimension)
				: new Dimension(target.narrowDimension, target.wideDimension);
	}

	private static Uri resolve(File root, String path) {
		// A missing path gives null rather than the article folder.
		return path != null ? UriUtils.resolveUri(Uri.fromFile(root), path) : null;
	}

	private static Map<String, String> readAttributes(XmlPullParser parser) {
		Map<String, String> attributes = new HashMap<String, String>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return attributes;
	}

	private static String str(Map<String, String> a, String name, String defValue) {
		return str(a.get(name), defValue);
	}

	private static String str(String value, String defValue) {
		return value != null ? value : defValue;
	}

	private static boolean bool(Map<String, String> a, String name, boolean defValue) {
		return convertToBoolean(a.get(name), defValue);
	}

	private static int integer(Map<String, String> a, String name, int defValue) {
		return convertToInt(a.get(name), defValue);
	}

	private static float decimal(Map<String, String> a, String name, float defValue) {
		// The value is not trimmed, and a malformed number throws NumberFormatException.
		return a.containsKey(name) ? Float.parseFloat(a.get(name)) : defValue;
	}

	private static int color(Map<String, String> a, String name, int defValue) {
		return a.containsKey(name) ? Color.parseColor(a.get(name)) : defValue;
	}

	private static Dimension size(Map<String, String> a) {
		// Both width and height are needed. One alone gives null, so the caller's default size
		// applies.
		return a.containsKey("width") && a.containsKey("height")
				? new Dimension(Integer.parseInt(a.get("width")), Integer.parseInt(a.get("height"))) : null;
	}

	/**
	 * "x,y,width,height" as a Rect, or null.
	 */
	private static Rect rect(String value) {
		if (value == null) {
			return null;
		}
		// "20,20,200,100" gives Rect(20,20,220,120). With fewer than four parts, an index error is
		// thrown and reported as a malformed manifest.
		String[] parts = value.split(",");
		int x = Integer.parseInt(parts[0].trim());
		int y = Integer.parseInt(parts[1].trim());
		return new Rect(x, y, x + Integer.parseInt(parts[2].trim()), y + Integer.parseInt(parts[3].trim()));
	}
}
