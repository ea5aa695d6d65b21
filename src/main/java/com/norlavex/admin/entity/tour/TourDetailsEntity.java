/*
 * Holds the full details of a tour decoded from a product JSON object. decode reads the summary
 * and the agent from the nested base object. It then rebuilds the terms, itinerary, price and
 * image lists from their arrays, handing each element to its own entity's decode. Each list is
 * cleared before it is refilled, so a reused instance holds only the latest decode.
 */
package com.norlavex.admin.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TourDetailsEntity implements Serializable {
    public int id = -1;
    public int numDays = -1;
    public String type = "";
    public String code = "";
    public String name = "";
    public String keyword = "";

    public String descShort = "";
    public String descLong = "";
    public TourAgentEntity agent = new TourAgentEntity();

    public List<TourTermsEntity> terms = new ArrayList<>();
    public List<TourImageEntity> images = new ArrayList<>();
    public List<TourPriceEntity> prices = new ArrayList<>();
    public List<TourItineraryEntity> itineraries = new ArrayList<>();

    public void decode(JSimpleJSONObject obj) {
        id = obj.getInteger("id", -1);
        JSimpleJSONObject base = obj.getJSONObject("base");
        numDays = base.getInteger("num_days", -1);
        type = base.getString("type", "");
        code = base.getString("code", "");
        name = base.getString("name_zh_CN", "");
        keyword = base.getString("keywords", "");
        // descShort comes from base.description, whereas ProductBasicEntity reads short_desc.
        descShort = base.getString("description", "");
        descLong = base.getString("description_long", "");
        agent.decode(base.getJSONObject("agent"));

        terms.clear();
        // Terms are read from base.general_terms, while itinerary, price and image sit at the top
        // level of obj.
        JSimpleJSONArray termsArray = base.getJSONArray("general_terms");
        for (int i = 0; i < termsArray.getSize(); ++i) {
            TourTermsEntity term = new TourTermsEntity();
            term.decode(termsArray.getJSONObject(i));
            terms.add(term);
        }

        itineraries.clear();
        JSimpleJSONArray itiArray = obj.getJSONArray("itinerary");
        for (int i = 0; i < itiArray.getSize(); ++i) {
            TourItineraryEntity iti = new TourItineraryEntity();
            iti.decode(itiArray.getJSONObject(i));
            itineraries.add(iti);
        }

        prices.clear();
        JSimpleJSONArray priceArray = obj.getJSONArray("price");
        for (int i = 0; i < priceArray.getSize(); ++i) {
            TourPriceEntity price = new TourPriceEntity();
            price.decode(priceArray.getJSONObject(i));
            prices.add(price);
        }

        images.clear();
        JSimpleJSONObject imageObj = obj.getJSONObject("image");
        // All images share the single cat of the image object, with "product" as the fallback.
        String cat = imageObj.getString("cat", "product");
        JSimpleJSONArray imageArray = imageObj.getJSONArray("all");
        for (int i = 0; i < imageArray.getSize(); ++i) {
            TourImageEntity image = new TourImageEntity();
            image.decode(cat, imageArray.getJSONObject(i));
            // Entries flagged as thumbnails are skipped, so three entries with one thumbnail give
            // two images.
            if (!image.thumb) {
                images.add(image);
            }
        }
    }
}
