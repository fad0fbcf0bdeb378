/*
 * Shows inventory slots from a Cursor in a RecyclerEngine list with two row kinds: type 0 for a
 * filled slot and type 3 for an empty one. The constructor registers one layout per type, the kept
 * ids, the cursor with its "_id" column, a decorator and stable ids. For filled rows,
 * bindDefaultSelected reads fixed cursor columns: 1 is the title, 2 to 5 are two count/status
 * pairs, 6 is the slot position and 7 is the note. Bind, click and long-click events run the
 * RecyclerEngine behaviour first, then go to an optional InventoryItemListener, but only while the
 * adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class InventoryCursorAdapter2 extends RecyclerEngine
{
    private String idColumn="_id";
    /**
     * Keys are view types written as strings ("0", "3") and values are layout ids; the map is
     * filled before init, which receives it.
     */
    private ContentValues layoutMap=new ContentValues();

    private InventoryItemListener listener;

    /**
     * Only the views of the holder's own type are looked up: type 0 leaves lay1 null, and type 3
     * leaves every TextView null. Any other view type sets none of these fields.
     */
    public static class InventoryHolder extends RecyclerHolder
    {
        //Gruppo bottoni
        View lay1;

        //Testo
        TextView titleText,noteText;
        TextView countText1,countText2;
        TextView statusText1,statusText2;

        public InventoryHolder(View theView,InventoryItemListener listener,int viewType)
        {
            super(theView, listener,viewType,false,false);
            switch(viewType)
            {
                case 0:
                    this.titleText=theView.findViewById(R.id.txt1);
                    this.noteText =theView.findViewById(R.id.txt2);
                    this.countText1 =theView.findViewById(R.id.txt2_1);
                    this.countText2 =theView.findViewById(R.id.txt2_2);
                    this.statusText1 =theView.findViewById(R.id.txt3_1);
                    this.statusText2 =theView.findViewById(R.id.txt3_2);
                    break;
                case 3:
                    this.lay1=theView.findViewById(R.id.lay1);
                    bindClick(this.lay1,0,this);
                    break;
            }
        }

    }

    /**
     * The layouts must be put in layoutMap before init is called, because init takes the map;
     * chosenItemIds may be empty.
     */
    public InventoryCursorAdapter2(androidx.appcompat.app.AppCompatActivity actcontext, Cursor inventory, int ... chosenItemIds)
    {
        //Favorite
        this.layoutMap.put("0",R.layout.inventory_list_item_favorite);
        //Vuoto
        this.layoutMap.put("3",R.layout.inventory_list_item_favorite_empty);

        this.setKeptIds(chosenItemIds);

        //Init
        this.init(actcontext,false,false, inventory,layoutMap,idColumn);

        //Init decorator
        this.createDecorator(actcontext,false,false,true);

        //Stabile
        setHasStableIds(true);
    }

    //Crea nuova view basta decidere che layout utilizzare
    @Override
    public RecyclerEngine.RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The adapter passes itself as the holder's listener, so row events reach the overrides
        // below before any external listener.
        return new InventoryHolder(inflateLayout(parent,viewType),this,viewType);
    }
    /**
     * A null listener is allowed; every forwarding call checks for it.
     */
    public void setListener(InventoryItemListener listener)
    {
        this.listener=listener;
    }

    @Override
    public void onItemBound(int position, View boundView, RecyclerHolder holder)
    {
        super.onItemBound(position, boundView, holder);

        //Bind listener esterno
        if(this.isEnabled())
        {
            if (listener != null)
                listener.onItemBound(position, boundView, holder);
        }
    }
    @Override
    public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder)
    {
        // The base long-click handling always runs, but its result is used only when the adapter
        // is disabled or no listener is set; otherwise the listener's answer is returned.
        boolean origiResult=super.onItemLongClick(view,holder);

        if(this.isEnabled() && this.listener!=null)
            return this.listener.onItemLongClick(view,holder);
        else
            return origiResult;
    }
    @Override
    public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder)
    {
        super.onItemClick(view,holder);

        if(this.isEnabled() && this.listener!=null)
            this.listener.onItemClick(view,holder);
    }
    //Bind view con dati, se non ci sono dati modifica layout
    @Override
    public void bindDefaultSelected(RecyclerEngine.RecyclerHolder holder, int position)
    {
        //Setta posizione reale slot per dialog
        holder.putExtraInt("posizione_slot_cliccato", this.cursor.getInt(6));

        // The cast relies on this bind being used for type 0 holders, the only ones whose
        // TextViews are set.
        InventoryHolder inventoryHolder = (InventoryHolder) holder;
        inventoryHolder.titleText.setVisibility(View.VISIBLE);
        inventoryHolder.titleText.setText(this.cursor.getString(1));
        // The columns are crossed over: columns 2/3 fill countText2/statusText2, and columns 4/5
        // fill countText1/statusText1.
        boolean hasCount1=bindCountAndStatus(this.cursor.getInt(2),this.cursor.getInt(3),inventoryHolder.countText2,inventoryHolder.statusText2);
        boolean hasCount2=bindCountAndStatus(this.cursor.getInt(4),this.cursor.getInt(5),inventoryHolder.countText1,inventoryHolder.statusText1);
        boolean itemTextVisible;
        // The note appears only when neither count is above zero. For example, counts 0 and 0 with
        // the note "rope" show "rope", while a count of 3 hides the note.
        if(!hasCount2 && !hasCount1)//Se non vi sono conteggi mostra nota
        {
            String itemNote = this.cursor.getString(7);
            if (Utils.hasNonBlankText(itemNote))
            {
                inventoryHolder.noteText.setText(itemNote);
                itemTextVisible=true;
                inventoryHolder.noteText.setVisibility(View.VISIBLE);
                this.getDecorator().decorate(inventoryHolder.noteText);
            }
            else
                itemTextVisible=false;
        }
        else
            itemTextVisible=false;
        // The note is hidden in every other case, which also clears a note left visible by a
        // recycled holder.
        if(!itemTextVisible)
            inventoryHolder.noteText.setVisibility(View.GONE);
    }

    //Bind view vuota
    @Override
    public void bindTypeThreeSelected(RecyclerEngine.RecyclerHolder holder, int position)
    {
        //Setta posizione reale slot per dialog
        holder.putExtraInt("posizione_slot_cliccato", this.cursor.getInt(6));

        this.replaceChildIdsOf(holder,1);
    }
    /**
     * This returns true only when count > 0. A status of -1 hides the status text, 0 shows the
     * not-carried string and any other value shows the carried string. For example, count 2 with
     * status 0 shows "2" and the not-carried text.
     */
    private boolean bindCountAndStatus(int count, int status, TextView countText, TextView statusText)
    {
        if(count>0)
        {
            countText.setText(""+count);
            countText.setVisibility(View.VISIBLE);
            if(status!=-1)
            {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(context.getResources().getString(status != 0 ? R.string.inventory_carried : R.string.inventory_notcarried));
            }
            else
                statusText.setVisibility(View.INVISIBLE);
            return true;
        }
        else
        {
            // INVISIBLE rather than GONE keeps the space, so the row layout does not shift when
            // there is no count.
            countText.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);
            return false;
        }
    }
}
