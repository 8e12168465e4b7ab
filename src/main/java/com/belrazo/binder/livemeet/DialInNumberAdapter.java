/*
 * Binds each dial-in TelephonyNumber to a dial_in_item row that shows its location and number.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages;

import java.util.List;

/**
 * Adapter of telephone numbers
 */
public class DialInNumberAdapter extends ArrayAdapter<BelrazoMessages.TelephonyNumber> {

    public DialInNumberAdapter(Context context, List<BelrazoMessages.TelephonyNumber> objects) {
        // Resource id 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BelrazoMessages.TelephonyNumber number = this.getItem(position);

        // A recycled row is reused as is; otherwise a new row is inflated without attaching it to
        // the parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.dial_in_item, parent, false);
        }

        TextView cityView = (TextView) convertView.findViewById(R.id.tv_location);
        TextView numberView = (TextView) convertView.findViewById(R.id.tv_number);
        cityView.setText(number.getLocation());
        numberView.setText(number.getNumber());

        return convertView;
    }
}
