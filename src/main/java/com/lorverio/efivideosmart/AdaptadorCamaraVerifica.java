package com.lorverio.efivideosmart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorverio.efivideosmart.clases.Camara;

import java.util.List;

/**
 * List adapter that shows one checkbox per camera, labelled with the camera's name. Ticking a box
 * writes the flag through setCamaraChecked.
 */
public class AdaptadorCamaraVerifica extends BaseAdapter {
    private static List<Camara> listadoArray;
    private LayoutInflater mInflater;


    public  AdaptadorCamaraVerifica(Context context, List<Camara> results){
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

    /**
     * Ids are the row positions.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // The checkbox and its listener are set up once, when a row is first inflated. Recycled
        // rows get the checkbox back from the tag.
        if (convertView==null){
            convertView=mInflater.inflate(R.layout.item_verificar_cam,null);
            holder= new ViewHolder();

            holder.chbNombreCamara=(CheckBox) convertView.findViewById(R.id.chk_nombre_cam);

            holder.chbNombreCamara.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    listadoArray.get(position).setCamaraChecked(isChecked);

                }
            });

            convertView.setTag(holder);

        }else {
            holder=(ViewHolder)convertView.getTag();
        }

        // The label is refreshed on every bind.
        holder.chbNombreCamara.setText(listadoArray.get(position).getNombreID());

        return convertView;

    }

    /*Class static para encerrar los elmentos de nuestro list view*/
    static class ViewHolder{

        CheckBox chbNombreCamara;


    }
}
