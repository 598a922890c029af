/*
 * Binds a list of AppItem into RecyclerView rows. onCreateViewHolder inflates the row layout
 * through inflateHolder, whose AppViewHolder looks up the views once. onBindViewHolder passes to
 * bindItem, which fills the name, description and icon and sets a click handler that opens the
 * item's link with the stored Activity. The list stays null, and the count 0, until setItems
 * supplies it.
 */
package com.nortaria.timetracker.nortaria.apps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;

import java.util.List;

public class AppsAdapter  extends RecyclerView.Adapter {

    private List<AppItem> items;
    private Activity activity;

    public AppsAdapter(Activity context) {
        this.activity = context;
    }

    public static class AppViewHolder extends SwipeViewHolder {

        public TextView nameView;
        public TextView descriptionView;
        public ImageView iconView;
        public RelativeLayout swipableContent;

        AppViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.name);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            iconView = (ImageView) itemView.findViewById(R.id.img);
            swipableContent = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) { bindItem((AppViewHolder) holder, position); }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public  AppViewHolder inflateHolder(ViewGroup parent, int viewType) {

        // With attachToRoot false, the parent only supplies layout params and the RecyclerView
        // adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.nortaria_app_item, parent, false);
        return new AppViewHolder(view);
    }

    public void bindItem(AppViewHolder holder, int position) {

        // Declared final so the click listener below can capture this item.
        final AppItem app = items.get(position);

        holder.nameView.setText(app.getName());
        holder.descriptionView.setText(app.getDescription());

        try {
            // The icon comes from an android.resource URI made of the package name, the drawable
            // folder and the icon name. A lookup that throws leaves the image as it was.
            Uri uri = Uri.parse("android.resource://" + App.getAppContext().getPackageName() + "/drawable/" + app.getIconName());
            holder.iconView.setImageURI(uri);
        } catch (Exception e) {
        }

        // The listener is set on every bind, so a recycled holder's listener is replaced and
        // refers to the current item.
        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String link = app.getLink();
                try {

                    // External items open the link as a URL; other items treat it as a package id
                    // and open its store details page. Exceptions from starting the activity are
                    // ignored.
                    if(app.isExternal()){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        activity.startActivity(browserIntent);
                    }
                    else{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + link));
                        activity.startActivity(browserIntent);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateHolder(parent, viewType);
    }

    public void setItems(List<AppItem> newItems) {

        // The list is kept by reference, not copied, and notifyDataSetChanged rebinds every
        // visible row.
        items = newItems;

        notifyDataSetChanged();
    }



}
