/*
 * Configures the drag-and-drop overlay for InventoryActivity: on top of DragDropPages it registers
 * four general targets (equip, backpack, deposit, remove) and eleven paperdoll slot targets, each
 * as a Page with an id, a view, labels, two masks and anchor views. The constructor must run
 * first, since it resolves the anchor and doll views that buildDropTargets and the doll methods
 * read from fields. The static helpers write and read the drag arguments in a Bundle under shared
 * keys. After an equip, onEquipped refreshes the pages and fades in the male or female doll, which
 * the next buildDropTargets hides again.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PaperdollDragNdrop extends DragDropPages {
    /* === ESTENSIONE DI CLASSE === */

    private View anchorCenter;
    /**
     * Anchor views are resolved once in the constructor from the root view; buildDropTargets hands
     * them to the general pages, one per mask position.
     */
    private View anchorTop;
    private View anchorBottom;
    private View anchorLeft;
    private View anchorRight;
    private View anchorLeftTop;
    private View anchorLeftBottom;
    private View anchorRightTop;
    private View anchorRightBottom;
    private View anchorBorderLeft;
    private View anchorBorderRight;
    private View anchorOutLeft;
    private View anchorOutLeftTop;
    private View anchorOutLeftBottom;
    private View anchorOutRight;
    private View anchorOutRightTop;
    private View anchorOutRightBottom;

    /**
     * Doll overlays: revealGenderDoll shows one of them at a given view's window location and
     * hideGenderDoll hides both, so the constructor must have found both views.
     */
    private View pdollMale;
    private View pdollFemale;

    /* === META WRAPPER === */

    public static Bundle newArguments(boolean fromInventory, int quantity, int currentSlot, int tipoOgg){
        // These keys are the ones read back by getCurrentSlot, isFromInventory, getQuantity and
        // getItemType, so renaming a key here needs the matching getter changed too.
        Bundle args=new Bundle();

        args.putBoolean("oggettoDaInventario",fromInventory);
        args.putInt("quantita",quantity);
        args.putInt("tipoOgg",tipoOgg);
        args.putInt("currentSlot",currentSlot);

        return args;
    }

    public static int getCurrentSlot(Bundle args) {
        if(args!=null) {
            // A null Bundle and a missing key both give -1, so callers cannot tell them apart; the
            // other int getters behave the same way.
            return (args.getInt("currentSlot", -1));
        } else {
            return -1;
        }
    }

    public static boolean isFromInventory(Bundle args) {

        if (args!=null) {
            // Null or missing arguments read as false, that is, not from the inventory.
            return(args.getBoolean("oggettoDaInventario", false));
        } else {
            return false;
        }

    }

    public static int getQuantity(Bundle args) {
        if (args!=null) {
            return(args.getInt("quantita",-1));
        } else {
            return -1;
        }
    }

    public static int getItemType(Bundle args) {
        if (args!=null) {
            return(args.getInt("tipoOgg",-1));
        } else {
            return -1;
        }
    }

    /* === HELPERS === */
    private View[] getSlotViews(ArrayList<View> source, int slotposition, boolean backpack) {
        // Only the first entry is the slot's own view and the rest stay null; the length, 3 for
        // backpack and 4 otherwise, matches the mask lengths of the same layout.
        View main = source.get(InventoryActivity.slotToListIndex(slotposition));

        if(backpack) {
            return new View[]{main, null, null};
        } else {
            return new View[]{main, null, null, null};
        }
    }

    private ArrayList<Boolean> createSlotMask(boolean backpack) {
        if(backpack) {
            // Each call builds a new list (an anonymous ArrayList subclass through double-brace
            // initialisation), so no two pages share one mask instance; slot masks are true only
            // in the first position.
            return new ArrayList<Boolean>(){{
                add(true);
                add(false);
                add(false);
            }};
        } else {
            return new ArrayList<Boolean>(){{
                add(true);
                add(false);
                add(false);
                add(false);
            }};
        }
    }

    private ArrayList<Boolean> createEquipMask(boolean backpack) {
        if (backpack) {
            // The equip mask is the slot mask inverted, false first and true after, so with
            // backpack false it reads false, true, true, true.
            return new ArrayList<Boolean>(){{
                add(false);
                add(true);
                add(true);
            }};
        } else {
            return new ArrayList<Boolean>() {{
                add(false);
                add(true);
                add(true);
                add(true);
            }};
        }
    }

    private ArrayList<Boolean> createDropMask(boolean backpack) {
        if(backpack) {
            // The drop mask is true in every position for both layouts.
            return new ArrayList<Boolean>(){{
                add(true);
                add(true);
                add(true);
            }};
        } else {
            return new ArrayList<Boolean>() {{
                add(true);
                add(true);
                add(true);
                add(true);
            }};
        }
    }

    /* === DRAG & DROP MANAGEMENT === */
    public void buildDropTargets(boolean backpack, ArrayList<View> sourceSlot, boolean inDrag) {
        DragDropPages.Page backpackPage, equipPage, dropPage, depositPage;
        Page paperdollHead, paperdollChest, paperdollLegs, paperdollArms, paperdollFeet, paperdollHands, paperdollNeck, paperdollShoulders, paperdollBelt, paperdollExtra1, paperdollExtra2;

        // A drag already under way shows the fake hint text; otherwise the normal drag hint is
        // shown.
        if (inDrag) {
            showFakeHint();
        } else {
            showDragHint();
        }

        // Rebuilding starts by hiding any doll and extra placeholders that a previous onEquipped
        // revealed.
        hideGenderDoll();

        // Ids used here are -1 equip, 1 backpack, 0 deposit and -2 remove, while the slot pages
        // below use 2 to 12; in the backpack layout each general page gets three anchors, in the
        // other layout four, matching the mask lengths.
        if (backpack) {
            equipPage = new DragDropPages.Page(-1,getRootView().findViewById(R.id.dragNdrop_target_paperdoll), getContext().getString(R.string.inventory_equip),
                    getContext().getString(R.string.inventory_equip_desc),1, 1,
                    createEquipMask(backpack), createEquipMask(backpack),
                    this.anchorBorderLeft, this.anchorBorderLeft, this.anchorBorderLeft);

            backpackPage = new DragDropPages.Page(1,getRootView().findViewById(R.id.dragNdrop_target_backpack), getContext().getString(R.string.inventory_backpack),
                    getContext().getString(R.string.inventory_backpack_desc),1, 1,
                    createDropMask(backpack), createDropMask(backpack),
                    this.anchorRightTop, this.anchorRightTop, this.anchorLeftTop);

            depositPage = new DragDropPages.Page(0,getRootView().findViewById(R.id.dragNdrop_target_deposit), getContext().getString(R.string.inventory_deposit),
                    getContext().getString(R.string.inventory_deposit_desc),1, 1,
                    createDropMask(backpack), createDropMask(backpack),
                    this.anchorRightBottom, this.anchorRightBottom, this.anchorLeftBottom);

            // The remove page repeats the right border anchor and ends with anchorCenter in both
            // layouts.
            dropPage = new DragDropPages.Page(-2,getRootView().findViewById(R.id.dragNdrop_target_drop), getContext().getString(R.string.remove),
                    getContext().getString(R.string.inventory_discard_or_delete),2, 1,
                    createDropMask(backpack), createDropMask(backpack),
                    this.anchorBorderRight, this.anchorBorderRight, this.anchorCenter);
        } else {
            equipPage = new DragDropPages.Page(-1, getRootView().findViewById(R.id.dragNdrop_target_paperdoll), getContext().getString(R.string.inventory_equip),
                    getContext().getString(R.string.inventory_equip_slot_desc),1, 1,
                    createEquipMask(backpack), createEquipMask(backpack),
                    this.anchorBorderLeft, this.anchorBorderLeft, this.anchorBorderLeft, this.anchorBorderLeft);

            // In the four-position layout the backpack and deposit pages insert anchorTop and
            // anchorBottom as their third anchors.
            backpackPage = new DragDropPages.Page(1, getRootView().findViewById(R.id.dragNdrop_target_backpack), getContext().getString(R.string.inventory_backpack),
                    getContext().getString(R.string.inventory_backpack_desc),2, 1,
                    createDropMask(backpack), createDropMask(backpack),
                    this.anchorRightTop, this.anchorRightTop, this.anchorTop, this.anchorLeftTop);

            depositPage = new DragDropPages.Page(0, getRootView().findViewById(R.id.dragNdrop_target_deposit), getContext().getString(R.string.inventory_deposit),
                    getContext().getString(R.string.inventory_deposit_desc),2, 1,
                    createDropMask(backpack), createDropMask(backpack),
                    this.anchorRightBottom, this.anchorRightBottom, this.anchorBottom, this.anchorLeftBottom);

            dropPage = new DragDropPages.Page(-2, getRootView().findViewById(R.id.dragNdrop_target_drop), getContext().getString(R.string.remove),
                    getContext().getString(R.string.inventory_discard_or_delete),3, 1,
                    createDropMask(backpack), createDropMask(backpack),
                    this.anchorBorderRight, this.anchorBorderRight, this.anchorBorderRight, this.anchorCenter);
        }

        // Every slot page takes its anchors from getSlotViews and uses the slot mask twice, so
        // only id, view and title change between these blocks; the number passed to getSlotViews
        // equals the page id.
        paperdollHead = new DragDropPages.Page(2, getRootView().findViewById(R.id.pdoll_testa), getContext().getString(R.string.inventory_slot_head),
                getContext().getString(R.string.inventory_equip_slot_desc),0, 2,
                createSlotMask(backpack), createSlotMask(backpack),
                getSlotViews(sourceSlot, 2, backpack));

        paperdollArms = new DragDropPages.Page(3, getRootView().findViewById(R.id.pdoll_bracciodx), getContext().getString(R.string.inventory_slot_arms),
                getContext().getString(R.string.inventory_equip_slot_desc),0, 2,
                createSlotMask(backpack), createSlotMask(backpack),
                getSlotViews(sourceSlot, 3, backpack));

        paperdollHands = new DragDropPages.Page(4, getRootView().findViewById(R.id.pdoll_manodx), getContext().getString(R.string.inventory_slot_hands),
                getContext().getString(R.string.inventory_equip_slot_desc),0, 2,
                createSlotMask(backpack), createSlotMask(backpack),
                getSlotViews(sourceSlot, 4, backpack));

        paperdollChest = new DragDropPages.Page(5, getRootView().findViewById(R.id.pdoll_torso), getContext().getString(R.string.inventory_slot_chest),
                getContext().getString(R.string.inventory_equip_slot_desc),0, 2,
                createSlotMask(backpack), createSlotMask(backpack),
                getSlotViews(sourceSlot, 5, backpack));

        paperdollBelt = new DragDropPages.Page(6, getRootView().findViewById(R.id.pdoll_cintura), getContext().getString(R.string.inventory_slot_belt),
                getContext().getString(R.string.inventory_equip_slot_desc),0, 2,
                createSlotMask(backpack), createSlotMask(backpack),
                getSlotViews(sourceSlot, 6, backpack));

        paperdollLegs = new DragDropPages.Page(7, getRootView().findViewById(R.id.pdoll_pantaloni), getContext().getString(R.string.inventory_slot_legs),
                getContext().getString(R.string.inventory_equip_slot_desc),0, 2,
                createSlotMask(backpack), createSlotMask(backpack),
                getSlotViews(sourceSlot, 7, backpack));

        paperdollFeet = new DragDropPages.Page(8, getRootView().findViewById(R.id.pdoll_stivali), getContext().getString(R.string.inventory_slot_feet),
                getContext().getString(R.string.inventory_equip_slot_desc),0, 2,
                createSlotMask(backpack), createSlotMask(backpack),
                getSlotViews(sourceSlot, 8, backpack));

        paperdollShoulders = new DragDropPages.Page(9, getRootView().findViewById(R.id.pdoll_spalladx), getContext().getString(R.string.inventory_slot_shoulders),
                getContext().getString(R.string.inventory_equip_slot_desc),0, 2,
                createSlotMask(backpack), createSlotMask(backpack),
                getSlotViews(sourceSlot, 9, backpack));

        paperdollNeck = new DragDropPages.Page(10, getRootView().findViewById(R.id.pdoll_collo), getContext().getString(R.string.inventory_slot_neck),
                getContext().getString(R.string.inventory_equip_slot_desc),0, 2,
                createSlotMask(backpack), createSlotMask(backpack),
                getSlotViews(sourceSlot, 10, backpack));

        paperdollExtra1 = new DragDropPages.Page(11, getRootView().findViewById(R.id.pdoll_extra_1), getContext().getString(R.string.inventory_slot_extra_1),
                getContext().getString(R.string.inventory_equip_slot_desc),0, 2,
                createSlotMask(backpack), createSlotMask(backpack),
                getSlotViews(sourceSlot, 11, backpack));

        paperdollExtra2 = new DragDropPages.Page(12, getRootView().findViewById(R.id.pdoll_extra_2), getContext().getString(R.string.inventory_slot_extra_2),
                getContext().getString(R.string.inventory_equip_slot_desc),0, 2,
                createSlotMask(backpack), createSlotMask(backpack),
                getSlotViews(sourceSlot, 12, backpack));

        // Pages are registered in this order, which differs from the construction order: neck and
        // shoulders follow the head, and feet come last.
        super.setPages(equipPage, backpackPage, depositPage, dropPage,
                paperdollHead, paperdollNeck, paperdollShoulders, paperdollChest, paperdollArms,
                paperdollBelt, paperdollHands, paperdollLegs, paperdollExtra1, paperdollExtra2, paperdollFeet);
    }

    public void revealGenderDoll(View from, boolean male) {
        View gender;
        if(male) {
            gender = this.pdollMale;
        } else {
            gender = this.pdollFemale;
        }

        // findViewById gives null when a placeholder is absent and the cast fails when the context
        // is not an Activity; the catch swallows either, so the doll is still shown.
        try{
            ((Activity)getContext()).findViewById(R.id.pdoll_extra_1_placeholder).setVisibility(View.VISIBLE);
            ((Activity)getContext()).findViewById(R.id.pdoll_extra_2_placeholder).setVisibility(View.VISIBLE);
        } catch (Exception e) {};

        gender.setVisibility(View.VISIBLE);

        // The doll is moved to the window location of the view it came from before the fade-in
        // animation starts.
        AppUtils.moveViewTo(gender, AppUtils.getLocationInWindow(from), 0);
        AppUtils.animateView(getContext(), gender, R.anim.enter_alpha);
    }

    public void hideGenderDoll() {
        // Both dolls and both placeholders are hidden together whenever either doll is visible;
        // otherwise nothing changes.
        if(this.pdollMale.getVisibility()==View.VISIBLE || this.pdollFemale.getVisibility()==View.VISIBLE) {
            this.pdollMale.setVisibility(View.INVISIBLE);
            this.pdollFemale.setVisibility(View.INVISIBLE);
            try{
                ((Activity)getContext()).findViewById(R.id.pdoll_extra_1_placeholder).setVisibility(View.INVISIBLE);
                ((Activity)getContext()).findViewById(R.id.pdoll_extra_2_placeholder).setVisibility(View.INVISIBLE);
            } catch (Exception e) {};
        }
    }

    /**
     * Only the backpack (1) and deposit (0) pages can be switched off here, and any other id is
     * ignored; visibility and enabled flags are cleared together.
     */
    public void disableTarget(int id) {
        switch (id) {
            case 1:
                findPageById(1).setVisibleFlags(false);
                findPageById(1).setEnabledFlags(false);
                break;
            case 0:
                findPageById(0).setVisibleFlags(false);
                findPageById(0).setEnabledFlags(false);
                break;
        }
    }

    /* === ACTION MANAGER === */

    public void onEquipped(View targetView, boolean male) {
        // Pages are updated before the doll is revealed, and the labels are replaced last with an
        // empty title and the equip description.
        super.updatePages(0,true,false);
        revealGenderDoll(targetView, male);
        setLabels("",getContext().getString(R.string.inventory_equip_desc));
    }

    /* === HINTS === */
    public void showFakeHint() {
        // Both hint methods clear the title and set only the description text.
        super.setLabels("", getContext().getString(R.string.inventory_drag_fake_hint_text));
    }

    public void showDragHint() {
        super.setLabels("", getContext().getString(R.string.inventory_drag_hint_text));
    }
    /* === classico === */

    public PaperdollDragNdrop(InventoryActivity parent, DragDropPages.DragListener dragCallback) {
        // The overlay lives in dragNdrop_container of the parent activity and starts with an empty
        // title and the normal drag hint, the same text showDragHint sets.
        super(parent, (ViewGroup) parent.findViewById(R.id.dragNdrop_container), dragCallback,
                "",parent.getString(R.string.inventory_drag_hint_text));

        super.setAllCaps(true);

        // Lookups go through getRootView(), so each anchor id must exist in that hierarchy for the
        // pages built later to receive a non-null anchor.
        this.anchorCenter = this.getRootView().findViewById(R.id.anchor_center);
        this.anchorTop = this.getRootView().findViewById(R.id.anchor_top);
        this.anchorBottom = this.getRootView().findViewById(R.id.anchor_bottom);
        this.anchorLeft = this.getRootView().findViewById(R.id.anchor_left);
        this.anchorRight = this.getRootView().findViewById(R.id.anchor_right);
        this.anchorLeftTop = this.getRootView().findViewById(R.id.anchor_left_top);
        this.anchorLeftBottom = this.getRootView().findViewById(R.id.anchor_left_bottom);
        this.anchorRightTop = this.getRootView().findViewById(R.id.anchor_right_top);
        this.anchorRightBottom = this.getRootView().findViewById(R.id.anchor_right_bottom);
        this.anchorBorderLeft = this.getRootView().findViewById(R.id.anchor_border_left);
        this.anchorBorderRight = this.getRootView().findViewById(R.id.anchor_border_right);
        this.anchorOutLeft = this.getRootView().findViewById(R.id.anchor_out_left);
        this.anchorOutLeftTop = this.getRootView().findViewById(R.id.anchor_out_left_top);
        this.anchorOutLeftBottom = this.getRootView().findViewById(R.id.anchor_out_left_bottom);
        this.anchorOutRight = this.getRootView().findViewById(R.id.anchor_out_right);
        this.anchorOutRightTop = this.getRootView().findViewById(R.id.anchor_out_right_top);
        this.anchorOutRightBottom = this.getRootView().findViewById(R.id.anchor_out_right_bottom);

        this.pdollMale = this.getRootView().findViewById(R.id.pdoll_male);
        this.pdollFemale = this.getRootView().findViewById(R.id.pdoll_female);
    }
}
