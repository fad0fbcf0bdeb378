/*
 * Shows a dialog with a staggered grid of images that ImageListLoader fetches, along with a help
 * panel that slides in and an add button for typing a URL. The loader reports through
 * onJsonResult: code 0 shows loading, code 1 with request type 10003 fills the grid, and any other
 * code shows a connection error. Picking a grid item or entering a non-blank URL sends the url
 * back through notifyHost with code 1 and then dismisses the dialog. show must run first, because
 * onOverlayShown binds the views before the hint, buttons, loader and listeners use them, and
 * every host callback is passed on to the stored listener.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import org.json.JSONArray;

public class ImageListDialog extends BaseDialog2 implements BaseDialog2.Host, JsonResultCallback {
    private FolderAdapter adapter;
    private View closeInfoButton;
    private View infoContainer6;
    private RecyclerView imageList;
    private ImageView helpImage;
    private TextView statusText;
    private boolean shown = false;
    private TextView hintText;
    private DialogListener listener;
    private View loadingView;
    private ScrollView infoScroll;
    private ImageView addImage;
    private TextView infoText5;
    private int imageIndex;
    private TextView titleText;

    /**
     * Returns false when the panel is already gone, which lets onBackPressed fall through to the
     * listener. Otherwise it plays the exit animation and hides the panel after the delay that
     * animation returns, ignoring any exception from that delayed hide.
     */
    private boolean hideInfoPanel() {
        if (infoContainer6.getVisibility() == View.GONE) {
            return false;
        }
        int delay = Utils.animateView(getContext(), infoContainer6, R.anim.exit_disappear_to_bottom_half);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    getInfoContainer(ImageListDialog.this).setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        }, (long) delay);
        return true;
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private void bindCloseListeners() {
        closeInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissInfo(ImageListDialog.this);
            }
        });
        infoContainer6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissInfo(ImageListDialog.this);
            }
        });
    }

    /**
     * A null or empty cursor shows the empty status. The first result creates the adapter, its
     * click listener and the grid; later results only swap the cursor into the existing adapter.
     */
    private void showImages(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            showStatus(false, false, false);
            imageList.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.swapCursor(cursor, false, true, false);
            } else {
                adapter = new FolderAdapter(getAppCompatActivity(), false, cursor);
                adapter.setListener(new InventoryItemListener() {
                    @Override
                    public void onItemBound(int i, View view, FolderAdapter.RecyclerHolder holder) {
                    }

                    @Override
                    public boolean onItemLongClick(View view, FolderAdapter.RecyclerHolder holder) {
                        return false;
                    }

                    @Override
                    public void onItemClick(View view, FolderAdapter.RecyclerHolder holder) {
                        // Only items of view type 0 carry a url extra and act as a selection;
                        // other view types ignore clicks.
                        if (holder.viewType == 0) {
                            String url = holder.getExtraString("url");
                            selectUrl(ImageListDialog.this, url);
                        }
                    }
                });
                adapter.expandAll(false);
                // The span count comes from a resource and the orientation value 1 is vertical, so
                // the grid has that many columns.
                imageList.setLayoutManager(new StaggeredGridLayoutManager(getSpanCount(), 1));
                imageList.setAdapter(adapter);
            }
        } else {
            showStatus(false, true, false);
        }
    }

    private void initExtras() {
    }

    private void bindViews(View contentView) {
        titleText = (TextView) contentView.findViewById(R.id.txt1);
        hintText = (TextView) contentView.findViewById(R.id.txt3);
        statusText = (TextView) contentView.findViewById(R.id.txtZenHint);
        loadingView = contentView.findViewById(R.id.vLoading);
        helpImage = (ImageView) contentView.findViewById(R.id.imgHelp);
        addImage = (ImageView) contentView.findViewById(R.id.imgAdd);
        imageList = (RecyclerView) contentView.findViewById(R.id.popup_lista);
        infoScroll = (ScrollView) contentView.findViewById(R.id.scrollTxtOver);
        infoContainer6 = contentView.findViewById(R.id.info_container);
        infoText5 = (TextView) contentView.findViewById(R.id.info_text);
        closeInfoButton = contentView.findViewById(R.id.btn_close_info);
    }

    private void restoreState(Bundle bundle) {
    }

    private void startLoader() {
        new ImageListLoader(getContext(), null, this);
    }

    private void selectImage(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        notifyHost(1, bundle);
        dismiss();
    }

    private void showStandardHint() {
        titleText.setText(getString(R.string.format_images_standard_title));
        hintText.setText(R.string.format_images_standard_text);
        hintText.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while the panel is visible, so repeated taps on help do not replay the enter
     * animation. The closeable flag controls whether the close button is shown.
     */
    private void showInfo(String message, boolean closeable) {
        if (infoContainer6.getVisibility() == View.VISIBLE) {
            return;
        }
        infoContainer6.setVisibility(View.VISIBLE);
        infoText5.setText(message);
        View target = closeInfoButton;
        if (closeable) {
            target.setVisibility(View.VISIBLE);
        } else {
            target.setVisibility(View.GONE);
        }
        Utils.animateView(getContext(), infoContainer6, R.anim.enter_appear_from_bottom_half);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        showStatus(false, false, true);
    }

    /**
     * With any flag set, the status text is shown and the list is made INVISIBLE, so it keeps its
     * layout space. When several flags are set the last one wins, so loading overrides empty and
     * empty overrides error. With no flags only the status text is hidden, and the list is left
     * for the caller to show, as showImages does.
     */
    private void showStatus(boolean showError, boolean showEmpty, boolean showLoading) {
        View target;
        int visibility;
        if (showError || showEmpty || showLoading) {
            if (showError) {
                statusText.setText(Utils.appendNewline(getString(R.string.symbol_cuteface_damn)) + getString(R.string.cloud_error_connection));
            }
            if (showEmpty) {
                statusText.setText(getString(R.string.symbol_cuteface_nothinghere) + getString(R.string.format_images_standard_window_none));
            }
            if (showLoading) {
                statusText.setText(R.string.format_images_standard_window_loading);
            }
            statusText.setVisibility(View.VISIBLE);
            target = imageList;
            visibility = View.INVISIBLE;
        } else {
            target = statusText;
            visibility = View.GONE;
        }
        target.setVisibility(visibility);
    }

    /**
     * Static access points used by the anonymous listeners to reach this dialog's private members.
     */
    static View getInfoContainer(ImageListDialog dialog) {
        return dialog.infoContainer6;
    }

    static void onAddClick(ImageListDialog dialog) {
        dialog.showUrlInputDialog();
    }

    static boolean dismissInfo(ImageListDialog dialog) {
        return dialog.hideInfoPanel();
    }

    static void selectUrl(ImageListDialog dialog, String url) {
        dialog.selectImage(url);
    }

    static void showInfoFromHelp(ImageListDialog dialog, String message, boolean closeable) {
        dialog.showInfo(message, closeable);
    }

    private void showUrlInputDialog() {
        ConfirmDialog.showAdapterDialog(new ConfirmDialog.ResultListener() {
            @Override
            public boolean onDialogResult(int requestId, int actionId, Bundle result, Dialog dialog) {
                // A missing inputText reads as an empty string, so a blank entry shows the aborted
                // snackbar instead of selecting anything. Returning true in both cases.
                String url = result.getString("inputText", "");
                if (Utils.hasNonBlankText(url)) {
                    selectUrl(ImageListDialog.this, url);
                } else {
                    showSnackbar(getString(R.string.error_operation_aborted));
                }
                return true;
            }
        }, getActivity(), getString(R.string.format_image_set_title), getString(R.string.format_image_set_text), "", getString(R.string.symbol_fillable_value_long), getString(R.string.format_image_set_hints), null, false, true, false, false, false, getString(R.string.save), R.style.Tasto_verde_pieno);
    }

    private void setupButtons() {
        helpImage.setVisibility(View.VISIBLE);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoFromHelp(ImageListDialog.this, getString(R.string.format_images_standard_hints), true);
            }
        });
        addImage.setVisibility(View.VISIBLE);
        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddClick(ImageListDialog.this);
            }
        });
    }

    /**
     * Builds the cursor with the adapter's projection, filled from the JSON array by the
     * foldername key. A null array gives a null cursor, which showImages shows as the empty state.
     */
    private Cursor toCursor(JSONArray folderArray) {
        if (folderArray == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(FolderAdapter.getProjection());
        Utils.fillCursorFromJson(cursor, folderArray, "foldername");
        return cursor;
    }

    private int getSpanCount() {
        return getContext().getResources().getInteger(R.integer.span_colonne_images);
    }

    /**
     * The result code is stored in imageIndex, and the dialog is not retained on restore.
     */
    public ImageListDialog show(DialogListener result, androidx.fragment.app.FragmentManager fragmentManager, int resultCode) {
        listener = result;
        imageIndex = resultCode;
        setRetainOnRestore(false);
        super.showDialogInternal(this, R.style.MioDialog, R.layout.popup_image_list, fragmentManager, getClass().getSimpleName(), false, false);
        return this;
    }

    @Override
    public void onOverlayShown(BaseDialog2 overlay, Bundle state) {
        bindViews(overlay.getView());
        initExtras();
        // The restore step receives the bundle only when the dialog is recreated with saved state.
        if (state != null) {
            restoreState(state);
        }
        showStandardHint();
        setupButtons();
        startLoader();
        bindCloseListeners();
        if (listener != null) {
            listener.onOverlayShown(overlay, state);
        }
    }

    @Override
    public void onResult(int resultCode, Bundle data, BaseDialog2 overlay, Activity activity) {
        if (listener != null) {
            listener.onResult(resultCode, data, overlay, activity);
        }
    }

    @Override
    public void onOverlayAttached(Activity activity, BaseDialog2 overlay) {
        if (listener != null) {
            listener.onOverlayAttached(activity, overlay);
        }
    }

    @Override
    public BaseDialog2 getOverlay() {
        if (listener != null) {
            return listener.getOverlay();
        }
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // An open info panel uses the back press to close itself; only when it is already gone
        // does the listener get to decide.
        if (hideInfoPanel()) {
            return true;
        }
        if (listener != null) {
            return listener.onBackPressed();
        }
        return false;
    }

    @Override
    public void onOverlayRestored(BaseDialog2 overlay, Bundle state) {
        if (listener != null) {
            listener.onOverlayRestored(overlay, state);
        }
    }

    /**
     * Never returns null: a missing listener or a null state from it gives an empty Bundle.
     */
    @Override
    public Bundle getOverlayState() {
        Bundle state = null;
        if (listener != null) {
            state = listener.getOverlayState();
        }
        if (state == null) {
            return new Bundle();
        }
        return state;
    }

    @Override
    public void onOverlayDismissed() {
        if (listener != null) {
            listener.onOverlayDismissed();
        }
    }

    @Override
    public void onJsonResult(int requestType, int errorCode, String message, JSONArray array, Bundle extras) {
        if (errorCode == 0) {
            showLoading();
            return;
        }
        hideLoading();
        // Any code other than 0 or 1 counts as an error. Code 1 with a request type other than
        // 10003 only hides the loading view.
        if (errorCode != 1) {
            showStatus(true, false, false);
        } else if (requestType == 10003) {
            hideLoading();
            showImages(toCursor(array));
        }
    }
}
