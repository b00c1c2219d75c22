/*
 * Holds the caption view of a header row, found once so the adapter can set the header title on
 * each bind.
 */
package ru.rl.kidslabandroid.ble;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ru.rl.releonkidslab3.R;

class HeaderViewHolder extends RecyclerView.ViewHolder
{
    TextView caption;

    HeaderViewHolder(View view)
    {
        super(view);

        this.caption = (TextView) view.findViewById(R.id.text_caption);
    }
}
