/*
 * Holds one insurance option for an order: its agent, its plan, a price string and two document
 * URLs. -1 and empty strings mean unset. picked is never set by decode, so it stays false unless
 * changed elsewhere.
 */
package com.norlavex.admin.entity.order;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class OrderInsuranceEntity implements Serializable {

	public int option_id;
	public String bound_type;
	public int agent_id;
	public String agent_name;

	public int plan_id;
	public String plan_code;
	public String plan_name;
	public String price;

	public String coverage_url;
	public String spec_url;
	public boolean picked;

	public OrderInsuranceEntity() {
		option_id  = -1;
		bound_type = "";
		agent_id   = -1;
		agent_name = "";
		plan_id    = -1;
		plan_code  = "";
		plan_name  = "";
		price 	   = "";
		coverage_url = "";
		spec_url = "";
		picked = false;
	}

	public void decode(JSimpleJSONObject obj) {
		option_id  = obj.getInteger("option_id", -1);
		bound_type = obj.getString("bound_type", "");
		agent_id   = obj.getInteger("agent_id", -1);
		agent_name = obj.getString("agent_name", "");
		plan_id    = obj.getInteger("plan_id", -1);
		plan_code  = obj.getString("plan_code", "");
		plan_name  = obj.getString("plan_name", "");
		price 	   = obj.getString("price", "");
		// The URLs sit in a nested "resources" object. If it is absent, an empty wrapper is
		// returned and both URLs become empty strings.
		JSimpleJSONObject res = obj.getJSONObject("resources");
		coverage_url = res.getString("coverage", "");
		spec_url = res.getString("spec", "");
	}

}
