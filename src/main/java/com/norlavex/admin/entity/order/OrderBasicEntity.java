/*
 * Holds an order's header fields, read from the top-level order object plus its nested "info" and
 * "price.order_price_raw" objects. Integer flags and status use -1 as unset. translateStatus and
 * getStatusColor apply the same ordered checks: first missing traveler data, then confirmation,
 * then terms, and only after those the numeric status. This lets the label and its color resource
 * id stay aligned.
 */
package com.norlavex.admin.entity.order;

import android.content.Context;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;

import java.io.Serializable;

public class OrderBasicEntity implements Serializable {

	public String code;
	public String bound_type;
	public String date_s;
	public String date_e;
	public int    status;
	public int    terms_checked;
	public int    travelers_uploaded;
	public int    travelers_confirmed;
	public int    include_insurance;
	public int    channel;

	public String order_name;
	public String order_documentno;
	public String agent_documentno;
	public String create_dt;

	public String order_currency;
	public String order_price;


	public OrderBasicEntity() {
		code  	   = "";
		bound_type = "";
		date_s 	   = "";
		date_e 	   = "";
		status	   = -1;
		terms_checked 		= -1;
		travelers_uploaded 	= -1;
		travelers_confirmed = -1;
		include_insurance 	= -1;
		channel 			= -1;

		order_name 		= "";
		order_documentno 	= "";
		agent_documentno 	= "";
		create_dt 		= "";
		order_currency 	= "";
		order_price 		= "";
	}

	public void decode(JSimpleJSONObject obj) {
		code    	= obj.getString("code", "");
		bound_type 	= obj.getString("bound_type", "");
		// date_s and date_e come from departure_dt and return_dt.
		date_s		= obj.getString("departure_dt", "");
		date_e		= obj.getString("return_dt", "");
		status		= obj.getInteger("status", -1);
		terms_checked 			= obj.getInteger("terms_checked", -1);
		travelers_uploaded 		= obj.getInteger("travelers_uploaded", -1);
		travelers_confirmed 	= obj.getInteger("travelers_confirmed", -1);
		include_insurance 		= obj.getInteger("include_insurance", -1);
		channel 				= obj.getInteger("channel", -1);

		JSimpleJSONObject info 	= obj.getJSONObject("info");
		order_name 		= info.getString("order_name", "");
		order_documentno 	= info.getString("order_documentno", "");
		agent_documentno 	= info.getString("agent_documentno", "");
		create_dt 		= info.getString("create_dt", "");

		// If "price" or its "order_price_raw" child is missing, each step yields an empty wrapper,
		// so the currency and price fields fall back to empty strings without throwing.
		JSimpleJSONObject price = obj.getJSONObject("price").getJSONObject("order_price_raw");
		order_currency 	= price.getString("currency", "");
		order_price 		= price.getString("price", "");
	}

	/**
	 * do/while(false) serves only as a block that break can leave early, so the first failing
	 * check wins. For example, travelers_uploaded 1, travelers_confirmed 0 and status 500 gives
	 * the tourist-confirm label, not on-trip. The unset value -1 counts as not done, because each
	 * test uses <= 0.
	 */
	public String translateStatus(Context ct) {
		String stStr = "";
		do {
			if (travelers_uploaded <= 0) {
				stStr = ct.getString(R.string.order_status_tourist_info);
				break;
			}
			if (travelers_confirmed <= 0) {
				stStr = ct.getString(R.string.order_status_tourist_confirm);
				break;
			}
			if (terms_checked <= 0) {
				stStr = ct.getString(R.string.order_status_contract);
				break;
			}
			// Any status below 200, including the unset -1, is shown as awaiting payment.
			if(status < 200) {
				stStr = ct.getString(R.string.order_status_payment);
				break;
			}
			switch(status) {
			case 200:
				stStr = ct.getString(R.string.order_status_payment_confirm);
				break;
			case 300:
			case 400:
				stStr = ct.getString(R.string.order_status_payment_done);
				break;
			case 500:
				stStr = ct.getString(R.string.order_status_on_trip);
				break;
			case 600:
				stStr = ct.getString(R.string.order_status_rating);
				break;
			case 700:
				stStr = ct.getString(R.string.order_status_rated);
				break;
			// Statuses at or above 200 that are not listed, such as 250, show the literal "N/A"
			// instead of a resource string.
			default:
				stStr = "N/A";
			}
		} while (false);
		return stStr;
	}

	/**
	 * Returns a color resource id, not a color value. Every path assigns one, so the initial 0 is
	 * never returned. Traveler and terms gaps map to alert, 700 maps to success, unlisted statuses
	 * map to app_theme, and the rest map to info.
	 */
	public int getStatusColor() {
		int color = 0;
		do {
			if (travelers_uploaded <= 0) {
				color = R.color.order_status_alert;
				break;
			}
			if (travelers_confirmed <= 0) {
				color = R.color.order_status_alert;
				break;
			}
			if (terms_checked <= 0) {
				color = R.color.order_status_alert;
				break;
			}
			if(status < 200) {
				color = R.color.order_status_info;
				break;
			}
			switch(status) {
				case 200:
					color = R.color.order_status_info;
					break;
				case 300:
				case 400:
					color = R.color.order_status_info;
					break;
				case 500:
					color = R.color.order_status_info;
					break;
				case 600:
					color = R.color.order_status_info;
					break;
				case 700:
					color = R.color.order_status_success;
					break;
				default:
					color = R.color.app_theme;
			}
		} while (false);
		return color;
	}
}
