package com.zenrivo.easysquare.usecases.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.DeepLinkURIParser;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.service.column.ColumnModel;
import com.zenrivo.easysquare.usecases.service.column.ColumnRenderer;
import com.zenrivo.easysquare.usecases.service.folder.ServiceFolderViewRenderer;
import com.zenrivo.easysquare.usecases.service.item.ServiceItemViewRenderer;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.viewmodel.BoxListViewModel;
import com.zenrivo.easysquare.viewmodel.BoxlistModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the service folders of the service list, each a header (with its carousel)
 * followed by its tiles spread over side-by-side columns. A tile opens its box or link; a deeplink
 * or deepjump in the intent data opens its target once the list is there.
 */
public class StaggeredServicesActivity extends AuthenticatedBaseActivity {
    private final List<ItemModel> items = new ArrayList<>();
    private final SparseRenderers renderers = new SparseRenderers();
    private RecyclerView serviceList;
    private int columnCount;
    private Uri linkUri;
    private BoxListViewModel boxListViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (account == null) return;

        initContent(R.layout.activity_drawer_label_recycler, R.layout.content_staggered_services);
        initView(null);
        linkUri = getIntent().getData();
        // Without "s_update" the stored list shows at once; the server's answer follows it.
        if (!getIntent().getBooleanExtra(AppConstants.EXTRA_SERVICE_UPDATE, false)) {
            drawerViewModel.loadCurrentServices();
        }

        columnCount = EasysquareApplication.getInstance().isTablet() ? 3 : 2;
        View.OnClickListener tileListener = view -> onServiceItemClicked((ServiceItem) view.getTag(R.string.tag_model));
        renderers.put(new ServiceFolderViewRenderer(ServiceFolder.TYPE, this));
        renderers.put(new ColumnRenderer(ColumnModel.TYPE, this, tileListener, tileListener, new ServiceItemViewRenderer(this)));

        serviceList = findViewById(R.id.rv_services);
        GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return items.get(position).getType() == ColumnModel.TYPE ? 1 : columnCount;
            }
        });
        serviceList.setLayoutManager(layoutManager);
        serviceList.setAdapter(new ServiceAdapter());
    }

    @Override
    protected void updateServiceData(ServiceListData data) {
        super.updateServiceData(data);
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (serviceList == null || data == null) return;

        items.clear();
        if (data.getFolderList() != null) {
            for (ServiceFolder folder : data.getFolderList()) {
                items.add(folder);
                addColumns(folder.getServiceItems());
            }
        }
        serviceList.getAdapter().notifyDataSetChanged();
        openLinkTarget();
    }

    /**
     * Deals the folder's tiles out over the columns in turn, so every column is one row of the
     * grid and the tiles of a column stack independently.
     */
    private void addColumns(List<ServiceItem> serviceItems) {
        if (serviceItems == null || serviceItems.isEmpty()) return;
        List<List<ServiceItem>> columns = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) columns.add(new ArrayList<>());
        for (int i = 0; i < serviceItems.size(); i++) columns.get(i % columnCount).add(serviceItems.get(i));
        for (int i = 0; i < columnCount; i++) {
            items.add(new ColumnModel(columns.get(i), i == 0, i == columnCount - 1));
        }
    }

    /**
     * A deeplink or deepjump naming a service opens its box (FormActivity reads the form or box
     * filter from the same link), or the service's tile when it names no box.
     */
    private void openLinkTarget() {
        if (linkUri == null || !linkUri.isHierarchical()) return;
        DeepLinkURIParser parser = DeepLinkURIParser.withUri(linkUri);
        if (parser.getServiceid() == null) return;
        Uri target = linkUri;
        linkUri = null;
        if (parser.getBoxid() != null) {
            startActivityForwardAnimation(IntentUtils.getFormActivityIntent(parser.getServiceid(), parser.getBoxid(), false, false, target));
            return;
        }
        for (ItemModel item : items) {
            if (item instanceof ColumnModel) {
                for (ServiceItem serviceItem : ((ColumnModel) item).getItems()) {
                    if (parser.getServiceid().equals(serviceItem.getServiceId())) {
                        onServiceItemClicked(serviceItem);
                        return;
                    }
                }
            }
        }
    }

    /**
     * A tile whose activation code is still needed (or requested) leads to the activation-code
     * screens; any other tile loads its service's box list and opens the first box, or its link.
     */
    void onServiceItemClicked(ServiceItem serviceItem) {
        if (serviceItem == null || serviceItem.getServiceId() == null) return;
        ServiceItem.FS_CODE_STATUS status = serviceItem.getFSCStatus();
        if (status == ServiceItem.FS_CODE_STATUS.needed || status == ServiceItem.FS_CODE_STATUS.requested) {
            startActivityForwardAnimation(IntentUtils.getTenantActivity(status == ServiceItem.FS_CODE_STATUS.needed));
            return;
        }
        if (boxListViewModel != null) boxListViewModel.getLiveData().removeObservers(this);
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        String serviceId = serviceItem.getServiceId();
        boxListViewModel = new BoxListViewModel(serviceId);
        boxListViewModel.getLiveData().observe(this, boxlist -> openFirstBox(serviceItem, boxlist));
        boxListViewModel.startBoxListCall(true);
    }

    /**
     * Opens the first selectable box of the service's box list (its rows as BoxlistModel gives
     * them): its link when it has one, else the box in FormActivity.
     */
    private void openFirstBox(ServiceItem serviceItem, Boxlist boxlist) {
        BoxlistModel first = null;
        if (boxlist != null) {
            for (int s = 0; s < boxlist.getSections().size() && first == null; s++) {
                List<Box> boxes = boxlist.getSections().get(s).getBoxes();
                for (int b = 0; boxes != null && b < boxes.size() && first == null; b++) {
                    BoxlistModel model = BoxlistModel.fromBox(serviceItem.getServiceId(), boxes.get(b), s, b);
                    if (model.isSelectable()) first = model;
                }
            }
        }
        if (first == null) return;
        boxListViewModel.getLiveData().removeObservers(this);
        boxListViewModel = null;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Intent intent = first.hasLink()
                ? ESQLinkUtil.getNavigationIntent(first.getLink(), serviceItem.getXuClass())
                : IntentUtils.getFormActivityIntent(serviceItem.getServiceId(), first.getBoxId(), false, false, null);
        if (intent != null) startActivityForwardAnimation(intent);
    }

    private static class SparseRenderers extends android.util.SparseArray<StaggeredServiceViewRenderer> {
        void put(StaggeredServiceViewRenderer renderer) {
            put(renderer.getType(), renderer);
        }
    }

    private class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return renderers.get(viewType).createViewHolder(parent);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ItemModel item = items.get(position);
            renderers.get(getItemViewType(position)).bindView(item, holder);
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
