/*
 * Shows one row per DiagnosisEntity: the check's name, plus a status area that switches between
 * empty, a progress bar, a result icon and a help button. The adapter stores the caller's list
 * object, so changing that list and notifying the adapter updates the rows. For a failed check,
 * the help button opens the type's help URL with an ACTION_VIEW intent.
 */
package jp.co.valviro.bconnect.architecture.ui.datacontainer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity;

public class DiagnosisAdapter extends RecyclerView.Adapter<DiagnosisAdapter.ViewHolder> {

    private List<DiagnosisEntity> mDiagnosisList;
    private Context mContext;
    private final LayoutInflater mInflater;

    public DiagnosisAdapter(Context context, List<DiagnosisEntity> diagnosisList) {
        this.mContext = context;
        this.mDiagnosisList = diagnosisList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.list_item_diagnosis, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,int position) {
        // Type and status are read from the entity at bind time, so each bind redraws the row from
        // current data.
        final DiagnosisEntity entity = mDiagnosisList.get(position);
        // GOOGLE_PLAY_SERVICE_SETTING rows get an empty name; other types look up a string
        // resource id from their type.
        if (entity.getType() == DiagnosisEntity.DiagnosisType.GOOGLE_PLAY_SERVICE_SETTING) {
            holder.mDiagnosisName.setText("");
        } else {
            holder.mDiagnosisName.setText(mContext.getString(entity.getType().getNameId()));
        }
        // Each listed status sets all three status views because holders are recycled. SUCCESS
        // removes the help button with GONE, freeing its space, while NO_STARAT and PROGRESS keep
        // its space with INVISIBLE.
        switch (entity.getStatus()) {
            case NO_STARAT:
                holder.mStatusIcon.setVisibility(View.INVISIBLE);
                holder.mProgress.setVisibility(View.INVISIBLE);
                holder.mHelpButton.setVisibility(View.INVISIBLE);
                break;
            case PROGRESS:
                holder.mStatusIcon.setVisibility(View.INVISIBLE);
                holder.mProgress.setVisibility(View.VISIBLE);
                holder.mHelpButton.setVisibility(View.INVISIBLE);
                break;
            case SUCCESS:
                holder.mStatusIcon.setVisibility(View.VISIBLE);
                holder.mStatusIcon.setImageResource(R.drawable.ic_diagnosis_check_circle);
                // The tint is set on each bind because the same icon view alternates between the
                // success and error images.
                holder.mStatusIcon.setColorFilter(ResourceManager.getInstance().getColor(R.color.diagnosis_success));
                holder.mProgress.setVisibility(View.INVISIBLE);
                holder.mHelpButton.setVisibility(View.GONE);
                break;
            case FAILER:
                holder.mStatusIcon.setVisibility(View.VISIBLE);
                holder.mStatusIcon.setImageResource(R.drawable.ic_diagnosis_error);
                holder.mStatusIcon.setColorFilter(ResourceManager.getInstance().getColor(R.color.diagnosis_failer));
                holder.mProgress.setVisibility(View.INVISIBLE);
                holder.mHelpButton.setVisibility(View.VISIBLE);
                // The listener is attached only for failures and captures this entity; a later
                // failure bind replaces it.
                holder.mHelpButton.setOnClickListener(v -> {
                    // For GOOGLE_PLAY_SERVICE_SETTING, a tap on the help button does nothing.
                    if (entity.getType() == DiagnosisEntity.DiagnosisType.GOOGLE_PLAY_SERVICE_SETTING) {

                    } else {
                        // The help address comes from a string resource id held by the diagnosis
                        // type.
                        Uri uri = Uri.parse(mContext.getString(entity.getType().getHelpUrlId()));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mContext.startActivity(intent);
                    }
                });
                break;
            // Any other status leaves the status views as the recycled holder had them.
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mDiagnosisList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain and initialize a member variable
        // for any view that will be set when you bind data to a view holder.
        private final TextView mDiagnosisName;
        private final AppCompatImageView mStatusIcon;
        private final ProgressBar mProgress;
        private final Button mHelpButton;

        public ViewHolder(final View itemView) {
            super(itemView);
            mDiagnosisName = itemView.findViewById(R.id.diagnosis_name);
            mStatusIcon = itemView.findViewById(R.id.diagnosis_status);
            mProgress = itemView.findViewById(R.id.diagnosis_progress);
            mHelpButton = itemView.findViewById(R.id.diagnosis_help_button);
        }
    }


}
