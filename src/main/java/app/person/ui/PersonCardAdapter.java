/*
 * Binds a list of persons to cards that show a name, an occupation and a photo loaded with Glide.
 * Tapping a card opens PersonActivity with that person's id, name and image, animating the photo
 * as a shared element. The adapter hands each view holder the same list reference it binds from,
 * so a tap reads whichever entry is at the holder's current position. The click path gets its
 * activity and transition name from the listener, which must be a PersonCastFragment.
 */
package app.person.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.person.PersonActivity;

import app.util.AppUtils;
import app.home.model.PersonBase;

import java.util.List;

public class PersonCardAdapter extends RecyclerView.Adapter<PersonCardAdapter.PersonCardViewHolder> {
    public Context context;
    public PersonCardClickListener listener;
    public List<PersonBase> persons;

    public interface PersonCardClickListener {
    }

    /**
     * Holders keep the adapter's list reference and not a copy, so a tap always reads the list as
     * it is now.
     */
    public static class PersonCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public List<PersonBase> persons;
        public TextView occupation;
        public TextView nameFa;
        public PersonCardClickListener listener;
        public ImageView photoView;

        @Override
        public void onClick(View view) {
            PersonBase person = this.persons.get(getAdapterPosition());
            // The listener is cast to PersonCastFragment, so any other listener type fails here.
            // The fragment's activity launches the screen, and its resources supply the transition
            // name.
            Fragment fragment = (PersonCastFragment) listener;
            Intent intent = new Intent(fragment.getActivity(), PersonActivity.class);
            intent.putExtra("personID", person.id);
            intent.putExtra("personName", person.name);
            intent.putExtra("personImage", person.image);
            // The photo view is paired with the shared transition name, so the opened screen can
            // animate the same image into place.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), photoView, fragment.getString(R.string.transition_person_thumb_image));
            // ContextCompat applies the options bundle only on platform versions that support
            // scene transitions.
            ContextCompat.startActivity(fragment.getActivity(), intent, options.toBundle());
        }

        public PersonCardViewHolder(View view, PersonCardClickListener personCardClickListener, List<PersonBase> persons) {
            super(view);
            this.persons = persons;
            this.photoView = view.findViewById(R.id.person_photo);
            this.nameFa = view.findViewById(R.id.person_name_fa);
            TextView nameEn = view.findViewById(R.id.person_name_en);
            this.occupation = view.findViewById(R.id.person_occupation);
            this.listener = personCardClickListener;
            // The whole card view takes clicks, not just the photo.
            view.setOnClickListener(this);
        }
    }

    public PersonCardAdapter(Context context, List<PersonBase> persons, boolean fullList, PersonCardClickListener personCardClickListener) {
        this.context = context;
        this.persons = persons;
        this.listener = personCardClickListener;
    }

    @Override
    public PersonCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each holder gets the adapter's own listener and list, so the click path and binding use
        // the same data.
        return new PersonCardViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.person_card_item, viewGroup, false), this.listener, this.persons);
    }

    @Override
    public void onBindViewHolder(PersonCardViewHolder personCardViewHolder, int position) {
        PersonBase personBase = this.persons.get(position);
        personCardViewHolder.nameFa.setText(personBase.name);
        personCardViewHolder.occupation.setText(personBase.occupation);
        try {
            // The load is tied to the adapter's context. An exception while starting it is
            // printed, and the card keeps the text it already has.
            Glide.with(this.context).load(personBase.image).apply(AppUtils.profileOptions).into(personCardViewHolder.photoView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so the adapter can be attached before any data exists.
        List<PersonBase> list = this.persons;
        if (list != null) {
            return list.size();
        }
        return 0;
    }
}
