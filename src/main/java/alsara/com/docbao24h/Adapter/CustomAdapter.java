/*
 * Binds each Article to a my_grid row for the list. It reuses the row it is offered, sets the
 * title and source texts, and has Picasso fetch the thumbnail at the width and height held in the
 * public fields, with the placeholder drawable shown until the image arrives. getView reads those
 * fields on every call, so values set after construction apply to every row bound afterwards.
 */
package alsara.com.docbao24h.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import alsara.com.docbao24h.Model.Article;
import alsara.com.docbao24h.R;

import java.util.ArrayList;

/**
 * Rows of articles (my_grid): title, source and the thumbnail, with the placeholder until it loads.
 */
public class CustomAdapter extends ArrayAdapter<Article> {
    private Context context;
    /**
     * Pixel size handed to Picasso's resize for every thumbnail this adapter loads.
     */
    public int width;
    public int height;
    public Drawable placeholder;

    public CustomAdapter(Context context, int resource, ArrayList<Article> array) {
        super(context, resource, array);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when none is offered for reuse. A recycled row keeps its
        // views, and only its texts and image are replaced.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.my_grid, parent, false);
        }
        Article article = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(article.title);
        ((TextView) convertView.findViewById(R.id.source)).setText(article.source);
        Picasso.with(context)
                .load(article.thumb)
                .resize(width, height)
                .placeholder(placeholder)
                .into((ImageView) convertView.findViewById(R.id.imageviewThumb));
        return convertView;
    }
}
