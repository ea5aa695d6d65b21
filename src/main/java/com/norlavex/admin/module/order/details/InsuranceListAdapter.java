/*
 * Supplies insurance-option rows, each showing plan name, price and a check icon, plus two buttons
 * that open the plan's coverage or spec page in WebURLActivity. update takes a list and marks each
 * option whose option_id appears in the picked list given to the constructor; pick toggles one
 * option; getPickedInsurance and checkPickedChanges read the picked flags back. The picked state
 * lives on the OrderInsuranceEntity objects themselves, so a caller holding the same list sees the
 * changes made here.
 */
package com.norlavex.admin.module.order.details;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.order.OrderInsuranceEntity;
import com.norlavex.admin.system.activity.WebURLActivity;

import java.util.ArrayList;
import java.util.List;

public class InsuranceListAdapter extends BaseAdapter {


    private LayoutInflater create_inflate;

    private Context ct;
    /**
     * Ids of options to preselect. The constructor replaces this with the caller's list, which
     * update reads but nothing here changes.
     */
    private ArrayList<Integer> picked = new ArrayList<Integer>();
    private List<OrderInsuranceEntity> insurances = new ArrayList<OrderInsuranceEntity>();

    public InsuranceListAdapter(Context ct, ArrayList<Integer> picked) {
        this.create_inflate = LayoutInflater.from(ct);
        this.ct = ct;
        this.picked = picked;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = create_inflate.inflate(R.layout.li_order_insurance, null);
            holder.name = (TextView) view.findViewById(R.id.order_insurance_listitem_name);
            holder.price = (TextView) view.findViewById(R.id.order_insurance_listitem_price);
            holder.coverage = (Button) view.findViewById(R.id.order_insurance_listitem_coverage);
            holder.spec = (Button) view.findViewById(R.id.order_insurance_listitem_spec);
            holder.picked = (ImageView) view.findViewById(R.id.order_insurance_listitem_picked);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The listeners below capture this row's entity, so a recycled view gets new listeners for
        // its new entity each time it is bound.
        final OrderInsuranceEntity insurance = insurances.get(i);

        holder.name.setText(insurance.plan_name);
        holder.price.setText(ct.getString(R.string.common_price_unit, insurance.price));
        // GONE rather than INVISIBLE, so an unpicked row gives up the icon's space.
        holder.picked.setVisibility(insurance.picked ? View.VISIBLE : View.GONE);
        holder.coverage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ct, WebURLActivity.class);
                it.putExtra("web_url", insurance.coverage_url);
                it.putExtra("web_name", ct.getString(R.string.app_name));
                ct.startActivity(it);
            }
        });

        holder.spec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ct, WebURLActivity.class);
                it.putExtra("web_url", insurance.spec_url);
                it.putExtra("web_name", ct.getString(R.string.app_name));
                ct.startActivity(it);
            }
        });

        return view;
    }

    public void update(List<OrderInsuranceEntity> inputs) {
        // Keeps the caller's list, not a copy, so the marks set below land on the caller's
        // entities.
        this.insurances = inputs;

        for(int i=0; i<insurances.size(); i++) {
            // Only ever sets a flag to true: an option already marked stays marked even if its id
            // is not in picked. With picked [4] and options 2, 4 and 6, only option 4 is newly
            // marked.
            if (picked.contains(insurances.get(i).option_id)) {
                insurances.get(i).picked = true;
            }
        }

        notifyDataSetChanged();
    }

    public void pick(int index) {
        // Flips one option, so two calls on the same index restore it; an index outside 0..size-1
        // throws.
        insurances.get(index).picked = !insurances.get(index).picked;

        notifyDataSetChanged();
    }

    // true when the picked options differ from the given original selection
    public boolean checkPickedChanges(ArrayList<Integer> original) {
        // Counts the picked options so that, after the loop, an original option that was unpicked
        // can still be detected.
        int count = 0;

        for (OrderInsuranceEntity insurance : insurances) {

            if (insurance.picked) {
                count++;
                if (!original.contains(insurance.option_id)) {
                    return true;
                }

            }
        }

        // Reached only when every picked id is in original, so differing sizes mean an original id
        // is no longer picked. With original [3,5] and only 3 picked, count is 1 and the result is
        // true; a duplicate id in original also makes the sizes differ.
        return original.size() != count;
    }

    public List<Integer> getPickedInsurance() {
        // Ids come out in list order; an empty result means nothing is picked.
        List<Integer> ret = new ArrayList<>();

        for(OrderInsuranceEntity insurance : insurances) {
            if (insurance.picked) {
                ret.add(insurance.option_id);
            }
        }

        return ret;
    }

    @Override
    public int getCount() {
        return insurances.size();
    }

    @Override
    public OrderInsuranceEntity getItem(int i) {
        return insurances.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever update replaces the list.
        return i;
    }

    static class ViewHolder {
        private TextView name;
        private TextView price;
        private Button coverage;
        private Button spec;
        private ImageView picked;
    }
}
