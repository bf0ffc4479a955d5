/*
 * Shows each Camara as a row with its name and an icon chosen from its getResultChecked value.
 * Recycled rows take their views from the ViewHolder in the row's tag, and fresh ones inflate
 * item_verificar_resultados. The name and the icon are both rewritten on every bind.
 */
package com.lorverio.efivideosmart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.efivideosmart.clases.Camara;

import java.util.List;

public class AdaptadorCamaraVerificaResult extends BaseAdapter {
    private List<Camara> listadoArray;
    private LayoutInflater mInflater;

    public  AdaptadorCamaraVerificaResult(Context context, List<Camara> results){
        listadoArray=results;
        mInflater=LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return listadoArray.size();
    }

    @Override
    public Object getItem(int position) {
        return listadoArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is returned as the id.
        return position;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView==null){
            convertView=mInflater.inflate(R.layout.item_verificar_resultados,null);
            holder= new ViewHolder();

            holder.txtNombreCamara=(TextView) convertView.findViewById(R.id.txt_nombre_verif);

            holder.estadoGrabando=(ImageView)convertView.findViewById(R.id.estado_graba);

            convertView.setTag(holder);

        }else {
            holder=(ViewHolder)convertView.getTag();
        }

        // The name comes from getNombreID, the same field the other camera adapters show.
        holder.txtNombreCamara.setText(listadoArray.get(position).getNombreID());


        // A value of 0 maps to ic_parado_18dp and 1 to ic_grabando_18dp, the same drawables the
        // history adapter uses. Any other value, for example 2 or -1, gets ic_atencion_18dp
        // through the default branch.
        switch (listadoArray.get(position).getResultChecked()){
            case 0:
                holder.estadoGrabando.setImageDrawable(convertView.getResources().getDrawable(R.drawable.ic_parado_18dp));
                break;
            case 1:
                holder.estadoGrabando.setImageDrawable(convertView.getResources().getDrawable(R.drawable.ic_grabando_18dp));
                break;
            default:
                holder.estadoGrabando.setImageDrawable(convertView.getResources().getDrawable(R.drawable.ic_atencion_18dp));
                break;

        }


        return convertView;

    }

    /*Class static para encerrar los elmentos de nuestro list view*/
    static class ViewHolder{

        ImageView estadoGrabando;
        TextView txtNombreCamara;


    }
}
