/*
 * Keeps a list of text chips and a LinearLayout of inflated chip views in step, so that child
 * index i shows list item i. Lists come from code or from a pipe-separated string, and
 * refreshViews rebuilds every view from the current list. Tapping a chip removes it when it is
 * removable, then reports the chip and its former index to the listener. The listener must also be
 * the hosting Activity, which supplies the layout inflater.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TagChipsView implements View.OnClickListener
{
    /**
     * Raw list of TagChip. Its order must match the container's children, because clicks and
     * removals use one index for both.
     */
    private ArrayList items;
    private LinearLayout container;
    private Activity activity;
    private boolean removable;
    private TagClickListener listener;

    public static interface TagClickListener
    {
        void onItemClick(TagChip item, int position);
    }

    public static class TagChip implements Parcelable
    {
        public String text;
        public boolean removable;

        public TagChip(String text, boolean removable)
        {
            this.text = text;
            this.removable = removable;
        }

        protected TagChip(Parcel in)
        {
            text = in.readString();
            removable = in.readByte() != 0;
        }

        public static final Creator<TagChip> CREATOR = new Creator<TagChip>()
        {
            @Override
            public TagChip createFromParcel(Parcel in)
            {
                return new TagChip(in);
            }

            @Override
            public TagChip[] newArray(int size)
            {
                return new TagChip[size];
            }
        };

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality ignores case and the removable flag, so addItemIfAbsent treats "Fire" and
            // "fire" as the same chip.
            return o instanceof TagChip?((TagChip)o).text.equalsIgnoreCase(text):false;
        }

        @Override
        public int hashCode()
        {
            int hash = 7;
            hash = 17 * hash + (this.text != null ? this.text.hashCode() : 0);
            return hash;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(text);
            dest.writeByte((byte) (removable ? 1 : 0));
        }
    }

    /**
     * Splits on '|' and skips pieces that are empty once spaces are removed, so "a| |b" gives
     * chips "a" and "b". Kept pieces are not trimmed, and every chip takes this view's removable
     * flag. A null input yields null, not an empty list.
     */
    private ArrayList parseItems(String list)
    {
        if(list==null) return null;
        ArrayList items=new ArrayList();
        String[] oggetti=list.split("\\|");
        for(int i=0; i<oggetti.length; i++)
        {
            if(!oggetti[i].replaceAll(" ","").equals(""))
            items.add(new TagChip(oggetti[i], removable));
        }
        return items;
    }

    private void addChipView(TagChip item)
    {
        // The view is inflated with no parent and appended at the end, so after items.add its
        // child index equals the item's position.
        View subchild=activity.getLayoutInflater().inflate(R.layout.tags_element_child_minimo, null);
        TextView txt=subchild.findViewById(R.id.txt);
        txt.setText(item.text);
        // Non-removable chips hide the remove icon.
        if(!item.removable)
        subchild.findViewById(R.id.img1).setVisibility(View.GONE);
        subchild.setOnClickListener(this);
        container.addView(subchild);
    }

    public void addItem(TagChip item)
    {
        items.add(item);
        addChipView(item);
    }

    public boolean addItemIfAbsent(TagChip item)
    {
        if(!items.contains(item))
        {
            addItem(item);
            return true;
        }
        return false;
    }

    public ArrayList getItems()
    {
        return items;
    }

    /**
     * Joins chip texts from index offset onward: with items a, b, c, divider ", " and offset 1, it
     * returns "b, c". The result is null when the list is null or offset reaches past the end, and
     * a null divider joins the texts with nothing between them.
     */
    public String joinItemsFrom(String divider, int offset)
    {
        if(divider==null)divider="";
        String result=null;
        if(items!=null)
            for(int i=0; i<items.size(); i++)
            {
                if(i<offset)continue;
                TagChip item=(TagChip)items.get(i);
                if(result==null)
                    result=item.text;
                else
                    result+=divider+item.text;
            }
        return result;
    }

    public void clearViews()
    {
        container.removeAllViews();
    }

    public void removeItemAt(int index)
    {
        // An index outside the list throws here before any view is touched.
        TagChip item=(TagChip)items.get(index);
        // A non-removable chip is left in place. Otherwise the view and the item are dropped at
        // the same index, which keeps them aligned.
        if(item.removable)
        {
            container.removeViewAt(index);
            items.remove(index);
        }
    }

    public void refreshViews()
    {
        clearViews();
        if(items!=null)
        for(TagChip item:(ArrayList<TagChip>)items)
        {
            addChipView(item);
        }
    }

    /**
     * The given list itself becomes the backing list, and chips parsed from txt are appended to
     * it. With no list, the parsed text alone becomes the list, and that list is null when txt is
     * null too.
     */
    public void setTextAndItems(String txt, ArrayList itms)
    {
        if(itms!=null)
        {
            items = itms;
            if (txt != null)
                items.addAll(parseItems(txt));
        }
        else
        items=parseItems(txt);
        refreshViews();
    }

    /**
     * The second list is kept and the first is appended to it, so txtItems is changed in place.
     * When txtItems is null, itms becomes the list as it is.
     */
    public void setItemsList(ArrayList itms, ArrayList txtItems)
    {
        if(txtItems!=null)
        {
            items=txtItems;
            if (itms != null)
                txtItems.addAll(itms);
        }
        else
        this.items=itms;
        refreshViews();
    }

    public void setItemsFromText(String txt)
    {
        items=parseItems(txt);
        refreshViews();
    }

    public TagChipsView(TagClickListener listener, LinearLayout container, boolean removable)
    {
        this.container=container;
        this.removable=removable;
        // The listener is cast to Activity to reach its layout inflater, so a listener that is not
        // an Activity throws ClassCastException here.
        this.activity=(Activity)listener;
        this.listener=listener;
    }

    @Override
    public void onClick(View v)
    {
        // The tapped view's child index locates its item. The item is read before removal, so the
        // listener still gets it with its old index.
        int i = container.indexOfChild(v);
        TagChip item=(TagChip)items.get(i);
        if(item.removable)
        removeItemAt(i);
        listener.onItemClick(item, i);
    }
}
