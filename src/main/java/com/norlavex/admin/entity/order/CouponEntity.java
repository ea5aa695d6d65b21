/*
 * Holds one coupon's code, name and date strings. decode fills them from a JSON object and
 * read-only getters expose them. Every field starts empty, and decode overwrites all five, using
 * an empty string for any key that is missing or null. A coupon decoded twice therefore keeps
 * nothing from its first decode.
 */
package com.norlavex.admin.entity.order;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class CouponEntity implements Serializable {

	private String code;
	private String name;
	private String expiry_dt;
	private String import_dt;
	private String redeem_dt;

	public CouponEntity() {
		code 	 = "";
		name 	 = "";
		expiry_dt = "";
		import_dt = "";
		redeem_dt = "";
	}

	public void decode(JSimpleJSONObject obj) {
		code 	= obj.getString("code", "");
		name 	= obj.getString("name", "");
		expiry_dt = obj.getString("expiry_dt", "");
		import_dt = obj.getString("import_dt", "");
		redeem_dt = obj.getString("redeem_dt", "");
	}

	public String getCode() { return code; }
	public String getName() { return name; }
	public String getImportDate() { return import_dt; }
	public String getExpiryDate() { return expiry_dt; }
	public String getRedeemDate() { return redeem_dt; }
}
