/*
 * Aggregates an order from a single JSON object: basic header, a product snapshot, traveler,
 * insurance and coupon lists, and the price summary. decode fans out to each part's own decode.
 * Each list is cleared and rebuilt on every call.
 */
package com.norlavex.admin.entity.order;

import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.entity.product.SnapshotDetailsEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderDetailsEntity implements Serializable {

	public OrderBasicEntity basic;
	public SnapshotDetailsEntity snapshot;
	public List<TouristEntity> 		tourists;
	public List<OrderInsuranceEntity> insurances;
	public List<CouponEntity> coupons;
	public OrderPriceEntity price;

	public OrderDetailsEntity() {
		basic 	  = new OrderBasicEntity();
		snapshot  = new SnapshotDetailsEntity();
		tourists  = new ArrayList<TouristEntity>();
		insurances = new ArrayList<OrderInsuranceEntity>();
		coupons = new ArrayList<CouponEntity>();
		price     = new OrderPriceEntity();
	}

	public void decode(JSimpleJSONObject obj) {
		// basic reads the same top-level object, not a nested one.
		basic.decode(obj);
		JSimpleJSONArray productArray = obj.getJSONArray("products");
		// only the first product is used as the snapshot
		if(productArray.getSize() > 0) {
			// With no products, snapshot keeps whatever an earlier decode or the constructor left
			// in it.
			snapshot.decode(productArray.getJSONObject(0));
		}

		// Clearing first makes a repeated decode replace the travelers instead of appending
		// duplicates. The same applies to insurances and coupons below.
		tourists.clear();
		JSimpleJSONArray touristArray = obj.getJSONArray("travelers");
		for(int i = 0; i < touristArray.getSize(); i++) {
			TouristEntity tourist = new TouristEntity();
			tourist.decode(touristArray.getJSONObject(i));
			tourists.add(tourist);
		}

		insurances.clear();
		JSimpleJSONArray insuranceArray = obj.getJSONArray("insurance");
		for(int i = 0; i < insuranceArray.getSize(); i++) {
			OrderInsuranceEntity insurance = new OrderInsuranceEntity();
			insurance.decode(insuranceArray.getJSONObject(i));
			insurances.add(insurance);
		}

		coupons.clear();
		JSimpleJSONArray couponsArray = obj.getJSONArray("coupons");
		for(int i = 0; i < couponsArray.getSize(); i++) {
			CouponEntity couponEntity = new CouponEntity();
			couponEntity.decode(couponsArray.getJSONObject(i));
			coupons.add(couponEntity);
		}

		// This is the same "price" object that basic reads order_price_raw from. Here its summary
		// totals are taken instead.
		price.decode(obj.getJSONObject("price"));
	}

}
