/*
 * Feeds a list view with one row per Peticion from the list given to the constructor, showing the
 * camera, the start and end times and an icon for the request's state. The list is held by
 * reference, so the adapter sees later changes to it when the view redraws. getView inflates
 * item_peticiones only when no recycled row is offered and caches the row's four child views in a
 * ViewHolder stored as its tag. It then rebinds every field from the item at that position.
 */
package com.lorverio.efivideosmart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.efivideosmart.clases.Peticion;
import com.lorverio.efivideosmart.clases.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdaperPeticiones extends BaseAdapter {
        //Variables necesarias
          private Context context;
          /**
           * The caller's list, not a copy; getCount, getItem and getView all index into it, so
           * valid positions run from 0 to size minus one.
           */
          private List<Peticion> listaPeticion;
          public AdaperPeticiones(Context context, List<Peticion> lstPeticion){
              this.context=context;
              this.listaPeticion=lstPeticion;
          }
          //Elementos sobrecargados
         @Override
         public int getCount(){return listaPeticion.size();}

        @Override
        public Object getItem(int position) {return listaPeticion.get(position);}

        @Override
        public long getItemId(int position) {return 0;}

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
                Peticion i=listaPeticion.get(position);

                // Holder de patron
                ViewHolder viewHolder;
                // A null convertView means there is no recycled row, so the layout is inflated
                // against parent without attaching it; otherwise the holder saved in the tag
                // spares the findViewById lookups.
                if(convertView==null){
                    LayoutInflater inflater = LayoutInflater.from(context);
                    convertView =inflater.inflate(R.layout.item_peticiones,parent,false);

                    //saves the items in the holder
                    viewHolder =new ViewHolder();
                    viewHolder.tvCamara=(TextView)convertView.findViewById(R.id.tvNombre);
                    viewHolder.tvFechaDesde=(TextView)convertView.findViewById(R.id.tvfechasdesde);
                    viewHolder.tvFechaHasta =(TextView)convertView.findViewById(R.id.tvfechahasta);
                    viewHolder.imagen=(ImageView)convertView.findViewById(R.id.imagePeticion);

                    convertView.setTag(viewHolder);

                }
                else {
                    viewHolder=(ViewHolder)convertView.getTag();
                }
                // The camera column shows whatever toString returns for the object from getCamara.
                viewHolder.tvCamara.setText(i.getCamara().toString());
                //fechas
                long a=i.getFechaHoraDesde();
	            long b=i.getFechaHoraHasta();
                // Both times are epoch milliseconds wrapped in Date and written as day-month-year
                // with 24-hour hours and minutes, using the device's default time zone and locale.
                Date date=new Date(a);
                SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                String fechad = df2.format(date);

                Date date1=new Date(b);
                SimpleDateFormat df21 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                String fechaH = df21.format(date1);

                viewHolder.tvFechaDesde.setText(fechad);
                viewHolder.tvFechaHasta.setText(fechaH);
                int estado=i.getEstadoPeticion();

                // Java needs constant case labels, so the Util state values used here are
                // compile-time constants; each matched state picks its own drawable.
                switch (estado){
                    case Util.ESTADO_PETICIONES_PENDIENTE:
                        viewHolder.imagen.setImageResource(R.drawable.ic_historial_24dp);
                        break;
                    case Util.ESTADO_PETICIONES_PROCESADOS:
                        viewHolder.imagen.setImageResource(R.drawable.procesado);
                        break;
                    case Util.ESTADO_PETICIONES_SIN_GRABACION:
                        viewHolder.imagen.setImageResource(R.drawable.sinvideo);
                        break;
                    case Util.ESTADO_PETICIONES_DESCARGA_INCOMPLETA:
                        viewHolder.imagen.setImageResource(R.drawable.cancelado);
                        break;
                    case Util.ESTADO_PETICIONES_DESCARGA_COMPLETA:
                        viewHolder.imagen.setImageResource(R.drawable.completado);
                        break;
                    case Util.ESTADO_PETICIONES_DESCARGA_TERMINADA_INCOMPLETA:
                        viewHolder.imagen.setImageResource(R.drawable.error);
                        break;
                    case Util.ESTADO_PETICIONES_TRASMITIENDO:
                        viewHolder.imagen.setImageResource(R.drawable.transmitiendo);
                        break;

                }
                return convertView;
}
    //private class para los datos de peticiones
 private static class ViewHolder {
     /**
      * Child views found once at inflation, so rebinding a recycled row needs no view lookups.
      */
     TextView tvCamara;
     TextView tvFechaDesde;
     TextView tvFechaHasta;
     ImageView imagen;

 }





        }
