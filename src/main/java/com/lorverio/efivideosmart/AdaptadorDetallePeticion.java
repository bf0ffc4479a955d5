/*
 * Shows the PathPorPeticiones entries as rows with start, end and last-movement times, a state
 * word and a completion marker. The constructor keeps the context, the list by reference and a
 * camera name. getView inflates itemdetallepeticion only when no recycled row is offered and
 * caches five text views in a ViewHolder tag. Every view is then rebound from the entry at the
 * position.
 */
package com.lorverio.efivideosmart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorverio.efivideosmart.clases.PathPorPeticiones;
import com.lorverio.efivideosmart.clases.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdaptadorDetallePeticion extends BaseAdapter {
    private Context context;
    private List<PathPorPeticiones> listapath;
    String nombrecamara ;
    /**
     * Holds the state word; the switch in getView writes it and the state view then shows it.
     */
    String estado;
    public  AdaptadorDetallePeticion(Context context,List<PathPorPeticiones> lisPath,
                                     String nombreCam){
        this.context=context;
        this.listapath=lisPath;
        this.nombrecamara=nombreCam;
    }

    @Override
    public int getCount() {
        return listapath.size();
    }

    @Override
    public Object getItem(int position) {
        return listapath.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PathPorPeticiones i=listapath.get(position);
        // Holder de patron
        ViewHolder viewHolder;

        // The layout is inflated against parent without attaching it, and its views are looked up
        // once and kept in the tag for later binds.
        if(convertView==null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView =inflater.inflate(R.layout.itemdetallepeticion,parent,false);
            viewHolder =new ViewHolder();

            viewHolder.desde =(TextView)convertView.findViewById(R.id.tvDetalledesde);
            viewHolder.hasta =(TextView)convertView.findViewById(R.id.tvDetallehasta);
            viewHolder.estado =(TextView)convertView.findViewById(R.id.tvDetalleEstadoVideo);
            viewHolder.movi =(TextView)convertView.findViewById(R.id.tvDetalleMovimiento);
            viewHolder.completo =(TextView)convertView.findViewById(R.id.tvdestallecompleto);

            convertView.setTag(viewHolder);
        }

        else {
            viewHolder=(ViewHolder)convertView.getTag();
        }
        // seting the views with its data
        //conversion de milisegundos a fecha
        long dide=i.getFechaHoraDesdeVideo();
        // All three times are epoch milliseconds, each formatted as day-month-year with 24-hour
        // hours and minutes in the device's default time zone and locale.
        long hast= i.getFechaHoraHastaVideo();
        long ult=i.getFechaHoraUltMov();
        Date date=new Date(dide);
        SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String fechad = df2.format(date);
        Date date1=new Date(hast);
        SimpleDateFormat df21 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String fechaH = df21.format(date1);
        Date date2=new Date(ult);
        SimpleDateFormat df212 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String movi = df212.format(date2);

        int completo2= i.getIsCompleto();
        //estados
        int estadoP=i.getEstadoPath();
        // The first three states use Util constants; the values 4 and 5 are matched as literals
        // and shown as Incompleta and Erronea.
        switch (estadoP){
            case Util.ESTADO_PATH_PENDIENTE:
                estado="Pendiente";
                break;
            case Util.ESTADO_PATH_TRANSFIRIENDO:
                estado="Transfiriendo";
                break;
            case Util.ESTADO_PATH_COMPLETA:
                estado="Completa";
                break;
            case 4:
                estado="Incompleta";
                break;
            case 5:
                estado="Erronea";
                break;
        }
        // Only an isCompleto value of exactly 1 makes the completion marker visible; any other
        // value hides it, also on a recycled row.
        if (completo2==1){
            viewHolder.completo.setVisibility(View.VISIBLE);
        }else {
            viewHolder.completo.setVisibility(View.GONE);
        }

        // The three formatted times and the state word are written on every bind, replacing
        // whatever a recycled row showed.
        viewHolder.desde.setText(fechad);
        viewHolder.hasta.setText(fechaH);
        viewHolder.estado.setText(estado);
        viewHolder.movi.setText(movi);

        return convertView;
    }

    //----------------------CLASS VIEWHOLDER---------------------------------//
    private static class ViewHolder {
        TextView desde;
        TextView hasta;
        TextView estado;
        TextView movi;
        TextView completo;


    }
}
