/*
 * Lists the third-party SDKs that ThirdPartySdkRegistry returns, showing each one's name and
 * company. Tapping a row opens ThirdPartySdkDetailActivity with that SDK's info. The list is read
 * once in onCreate and handed straight to an adapter that never changes it, so the screen shows
 * the registry's contents as they were when it was created. The toolbar shows a fixed title, and
 * up navigation behaves like back.
 */
package cn.norvofen.bigcaption.activities.settings;

import androidx.annotation.NonNull;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.privacy.ThirdPartySdkInfo;
import app.privacy.ThirdPartySdkRegistry;

import java.util.List;

/**
 * 第三方信息共享清单页面
 */
public class ThirdPartySdkListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_sdk_list);
        setPermissionState(false, false, null);
        setCanResume(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.text_third_party_info_share_list);

        // Read once here; the screen is not refreshed on resume, unlike the personal-information
        // list.
        List<ThirdPartySdkInfo> sdkInfos = ThirdPartySdkRegistry.getSdkInfos();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_third_party_sdk_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the list and a click callback that starts the detail screen with the
        // clicked SDK under the detail activity's own extra key.
        recyclerView.setAdapter(new SdkAdapter(sdkInfos, new OnSdkClickListener() {
            @Override
            public void onSdkClick(ThirdPartySdkInfo info) {
                Intent intent = new Intent(ThirdPartySdkListActivity.this, ThirdPartySdkDetailActivity.class);
                intent.putExtra(ThirdPartySdkDetailActivity.EXTRA_SDK_INFO, info);
                startActivity(intent);
            }
        }));
    }

    /**
     * Callback through which rows report a tapped SDK to the activity.
     */
    public interface OnSdkClickListener {
        void onSdkClick(ThirdPartySdkInfo info);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * SDK 列表适配器
     */
    public static class SdkAdapter extends RecyclerView.Adapter<SdkAdapter.SdkViewHolder> {

        /**
         * Held as given and never changed here, so the item count stays the size of the list
         * passed to the constructor.
         */
        private final List<ThirdPartySdkInfo> sdks;
        private final OnSdkClickListener listener;

        public SdkAdapter(List<ThirdPartySdkInfo> sdks, OnSdkClickListener listener) {
            this.sdks = sdks;
            this.listener = listener;
        }

        @NonNull
        @Override
        public SdkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_third_party_sdk, parent, false);
            return new SdkViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SdkViewHolder holder, int position) {
            // Each position maps directly to the list element at the same index; there are no
            // header rows.
            holder.bind(sdks.get(position), listener);
        }

        @Override
        public int getItemCount() {
            return sdks.size();
        }

        public static class SdkViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;
            private final TextView companyView;

            public SdkViewHolder(@NonNull View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.tv_sdk_name);
                companyView = itemView.findViewById(R.id.tv_sdk_company);
            }

            /**
             * Holders are recycled across positions, so the click listener is replaced on each
             * bind to capture the SDK bound now.
             */
            public void bind(final ThirdPartySdkInfo info, final OnSdkClickListener listener) {
                nameView.setText(info.getName());
                companyView.setText(info.getCompany());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSdkClick(info);
                    }
                });
            }
        }
    }
}
