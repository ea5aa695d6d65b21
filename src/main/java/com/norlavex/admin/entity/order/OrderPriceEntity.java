/*
 * Holds an order's price summary as strings, the order, insurance, coupon deduction and total.
 * Each amount defaults to "0.00".
 */
package com.norlavex.admin.entity.order;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class OrderPriceEntity implements Serializable {

	private String order;
	private String insurance;
	private String coupon;
	private String total;

	public OrderPriceEntity() {
		order 	  = "0.00";
		insurance = "0.00";
		coupon 	  = "0.00";
		total     = "0.00";
	}

	public void decode(JSimpleJSONObject obj) {
		// Missing or null keys fall back to "0.00" rather than empty, so callers can show these
		// amounts directly.
		order 	  = obj.getString("order_price", "0.00");
		insurance = obj.getString("insurance_price", "0.00");
		coupon 	  = obj.getString("coupon_deduction", "0.00");
		total     = obj.getString("total_price", "0.00");
	}

	public String getTotal() { return total; }
	public String getOrder() { return order; }
	public String getInsurance() { return insurance; }
	public String getCoupon() { return coupon; }
}
