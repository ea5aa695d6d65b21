/*
 * Holds one traveler's personal and ID details as strings, with id -1 and empty strings meaning
 * unset.
 */
package com.norlavex.admin.entity.order;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TouristEntity implements Serializable {

	public int 		id;
	public String 	surname;
	public String 	firstname;
	public String 	gender;
	public String 	birthday;
	public String 	idtype;
	public String 	idno;
	public String	idpic;
	public String   contact;

	public TouristEntity() {
		id = -1;
		surname 	= "";
		firstname 	= "";
		gender 	= "";
		birthday = "";
		idtype = "";
		idno 	= "";
		idpic 	= "";
		contact = "";
	}

	/**
	 * id is never read here and keeps its earlier value. surname comes from "lastname" and
	 * birthday from "dob". Every other field defaults to an empty string when missing.
	 */
	public void decode(JSimpleJSONObject obj) {
		firstname = obj.getString("firstname", "");
		surname   = obj.getString("lastname", "");
		gender = obj.getString("gender", "");
		birthday = obj.getString("dob", "");
		idtype 	= obj.getString("id_type", "");
		idno 	= obj.getString("id_no", "");
		idpic 	= obj.getString("id_imgkey", "");
		contact = obj.getString("contact", "");
	}
}
