/*
 * Adapts a list of TpsMessageInfo entries to rows of a list view. getView builds a new
 * TpsMessageInfoView for each position, stores the entry on it and then calls init. init inflates
 * tps_message_item into the row and fills in the date, three message texts and the parent
 * signature label. The inflater is created on first use and kept in the adapter field, so later
 * rows reuse it. getList returns the list passed to the constructor.
 */
package com.valtetro.tpsmessage.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtetro.tpsmessage.info.TpsMessageInfo;

import java.util.ArrayList;
import java.util.List;

import mo.free.momonote.R;

public class TpsMessageAdapter extends ArrayAdapter<TpsMessageInfo> {

    LayoutInflater mInflater;
    private List<TpsMessageInfo> al = new ArrayList<TpsMessageInfo>();

    public TpsMessageAdapter(Context context, List<TpsMessageInfo> al) {
        super(context, 0, al);
        this.al = al;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused, so every call inflates a fresh row. init runs again here
        // because the constructor's own init call still sees a null tpsMessageInfo and does
        // nothing.
        TpsMessageInfoView view = new TpsMessageInfoView(getContext());
        view.tpsMessageInfo = al.get(position);
        view.init();
        return view;

    }

    public List<TpsMessageInfo> getList() {
        return al;
    }

    private class TpsMessageInfoView extends LinearLayout {
        /**
         * Must be set before init is called; while it is null, init leaves the row empty.
         */
        public TpsMessageInfo tpsMessageInfo;

        public TpsMessageInfoView(Context context) {
            super(context);
            init();
        }

        public TpsMessageInfoView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public void init() {
            if (tpsMessageInfo != null) {
                if (mInflater == null) {
                    mInflater = LayoutInflater.from(getContext());
                }
                // attachToRoot is true, so the inflated layout becomes a child of this view and
                // the findViewById calls below search it.
                mInflater.inflate(R.layout.tps_message_item, this, true);

                TextView date = (TextView) findViewById(R.id.mo_mo_post_it_message_date);
                // Month and day below 10 get a leading zero, so month 3 and day 7 appear as "03"
                // and "07".
                date.setText(DateUtility.getDateString(tpsMessageInfo.year,
                        tpsMessageInfo.month, tpsMessageInfo.day));

                TextView tMessage = (TextView) findViewById(R.id.mo_mo_post_it_message_tMessage);
                // A null text shows the message_empty string rather than a blank field; the next
                // two texts use the same fallback.
                if (tpsMessageInfo.gettMessage() != null) {
                    tMessage.setText(tpsMessageInfo.gettMessage());
                } else {
                    tMessage.setText(getContext().getString(R.string.message_empty));
                }

                TextView pMessage = (TextView) findViewById(R.id.mo_mo_post_it_message_pMessage);
                if (tpsMessageInfo.getpMessage() != null) {
                    pMessage.setText(tpsMessageInfo.getpMessage());
                } else {
                    pMessage.setText(getContext().getString(R.string.message_empty));
                }

                TextView sMessage = (TextView) findViewById(R.id.mo_mo_post_it_message_sMessage);
                if (tpsMessageInfo.getsMessage() != null) {
                    sMessage.setText(tpsMessageInfo.getsMessage());
                } else {
                    sMessage.setText(getContext().getString(R.string.message_empty));
                }

                TextView hasSignature = (TextView) findViewById(R.id.mo_mo_post_it_message_has_signature);
                if (tpsMessageInfo.hasParentSignuate()) {
                    hasSignature.setText(getContext().getString(R.string.parent_sign));
                } else {
                    hasSignature.setText(getContext().getString(R.string.no_parent_sign));
                }

            }
        }

    }

    /**
     * Clears the backing list and then drops the reference, so getList returns null afterwards.
     */
    public void removeAllDate() {
        al.clear();
        al = null;
    }

}
