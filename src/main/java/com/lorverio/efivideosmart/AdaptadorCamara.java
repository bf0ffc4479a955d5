/*
 * Shows each Camara as a row with its name and a five-bar indicator derived from getNivelSenial.
 * getView reuses a recycled row when offered, taking the bars and the label from the ViewHolder in
 * its tag, and otherwise inflates item_camara and stores a new holder. Every branch of the signal
 * logic rewrites all five bar colours, so a recycled row never keeps another camera's bars.
 */
package com.lorverio.efivideosmart;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorverio.efivideosmart.clases.Camara;

import java.util.List;

public class AdaptadorCamara extends BaseAdapter {
    /**
     * The caller's list, held by reference; positions index straight into it.
     */
    private List<Camara> listadoArray;
    private LayoutInflater mInflater;

    public  AdaptadorCamara(Context context, List<Camara> results){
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
        // The row position doubles as the item id, so an id follows its position, not its camera,
        // if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView==null){
            convertView=mInflater.inflate(R.layout.item_camara,null);
            holder= new ViewHolder();

            holder.level1=(LinearLayout)convertView.findViewById(R.id.level1);
            holder.level2=(LinearLayout)convertView.findViewById(R.id.level2);
            holder.level3=(LinearLayout)convertView.findViewById(R.id.level3);
            holder.level4=(LinearLayout)convertView.findViewById(R.id.level4);
            holder.level5=(LinearLayout)convertView.findViewById(R.id.level5);
            holder.lbNombreID=(TextView) convertView.findViewById(R.id.nombreID);

            convertView.setTag(holder);

        }else {
            holder=(ViewHolder)convertView.getTag();
        }

        // The label comes from getNombreID; the signal level for the same position is read again
        // in each range test below.
        holder.lbNombreID.setText(listadoArray.get(position).getNombreID());

        //Logic for img signal

        if (listadoArray.get(position).getNivelSenial()<=0 && listadoArray.get(position).getNivelSenial()>=-40){
            // Readings from -40 up to 0 inclusive light all five bars green. The ranges are tested
            // in order, and each lower bound is inclusive: -40 lands here, -50 in the next band,
            // and so on.
            holder.level1.setBackgroundColor(Color.GREEN);
            holder.level2.setBackgroundColor(Color.GREEN);
            holder.level3.setBackgroundColor(Color.GREEN);
            holder.level4.setBackgroundColor(Color.GREEN);
            holder.level5.setBackgroundColor(Color.GREEN);
        }else if (listadoArray.get(position).getNivelSenial()<-40 && listadoArray.get(position).getNivelSenial()>=-50){
            // Below -40 down to -50, for example -45, four bars are green and the fifth is dimmed
            // with a grey at alpha 30 of 255.
            holder.level1.setBackgroundColor(Color.GREEN);
            holder.level2.setBackgroundColor(Color.GREEN);
            holder.level3.setBackgroundColor(Color.GREEN);
            holder.level4.setBackgroundColor(Color.GREEN);
            holder.level5.setBackgroundColor(Color.argb(30,55,55,55));
        }else if (listadoArray.get(position).getNivelSenial()<-50 && listadoArray.get(position).getNivelSenial()>=-60){
            // Below -50 down to -60, for example -55, three bars are green and two are dimmed.
            holder.level1.setBackgroundColor(Color.GREEN);
            holder.level2.setBackgroundColor(Color.GREEN);
            holder.level3.setBackgroundColor(Color.GREEN);
            holder.level4.setBackgroundColor(Color.argb(30,55,55,55));
            holder.level5.setBackgroundColor(Color.argb(30,55,55,55));
        }else if (listadoArray.get(position).getNivelSenial()<-60&&listadoArray.get(position).getNivelSenial()>=-70){
            // Below -60 down to -70, for example -65, only two bars light, and they turn yellow.
            holder.level1.setBackgroundColor(Color.YELLOW);
            holder.level2.setBackgroundColor(Color.YELLOW);
            holder.level3.setBackgroundColor(Color.argb(30,55,55,55));
            holder.level4.setBackgroundColor(Color.argb(30,55,55,55));
            holder.level5.setBackgroundColor(Color.argb(30,55,55,55));
        }else if (listadoArray.get(position).getNivelSenial()<-70 && listadoArray.get(position).getNivelSenial()>=-100){
            // Below -70 down to -100, a single red bar is lit; -100 still lands here, while -101
            // falls to the last branch.
            holder.level1.setBackgroundColor(Color.RED);
            holder.level2.setBackgroundColor(Color.argb(30,55,55,55));
            holder.level3.setBackgroundColor(Color.argb(30,55,55,55));
            holder.level4.setBackgroundColor(Color.argb(30,55,55,55));
            holder.level5.setBackgroundColor(Color.argb(30,55,55,55));

        }else {
            // A reading above 0 or below -100 lights no bar, so a recycled row keeps no colours.
            holder.level1.setBackgroundColor(Color.argb(30,55,55,55));
            holder.level2.setBackgroundColor(Color.argb(30,55,55,55));
            holder.level3.setBackgroundColor(Color.argb(30,55,55,55));
            holder.level4.setBackgroundColor(Color.argb(30,55,55,55));
            holder.level5.setBackgroundColor(Color.argb(30,55,55,55));
        }
        return convertView;

    }

    /*Class static para encerrar los elmentos de nuestro list view*/
    static class ViewHolder{

        /**
         * One view per bar; level1 is the first bar to light and the last to be dimmed as the
         * reading drops.
         */
        LinearLayout level1,level2,level3,level4,level5;
        TextView lbNombreID;

    }
}
