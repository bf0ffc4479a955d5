/*
 * Binds one PeticionCamaraUrl to a card in a RecyclerView list. newInstance looks up the card, two
 * labels and two icons by id inside the inflated item view and hands them to the constructor.
 * setContentItem then writes the camera name and URL, sets fixed icons and attaches a click
 * listener. The listener pulls the host and port out of the shown URL and starts MenuInicio with
 * them as extras.
 */
package com.lorverio.efivideosmart.clases;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.efivideosmart.MenuInicio;
import com.lorverio.efivideosmart.R;

public class RecyclerItemMain extends RecyclerView.ViewHolder {

    private ImageView imagenurl, imagencamara;
    private TextView item_camara, item_url;
    private CardView cvWrapper;

    public RecyclerItemMain(View itemView, TextView item_camara, TextView item_url, CardView cv, ImageView imagenurl, ImageView imagencamara) {
        super(itemView);
        this.cvWrapper = cv;
        this.item_camara = item_camara;
        this.item_url = item_url;
        this.imagenurl = imagenurl;
        this.imagencamara = imagencamara;
    }

    /**
     * parent must be the inflated item layout holding these ids; a missing id yields a null view,
     * which only fails later in setContentItem, where the exception is caught and printed.
     */
    public static RecyclerItemMain newInstance(View parent) {
        CardView cvWrapper = (CardView) parent.findViewById(R.id.card5);
        TextView item_camara = (TextView) parent.findViewById(R.id.textViewcamara);
        TextView item_url = (TextView) parent.findViewById(R.id.textViewurl);
        ImageView imagenurl = (ImageView) parent.findViewById(R.id.imageViewurl);
        ImageView imagencamara = (ImageView) parent.findViewById(R.id.imageViewcamara);
        return new RecyclerItemMain(parent, item_camara, item_url, cvWrapper, imagenurl, imagencamara);
    }

    /**
     * ctx is used only for drawables and ctxActivity only to start the activity. Each bind sets a
     * new listener, so a recycled holder opens the item it shows now.
     */
    public void setContentItem(final PeticionCamaraUrl ds, final Context ctx, final Context ctxActivity) {
        try {
            item_camara.setText(ds.getCamara());
            item_url.setText(ds.getUrl());
            imagenurl.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_public_white_24dp));
            imagencamara.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_videocam_white_24dp));
            cvWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String url = item_url.getText().toString();
                        if (url.contains("://"))
                            url = url.substring(url.indexOf("://") + 3);
                        if (url.contains("/"))
                            url = url.substring(0, url.indexOf("/"));
                        String[] aux = url.split(":");
                        String ip = aux[0];
                        // With no port in the URL MenuInicio gets an empty one and uses its default.
                        String puerto = aux.length > 1 ? aux[1] : "";
                        Intent intent = new Intent(ctxActivity, MenuInicio.class);
                        intent.putExtra("nombre4G", "4G " + ds.getCamara().trim());
                        intent.putExtra("nombreID", "cam 4G");
                        intent.putExtra("ipCam", ip);
                        intent.putExtra("puerto", puerto);
                        ctxActivity.startActivity(intent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
