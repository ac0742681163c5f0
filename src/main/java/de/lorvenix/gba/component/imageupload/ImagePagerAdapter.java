/*
 * Shows one slide per ImageItem in a RecyclerView. Each slide inflates the slider item layout, and
 * Glide loads its picture from the item's URI, then from its local file, and otherwise from a
 * placeholder drawable.
 */
package de.lorvenix.gba.component.imageupload;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.lorvenix.R;

import java.util.List;

/**
 * Adapter für die Slider
 */
public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.SliderViewHolder> {

    /**
     * The adapter keeps the list it was given rather than a copy. Its size is the item count, and
     * each adapter position is used directly as an index into it.
     */
    private List<ImageItem> imageItems;

    public ImagePagerAdapter(List<ImageItem> imageItems) {
        this.imageItems = imageItems;
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself. Passing the
        // parent still lets the layout parameters resolve against it.
        return new SliderViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_image_upload_slider_item, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(@NonNull SliderViewHolder holder, int position) {
        // RecyclerView only asks for positions from 0 to getItemCount() - 1, so this lookup stays
        // in range.
        ImageItem imageItem = imageItems.get(position);
        holder.setImage(imageItem);
    }

    @Override
    public int getItemCount() {
        return imageItems.size();
    }

    class SliderViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public SliderViewHolder(@NonNull View itemView) {
            super(itemView);
            // The ImageView is looked up once for each holder and reused every time the holder is
            // bound to another item.
            imageView = itemView.findViewById(R.id.image);
        }

        /**
         * The URI wins even when a local file is also set, and the placeholder is used only when
         * both are null. For example, an item with a null URI and a set file takes the last
         * branch.
         */
        void setImage(ImageItem imageItem) {
            if (imageItem.getUri() != null) {
                Glide.with(imageView.getContext())
                        .load(imageItem.getUri())
                        .into(imageView);
            } else if (imageItem.getLocalImageFile() == null) {
                // kein Bild
                Glide.with(imageView.getContext())
                        .load(R.drawable.placeholder3)
                        .into(imageView);
            } else {
                // Glide ties the load to this ImageView, so a recycled holder shows the newly
                // bound item's image rather than the one it showed before.
                Glide.with(imageView.getContext())
                        .load(imageItem.getLocalImageFile())
                        .into(imageView);
            }
        }
    }
}
