/*
 * Lists the apps whose updates the user has chosen to ignore, as stored in the database, and lets
 * each one be un-ignored or opened. onCreate loads the records and binds them to the inner
 * ListAdapter. A row tap starts a game detail screen for that app. A row's cancel button deletes
 * the record, drops the row and broadcasts the package name so other screens can react.
 */
package com.jalvonex.kuaiyou.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.bean.IgnoreUpdate;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;

import java.util.ArrayList;
import java.util.List;

public class ActivityIgnore extends BaseActivity {

    ListAdapter adapter;
    private List<IgnoreUpdate> apps;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ignore);
        // Records are read only here, and onResume just calls super, so the list changes only
        // through the rows' cancel buttons.
        apps = DatabaseOperator.getInstance(this).queryIgnoreUpdates();
        listView = (ListView) findViewById(R.id.list);

        // The adapter keeps this same list object, not a copy, so a row removed inside the adapter
        // also leaves apps and tap positions stay matched to the rows shown.
        adapter = new ListAdapter(apps,this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // position indexes apps directly, which works because apps and the adapter share
                // one list.
                final IgnoreUpdate item = apps.get(position);
                intent.putExtra("appid", item.getAppid());
                String apptype = item.getHotflag();
                // A hotflag of "0" opens HomeGameDetailActivity; any other value, null included,
                // opens HotGameDetailActivity. Both receive the app id under "appid".
                if (apptype == "0" || "0".equals(apptype)) {
                    intent.setClass(ActivityIgnore.this, HomeGameDetailActivity.class);
                } else {
                    intent.setClass(ActivityIgnore.this, HotGameDetailActivity.class);
                }
                startActivity(intent);
            }
        });

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityIgnore.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    class ListAdapter extends BaseAdapter {

        /**
         * Used in getView to look up each app's installed icon by package name.
         */
        PackageManager packageManager;

        /**
         * Starts empty and is replaced by the caller's list in the two-argument constructor.
         */
        private List<IgnoreUpdate> list = new ArrayList<IgnoreUpdate>();
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            packageManager = context.getPackageManager();
        }

        public ListAdapter(List<IgnoreUpdate> list, Context context) {
            this(context);
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A recycled row that has no holder tag is treated like a new one and inflated again.
            if (convertView == null || convertView.getTag() == null) {
                viewHolder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.ignore_list_item, null);
                viewHolder.icon = (RecyclingImageView) convertView.findViewById(R.id.itemIcon);
                viewHolder.appName = (TextView) convertView.findViewById(R.id.itemTitle);
                viewHolder.type = (TextView) convertView.findViewById(R.id.type);
                viewHolder.size = (TextView) convertView.findViewById(R.id.size);
                viewHolder.downloadCount = (TextView) convertView.findViewById(R.id.download_count);
                viewHolder.resTag = (TextView) convertView.findViewById(R.id.resTag);
                viewHolder.cancelIgnore = (Button) convertView.findViewById(R.id.cancelIgnore);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final IgnoreUpdate app = list.get(position);

            viewHolder.appName.setText(app.getAppName());
            viewHolder.type.setText(app.getType());
            viewHolder.size.setText(app.getFileSize());
            viewHolder.downloadCount.setText(getString(R.string.download_count, app.getDownloadCount()));

            try {
                // GET_UNINSTALLED_PACKAGES also finds packages removed with their data kept. A
                // name the system does not know throws NameNotFoundException, and the row shows
                // the empty_photo placeholder instead.
                PackageInfo packageInfo = packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                viewHolder.icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                viewHolder.icon.setImageResource(R.drawable.empty_photo);
            }


            // A focusable button inside a list row takes focus and stops the row's item click from
            // firing, so focus is turned off here.
            viewHolder.cancelIgnore.setFocusable(false);
            viewHolder.cancelIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The steps run in order: delete the record by package name, remove the row,
                    // redraw, then broadcast. position is fixed when the row is bound, and
                    // notifyDataSetChanged rebinds every visible row. Removing row 0 of 3
                    // therefore makes the former row 1 bind again as position 0.
                    DatabaseOperator.getInstance(ActivityIgnore.this).delIgnoreUpdate(app.getPackageName());
                    list.remove(position);
                    notifyDataSetChanged();
                    sendBroadCast(app.getPackageName());
                }
            });

            return convertView;
        }

        class ViewHolder {
            RecyclingImageView icon;
            TextView appName;
            TextView downloadCount;
            TextView type;
            TextView size;
            TextView resTag;
            Button cancelIgnore;
        }
    }

    /**
     * Sends a broadcast with action CANCEL_IGNORE_ACTION and the package name under "packageName".
     * The capital C keeps the name apart from the inherited sendBroadcast, which it calls.
     */
    private void sendBroadCast(String packageName) {
        Intent intent = new Intent();
        intent.putExtra("packageName", packageName);
        intent.setAction(Constants.CANCEL_IGNORE_ACTION);
        sendBroadcast(intent);
    }
}
