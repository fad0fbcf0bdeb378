/*
 * Binds a cursor of dice-panel entries to RecyclerEngine rows, choosing one of six layouts by
 * view-type key. Text comes from the "testo" column, a flag from "boolean" and an icon attribute
 * from "img". Rows of type 4, the empty divider layout, ignore clicks and long clicks. Other
 * clicks go first to RecyclerEngine and then, while the adapter is enabled, to the listener set
 * with setListener.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class DiceButtonAdapter extends RecyclerEngine {
    /**
     * Static, so every instance shares one value; it is the duration passed to animateIn for each
     * new holder.
     */
    public static int animDuration=30;
    private ContentValues viewTypes;
    private String idColumn = "_id";
    private InventoryItemListener listener;

    /**
     * Keys are view types as text and values are layouts; init receives this map, and the setter
     * calls that follow choose which animations and selection behaviours are on.
     */
    public DiceButtonAdapter(Context ctx, boolean keptAnimation, Cursor cur, int ... keptIds) {
        viewTypes = new ContentValues();
        viewTypes.put("0", R.layout.dice_item_button);
        viewTypes.put("3", R.layout.dice_item_button_operator);
        viewTypes.put("4", R.layout.recycler_std_divider_empty);
        viewTypes.put("9", R.layout.dice_item_button_operator_half);
        viewTypes.put("7", R.layout.dice_item_button_vuoto);
        viewTypes.put("1", R.layout.dice_item_button_group);
        setKeptIds(keptIds);
        init(ctx, false, keptAnimation, cur, viewTypes, idColumn);
        setTypeSixAnimated(true);
        setAutoCollapse(true);
        setSlideAnimated(false);
        setSelectAll(false);
        setTypeFourAnimated(true);
        setTypeThreeAnimated(true);
        setFooterAnimated(false);
    }

    @Override
    public void bindTypeThreeSelected(RecyclerHolder holder, int position) {
        // When the "boolean" flag is true the background view is shown; otherwise it is removed
        // from layout.
        DiceViewHolder vh = (DiceViewHolder)holder;
        String title=getString(cursor.getColumnIndex("testo"),holder, false);
        boolean isOperator = (getBoolean(cursor.getColumnIndex("boolean"),holder, false));
        vh.title.setText(title);
        if(isOperator)
            vh.background.setVisibility(View.VISIBLE);
        else
            vh.background.setVisibility(View.GONE);
    }

    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int position) {
        // A true flag puts the text in the subtitle and a false flag puts it in the title. The
        // other field is always cleared, so a reused holder keeps no earlier text.
        boolean isNormalButton = (getBoolean(cursor.getColumnIndex("boolean"),holder, false));
        String title=getString(cursor.getColumnIndex("testo"),holder, false);
        DiceViewHolder vh = (DiceViewHolder)holder;
        if(!isNormalButton) {
            vh.title.setText(title);
            vh.subtitle.setText("");
        } else {
            vh.subtitle.setText(title);
            vh.title.setText("");
        }
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerHolder vh = new DiceViewHolder(inflateLayout(viewGroup,type),this, type);
        // New holders animate in only when kept id 1 is set.
        if(isKept(1)) {
            animateIn(animDuration, vh.itemView, R.anim.enter_appear_from_bottom_half, 4);
        }
        return vh;
    }

    /**
     * The footer reuses the type-three binder at position 0, so the footer holder must have title
     * and background views.
     */
    @Override
    public void bindFooterHeight(RecyclerHolder holder) {
        bindTypeThreeSelected(holder,0);
    }

    @Override
    public void bindTypeOne(RecyclerHolder holder,int position) {
        String title=getString(cursor.getColumnIndex("testo"),holder, false);
        // "img" holds an attribute that is resolved to a drawable, with the clear icon passed as
        // the default.
        int img=getInt(cursor.getColumnIndex("img"),holder, false);

        DiceViewHolder vh = (DiceViewHolder)holder;
        vh.icon.setImageResource(AppUtils.getAttrResourceId(context,img,R.drawable.ic_clear_black_48dp));
        vh.title.setText(title);

        // Group positions hide the background and other positions show it.
        if(isGroup(position)) {
            vh.background.setVisibility(View.GONE);
        } else {
            vh.background.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemBound(int position, View v, RecyclerHolder vh) {
        super.onItemBound(position, v, vh);
        if(isEnabled()&&listener!=null) {
            listener.onItemBound(position, v, vh);
        }
    }

    public void setListener(InventoryItemListener listener) {
        this.listener=listener;
    }

    @Override
    public void onItemClick(View view, RecyclerHolder vh) {
        if(vh.viewType==4)
            return;
        super.onItemClick(view, vh);
        if(isEnabled()&&listener!=null) {
            listener.onItemClick(view, vh);
        }
    }

    /**
     * Divider rows return false before RecyclerEngine sees the event. When the listener runs, its
     * answer replaces the one from RecyclerEngine.
     */
    @Override
    public boolean onItemLongClick(View v, RecyclerHolder vh) {
        if(vh.viewType==4)
            return false;
        boolean answer = super.onItemLongClick(v, vh);
        if(isEnabled()&&listener!=null) {
            answer = listener.onItemLongClick(v, vh);
        }
        return answer;

    }

    @Override
    public void bindDefaultSelectedSeven(RecyclerHolder viewHolder) {
        super.bindDefaultSelectedSeven(viewHolder);
    }

    public static class DiceViewHolder extends RecyclerHolder {


        TextView title, subtitle;
        ImageView icon;
        View background;

        /**
         * Looks up only the views that each layout type uses. For types 4 and 7 every field stays
         * null, and the adapter itself is the listener passed in.
         */
        public DiceViewHolder(View itemView, InventoryItemListener listener, int type) {
            super(itemView, listener, type, false, true);

            switch (type) {
                case 9:
                case 3:
                    title = (TextView) itemView.findViewById(R.id.txt1);
                    background = itemView.findViewById(R.id.view);
                    break;
                case 1:
                    title = (TextView) itemView.findViewById(R.id.txt1);
                    icon = (ImageView) itemView.findViewById(R.id.img1);
                    background = itemView.findViewById(R.id.bg_1);
                    break;
                case 0:
                    title = (TextView) itemView.findViewById(R.id.txt1);
                    subtitle = (TextView) itemView.findViewById(R.id.txt2);
                    break;
            }

        }
    }
}
