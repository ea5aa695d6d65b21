/*
 * Holds one review of a tour decoded from JSON and exposes it through getters. decode reads the
 * reviewer from evaluate_by, the score, a list of comments and the review pictures. The getters
 * then pick comments by position and join each image category and key into a cat/key path.
 * raterName, raterImageCat, raterImageKey and comments start as null, unlike the other fields, and
 * stay null until decode sets them.
 */
package com.norlavex.admin.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TourRatingEntity implements Serializable {
    private int id = -1;
    private String date = "";
    private String raterName;
    private String raterImageCat;
    private String raterImageKey;
    private float score = -1;
    private List<String> comments;
    private String imageCat = "";
    private List<String> imageKeys = new ArrayList<>();

    public void decode(JSimpleJSONObject obj) {
        id = obj.getInteger("id", -1);
        date = obj.getString("evaluate_dt", "");
        // Reviewer
        JSimpleJSONObject rater = obj.getJSONObject("evaluate_by");
        // The reviewer and its profile image are read only when non-null; otherwise the rater
        // fields keep their prior values.
        if (rater != null) {
            raterName = rater.getString("nickname", "N/A");
            JSimpleJSONObject image = rater.getJSONObject("profile_img");
            if (image != null) {
                raterImageCat = image.getString("cat", "");
                raterImageKey = image.getString("image_key", "");
            }
        }
        score = obj.getFloat("rating", -1);
        // The comment getters below read this list at positions 0 to 4.
        comments = obj.getJSONArray("comments").toStringArray();
        // Pictures
        JSimpleJSONObject image = obj.getJSONObject("image");
        if (image != null) {
            imageCat = image.getString("cat", "");
            imageKeys = image.getJSONArray("keys").toStringArray();
        }
    }

    public String getDate() {
        return date;
    }

    public String getRaterName() {
        return raterName;
    }

    public String getRaterImage() {
        // Joins category and key with a slash; when both are still null, Java string concatenation
        // gives "null/null".
        return raterImageCat + "/" + raterImageKey;
    }

    public float getScore() {
        return score;
    }

    public String getCommentOverall() {
        // Each comment getter returns the entry at its position when the list is long enough, else
        // an empty string; with two comments, getCommentItinerary returns "".
        return comments != null && comments.size() >= 1 ? comments.get(0) : "";
    }

    public String getCommentGuider() {
        return comments != null && comments.size() >= 2 ? comments.get(1) : "";
    }

    public String getCommentItinerary() {
        return comments != null && comments.size() >= 3 ? comments.get(2) : "";
    }

    public String getCommentDinner() {
        return comments != null && comments.size() >= 4 ? comments.get(3) : "";
    }

    public String getCommentTransport() {
        return comments != null && comments.size() >= 5 ? comments.get(4) : "";
    }

    public int getImageCount() {
        return imageKeys.size();
    }

    /**
     * Builds a new list on each call, prefixing every key with imageCat and a slash, so cat "rate"
     * and key "k1" give "rate/k1".
     */
    public List<String> getImages() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < imageKeys.size(); ++i) {
            result.add(imageCat + "/" + imageKeys.get(i));
        }
        return result;
    }
}
