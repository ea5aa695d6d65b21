/*
 * Supplies one row per tourist, showing name, gender, birthday, ID type and number, and contact.
 * When a tourist has an ID picture, the row shows an uploaded icon that opens the picture full
 * screen in FullImageActivity. The picture URL is built from the API root, the tourist's picture
 * name and a pass made from the order code, the signed-in account's id and the start of its token.
 * update sets both the list and the order code, so it must run before rows are bound for the pass
 * to carry the right code.
 */
package com.norlavex.admin.module.order.details;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.order.TouristEntity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.system.activity.FullImageActivity;

import java.util.ArrayList;
import java.util.List;

public class TouristListAdapter extends BaseAdapter {
    private LayoutInflater create_inflate;

    private Context ct;
    private List<TouristEntity> tourists = new ArrayList<TouristEntity>();
    /**
     * Empty until update runs; each picture pass includes it.
     */
    private String orderCode = "";

    private TTAdminAccount account;

    public TouristListAdapter(Context ct) {
        this.ct = ct;
        this.create_inflate = LayoutInflater.from(ct);

        // The account object is fetched once here, but its id and token are read again each time a
        // row is bound.
        this.account = TTAdminAccount.getInstance(ct);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = create_inflate.inflate(R.layout.li_tourist_default, null);
            holder.tvName = (TextView) view.findViewById(R.id.tourist_item_name);
            holder.tvGender = (TextView) view.findViewById(R.id.tourist_item_gender);
            holder.tvBirthday = (TextView) view.findViewById(R.id.tourist_item_birthday);
            holder.tvIDType = (TextView) view.findViewById(R.id.tourist_item_idtype);
            holder.tvIDNo = (TextView) view.findViewById(R.id.tourist_item_idno);
            holder.tvContact = (TextView) view.findViewById(R.id.tourist_item_contact);
            holder.ivIDPic = (ImageView) view.findViewById(R.id.tourist_item_idpic);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        TouristEntity tourist = tourists.get(i);

        // The surname comes first, separated from the first name by one space.
        holder.tvName.setText(tourist.surname + " " + tourist.firstname);
        // Any gender value other than "M", including an empty one, shows the female label.
        holder.tvGender.setText(tourist.gender.equals("M") ? ct.getString(R.string.common_gender_m) : ct.getString(R.string.common_gender_f));
        holder.tvBirthday.setText(tourist.birthday);
        holder.tvIDType.setText(ct.getString(R.string.tourist_id) + tourist.idtype);
        holder.tvIDNo.setText(tourist.idno);
        holder.tvContact.setText(ct.getString(R.string.tourist_contract) + tourist.contact);

        // A row whose tourist has no picture hides the icon, as the layout starts it.
        if ((tourist.idpic != null) && (tourist.idpic.length() > 0)) {
            holder.ivIDPic.setVisibility(View.VISIBLE);
            holder.ivIDPic.setImageResource(R.mipmap.icon_passport_uploaded);

            final String token = account.getToken();
            // A token shorter than ten characters gets no click listener, because substring(0, 10)
            // needs ten characters; the icon still shows.
            if (token.length() >= 10) {
                // image access pass: order code, account id and token prefix
                final String pass = orderCode + "-" + account.getID() + "-" + token.substring(0, 10);
                // The URL joins the root address, the picture-load path, the picture name, a slash
                // and the pass. With order code A1, account id 7 and a token starting abcdefghij,
                // the pass is A1-7-abcdefghij.
                final String url = HttpRequestHelper.getRootHttp(ct) + ct.getString(R.string.api_order_traveller_pic_load_agent) + tourist.idpic + "/" + pass;

                holder.ivIDPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(ct, FullImageActivity.class);
                        // The URL is fixed when the row is bound, so a later token change only
                        // takes effect after the row is bound again.
                        it.putExtra("image_url", url);
                        ct.startActivity(it);
                    }
                });
            }
        } else {
            holder.ivIDPic.setVisibility(View.GONE);
        }

        return view;
    }

    public void update(List<TouristEntity> tourists, String orderCode) {
        // Keeps the caller's list, not a copy.
        this.tourists = tourists;
        this.orderCode = orderCode;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tourists.size();
    }

    @Override
    public TouristEntity getItem(int i) {
        return tourists.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever update replaces the list.
        return i;
    }

    static class ViewHolder {
        private TextView tvName;
        private TextView tvGender;
        private TextView tvBirthday;
        private TextView tvIDType;
        private TextView tvIDNo;
        private TextView tvContact;
        private ImageView ivIDPic;
    }
}
