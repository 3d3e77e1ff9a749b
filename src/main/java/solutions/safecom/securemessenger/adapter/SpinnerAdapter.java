/*
 * Spinner adapter that pairs each label with a priority icon by index: the label at position i
 * gets the i-th of four drawables, in the order red, yellow, green, gray. Both the closed spinner
 * and its dropdown rows are built by getCustomView.
 */
package solutions.safecom.securemessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solutions.safecom.securemessenger.R;

public class SpinnerAdapter extends ArrayAdapter {

    String[] flags;
    Context context;

    /**
     * The order of these icons must match the order of the labels passed to the constructor.
     */
    Integer[] images = {R.drawable.priority_red, R.drawable.priority_yellow, R.drawable.priority_green, R.drawable.priority_gray};

    public SpinnerAdapter(Context ctx, int txtViewResourceId, String[] objects) {
        super(ctx, txtViewResourceId, objects);
        flags = objects;
        context = ctx;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so no row views are
        // reused.
        View layout = inflater.inflate(R.layout.spinner, parent, false);
        TextView tvflag = (TextView) layout.findViewById(R.id.tvflag);
        tvflag.setText(flags[position]);
        ImageView img = (ImageView) layout.findViewById(R.id.imgflag);
        img.setImageResource(images[position]);

        return layout;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);

    }

}
