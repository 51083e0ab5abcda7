/*
 * Feeds a ListView with the settings entries defined by the settings screen, wrapping each
 * definition in an ItemContent. Entries whose id is one of the two section ids are drawn as
 * title-only headings. All other entries are drawn as rows with a label, a right-hand value text
 * and a click listener. Row clicks push the row view through a publish relay obtained from
 * getClickEventRelay. Because each row's id is set to its entry's id resource, subscribers tell
 * entries apart by view id.
 */
package jp.co.valviro.bconnect.architecture.ui.datacontainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.annimon.stream.Stream;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import java.util.List;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.setting.SettingTopFragment;

public class SettingsAdapter extends BaseAdapter
{
    private Context mContext;

    private final List<ItemContent> mContentList;
    private final Relay<View>       mClickEventRelay;

    private final View.OnClickListener mOnItemClickListener;

    private static class ItemContent
    {
        private SettingTopFragment.SettingsListItemDefinition mDefinition;

        public ItemContent(final SettingTopFragment.SettingsListItemDefinition  content)
        {
            this.mDefinition = content;
        }

        public SettingTopFragment.SettingsListItemDefinition getDefinition() {
            return mDefinition;
        }
    }

    public SettingsAdapter(final Context context)
    {
        this.mClickEventRelay    = PublishRelay.create();
        // One listener shared by all rows forwards the clicked view unchanged to the relay.
        this.mOnItemClickListener     = view -> mClickEventRelay.accept(view);

        this.mContext = context;
        this.mContentList = Stream.of(SettingTopFragment.SettingsListItemDefinition.getItems())
                                  .map(ItemContent::new).toList();
    }

    public Relay<View> getClickEventRelay() {
        return mClickEventRelay;
    }

    @Override
    public int getCount()
    {
        return mContentList.size();
    }

    @Override
    public Object getItem(final int position)
    {
        return mContentList.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        // Two view types let ListView keep heading views and row views in separate recycle pools,
        // so the convertView given for a row is never a heading layout.
        return 2;
    }

    @Override
    public int getItemViewType(final int position)
    {
        // This test must stay identical to the heading test in getView; if the two diverge, a row
        // could be handed a recycled view of the wrong layout.
        final int id = mContentList.get(position).getDefinition().getIdResId();
        return id == R.id.settings_item_diagnosis_section || id == R.id.settings_item_system_section ? 1 : 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View resultView = convertView;
        ItemContent content = mContentList.get(position);
        SettingTopFragment.SettingsListItemDefinition definition = content.getDefinition();

        // Headings are inflated anew on every call instead of reusing convertView, and their click
        // listener is cleared so they do not react to taps.
        if(definition.getIdResId() == R.id.settings_item_diagnosis_section
                || definition.getIdResId() == R.id.settings_item_system_section)
        {
            // 見出しの場合はlayoutを変えてタイトルのみに
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resultView = inflater.inflate(R.layout.bidi_text_list_section_layout, null);
            resultView.setClickable(false);

            TextView title = resultView.findViewById(R.id.left_text);
            title.setText(mContext.getString(definition.getLabelResId()));

            resultView.setOnClickListener(null);
        }
        else
        {
            // Only rows reuse convertView, and any recycled view here is a row layout because of
            // the view-type split.
            if(resultView == null)
            {
                // レイアウトを設定
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                resultView = inflater.inflate(R.layout.bidi_text_list_item_layout, null);
            }

            // A recycled row may have belonged to another entry, so its id, texts, clickability
            // and background are all set again below.
            TextView titleText = resultView.findViewById(R.id.left_text);
            TextView subText = resultView.findViewById(R.id.right_text);

            // ItemIDを振る
            resultView.setId(definition.getIdResId());

            // 項目名の設定
            final String labelString = mContext.getString(definition.getLabelResId());

            // 現在値の設定
            switch (definition.getIdResId()){
                // Diagnosis and default entries get an empty value text, are clickable and use the
                // pressable background.
                case R.id.settings_item_diagnosis:
                    subText.setText("");

                    resultView.setClickable(true);
                    resultView.setBackgroundResource(R.drawable.common_clickable_view_bg);
                    break;

                // The version row shows the app's version name as its value on a plain white
                // background and is marked not clickable.
                case R.id.settings_item_version:
                    subText.setText(BConnectApplication.getAppVerName());
                    resultView.setClickable(false);

                    resultView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.background_white));
                    break;

                default:
                    subText.setText("");

                    resultView.setClickable(true);
                    resultView.setBackgroundResource(R.drawable.common_clickable_view_bg);
                    break;
            }

            // テキストをセット
            titleText.setText(labelString);

            // クリックイベントを受け付け
            resultView.setOnClickListener(mOnItemClickListener);
        }

        return resultView;
    }
}
