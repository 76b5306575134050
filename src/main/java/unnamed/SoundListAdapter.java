/*
 * Binds a list of sound entries to RecyclerView rows: each row is inflated from item_sound, shows
 * the entry's name, and reports taps to a listener that can be set after construction.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tw.melvador.R;

import java.util.ArrayList;

/** The drawer list: one row per sound, showing its name; a tap selects the sound. */
public class SoundListAdapter extends RecyclerView.Adapter<SoundListAdapter.ViewHolder> {

    public interface OnSoundSelectedListener {
        void onSoundSelected(SoundItem soundItem);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    /**
     * Held by reference, not copied; later changes to it show only after the adapter is notified.
     */
    private final ArrayList<SoundItem> soundItems;
    private OnSoundSelectedListener listener;

    public SoundListAdapter(Context context, ArrayList<SoundItem> soundItems) {
        this.context = context;
        this.soundItems = soundItems;
    }

    public void setOnSoundSelectedListener(OnSoundSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; binding casts the row to
        // TextView, so the layout's root must be one.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sound, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click handler captures the entry bound here; a recycled row gets a new
        // handler on rebind.
        final SoundItem soundItem = soundItems.get(position);
        ((TextView) holder.itemView).setText(soundItem.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so a listener set after binding still gets taps; with none
                // set, taps do nothing.
                if (listener != null) {
                    listener.onSoundSelected(soundItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return soundItems.size();
    }
}
