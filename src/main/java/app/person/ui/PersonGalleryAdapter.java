/*
 * Shows a grid of photos from a list of image paths, each loaded with Glide. Tapping a photo opens
 * ImageGalleryActivity at the tapped position. The click path does not use this adapter's paths:
 * it casts the listener to PersonGalleryFragment and passes that fragment's items list.
 */
package app.person.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.ImageGalleryActivity;

import java.util.ArrayList;

public class PersonGalleryAdapter extends RecyclerView.Adapter<PersonGalleryAdapter.PersonPhotoViewHolder> {
    public Context context;
    public ArrayList<String> photoPaths;
    public GalleryClickListener listener;

    public interface GalleryClickListener {
    }

    public static class PersonPhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public GalleryClickListener listener;
        public ImageView photoView;

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The listener must be a PersonGalleryFragment, or this cast fails. The position
            // indexes the fragment's items, which is the same list this adapter binds when the
            // fragment created it.
            PersonGalleryFragment fragment = (PersonGalleryFragment) listener;
            ImageGalleryActivity.startGallery(fragment.getContext(), fragment.items, position);
        }

        public PersonPhotoViewHolder(View view, GalleryClickListener galleryClickListener) {
            super(view);
            this.photoView = view.findViewById(R.id.person_photo);
            this.listener = galleryClickListener;
            // Clicks are taken on the whole photo cell.
            view.setOnClickListener(this);
        }
    }

    public PersonGalleryAdapter(Context context, ArrayList<String> photoPaths, GalleryClickListener galleryClickListener) {
        this.context = context;
        this.photoPaths = photoPaths;
        this.listener = galleryClickListener;
    }

    @Override
    public PersonPhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new PersonPhotoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.person_gallery_photo, viewGroup, false), this.listener);
    }

    @Override
    public void onBindViewHolder(PersonPhotoViewHolder personPhotoViewHolder, int position) {
        try {
            // Load errors that surface as exceptions are printed, and the cell is left unchanged.
            Glide.with(this.context).load(this.photoPaths.get(position)).into(personPhotoViewHolder.photoView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        ArrayList<String> paths = this.photoPaths;
        if (paths != null) {
            return paths.size();
        }
        return 0;
    }
}
