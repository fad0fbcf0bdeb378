/*
 * Runs a five-slot bottom navigation bar inside a RolePlayerActivity. onCreateView inflates the
 * bar, and onActivityCreated then reads the host activity, works out which slot matches the host's
 * class, sets the elevation and wires click handlers, so those steps need the view to exist first.
 * Tapping a different slot highlights it and then starts the matching activity and finishes the
 * current one; inventory also requires a full purchase, and the last slot shows a RestDialog
 * instead. The host can also show or hide the whole bar.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class BottomBarFragment extends Fragment {

    /**
     * Parallel to tabViews: index 0 to 4 covers the same slot in all three collections.
     */
    private TextView[] labelViews;
    private ImageView[] iconViews;
    private ArrayList tabViews;
    private View rootView;
    /**
     * Slot of the host activity, or -1 when its class matches none; taps don't change it, and
     * refreshHighlight returns the highlight to it.
     */
    private int selectedTab;
    /**
     * Copied from the host's characterKey and handed to the RestDialog.
     */
    private int hostTabIndex;
    private RolePlayerActivity hostActivity;

    private void applyBottomBarElevation() {
        if (AppUtils.isApiAtLeast(21)) {
            // getView() must already be non-null, which holds because this runs from
            // onActivityCreated after onCreateView.
            getView().setElevation(getResources().getDimension(R.dimen.mie_dim_btmnavbar_elevation));
        }
    }

    private void setupTabs() {
        tabViews = new ArrayList(5);
        labelViews = new TextView[5];
        iconViews = new ImageView[5];
        tabViews.add(rootView.findViewById(R.id.btmBar_1));
        tabViews.add(rootView.findViewById(R.id.btmBar_2));
        tabViews.add(rootView.findViewById(R.id.btmBar_3));
        tabViews.add(rootView.findViewById(R.id.btmBar_4));
        tabViews.add(rootView.findViewById(R.id.btmBar_5));
        labelViews[0] = rootView.findViewById(R.id.txtDrawer1);
        labelViews[1] = rootView.findViewById(R.id.txtDrawer2);
        labelViews[2] = rootView.findViewById(R.id.txtDrawer3);
        labelViews[3] = rootView.findViewById(R.id.txtDrawer4);
        labelViews[4] = rootView.findViewById(R.id.txtDrawer5);
        iconViews[0] = rootView.findViewById(R.id.imgDrawer1);
        iconViews[1] = rootView.findViewById(R.id.imgDrawer2);
        iconViews[2] = rootView.findViewById(R.id.imgDrawer3);
        iconViews[3] = rootView.findViewById(R.id.imgDrawer4);
        iconViews[4] = rootView.findViewById(R.id.imgDrawer5);
        // One shared listener maps the tapped view to its position in tabViews; views outside that
        // list are ignored.
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabViews.contains(v)) {
                    BottomBarFragment.this.onTabSelected(tabViews.indexOf(v));
                }
            }
        };
        for (int i = 0; i < this.tabViews.size(); i++) {
            ((View) tabViews.get(i)).setOnClickListener(tabClickListener);
        }
    }

    /**
     * hostActivity and getActivity() are the same activity after initHost.
     */
    private void openSheet() {
        Intent i = new Intent(this.hostActivity, SheetActivity.class);
        this.hostActivity.startActivity(i);
        // Finishing the current activity leaves only the new screen in the back stack.
        this.hostActivity.finish();
    }

    private void openSpells() {
        startActivity(new Intent(getActivity(), SpellsActivity.class));
        getActivity().finish();
    }

    private void openInventory() {
        // Without a full purchase the highlight set by onTabSelected is reverted to the current
        // slot and the host's initFragment is called instead.
        if (isHostReady()) {
            startActivity(new Intent(getActivity(), InventoryActivity.class));
            getActivity().finish();
            return;
        }
        refreshHighlight();
        this.hostActivity.initFragment();
    }

    private void openNotes() {
        startActivity(new Intent(getActivity(), NotesActivity.class));
        getActivity().finish();
    }

    private void showContentFragment() {
        // The last slot opens a dialog rather than an activity; dismissing it returns the
        // highlight to the current activity's slot.
        RestDialog dialog = new RestDialog();
        BaseDialog2.DialogListener dialogListener = new BaseDialog2.DialogListener() {
            @Override
            public BaseDialog2 getOverlay() {
                // Returns the dialog that onOverlayAttached stored on the host activity.
                return BottomBarFragment.this.hostActivity.dialogFragment;
            }

            @Override
            public Bundle getOverlayState() {
                return null;
            }

            @Override
            public boolean onBackPressed() {
                return false;
            }

            @Override
            public void onResult(int requestCode, Bundle result, BaseDialog2 dialog, Activity activity) {
            }

            @Override
            public void onOverlayRestored(BaseDialog2 dialog, Bundle state) {
            }

            @Override
            public void onOverlayDismissed() {
                BottomBarFragment.this.refreshHighlight();
            }

            @Override
            public void onOverlayAttached(Activity parentActivity, BaseDialog2 dialog) {
                ((RolePlayerActivity) parentActivity).dialogFragment = (RestDialog) dialog;
            }

            @Override
            public void onOverlayShown(BaseDialog2 dialog, Bundle state) {

            }
        };
        // The child fragment manager ties the dialog to this fragment.
        FragmentManager fragmentManager = getChildFragmentManager();
        RolePlayerActivity rolePlayerActivity = this.hostActivity;
        dialog.showDialog(dialogListener, fragmentManager, rolePlayerActivity, this.hostTabIndex, rolePlayerActivity.edition);
    }

    /**
     * Slot 4 is never returned because it opens a dialog; an unmatched host gives -1, and
     * highlightTab(-1) then dims every slot.
     */
    private int currentActivityIndex() {
        RolePlayerActivity activity = this.hostActivity;
        if (activity instanceof SheetActivity) {
            return 0;
        }
        if (activity instanceof SpellsActivity) {
            return 1;
        }
        if (activity instanceof InventoryActivity) {
            return 2;
        }
        return activity instanceof NotesActivity ? 3 : -1;
    }

    private boolean isHostReady() {
        BillingBaseActivity host = this.hostActivity;
        // A missing host counts as not ready.
        return host != null && host.hasFullPurchase();
    }

    private void initHost() {
        this.hostActivity = (RolePlayerActivity) getActivity();
        this.selectedTab = currentActivityIndex();
        this.hostTabIndex = this.hostActivity.characterKey;
    }

    private void onTabSelected(int selectedTabIndex) {
        // Example: in SpellsActivity selectedTab is 1, so tapping slot 1 does nothing, while
        // tapping slot 3 highlights it and opens notes.
        if (selectedTabIndex != this.selectedTab) {
            highlightTab(selectedTabIndex);
            navigateToTab(selectedTabIndex);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bottombar_content, container, false);
        return rootView;
    }

    /**
     * Indexes outside 0 to 4 are ignored.
     */
    public void navigateToTab(int index) {
        switch (index) {
            case 0:
                openSheet();
                return;
            case 1:
                openSpells();
                return;
            case 2:
                openInventory();
                return;
            case 3:
                openNotes();
                return;
            case 4:
                showContentFragment();
                return;
            default:
                return;
        }
    }

    public void highlightTab(int selectedIndex) {
        for (int i = 0; i < this.tabViews.size(); i++) {
            if (i == selectedIndex) {
                // 0 is View.VISIBLE and 8 is View.GONE: the chosen slot shows its label and a
                // fully opaque icon, the others hide the label and dim the icon to 0.6.
                this.labelViews[i].setVisibility(0);
                this.iconViews[i].setAlpha(1.0f);
            } else {
                this.labelViews[i].setVisibility(8);
                this.iconViews[i].setAlpha(0.6f);
            }
        }
    }

    public void refreshHighlight() {
        highlightTab(this.selectedTab);
    }

    public int getSelectedTab() {
        return this.selectedTab;
    }

    public boolean showBottomBar() {
        int visibility = this.rootView.getVisibility();
        // Shows the bar only from INVISIBLE (4) or GONE (8); the result is true only when the
        // visibility actually changed.
        if (visibility != 4 && visibility != 8) {
            return false;
        }
        this.rootView.setVisibility(0);
        return true;
    }

    public boolean hideBottomBar() {
        // Hides only from VISIBLE; an INVISIBLE bar stays as it is and the method returns false.
        if (this.rootView.getVisibility() != 0) {
            return false;
        }
        this.rootView.setVisibility(8);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initHost must run before any tap, since navigation and the dialog read hostActivity.
        initHost();
        applyBottomBarElevation();
        setupTabs();
    }
}
