/*
 * Fills a list of formatting tools from a cursor, registering three layouts under the keys 7, 0
 * and 3. Each row shows either a text button, styled by its _ID, or an icon; rows with _ID 13 and
 * 27 show toggle icons whose state is read from kept ids 1 and 2. Row 27 alone gets touch
 * handling, and the bound events 1 and 2 it can produce flip kept id 2 in onItemBound and redraw
 * its icon. Bound, click and long-click events go to the base adapter first, then to an optional
 * external listener while the adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

class FormatToolsAdapter extends RecyclerEngine
{
    /**
     * Only view types 0 and 3 look up the label, icon, button and background views; for any other
     * type all four fields stay null, so bindItem cannot run on such a holder.
     */
    public static class FormatItemHolder extends RecyclerHolder
    {
        TextView label;
        ImageView icon;
        Button actionButton;
        View background;
        
        public FormatItemHolder(View itemView, InventoryItemListener listener, int viewType)
        {
            super(itemView, listener, viewType, false, false);
            
            if(viewType == 0 || viewType == 3)
            {
                label = (TextView)itemView.findViewById(R.id.format_item_txt);
                icon = (ImageView)itemView.findViewById(R.id.format_item_img);
                actionButton = (Button)itemView.findViewById(R.id.format_item_btn);
                background = itemView.findViewById(R.id.format_item_bg);
            }
        }
    }
    
    /**
     * Optional second listener; when null, events end in this adapter.
     */
    private InventoryItemListener externalListener;
    
    private String idColumn = BaseColumns._ID;
    private ContentValues layoutIds = new ContentValues();
    private Drawable codeIconOn;
    private Drawable codeIconOff;
    private Drawable visibilityIcon;
    private Drawable visibilityOffIcon;
    private int disabledTextColor;
    
    /**
     * When kept id 2 is set the row shows the visibility-off icon, otherwise the visibility icon;
     * onItemBound adds and removes that id.
     */
    private void bindVisibilityIcon(FormatItemHolder holder)
    {
        Drawable d = (isKept(2) ? visibilityOffIcon : visibilityIcon);
        holder.icon.setImageDrawable(d);
    }
    
    /**
     * Kept id 1 picks the code-on icon and its absence the code-off icon; this class only sets it
     * through the constructor's extKeptIds.
     */
    private void bindCodeIcon(FormatItemHolder holder)
    {
        Drawable d = (isKept(1) ? codeIconOn : codeIconOff);
        holder.icon.setImageDrawable(d);
    }
    
    // Shows either a text button or an icon for the item, then its background
    private void bindItem(FormatItemHolder holder, boolean isSeparator)
    {
        // Row values come from the cursor columns text, attrIdIcona and _ID; a missing icon
        // attribute falls back to the x icon attribute.
        String txt = getStringByName("text", holder, false);
        int drawableAttr = getIntOrByName("attrIdIcona", holder, false, R.attr.mio_attr_drawable_icon_x);
        int standardId = getIntByName(BaseColumns._ID, holder, false);
        
        // Only bindDefaultSelected passes true, showing the label with a marquee;
        // bindTypeThreeSelected hides it.
        if(isSeparator)
        {
            TextView label = holder.label;
            label.setText(getStringByName("label", holder, false));
            label.setVisibility(View.VISIBLE);
            AppUtils.marqueeText(label);
        }
        else
            holder.label.setVisibility(View.GONE);
            
        boolean async = false;
        
        // Non-blank text turns the row into a text button: _ID 3 gets the first style flag, _ID 2
        // the second, any other row neither.
        if(AppUtils.hasNonBlankText(txt))
        {
            holder.icon.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(txt);
            
            if(standardId == 3)
                AppUtils.setTextStyle(holder.actionButton, true, false);
            else if(standardId == 2)
                AppUtils.setTextStyle(holder.actionButton, false, true);
            else
                AppUtils.setTextStyle(holder.actionButton, false, false);
        }
        else
        {
            holder.actionButton.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            Drawable drw;
            
            // Without text, _ID 13 and 27 show toggle icons and any other row resolves its icon
            // attribute from the theme, with the cancel outline drawable as fallback resource;
            // only _ID 27 sets async.
            if(standardId == 13)
            {
                bindCodeIcon(holder);
            }
            else if(standardId == 27)
            {
                bindVisibilityIcon(holder);
                async = true;
            }
            else
            {
                drw = ContextCompat.getDrawable(getContext(), AppUtils.getAttrResourceId(getContext(), drawableAttr, R.drawable.ic_cancel_outline_black_48));
                holder.icon.setImageDrawable(drw);
            }
        }
        
        Drawable drwBg;
                
        // The bgFull column picks the filled slot background over the complementary one.
        if(getBooleanByName("bgFull", holder, false))
            drwBg = ContextCompat.getDrawable(getContext(), AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_slot_filled, R.drawable.ic_cancel_outline_black_48));
        else
            drwBg = ContextCompat.getDrawable(getContext(), AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_slot_complementary, R.drawable.ic_cancel_outline_black_48));
        
        holder.background.setBackground(drwBg);
        
        // Row 27 gets touch handling with the values 1 and 2; every other row has touch cleared,
        // so a recycled view bound earlier as row 27 does not keep it.
        if(async)
            bindTouch(holder.itemView, 1, 2, holder);
        else
            clearTouch(holder.itemView);
    }
    
    @Override
    public void bindDefaultSelectedSeven(RecyclerHolder holder){}
    
    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new FormatItemHolder(inflateLayout(parent, viewType), this, viewType);
    }
    
    public void setExternalListener(InventoryItemListener list)
    {
        externalListener = list;
    }
    
    /**
     * Values 1 and 2 match the pair given to bindTouch for row 27. Example: standardId 1 adds kept
     * id 2, isKept(2) becomes true and visibilityOffIcon shows; standardId 2 removes it and
     * visibilityIcon shows again.
     */
    @Override
    public void onItemBound(int standardId, View convertView, RecyclerHolder holder)
    {
        super.onItemBound(standardId, convertView, holder);
        
        switch(standardId)
        {
            case 1:
               addKeptIds(2);
                bindVisibilityIcon((FormatItemHolder)holder);
                
                break;
                
            case 2:
                removeKeptIds(2);
                bindVisibilityIcon((FormatItemHolder)holder);
                
                break;
        }
        
        // The external listener runs after the adapter's own handling and only while isEnabled()
        // holds.
        if(isEnabled() && externalListener != null)
            externalListener.onItemBound(standardId, convertView, holder);
    }
    
    @Override
    public boolean onItemLongClick(View itemView, RecyclerHolder holder)
    {
        boolean result = super.onItemLongClick(itemView, holder);
        
        // When the external listener runs, its answer replaces the base adapter's result.
        if(isEnabled() && externalListener != null)
            result = externalListener.onItemLongClick(itemView, holder);
        
        return result;
    }
    
    @Override
    public void onItemClick(View view, RecyclerHolder holder)
    {
        super.onItemClick(view, holder);
        
        if(isEnabled() && externalListener != null)
            externalListener.onItemClick(view, holder);
    }
    
    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only creates FormatItemHolder instances.
        bindItem((FormatItemHolder)holder, true);
    }
    
    @Override
    public void bindTypeThreeSelected(RecyclerHolder holder, int position)
    {
       bindItem((FormatItemHolder)holder, false);
    }
    
    /**
     * Layouts and kept ids are set before init; the four toggle icons are then resolved once from
     * theme attributes, so binding only swaps cached drawables.
     */
    public FormatToolsAdapter(Context context, Cursor cursor, int... extKeptIds)
    {
        layoutIds.put("7", R.layout.format_tools_item_divider);
        layoutIds.put("0", R.layout.format_tools_item_big);
        layoutIds.put("3", R.layout.format_tools_item);
        setKeptIds(extKeptIds);
        init(context, false, false, cursor, layoutIds, idColumn);
        setTypeSixAnimated(true);
        setSelectAll(true);
       
        codeIconOn = ContextCompat.getDrawable(getContext(), AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_format_code, R.drawable.ic_cancel_outline_black_48));
        codeIconOff = ContextCompat.getDrawable(getContext(), AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_format_code_off, R.drawable.ic_cancel_outline_black_48));
        visibilityIcon = ContextCompat.getDrawable(getContext(), AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_visibility, R.drawable.ic_cancel_outline_black_48));
        visibilityOffIcon = ContextCompat.getDrawable(getContext(), AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_visibility_off, R.drawable.ic_cancel_outline_black_48));
        
        disabledTextColor = ContextCompat.getColor(getContext(), AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_text_color_disabilitabile, R.color.md_red_500));
    }
}
