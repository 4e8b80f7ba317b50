package com.syvatro.staug.utils;

import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RenditionUtils {
  @Inject
  DeviceUtils _deviceUtils;
  @Inject
  LibraryModel _libraryModel;
  @Inject
  FolioDescriptorUtils _folioDescriptorUtils;

  @Inject
  public RenditionUtils() {

  }

  /**
   * Groups folios by issue id, with stage folios also keyed by subpath, and keeps one folio per
   * key. Once a viewable folio is kept for a key, later folios never replace it. The result comes
   * from a HashMap, so its order is not the input order.
   */
  public List<FolioDescriptor>
      filterFolioByRenditions(List<FolioDescriptor> folioList) {
    Map<String, FolioDescriptor> map =
      new HashMap<String, FolioDescriptor>();

    Dimension displayAreaPortrait = _deviceUtils.getPortraitDisplaySpace();
    Dimension displayAreaLandscape = _deviceUtils.getLandscapeDisplaySpace();
    Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();

    for (FolioDescriptor folio: folioList) {
      // Issue id alone is the key for non-stage folios, so two renditions of the same issue
      // compete for one slot.
      String folioId = folio.issueId;

      if (_folioDescriptorUtils.isStage(folio))
        folioId += "_" + folio.subpath;

      FolioDescriptor otherFolio = map.get(folioId);

      if (otherFolio == null) {
        // We've not seen this issue/stage yet.
        map.put(folioId, folio);
      } else {
        // We've seen this issue/stage before, decide if the new folio is better than the old one
        if (!_folioDescriptorUtils.isViewable(otherFolio)) {
          // IF
          // We don't have a rendition for the other folio
          // THEN
          // We don't have a valid folio yet
          // See if the new one is better
          if (_folioDescriptorUtils.isViewable(folio)) {
            // Then Folio is valid, and better, use it
            map.put(folioId, folio);
          } else {
            // Then we need to look into compatibility details
            int cmp = compareFolioRenditions(folio, otherFolio, displayAreaPortrait, displayAreaLandscape, defaultOrientation);

            // A positive result means the new folio scored higher in compareFolioRenditions than
            // the kept one.
            if (0 < cmp) {
              // Then rendition is a better fit
              map.put(folioId, folio);
            } else if (0 == cmp) {
              // Default to older folio when files are of same type, based on file dates only
              Date currentDate = folio.date;
              Date otherDate = otherFolio.date;
              // On a tie, a dated folio beats an undated one, and of two dated folios the earlier
              // one wins. Equal dates keep the folio seen first.
              if ( (currentDate != null) && (otherDate == null) ||
                   (currentDate != null) && (otherDate != null) && currentDate.before(otherDate))
                map.put(folioId, folio);
            }
          }
        }
      }
    }

    // Turn the aggregates into a list to return
    return new ArrayList<FolioDescriptor>(map.values());
  }

  /**
   * Width times height of the folio's target size. For example, 768 x 1024 gives 786432. Very
   * large sizes can overflow int.
   */
  protected Integer getFolioPixelCount(FolioDescriptor folio) {
    TargetDimension folioDim = folio.targetDimensions;
    return folioDim.narrowDimension * folioDim.wideDimension;
  }

  /**
   * Returns 1 per orientation where the folio is at least as big as the display on both axes,
   * otherwise 0. An orientation the folio does not support stays 0. A null support value counts as
   * both orientations.
   */
  protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor folio, Dimension displayAreaPortrait, Dimension displayAreaLandscape) {
    Map<Orientation, Integer> larger = new HashMap<Orientation, Integer>();

    larger.put(Orientation.LANDSCAPE, 0);
    larger.put(Orientation.PORTRAIT, 0);

    SupportedOrientations supported = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
    TargetDimension folioDim = folio.targetDimensions;

    // Check portrait
    if ((supported == null || supported == SupportedOrientations.BOTH || supported == SupportedOrientations.PORTRAIT_ONLY) &&
        (folioDim.narrowDimension >= displayAreaPortrait.width && folioDim.wideDimension >= displayAreaPortrait.height)
        ) {
      larger.put(Orientation.PORTRAIT, 1);
    }

    // Check Landscape
    if ((supported == null || supported == SupportedOrientations.BOTH || supported == SupportedOrientations.LANDSCAPE_ONLY) &&
        (folioDim.narrowDimension >= displayAreaLandscape.height && folioDim.wideDimension >= displayAreaLandscape.width)
        ) {
      larger.put(Orientation.LANDSCAPE, 1);
    }

    return larger;
  }

  /**
   * Returns the empty display area left after scaling the folio to fit, per orientation. A smaller
   * value means less letterboxing. An unsupported orientation keeps MAX_VALUE, so it always loses
   * the comparison.
   */
  protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor folio, Dimension displayAreaPortrait, Dimension displayAreaLandscape) {
    // Area is unlimited, so fill landscape/portrait areas with a very large initial value
    Map<Orientation, Integer> letterBoxArea = new HashMap<Orientation, Integer>();

    letterBoxArea.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
    letterBoxArea.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

    SupportedOrientations supported = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
    TargetDimension folioDim = folio.targetDimensions;

    // Fill in portrait area
    if (supported == null || supported == SupportedOrientations.BOTH || supported == SupportedOrientations.PORTRAIT_ONLY) {
      int areaW, areaH;

      // Scale by changing height
      int height = (int)(displayAreaPortrait.height * (float)folioDim.narrowDimension / (float)folioDim.wideDimension);
      int displayArea;
      if (height > displayAreaPortrait.width) {
        int width = (int)(displayAreaPortrait.width * (float)folioDim.wideDimension / (float)folioDim.narrowDimension);
        areaW = displayAreaPortrait.height - width;
        areaH = displayAreaPortrait.width;
      } else {
        areaW = displayAreaPortrait.width - height;
        areaH = displayAreaPortrait.height;
      }
      displayArea = areaW * areaH;
      letterBoxArea.put(Orientation.PORTRAIT, displayArea);
    }

    // Fill in landscape area
    if (supported == null || supported == SupportedOrientations.BOTH || supported == SupportedOrientations.LANDSCAPE_ONLY) {
      int areaW, areaH;

      // Scale by changing width
      int height = (int)(displayAreaLandscape.height * (float)folioDim.wideDimension / (float)folioDim.narrowDimension);
      int displayArea;
      if (height > displayAreaLandscape.width) {
        int width = (int)(displayAreaLandscape.width * (float)folioDim.narrowDimension / (float)folioDim.wideDimension);
        areaW = displayAreaLandscape.height - width;
        areaH = displayAreaLandscape.width;
      } else {
        areaW = displayAreaLandscape.width - height;
        areaH = displayAreaLandscape.height;
      }
      displayArea = areaW * areaH;
      letterBoxArea.put(Orientation.LANDSCAPE, displayArea);
    }

    return letterBoxArea;
  }

  /**
   * Returns a score per orientation when the folio exactly matches the display. An exact match
   * scores 1, or 2 when that orientation is the device default. For example, an exact match in
   * portrait only, with portrait as default, sums to 2 in compareFolioRenditions.
   */
  protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor folio, Dimension displayAreaPortrait, Dimension displayAreaLandscape, Orientation defaultOrientation) {
    Map<Orientation, Integer> exact = new HashMap<Orientation, Integer>();

    // No matches right now
    exact.put(Orientation.LANDSCAPE, 0);
    exact.put(Orientation.PORTRAIT, 0);

    SupportedOrientations supported = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
    TargetDimension folioDim = folio.targetDimensions;

    // Check portrait
    if ((supported == null || supported == SupportedOrientations.BOTH || supported == SupportedOrientations.PORTRAIT_ONLY) &&
        (folioDim.narrowDimension == displayAreaPortrait.width && folioDim.wideDimension == displayAreaPortrait.height)
        ) {
      int score = 1;
      if (defaultOrientation == Orientation.PORTRAIT)
        score++;
      exact.put(Orientation.PORTRAIT, score);
    }

    // Check Landscape
    if ((supported == null || supported == SupportedOrientations.BOTH || supported == SupportedOrientations.LANDSCAPE_ONLY) &&
        (folioDim.narrowDimension == displayAreaLandscape.height && folioDim.wideDimension == displayAreaLandscape.width)
        ) {
      int score = 1;
      if (defaultOrientation == Orientation.LANDSCAPE)
        score++;
      exact.put(Orientation.LANDSCAPE, score);
    }

    return exact;
  }

  // Consider renditions and pick one that is either exact match or larger than display space
  protected int compareFolioRenditions(FolioDescriptor folio1, FolioDescriptor folio2,
      Dimension displayAreaPortrait, Dimension displayAreaLandscape, Orientation defaultOrientation) {
    Map<Orientation, Integer> exact1 = matchDisplaySpace(folio1, displayAreaPortrait, displayAreaLandscape, defaultOrientation);
    Integer exactPixels1 = exact1.get(Orientation.PORTRAIT) + exact1.get(Orientation.LANDSCAPE);
    Map<Orientation, Integer> exact2 = matchDisplaySpace(folio2, displayAreaPortrait, displayAreaLandscape, defaultOrientation);
    Integer exactPixels2 = exact2.get(Orientation.PORTRAIT) + exact2.get(Orientation.LANDSCAPE);

    if (0 < exactPixels1 || 0 < exactPixels2) {
      // There is at least some form of exact match going on
      return exactPixels1.compareTo(exactPixels2);
    } else {
      // Look for larger than display space
      Map<Orientation, Integer> large1 = largerThanDisplaySpace(folio1, displayAreaPortrait, displayAreaLandscape);
      Integer largePixels1 = large1.get(Orientation.PORTRAIT) + large1.get(Orientation.LANDSCAPE);
      Map<Orientation, Integer> large2 = largerThanDisplaySpace(folio2, displayAreaPortrait, displayAreaLandscape);
      Integer largePixels2 = large2.get(Orientation.PORTRAIT) + large2.get(Orientation.LANDSCAPE);

      // The product is 0 when either folio is not oversize in any orientation.
      if (0 == (largePixels1 * largePixels2)) {
        // At least one is not larger than the displays, prefer the selection that has more surface area in the display
        if (largePixels1 != largePixels2)
          return largePixels1.compareTo(largePixels2);
        else
          // Still ambiguous, prefer the folio with the larger pixel count
          return getFolioPixelCount(folio1).compareTo(getFolioPixelCount(folio2));
      } else {
        // Both are larger than display space for the specific device, see which requires less letterboxing
        // Prefer the smaller letterbox area
        Map<Orientation, Integer> letterBoxArea1 = getFolioLetterBoxArea(folio1, displayAreaPortrait, displayAreaLandscape);
        Map<Orientation, Integer> letterBoxArea2 = getFolioLetterBoxArea(folio2, displayAreaPortrait, displayAreaLandscape);
        // Negated so that the smaller letterbox area gives a positive result, favouring folio1.
        int cmpDefault = -letterBoxArea1.get(defaultOrientation).compareTo(letterBoxArea2.get(defaultOrientation));

        if (0 == cmpDefault)
          // Favor the folio with best landscape/portrait
          // Depending on the defaultOrientation, this may add a level of precedence
          cmpDefault = -letterBoxArea1.get(defaultOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT).compareTo(letterBoxArea2.get(defaultOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT));

        return cmpDefault;
      }
    }
  }
}
