/*
 * Shows the images of an edit buffer either as a three-column thumbnail grid or as a swipeable
 * full-size pager, and keeps both in step with the buffer. Data flows from setBuffer or a
 * BufferChangeEvent into loadImg, which builds a PhotoFolderModel of paths; reloadPhotos then
 * hands it to the grid adapter, rebuilds the pager adapter over the same list, and
 * updateGalleryView shows whichever child matches the current mode. The buffer holds the current
 * index: pager swipes and grid taps write it there, and updateGalleryView reads it back to choose
 * the pager page. Selection lives in the grid adapter as a list of paths, so each reload
 * re-matches those paths against the new list. setBuffer must run before any reload, because the
 * constructor leaves the buffer null.
 */
package com.talreren.camerasdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talreren.camerasdk.R;
import com.talreren.camerasdk.exception.DcsSelectModeNotEnabledException;
import com.talreren.camerasdk.exception.DcsValueOutOfRangeException;
import com.talreren.camerasdk.model.DcsBuffer;
import com.talreren.camerasdk.model.internal.DcsSourceBean;
import com.talreren.camerasdk.model.internal.PhotoFolderModel;
import com.talreren.camerasdk.model.internal.BufferChangeEvent;
import com.talreren.camerasdk.model.internal.DcsEditBuffer;
import com.talreren.camerasdk.utils.BGAGlideImageLoader;
import com.talreren.camerasdk.utils.PhotoViewAttacher;
import com.talreren.camerasdk.view.photopicker.GridDivider;
import com.talreren.camerasdk.view.photopicker.OnItemChildClickListener;
import com.talreren.camerasdk.view.photopicker.OnItemChildLongClickListener;
import com.talreren.camerasdk.view.photopicker.PhotoPageAdapter;
import com.talreren.camerasdk.view.photopicker.PhotoPickerAdapter;
import com.talreren.camerasdk.view.photopicker.DragSortCallback;
import com.talreren.camerasdk.view.logging.Logger;
import com.talreren.camerasdk.view.internal.BGAHackyViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * Gallery view backed by a DcsEditBuffer that switches between a three-column thumbnail grid (mode
 * DIVME_MULTIPLE, multi-page) and a swipeable single-image pager (mode DIVME_SINGLE).
 */
class DcsInnerImageGalleryView extends DcsImageGalleryView {

    /**
     * Holds DIVME_MULTIPLE while the grid is shown and DIVME_SINGLE while the pager is shown;
     * long presses only reach the listener in DIVME_MULTIPLE.
     */
    private int currentMode;
    /**
     * Source of the photo list and the current index; also handed to the drag callback so that
     * drag reordering acts on the same buffer.
     */
    private DcsEditBuffer buffer;
    /**
     * Full-size pager, visible only when updateGalleryView picks single display.
     */
    private BGAHackyViewPager mContentHvp;
    /**
     * Thumbnail grid, visible in multi-page grid mode.
     */
    private RecyclerView mContentRv;

    /**
     * False only after setImageGalleryViewmode(DIVME_SINGLE); while false the pager stays on
     * screen, even after a tap on an image.
     */
    private boolean inMultiplePage = true;
    private DcsImageGalleryViewListener galleryViewListener;
    /**
     * Last list built by loadImg; null until the first load, and reloadPhotosFromFolders does
     * nothing while it is null.
     */
    private PhotoFolderModel mCurrentPhotoFolderModel;
    private PhotoPickerAdapter mPicAdapter;
    private DragSortCallback callback;
    /**
     * Passed as the view argument of listener callbacks raised from the anonymous listeners below.
     */
    private DcsImageGalleryView thisObject =  null;
    /**
     * One of the ENTER_MODE_* values; updateEnterMode applies it again after each display-mode
     * change.
     */
    private int mEnterMode = 0;
    /**
     * At 1, a tap replaces the single pick instead of adding one; updatePrevewData raises values
     * below 1 to 1.
     */
    private int mMaxChooseCount = 9;
    private final static  int ENTER_MODE_NORMAL = 0;
    private final static  int ENTER_MODE_SELECT = 1;
    private final static  int ENTER_MODE_SORT = 2;
    /**
     * onVisibilityChanged ignores calls until this is true, so a reload cannot run before the
     * constructor has wired the adapters.
     */
    private boolean mAfterInitUI = false;
    /**
     * Set when a buffer change arrives while the view is hidden, and on each attach (changes made
     * while detached never reached it), so the reload can happen once it becomes visible.
     */
    private boolean bInvalible = false;

    /**
     * Builds the view through the two-argument constructor, then initializes LitePal with the
     * given context.
     */
    public DcsInnerImageGalleryView(Context context){
        this(context, null);
        thisObject = this;
        LitePal.initialize(context);
    }

    public DcsInnerImageGalleryView(Context context, AttributeSet attr) {
        super(context, attr);
        thisObject = this;
        // Installs a Glide-backed loader in the shared ImageLoaderFacade before any adapter is
        // created.
        com.talreren.camerasdk.view.internal.ImageLoaderFacade.setLoader(new BGAGlideImageLoader());
        LayoutInflater.from(context).inflate(R.layout.layout_dcsgallery, this);
        mContentRv = findViewById(R.id.rlv_photopicker);
        mContentHvp =  findViewById(R.id.hvp_photo_picker_preview_content);

        mPicAdapter = new PhotoPickerAdapter(mContentRv);
        mPicAdapter.setOnItemChildClickListener(onItemChildClickListener);
        mPicAdapter.setOnItemChildLongClickListener(onItemChildLongClickListener);
        // Start in grid mode so the enter-mode update below can apply select or sort settings,
        // which only take effect in DIVME_MULTIPLE.
        currentMode = DIVME_MULTIPLE;
        // Drag reordering in the grid goes through this callback; it is enabled only by
        // enterManualSortMode.
        callback = new DragSortCallback(mPicAdapter);

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mContentRv);

        mContentHvp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                Logger.debug( "onPageSelected :  position " + position);
                // A swipe writes the new page back into the buffer as its current index;
                // setCurrentIndex skips the write when the index is already current.
                setCurrentIndex(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mContentRv.setLayoutManager(new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false));
        mContentRv.addItemDecoration(GridDivider.fromDimenRes(R.dimen.bga_pp_size_photo_divider));
        mContentRv.setAdapter(mPicAdapter);
        updateEnterMode();
        mAfterInitUI = true;


        Logger.debug( "Gallery inits complete.");
    }

    /**
     * In select mode a tap toggles that thumbnail's pick. Otherwise it opens the pager on that
     * image.
     */
    private OnItemChildClickListener onItemChildClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(ViewGroup parent, View childView, int position) {
            if (mEnterMode == ENTER_MODE_SELECT) {
                if (null != galleryViewListener) {
                    galleryViewListener.onSingleTap(thisObject, position);
                }
                // select flag clicked.
                handleClickSelectFlagIv(position);


            } else {
                // a leading take-photo item shifts the buffer index by one
                if (mCurrentPhotoFolderModel.isTakePhotoEnabled()) {
                    setCurrentIndex(position -1);
                } else {
                    setCurrentIndex(position);

                }
                // The pager adapter is rebuilt with scroll animation off, so the pager jumps to
                // the tapped index; updateGalleryView turns animation back on afterwards. The
                // listener receives the raw grid position, without the take-photo shift.
                currentMode = DIVME_SINGLE;



                if (null != galleryViewListener) {
                    galleryViewListener.onSingleTap(thisObject, position);
                }
                mContentHvp.setScrollAnimationEnable(false);
                updatePrevewData();
                updateGalleryView();
            }


        }
    };

    /**
     * With a limit of one, the earlier pick is removed first. Example: "a" at position 0 is picked
     * and "b" at position 2 is tapped; "a" is removed and position 0 is redrawn, then "b" is added
     * and position 2 is redrawn. Tapping "a" itself only removes it, which leaves nothing picked.
     * Only the multi-choice branch reports onSelectChanged.
     */
    private void handleClickSelectFlagIv(int position) {
        String currentPhoto = mPicAdapter.getItem(position);

        if (mMaxChooseCount == 1) {
            if (mPicAdapter.getSelectedCount() > 0) {
                String selectedPhoto = mPicAdapter.getSelectedPhotos().remove(0);

                if (TextUtils.equals(selectedPhoto, currentPhoto)) {
                    mPicAdapter.notifyItemChanged(position);
                } else {
                    int preSelectedIndex = mPicAdapter.getData().indexOf(selectedPhoto);
                    mPicAdapter.notifyItemChanged(preSelectedIndex);
                    mPicAdapter.getSelectedPhotos().add(currentPhoto);
                    mPicAdapter.notifyItemChanged(position);
                }
            } else {
                mPicAdapter.getSelectedPhotos().add(currentPhoto);
                mPicAdapter.notifyItemChanged(position);
            }
        } else {
            if (mPicAdapter.getSelectedPhotos().contains(currentPhoto)) {
                mPicAdapter.getSelectedPhotos().remove(currentPhoto);
            } else {
                mPicAdapter.getSelectedPhotos().add(currentPhoto);
            }
            mPicAdapter.notifyItemChanged(position);
            if (null != galleryViewListener) {
                galleryViewListener.onSelectChanged(this, getSelectedIndices());
            }
        }
    }

    /**
     * Returns true in every case, so the press is consumed, but the listener hears about it only
     * in grid mode.
     */
    private OnItemChildLongClickListener onItemChildLongClickListener = new OnItemChildLongClickListener() {


        @Override
        public boolean onItemChildLongClick(ViewGroup parent, View childView, int position) {
            if (DIVME_MULTIPLE == currentMode) {
                if (galleryViewListener != null){
                    galleryViewListener.onLongPress(thisObject, position);
                }
            }
            return true;
        }
    };

    /**
     * The enter mode is always recorded, but the adapter changes only in grid mode; in pager mode
     * they are applied later, when setImageGalleryViewmode calls updateEnterMode.
     */
    @Override
    public void enterSelectMode(){
        Logger.debug( "Enter select mode.");
        mEnterMode = ENTER_MODE_SELECT;
        if (currentMode == DIVME_MULTIPLE) {
            callback.setDragEnabled(false);
            mPicAdapter.setSelectable(true);
            mPicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void enterNormalMode(){
        Logger.debug( "Enter normarl mode.");
        mEnterMode = ENTER_MODE_NORMAL;
        callback.setDragEnabled(false);
        mPicAdapter.setSelectable(false);
        mPicAdapter.notifyDataSetChanged();
    }

    @Override
    public void enterManualSortMode(){
        mEnterMode = ENTER_MODE_SORT;
        if (currentMode == DIVME_MULTIPLE) {
            callback.setDragEnabled(true);
            mPicAdapter.setSelectable(false);
            mPicAdapter.notifyDataSetChanged();
        }
    }

    // while hidden, only mark the gallery stale and reload once it is shown again
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBufferChangeEvent(BufferChangeEvent e) {
        if (getVisibility() == View.VISIBLE) {
            // A CURRENT_INDEX change only needs the visible page to be refreshed; any other action
            // rebuilds the photo list from the buffer.
            if (e.getAction() == BufferChangeEvent.CURRENT_INDEX) {
                updateGalleryView();
            } else {
                loadImg();
                bInvalible = false;
            }
        } else {
            bInvalible = true;
        }
    }

    // Registered only while attached, so this instance receives BufferChangeEvent on the main
    // thread while its window shows it, and the bus lets it go once detached. Changes missed while
    // detached are caught up by a reload once it is shown again.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
        bInvalible = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView,visibility);
        if (!mAfterInitUI)
            return;

        // A reload happens only if a change was missed while the view was hidden or detached, so
        // repeated show and hide does not rebuild the list.
        if (visibility == View.VISIBLE && bInvalible) {
            loadImg();
            Log.w("count=", ""+mPicAdapter.getData().size());
            bInvalible = false;
        }
    }

    @Override
    protected void setBuffer(DcsBuffer buffer) {
        // The cast means any buffer other than a DcsEditBuffer fails here. The new buffer reaches
        // the drag callback before the reload, so later drags act on it.
        this.buffer = (DcsEditBuffer) buffer;
        callback.setBuffer(this.buffer);
        loadImg();
    }

    @Override
    public void setImageGalleryViewmode(int mode) {
        switch (mode){
            case DIVME_MULTIPLE:
                currentMode = DIVME_MULTIPLE;
                inMultiplePage = true;
                break;
            case DIVME_SINGLE:
                currentMode = DIVME_SINGLE;
                inMultiplePage = false;
                break;
            default:
                throw new DcsValueOutOfRangeException("mode");
        }
        updateGalleryView();
        updateEnterMode();
    }

    @Override
    public void setListener(DcsImageGalleryViewListener listener) {
        galleryViewListener = listener;
    }

    @Override
    public void setSelectedIndices(int[] indices) {
        boolean selectedChanged = false;
        int[] mCurrentSelectedIndices = getSelectedIndices();
        if (mEnterMode != ENTER_MODE_SELECT) {
            throw new DcsSelectModeNotEnabledException();
        }

        if (indices != null && indices.length > 0) {
            int count = buffer.getCount();
            for (int i : indices) {
                if (i < 0 || i >= count) {
                    throw new DcsValueOutOfRangeException("indices");
                }
            }

            List<Integer> mValueList = new ArrayList<Integer>();
            for (int item : mCurrentSelectedIndices) {
                mValueList.add(Integer.valueOf(item));
            }
            ArrayList<String> selectPost = new ArrayList<String>();
            for (int index : indices) {
                if (mPicAdapter.getData() != null && mPicAdapter.getData().size() > 0 && mPicAdapter.getData().size() > index){
                    // An index within the buffer count but beyond the adapter's list is skipped
                    // without error.
                    selectPost.add(mPicAdapter.getData().get(index));
                }
                // Detects added indices; a call that merely removes some of the current picks is
                // caught by the count after the selection is set.
                if (!selectedChanged && !mValueList.contains(index)) {
                    selectedChanged = true;
                }
            }

            mPicAdapter.setSelectedPhotos(selectPost);
            if (getSelectedIndices().length != mCurrentSelectedIndices.length) {
                selectedChanged = true;
            }
        } else {
            selectedChanged = mCurrentSelectedIndices.length > 0 ? true : false;
            mPicAdapter.setSelectedPhotos(null);
        }

        if(selectedChanged){
            if(null != galleryViewListener){
                galleryViewListener.onSelectChanged(this, getSelectedIndices());
            }
        }
        return;
    }

    @Override
    public int[] getSelectedIndices() {
        return mPicAdapter.getSelectedIndices();
    }

    private int getCurrentIndex(){
        return buffer.getCurrentIndex();
    }

    @Override
    public int getImageGalleryViewmode() {
        return currentMode;
    }

    private PhotoViewAttacher.OnViewTapListener onViewTapListener = new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            if (inMultiplePage) {
                currentMode = DIVME_MULTIPLE;
                if (null != galleryViewListener) {
                    galleryViewListener.onSingleTap(thisObject, getCurrentIndex());
                }
            }

            updateGalleryView();
        }
    };

    /**
     * For each source that has points, its thumbnail path is listed instead of its original path.
     * A null or empty source list gives an empty model, which clears the grid and the pager.
     */
    private void loadImg(){
        List<DcsSourceBean> list = buffer.getSourceList();
        PhotoFolderModel folderModel = new PhotoFolderModel(false);
        if (list != null && list.size() != 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getPoints() != null && list.get(i).getPoints().size() > 0) {
                    folderModel.addPhoto(list.get(i).getThumbpath());
                }
                else{
                    folderModel.addPhoto(list.get(i).getPath());
                }

            }
        }
        mCurrentPhotoFolderModel = folderModel;
        reloadPhotos();

    }

    /**
     * Picks are saved as paths before the reload. Only paths that still exist are kept, and a
     * change is reported if a path vanished or moved. Example: path p was picked at index 1 and
     * now sits at index 0; 0 is not among the old indices, so the listener is told.
     */
    private void reloadPhotos(){
        int[] mCurrentSelectedIndices = getSelectedIndices();
        boolean selectedChanged = false;
        ArrayList<String> currentSelectedImages =  mPicAdapter.getSelectedPhotos();
        List<Integer> mValueList = new ArrayList<Integer>();
        for (int item : mCurrentSelectedIndices) {
            mValueList.add(Integer.valueOf(item));
        }
        reloadPhotosFromFolders();
        final ArrayList<String> imagePaths = new ArrayList<String>();
        for (String got : currentSelectedImages){
            int indexSelected = mPicAdapter.getData().indexOf(got);
            if (indexSelected >= 0){
                imagePaths.add(got);
            }
            if (!selectedChanged && (indexSelected == -1 || !mValueList.contains(indexSelected))) {
                selectedChanged = true;
            }
        }
        mPicAdapter.setSelectedPhotos(imagePaths);
        if (selectedChanged) {
            if(null != galleryViewListener){
                galleryViewListener.onSelectChanged(this, mPicAdapter.getSelectedIndices());
            }
        }
    }

    private void reloadPhotosFromFolders(){
        if (mCurrentPhotoFolderModel == null) {
            return;
        }
        mPicAdapter.setPhotoFolderModel(mCurrentPhotoFolderModel);
        updatePrevewData();
        updateGalleryView();
    }

    private void updatePrevewData() {
        if (mMaxChooseCount < 1){
            mMaxChooseCount = 1;
        }
        // Builds a fresh page adapter over the grid's data each time, so pages follow grid order;
        // the cast needs getData to return an ArrayList.
        PhotoPageAdapter photoPageAdapter = new PhotoPageAdapter(onViewTapListener, (ArrayList<String>) mPicAdapter.getData());
        mContentHvp.setAdapter(photoPageAdapter);
    }
    /**
     * An index the buffer rejects with DcsValueOutOfRangeException is logged and dropped, so
     * callers carry on with the previous index.
     */
    private void setCurrentIndex(int index){
        Logger.debug( "Current index : " + index);
        if ( index == getCurrentIndex()) {
            return;
        }
        try {
            buffer.setCurrentIndex(index);
        } catch (DcsValueOutOfRangeException e) {
            e.printStackTrace();
        }
    }

    private void updateEnterMode() {
        // Replays the recorded mode through the public enter methods, so the grid's drag and
        // selection settings match the display mode just set.
        switch (mEnterMode) {
            case ENTER_MODE_NORMAL:
                enterNormalMode();
                break;
            case ENTER_MODE_SELECT:
                enterSelectMode();
                break;
            case ENTER_MODE_SORT:
                enterManualSortMode();
                break;
        }
    }
    private void updateGalleryView(){
        // The pager is chosen when the mode is single or the caller set single mode; its page is
        // read from the buffer each time, so outside index changes appear on the next call.
        if (currentMode == DIVME_SINGLE || !inMultiplePage) {
            mContentHvp.setCurrentItem(getCurrentIndex());
            mContentHvp.setVisibility(View.VISIBLE);
            mContentHvp.setScrollAnimationEnable(true);
            mContentRv.setVisibility(View.GONE);
        } else {

            mContentRv.setVisibility(View.VISIBLE);
            mContentHvp.setVisibility(View.GONE);
        }
    }
}
