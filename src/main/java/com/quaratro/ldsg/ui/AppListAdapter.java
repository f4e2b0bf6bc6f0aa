/*
 * Feeds a RecyclerView with one header view followed by one cell per app, each showing a name, an
 * icon and a check state. Position 0 always holds the header and app i sits at position i + 1, so
 * getItemViewType, onBindViewHolder and the span lookup all rely on that offset. Tapping a cell or
 * its checkbox flips the app's check flag. Turning an app on first asks the AppSelectionCallback
 * for notification access and stops if that access is missing. Each change that goes through is
 * saved through AppSettings, and nothing is shown until setHeaderView has been called.
 */
package com.quaratro.ldsg.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratro.ldsg.data.AppSettings;
import com.quaratro.ldsg.bean.AppInfo;
import com.quaratro.ldsg.pro.R;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {

    /**
     * Holds the views of one app cell, looked up once in the constructor so binding does not
     * search the view tree again.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView nameText;
        private ImageView iconView;
        private CheckBox checkBox;
        private FrameLayout checkBackground;

        public AppViewHolder(View itemView) {
            super(itemView);
            container  = itemView.findViewById(R.id.view_group);
            nameText = itemView.findViewById(R.id.tv_app_name);
            iconView = itemView.findViewById(R.id.img_app_icon);
            checkBox = itemView.findViewById(R.id.check_app);
            checkBackground = itemView.findViewById(R.id.check_bg);
        }
    }

    /**
     * Wraps the single header view passed to setHeaderView; it has no fields because the header's
     * widgets are wired by whoever supplied that view.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private LayoutInflater inflater;
    private View headerView;
    private List<AppInfo> apps;
    private AppSelectionCallback callback;
    private AppSettings settings;

    /**
     * Lets the host decide whether checking an app is allowed: the adapter asks
     * hasNotificationAccess before checking an app and then calls one of the other two methods
     * depending on the answer.
     */
    public interface AppSelectionCallback{
        boolean hasNotificationAccess();
        void enableNotificationFlash();
        void requestNotificationAccess();
    }

    /**
     * Announcing an insert at 0 makes the header appear, since getItemCount reports no items at
     * all while headerView is null.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyItemInserted(0);
    }

    public void setCallback(AppSelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * The context is cast to Activity to reach the Application for AppSettings, so passing any
     * other Context type throws ClassCastException.
     */
    public AppListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        settings = AppSettings.getInstance(((Activity) context).getApplication());
    }

    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 an app cell; onCreateViewHolder switches on the same two
        // values.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Every header holder wraps the same headerView instance rather than inflating a new
            // one.
            return new HeaderViewHolder(headerView);
        }
        return new AppViewHolder(inflater.inflate(R.layout.item_notification_app, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AppViewHolder) {
            // position 0 is taken by the header
            final AppInfo info = apps.get(position - 1);
            AppViewHolder viewHolder = (AppViewHolder) holder;
            viewHolder.nameText.setText(info.getName());
            viewHolder.iconView.setImageDrawable(info.getIcon());
            viewHolder.checkBox.setChecked(info.isCheck());
            viewHolder.checkBackground.setSelected(info.isCheck());
            viewHolder.container.setBackgroundColor(Color.parseColor(info.isCheck()? "#4C5B19D0": "#195B19D0"));
            // Tapping the cell and tapping the checkbox run the same logic: only a change from
            // unchecked to checked needs notification access, while unchecking always goes
            // through; with no callback set, both directions toggle freely.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null && !info.isCheck())
                    {
                        if (callback.hasNotificationAccess())
                        {
                            callback.enableNotificationFlash();
                        } else {
                            callback.requestNotificationAccess();
                            // Without access, the checkbox and background are shown as unchecked
                            // and the handler returns before the toggle, so info keeps its state
                            // and nothing is saved.
                            viewHolder.checkBox.setChecked(false);
                            viewHolder.checkBackground.setSelected(false);
                            return;
                        }
                    }
                    info.setCheck(!info.isCheck());
                    // position already includes the header offset, so this rebinds exactly the
                    // tapped cell with its new colors and check state.
                    notifyItemChanged(position);
                    settings.setAppChecked(info.getName(), info.getPackageName(), info.isCheck());
                }
            });

            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null && !info.isCheck())
                    {
                        if (callback.hasNotificationAccess())
                        {
                            callback.enableNotificationFlash();
                        } else {
                            callback.requestNotificationAccess();
                            // The checkbox has already toggled itself on this click, so its
                            // visuals are forced back to unchecked; returning skips the toggle and
                            // the save.
                            viewHolder.checkBox.setChecked(false);
                            viewHolder.checkBackground.setSelected(false);
                            return;
                        }
                    }
                    info.setCheck(!info.isCheck());
                    notifyItemChanged(position);
                    settings.setAppChecked(info.getName(), info.getPackageName(), info.isCheck());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Header plus apps, e.g. 5 apps give 6 items; with apps still null only the header counts
        // as 1, and with no header the count is 0 even if apps are set.
        return headerView != null ? ( apps != null ? apps.size() + 1 : 1) : 0;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The lookup is installed only if a GridLayoutManager is already set when the adapter
        // attaches; it makes the header at position 0 span every column while each app takes one.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The header takes the span size from getSpanCount(); every app cell takes a single span.
                    if (isHeaderPosition(position)) {
                        return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
        }
    }


    public boolean isHeaderPosition(int pos) {
        return pos == 0;
    }
}
