/*
 * Builds and posts the server requests that create, edit, move and delete journey cards, add,
 * replace or delete journey days, and delete a whole journey. Each public method fills a
 * RequestParams with form fields and posts it through the AsyncRestClient singleton to a fixed
 * endpoint path. It passes an anonymous CommonResponseHandler that reports the outcome to the
 * caller. On success, all handlers except the one in deleteJourney pass the cleaned response and
 * the journey id to JourneyDataHelper.parseJourneyFromResponse before signalling the caller;
 * deleteJourney instead clears that journey's rows from CacheDatabaseHelper. Multi-day cards
 * encode their span through the shared addDateParams helper as one 0/1 flag per journey day.
 */
package com.renratix.helpers;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.interfaces.AfterAction;
import com.renratix.interfaces.AfterRequest;
import com.renratix.models.journey.Card;
import com.renratix.models.journey.Journey;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so each call builds its own parameters and response
 * handler and nothing is shared between requests.
 */
public class JourneyHelper {

	/**
	 * Writes one "days[i]" field per journey day, set to "1" when i lies in the inclusive range
	 * startDay..finishDay and "0" otherwise. Example: daysCount 5, startDay 1, finishDay 3 gives
	 * days[0]=0, days[1]=1, days[2]=1, days[3]=1, days[4]=0. If startDay is greater than
	 * finishDay, every flag is 0. A finishDay past the last index is simply cut off by the loop
	 * bound. A daysCount of 0 or less writes no fields at all.
	 */
	private static void addDateParams(RequestParams params, int startDay,
			int finishDay, int daysCount, boolean isNightCard) {
		// For night cards the loop stops one day earlier, so the last journey day gets no flag.
		// Example: daysCount 5 becomes 4, so only days[0]..days[3] are sent. Only the local copy
		// of daysCount changes; the caller's journey.days is untouched.
		if(isNightCard) {
			daysCount--;
		}
		for (int day = 0; day < daysCount; day++) {
			// Both bounds are inclusive, so startDay == finishDay marks exactly one day.
			if (day >= startDay && day <= finishDay) {
				params.put("days[" + day + "]", String.valueOf(1));
			} else {
				params.put("days[" + day + "]", String.valueOf(0));
			}
		}
	}

	/**
	 * Sends only the card's id. No Journey object is passed in, so the journey to refresh
	 * afterwards comes from card.journeyId.
	 */
	public static void deleteCard(final Context context, final Card card,
			final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.put("id", card.id);
		AsyncRestClient.getInstance().post(context,
				"journey/card/update:doDelete", params, true,
				new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						// The parse runs before succeeded(), so the caller is told about success
						// only after the response has been handed on. If the parse throws
						// JSONException, succeeded() is not reached.
						JourneyDataHelper.parseJourneyFromResponse(context,
								cleanResponse(jsonObject), card.journeyId);
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						// The base handler gets the server messages first. The caller then gets
						// -1, because a functional error carries messages but no status code.
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						// The HTTP-level status code is forwarded to the caller unchanged after
						// the base handling.
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						// A connection failure passes its errorType through failed(), so callers
						// receive status codes, error types and -1 through the same int argument.
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});
	}

	/**
	 * Creates a card tied to a single "day" field rather than the days[] flags used by the
	 * multi-day card types. The new card's type is "site".
	 */
	public static void createSiteCard(final Context context,
			final Journey journey, int day, String startInLocation,
			double startInLatitude, double startInLongitude,
			String startInLocationName, final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.put("journey", journey.id);
		params.put("day", day);
		params.put("type", "site");
		params.put("startInLocation", startInLocation);
		// Coordinates are sent only when both are non-zero. If either one is 0 (for example
		// latitude 0.0 and longitude 12.5), both fields are sent as empty strings.
		if (startInLatitude != 0 && startInLongitude != 0) {
			params.put("startInLatitude", startInLatitude);
			params.put("startInLongitude", startInLongitude);
		} else {
			params.put("startInLatitude", "");
			params.put("startInLongitude", "");
		}
		params.put("startInLocationName", startInLocationName);
		// This is the same create endpoint used by every create method here. The "type" field
		// decides which kind of card the request builds.
		AsyncRestClient.getInstance().post(context, "journey/card/create:do",
				params, true, new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						// There is no card id yet, so the journey to refresh is taken from the
						// Journey argument.
						JourneyDataHelper.parseJourneyFromResponse(context,
								cleanResponse(jsonObject), journey.id);
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});
	}

	/**
	 * Identifies the card by "id" only and sends no journey, type or day fields. The Journey
	 * argument is used only for its id when parsing the reply.
	 */
	public static void updateSiteCard(final Context context,
			final Journey journey, Card card, String startInLocation,
			String startInAt, String startInPeriod, String startInPlaceId,
			double startInLatitude, double startInLongitude,
			String startInLocationName, String startOutAt,
			String startOutPeriod, String cost, int costCurrency,
			String status, String description, String url,
			final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.put("id", card.id);
		params.put("startInLocation", startInLocation);
		// A null time is sent as an empty string rather than left out, so the field is always part
		// of the request.
		if (startInAt != null) {
			params.put("startInAt", startInAt);
		} else {
			params.put("startInAt", "");
		}
		if (startInPeriod != null) {
			params.put("startInPeriod", startInPeriod);
		} else {
			params.put("startInPeriod", "");
		}
		// The caller's place id goes out under the field name "startInPlace".
		if (startInPlaceId != null) {
			params.put("startInPlace", startInPlaceId);
		} else {
			params.put("startInPlace", "");
		}
		if (startInLatitude != 0 && startInLongitude != 0) {
			params.put("startInLatitude", startInLatitude);
			params.put("startInLongitude", startInLongitude);
		} else {
			params.put("startInLatitude", "");
			params.put("startInLongitude", "");
		}
		// The location name is forwarded as given, with no null substitution, unlike the time,
		// period and place fields above.
		params.put("startInLocationName", startInLocationName);
		if (startOutAt != null) {
			params.put("startOutAt", startOutAt);
		} else {
			params.put("startOutAt", "");
		}
		if (startOutPeriod != null) {
			params.put("startOutPeriod", startOutPeriod);
		} else {
			params.put("startOutPeriod", "");
		}

		// Sends "properties[]" as a one-element set holding "cost".
		params.put("properties[]",
				new HashSet<String>(Arrays.asList(new String[] { "cost" })));
		params.put("cost", cost);
		params.put("costCurrency", costCurrency);
		params.put("status", status);
		params.put("description", description);
		params.put("url", url);
		// "update[]" is built from a HashSet, so the order in which its three names are sent is
		// not fixed.
		params.put("update[]", new HashSet<String>(Arrays.asList(new String[] {
				"days", "moments", "locations" })));

		AsyncRestClient.getInstance().post(context,
				"journey/card/update:do", params, true,
				new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						JourneyDataHelper.parseJourneyFromResponse(context, cleanResponse(jsonObject),journey.id);
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});
	}

	/**
	 * Like createSiteCard this uses a single "day" field, but it sends only a title in place of
	 * location data.
	 */
	public static void createActivityCard(final Context context,
			final Journey journey, int day, String title,
			final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.put("journey", journey.id);
		params.put("day", day);
		params.put("type", "activity");
		params.put("title", title);
		AsyncRestClient.getInstance().post(context, "journey/card/create:do",
				params, true, new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						JourneyDataHelper.parseJourneyFromResponse(context,
								cleanResponse(jsonObject), journey.id);
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});
	}

	/**
	 * Sends the same fields as updateSiteCard, plus "title".
	 */
	public static void updateActivityCard(final Context context,
			final Journey journey, Card card, String title,
			String startInLocation, String startInAt, String startInPeriod,
			String startInPlaceId, double startInLatitude,
			double startInLongitude, String startInLocationName,
			String startOutAt, String startOutPeriod, String cost,
			int costCurrency, String status, String description, String url,
			final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.put("id", card.id);
		params.put("title", title);
		params.put("startInLocation", startInLocation);
		if (startInAt != null) {
			params.put("startInAt", startInAt);
		} else {
			params.put("startInAt", "");
		}
		if (startInPeriod != null) {
			params.put("startInPeriod", startInPeriod);
		} else {
			params.put("startInPeriod", "");
		}
		if (startInPlaceId != null) {
			params.put("startInPlace", startInPlaceId);
		} else {
			params.put("startInPlace", "");
		}
		if (startInLatitude != 0 && startInLongitude != 0) {
			params.put("startInLatitude", startInLatitude);
			params.put("startInLongitude", startInLongitude);
		} else {
			params.put("startInLatitude", "");
			params.put("startInLongitude", "");
		}
		params.put("startInLocationName", startInLocationName);
		if (startOutAt != null) {
			params.put("startOutAt", startOutAt);
		} else {
			params.put("startOutAt", "");
		}
		if (startOutPeriod != null) {
			params.put("startOutPeriod", startOutPeriod);
		} else {
			params.put("startOutPeriod", "");
		}

		// Uses the same one-entry properties[] set as the site card update.
		params.put("properties[]",
				new HashSet<String>(Arrays.asList(new String[] { "cost" })));
		params.put("cost", cost);
		params.put("costCurrency", costCurrency);
		params.put("status", status);
		params.put("description", description);
		params.put("url", url);
		params.put("update[]", new HashSet<String>(Arrays.asList(new String[] {
				"days", "moments", "locations" })));

		AsyncRestClient.getInstance().post(context,
				"journey/card/update:do", params, true,
				new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						JourneyDataHelper.parseJourneyFromResponse(context, cleanResponse(jsonObject),journey.id);
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});
	}

	/**
	 * Spans startDay..finishDay through addDateParams without the night adjustment, so the range
	 * can reach the journey's last day. Unlike the other create methods it sends no cost or
	 * status.
	 */
	public static void createRentalCard(final Context context,
			final Journey journey, int startDay, int finishDay, String transportMode,
			String startInLocation, double startInLatitude,
			double startInLongitude, String startInLocationName,
			String startInAt, String startInPeriod, String finishInLocation,
			double finishInLatitude, double finishInLongitude,
			String finishInLocationName, String finishInAt,
			String finishInPeriod, final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.put("journey", journey.id);
		params.put("type", "rental");
		// journey.days supplies the number of day flags. A card range outside 0..journey.days-1 is
		// clipped to the flags that exist.
		addDateParams(params, startDay, finishDay, journey.days, false);
		params.put("transportMode", transportMode);
		params.put("startInLocation", startInLocation);
		if (startInLatitude != 0 && startInLongitude != 0) {
			params.put("startInLatitude", startInLatitude);
			params.put("startInLongitude", startInLongitude);
		} else {
			params.put("startInLatitude", "");
			params.put("startInLongitude", "");
		}
		params.put("startInLocationName", startInLocationName);
		if (startInAt != null) {
			params.put("startInAt", startInAt);
		} else {
			params.put("startInAt", "");
		}
		if (startInPeriod != null) {
			params.put("startInPeriod", startInPeriod);
		} else {
			params.put("startInPeriod", "");
		}
		params.put("finishInLocation", finishInLocation);
		// The finish point follows the same rule as the start point: both coordinates must be
		// non-zero or both go out empty.
		if (finishInLatitude != 0 && finishInLongitude != 0) {
			params.put("finishInLatitude", finishInLatitude);
			params.put("finishInLongitude", finishInLongitude);
		} else {
			params.put("finishInLatitude", "");
			params.put("finishInLongitude", "");
		}
		params.put("finishInLocationName", finishInLocationName);
		if (finishInAt != null) {
			params.put("finishInAt", finishInAt);
		} else {
			params.put("finishInAt", "");
		}
		if (finishInPeriod != null) {
			params.put("finishInPeriod", finishInPeriod);
		} else {
			params.put("finishInPeriod", "");
		}

		AsyncRestClient.getInstance().post(context, "journey/card/create:do",
				params, true, new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						// The refresh again uses journey.id, because the created card's id is only
						// known from the response.
						JourneyDataHelper.parseJourneyFromResponse(context, cleanResponse(jsonObject), journey.id);
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});
	}

	/**
	 * Also carries the "startInPlace" and "finishInPlace" ids plus cost, status, description and
	 * url. No "properties[]" field is sent, but "update[]" is.
	 */
	public static void updateRentalCard(final Context context,
			final Journey journey, Card card, int startDay, int finishDay,
			String transportMode, String startInLocation,
			String startInPlaceId, double startInLatitude,
			double startInLongitude, String startInLocationName,
			String startInAt, String startInPeriod, String finishInLocation,
			String finishInPlaceId, double finishInLatitude,
			double finishInLongitude, String finishInLocationName,
			String finishInAt, String finishInPeriod, String cost,
			int costCurrency, String status, String description, String url,
			final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.put("id", card.id);
		// The whole day range is resent on each update, so every day flag is rewritten, not just
		// the ones that changed.
		addDateParams(params, startDay, finishDay, journey.days, false);
		params.put("transportMode", transportMode);
		params.put("startInLocation", startInLocation);
		if (startInPlaceId != null) {
			params.put("startInPlace", startInPlaceId);
		} else {
			params.put("startInPlace", "");
		}
		if (startInLatitude != 0 && startInLongitude != 0) {
			params.put("startInLatitude", startInLatitude);
			params.put("startInLongitude", startInLongitude);
		} else {
			params.put("startInLatitude", "");
			params.put("startInLongitude", "");
		}
		params.put("startInLocationName", startInLocationName);
		if (startInAt != null) {
			params.put("startInAt", startInAt);
		} else {
			params.put("startInAt", "");
		}
		if (startInPeriod != null) {
			params.put("startInPeriod", startInPeriod);
		} else {
			params.put("startInPeriod", "");
		}
		params.put("finishInLocation", finishInLocation);
		// A null finish place id becomes an empty "finishInPlace" field.
		if (finishInPlaceId != null) {
			params.put("finishInPlace", finishInPlaceId);
		} else {
			params.put("finishInPlace", "");
		}
		if (finishInLatitude != 0 && finishInLongitude != 0) {
			params.put("finishInLatitude", finishInLatitude);
			params.put("finishInLongitude", finishInLongitude);
		} else {
			params.put("finishInLatitude", "");
			params.put("finishInLongitude", "");
		}
		params.put("finishInLocationName", finishInLocationName);
		if (finishInAt != null) {
			params.put("finishInAt", finishInAt);
		} else {
			params.put("finishInAt", "");
		}
		if (finishInPeriod != null) {
			params.put("finishInPeriod", finishInPeriod);
		} else {
			params.put("finishInPeriod", "");
		}

		params.put("cost", cost);
		params.put("costCurrency", costCurrency);
		params.put("status", status);
		params.put("description", description);
		params.put("url", url);
		params.put("update[]", new HashSet<String>(Arrays.asList(new String[] {
				"days", "moments", "locations" })));

		AsyncRestClient.getInstance().post(context,
				"journey/card/update:do", params, true,
				new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						JourneyDataHelper.parseJourneyFromResponse(context, cleanResponse(jsonObject),journey.id);
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});
	}

	/**
	 * Carries four location groups (startIn, startOut, finishIn, finishOut). Each group has a
	 * location, coordinates, a name, a time and a period, followed by the round flag and the cost.
	 */
	public static void createTransportCard(final Context context,
			final Journey journey, int startDay, int finishDay,
			String transportMode, String startInLocation,
			double startInLatitude, double startInLongitude,
			String startInLocationName, String startInAt,
			String startInPeriod, String startOutLocation,
			double startOutLatitude, double startOutLongitude,
			String startOutLocationName, String startOutAt,
			String startOutPeriod, String finishInLocation,
			double finishInLatitude, double finishInLongitude,
			String finishInLocationName, String finishInAt,
			String finishInPeriod, String finishOutLocation,
			double finishOutLatitude, double finishOutLongitude,
			String finishOutLocationName, String finishOutAt,
			String finishOutPeriod, String transportRound, String cost,
			int costCurrency, final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.put("journey", journey.id);
		// The day flags are added before "type". The result is the same either way, since each
		// field is stored under its own key.
		addDateParams(params, startDay, finishDay, journey.days, false);
		params.put("type", "transport");
		params.put("transportMode", transportMode);
		params.put("startInLocation", startInLocation);
		if (startInLatitude != 0 && startInLongitude != 0) {
			params.put("startInLatitude", startInLatitude);
			params.put("startInLongitude", startInLongitude);
		} else {
			params.put("startInLatitude", "");
			params.put("startInLongitude", "");
		}
		params.put("startInLocationName", startInLocationName);
		if (startInAt != null) {
			params.put("startInAt", startInAt);
		} else {
			params.put("startInAt", "");
		}
		if (startInPeriod != null) {
			params.put("startInPeriod", startInPeriod);
		} else {
			params.put("startInPeriod", "");
		}
		params.put("startOutLocation", startOutLocation);
		// Each of the four groups applies its own both-non-zero coordinate test, so one group can
		// send coordinates while another sends blanks.
		if (startOutLatitude != 0 && startOutLongitude != 0) {
			params.put("startOutLatitude", startOutLatitude);
			params.put("startOutLongitude", startOutLongitude);
		} else {
			params.put("startOutLatitude", "");
			params.put("startOutLongitude", "");
		}
		params.put("startOutLocationName", startOutLocationName);
		if (startOutAt != null) {
			params.put("startOutAt", startOutAt);
		} else {
			params.put("startOutAt", "");
		}
		if (startOutPeriod != null) {
			params.put("startOutPeriod", startOutPeriod);
		} else {
			params.put("startOutPeriod", "");
		}

		params.put("finishInLocation", finishInLocation);
		if (finishInLatitude != 0 && finishInLongitude != 0) {
			params.put("finishInLatitude", finishInLatitude);
			params.put("finishInLongitude", finishInLongitude);
		} else {
			params.put("finishInLatitude", "");
			params.put("finishInLongitude", "");
		}
		params.put("finishInLocationName", finishInLocationName);
		if (finishInAt != null) {
			params.put("finishInAt", finishInAt);
		} else {
			params.put("finishInAt", "");
		}
		if (finishInPeriod != null) {
			params.put("finishInPeriod", finishInPeriod);
		} else {
			params.put("finishInPeriod", "");
		}
		params.put("finishOutLocation", finishOutLocation);
		if (finishOutLatitude != 0 && finishOutLongitude != 0) {
			params.put("finishOutLatitude", finishOutLatitude);
			params.put("finishOutLongitude", finishOutLongitude);
		} else {
			params.put("finishOutLatitude", "");
			params.put("finishOutLongitude", "");
		}
		params.put("finishOutLocationName", finishOutLocationName);
		if (finishOutAt != null) {
			params.put("finishOutAt", finishOutAt);
		} else {
			params.put("finishOutAt", "");
		}
		if (finishOutPeriod != null) {
			params.put("finishOutPeriod", finishOutPeriod);
		} else {
			params.put("finishOutPeriod", "");
		}
		// transportRound and cost are forwarded as raw strings without null substitution.
		params.put("transportRound", transportRound);
		params.put("cost", cost);
		params.put("costCurrency", costCurrency);

		AsyncRestClient.getInstance().post(context, "journey/card/create:do",
				params, true, new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						JourneyDataHelper.parseJourneyFromResponse(context, cleanResponse(jsonObject),journey.id);
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});

	}

	/**
	 * This is the widest update: a title, the four location groups each with a place id, the round
	 * flag, and cost, status, description and url. The card is identified by its id.
	 */
	public static void updateTransportCard(final Context context,
			final Journey journey, Card card, int startDay, int finishDay,
			String title, String transportMode, String startInLocation,
			String startInPlaceId, double startInLatitude,
			double startInLongitude, String startInLocationName,
			String startInAt, String startInPeriod, String startOutLocation,
			String startOutPlaceId, double startOutLatitude,
			double startOutLongitude, String startOutLocationName,
			String startOutAt, String startOutPeriod, String finishInLocation,
			String finishInPlaceId, double finishInLatitude,
			double finishInLongitude, String finishInLocationName,
			String finishInAt, String finishInPeriod,
			String finishOutLocation, String finishOutPlaceId,
			double finishOutLatitude, double finishOutLongitude,
			String finishOutLocationName, String finishOutAt,
			String finishOutPeriod, String transportRound, String cost,
			int costCurrency, String status, String description, String url,
			final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.put("id", card.id);
		addDateParams(params, startDay, finishDay, journey.days, false);

		params.put("title", title);
		params.put("transportMode", transportMode);

		// Within each group, time and period come before the location here. Field order does not
		// matter, since every field has its own key.
		if (startInAt != null) {
			params.put("startInAt", startInAt);
		} else {
			params.put("startInAt", "");
		}
		if (startInPeriod != null) {
			params.put("startInPeriod", startInPeriod);
		} else {
			params.put("startInPeriod", "");
		}
		params.put("startInLocation", startInLocation);
		if (startInPlaceId != null) {
			params.put("startInPlace", startInPlaceId);
		} else {
			params.put("startInPlace", "");
		}
		if (startInLatitude != 0 && startInLongitude != 0) {
			params.put("startInLatitude", startInLatitude);
			params.put("startInLongitude", startInLongitude);
		} else {
			params.put("startInLatitude", "");
			params.put("startInLongitude", "");
		}
		params.put("startInLocationName", startInLocationName);
		if (startOutAt != null) {
			params.put("startOutAt", startOutAt);
		} else {
			params.put("startOutAt", "");
		}
		if (startOutPeriod != null) {
			params.put("startOutPeriod", startOutPeriod);
		} else {
			params.put("startOutPeriod", "");
		}
		params.put("startOutLocation", startOutLocation);
		if (startOutPlaceId != null) {
			params.put("startOutPlace", startOutPlaceId);
		} else {
			params.put("startOutPlace", "");
		}
		if (startOutLatitude != 0 && startOutLongitude != 0) {
			params.put("startOutLatitude", startOutLatitude);
			params.put("startOutLongitude", startOutLongitude);
		} else {
			params.put("startOutLatitude", "");
			params.put("startOutLongitude", "");
		}
		params.put("startOutLocationName", startOutLocationName);
		if (finishInAt != null) {
			params.put("finishInAt", finishInAt);
		} else {
			params.put("finishInAt", "");
		}
		if (finishInPeriod != null) {
			params.put("finishInPeriod", finishInPeriod);
		} else {
			params.put("finishInPeriod", "");
		}
		params.put("finishInLocation", finishInLocation);
		if (finishInPlaceId != null) {
			params.put("finishInPlace", finishInPlaceId);
		} else {
			params.put("finishInPlace", "");
		}
		if (finishInLatitude != 0 && finishInLongitude != 0) {
			params.put("finishInLatitude", finishInLatitude);
			params.put("finishInLongitude", finishInLongitude);
		} else {
			params.put("finishInLatitude", "");
			params.put("finishInLongitude", "");
		}
		params.put("finishInLocationName", finishInLocationName);
		if (finishOutAt != null) {
			params.put("finishOutAt", finishOutAt);
		} else {
			params.put("finishOutAt", "");
		}
		if (finishOutPeriod != null) {
			params.put("finishOutPeriod", finishOutPeriod);
		} else {
			params.put("finishOutPeriod", "");
		}
		params.put("finishOutLocation", finishOutLocation);
		if (finishOutPlaceId != null) {
			params.put("finishOutPlace", finishOutPlaceId);
		} else {
			params.put("finishOutPlace", "");
		}
		if (finishOutLatitude != 0 && finishOutLongitude != 0) {
			params.put("finishOutLatitude", finishOutLatitude);
			params.put("finishOutLongitude", finishOutLongitude);
		} else {
			params.put("finishOutLatitude", "");
			params.put("finishOutLongitude", "");
		}
		params.put("finishOutLocationName", finishOutLocationName);
		params.put("transportRound", transportRound);

		// Lists four property names: start, finish, cost and transportMode.
		params.put("properties[]", new HashSet<String>(Arrays.asList(new String[] {
				"start", "finish", "cost","transportMode" })));
		params.put("cost", cost);
		params.put("costCurrency", costCurrency);
		params.put("status", status);
		params.put("description", description);
		params.put("url", url);
		// Here "update[]" also includes "round", on top of the days, moments and locations sent by
		// the other update methods.
		params.put("update[]", new HashSet<String>(Arrays.asList(new String[] {
				"days", "moments", "locations", "round" })));

		AsyncRestClient.getInstance().post(context,
				"journey/card/update:do", params, true,
				new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						// As in the other updates, the reply is parsed against journey.id, not
						// card.journeyId.
						JourneyDataHelper.parseJourneyFromResponse(context, cleanResponse(jsonObject),journey.id);
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});

	}

	/**
	 * The night-card flag is passed to addDateParams, so the last journey day is never flagged.
	 * Example: journey.days 4 with startDay 0 and finishDay 3 sends days[0]..days[2] as 1, and
	 * days[3] is absent.
	 */
	public static void createAccommodationCard(final Context context,
			final Journey journey, int startDay, int finishDay,
			String startInLocation, double startInLatitude,
			double startInLongitude, String startInLocationName, String cost,
			int costCurrency, String status, final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.put("journey", journey.id);
		addDateParams(params, startDay, finishDay, journey.days, true);
		params.put("type", "accommodation");
		// Cost, currency and status are sent at creation here, which the site, activity and rental
		// create calls do not do.
		params.put("cost", cost);
		params.put("costCurrency", costCurrency);
		params.put("status", status);
		params.put("startInLocation", startInLocation);
		if (startInLatitude != 0 && startInLongitude != 0) {
			params.put("startInLatitude", startInLatitude);
			params.put("startInLongitude", startInLongitude);
		} else {
			params.put("startInLatitude", "");
			params.put("startInLongitude", "");
		}
		params.put("startInLocationName", startInLocationName);

		AsyncRestClient.getInstance().post(context, "journey/card/create:do",
				params, true, new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						JourneyDataHelper.parseJourneyFromResponse(context, cleanResponse(jsonObject),journey.id);
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});
	}

	/**
	 * Updates an accommodation card with night-style day flags, a single start location and place,
	 * and cost, status, description and url.
	 */
	public static void updateAccommodationCard(final Context context,
			final Journey journey, Card card, int startDay, int finishDay,
			String startInLocation, String startInPlaceId,
			double startInLatitude, double startInLongitude,
			String startInLocationName, String cost, int costCurrency,
			String status, String description, String url,
			final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.put("id", card.id);

		// The properties[] set names title, days, cost and status.
		params.put("properties[]", new HashSet<String>(Arrays.asList(new String[] {
				"title", "days", "cost","status"})));
		params.put("startInLocation", startInLocation);
		if (startInPlaceId != null) {
			params.put("startInPlace", startInPlaceId);
		} else {
			params.put("startInPlace", "");
		}
		if (startInLatitude != 0 && startInLongitude != 0) {
			params.put("startInLatitude", startInLatitude);
			params.put("startInLongitude", startInLongitude);
		} else {
			params.put("startInLatitude", "");
			params.put("startInLongitude", "");
		}
		params.put("startInLocationName", startInLocationName);
		// Uses the night adjustment as the create call does, so an update drops the same last-day
		// flag.
		addDateParams(params, startDay, finishDay, journey.days, true);
		params.put("cost", cost);
		params.put("costCurrency", costCurrency);
		params.put("status", status);
		params.put("description", description);
		params.put("url", url);
		params.put("update[]", new HashSet<String>(Arrays.asList(new String[] {
				"days", "moments", "locations" })));
		AsyncRestClient.getInstance().post(context,
				"journey/card/update:do", params, true,
				new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						JourneyDataHelper.parseJourneyFromResponse(context, cleanResponse(jsonObject),journey.id);
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});

	}
	
	/**
	 * Reports through AfterAction, whose failed() takes no argument, so callers cannot tell the
	 * error kinds apart. The context is only needed for the post call, so it is not final.
	 */
	public static void deleteJourney(Context context, final int journeyId, final AfterAction afterAction) {
		RequestParams params = new RequestParams();
		params.put("id", journeyId);
		AsyncRestClient.getInstance().post(context,
				"journey/update:doDelete", params, true,
				new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						// Clears the cached journey row and then the cards, nights, crossroads and
						// currencies stored under the same journey id, before telling the caller.
						// The response body is not parsed.
						CacheDatabaseHelper.getInstance().deleteJourneyById(journeyId);
						CacheDatabaseHelper.getInstance().deleteCardByJourney(journeyId);
						CacheDatabaseHelper.getInstance().deleteNightByJourney(journeyId);
						CacheDatabaseHelper.getInstance().deleteCrossroadByJourney(journeyId);
						CacheDatabaseHelper.getInstance().deleteCurrencyByJourney(journeyId);
						afterAction.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						// Every failure path ends in the same argument-less failed() call after
						// the base handler has run.
						afterAction.failed();
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterAction.failed();
					}

					@Override
					protected void handleWenutsServerConnectionError(
							int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterAction.failed();
					}
				});
	}
	
	/**
	 * "id" here is the journey id, not a card id. Values are added as strings with add() rather
	 * than put().
	 */
	public static void deleteDay(final Context context, final int journeyId, int dayToDelete,
			final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.add("id", String.valueOf(journeyId));
		params.add("day", String.valueOf(dayToDelete));
		
		AsyncRestClient.getInstance().post(context, "journey/day/update:doDelete", params, true,
				new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						// The server reply reflects the journey after the day removal, so it is
						// parsed against the same journeyId.
						JourneyDataHelper.parseJourneyFromResponse(context, cleanResponse(jsonObject),journeyId);						
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});
	}
	
	/**
	 * A non-negative dayToReplace selects the replace endpoint and sends that day. Any negative
	 * value appends a new day with only the journey id. Example: -1 posts to
	 * "journey/update:addDay" and 2 posts to "journey/day/update:doReplace" with day=2.
	 */
	public static void addDay(final Context context, final int journeyId, int dayToReplace,
			final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		params.add("id", String.valueOf(journeyId));
		// The add endpoint is the default and is overwritten only inside the branch below.
		String requestUrl = "journey/update:addDay";
		if(dayToReplace >= 0) {
			params.add("day", String.valueOf(dayToReplace));
			requestUrl = "journey/day/update:doReplace";
		}
		AsyncRestClient.getInstance().post(context, requestUrl, params, true,
				new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						JourneyDataHelper.parseJourneyFromResponse(context, cleanResponse(jsonObject),journeyId);						
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});
	}
	
	/**
	 * Moves one card, identified by cardId, from fromDay/fromPositionInDay to
	 * toDay/toPositionInDay. The property string is forwarded unchanged. journeyId is used only to
	 * parse the reply.
	 */
	public static void swapCards(final Context context, final int journeyId, int cardId, String property, 
			int toDay, int toPositionInDay, int fromDay, int fromPositionInDay, final AfterRequest afterRequest) {
		RequestParams params = new RequestParams();
		// "id" is the card id here, while the day endpoints put the journey id in the same field.
		params.add("id", String.valueOf(cardId));
		params.add("property", property);
		params.add("toDay", String.valueOf(toDay));
		params.add("toPosition", String.valueOf(toPositionInDay));
		params.add("fromDay", String.valueOf(fromDay));
		params.add("fromPosition", String.valueOf(fromPositionInDay));
		// Logs every parameter at debug level under the tag "RenraTix" before the request is sent.
		Log.d("RenraTix", "Params for swap:" + params.toString());
		AsyncRestClient.getInstance().post(context, "journey/card/update:doMove", params, true,
				new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject jsonObject)
							throws JSONException {
						// A successful move is parsed against journeyId before the caller is told.
						// Callbacks fail with -1, a status code or an error type, as in the card
						// methods.
						JourneyDataHelper.parseJourneyFromResponse(context, cleanResponse(jsonObject),journeyId);						
						afterRequest.succeeded();
					}

					@Override
					protected void handleFunctionalError(
							ServerErrorMessage[] errorMessages) {
						super.handleFunctionalError(errorMessages);
						afterRequest.failed(-1);
					}

					@Override
					protected void handleTechnicalError(int statusCode) {
						super.handleTechnicalError(statusCode);
						afterRequest.failed(statusCode);
					}

					@Override
					protected void handleWenutsServerConnectionError(int errorType) {
						super.handleWenutsServerConnectionError(errorType);
						afterRequest.failed(errorType);
					}
				});
	}

}
