/*
 * Feeds the side menu's ListView: each ItemMenu in the list passed to the constructor becomes one
 * inflated item_menu row showing its icon resource and its title. The list is held rather than
 * copied, so later changes to it show once the adapter is notified.
 */
package com.lorverio.efivideosmart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.efivideosmart.clases.ItemMenu;

import java.util.List;

/**
 * Adaptador del menu lateral: cada fila es icono + titulo.
 */
public class AdaptadorMenu extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<ItemMenu> items;

    public AdaptadorMenu(Context context, List<ItemMenu> items) {
        this.mInflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so an id stays tied to a place in the list rather than
        // to an item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as given, and only a null convertView is inflated. attachToRoot
        // is false so that the ListView attaches the row itself. Icon and title are set on every
        // call because a reused row still shows the previous item's values.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_menu, parent, false);
        }
        ItemMenu item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.icono_menu)).setImageResource(item.getIcon());
        ((TextView) convertView.findViewById(R.id.titulo_menu)).setText(item.getTitle());
        return convertView;
    }
}
