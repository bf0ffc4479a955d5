/*
 * Shows a list of PeticionCamaraUrl records in a RecyclerView, one layoutitem row per record,
 * filled by the RecyclerItemMain holder. Because each position is reported as its own view type, a
 * created holder is rebound only to the same position.
 */
package com.lorverio.efivideosmart.clases;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorverio.efivideosmart.R;

import java.util.List;

/**
 * Adaptador para Items de RecyclerView
 * Invoca al RecyclerItemMain.class, el view holder para representar a cada item
 */
public class AdaptadorRecyclerMain extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    private List<PeticionCamaraUrl> list;
    private Context ctx;
    private Context ctxActivity;


    public AdaptadorRecyclerMain(List<PeticionCamaraUrl> listSimple, Context ctx, Context contextActivity) {
        this.list = listSimple;
        this.ctx = ctx;
        this.ctxActivity = contextActivity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if(viewHolder != null){
            // position must be within the list. The cast holds because onCreateViewHolder creates
            // only RecyclerItemMain holders.
            PeticionCamaraUrl desp = list.get(position);
            RecyclerItemMain holder = (RecyclerItemMain) viewHolder;

            holder.setContentItem(desp, ctx, ctxActivity);
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        // viewType equals the row's position here (see getItemViewType), so this reads the list
        // entry for the row being created.
        PeticionCamaraUrl sitem = list.get(viewType);
        View view = LayoutInflater.from(context).inflate(R.layout.layoutitem, viewGroup, false);
        return RecyclerItemMain.newInstance(view);

    }


    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row a distinct view type, and onCreateViewHolder
        // relies on this to index the list.
        return position;
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

}
