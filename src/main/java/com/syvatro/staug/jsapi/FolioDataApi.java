/*
 * Answers JavaScript requests for "folioDataService" about the folio currently held by the
 * injected FolioViewModel. call dispatches on the "method" field to report the article count,
 * metadata for an article relative to the focused one, or the current article and page position.
 * Every reply goes through sendSuccessUpdate or sendErrorUpdate, which wrap it as {"update":
 * {...}} with a status and the request's callbackId and hand it to sendUpdate. When no folio is
 * current, call sends no reply.
 */
package com.syvatro.staug.jsapi;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service module to handle data API requests
 */
@Singleton
public class FolioDataApi extends JsApiService
{

	@Inject
	FolioDataApi(FolioViewModel model, FolioViewUtils utils)
	{
		_folioViewModel = model;
		_folioViewUtils = utils;
	}

	@Override
	public String getName()
	{
		return "folioDataService";
	}

	/**
	 * Creates the init statement for data service
	 */
	@Override
	protected JSONObject getInitJson()
	{
		// For a folio with 12 articles this builds
		// {"path":"folioDataService","update":{"totalArticlesInFolio":12,"totalArticlesInSection":12}};
		// both counts come from the whole article list. With no folio, "update" is an empty
		// object, and on JSONException null is returned.
		JSONObject data = null;
		try
		{
			data = new JSONObject();
			JSONObject update = new JSONObject();
			data.put("path", getName());
			Folio folio = _folioViewModel.getCurrentFolio();
			if (folio != null)
			{
				update.put("totalArticlesInFolio", folio.getArticles().size());
				update.put("totalArticlesInSection", folio.getArticles().size());
			}
			data.put("update", update);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			data = null;
		}
		return data;
	}

	/**
	 * This method handles all call Actions received from the JS layer.
	 */
	@Override
	protected void call(JsApiAction action)
	{
		try
		{
			String method = action.data.getString("method");
			// optInt yields 0 when "callbackId" is absent or not numeric, so such replies carry
			// callbackId 0.
			int callbackId = action.data.optInt("callbackId");
			Folio folio = _folioViewModel.getCurrentFolio();
			if (folio != null)
			{
				if (method.equals("getTotalArticlesInSection"))
				{
					JSONObject data = new JSONObject();
					data.put("totalArticlesInSection", folio.getArticles().size());
					sendSuccessUpdate(data, callbackId);
				}
				else if (method.equals("getArticleMetaData"))
				{
					// A missing "relativeIndex" defaults to 0, which selects the focused article.
					int relativeIndex = action.data.optInt("relativeIndex");
					sendArticleMetadata(folio, relativeIndex, callbackId);
				}
				else if (method.equals("getArticlePosition"))
				{
					sendCurrentArticlePosition(folio, callbackId);
				}
				else
				{
					// Unsupported methods get no reply, only this warning.
					DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
				}
			}
		}
		catch (JSONException e)
		{
			// Reached when "method" is missing or a reply helper fails; no reply is sent.
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	private void sendCurrentArticlePosition(Folio folio, int callbackId) throws JSONException
	{
		JSONObject data = new JSONObject();
		// The folio's focus index serves as both the folio and the section index, since sections
		// are not distinguished here.
		int index = folio.getScrollPosition().getFocusIndex();
		Article article = folio.getArticles().get(index);
		data.put("currentIndexInFolio", index);
		data.put("currentIndexInSection", index);
		// The page number is the article's own focus index, and the total is computed by
		// FolioViewUtils.
		data.put("currentPageNumber", article.getScrollPosition().getFocusIndex());
		data.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(article, null));
		sendSuccessUpdate(data, callbackId);
	}

	private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) throws JSONException
	{
		// Get the current article's index
		int currentIndex = folio.getScrollPosition().getFocusIndex();
		// Right-binding folios subtract the offset: with focus 5 and relativeIndex 1 this gives 4,
		// otherwise 6.
		int articleIndex = folio.isRightBinding() ? currentIndex - relativeIndex : currentIndex + relativeIndex;

		// An index below 0 or at or beyond the article count gives NO_VALID_DATA.
		if (articleIndex >= 0 && articleIndex < folio.getArticles().size())
		{
			Article article = folio.getArticles().get(articleIndex);
			// Metadata is sent only after the article manifest has loaded; otherwise
			// ARTICLE_NOT_DOWNLOADED is returned.
			if (article.isArticleManifestLoaded())
			{
				JSONObject data = new JSONObject();
				data.put("title", article.getTitle());
				data.put("description", article.getDescription());
				data.put("author", article.getAuthor());
				data.put("kicker", article.getKicker());
				data.put("articleTOCPreviewURL", article.getTocThumbnail());
				data.put("isHorizontalSwipeOnly",
						 _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL);
				data.put("hasFreePreview", false);
				sendSuccessUpdate(data, callbackId);
			}
			else
			{
				sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
			}
		}
		else
		{
			sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
		}
	}

	/**
	 * Adds "status" 1 and "callbackId" into the caller's own data object before nesting it under
	 * "update".
	 */
	private void sendSuccessUpdate(JSONObject data, int callbackId) throws JSONException
	{
		JSONObject message = new JSONObject();
		data.put("status", 1);
		data.put("callbackId", callbackId);
		message.put("update", data);
		sendUpdate(message);
	}

	private void sendErrorUpdate(int callbackId, FolioDataError error) throws JSONException
	{
		JSONObject message = new JSONObject();
		JSONObject data = new JSONObject();
		data.put("status", 0);
		data.put("callbackId", callbackId);
		// errorCode is the constant's ordinal (NO_VALID_DATA 0, ARTICLE_NOT_DOWNLOADED 1), so
		// reordering the constants changes the codes JavaScript sees.
		data.put("errorCode", error.ordinal());
		data.put("errorMessage", error.toString());
		message.put("update", data);
		sendUpdate(message);
	}

	private enum FolioDataError
	{
		NO_VALID_DATA("Relative index value is not in range"),
		ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

		/**
		 * Returns the readable message instead of the constant name, which sendErrorUpdate uses as
		 * errorMessage.
		 */
		@Override
		public String toString()
		{
			return _errorMessage;
		}

		FolioDataError(String errorMessage)
		{
			_errorMessage = errorMessage;
		}

		String _errorMessage;
	}

	private FolioViewModel _folioViewModel;
	private FolioViewUtils _folioViewUtils;
}
