/*
 * Lists HistorialREC entries as rows, each with a time, a camera name and a state icon. Rows are
 * recycled through a ViewHolder kept in the row's tag. Each bind rewrites all three views from the
 * entry at that position, so nothing carries over from a reused row.
 */
package com.lorverio.efivideosmart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.efivideosmart.clases.HistorialREC;

import java.util.List;

public class AdaptadorCamaraVerificaHistorial  extends BaseAdapter {
    private List<HistorialREC> listadoArray;
    private LayoutInflater mInflater;

    public  AdaptadorCamaraVerificaHistorial(Context context, List<HistorialREC> results){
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
        // The position serves as the id, so ids are not tied to entries.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Inflation and view lookups happen only for a fresh row; recycled rows reuse the holder
        // from the tag.
        if (convertView==null){
            convertView=mInflater.inflate(R.layout.item_verificar_historial,null);
            holder= new ViewHolder();

            holder.txtFecha=(TextView) convertView.findViewById(R.id.txt_fecha_history);

            holder.txtNombreCam=(TextView) convertView.findViewById(R.id.txt_nombre_history);

            holder.estadoHistorial=(ImageView)convertView.findViewById(R.id.estado_history);

            convertView.setTag(holder);

        }else {
            holder=(ViewHolder)convertView.getTag();
        }

        // The time value is handed to setText as it is returned, with no formatting in this
        // adapter.
        holder.txtFecha.setText(listadoArray.get(position).getFechaHoraHistorial());
        holder.txtNombreCam.setText(listadoArray.get(position).getNombreCamHistorial());

        // A state of 0 shows ic_parado_18dp and 1 shows ic_grabando_18dp. Any other value,
        // negatives included, shows ic_atencion_18dp, so every row gets an icon.
        switch (listadoArray.get(position).getEstadoGrabaHistorial()){
            case 0:
                holder.estadoHistorial.setImageDrawable(convertView.getResources().getDrawable(R.drawable.ic_parado_18dp));
                break;
            case 1:
                holder.estadoHistorial.setImageDrawable(convertView.getResources().getDrawable(R.drawable.ic_grabando_18dp));
                break;
            default:
                holder.estadoHistorial.setImageDrawable(convertView.getResources().getDrawable(R.drawable.ic_atencion_18dp));
                break;

        }


        return convertView;

    }

    /*Class static para encerrar los elmentos de nuestro list view*/
    static class ViewHolder{

        ImageView estadoHistorial;
        TextView txtFecha,txtNombreCam;


    }
}
