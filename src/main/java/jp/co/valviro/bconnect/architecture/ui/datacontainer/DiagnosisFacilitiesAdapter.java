/*
 * Binds a list of diagnosis facility entries to RecyclerView rows, showing each facility's name
 * and a status indicator. The indicator is hidden, a progress spinner, a success icon or an error
 * icon. The list passed in is held by reference and read on every bind and count, so the caller
 * owns its contents and must notify the adapter after changing them. Row taps are turned into the
 * entry's unique id and pushed through a publish relay that callers obtain from
 * getItemClickedEvent.
 */
package jp.co.valviro.bconnect.architecture.ui.datacontainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import java.util.List;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisFacilityEntity;

public class DiagnosisFacilitiesAdapter extends RecyclerView.Adapter<DiagnosisFacilitiesAdapter.ViewHolder>
{

    private Context mContext;
    private List<DiagnosisFacilityEntity> mDiagnosisFacilities;
    /**
     * Publish relay: subscribers receive only taps made after they subscribe, and nothing is
     * replayed.
     */
    private Relay<Integer> mItemClickedEvent;

    private final LayoutInflater mInflater;

    public DiagnosisFacilitiesAdapter(final Context context, final List<DiagnosisFacilityEntity> diagnosisFacilities)
    {
        this.mItemClickedEvent    = PublishRelay.create();
        this.mContext             = context;
        this.mDiagnosisFacilities = diagnosisFacilities;
        this.mInflater            = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Relay<Integer> getItemClickedEvent() {
        return mItemClickedEvent;
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {

        private final TextView mFacilityName;
        private final AppCompatImageView mStatusIcon;
        private final ProgressBar mProgress;

        public ViewHolder(final View itemView)
        {
            super(itemView);
            mFacilityName = itemView.findViewById(R.id.diagnosis_facility_name);
            mStatusIcon   = itemView.findViewById(R.id.diagnosis_facility_status);
            mProgress     = itemView.findViewById(R.id.diagnosis_facility_progress);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        View view = mInflater.inflate(R.layout.list_item_diagnosis_facility, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position)
    {
        // The position indexes the held list directly, so it must match the list as last notified
        // to the adapter.
        DiagnosisFacilityEntity diagnosisFacility = mDiagnosisFacilities.get(position);

        // The unique id is stored as the view tag so the one shared click listener can recover
        // which entry was tapped without a per-row reference.
        holder.itemView.setTag(diagnosisFacility.getUniqueId());
        holder.itemView.setOnClickListener(mItemClickListener);

        holder.mFacilityName.setText(diagnosisFacility.getFacility().getName());

        // Every branch sets the visibility of both the icon and the progress bar, because a
        // recycled holder otherwise keeps what its previous row showed; a row bound as PROGRESS
        // and later rebound as SUCCESS must hide its spinner here.
        switch(diagnosisFacility.getStatus())
        {
            case NO_STARAT:
                holder.mStatusIcon.setVisibility(View.INVISIBLE);
                holder.mProgress.setVisibility(View.INVISIBLE);
                break;

            case PROGRESS:
                holder.mStatusIcon.setVisibility(View.INVISIBLE);
                holder.mProgress.setVisibility(View.VISIBLE);
                break;

            case SUCCESS:
                holder.mStatusIcon.setVisibility(View.VISIBLE);
                holder.mStatusIcon.setImageResource(R.drawable.ic_diagnosis_check_circle);
                // The tint is set per case because the success and error icons share one ImageView
                // but need different colours.
                holder.mStatusIcon.setColorFilter(ResourceManager.getInstance().getColor(R.color.diagnosis_success));
                holder.mProgress.setVisibility(View.INVISIBLE);
                break;

            case FAILER:
                holder.mStatusIcon.setVisibility(View.VISIBLE);
                holder.mStatusIcon.setImageResource(R.drawable.ic_diagnosis_error);
                holder.mStatusIcon.setColorFilter(ResourceManager.getInstance().getColor(R.color.diagnosis_failer));
                holder.mProgress.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        return mDiagnosisFacilities.size();
    }

    /**
     * One listener serves all rows. The cast relies on the tag being the Integer unique id set in
     * onBindViewHolder, and the lambda reads mItemClickedEvent when the tap happens, after the
     * constructor has assigned it.
     */
    private View.OnClickListener mItemClickListener = view -> mItemClickedEvent.accept((Integer) view.getTag());
}
