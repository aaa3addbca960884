package biz.renretec.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A LinearLayout that shows every row of an adapter, for short lists inside a scrolling screen. A
 * click on a row reaches the item click listener with the row view.
 */
public class AdapterLinearLayout extends LinearLayout {

    private View.OnClickListener onItemClickListener;

    public AdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, this);
            row.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            });
            addView(row);
        }
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        onItemClickListener = listener;
    }
}
