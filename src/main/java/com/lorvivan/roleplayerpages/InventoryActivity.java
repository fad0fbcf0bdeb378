package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The inventory of the current character: its items (Inventari joined with Oggetti) shown by
 * InventoryAdapter2, filtered by the search card (SearchCardInventory, sheet 3). A tap opens the
 * item in InventoryItemDialog; a long press drags it (PaperdollDragNdrop) to the backpack, the
 * storage, a paperdoll slot or "Remove". Weights are stored in grams and shown in ounces when the
 * "weightunitpounds" setting is on. Reached from the bottom bar only with the full purchase.
 */
public class InventoryActivity extends RolePlayerActivity implements RolePlayerActivity.MediaListener,
        SearchCardBase.SearchListener, DragDropPages.DragListener {

    /**
     * The item types (Oggetti.tipo) by id, each with the attribute of its icon.
     */
    public static final LinkedHashMap<String, Integer> ITEM_TYPES = new LinkedHashMap<String, Integer>() {{
        put("0", R.attr.mio_attr_drawable_icon_package);
        put("1", R.attr.mio_attr_drawable_icon_shield);
        put("2", R.attr.mio_attr_drawable_icon_inventory_paperdoll);
        put("3", R.attr.mio_attr_drawable_icon_medal);
        put("4", R.attr.mio_attr_drawable_icon_inventory_backpack);
        put("5", R.attr.mio_attr_drawable_icon_wand);
        put("6", R.attr.mio_attr_drawable_icon_flash);
        put("7", R.attr.mio_attr_drawable_icon_spell);
    }};

    private static final double OUNCES_PER_GRAM = 0.035274;

    private RecyclerView recycler;
    private InventoryAdapter2 adapter;
    private String filter = null;
    private InventoryItemDialog itemDialog;
    private SearchCardInventory searchCard;
    private InventorySettingsWeightFragment weightFragment;
    private PaperdollDragNdrop dragNdrop;
    private ArrayList<View> slotViews = new ArrayList<>();

    public static int getItemTypeIconAttr(int type) {
        Integer attr = ITEM_TYPES.get("" + type);
        return attr != null ? attr : R.attr.mio_attr_drawable_icon_x;
    }

    /**
     * The name of an item type, from the plural list when plural is set. Unknown types give "".
     */
    public static String getItemTypeName(Context context, int type, boolean plural) {
        String[] names = context.getResources().getStringArray(
                plural ? R.array.inventory_item_types_plural : R.array.inventory_item_types);
        return (type >= 0 && type < names.length) ? names[type] : "";
    }

    /**
     * Slots: 0 deposit, 1 backpack, 2 to 12 the paperdoll slots.
     */
    public static String getSlotName(Context context, int slot) {
        switch (slot) {
            case 0: return context.getString(R.string.inventory_deposit);
            case 1: return context.getString(R.string.inventory_backpack);
            case 2: return context.getString(R.string.inventory_slot_head);
            case 3: return context.getString(R.string.inventory_slot_arms);
            case 4: return context.getString(R.string.inventory_slot_hands);
            case 5: return context.getString(R.string.inventory_slot_chest);
            case 6: return context.getString(R.string.inventory_slot_belt);
            case 7: return context.getString(R.string.inventory_slot_legs);
            case 8: return context.getString(R.string.inventory_slot_feet);
            case 9: return context.getString(R.string.inventory_slot_shoulders);
            case 10: return context.getString(R.string.inventory_slot_neck);
            case 11: return context.getString(R.string.inventory_slot_extra_1);
            case 12: return context.getString(R.string.inventory_slot_extra_2);
            default: return context.getString(R.string.inventory_carried);
        }
    }

    public static boolean isEquippedSlot(int slot) {
        return slot > 1;
    }

    /**
     * The position of a paperdoll slot in the list of slot views, which starts at slot 2.
     */
    public static int slotToListIndex(int slot) {
        return slot - 2;
    }

    public static double gramsToOunces(double grams) {
        return grams * OUNCES_PER_GRAM;
    }

    public static double ouncesToGrams(double ounces) {
        return ounces / OUNCES_PER_GRAM;
    }

    /**
     * At most the given decimals, without trailing zeros: 2.50 gives "2.5", 3.0 gives "3".
     */
    public static String formatDecimal(double value, int decimals) {
        String text = String.format(Locale.US, "%." + decimals + "f", value);
        if (text.contains(".")) text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return text;
    }

    /**
     * A weight already in the unit of the setting, with its unit when withUnit is set.
     */
    public static String formatWeight(Context context, double weight, boolean withUnit) {
        boolean ounces = context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE)
                .getBoolean("weightunitpounds", false);
        return formatWeight(ounces ? 1 : 2, context, weight, withUnit);
    }

    /**
     * A weight in the given unit (1 ounces, 2 grams), with its unit when withUnit is set.
     */
    public static String formatWeight(int unit, Context context, double weight, boolean withUnit) {
        String text = formatDecimal(weight, 2);
        if (!withUnit) return text;
        return text + " " + context.getString(unit == 1 ? R.string.ou : R.string.gr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        configure(true, R.layout.inventory, R.style.MioTemaInventario_Scuro, this, null);
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        searchCard = (SearchCardInventory) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        weightFragment = (InventorySettingsWeightFragment) getSupportFragmentManager().findFragmentById(R.id.weight_fragment);
        // The weight panel starts hidden, with nothing to save yet.
        if (weightFragment != null && weightFragment.getView() != null) weightFragment.getView().setVisibility(View.GONE);
        dragNdrop = new PaperdollDragNdrop(this, this);
        // The paperdoll slot views, in slot order from 2 (see slotToListIndex).
        for (int id : new int[]{R.id.pdoll_testa, R.id.pdoll_bracciodx, R.id.pdoll_manodx, R.id.pdoll_torso, R.id.pdoll_cintura,
                R.id.pdoll_pantaloni, R.id.pdoll_stivali, R.id.pdoll_spalladx, R.id.pdoll_collo, R.id.pdoll_extra_1, R.id.pdoll_extra_2})
            slotViews.add(findViewById(id));
        loadItems();
    }

    /**
     * The weight limits of the character are edited in their own panel; hiding it saves them.
     */
    private void showWeightLimits(boolean show) {
        if (weightFragment == null || weightFragment.getView() == null) return;
        boolean shown = weightFragment.getView().getVisibility() == View.VISIBLE;
        if (shown && !show) {
            weightFragment.saveWeights();
            showCarriedWeight();
        }
        weightFragment.getView().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private boolean isWeightLimitsShown() {
        return weightFragment != null && weightFragment.getView() != null
                && weightFragment.getView().getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onPause() {
        // Limits being edited are kept when the screen is left.
        if (isWeightLimitsShown()) weightFragment.saveWeights();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filter:
                if (searchCard != null) searchCard.tryOpenSearch();
                return true;
            case R.id.menu_weight:
                showWeightLimits(!isWeightLimitsShown());
                return true;
            case R.id.menu_new:
                // Mode 6 of CreateItemActivity creates a new item.
                startActivity(new Intent(this, CreateItemActivity.class).putExtra(CreateItemActivity.TYPE_EXTRA, 6));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isWeightInOunces() {
        return settings.getBoolean("weightunitpounds", false);
    }

    private void loadItems() {
        if (characterKey < 0) return;
        boolean ounces = isWeightInOunces();
        Cursor cursor = database.queryInventoryItems(characterKey, -1, -1, -1, null, filter, ounces);
        if (adapter == null) {
            adapter = ounces ? new InventoryAdapter2(this, cursor, 1) : new InventoryAdapter2(this, cursor);
            adapter.setListener(new InventoryItemListener() {
                @Override
                public void onItemBound(int position, View boundView, RecyclerEngine.RecyclerHolder holder) {
                }

                @Override
                public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
                    int inventoryId;
                    try {
                        inventoryId = (int) adapter.getItemIdOf(holder);
                    } catch (Exception e) {
                        return;
                    }
                    // getItemIdOf left the cursor on the tapped row.
                    openItem(adapter.getIntByName("og_pk", holder, false), inventoryId);
                }

                @Override
                public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder) {
                    int inventoryId;
                    try {
                        inventoryId = (int) adapter.getItemIdOf(holder);
                    } catch (Exception e) {
                        return false;
                    }
                    startMove(inventoryId, adapter.getIntByName("quantita", holder, false),
                            adapter.getIntByName("slot", holder, false), adapter.getIntByName("tipo", holder, false));
                    return true;
                }
            });
            recycler.setAdapter(adapter);
        } else {
            // The unit may have changed in the settings since the adapter was made.
            adapter.setKeptIds(ounces ? new int[]{1} : new int[0]);
            adapter.swapCursor(cursor, false, true, false);
        }
        showCarriedWeight();
    }

    @Override
    public void updateToolbarHeader() {
        super.updateToolbarHeader();
        showCarriedWeight();
    }

    /**
     * The toolbar's subtitle shows the weight carried (equipped and in the backpack) beside the
     * character's weight limits, both stored in grams and shown in the unit of the setting.
     */
    private void showCarriedWeight() {
        double carried = database.getTotalWeight(characterKey, true, true, false);
        String text = formatWeight(this, isWeightInOunces() ? gramsToOunces(carried) : carried, true);
        Cursor limits = database.getMaxWeightPrefs(characterKey);
        while (limits.moveToNext()) {
            double limit = limits.getDouble(1);
            text += " / " + limits.getString(0) + " " + formatWeight(this, isWeightInOunces() ? gramsToOunces(limit) : limit, true);
        }
        limits.close();
        getSupportActionBar().setSubtitle(text);
    }

    /**
     * Drags an inventory row to another place: index 0 of the drop targets shows the backpack,
     * storage, remove and slot targets; the row's own place is no target.
     */
    private void startMove(int inventoryId, int quantity, int slot, int type) {
        dragNdrop.buildDropTargets(true, slotViews, true);
        dragNdrop.disableTarget(slot);
        dragNdrop.startDragWithInflate(null, 0, inventoryId, PaperdollDragNdrop.newArguments(true, quantity, slot, type), true, 1);
    }

    private void openItem(int itemId, int inventoryId) {
        // The dialog's third argument (allowQuantityEdit) is read there as "bonuses not usable":
        // false lets the row's bonuses show their state and be switched.
        new InventoryItemDialog().configure(new BaseDialog2.DialogListener() {
            @Override
            public BaseDialog2 getOverlay() {
                return itemDialog;
            }

            @Override
            public boolean onBackPressed() {
                return false;
            }

            @Override
            public void onOverlayAttached(Activity activity, BaseDialog2 dialog) {
                ((InventoryActivity) activity).itemDialog = (InventoryItemDialog) dialog;
            }

            @Override
            public void onOverlayRestored(BaseDialog2 dialog, Bundle savedContent) {
            }

            @Override
            public void onOverlayDismissed() {
                loadItems();
            }

            @Override
            public Bundle getOverlayState() {
                return null;
            }

            @Override
            public void onOverlayShown(BaseDialog2 dialog, Bundle savedContent) {
            }

            @Override
            public void onResult(int id, Bundle args, BaseDialog2 dialog, Activity activity) {
                // Code 1 is the dialog's edit button: the item opens in its editor (mode 7). Code 7
                // discards a row left at quantity 0; code 3 is the move icon, whose row is dragged as
                // a long press drags it. Their arguments hold the row's id under the tab key.
                if (id == 1)
                    activity.startActivity(new Intent(activity, CreateItemActivity.class)
                            .putExtra(CreateItemActivity.TYPE_EXTRA, 7).putExtra(CreateItemActivity.ID_EXTRA, itemId));
                else if (id == 7)
                    database.deleteInventoryItems("" + InventoryItemDialog.readTabArg(args), true, characterKey);
                else if (id == 3)
                    startMove(InventoryItemDialog.readTabArg(args), InventoryItemDialog.readQuantityArg(args),
                            InventoryItemDialog.readSlotArg(args), InventoryItemDialog.readTypeArg(args));
                loadItems();
            }
        }, getSupportFragmentManager(), false, itemId, inventoryId, characterKey, edition, isWeightInOunces());
    }

    @Override
    public void onDragStarted(int dragId, Bundle extras) {
    }

    @Override
    public void onPageEntered(int dragId, Bundle extras, DragDropPages.Page index) {
    }

    @Override
    public void onDragMoved(int dragId, Bundle extras) {
    }

    @Override
    public void onPageExited(int dragId, Bundle extras, DragDropPages.Page index) {
    }

    /**
     * Page ids 0 and 1 are the storage and the backpack, 2 to 12 the paperdoll slots: the slot the
     * dragged inventory row (dragId) moves to, whole. Page -2 ("Remove") takes the row out of the
     * inventory; -1 (equip) names no slot.
     */
    @Override
    public void onDropped(int dragId, boolean stopDrag, Bundle extras, DragDropPages.Page index) {
        if (index == null || index.getId() == -1 || index.getId() == PaperdollDragNdrop.getCurrentSlot(extras)) return;
        if (index.getId() == -2) database.deleteInventoryItems("" + dragId, true, characterKey);
        else database.consumeInventory(dragId, index.getId(), PaperdollDragNdrop.getQuantity(extras), true);
        loadItems();
    }

    @Override
    public void filterByColumn(String columnName, String where, int sheetId, boolean force) {
        if (sheetId != 3) return;
        filter = AppUtils.hasNonBlankText(where) ? where : null;
        loadItems();
    }

    @Override
    public void onSearchShown(int openedSheet) {
        if (fab != null) fab.setVisibility(View.GONE);
    }

    @Override
    public void onSearchHidden(int openedSheet) {
        if (fab != null) fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUrisChanged(Uri... uris) {
        if (uris != null && uris.length > 0) loadItems();
    }

    @Override
    public void onReset() {
        loadItems();
    }
}
