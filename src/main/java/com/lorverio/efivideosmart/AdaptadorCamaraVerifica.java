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
    private List<Camara> listadoArray;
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
        // rows get the checkbox back from the tag. The listener writes to the camera of the
        // position the checkbox was last bound to, kept in the checkbox's own tag.
        if (convertView==null){
            convertView=mInflater.inflate(R.layout.item_verificar_cam,null);
            holder= new ViewHolder();

            holder.chbNombreCamara=(CheckBox) convertView.findViewById(R.id.chk_nombre_cam);

            holder.chbNombreCamara.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    listadoArray.get((Integer) buttonView.getTag()).setCamaraChecked(isChecked);

                }
            });

            convertView.setTag(holder);

        }else {
            holder=(ViewHolder)convertView.getTag();
        }

        // The position, the tick and the label are refreshed on every bind; the position first, so
        // setting the tick writes only this camera's own flag.
        holder.chbNombreCamara.setTag(position);
        holder.chbNombreCamara.setChecked(listadoArray.get(position).getCamaraChecked());
        holder.chbNombreCamara.setText(listadoArray.get(position).getNombreID());

        return convertView;

    }

    /*Class static para encerrar los elmentos de nuestro list view*/
    static class ViewHolder{

        CheckBox chbNombreCamara;


    }
}
